package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.util.state.impl.DefaultStateModel;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class extends the defaultStateModel and seek in the case, no current state exists, a state to switch into.<br>
 * Therefore, it had to be sure, that we are stuck at a individual state like EnterState, StartState,ProductionState, MaterialChange State, ...<br>
 * After entering this state, the StateModel itselves fired once the next change to the stateModel.<br>
 * Running Threads in the States could change states also. 
 * 
 *
 */
public class AnalogStateModel extends DefaultStateModel {

	/** The logging instance */
	private static final Log log = LogFactory.getLog(AnalogStateModel.class);
	/** If an unkown state is configured, this change leads into it and will be fired by starting the StateModel */
	private StateChange changeIntoUnkwon;
	/** the state to enter, if no current state exists when starting the statemodel (optional) */
	private State unkownState;

	/**
	 * This implementation checks whether the current state is null.<br>
	 * In this case, we check first of all whether a configured state is present and we fire its to a change into this specific state.<br>
	 * If no configured state is present, all state changes of this model will be evaluated and the first one evaluating to true is fired.<br>
	 * After all changes are checked (and non is evaluating to true), an error is writen in the log.<br>
	 * <p>
	 * If a currentState is present, behave like the parent implementation.
	 */
	@Override
	public void evaluateDefaultState() {
		if (getCurrentState() == null) {
			if (this.unkownState != null && this.changeIntoUnkwon != null){
				this.fireChange(this.changeIntoUnkwon);
			} else {
				
				Set changes = getAllStateChanges();
				
				if (changes != null && changes.size() > 0) {
					if (log.isTraceEnabled()) {
						log.trace("evaluateDefaultState() changes: " + changes.size()); //$NON-NLS-1$
					}
					
					boolean stop = false;
					Iterator it = changes.iterator();				
					while (it.hasNext() && !stop) {
						StateChange stateChange = (StateChange) it.next();
						if (stateChange.evaluate()) {
							if (getCurrentState() == null) // an analog change fires itself on evaluate()
								this.fireChange(stateChange);
							stop  = true;
						}
					}
					// Now we should be in an active state
					if (!stop){
						log.error("evaluateDefaultState() no state fits"); //$NON-NLS-1$
					}
				} else {
					log.error("evaluateDefaultState() cannot initialise stateModel. Evaluation enabled but no unkown state defined");
				}
			}
		}  else {
			super.evaluateDefaultState();
			if (log.isTraceEnabled()) {
				log.trace("evaluateDefaultState() evaluated to " + getCurrentState()); //$NON-NLS-1$
			}
		}
		log.trace("evaluateDefaultState() end"); //$NON-NLS-1$
	}

	/**
	 * @return the unkownState
	 */
	public State getUnkownState() {
		return unkownState;
	}

	/**
	 * @param unkownState the unkownState to set
	 */
	public void setUnkownState(State unkownState) {
		this.unkownState = unkownState;
		if (unkownState == null) {
			changeIntoUnkwon = null;
		} else {
			changeIntoUnkwon = new StateChange() {
				public boolean evaluate() {
					return false;
				}
				
				public State getFromState() {
					return null;
				}
				
				public State getToState() {
					return unkownState;
				}

				public void setStateModel(StateModel stateModel) {
					// do nothing
				}
			
			};
		}
	}

}
