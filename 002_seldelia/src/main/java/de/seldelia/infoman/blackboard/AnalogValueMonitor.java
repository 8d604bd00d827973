package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Computes the change b/w any two consequtive values (should be used in a condition).
 * To be able to make correct comparisons, it must know the actually value reported by the sensor at the beginning of the condition. This
 * is done by tracking the item. When a boolean attribute activates the condition, the AnalogValueMonitor assigns the current value to
 * lastAnalogValue.
 */
public class AnalogValueMonitor implements BlackboardItemObserver, RuleListener {
    
    ObservableBlackboard blackboard;
    String outputItemKey;
    String valueItemKey;
    
    boolean condition;
    
    boolean freezeOnConditionChange;
    
    boolean lastAnalogValueInitialized;
    
    boolean thresholdValueWithoutDirection;
    
    float lastAnalogValue;
    float thresholdValue;
    
    public synchronized void blackboardItemChanged(final String key, final Object item) {
        if(condition) {
            // The value item must be a Number.
            float currentAnalogValue = ((Number) item).floatValue();
            if(lastAnalogValueInitialized) { // a difference needs a starting value
                float diff = currentAnalogValue - lastAnalogValue;
                setResult(evaluate(diff));
            }
            // With freeze, the baseline stays at the value taken when the condition began, so the
            // diff is measured from that start; otherwise it moves to every new value.
            if(!freezeOnConditionChange || !lastAnalogValueInitialized) {
                lastAnalogValue = currentAnalogValue;
                lastAnalogValueInitialized = true;
            }
        }
    }
    
    public void configure(final Properties subConfiguration, final ObservableBlackboard blackboard, final RuleManager ruleManager) {
        this.blackboard = blackboard;
        valueItemKey = subConfiguration.getProperty("value");
        outputItemKey = subConfiguration.getProperty("result");
        thresholdValue = Float.parseFloat(subConfiguration.getProperty("threshold.value").trim());
        thresholdValueWithoutDirection = ConfigParserUtil.parseBoolean(subConfiguration.getProperty("threshold.absolute"));
        freezeOnConditionChange = ConfigParserUtil.parseBoolean(subConfiguration.getProperty("threshold.freeze"));
        
        String ruleDefinition = StringUtils.trimToNull(subConfiguration.getProperty("condition"));
        // Without a condition, condition stays false and no result is ever written.
        if(ruleDefinition != null) {
            Rule rule = ruleManager.parse(ruleDefinition);
            ruleManager.addListening(rule);
            rule.addRuleListener(this);
            // Applies the rule's current state at once instead of waiting for its first firing.
            ruleFired(rule,rule.evaluate() , null);
        } 
        
        //start listening for values after the condition has been registered to avoid unnecessary processing of irrelevant values
        this.blackboard.addObserver(this, valueItemKey);
    }
    
    public synchronized void ruleFired(final Rule rule, final boolean result, final Map metainfo) {
        // With freeze, every true firing captures a new baseline; otherwise only the change from
        // false to true does.
        if(result && (freezeOnConditionChange || !condition)) {//if start the condition
            Object value = blackboard.get(valueItemKey);
            // If the value is still absent, the next change only sets the baseline.
            if(value != null) {
                lastAnalogValue = ((Number)value).floatValue();
                lastAnalogValueInitialized = true;
            }
        }
        condition = result;
    }
    
    protected boolean evaluate(float diff) {
        boolean result;
        if(thresholdValueWithoutDirection) {
            diff = Math.abs(diff);
        }
        // A positive threshold detects a rise above it, a zero or negative one a drop below it,
        // e.g. threshold -2 and diff -3 gives true. With threshold.absolute the diff is never
        // negative, so a non-positive threshold never gives true.
        if(thresholdValue > 0) {
            result = diff > thresholdValue;
        } else {
            result = diff < thresholdValue;
        }
        return result;
    }
    
    protected void setResult(boolean value) {
        blackboard.put(outputItemKey, value ? Boolean.TRUE : Boolean.FALSE);
    }
    
}
