package de.seldelia.infoman.io.impact.exceptions;

import java.io.IOException;

/**
 * Base of the exceptions an impact sensor signals: no response, an unexpected
 * response, an alive timeout or another problem with the sensor.
 */
public class ImpactSensorException extends IOException {

	/**
	 * Creates an exception without a message.
	 */
	public ImpactSensorException() {
		super();
	}

	/**
	 * Creates an exception with the given message.
	 * @param msg the message
	 */
	public ImpactSensorException(String msg) {
		super(msg);
	}

	/**
	 * Creates an exception with the given message and cause.
	 * @param msg the message
	 * @param cause the exception that caused this one
	 */
	public ImpactSensorException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
