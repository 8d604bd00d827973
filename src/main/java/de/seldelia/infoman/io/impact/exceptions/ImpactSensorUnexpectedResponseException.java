package de.seldelia.infoman.io.impact.exceptions;

/**
 * Exception to signal that the ImpactSensor didn't send the expected response.
 */
public class ImpactSensorUnexpectedResponseException extends ImpactSensorException {

	/**
	 * Add a exception with a message for the specified method
	 * 
	 * @param method name of the method that didn't get the expected response
	 * @param response response sent by Impactsensor
	 */
	public ImpactSensorUnexpectedResponseException(String method, String response)
	{
		super(new StringBuffer().append(method).append(": Got not the expected response. Response was: ").append(response).toString());
	}

	/**
	 * Add a exception with a message for the specified method with the specified cause
	 * 
	 * @param method name of the method that didn't get the correct response
	 * @param response response sent by ImpactSensor
	 * @param cause exception that prohibited right request process
	 */
	public ImpactSensorUnexpectedResponseException(String method, String response, Throwable cause) {
		super(new StringBuffer().append(method).append(": Got not the expected response. Response was: ").append(response).toString(), cause);
	}
}
