/*
 * Signals, as a CANBusException, that a CAN message timed out.
 */
package de.seldelia.infoman.io.can;

/**
 * can message timeout occurs
 */
public class CANMessageTimeoutException extends CANBusException {

	public CANMessageTimeoutException() {
	}

	public CANMessageTimeoutException(String msg) {
		super(msg);
	}
}
