/*
 * Stores an on/off value for one LED address and, when restore is called, applies it again through
 * setLED(address, state) on the UserLEDs it is given.
 */
package de.seldelia.infoman.io.phytec.led;

import de.seldelia.infoman.io.UserLEDs;

/**
 * <p>
 * This is helper for restoring LED states.
 * 
 */
public class DiscreteLEDState extends AbstractLEDState {

  /**
   * This field is package-visible and stays false until setState is called, so restoring an unset
   * state switches the LED off.
   */
  boolean state;

  public DiscreteLEDState(final int address) {
    super(address);
  }

  public boolean isState() {
    return this.state;
  }

  public void restore(final UserLEDs userLEDs) {
    userLEDs.setLED(getAddress(), this.state);
  }

  public void setState(final boolean state) {
    this.state = state;
  }

}
