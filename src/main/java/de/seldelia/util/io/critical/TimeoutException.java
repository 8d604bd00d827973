package de.seldelia.util.io.critical;

/**
 *  Indicates that a timeout is elapsed.
 */
public class TimeoutException extends Exception {

  /**
   *  Default constructor.
   */
  public TimeoutException() {
    super();
  }

  /**
   *  Constructor.
   *@param  msg  custom defined message
   */
  public TimeoutException(String msg) {
    super(msg);
  }
}
