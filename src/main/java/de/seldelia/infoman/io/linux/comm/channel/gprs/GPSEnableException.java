/*
 * GPSException subtype for failures while enabling GPS, with an optional message.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

public class GPSEnableException extends GPSException {

	/**
	 * default constructor
	 */
	public GPSEnableException() {
		super();
	}

	/**
	 * @param msg
	 */
	public GPSEnableException(String msg) {
		super(msg);
	}

}
