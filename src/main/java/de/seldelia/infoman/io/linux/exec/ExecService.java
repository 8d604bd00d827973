/*
 * Starts local operating-system processes through Runtime.exec and collects their results. Both
 * executeResponse and executeBlocking launch through execute and then hand the Process to
 * getResponse. getResponse drains stderr and stdout on two workers borrowed from the shared thread
 * pool, waits for the exit code and packs everything into a Response. executeResponse returns any
 * exit code to the caller, while executeBlocking turns a non-zero exit into an IOException and
 * destroys the process. The overload with a timeout runs executeBlocking inside IOTimeoutWrapper.
 */
package de.seldelia.infoman.io.linux.exec;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.util.io.critical.CriticalIOCall;
import de.seldelia.util.io.critical.IOTimeoutWrapper;
import de.seldelia.util.thread.ThreadPool;
import de.seldelia.util.thread.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execute commands on local machine
 */
public class ExecService implements InfomanPlattformService, Singleton {
   private static final Log log = LogFactory.getLog(ExecService.class);

   /**
    * One pool per service instance, shared by every call; each getResponse borrows two workers
    * from it and returns them once both streams have been read.
    */
   private final ThreadPool threadPool = new ThreadPool("Exec", DefaultThreadGroup.getSharedInstance(),
   /* initSize */6, /* maxSize */20);

   /**
    * @param cmdarray
    * @return
    * @throws IOException 
    * @see java.lang.Runtime#exec(String[])
    */
   public Process execute(final String[] cmdarray) throws IOException {
      // Passing null for both envp and dir makes the three-argument overload take its
      // single-argument Runtime.exec branch.
      return execute(cmdarray, null, null);
   }

   /**
    * Start command
    * 
    * @param cmdarray
    * @param envp
    * @param dir
    * @return Process instance
    * @throws IOException 
    * @see java.lang.Runtime#exec(String[], String[], File)
    */
   public Process execute(final String[] cmdarray, final String[] envp, final File dir) throws IOException {
      // The argument string is built only when debug logging is on, so normal calls skip the
      // formatting.
      if (log.isDebugEnabled()) {
         final StringBuffer buffer = new StringBuffer("execute ");
         argumentsToString(buffer, cmdarray, envp, dir);
         log.debug(buffer.toString());
      }
      Process process;

      // With envp and dir both null the child inherits this JVM's environment and working
      // directory; otherwise both are handed to Runtime.exec, which treats a null one of them the
      // same way.
      if (envp == null && dir == null) {
         process = java.lang.Runtime.getRuntime().exec(cmdarray);
      } else {
         process = java.lang.Runtime.getRuntime().exec(cmdarray, envp, dir);
      }

      // Logged only after exec returned, so a missing trace line after a debug line means the
      // launch itself threw.
      if (log.isTraceEnabled()) {
         final StringBuffer buffer = new StringBuffer("started ");
         argumentsToString(buffer, cmdarray, envp, dir);
         log.trace(buffer.toString());
      }

      return process;
   }

   /**
    * Execute command and wait until successful exit
    * 
    * @param arguments
    * @param timeout
    * @throws IOException
    */
   public void executeBlocking(final String[] arguments, final int timeout) throws IOException {
      // Wraps the untimed overload as a CriticalIOCall so IOTimeoutWrapper can bound it by the
      // given timeout.
      CriticalIOCall criticalCall = new CriticalIOCall() {

         @Override
         public void runCritical() throws Exception {
            executeBlocking(arguments);
         } // runCritical

      }; // criticalCall

      // IOExceptions pass through unchanged; any other Throwable is logged and replaced by an
      // IOException carrying only its message, so the original cause is not attached.
      try {
         IOTimeoutWrapper.runCritical(criticalCall, timeout);

      } catch (IOException ex) {
         throw ex;
      } catch (Throwable ex) {
         log.error("executeBlocking() runs into", ex);
         throw new IOException(ex.getMessage());
      }
   } // executeBlocking

