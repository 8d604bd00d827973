package de.seldelia.infoman.io.impact.exceptions;

/**
 * 
 * Exception to signal that a AliveTimeOut (wuffTimeout) the ImpactSensor occurred
 */
public class ImpactSensorAliveTimeoutException extends ImpactSensorException {

	public ImpactSensorAliveTimeoutException()
	{
		super();
	}

	/**
	 * Add a exception with a message
	 * 
	 * @param msg message to log
	 */
	public ImpactSensorAliveTimeoutException(String msg)
	{
		super(msg);
	}

	/**
	 * Add a exception with a message
	 * 
	 * @param msg message to log
	 * @param cause the exception to add to the message to log
	 */
	public ImpactSensorAliveTimeoutException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
