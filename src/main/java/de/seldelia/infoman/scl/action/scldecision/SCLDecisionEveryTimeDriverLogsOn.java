package de.seldelia.infoman.scl.action.scldecision;

import de.seldelia.infoman.api.user.InfomanUser;

/**
 * The SCL fill must be performed every time the user logs on.
 */
public class SCLDecisionEveryTimeDriverLogsOn extends AbstractSCLDecision {
	public boolean isFillNecessary(InfomanUser userId) {
		return true;
	}
}
