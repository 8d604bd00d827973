/*
 * IOException raised when the SIM card asks for its PUK, with a fixed message.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

public class SIMPUKException extends IOException {

	/**
	 * default constructor
	 */
	public SIMPUKException() {
		super("SIM PUK requested");
	}
}
