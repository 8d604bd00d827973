/*
 * IOException subtype with an optional message, so callers can catch this case apart from other
 * I/O failures.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

public class ModemNotFoundException extends IOException {

	/**
	 * default constructor
	 */
	public ModemNotFoundException() {
	}

	/**
	 * message constructor
	 * 
	 * @param msg
	 */
	public ModemNotFoundException(String msg) {
		// The message goes to IOException, so getMessage returns it.
		super(msg);
	}
}
