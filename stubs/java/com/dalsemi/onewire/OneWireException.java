package com.dalsemi.onewire;

/**
 * Stand-in for {@code com.dalsemi.onewire.OneWireException} of the 1-Wire API,
 * written for Infoman's build (no Maven registry serves the 1-Wire API).
 * Thrown when the 1-Wire bus cannot be used.
 */
public class OneWireException extends Exception {

    /**
     * @param message what went wrong
     */
    public OneWireException(String message) {
        // Only the message constructor exists here. The real class also has a no-argument one.
        super(message);
    }
}
