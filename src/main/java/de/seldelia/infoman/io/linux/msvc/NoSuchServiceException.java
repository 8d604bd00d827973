/*
 * An IOException subtype signalling a missing service, with and without a message.
 */
package de.seldelia.infoman.io.linux.msvc;

import java.io.IOException;

public class NoSuchServiceException extends IOException {

	public NoSuchServiceException() {
		super();
	}

	public NoSuchServiceException(String msg) {
		super(msg);
	}

}
