package de.seldelia.infoman.io.phytec.led;

import de.seldelia.infoman.io.UserLEDs;

/**
 * <p>
 * This is helper for restoring LED states.
 * 
 */
public interface LEDState {

  /**
   * Restores the state on the given LEDs.
   * 
   * @param userLEDs the LEDs to restore the state on
   */
  void restore(UserLEDs userLEDs);
}
