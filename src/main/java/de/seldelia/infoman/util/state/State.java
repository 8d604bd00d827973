/*
 * Declares a named state with entry and exit hooks, each given the StateChange and a parameter
 * Map.
 */
package de.seldelia.infoman.util.state;

import java.util.Map;

public interface State {

	public String getName();

	public void setName(String name);

	public void onStateEntry(StateChange stateChange, Map parameters);

	public void onStateExit(StateChange stateChange, Map parameters);

}
