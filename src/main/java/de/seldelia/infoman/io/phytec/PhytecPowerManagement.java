package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementException;

/**
 * Power management of the Phytec board: the power management coprocessor,
 * reached over a serial line, with its analog inputs, counters and power
 * pins.
 * <p>
 * Analog input and counter numbers are the coprocessor's own (0 and 1).
 * </p>
 */
public interface PhytecPowerManagement extends PowerManagement {

	/**
	 * Registers a listener for status changes.
	 * 
	 * @param listener
	 *            the listener; added only once
	 */
	void addListener(PowerManagementListener listener);

	/**
	 * Converts a raw analog value into volts.
	 * 
	 * @param address
	 *            analog input 0 (supply) or 1 (battery)
	 * @param bitValue
	 *            raw value
	 * @return voltage in volts
	 */
	double calculateVoltageOfAnalogInput(int address, int bitValue);

	/**
	 * @param address
	 *            analog input 0 or 1
	 * @return latest raw value of the analog input
	 * @throws PowerManagementException
	 *             if the value cannot be read
	 */
	int getAnalogInput(int address) throws PowerManagementException;

	/**
	 * @param address
	 *            analog input 0 or 1
	 * @return latest voltage of the analog input
	 * @throws PowerManagementException
	 *             if the value cannot be read
	 */
	double getAnalogInputVoltage(int address) throws PowerManagementException;

	/**
	 * @param index
	 *            counter 0 or 1
	 * @return the change of the counter that fires an event
	 */
	int getCounterFireDelta(int index);

	/**
	 * @param address
	 *            counter 0 or 1
	 * @return latest counter value
	 * @throws PowerManagementException
	 *             if the value cannot be read
	 */
	int getCounterInput(int address) throws PowerManagementException;

	/**
	 * @return version of the in-application programmer of the coprocessor
	 * @throws PowerManagementException
	 *             on communication errors
	 */
	String getIAPVersion() throws PowerManagementException;

	/**
	 * @return firmware version of the coprocessor
	 * @throws PowerManagementException
	 *             on communication errors
	 */
	String getPMVersion() throws PowerManagementException;

	/**
	 * @param index
	 *            counter 0 or 1
	 * @return true if frequency changes of the counter fire events
	 */
	boolean isCounterFreqFire(int index);

	/**
	 * Pings the coprocessor.
	 * 
	 * @return the response code: 600 in power management mode, 601 in IAP
	 *         mode
	 * @throws PowerManagementException
	 *             on communication errors or unexpected responses
	 */
	int ping() throws PowerManagementException;

	/**
	 * Sends a raw command to the coprocessor.
	 * 
	 * @param code
	 *            command code
	 * @param arg1
	 *            first argument
	 * @param arg2
	 *            second argument
	 * @param arg3
	 *            third argument
	 * @return the response, e.g. <code>"000 OK\r"</code>
	 * @throws PowerManagementException
	 *             on communication errors
	 */
	String sendCommand(char code, char arg1, char arg2, char arg3)
			throws PowerManagementException;

	/**
	 * @param index
	 *            analog input 0 or 1
	 * @param analogFireDelta
	 *            change of the raw value that fires an event
	 */
	void setAnalogFireDelta(int index, int analogFireDelta);

	/**
	 * @param index
	 *            counter 0 or 1
	 * @param enabled
	 *            true if counter changes fire events
	 */
	void setCounterFire(int index, boolean enabled);

	/**
	 * @param index
	 *            counter 0 or 1
	 * @param counterFireDelta
	 *            change of the counter that fires an event
	 */
	void setCounterFireDelta(int index, int counterFireDelta);

	/**
	 * @param index
	 *            counter 0 or 1
	 * @param enabled
	 *            true if frequency changes fire events
	 */
	void setCounterFreqFire(int index, boolean enabled);

	/**
	 * @param index
	 *            counter 0 or 1
	 * @param counterFreqFireDelta
	 *            change of the frequency that fires an event
	 */
	void setCounterFreqFireDelta(int index, int counterFreqFireDelta);

	/**
	 * @param index
	 *            counter 0 or 1
	 * @param frequencyPrecisionDivisor
	 *            1, 10 or 100
	 */
	void setFrequencyPrecisionDivisor(int index, int frequencyPrecisionDivisor);
}
