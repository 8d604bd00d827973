package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.util.state.State;

/**
 * This AbstractState provides an compareTo implementation. It observes, that the compareTo() above is working with states.
 * 
 */
public abstract class AbstractState implements State, Comparable {

	public int compareTo(Object o) {
		State other = (State) o;

		if (getName() == null && other.getName() == null){
			return 0;
		} else if (getName() == null){
			return -1;
		} else if (other.getName() == null){
			return 1;
		} else {
			return getName().compareTo(other.getName());
		}
	}

}
