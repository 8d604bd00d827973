/*
 * IOException raised for SIM card errors, either with no message or with a given one.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

public class SIMErrorException extends IOException {

	/**
	 * default constructor
	 */
	public SIMErrorException() {
		super();
	}

	/**
	 * @param msg
	 */
	public SIMErrorException(String msg) {
		super(msg);
	}

}
