/*
 * Adds close, which frees the interface, to UserLEDs control.
 */
package de.seldelia.infoman.io;

public interface UserLEDsMasterControl extends UserLEDs {

	/**
	 * Frees interface.
	 */
	void close();

}
