package de.seldelia.infoman.io.phytec.led;

import de.seldelia.infoman.io.UserLEDs;
import de.seldelia.infoman.io.UserLEDsMasterControl;

/**
 * <p>
 * This manager hands out master control of the user LEDs to decorators.
 * 
 */
public interface UseLEDMasterControlManager extends UserLEDs {

  /**
   * This method is called when a decorator gives up control - usually called from decorators.
   * 
   * @param decorator the decorator giving up control
   */
  void close(UserLEDsMasterControl decorator);

  /**
   * This method is called when a decorator takes control - usually called from decorators.
   * 
   * @param decorator the decorator taking control
   */
  void open(UserLEDsMasterControl decorator);
}
