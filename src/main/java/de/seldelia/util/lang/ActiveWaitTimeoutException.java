package de.seldelia.util.lang;

/**
 * Indicates that the timer was expired.
 */
public class ActiveWaitTimeoutException extends Exception {

  public ActiveWaitTimeoutException() {
    super();
  }

  public ActiveWaitTimeoutException(String msg) {
    super(msg);
  }

}
