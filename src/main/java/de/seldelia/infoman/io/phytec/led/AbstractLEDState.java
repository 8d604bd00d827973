package de.seldelia.infoman.io.phytec.led;

/**
 * <p>
 * This is helper for restoring LED states.
 * 
 */
public abstract class AbstractLEDState implements LEDState {

  private int address;

  public AbstractLEDState(final int address) {
    this.address = address;
  }

  public int getAddress() {
    return this.address;
  }

}
