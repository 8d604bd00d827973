/*
 * Watches one numeric blackboard item and, while a configured rule condition holds, compares each
 * new value with a remembered reference value; when the difference crosses the threshold it pulses
 * a boolean output item. configure must run first: it reads the properties, subscribes to the rule
 * and evaluates it once, then registers as observer of the value item. ruleFired tracks the
 * condition and resets the reference, blackboardItemChanged computes the difference, evaluate
 * applies the threshold and setResult writes the pulse. Both callbacks are synchronized, so
 * condition and reference change together.
 */
package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.text.TextUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnalogValueMonitor  implements BlackboardItemObserver, RuleListener {

  private static final Log log = LogFactory.getLog(AnalogValueMonitor.class);

  ObservableBlackboard blackboard;

  //input - analog value key
  String valueItemKey;
  //output - boolean key
  String outputItemKey;

  //remember if the (configured) analog value condition is fulfilled
  boolean condition;
  //only when freeze and freezeKeepMax
  boolean freezeKeepMax;
  //only when freeze and freezeKeepMin
  boolean freezeKeepMin;
  //curremt value should not be used for difference calculation but the value
  //when the config condition wass fullfilled last time
  boolean freezeOnConditionChange;

  //first call of currentAnalogValue does not trigger
  //a new outputItemKey value, and gets stored as currentAnalogValue
  boolean lastAnalogValueInitialized;

  //absolute or positive and negative value
  boolean thresholdValueWithoutDirection;

  /**
   * Reference value that each new reading is subtracted from; meaningful only once
   * lastAnalogValueInitialized is set.
   */
  float lastAnalogValue;
  /**
   * Its sign picks the test: above zero the difference must exceed it, at zero or below the
   * difference must fall under it.
   */
  float thresholdValue;

  private String ruleDefinition;

  public synchronized void blackboardItemChanged(String key, Object item) {
    if (condition) {
      float currentAnalogValue = ((Number) item).floatValue();
      // With freeze and keep max the reference climbs with every higher reading, so the difference
      // measures distance from the peak: reference 10, reading 12 makes the reference 12 and the
      // difference 0.
      if (freezeOnConditionChange && lastAnalogValueInitialized) {
        if (freezeKeepMax) {
          if (currentAnalogValue > lastAnalogValue) {
            setLastAnalogValue(currentAnalogValue);
          }
        } else if (freezeKeepMin) {
          if (currentAnalogValue < lastAnalogValue) {
            setLastAnalogValue(currentAnalogValue);
          }
        }
      }
      // The first reading after start only initializes the reference (below) and produces no
      // output.
      if (lastAnalogValueInitialized) {
        float diff = currentAnalogValue - lastAnalogValue;
        boolean result = evaluate(diff);
        setResult(result);
        if (result) {
          setLastAnalogValue(currentAnalogValue);
        }
      }
      // Without freeze the reference follows every reading, so the difference is between
      // consecutive values: threshold 5, readings 10 then 16 give diff 6 and a pulse. With freeze
      // it moves only on a trigger, a keep rule or the condition turning true.
      if (!freezeOnConditionChange || !lastAnalogValueInitialized) {
        setLastAnalogValue(currentAnalogValue);
      }
    }
  }

  public void configure(Properties subConfiguration,
          ObservableBlackboard blackboard, RuleManager ruleManager) {

    this.blackboard = blackboard;

    //the value we use to calculate the difference
    this.valueItemKey = subConfiguration.getProperty("value");

    this.outputItemKey = subConfiguration.getProperty("result");
    // threshold.value is required: a missing property fails on trim and a non-number fails in
    // parseFloat.
    this.thresholdValue = Float.parseFloat(subConfiguration.getProperty(
            "threshold.value").trim());
    thresholdValueWithoutDirection =
            ConfigParserUtil.parseBoolean(subConfiguration.getProperty("threshold.absolute"));

    freezeOnConditionChange =
            ConfigParserUtil.parseBoolean(subConfiguration.getProperty("threshold.freeze"));

    // Values other than "min" or "max" are ignored, leaving both keep flags false.
    String keep = subConfiguration.getProperty("threshold.freeze.keep");
    keep = StringUtils.trimToNull(keep);
    if (keep != null) {
      if (keep.equals("min")) {
        freezeKeepMin = true;
      } else if (keep.equals("max")) {
        freezeKeepMax = true;
      }
    }
    this.ruleDefinition =
            StringUtils.trimToNull(subConfiguration.getProperty("condition"));
    if (ruleDefinition != null) {
      Rule rule = ruleManager.parse(ruleDefinition);
      ruleManager.addListening(rule);
      rule.addRuleListener(this);
      //evaluate the rule
      ruleFired(rule, rule.evaluate(), null);

    }
    // Registered last, so the first reading already sees the configured threshold and the initial
    // condition.
    this.blackboard.addObserver(this, valueItemKey);
    if (log.isTraceEnabled()) {
      log.trace("configure() " + this);
    }
  }

  public synchronized void ruleFired(Rule rule, boolean result, Map metainfo) {
    // The reference is reset on a false-to-true change, or on every true result when freeze is on,
    // and only if the value item already exists.
    if (result && (freezeOnConditionChange || !condition)) {
      Object value = blackboard.get(valueItemKey);
      if (value != null) {
        setLastAnalogValue(((Number) value).floatValue());
      }
    }
    this.condition = result;
  }

  public String toString() {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("valueItemKey", valueItemKey);
    builder.append("outputItemKey", outputItemKey);
    builder.append("thresholdValue", formatFloat(thresholdValue));
    builder.append("thresholdValueWithoutDirection", thresholdValueWithoutDirection);
    builder.append("freezeOnConditionChange", freezeOnConditionChange);
    builder.append("condition", ruleDefinition);
    return builder.toString();
  }

  protected boolean evaluate(float diff) {

    if (thresholdValueWithoutDirection) {
      //don't care about the direction of the change
      diff = Math.abs(diff);
    }

    boolean result;
    // Example: threshold -3 and diff -4 gives true, so a negative threshold reacts to a drop of
    // more than 3.
    if (thresholdValue > 0) {
      //difference to start value have to be grater than threshold
      result = diff > thresholdValue;
    } else {
      //difference to start value have to be lower than threshold
      result = diff < thresholdValue;
    }
    if (log.isTraceEnabled()) {
      log.trace("evaluate() diff:" + formatFloat(diff)
              + " threshold:" + formatFloat(thresholdValue)
              + " lastAnalogValue:" + formatFloat(lastAnalogValue)
              + " result:" + result);
    }
    return result;
  }

  protected void setLastAnalogValue(float value) {
    if (log.isTraceEnabled()) {
      log.trace("setLastAnalogValue() " + formatFloat(value));
    }
    this.lastAnalogValue = value;
    lastAnalogValueInitialized = true;
  }

  /**
   * Writes the result and, when true, at once writes false, so observers see a short true pulse
   * and the item then rests at false.
   */
  protected void setResult(boolean value) {
    blackboard.put(outputItemKey, value ? Boolean.TRUE : Boolean.FALSE);
    //reset
    if (value) {
      blackboard.put(outputItemKey, Boolean.FALSE);
    }
  }

  private String formatFloat(float value) {
    return TextUtil.toString(value);
  }
}
