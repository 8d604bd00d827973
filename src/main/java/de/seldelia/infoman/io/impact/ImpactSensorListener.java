package de.seldelia.infoman.io.impact;

public interface ImpactSensorListener {
	
	/**
	 * Will called if values have been read from impact sensor
	 *
	 * @param event ImpactSensor event with data
	 */
	public void impact(ImpactSensorEvent event);

	/**
	 * Will be called if an error occurred while reading from the impact sensor
	 * 
	 * @param ex exception of the error case
	 */
	public void impactSensorError(Throwable ex);

	/**
	 * Will be called if an error occurred while establishing a connection to the impact sensor
	 * 
	 * @param ex exception of the error case
	 */
	public void impactSensorConnectionProblem(Throwable ex);

	/**
	 * Will be called if a change in the motionstate of the impact sensor was detected
	 * 
	 * @param ev event with motion data
	 */
	public void motion(MotionSensorEvent ev);

}
