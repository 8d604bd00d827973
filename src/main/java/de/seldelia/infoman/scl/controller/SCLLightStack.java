/*
 * Drives a three-colour light stack by writing Boolean or Blinker values into a Blackboard under
 * configured alias keys. init must run first: it stores the blackboard and controller and reads
 * the aliases, state names and blink interval from properties. State changes then arrive through
 * stateModelChanged, which picks a light pattern from the new state name and, once completed, from
 * the controller's concern level. Writes for an alias that was not configured are skipped, so a
 * missing light is simply never written.
 */
package de.seldelia.infoman.scl.controller;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.infoman.util.state.StateModelListener;
import de.seldelia.util.blackboard.Blinker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This object will control the SCL light stack
 */
public class SCLLightStack implements StateModelListener {

    /**
     * Fallback passed to Blinker.setIntervalTime when scl.lightStack.blinkInterval is absent.
     */
    private static final int DEFAULT_BLINK_INTERVAL = 500;

    private static final Log log = LogFactory.getLog(SCLLightStack.class);
    private Blackboard blackboard;
    private SCLController sclController;
    /**
     * A null state name disables the matching check in stateModelChanged.
     */
    private String completedStateName;
    private String idleStateName;
    private String outAliasGreen;
    private String outAliasRed;
    private String outAliasYellow;
    private int blinkInterval = DEFAULT_BLINK_INTERVAL;

    public SCLLightStack() {
    }

    /**
     * Aliases and state names that are blank or whitespace-only become null through trimToNull.
     * The interval is not trimmed, so a padded or non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void init(Properties properties, Blackboard blackboard, SCLController sclController) {
        if (sclController == null
            || properties == null
            || blackboard == null
           ) {
        throw new IllegalArgumentException("parameter cannot be null");
        }
        this.blackboard = blackboard;
        this.sclController = sclController;
        outAliasGreen = StringUtils.trimToNull(properties.getProperty("scl.lightStack.outAliasGreen"));
        outAliasRed = StringUtils.trimToNull(properties.getProperty("scl.lightStack.outAliasRed"));
        outAliasYellow = StringUtils.trimToNull(properties.getProperty("scl.lightStack.outAliasYellow"));
        blinkInterval = Integer.parseInt(properties.getProperty("scl.lightStack.blinkInterval", Integer.toString(DEFAULT_BLINK_INTERVAL)));
        completedStateName = StringUtils.trimToNull(properties.getProperty("scl.lightStack.completedStateName"));
        idleStateName = StringUtils.trimToNull(properties.getProperty("scl.lightStack.idleStateName"));
    }

    /**
     * Sets red flashing and yellow and green steady off; also the fallback when concern is high
     * and the vehicle is unusable.
     */
    public void noLongerUsable() {
        if (log.isTraceEnabled()) {
            log.trace("vehicle no longer usable");
        }
        setOutputFlashing(outAliasRed);
        setOutput(outAliasYellow, false);
        setOutput(outAliasGreen, false);
    }

    /**
     * The idle check runs first. If the state is not idle and completedStateName is null, no
     * output changes. A state other than the completed one flashes every configured light. For a
     * completed state the level maps as follows: 0 gives green, 1 gives yellow, and any other
     * value, negative included, gives red. For example, level 2 with a usable vehicle leaves red
     * on steadily.
     */
    public void stateModelChanged(StateModel stateModel, State oldState, State newState, Map metainfo) {
        if (idleStateName != null && newState.getName().equals(idleStateName)) {
            // idle state, all lights off
            switchAllOff();
            return;
        } else if (completedStateName != null) {
            // check SCL state
            boolean sclCompleted = newState.getName().equals(completedStateName);
            if (!sclCompleted) {
                if (log.isTraceEnabled()) {
                    log.trace("scl not completed");
                }
                // All configured aliases receive the same Blinker instance.
                setOutputFlashing(getConfiguredOutputs());
            } else {
                // scl completed
                int sclConcernLevel = sclController.getSCLConcernLevel();
                if (log.isTraceEnabled()) {
                    log.trace("scl completed with concern level: " + sclConcernLevel);
                }
                switch (sclConcernLevel) {
                    case 0 :
                        setOutput(outAliasGreen, true);
                        setOutput(outAliasYellow, false);
                        setOutput(outAliasRed, false);
                        break;
                    case 1 :
                        setOutput(outAliasYellow, true);
                        setOutput(outAliasGreen, false);
                        setOutput(outAliasRed, false);
                        break;
                    default :
                        // The usable check is consulted only for levels other than 0 and 1.
                        if (sclController.isVehicleStillUseable()) {
                            // vehicle is still usable
                            setOutput(outAliasRed, true);
                            setOutput(outAliasYellow, false);
                            setOutput(outAliasGreen, false);
                        } else {
                            // vehicle no longer usable
                            noLongerUsable();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Keys are overwritten with FALSE rather than removed from the blackboard.
     */
    public void switchAllOff() {
        putIfSet(outAliasGreen, Boolean.FALSE);
        putIfSet(outAliasRed, Boolean.FALSE);
        putIfSet(outAliasYellow, Boolean.FALSE);
    }

    /**
     * Fill the set of configured outputs
     * @return the the aliases of configured out put pins
     */
    protected Set getConfiguredOutputs() {
        // Because this is a HashSet, two lights configured with the same alias collapse into one
        // entry.
        Set outputs = new HashSet();
        putIfNotNull(outputs, outAliasGreen);
        putIfNotNull(outputs, outAliasRed);
        putIfNotNull(outputs, outAliasYellow);
        return outputs;
    }

    protected void putIfNotNull(Collection collection, Object value) {
        if (value != null) {
            collection.add(value);
        }
    }

    /**
     * A null key means the light is unconfigured, so nothing is written.
     */
    protected void putIfSet(String key, Object value) {
        if (key != null) {
            blackboard.put(key, value);
        }
    }

    protected void setOutput(String outAlias, boolean value) {
        putIfSet(outAlias, value ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setOutputFlashing(Collection outAliases) {

        // The Blinker is endless, starts in the on state and uses the configured interval.
        Blinker blinker = new Blinker();
        blinker.setEndless(true);
        blinker.setStartValue(true);
        blinker.setIntervalTime(blinkInterval);

        for (Iterator it = outAliases.iterator(); it.hasNext(); ) {
            putIfSet((String)it.next(), blinker);
        }
    }

    protected void setOutputFlashing(String outAlias) {

        // Each call builds its own Blinker, so this light does not share an instance with the
        // collection overload.
        Blinker blinker = new Blinker();
        blinker.setEndless(true);
        blinker.setStartValue(true);
        blinker.setIntervalTime(blinkInterval);

        putIfSet(outAlias, blinker);
    }

}
