/*
 * Reacts to user logoff. init observes the blackboard key named by property
 * auth.out.authenticated. When that item becomes Boolean false, the action cancels any running
 * inspection, shows the logoff popup and fires the idle state change, in that order.
 */
package de.seldelia.infoman.scl.action;

import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLLogoffAction extends AbstractSCLAction implements BlackboardItemObserver 	{

	private static final Log log = LogFactory.getLog(SCLLogoffAction.class);

	
	public void blackboardItemChanged(String key, Object item) {
		if (log.isTraceEnabled()) {
			log.trace("blackboardItemChanged: key: " + key + " item: " + item);
		}
		
		// instanceof is false for null, so a removed item, true, or any non-Boolean value only
		// produces trace output.
		if ((item instanceof Boolean) && !((Boolean) item).booleanValue()) {
			// user has logged off

			// cancel current inspections, if possible
			SCLController.getInstance().cancelCurrentRunningInspection();
			
			// logout popup
			SCLController.getInstance().showUserLogOff();

			// switch into the idle mode
			SCLController.getInstance().getStateModelDriver().fireStateChange(
				"idle");
		}
		log.trace("blackboardItemChanged - done");
	}

	
	public void init(Properties configuration, ObservableBlackboard blackboard) {
		log.trace("init()");
		
		// register listener for exit event
		blackboard.addObserver(this, configuration.getProperty("auth.out.authenticated"));
	}
	
} // class
