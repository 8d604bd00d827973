package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This State serves for the System as basic container for states.
 * <p>
 * This State is needed for cleanup or recovery objects in your states. Its initially activated, after creation of the the statemodel, but never show up, after the first change happens.
 *
 */
public class InitState extends AbstractState implements State {

	
	/** the log for this class */
	private static final Log log = LogFactory.getLog(InitState.class);
	/**
	 * the name of the state
	 */
	private String name;

	/**
	 * Returns the name of this state.
	 * 
	 * @return the name of this state.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Invoked whenever this state becames the active state.
	 * 
	 * @param stateChange
	 *        the change which lead to this state
	 * @param metainfo
	 */
	public void onStateEntry(StateChange stateChange, Map metainfo) {
		if (log.isDebugEnabled()) {
			log.debug("onStateEntry() " + this.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Invoked whenever this state is leaved, i.e. replaced been another state.
	 * 
	 * @param stateChange
	 *        the change which lead away from this state
	 * @param metainfo
	 */
	public void onStateExit(StateChange stateChange, Map metainfo) {
		if (log.isDebugEnabled()) {
			log.debug("onStateExit() " + this.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * set the stateName. This is useful while introspection.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * Returns a string description of this state.
	 * 
	 * @return a string description of this state.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append('[');
		buffer.append("name="); //$NON-NLS-1$
		buffer.append(getName());
		buffer.append(']');
		return buffer.toString();
	}
}
