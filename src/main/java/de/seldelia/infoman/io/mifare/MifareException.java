package de.seldelia.infoman.io.mifare;

import java.io.IOException;

/**
 * Signals a problem of a {@link Mifare} card reader, e.g. a missing keep alive.
 */
public class MifareException extends IOException {

	/**
	 * Creates an exception with the given message.
	 * @param msg the message
	 */
	public MifareException(String msg) {
		super(msg);
	}
}
