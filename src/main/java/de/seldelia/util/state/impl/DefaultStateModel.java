/*
 * Implements a state machine. It keeps a set of registered states, a map from each from-state to
 * the set of changes leaving it, one current state, and a list of listeners. States must be added
 * before any change that refers to them. A change with no from-state is filed under the anyState
 * key. setDefaultState sets the initial state once. After that, evaluateDefaultState tries the
 * changes leaving the current state and fires the first one whose evaluate returns true.
 * fireChange moves the current state, calls the exit hook and then the entry hook, and notifies
 * listeners, all with one shared metainfo map.
 */
package de.seldelia.util.state.impl;

import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.infoman.util.state.StateModelListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultStateModel implements StateModel {


    // key for state changes that have no from state
    public static final State anyState = new State() {
        // Entry and exit hooks do nothing and setName is ignored, so the name always stays "any
        // state".
        public void onStateEntry(StateChange firedChange, Map metainfo) {}
        public void onStateExit(StateChange firedChange, Map metainfo) {}
        public String getName() { return "any state"; }
        public void setName(String name) {}};


    // constants
    private static final Log log = LogFactory.getLog( DefaultStateModel.defaultStateModelClass==null?(defaultStateModelClass=classForName("de.seldelia.util.state.impl.DefaultStateModel")):DefaultStateModel.defaultStateModelClass );


    // instance fields
    private final ArrayList listenerList = new ArrayList();
    /**
     * Keys must be State instances and values must be Sets. The predicated map rejects any other
     * put with IllegalArgumentException, including puts made through the map returned by
     * getStateChanges.
     */
    private final Map stateChanges = MapUtils.predicatedMap(new HashMap(), PredicateUtils.instanceofPredicate(stateClass==null?(stateClass=classForName("de.seldelia.infoman.util.state.State")):stateClass), PredicateUtils.instanceofPredicate(setClass==null?(setClass=classForName("java.util.Set")):setClass));
    /**
     * Only State instances can be added. The field is final, but its contents change through
     * addState and removeState.
     */
    private final Set states = SetUtils.predicatedSet(new HashSet(), PredicateUtils.instanceofPredicate(stateClass==null?(stateClass=classForName("de.seldelia.infoman.util.state.State")):stateClass));

    /**
     * Null until setDefaultState is called, or until a change with a null from-state is fired.
     */
    private State currentState;

    private String name;

    public void addState(final State newState) {

        // A duplicate by equals is left out, so calling this twice with the same state has no
        // effect.
        if (!states.contains(newState))
            states.add(newState);
        return;
    }

    public void addStateChange(final StateChange stateChange) {

        // The to-state must already be registered. The from-state must be registered only when it
        // is not null, because a null from-state means the change starts from any state.
        if (!states.contains(stateChange.getToState()))
            throw new IllegalArgumentException("unkown toState");

        if (stateChange.getFromState() != null && !states.contains(stateChange.getFromState()))
            throw new IllegalArgumentException("unkown fromState");

        Set changes;
        if (stateChange.getFromState() == null)
            changes = (Set) stateChanges.get(anyState);
        else
            changes = (Set) stateChanges.get(stateChange.getFromState());

        // The first change for a from-state creates that key's set. The set accepts only
        // StateChange instances.
        if (changes == null) {
            changes = SetUtils.predicatedSet(new HashSet(), PredicateUtils.instanceofPredicate(stateChangeClass==null?(stateChangeClass=classForName("de.seldelia.infoman.util.state.StateChange")):stateChangeClass));
            if (stateChange.getFromState() == null)
                stateChanges.put(anyState, changes);
            else
                stateChanges.put(stateChange.getFromState(), changes);

        }

        // The model is attached only when the change is newly added, so re-adding an equal change
        // leaves the existing entry and its model link untouched.
        if (!changes.contains(stateChange)) {
            changes.add(stateChange);
            stateChange.setStateModel(this);
        }

        return;
    }

    public void addStateModelListener(final StateModelListener listener) {
        listenerList.add(listener);
        return;
    }

    /*
     * fires the first change leaving the current state whose condition evaluates to true
     */
    public void evaluateDefaultState() {
        if (currentState == null)
            throw new IllegalStateException("no default state set");
        // Only changes filed under the current state are looked up here; changes stored under
        // anyState are not tried. Example: with current state A and changes A->B (evaluate false)
        // and A->C (evaluate true), A->C fires.
        Set changes = (Set) stateChanges.get( currentState );
        
        if(changes != null && changes.size() > 0){
	        boolean stop=false;
	        // The loop stops after the first change that fires. Iteration follows HashSet order,
	        // so when several conditions are true, insertion order does not decide which one wins.
	        for(Iterator it = changes.iterator(); it.hasNext() && !stop; ) {
	            StateChange stateChange = (StateChange) it.next();
				if(stateChange.evaluate()) {
				    fireChange(stateChange);
				    stop = true;
				}
	        }
        } else {
            if (log.isWarnEnabled())
                log.warn("no changes for default state. stateModel: " + getName());
        }

    }

    public void fireChange(final StateChange stateChange) {
        // A change with a different from-state is silently ignored. While currentState is null,
        // any change with a non-null from-state is ignored as well.
        if(stateChange.getFromState() == null || stateChange.getFromState().equals(currentState)) {

            State toState = stateChange.getToState();
            System.currentTimeMillis();
            // The check runs before currentState is reassigned, so a rejected change leaves the
            // model unchanged.
            if(!states.contains(toState))
                throw new IllegalArgumentException("unkown following state");
            State previousSate = currentState;
            currentState = toState;

            // One map is passed to the exit hook, the entry hook and every listener, so an entry
            // added by one of them is visible to the later ones. Key "t" holds the change time in
            // milliseconds as a Long.
            Map metainfo = new HashMap();
            metainfo.put( "t", new Long(System.currentTimeMillis()));

            // Skipped on the very first transition when no state was current before.
            if (previousSate != null)
                previousSate.onStateExit( stateChange, metainfo );
            currentState.onStateEntry( stateChange , metainfo );

            StateModelListener listener;
            // Listeners are notified in registration order, after the entry hook has run.
            for (int i = 0; i < listenerList.size(); i++) {
                listener = (StateModelListener) listenerList.get( i );
                listener.stateModelChanged( this, previousSate, currentState , metainfo);
            }

        }
        return;
    }

    public State getCurrentState() {
        return currentState;
    }

    public String getName() {
        return name;
    }

    public Map getStateChanges() {
        // Returns the internal map itself, not a copy, so edits by callers change this model.
        return stateChanges;
    }

    public Collection getStates() {
        return states;
    }

    public void removeState(final State state) {
        states.remove(state);
        return;
    }

    public void removeStateChange(final StateChange stateChange) {
        // Uses the same key rule as addStateChange. The model link is cleared whenever the
        // from-state's set exists, even if this change was not in it.
        Set changes = (Set) stateChanges.get(stateChange.getFromState() == null ? anyState : stateChange.getFromState());
        if( changes != null ) {
            changes.remove(stateChange);
            stateChange.setStateModel(null);
        }
        return;
    }

    public void removeStateModelListener(final StateModelListener listener) {
        listenerList.remove(listener);
        return;
    }

    public void setDefaultState(final State defaultState) {
        // The initial state can be set only once. Later moves go through fireChange.
        if (currentState != null)
            throw new IllegalStateException("state model has already a state");

        currentState = defaultState;
        // The entry hook receives null for both the change and the metainfo, so implementations
        // must handle both.
        currentState.onStateEntry( null, null );

        return;
    }

    public void setName(final String name) {
        this.name = name;
        return;
    }

    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("name", getName());
        if(currentState != null)
            builder.append("currentState", currentState.getName());
        else
            builder.append("currentState", "[not set]");
        return builder.toString();
    }

    /**
     * Collects the state changes of all from states into one set.
     *
     * @return all registered state changes
     */
    protected Set getAllStateChanges() {
        // Builds a fresh set, so editing the result does not affect the model. Equal changes filed
        // under different keys appear only once.
        Set allChanges = new HashSet();
        Collection values = stateChanges.values();
        log.trace("getAllStateChanges() values: " + values.size());
        for(Iterator it = values.iterator(); it.hasNext(); ) {
            Set changes = (Set) it.next();
            log.trace("getAllStateChanges() changes: " + changes.size());
            allChanges.addAll( changes );
            log.trace("getAllStateChanges() (end) allChanges: " + allChanges.size());
        }
        log.trace("getAllStateChanges() (end) allChanges: " + allChanges.size());

        return allChanges;
    }

    // cached class literals and lookup helper
    static Class defaultStateModelClass;
    /**
     * Same lookup helper as in the decorator; it turns a missing class into NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Cached on first use by the field initializers above for the type predicates.
     */
    static Class stateClass;
    static Class setClass;
    static Class stateChangeClass;
}
