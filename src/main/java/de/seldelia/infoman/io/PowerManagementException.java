/*
 * Power-management failure reported as an IOException. It offers the four usual message and cause
 * constructors.
 */
package de.seldelia.infoman.io;

import java.io.IOException;

public class PowerManagementException extends IOException {

	public PowerManagementException() {
		super();
	}

	public PowerManagementException(String msg) {
		super (msg);
	}
	
	public PowerManagementException(Throwable cause) {
		super (cause);
	}

	public PowerManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
