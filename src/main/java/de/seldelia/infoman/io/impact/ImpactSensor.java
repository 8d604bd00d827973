package de.seldelia.infoman.io.impact;

import java.io.IOException;
import java.util.Map;

/**
 * ImpactSensor Interface
 */
public interface ImpactSensor {

	/**
	 * Starts the ImpactSensorAdapter and the communication to it.
	 * <p>
	 * Until stopped values could be send to a listener
	 * 
	 * @see ImpactSensor#stop()
	 * @see ImpactSensor#addListener(ImpactSensorListener)
	 * @throws IOException
	 */
	void start() throws IOException;

	/**
	 * Stops the ImpactSensorAdapter and the communication to it.
	 * @see ImpactSensor#start()
	 * @throws IOException
	 */
	void stop() throws IOException;
	
	/**
	 * Returns if the collection of the Measuringdata from the ImpactSensor is enabled
	 * 
	 * @return enableCollectingData
	 */
	boolean getEnableCollectingData();
	
	/**
	 * sets if the collection of the Measuringdata from the ImpactSensor is enabled
	 * 
	 * @param enableCollectingData
	 * @throws IOException
	 */
	void setEnableCollectingData(boolean enableCollectingData) throws IOException;
	
	/**
	 * returns the current Threshold for the minus X direction
	 * @return current Threshold
	 * @throws IOException
	 */
	int getMinusX() throws IOException;
	
	/**
	 * returns the current Threshold for the minus Y direction
	 * @return current Threshold
	 * @throws IOException
	 */
	int getMinusY() throws IOException;
	
	/**
	 * returns the current Threshold for the plus X direction
	 * @return current Threshold
	 * @throws IOException
	 */
	int getPlusX() throws IOException;
	
	/**
	 * returns the current Threshold for the plus Y direction
	 * @return current Threshold
	 * @throws IOException
	 */
	int getPlusY() throws IOException;
	
	/**
	 * returns the current measurerate
	 * @see ImpactSensor#setMeasureRate(int)
	 * @return current measurerate
	 * @throws IOException
	 */
	int getMeasureRate() throws IOException;
	
	/**
	 * Sets the rate of measures made by the impact sensor to a new value.<br>
	 * The rates: 1/200 s or 1/100 (default) could be set
	 * 
	 * @param newRate the wanted new rate
	 * @throws IOException
	 * @see ImpactSensor#getMeasureRate()
	 */
	void setMeasureRate(int newRate) throws IOException;
	
	/**
	 * Returns the current offsets.
	 * @return offset data. [0] for X; [1] for Y offset
	 * @throws IOException
	 */
	int[] getOffset() throws IOException;
	
	/**
	 * Returns the current thresholds
	 * @see ImpactSensor#setThreshold(int, int, int, int) 
	 * @return thresholds as int array with the ordering [0]minusX, [1]plusX, [2]minusY, [3]plusY
	 * @throws IOException
	 */
	int[] getThreshold() throws IOException;
	
	/**
	 * Sets new thresholds for the directions.
	 * @param newThres_minusX new threshold in the X- direction
	 * @param newThres_plusX new threshold in the X+ direction
	 * @param newThres_minusY new threshold in the Y- direction
	 * @param newThres_plusY new threshold in the Y+ direction
	 * @throws IOException
	 * @see ImpactSensor#getThreshold()
	 */
	void setThreshold(int newThres_minusX, int newThres_plusX, int newThres_minusY, int newThres_plusY) throws IOException;
	
	/**
	 * Sets a new Threshold in the minus X direction.
	 * @param newThres new threshold for minus X
	 * @throws IOException
	 */
	void setMinusX(int newThres) throws IOException;
	
	/**
	 * Sets a new Threshold in the minus Y direction.
	 * @param newThres new threshold for minus Y
	 * @throws IOException
	 */
	void setMinusY(int newThres) throws IOException;
	
	/**
	 * Sets a new Threshold in the plus X direction.
	 * @param newThres new threshold for plus X
	 * @throws IOException
	 */
	void setPlusX(int newThres) throws IOException;
	
	/**
	 * Sets a new Threshold in the plus Y direction.
	 * @param newThres new threshold for plus Y
	 * @throws IOException
	 */
	void setPlusY(int newThres) throws IOException;
	
