package de.seldelia.util.lang;

/**
 * Defines an timeout handler for a timeout guard.
 */
public interface TimeoutHandler {

  /**
   * Handles an expired timeout.
   * @param timeoutGuard
   *   the expired timeout guard
   */
  public void timeout(final TimeoutGuard timeoutGuard);

}
