package de.seldelia.infoman.impl.util.statemodel;

import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.infoman.util.state.StateModelListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;

/**
 * This utility can be used by components that are registered as 'view' ressource. By an instance of this utility it is possible to
 * add or delete listener on stateModels. An instance of this utility has to get the call of the interface BlackboardItemObserver
 * from the informationManager. After this call, listener are registered at the stateModel. <br> Listeners added before this call
 * are collected and registered at their stateModels when the call arrives. <br> Note: after this call, additional listener can be
 * added, directly at the stateModel.
 */
public class StateModelListenerUtil implements BlackboardItemObserver {
    /** the listeners added before the stateModels were available, mapped by the name of their stateModel. */
    protected final Map stateListeners = MapUtils.predicatedMap(new HashMap(), PredicateUtils.instanceofPredicate((stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass), PredicateUtils.instanceofPredicate((collectionClass == null) ? (collectionClass = loadClass("java.util.Collection")) : collectionClass));

    /** the blackboard in which the stateModels are located in. */
    private ObservableBlackboard blackboard;

    /** whether the stateModels are available, so that listeners are added to them directly. */
    private boolean stateModelesInitialized;
    static Class stringClass;
    static Class collectionClass;

    /**
     * Creates an instance of this utility. This instance observes the item 'stateModels' on the specified blackboard and add the
     * listener to the stateModel.
     *
     * @param blackboard the blackboard to search the stateModels in.
     */
    public StateModelListenerUtil(ObservableBlackboard blackboard) {
        this.blackboard = blackboard;
        this.blackboard.addObserver(this, "stateModels");
    }

    /**
     * Add the specified listener to the stateModel with the specified id. If the stateModel can't be found, an
     * IllegalArgumentException will be thrown.
     *
     * @param stateModelName the ID of the stateModel to add the listener to.
     * @param listener       the listener to add.
     *
     * @see StateModel#addStateModelListener(StateModelListener)
     */
    public synchronized void addStateModelListener(String stateModelName, StateModelListener listener) {
        if (stateModelesInitialized) {
            StateModel stateModel = getStateModel(stateModelName);
            stateModel.addStateModelListener(listener);
        } else {
            Collection listeners = (Collection) stateListeners.get(stateModelName);

            if (listeners == null) {
                listeners = new ArrayList();
                stateListeners.put(stateModelName, listeners);
            }

            listeners.add(listener);
        }
    }

    /**
     * Registers the collected listeners at the stateModels in the blackboard.
     *
     * @param item  the changed item.
     * @param value the new value of the item.
     *
     * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver#blackboardItemChanged(java.lang.String, java.lang.Object)
     */
    public synchronized void blackboardItemChanged(String item, Object value) {
        stateModelesInitialized = true;

        Iterator stateModelIt = this.stateListeners.keySet().iterator();

        while (stateModelIt.hasNext()) {
            String stateModelName = (String) stateModelIt.next();
            Collection listeners = (Collection) this.stateListeners.get(stateModelName);

            Iterator it = listeners.iterator();

            while (it.hasNext()) {
                this.addStateModelListener(stateModelName, (StateModelListener) it.next());
            }
        }

        this.stateListeners.clear();
    }

    /**
     * Removes the specified listener to the stateModel with the specified id. If the stateModel can't be found, an
     * IllegalArgumentException will be thrown.
     *
     * @param stateModelName the ID of the stateModel to remove the listener from.
     * @param listener       the listener to remove.
     *
     * @see StateModel#removeStateModelListener(StateModelListener)
     */
    public synchronized void removeStateModelListener(String stateModelName, StateModelListener listener) {
        if (stateModelesInitialized) {
            StateModel stateModel = getStateModel(stateModelName);
            stateModel.removeStateModelListener(listener);
        } else {
            Collection listeners = (Collection) stateListeners.get(stateModelName);

            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Looks the stateModel with the specified name of the blackboard.
     *
     * @param stateModelName the name of the stateModel to find.
     *
     * @return the found stateModel - never returns <code>null</code>, because if the stateModel wasn't available on the
     *         blackboard, an IllegalArgumentException will be thrown.
     *
     * @throws IllegalArgumentException if the stateModel wasn't available on the blackboard.
     */
    protected StateModel getStateModel(String stateModelName) {
        Map stateModels = (Map) blackboard.get("stateModels");
        StateModel stateModel = (StateModel) stateModels.get(stateModelName);

        if (stateModel == null) {
            throw new IllegalArgumentException("unkown stateModel '" + stateModelName + "'");
        }

        return stateModel;
    }

    /** Resolves a class by its name. */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);

		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
