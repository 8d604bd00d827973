/*
 * Base for SCL decisions. It stores the controller, which SCLDecisionFactory sets before its init
 * call.
 */
package de.seldelia.infoman.scl.action.scldecision;

import de.seldelia.infoman.scl.action.SCLDecision;
import de.seldelia.infoman.scl.controller.SCLController;

import java.util.Properties;

/**
 * Abstract baseclass for all SCL decision implementations
 */
public abstract class AbstractSCLDecision implements SCLDecision {

	private SCLController sclController;

	public SCLController getSclController() {
		return sclController;
	}

	/**
	 * Empty hook. Overrides may use getSclController here, since the factory sets the controller
	 * first.
	 */
	public void init(Properties properties) {
	}

	public void setSclController(SCLController sclController) {
		this.sclController = sclController;
	}
	
} // class