   /**
    * Execute command and wait until successful exit
    * 
    * @param arguments
    * @throws IOException
    */
   public void executeBlocking(final String[] arguments) throws IOException {
      // Declared outside the try so the finally block can destroy the process; it stays null if
      // execute throws.
      Process process = null;
      // Only set when debug logging is on, because only the debug line below uses the elapsed
      // time.
      long startTime = 0;

      if (log.isDebugEnabled()) {
         startTime = System.currentTimeMillis();
      }

      try {
         process = execute(arguments);

         // getResponse returns after waitFor, so the process has ended and exitValue below cannot
         // throw IllegalThreadStateException.
         final Response response = getResponse(process);

         // A non-zero exit becomes an IOException carrying stderr, e.g. exit 2 with stderr "x"
         // gives "unexpected exit value: 2 err: x".
         if (process.exitValue() != 0) {
            String err = response.getErr();

            throw new IOException(new StringBuffer().append("unexpected exit value: ").append(process.exitValue())
                  .append(" err: ").append(err).toString());
         } // if
         if (log.isDebugEnabled()) {
            final StringBuffer buffer = new StringBuffer("executed ");
            argumentsToString(buffer, arguments, null, null);
            buffer.append(" exit:0 t:");
            buffer.append(System.currentTimeMillis() - startTime);
            log.debug(buffer.toString());
         }
      } catch (IOException e) {
         throw e;
      } finally {
         // Runs on success and on failure; after a normal exit destroy only releases what the
         // Process object still holds.
         if (process != null) {
            process.destroy();
         }
      }

      // Reached only when the command exited with 0 and no exception was thrown.
      log.debug("executeBlocking() done");
   } // executeBlocking

   /**
    * Retrieve response
    * 
    * @param arguments
    * @return
    * @throws IOException
    */
   public Response executeResponse(final String[] arguments) throws IOException {
      return executeResponse(arguments, null, null);
   } // executeResponse

   /**
    * Retrieve response
    * 
    * @param cmdarray
    * @param envp
    * @param dir
    * @return
    * @throws IOException
    * @see java.lang.Runtime#exec(String[], String[], File)
    */
   public Response executeResponse(final String[] cmdarray, final String[] envp, final File dir) throws IOException {
      long startTime = 0;

      if (log.isDebugEnabled()) {
         startTime = System.currentTimeMillis();
      }
      Process process;

      // Unlike executeBlocking, this path never checks the exit code; a non-zero value is returned
      // inside the Response.
      if (envp == null && dir == null) {
         process = execute(cmdarray);
      } else {
         process = execute(cmdarray, envp, dir);
      }

      final Response response = getResponse(process);

      if (log.isDebugEnabled()) {
         StringBuffer buffer = new StringBuffer("executed ");
         argumentsToString(buffer, cmdarray, envp, dir);
         buffer.append(" exit:");
         buffer.append(response.exitCode);
         buffer.append(" t:");
         buffer.append(System.currentTimeMillis() - startTime);
         log.debug(buffer.toString());
      }

      return response;
   }

   /**
    * empty
    * 
    * @param properties
    */
   public void initService(final Properties properties) {}

   /**
    * convert command arguments to string<br>
    * <br>
    * list of string enclosed with '
    * 
    * @param buffer
    * @param arguments
    * @param envp
    * @param dir
    */
   protected void argumentsToString(final StringBuffer buffer, final String[] arguments, @SuppressWarnings("unused")
   final String[] envp, final File dir) {
      // Each argument is wrapped in single quotes and separated by commas without spaces, e.g.
      // {"ls","-l"} with dir /tmp gives 'ls','-l' dir:/tmp; envp is never written, so environment
      // values stay out of the log. A null arguments array throws NullPointerException here.
      for (int i = 0; i < arguments.length; i++) {
         buffer.append("'");
         buffer.append(arguments[i]);
         buffer.append("'");

         if (i + 1 < arguments.length) {
            buffer.append(",");
         }
      } // for

      if (dir != null) {
         buffer.append(" dir:");
         buffer.append(dir);
      }
   } // argumentsToString

