package de.seldelia.infoman.io;

public interface UserLEDs {

	/**
	 * 
	 * @param address
	 * @param on (true: on, false: off)
	 */
	void setLED(int address, boolean on);
	
	void setLEDBlink(int address);
	/**
	 * 
	 * @param address
	 * @param period blink period in milliseconds
	 */
	void setLEDBlink(int address, long period);
}
