/*
 * Decision type whose isFillNecessary throws UnsupportedOperationException on every call;
 * SCLDecisionFactory never creates it.
 */
package de.seldelia.infoman.scl.action.scldecision;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.scl.action.SCLDecision;

public class SCLDecisionOncePerPeriod implements SCLDecision {

	public boolean isFillNecessary(InfomanUser userId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
} // class
