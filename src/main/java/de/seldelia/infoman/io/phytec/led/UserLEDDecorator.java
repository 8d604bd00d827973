/*
 * Passes each of the three LED calls unchanged to a wrapped UserLEDs. Subclasses add behaviour on
 * top, either by overriding these calls or by changing the wrapped reference.
 */
package de.seldelia.infoman.io.phytec.led;

import de.seldelia.infoman.io.UserLEDs;

/**
 * <p>
 * Proxy implementation of {@link UserLEDs}.
 * 
 */
public abstract class UserLEDDecorator implements UserLEDs {

  /**
   * This field is protected and not final. UserLEDMasterControlDecorator sets it to null in close,
   * and after that every forwarding method here throws NullPointerException.
   */
  protected UserLEDs userLEDs;

  public UserLEDDecorator(final UserLEDs userLEDs) {
    this.userLEDs = userLEDs;
  }

  public void setLED(final int led, final boolean state) {
    this.userLEDs.setLED(led, state);
  }

  public void setLEDBlink(final int led) {
    this.userLEDs.setLEDBlink(led);
  }

  public void setLEDBlink(final int led, final long offDuration) {
    this.userLEDs.setLEDBlink(led, offDuration);
  }
}
