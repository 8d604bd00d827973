/*
 * Builds the SCLDecision that matches the current checklist. create fetches the checklist through
 * the controller's adapter, picks the class by completion time, then sets the controller and calls
 * init with the configuration.
 */
package de.seldelia.infoman.scl.action.scldecision;

import de.seldelia.infoman.scl.action.SCLDecision;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.scl.model.SCLChecklist;

import java.util.Properties;

public final class SCLDecisionFactory {
	
	/**
	 * Protected constructor on a final class blocks instantiation outside the package; callers use
	 * the static methods.
	 */
	protected SCLDecisionFactory() {
	}
	
	public static SCLDecision create(SCLController sclController, Properties configuration) throws Exception {
		SCLChecklist checklist = sclController.getSclChecklistAdapter().getChecklist();
		
		AbstractSCLDecision decision = createDecision(checklist);	

		decision.setSclController(sclController);
		decision.init(configuration);
		return decision;
	}
	
	
	protected static AbstractSCLDecision createDecision(SCLChecklist sclChecklist) {
		// create by CompletionTime
		switch (sclChecklist.getCompletionTime()) {
			// Completion time 1 gives a once-per-operating-period decision that keeps the
			// checklist, and 2 gives an every-logon decision without it. Any other value, such as
			// 0, throws IllegalArgumentException, which create passes on.
			case 1:
				// once per operating period
				SCLDecisionOncePerOperatingPeriod result = new SCLDecisionOncePerOperatingPeriod();
				result.setSCLChecklist(sclChecklist);
				return result;
				
			case 2:
				// every time the driver logs on
				return new SCLDecisionEveryTimeDriverLogsOn();

			default:
				throw new IllegalArgumentException("unkown checklist completionTime");
		}
	}
	
} // class
