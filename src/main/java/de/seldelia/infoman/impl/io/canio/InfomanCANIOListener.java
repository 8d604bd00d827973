package de.seldelia.infoman.impl.io.canio;

/**
 * An <code>InfomanCANIOListener</code> receives error events of an
 * <code>InfomanCANIO</code>.
 */
public interface InfomanCANIOListener
{
   /**
    * Indicates that the CAN I/O has a connection problem.
    * @param ex <code>Throwable</code> instance.
    */
   public void infomanCANIOConnectionProblem(Throwable ex);

   /**
    * Indicates that the CAN I/O runs into a problem.
    * @param ex <code>Throwable</code> instance.
    */
   public void infomanCANIOError(Throwable ex);
}
