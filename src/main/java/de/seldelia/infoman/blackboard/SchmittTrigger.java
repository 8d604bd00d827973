package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchmittTrigger implements BlackboardItemObserver {

/*
 * Implementation of BlackboardItemObserver
 * *******************************************************************************/
     /*
      * This method is called each time the value of an observed key changes.
      * Values above the raise value write true, values below the fall value
      * write false into the write item.
      *
      * The method may be called for blackboard changes from different threads,
      * so think about this to avoid locked threads.
      */

    public synchronized void blackboardItemChanged(String key, Object item) {
        log.trace("blackboardItemChanged");
        if (isEvaluateEnabled()) {
            // The enable item changed: re-evaluate the current value of the listened item.
            // The null test for evaluateEnabledItem is done by isEvaluateEnabledConfigured()
            if ((isEvaluateEnabledConfigured()) && (evaluateEnabledItem.equals(key))) {
                // test if there is already a value in case evaluation was enabled
                // during runtime
                Object value = Main.blackboard.get(listenOnItem);
                if (value != null) {
                    log.trace("evaluate enabled key changed");
                    blackboardItemChanged(listenOnItem, value);
                }
                return;
            }
            try {
                Number value = (Number) item;
                if (log.isTraceEnabled()) {
                    log.trace("value: " + value);
                }
                if (isRaising(value)) {
                    log.trace("raising");
                    Main.blackboard.put(writeItem, true);
                } else if (isFalling(value)) {
                    log.trace("falling");
                    Main.blackboard.put(writeItem, false);
                }
                // Values between falling and raising are ignored

            } catch (Exception ex) {
                log.error("blackboardItemChanged() runs into", ex);
            }
        }
    }

/*
 * Access to members of object
 * *******************************************************************************/

    public String getEvaluateEnabledItem() { return evaluateEnabledItem; };

    public Number getFallValue() { return fallValue; }

    public String getListenOnItem() { return listenOnItem; }

    public Number getRaiseValue() { return raiseValue; }

    public String getWriteItem() { return writeItem; }

/*
 * Evaluates the current blackboard values and registers this trigger
 * as observer of the configured items.
 * *******************************************************************************/
    public void init() {
        log.trace("init");
        if (Main.blackboard.contains(listenOnItem)) {
            blackboardItemChanged(listenOnItem, Main.blackboard.get(listenOnItem));
        }

        if (isEvaluateEnabledConfigured()) {
            log.trace("init - evaluateEnabledConfigured");
            if (Main.blackboard.contains(evaluateEnabledItem)) {
                blackboardItemChanged(evaluateEnabledItem, Main.blackboard.get(evaluateEnabledItem));
            }
            Main.blackboard.addObserver(this, evaluateEnabledItem);
        }

        if (log.isTraceEnabled()) {
            log.trace("init - listenOnItem '" + listenOnItem + "'");
        }
        Main.blackboard.addObserver(this, listenOnItem);
        log.trace("init - done");
    }

/*
 * Access to configured values
 * Must be called on evaluation.
 * That it can be enabled/disabled during runtime.
 * *******************************************************************************/

    public boolean isEvaluateEnabled() {
        if (isEvaluateEnabledConfigured()) {
            Boolean value = (Boolean) Main.blackboard.get(evaluateEnabledItem);
            if (value != null) {
                return value.booleanValue();
            }
            // item wasn't set yet
            return false;
        }
        return true;
    }

    public boolean isEvaluateEnabledConfigured() {
        return evaluateEnabledItem != null;
    }

/*
 * Set members from configuration
 * *******************************************************************************/

    public void setEvaluateEnabledItem(String evaluateEnabledItem) { this.evaluateEnabledItem = evaluateEnabledItem; }

    public void setFallValue(Number fallValue) { this.fallValue = fallValue; }

    public void setListenOnItem(String listenOnItem) { this.listenOnItem = listenOnItem; }

    public void setRaiseValue(Number raiseValue) { this.raiseValue = raiseValue; }

    public void setWriteItem(String writeItem) { this.writeItem = writeItem; }

/*
 * Internal rule logic
 * *******************************************************************************/

    protected boolean isFalling(Number value) {
        if (value instanceof Integer)
            return ((Integer) value).intValue() < fallValue.intValue();
        if (value instanceof Float)
            return ((Float) value).floatValue() < fallValue.floatValue();
        if (value instanceof Double)
            return ((Double) value).doubleValue() < fallValue.doubleValue();
        log.warn("wrong type");
        return false;
    }

    protected boolean isRaising(Number value) {
        if (value instanceof Integer)
            return ((Integer) value).intValue() > raiseValue.intValue();
        if (value instanceof Float)
            return ((Float) value).floatValue() > raiseValue.floatValue();
        if (value instanceof Double)
            return ((Double) value).doubleValue() > raiseValue.doubleValue();
        log.warn("wrong type");
        return false;
    }





/*
 * Member variables
 * *******************************************************************************/
    private Number fallValue;
    private Number raiseValue;

    private String evaluateEnabledItem; // optional. Can be used to disable evaluation during runtime
    private String listenOnItem;
    private String writeItem;

/*
 * Class variables
 * *******************************************************************************/
    private static final Log log = LogFactory.getLog(SchmittTrigger.class);
}
