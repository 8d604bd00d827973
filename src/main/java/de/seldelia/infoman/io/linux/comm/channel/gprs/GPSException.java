package de.seldelia.infoman.io.linux.comm.channel.gprs;

/**
 * thrown on errors while handling gps subsystem.
 * 
 * 
 */
public class GPSException extends Exception {

	public GPSException() {
		super();
	}

	public GPSException(String msg) {
		super(msg);
	}
}
