/*
 * Forwards each StateModel operation shown here, unchanged, to a model supplied at construction.
 * Subclasses can override only the calls they want to change and still inherit delegation for the
 * rest. All states, changes, listeners and the name live in the wrapped model, and the decorator
 * adds no state of its own.
 */
package de.seldelia.util.state.impl;

import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.infoman.util.state.StateModelListener;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStateModelDecorator implements StateModel {
    /**
     * The class is resolved through classForName on first use and cached in the static field. A
     * failed lookup surfaces as NoClassDefFoundError during class initialization.
     */
    private static final Log log = LogFactory.getLog( AbstractStateModelDecorator.abstractStateModelDecoratorClass==null?(abstractStateModelDecoratorClass=classForName("de.seldelia.util.state.impl.AbstractStateModelDecorator")):AbstractStateModelDecorator.abstractStateModelDecoratorClass );


    /**
     * The only target of every delegated call. It is fixed at construction and never replaced.
     */
    private StateModel stateModel;

    /**
     * The argument is not checked, so a null model makes every later delegated call throw
     * NullPointerException.
     */
    protected AbstractStateModelDecorator(final StateModel stateModel) {
        this.stateModel = stateModel;
    }

    public void addState(final State state) {
        this.stateModel.addState( state );
    }

    public void addStateChange(final StateChange stateChange) {
        this.stateModel.addStateChange( stateChange );
    }

    public void addStateModelListener(final StateModelListener listener) {
        this.stateModel.addStateModelListener( listener );
    }

    public void evaluateDefaultState() {
        this.stateModel.evaluateDefaultState();
    }

    public void fireChange(final StateChange stateChange) {
        this.stateModel.fireChange( stateChange );
    }

    public State getCurrentState() {
        return this.stateModel.getCurrentState();
    }

    public String getName() {
        return this.stateModel.getName();
    }

    public Map getStateChanges() {
        return this.stateModel.getStateChanges();
    }

    public Collection getStates() {
        return this.stateModel.getStates();
    }

    public void removeState(final State state) {
        this.stateModel.removeState( state );

    }

    public void removeStateChange(final StateChange stateChange) {
        this.stateModel.removeStateChange(stateChange);

    }

    public void removeStateModelListener(final StateModelListener listener) {
        this.stateModel.removeStateModelListener(listener);

    }

    public void setDefaultState(final State defaultState) {
        this.stateModel.setDefaultState( defaultState );

    }

    public void setName(final String name) {
        this.stateModel.setName( name );
    }


    // cached class literal and lookup helper for the logger
    static Class abstractStateModelDecoratorClass;
    /**
     * Wraps the checked ClassNotFoundException in an unchecked error, so the lookup can be used
     * inside a static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
