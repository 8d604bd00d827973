package de.seldelia.infoman.io.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * Sends text commands one at a time and collects reply lines from a background thread; the
 * writeCommand methods hold this object's monitor, so only one command waits at a time.
 */
public class ASCIIProtocolImpl implements Runnable {

  protected static final long DEFAULT_RESPONSE_TIMEOUT = 1000;

  /** the logger */
  private final Log log;

  private BufferedReader reader;

  /** used to notify blocked thread that response is ready */
  private final Object responseLock = new Object();

  private PrintWriter writer;

  /** the main reading thread */
  private Thread readingThread;

  /** response of the last command */
  protected StringBuffer response;

  /**
   * Set by the caller's thread and polled by the reader loop, which sees it only after its current
   * readLine returns.
   */
  protected boolean stopReading = false;

  private boolean waitingForResponse = false;

  private long responseTimeout = DEFAULT_RESPONSE_TIMEOUT;

  public ASCIIProtocolImpl(Log log) {
    this.log = log;
  }

  public BufferedReader getReader() {
    return reader;
  }

  public long getResponseTimeout() {
    return responseTimeout;
  }

  public PrintWriter getWriter() {
    return writer;
  }

  /**
   * do the main work (read data from inputStream and do some parsing)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    while (!stopReading) {
      try {
        // at first try to read a line
        String line = reader.readLine();
        // End of stream ends the loop quietly, without logging an error.
        if (line == null) { // end of stream reached
          stopReading();
          continue;
        }
        // Lines starting with "<X_" or "<Y_" are left out of the trace log.
        if (log.isTraceEnabled() && !line.startsWith("<X_") && !line.startsWith("<Y_"))
          log.trace(new StringBuffer().append("read: '").append(line).append("'").toString());

        // A line read after a stop request is dropped, not handed to a waiting command.
        if (stopReading)
          continue;
        if (!isAsyncResponse(line)) { // we have response for any
          // command
          synchronized (responseLock) { // lock to decide if a command wants this message or not
            if (waitingForResponse) { // yes sombody waits
              response.append(line);
              response.append('\n');
              responseLock.notifyAll();
            } else {
              log.warn(new StringBuffer().append("unexpected asyncResponse read: ").append(line).toString());
              asyncResponse(line);
            }
          }
        } else { // no = asyncronous response
          asyncResponse(line);
        }
      } catch (IOException ex) {
        // Read errors after a stop request are ignored, so closing the stream to unblock the
        // reader logs nothing.
        if (!stopReading) {
          log.error("runs during reading into", ex);
          stopReading();
        }
      }
    }
  }

  public void setReader(BufferedReader reader) {
    if (reader == null)
      throw new IllegalArgumentException("parameter reader cannot be null");
    this.reader = reader;
  }

  public void setResponseTimeout(long responseTimeout) {
    if (responseTimeout < 0)
      throw new IllegalArgumentException("setResponseTimeout() cannot be less then 0");
    this.responseTimeout = responseTimeout;
  }

  public void setWriter(PrintWriter writer) {
    if (writer == null)
      throw new IllegalArgumentException("parameter writer cannot be null");
    this.writer = writer;
  }

  /**
   * after reading a line this method will be called if the protocol supports a asyncron response
   * 
   * this variant only logs the message
   * 
   * @param msg
   */
  protected void asyncResponse(String msg) {
    if (log.isTraceEnabled())
      log.trace(new StringBuffer().append("asyncResponse() '").append(msg).append("'").toString());
  }

  /**
   * 
   * @param commandStartTime
   * @throws IOException
   */
  protected void checkTimeout(long commandStartTime, long timeout) throws IOException {
    // Uses the responseTimeout field, not the timeout argument, to decide whether to check at all.
    if (responseTimeout == 0) // no timeout defined
      return;
    long diff = System.currentTimeMillis() - commandStartTime;
    if (diff > timeout) {
      throw new IOException(new StringBuffer().append("protocol timeout (command was sended at: ")
          .append(new SimpleDateFormat("d. M. yyyy - h:m:s:S").format(new Date(commandStartTime))).append(" timeout: ")
          .append(timeout).append(")").toString());
    }
  }

  protected boolean isAsyncResponse(String line) {
    return false;
  }

  /**
   * this variant treats the response as complete as soon as any line has been saved for it
   */
  protected boolean isResponseComplete(String command) throws IllegalStateException {
    if (response == null)
      throw new IllegalStateException("no response buffer found");
    // Completes as soon as one line has been appended, so multi-line replies need an override.
    return (response.length() > 0);
  }

  /**
   * start the reading thread
   */
  protected void startReading() {
    stopReading = false;
    readingThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "readingThread");
    // Daemon, so a reader blocked in readLine does not keep the JVM alive.
    readingThread.setDaemon(true);
    readingThread.start();
  }

  /**
   * stop the background reader thread
   * 
   */
  protected void stopReading() {
    // Only sets the flag; it does not close the reader or interrupt a blocked readLine.
    stopReading = true;
  }

  /**
   * write a command to the connected device and wait until the responseTimeout for the response
   * 
   * @param cmd
   * @return
   * @throws IOException
   */
  protected String writeCommand(String cmd) throws IOException {
    return writeCommand(cmd, responseTimeout);
  }

  /**
   * write a command to the connected device and wait until the timeout for the response times out
   * 
   * @param cmd
   * @param timeout in ms
   * @return
   * @throws IOException
   */
  protected synchronized String writeCommand(final String cmd, final long timeout) throws IOException {
    response = new StringBuffer();
    try {
      // The reader needs this lock to append, so it cannot deliver a reply until wait() releases
      // it, after waitingForResponse is set.
      synchronized (responseLock) { // lock is necessary to not miss a response.
        // send the command to console
        writer.print(cmd);
        writer.flush();

        if (log.isTraceEnabled())
          log.trace(new StringBuffer().append("writeCommand() '").append(cmd).append("'").toString());

        long commandStartTime = System.currentTimeMillis();
        waitingForResponse = true;
        boolean responseComplete = false;
        do {
          // Also wakes on each appended line or a spurious wakeup; the loop checks completeness
          // again each time.
          responseLock.wait(timeout); // notify this when response is in buffer
          // test if response is complete
          responseComplete = isResponseComplete(cmd);
          if (!responseComplete)
            checkTimeout(commandStartTime, timeout);
        } while (!responseComplete);
        waitingForResponse = false;
      } // synchronized (responseLock)
      return response.toString();
    } catch (InterruptedException ex) {
      log.error("writeCommand(cmd,timeout) runs into", ex);
      // An interrupted wait returns null instead of throwing.
      return null;
    } finally {
      // Cleared together under the lock, so the reader never sees waitingForResponse true with a
      // null buffer.
      synchronized (responseLock) {
        waitingForResponse = false;
        response = null;
      }
    }
  };

  /**
   * write a command but don't wait for a response example: sending a command to tell the device to shutdown
   */
  protected synchronized void writeCommandWithoutResponse(final String cmd) throws IOException {
    if (log.isTraceEnabled())
      log.trace(new StringBuffer().append("writeCommand() '").append(cmd).append("'").toString());

    writer.print(cmd);
    writer.flush();
  };

}
