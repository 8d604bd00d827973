/*
 * Checks how a measurement event's value is configured and parsed. One test builds a handler from
 * transform.min/transform.max points and checks the formatted results inside and outside the
 * range. It also checks a handler without both points, using a custom format. The other gives id.N
 * entries, each a type with an optional condition, and shows getType picking the first entry whose
 * condition holds as blackboard items change.
 */
package de.seldelia.infoman.handler.wwt;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.impl.DefaultRuleManager;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.util.Properties;

import org.junit.Test;

/**
 * The measurement event's value as configured (measurementEvents.N): the min/max transform with its clamping, the
 * number format, and the event type chosen by the first matching condition (TypeMapper).
 */
public class MeasurementEventHandlerTest {

    /**
     * Each point is "input output": 100 maps to 0 and 900 maps to 50.
     */
    @Test
    public void minMaxTransformScalesBetweenItsPointsAndClampsOutside() {
        Properties config = new Properties();
        config.setProperty("value", "io.level");
        config.setProperty("id", "12");
        config.setProperty("transform.min", "100 0");
        config.setProperty("transform.max", "900 50");
        MeasurementEventHandler handler = MeasurementEventHandler.parse(config, null);

        // 500 gives (500 − 100) / 800 × 50 = 25. 260 gives 160 / 800 × 50 = 10. 20 lies below 100
        // and is clamped to 0. 1023 lies above 900 and is clamped to 50. Without a format, two
        // decimals are printed.
        assertEquals("25.00", handler.formatValue(handler.transformValue(new Integer(500))));
        assertEquals("10.00", handler.formatValue(handler.transformValue(new Integer(260))));
        assertEquals("0.00", handler.formatValue(handler.transformValue(new Integer(20))));
        assertEquals("50.00", handler.formatValue(handler.transformValue(new Integer(1023))));

        // without both points the value passes unchanged; format as configured
        config.remove("transform.max");
        config.setProperty("format", "#0");
        // Parsed again, because the handler takes its settings only in parse.
        handler = MeasurementEventHandler.parse(config, null);
        assertEquals("1023", handler.formatValue(handler.transformValue(new Integer(1023))));
    }

    @Test
    public void typeIsTheFirstWhoseConditionHolds() {
        // The rule manager evaluates the id.N conditions against this blackboard.
        ObservableBlackboard blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        Properties config = new Properties();
        config.setProperty("value", "io.level");
        // io.a and io.b are not yet on the blackboard, so neither condition holds at first.
        config.setProperty("id.0", "21 io.a and io.b");
        config.setProperty("id.1", "22 io.a");
        // An entry without a condition holds in every case.
        config.setProperty("id.2", "23");
        MeasurementEventHandler handler = MeasurementEventHandler.parse(config, new DefaultRuleManager(blackboard));

        // With nothing set, only id.2 holds. After io.a, id.1 is the first that holds, since id.0
        // still lacks io.b. With both set, id.0 holds and wins by its position.
        assertEquals(23, handler.getType());
        blackboard.put("io.a", Boolean.TRUE);
        assertEquals(22, handler.getType());
        blackboard.put("io.b", Boolean.TRUE);
        assertEquals(21, handler.getType());
    }
}
