/*
 * Declares a transition between two States that can be attached to a StateModel and evaluated to a
 * boolean.
 */
package de.seldelia.infoman.util.state;

public interface StateChange {

	public State getFromState();

	public State getToState();

	public void setStateModel(StateModel stateModel);

	public boolean evaluate();

}
