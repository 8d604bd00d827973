/*
 * Checked exception that can carry an optional message and has no state beyond what Exception
 * holds.
 */
package de.seldelia.util.lang;

/**
 * Cancel.
 */
public class ActiveWaitCancelException extends Exception {

  /**
   * Constructor.
   */
  public ActiveWaitCancelException() {
    super();
  }

  /**
   * Constructor.
   * @param msg
   */
  public ActiveWaitCancelException(String msg) {
    super(msg);
  }

}