   /**
    * Retrieve response
    * 
    * @param process
    * @return
    * @throws IOException
    */
   protected Response getResponse(final Process process) throws IOException {
      if (log.isTraceEnabled()) {
         log.trace(new StringBuffer().append("getResponse() ").append(process).toString());
      }
      // Both readers start before waitFor so the child's output is consumed while it runs; a child
      // blocked on a full, unread pipe would otherwise never exit.
      final StreamReaderRunnable errReader = new StreamReaderRunnable(process.getErrorStream());
      final StreamReaderRunnable stdReader = new StreamReaderRunnable(process.getInputStream());
      final WorkerThread errReaderThread = threadPool.run(errReader);
      final WorkerThread stdReaderThread = threadPool.run(stdReader);

      log.trace("getResponse() read threads started wait for process exit");
      int exitCode;

      try {
         // An interrupt is turned into an unchecked IllegalStateException, so it reaches callers
         // outside their IOException handling.
         exitCode = process.waitFor();
         if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("getResponse() exitCode: ").append(exitCode).toString());
         }
      } catch (InterruptedException ex) {
         log.error("getResponse() runs into", ex);
         throw new IllegalStateException("executeResponse() runs into an InterruptedException");
      }

      if (log.isTraceEnabled()) {
         log.trace(new StringBuffer().append("getResponse() process terminated with ").append(exitCode).toString());
      }

      log.trace("sync errReader");
      // isDone is checked while holding the reader's monitor, the same lock setDone takes, and the
      // method waits on that monitor only if reading has not finished. Exceptions during the wait
      // are logged and the method continues.
      synchronized (errReader) {
         if (!errReader.isDone()) {
            try {
               errReader.wait();
               log.trace("getResponse() error reader thread joined");
            } catch (Exception ex) {
               log.error("getResponse() runs during join errReaderThread into", ex);
            }
         }
      }

      log.trace("sync stdReader");
      // Waiting for stdout after stderr costs nothing extra, because both readers have been
      // running concurrently since before waitFor.
      synchronized (stdReader) {
         if (!stdReader.isDone()) {
            try {
               stdReader.wait();
               log.trace("getResponse() std reader thread joined");
            } catch (Exception ex) {
               log.error("getResponse() runs during join stdReaderThread into", ex);
            }
         }
      }

      // The workers go back to the pool only after both readers have been waited for, so neither
      // is reused while still reading.
      threadPool.returnToPool(errReaderThread);
      threadPool.returnToPool(stdReaderThread);

      // Response has private fields and no setters; being an inner class of this service, it is
      // filled in directly here.
      Response response = new Response();
      response.exitCode = exitCode;
      // Bytes are decoded with the platform default charset.
      response.std = new String(stdReader.getByteArray());
      response.err = new String(errReader.getByteArray());

      if (log.isTraceEnabled()) {
         log.trace(new StringBuffer().append("getResponse() done ").append(process).toString());
      }

      return response;
   } // getResponse

   /**
    * Carry result of exec (command)
    */
   public class Response {
      /**
       * Decoded stderr of the command; an empty string when it wrote nothing.
       */
      private String err;
      private String std;
      private int exitCode;

      /**
       * Return error message (i.e. stderr)
       * 
       * @return
       */
      public String getErr() {
         return err;
      }

      /**
       * Return exit code of command
       * 
       * @return
       */
      public int getExitCode() {
         return exitCode;
      }

      /**
       * Return std out of command
       * 
       * @return
       */
      public String getStd() {
         return std;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Object#toString( )
       */
      @Override
      public String toString() {
         // Includes full stdout and stderr, so the result can be long for chatty commands.
         final ToStringBuilder builder = new ToStringBuilder(this);
         builder.append("exitCode", exitCode);
         builder.append("std", std);
         builder.append("err", err);

         return builder.toString();
      } // toString
   } // Response
}
