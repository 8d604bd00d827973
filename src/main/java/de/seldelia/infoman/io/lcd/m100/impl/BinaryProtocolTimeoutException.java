/*
 * Timeout error as an IOException subtype, so any handler catching IOException also catches it;
 * the message is optional.
 */
package de.seldelia.infoman.io.lcd.m100.impl;

import java.io.IOException;

public class BinaryProtocolTimeoutException extends IOException {

	public BinaryProtocolTimeoutException() {
		super();
	}

	public BinaryProtocolTimeoutException(String msg) {
		super(msg);
	}
}
