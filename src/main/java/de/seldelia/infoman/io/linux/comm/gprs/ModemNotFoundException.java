package de.seldelia.infoman.io.linux.comm.gprs;

import java.io.IOException;

/**
 * Is thrown iff the modem
 * cannot be found.
 *
 */
public class ModemNotFoundException extends IOException {

	/**
	 * Constructor.
	 */
	public ModemNotFoundException() {
		super();
	}

	/**
	 * Constructor.
	 */
	public ModemNotFoundException(String msg) {
		super(msg);
	}

}
