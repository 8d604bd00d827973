/*
 * Lets callers move a named state model into one of five SCL states. `init` must run first: it
 * records the model name, appends it to the `statemodels` list when missing, and copies each key
 * from the `scl.statemodel` prefix lookup under `statemodel.<name>.`. `fireStateChange` checks the
 * target name, then on first use takes the model from the blackboard's `stateModels` map and
 * builds a name-to-State cache. It then fires a change from the model's current state to the named
 * one. Only an unknown state name reaches the caller; every later failure is logged.
 */
package de.seldelia.infoman.scl.controller;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLStateModelDriver {

    private static final Log log = LogFactory.getLog(SCLStateModelDriver.class);

    /**
     * The only five state names `checkState` accepts; each must match a State name in the model
     * for `getState` to return a state.
     */
    public static final String IDLE = "idle";
    public static final String COMPLETED = "completed";
    public static final String NOT_COMPLETED_WITHIN_GRACE_PERIOD = "notCompletedWithinGracePeriod";
    public static final String IN_PROGRESS = "inProgress";
    public static final String DELINQUENT = "delinquent";

    private Blackboard blackboard;
    /**
     * Name-to-State cache, filled on the first `getState` call and never rebuilt, so states added
     * to the model afterwards are not found.
     */
    private Map stateMap;
    /**
     * Resolved once by `initStateModel` and kept from then on.
     */
    private StateModel stateModel;
    private String sclStateModelName;

    public void fireStateChange(String state) {
        fireStateChange(state, System.currentTimeMillis());
    }

    public void fireStateChange(String state, long time) {

        // Runs outside the try, so an unknown name throws `IllegalArgumentException` to the
        // caller, and a null name throws `NullPointerException`.
        this.checkState(state);

        try {
            this.initStateModel();
            // The target is null when the model has no state of that name.
            StateChange change = new SCLStateChange(this.stateModel.getCurrentState(), this.getState(state));
            this.stateModel.fireChange(change);

        } catch (Exception ex) {
            // Missing blackboard entries and any exception from firing end here and are not
            // rethrown.
            log.error("runs into", ex);
        }
    }

    public String getSclStateModelName() {
        return this.sclStateModelName;
    }

    public void init(Properties configuration, Blackboard blackboard) {
        this.blackboard = blackboard;
        this.sclStateModelName = configuration.getProperty("scl.statemodelName");

        String[] stateModels = ConfigParserUtil.getInlineStringArray(configuration, "statemodels");

        int index = ConfigParserUtil.indexOf(stateModels, sclStateModelName);
        if (index < 0) {

            // add the SCL state model to the configured state models
            configuration.setProperty("statemodels", configuration.getProperty("statemodels") + " " + sclStateModelName);
        }

        Properties stateModelConfig = ConfigParserUtil.getAllPropertiesByPrefix(configuration, "scl.statemodel");

        // With model name `scl`, a key `x` returned by the prefix lookup becomes
        // `statemodel.scl.x`.
        String prefix = "statemodel." + this.sclStateModelName + ".";
        Iterator it = stateModelConfig.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = stateModelConfig.getProperty(key);

            configuration.setProperty(prefix + key, value);
        }
    }

    protected void checkState(final String state) {
        if (!state.equals(IDLE) && !state.equals(COMPLETED) && !state.equals(NOT_COMPLETED_WITHIN_GRACE_PERIOD)
                && !state.equals(IN_PROGRESS) && !state.equals(DELINQUENT)) {
            throw new IllegalArgumentException("unkown SCL state '" + state + "'");
        }
    }

    /**
     * Needs `stateModel` already set by `initStateModel`; the first call walks all model states
     * once.
     */
    protected State getState(String name) {
        if (stateMap == null) {
            stateMap = new HashMap();
            Iterator it = this.stateModel.getStates().iterator();
            while (it.hasNext()) {
                State state = (State) it.next();
                stateMap.put(state.getName(), state);
            }
        }
        return (State) stateMap.get(name);
    }

    /**
     * Both `IllegalStateException` cases are caught and logged by `fireStateChange`.
     */
    protected void initStateModel() {
        if (stateModel == null) {
            Map stateModels = (Map) this.blackboard.get("stateModels");
            if (stateModels == null) {
                throw new IllegalStateException("statemodels not found");
            }
            stateModel = (StateModel) stateModels.get(this.sclStateModelName);
            if (stateModel == null) {
                throw new IllegalStateException("scl state model not found");
            }
        }
    }

    /**
     * A change whose `evaluate` is always true, so the model gets no veto condition from here;
     * `setStateModel` is ignored.
     */
    class SCLStateChange implements StateChange {

        State from;
        State to;

        public SCLStateChange(State from, State to) {
            this.from = from;
            this.to = to;
        }

        public boolean evaluate() {
            return true;
        }

        public State getFromState() {
            return this.from;
        }

        public State getToState() {
            return this.to;
        }

        public void setStateModel(StateModel stateModel) {
        }
    }
}
