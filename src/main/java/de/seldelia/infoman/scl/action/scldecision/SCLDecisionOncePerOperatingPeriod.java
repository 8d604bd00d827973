package de.seldelia.infoman.scl.action.scldecision;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.scl.model.SCLChecklist;
import de.seldelia.infoman.scl.model.SCLOperatorStorage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SCL fill is required when the operating period has elapsed, or when
 * the driver has changed and the checklist forces a driver inspection.
 */
public class SCLDecisionOncePerOperatingPeriod extends AbstractSCLDecision {

	private static final Log log = LogFactory.getLog(SCLDecisionOncePerOperatingPeriod.class);


	private SCLChecklist sclChecklist;

	
	public SCLChecklist getSCLChecklist() {
		return sclChecklist;
	}

	public boolean isFillNecessary(InfomanUser userId) {
		if (log.isTraceEnabled()) {
			log.trace("isFillNecessary() userId: '" + userId + "'");
		}
	
		// is drive inspection required for alternating drivers?
		boolean altDriverMustPerformInspection = sclChecklist.isForceDriverInspection();

		// get last login time for that driver
		SCLOperatorStorage operatorStorage = getSclController().getSclOperatorStorage();
		long lastInspection = operatorStorage.getLastLoginTime(userId);

		// check if inspection is required because of alternating drivers
		boolean hasUserChanged = operatorStorage.isUserChanged(userId);

		if (altDriverMustPerformInspection && hasUserChanged) {
			// an inspection for every new diver is required
			log.trace("isFillNecessary() necessary because of driver has changed");
			return true;
		} // if

		// calculate time since the last inspection
		long durationSinceLastInspection = System.currentTimeMillis() - lastInspection;
		
		if (durationSinceLastInspection > sclChecklist.getOperatingPeriodDuration()) {
			// a new inspection is required, as we left the old operating period
			log.trace("isFillNecessary() necessary because of out of operating period");
			return true;
		} // if
		
		// all other cases - no fill required
		return false;
	}

	
	public void setSCLChecklist(SCLChecklist checklist) {
		sclChecklist = checklist;
	}

} // class
