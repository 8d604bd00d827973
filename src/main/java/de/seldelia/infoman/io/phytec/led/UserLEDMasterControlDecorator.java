/*
 * Hands out LED control that goes through a UseLEDMasterControlManager and remembers which LED
 * states to put back. Calls to close run in this order: first the manager is told to close this
 * decorator, then each stored LED state is replayed onto the manager, then the reference is
 * dropped.
 */
package de.seldelia.infoman.io.phytec.led;

import de.seldelia.infoman.io.UserLEDs;
import de.seldelia.infoman.io.UserLEDsMasterControl;

/**
 * <p>
 * Proxy implementation of {@link UserLEDs} here it combined with {@link UserLEDsMasterControl}.
 * 
 */
public class UserLEDMasterControlDecorator extends UserLEDDecorator implements UserLEDs, UserLEDsMasterControl {

  /**
   * Holds one optional saved state per slot, and restore skips null entries. The array must be set
   * before close, because restore reads its length.
   */
  private LEDState[] restoreLEDstate;

  public UserLEDMasterControlDecorator(final UseLEDMasterControlManager userLEDs) {
    super(userLEDs);
  }

  /**
   * close is synchronized, so concurrent calls run one after the other. A second call finds
   * userLEDs already null and fails on the method call.
   */
  synchronized public void close() {
    ((UseLEDMasterControlManager) this.userLEDs).close(this);
    restore(this.userLEDs);
    this.userLEDs = null;
  }

  public LEDState[] getRestoreLEDstate() {
    return this.restoreLEDstate;
  }

  public void setRestoreLEDstate(final LEDState[] restoreLEDstate) {
    this.restoreLEDstate = restoreLEDstate;
  }

  protected void restore(final UserLEDs userLEDs) {
    // Saved states are replayed in index order, so when two entries share an address the later
    // entry decides the final LED state.
    for (int index = 0; index < this.restoreLEDstate.length; index++) {
      if (this.restoreLEDstate[index] != null) {
        this.restoreLEDstate[index].restore(userLEDs);
      }
    }
  }
}
