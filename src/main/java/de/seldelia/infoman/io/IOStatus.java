package de.seldelia.infoman.io;

/**
 * Interface fuer den Zugriff auf den aktuellen Status der Infoman IO Komponente.
 * 
 *
 */
public interface IOStatus {
	
	/** read analog input status 
	 * @param pin channel
	 * @return raw value of ADC
	 */
	public int getAnalogInput(int pin);
	/**
	 * read digital value (counter)
	 * @param pin channel
	 * @return value of specified pin
	 */
	int getCounterInput(int pin);
	/** read digital input status (inGPIOs)
	 * @param pin number of digital input to read
	 * @return true if port is high
	 */
	public boolean getDigitalInput(int pin);
	/** read digital output status
	 * @param pin digital output
	 * @return true if pin is digital high
	 */
	public boolean getDigitalOutput(int pin);
	
	public float getTemperature(int pin);
}
