/*
 * Declares a named model that holds states and state changes, exposes a current and a default
 * state, lets callers fire a change, and registers listeners.
 */
package de.seldelia.infoman.util.state;

import java.util.Collection;
import java.util.Map;

public interface StateModel {

	public void setDefaultState(State defaultState);
	
	public State getCurrentState();

	public void addState(State state);

	public void addStateChange(StateChange stateChange);

	public void fireChange(StateChange stateChange);

	public void removeState(State item);

	public void removeStateChange(StateChange item);

	public void evaluateDefaultState();

	/**
	 * Returns a raw Collection, so the element type is not fixed here.
	 */
	public Collection getStates();

	/**
	 * Returns a raw Map whose key and value types this interface leaves open.
	 */
	public Map getStateChanges();

	public void addStateModelListener(StateModelListener stateModelListener);

	public void removeStateModelListener(StateModelListener stateModelListener);

	public String getName();
	
	public void setName(String name);

}
