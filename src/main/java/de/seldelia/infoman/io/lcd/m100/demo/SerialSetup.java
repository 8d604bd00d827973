package de.seldelia.infoman.io.lcd.m100.demo;

import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

/**
 * 
 * Setup the serial interface to access the M100
 */
public interface SerialSetup
{
	void init(M100SerialProtocol m100) throws Exception;
	/**
	 * Closes the serial port.
	 */
	void close();
}
