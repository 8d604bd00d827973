/*
 * Signals that communication is unavailable. As an IOException, it can be thrown wherever I/O
 * failures are declared.
 */
package de.seldelia.infoman.io;

import java.io.IOException;

public class InfomanCommunicationUnavailableException extends IOException {

	public InfomanCommunicationUnavailableException(Throwable cause) {
		super (cause);
	}
	public InfomanCommunicationUnavailableException(String msg, Throwable cause) {
		super(msg, cause);
	}
	public InfomanCommunicationUnavailableException() {
		super();
	}
	public InfomanCommunicationUnavailableException(String msg) {
		super (msg);
	}
	
}
