package de.seldelia.infoman.io.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;

/**
 * Byte-stream variant: one command at a time, with replies gathered in chunks of up to 1024 bytes
 * by a background thread.
 */
public class BinaryProtocolImpl implements Runnable {

  protected static final long DEFAULT_RESPONSE_TIMEOUT = 300;

  /** the logger */
  private final Log log;

  private InputStream in;

  /** used to notify blocked thread that response is ready */
  protected final Object responseLock = new Object();

  private OutputStream out;

  /** the main reading thread */
  private Thread readingThread;

  /** response of the last command */
  protected ByteArrayOutputStream response;

  protected boolean stopReading = false;

  protected boolean waitingForResponse = false;

  private long responseTimeout = DEFAULT_RESPONSE_TIMEOUT;

  protected BinaryProtocolImpl(Log logger) {
    log = logger;
  }

  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }

  public long getResponseTimeout() {
    return responseTimeout;
  }

  /**
   * do the main work (read data from inputStream and do some parsing)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    while (!stopReading) {
      try {
        // at first try to read data
        byte[] line = new byte[1024];
        int dataRead = in.read(line);
        // Some streams return 0 on a receive timeout; the loop just reads again.
        if (dataRead == 0) // receive timeout: nothing read
          continue;
        if (dataRead != -1)
          line = ByteUtils.trimByteArrayToSize(line, dataRead);
        else
          line = null;
        // A -1 from read becomes an IOException, so the catch block stops the reader and calls
        // readingError.
        if (line == null) // end of stream reached
          throw new IOException("end of stream reached");
        // Called for every chunk before logging and routing, even after a stop request.
        dataRead(line);
        if (log.isTraceEnabled())
          log.trace(new StringBuffer().append("read: '").append(ByteUtils.toString(line)).append("'").toString());
        if (stopReading)
          continue;
        if (!isAsyncResponse(line)) { // we have response for any command
          synchronized (responseLock) { // lock to decide if a command wants this message or not
            // response is also checked because writeCommand clears it in finally without holding
            // responseLock.
            if (waitingForResponse && response != null) { // yes somebody waits
              // One reply may come in several chunks; each chunk is appended and waiters are
              // notified again.
              response.write(line, 0, dataRead);
              responseLock.notifyAll();
            } else {
              if (log.isWarnEnabled())
                log.warn(new StringBuffer().append("unexpected asyncResponse read: ").append(ByteUtils.toString(line)).toString());
              asyncResponse(line);
            }
          }
        } else { // no = asyncronous response
          asyncResponse(line);
        }
      } catch (IOException ex) {
        if (!stopReading) {
          log.error("runs during reading into", ex);
          stopReading();
          // Called after the stop flag is set; an override can call startReading, which resets the
          // flag.
          readingError(ex);
          // Ends the thread; the loop does not resume after an error.
          return;
        }
      }
    }
    log.debug("Reader stopped");
  }

  public void setInputStream(InputStream in) {
    if (in == null)
      throw new IllegalArgumentException("parameter in cannot be null");
    this.in = in;
  }

  public void setOutputStream(OutputStream out) {
    if (out == null)
      throw new IllegalArgumentException("parameter out cannot be null");
    this.out = out;
  }

  public void setResponseTimeout(long responseTimeout) {
    if (responseTimeout < 0)
      throw new IllegalArgumentException("setResponseTimeout() cannot be less then 0");
    this.responseTimeout = responseTimeout;
  }

  /**
   * after reading a line this method will be called if the protocol supports a asyncron response
   * 
   * this variant only logs the message
   * 
   * @param msg
   */
  protected void asyncResponse(byte[] msg) {
    if (log.isTraceEnabled())
      log.trace(new StringBuffer().append("asyncResponse() '").append(ByteUtils.toString(msg)).append("'").toString());
  }

  /**
   * 
   * @param commandStartTime
   * @throws IOException
   */
  protected void checkTimeout(long commandStartTime, long timeout) throws IOException {
    if (responseTimeout == 0) // no timeout defined
      return;
    long diff = System.currentTimeMillis() - commandStartTime;
    if (diff > timeout) {
      throw new IOException(new StringBuffer().append("protocol timeout (command send at: ").append(commandStartTime).append(
          " timeout at: ").append(timeout).append(")").toString());
    }
  }

  /**
   * this one is called from reader thread before using any other method
   * 
   * @param line read data (as long as available
   */
  protected void dataRead(byte[] line) {
  }

  protected boolean isAsyncResponse(byte[] line) {
    return false;
  }

  /**
   * this variant treats every response as complete
   * 
   * @param out the buffer to check if complete
   */
  protected boolean isResponseComplete(ByteArrayOutputStream out) throws IllegalStateException {
    if (response == null)
      throw new IllegalStateException("no response buffer found");
    // Every wakeup counts as complete. If no data arrives within a 300 ms timeout, the call
    // returns an empty array and checkTimeout never runs.
    return true;
  }

  /**
   * overwrite this to repair the reading, for example when inputstream thrown an exception.
   * 
   * @param ex
   */
  protected void readingError(IOException ex) {
  }

  /**
   * start the reading thread
   */
  protected void startReading() {
    // Both streams are required because the reader thread uses in and writeCommand uses out.
    if (in == null || out == null)
      throw new IllegalStateException("set streams first");

    stopReading = false;
    readingThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "readingThread");
    readingThread.setDaemon(true);
    readingThread.start();
  }

  /**
   * stop the background reader thread
   * 
   */
  protected void stopReading() {
    stopReading = true;
  }

  /**
   * write a command to the connected device and wait until the responseTimeout for the response
   * 
   * @param cmd
   * @return
   * @throws IOException
   */
  protected byte[] writeCommand(byte[] cmd) throws IOException {
    return writeCommand(cmd, responseTimeout);
  }

  /**
   * write a command to the connected device and wait until the timeout for the response times out
   * 
   * @param cmd the command to send
   * @param timeout in ms
   * @return
   * @throws IOException
   */
  protected synchronized byte[] writeCommand(final byte[] cmd, final long timeout) throws IOException {
    response = new ByteArrayOutputStream();
    try {
      synchronized (responseLock) { // lock is necessary to not miss a response.
        long commandStartTime = System.currentTimeMillis();
        // Set before writing, under the lock, so a fast reply waits for wait() and is not treated
        // as unexpected.
        waitingForResponse = true;
        out.write(cmd);
        out.flush();

        if (log.isTraceEnabled())
          log.trace(new StringBuffer().append("writeCommand() '").append(ByteUtils.toString(cmd)).append("'").toString());

        // do timeout handling
        boolean responseComplete = false;
        do {
          // With a timeout of 0 this waits until notified, with no time limit.
          responseLock.wait(timeout); // notify this when response is in buffer
          // test if response is complete
          responseComplete = isResponseComplete(response);
          if (!responseComplete)
            checkTimeout(commandStartTime, timeout);
        } while (!responseComplete);
        waitingForResponse = false;
      } // synchronized (responseLock)
      return response.toByteArray();
    } catch (InterruptedException ex) {
      log.error("writeCommand(cmd,timeout) runs into", ex);
      // An interrupted wait returns null instead of throwing.
      return null;
    } finally {
      // Any chunk arriving after this point is passed to asyncResponse.
      response = null;
    }
  }

  /**
   * write a command but don't wait for a response example: sending a command to tell the device to shutdown
   */
  protected synchronized void writeCommandWithoutResponse(final byte[] cmd) throws IOException {
    if (log.isTraceEnabled())
      log.trace(new StringBuffer().append("writeCommand() '").append(ByteUtils.toString(cmd)).append("'").toString());

    out.write(cmd);
    out.flush();
  }

}
