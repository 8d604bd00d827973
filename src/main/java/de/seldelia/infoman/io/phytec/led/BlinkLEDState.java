/*
 * Stores a blink off-duration for one LED address and, when restore is called, applies it again
 * through setLEDBlink(address, blinkTime) on the UserLEDs it is given.
 */
package de.seldelia.infoman.io.phytec.led;

import de.seldelia.infoman.io.UserLEDs;

/**
 * <p>
 * This is helper for restoring LED states.
 * 
 */
public class BlinkLEDState extends AbstractLEDState {

  /**
   * This field is package-visible and stays 0 until setBlinkTime is called, so restoring an unset
   * state passes an off-duration of 0.
   */
  long blinkTime;

  public BlinkLEDState(final int address) {
    super(address);
  }

  public long getBlinkTime() {
    return this.blinkTime;
  }

  public void restore(final UserLEDs userLEDs) {
    userLEDs.setLEDBlink(getAddress(), this.blinkTime);
  }

  public void setBlinkTime(final long blinkTime) {
    this.blinkTime = blinkTime;
  }

}
