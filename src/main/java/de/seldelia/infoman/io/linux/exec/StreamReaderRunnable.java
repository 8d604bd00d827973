package de.seldelia.infoman.io.linux.exec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read all bytes from input stream
 */
public class StreamReaderRunnable implements Runnable {
   private static final Log log = LogFactory.getLog(StreamReaderRunnable.class);
   private BufferedInputStream in;
   private byte[] byteArrayOutput;
   private boolean done;

   /**
    * Is done
    * 
    * @return true if reading has finished
    */
   public boolean isDone() {
      return done;
   }
   protected synchronized void setDone() {
      done = true;
   }

   /**
    * Reader for this stream
    * 
    * @param in
    */
   public StreamReaderRunnable(final InputStream in) {
      if (in == null) {
         throw new IllegalArgumentException("parameter in cannot be null");
      }
      this.in = new BufferedInputStream(in);
   }

   /**
    * Return byte array of stream
    * 
    * @return
    */
   public byte[] getByteArray() {
      return byteArrayOutput;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Runnable#run( )
    */
   public void run() {
      log.trace("run()");

      try {
         byteArrayOutput = IOUtils.toByteArray(in);
      } catch (IOException ex) {
         log.error("runs into", ex);
      } finally {
         setDone();
      }
   }
}
