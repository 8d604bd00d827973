package de.seldelia.infoman.scl.action;

import de.seldelia.infoman.api.user.InfomanUser;

/**
 * defines if the SCL check for a user is necessary
 */
public interface SCLDecision {
	/**
	 * @param driverId the current driver
	 * @return true if the SCL fill for the given user is necessary
	 */
	public boolean isFillNecessary(InfomanUser driverId);
	
} // interface
