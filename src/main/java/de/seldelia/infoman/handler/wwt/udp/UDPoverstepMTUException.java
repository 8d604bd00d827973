/*
 * IOException subtype, with or without a message, that callers can catch apart from other I/O
 * errors.
 */
package de.seldelia.infoman.handler.wwt.udp;

import java.io.IOException;

public class UDPoverstepMTUException extends IOException {
	public UDPoverstepMTUException() {
	}

	public UDPoverstepMTUException(final String msg) {
		super(msg);
	}
}
