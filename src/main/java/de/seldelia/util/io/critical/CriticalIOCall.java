package de.seldelia.util.io.critical;

/**
 *  Defines a possibly critical IO call.
 */
public interface CriticalIOCall {

  /**
   *  Runs the IO call.
   *@throws Exception  any exception that can be throwed
   */
  public void runCritical() throws Exception;
}
