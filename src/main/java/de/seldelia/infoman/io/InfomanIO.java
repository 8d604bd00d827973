package de.seldelia.infoman.io;

import java.io.IOException;
import java.util.Map;

public interface InfomanIO extends InfomanPlattformService {

	/**
	 * Adds listener for digital input events.
	 * 
	 * @param listener
	 *            listener
	 */
	public abstract void addInfomanIOListener(
			final InfomanIOListener listener);

	/**
	 * Begin listening for IO events.
	 */
	public abstract void beginEventListening();

	/**
	 * Calculate voltage of the the specified value
	 * @param addr 				address of analog input
	 * @param adVal 			A digital value
	 * @return	The voltage of the specified value
	 */
	public abstract double calculateVoltageOfAnalogInput(int addr, int adVal);

	/**
	 * Configures the analog input at address
	 * @param address
	 *            Address of the analog input
	 * @param config
	 *            configuration parameters
	 * @throws IOException
	 * 			when value could not be written to the I/O subsystem
	 */
	public abstract void configAnalogInput(int address, Map config) throws IOException;

	/**
	 * Configures a counter input.
	 * @param config
	 *            configuration of the counter input
	 * @throws IOException
	 */
	public abstract void configCounterInput(CounterConfiguration config) throws IOException;

	/**
	 * Configures the digital input at the address given by the configuration.
	 * @param config
	 *            configuration of the digital input
	 * @throws IOException
	 * 			when value could not be written to the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when the address is not a part of this digital input
	 *            group
	 */
	public abstract void configDigitalInput(DigitalInputConfiguration config) throws IOException;
	/**
	 * Configures the digital output at the address given by the configuration.
	 * @param config
	 *            configuration of the digital output
	 * @throws IOException
	 * 			when value could not be written to the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when the address is not a part of this digital output
	 *            group
	 */
	public abstract void configDigitalOutput(DigitalOutputConfiguration config) throws IOException;
	
	public abstract void configTemperatureInput(int address, Map config) throws IOException;

	/**
	 * Gets a specified Analog Input state
	 * @param address
	 *            Address of the analog input
	 * @return raw value of analog input
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this analog input
	 *            group
	 */
	public abstract int getAnalogInput(int address) throws IOException;

	/**
	 * Gets a specified Analog Input state
	 * @param address
	 *            Address of the analog input
	 * @return double value of voltage of analog input
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this analog input
	 *            group
	 */
	public abstract double getAnalogInputVoltage(int address) throws IOException;

	/**
	 * Gets a specified Counter Input configuration
	 * @param address
	 *            Address of the counter input
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this counter input
	 *            group
	 */
	public abstract CounterConfiguration getCounterConfiguration(int address) throws IOException;

	/**
	 * Gets a counter setting.
	 * @param address
	 *            Address of the counter input
	 */
	public abstract int getCounterInput(int address) throws IOException;

	/**
	 * Gets a specified Digital Input state
	 * @param address
	 *            Address of the digital input
	 * @return state of digital input
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this digital input
	 *            group
	 */
	public abstract boolean getDigitalInput(int address) throws IOException;

	/**
	 * Gets the digital input configuration
	 * @param address
	 *            Address of the digital input
	 * @return current config of digital input
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this digital input
	 *            group
	 */
	public abstract DigitalInputConfiguration getDigitalInputConfiguration(int address) throws IOException;

	/**
	 * Gets a specified Digital Output state
	 * @param address
	 *            Address of the digital output
	 * @return state of digital output
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this digital output
	 *            group
	 */
	public abstract boolean getDigitalOutput(int address) throws IOException;

	/**
	 * Gets the digital output configuration
	 * @param address
	 *            Address of the digital output
	 * @return current config of digital output
	 * @throws IOException
	 * 			when value could not be read from the I/O subsystem
	 * @throws IllegalArgumentException
	 * 			when argument <code>address</code> is not part of this digital output
	 *            group
	 */
	public abstract DigitalOutputConfiguration getDigitalOutputConfiguration(int address) throws IOException;

	/**
	 * Gets the controller of all Infoman board User LEDs.
	 * 
	 * @return controller of all User LEDs.
	 * @throws IllegalStateException
	 *             wenn diese Platform nicht exklusiv gebunden ist
	 * @see InfomanIO#getLEDMasterControl()
	 */
	public abstract UserLEDs getLEDControl();

	/**
	 * Gets the master controller of all Infoman board User LEDs.
	 * 
	 * @return control of all User LEDs.
	 * @throws IllegalStateException
	 *             when this platform not bound exclusivley (may exist only one
	 *             controller per platform)
	 * @see InfomanIO#getLEDControl()
	 */
	public abstract UserLEDsMasterControl getLEDMasterControl();

	/**
	 * Gets the status of digital inputs, digital output and LEDs.
	 * 
	 * @return new status object
	 * @throws IOException
	 *             communication error
	 * @see IOStatus
	 */
	public abstract IOStatus getStatus() throws IOException;

	/**
	 * Gets temperature value in degree centigrade;
	 * @param addr			Address of temperature input
	 * @return	temperature in degree centigrade
	 * @throws IOException	when temperature value cannot be read from the I/O subsystem
	 */
	public abstract float getTemperature(int addr) throws IOException;

	/**
	 * Removes an infoman IO listener
	 *
	 * @param listener event listener
	 */
	public abstract void removeInfomanIOListener(
			final InfomanIOListener listener);

	/**
	 * Setzt einen digitalen Ausgang.
	 * 
	 * @param address
	 *            adresse des digitalen Ausgangs.
	 * @param level
	 *            log. Pegel des digitalen Ausgangs <code>true</code> high
	 *            <code>false</code> low.
	 * @throws IOException
	 *             when value cannot be written to the I/O subsystem
	 * @throws IllegalArgumentException
	 *             die benötigte Registernummer liegt nicht innerhalb des für
	 *             diese Implementierung zulässigen Bereich.
	 */
	public abstract void setDigitalOutput(int address, boolean level)
			throws IOException;
	/**
	 * Triggers a digital inputs of the infoman board.
	 * @param address			digital input to trigger
	 * @throws IOException 		when the the trigger cannot be written to the I/O subsystem.
	 * @throws IllegalStateException
	 * 			when trigger does not exists
	 */
	public abstract void triggeDigitalInput(int address) throws IOException;

}