	/**
	 * Get the firmware string with the version information.
	 * @return firmwarestring
	 * @throws IOException
	 */
	String getFirmWare() throws IOException;

	/**
	 * Return if the crash detection of the sensor is enabled.
	 * @return true if crash detection is enabled, false if not
	 * @throws IOException IO problem detected
	 */
	boolean isCrashEnabled() throws IOException;

	/**
	 * Enable/Disable the power of the sensor.
	 * @param sensorEnable true to enable the sensor, false to disable it
	 * @throws IOException
	 */
	void setSensorEnabled(boolean sensorEnable) throws IOException;

	/**
	 * Return if the measuring is running.
	 * @return true if the sensor is measuring
	 * @throws IOException IO problem detected
	 */
	boolean isMeasureEnabled() throws IOException;

	/**
	 * Return the LED state. 
	 * @return true if the LED is on
	 * @throws IOException IO problem detected
	 */
	boolean isLEDEnabled() throws IOException;

	/**
	 * Enable/Disable the LED.
	 * @param ledEnable
	 * @throws IOException
	 */
	void setLEDEnabled(boolean ledEnable) throws IOException;

	/**
	 * Writes a direct (raw) command to the Impact Sensor.
	 * @param command the command to the impact sensor
	 * @return the result of the command
	 * @throws IOException if an I/O problem occurs
	 */
	String writeCommand(String command) throws IOException;

	/**
	 * Set the threshold factor results in a smaller or higher limit for the acceleration.<br>
	 * 	7 = 100 deg,<br>
	 * 	6 =  95.6 deg,<br>
	 * 	5 =  91.9 deg,<br>
	 * 	4 =  88.5 deg,<br>
	 * 	3 =  83.4 deg,<br>
	 * 	2 =  78.5 deg,<br>
	 * 	1 =  72.1 deg,<br>
	 * 	0 =  64.5 deg,<br>
	 * 
	 * @param acclivityFactor The value of the acceleration factor or threshold. Only values in the interval [0, 7] are valid.
	 * @throws IOException if an I/O problem occurs
	 */
	void setAcclivityFactor(int acclivityFactor) throws IOException;

	/**
	 * Set the value of the time an MSA905 must be in the motion state that "motion start" will been generated.
	 * The default value is 1 second.
	 * 
	 * @param motionTimeCounter The value in ms. Only values in the interval [1000, 65000] are valid.
	 * @throws IOException if an I/O problem occurs
	 */
	void setMotionTimeCounter(int motionTimeCounter) throws IOException;

	/**
	 * Set the value of the time an MSA905 must be not in the motion state that motionstart ends ("motion stop" will been generated)
	 * The default value is 8 seconds.
	 * 
	 * @param motionThreshold The value in ms. Only values in the interval [8000, 15300] are valid.
	 * @throws IOException if an I/O problem occurs
	 */
	void setMotionThreshold(int motionThreshold) throws IOException;

	/**
	 * Return the status of MSA.<br>
	 * A motion start/stop within MSA with the acclivity factor and impact thresholds is detected when one of the LEDs of the "AccX-Led+",
	 * "AccX-Led-", "AccY-Led0" or "AccY-Led1" are enbled.
	 * @return Returns always false (NOT sending &lt;ENTF&gt; command) or true (sending &lt;ENTF&gt; command).
	 * @throws IOException if an I/O problem occurs
	 */
	boolean isAutoEnabled() throws IOException;

	/**
	 * One LED of the "AccX-Led+", "AccX-Led-", "AccY-Led0" or "AccY-Led1" signals the start/stop of an impact event.
	 * 
	 * @param autoEnabled Parameter, NOT (true) or (false) sending &lt;ENTF&gt; command.
	 * @throws IOException if an I/O problem occurs
	 */
	void setAutoEnabled(boolean autoEnabled) throws IOException;

	/**
	 * Add a impact sensor listener to the impact sensor event dispatcher
	 * 
	 * @param listener the listener
	 */
	void addListener(ImpactSensorListener listener);
	
	/**
	 * Remove a impact sensor listener from the impact sensor event dispatcher
	 * 
	 * @param listener the listener
	 */
	void removeListener(ImpactSensorListener listener);

	/**
	 * Return all values 
	 * @return All single values
	 * @throws IOException if an I/O problem occurs
	 */
	Map getAll() throws IOException;

}
