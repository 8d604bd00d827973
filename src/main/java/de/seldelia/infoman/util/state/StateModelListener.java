/*
 * Callback that receives a StateModel, its old and new State, and a parameter Map.
 */
package de.seldelia.infoman.util.state;

import java.util.Map;

public interface StateModelListener {

	public void stateModelChanged(StateModel stateModel, State oldState,
			State newState, Map parameters);

}
