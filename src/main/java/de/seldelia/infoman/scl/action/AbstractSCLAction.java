/*
 * Base for SCL actions. It holds the controller that subclasses reach through getSclController,
 * and it offers an empty init hook that subclasses override to read configuration and register on
 * the blackboard.
 */
package de.seldelia.infoman.scl.action;

import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Properties;

/**
 * Abstract base class for all SCL actions implementations
 */
public abstract class AbstractSCLAction {
	
	private SCLController sclController;

	public SCLController getSclController() {
		return sclController;
	}


	/**
	 * setSclController must run before init, because SCLActivationAction uses the controller
	 * inside init.
	 */
	public void init(
		Properties configuration, ObservableBlackboard blackboard)
	{
	}


	public void setSclController(SCLController sclController) {
		this.sclController = sclController;
	}
	
} // class
