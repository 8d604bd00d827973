package de.seldelia.infoman.io.impact.exceptions;

/**
 * Exception to signal that the ImpactSensor has no response.
 */
public class ImpactSensorNoResponseException extends ImpactSensorException
{
	/**
	 * Add a exception with a message for the specified method
	 * 
	 * @param method name of the method that has no response
	 */
	public ImpactSensorNoResponseException(String method)
	{
		super(new StringBuffer().append(method).append(": Got no response.").toString());
	}

	/**
	 * Add a exception with a message for the specified method
	 * 
	 * @param method name of the method that has no response
	 * @param cause the exception to add to the message to log
	 */
	public ImpactSensorNoResponseException(String method, Throwable cause)
	{
		super(new StringBuffer().append(method).append(": Got no response.").toString(), cause);
	}
}
