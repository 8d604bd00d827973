package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.io.IOStatus;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Snapshot of the IO states of the Phytec board, filled by
 * {@link InfomanIOPhytecImpl#getStatus()}: 16 digital inputs, 4 digital
 * outputs, 4 analog inputs (ad0, ad1 of the board, PC0, PC1 of the power
 * management), 2 counters and 1 temperature sensor.
 */
class IOStatusImpl implements IOStatus {

	/**
	 * States of the digital inputs.
	 */
	final boolean[] digitalInput = new boolean[16];

	/**
	 * States of the digital outputs.
	 */
	final boolean[] digitalOutput = new boolean[4];

	/**
	 * Raw values of the analog inputs.
	 */
	final int[] analogInput = new int[4];

	/**
	 * Counter values.
	 */
	final int[] counterInput = new int[2];

	/**
	 * Temperatures in degree centigrade.
	 */
	final float[] temperature = new float[1];

	/**
	 * {@inheritDoc}
	 */
	public int getAnalogInput(int pin) {
		// Each getter indexes its array directly, so a pin outside the array size throws
		// ArrayIndexOutOfBoundsException. Valid pins are 0-3 for analog, 0-15 for digital input,
		// 0-3 for digital output, 0-1 for counters and 0 for temperature.
		return analogInput[pin];
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCounterInput(int pin) {
		return counterInput[pin];
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getDigitalInput(int pin) {
		return digitalInput[pin];
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getDigitalOutput(int pin) {
		return digitalOutput[pin];
	}

	/**
	 * {@inheritDoc}
	 */
	public float getTemperature(int pin) {
		return temperature[pin];
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// The arrays are final but their contents are not; these fields are package-visible so
		// that getStatus() can fill them in place.
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("digitalInput", digitalInput);
		builder.append("digitalOutput", digitalOutput);
		builder.append("analogInput", analogInput);
		builder.append("counterInput", counterInput);
		builder.append("temperature", temperature);
		return builder.toString();
	}
}
