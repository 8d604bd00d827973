/*
 * Drives SchmittTrigger and BooleanDelayer through Main.blackboard, which setUp replaces with a
 * new observable blackboard so no items or observers carry over between tests. The helper methods
 * set the items to listen on and write to, plus the thresholds or delays, and init() is called
 * before any value is put. The trigger tests check the strict comparisons, hysteresis for both
 * Integer and Float values, and the enable item. The delayer test uses sleeps and polling, all
 * bounded by its 10-second timeout.
 */
package de.seldelia.infoman.blackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The blackboard's Schmitt trigger (thresholds with hysteresis, enable item) and boolean delayer (raise and fall
 * delays, cancelled changes, no falls for a negative fall delay, reset item), as Main sets them up.
 */
public class SchmittTriggerDelayerTest {

    @Before
    public void setUp() {
        Main.blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
    }

    @Test
    public void schmittTriggerSwitchesAboveRaiseAndBelowFallOnly() {
        SchmittTrigger trigger = trigger("level", "high", new Integer(600), new Integer(400));
        trigger.init();
        Main.blackboard.put("level", new Integer(500));
        assertNull(Main.blackboard.get("high"));
        // 600 equals the raise value, and only values above it raise the output.
        Main.blackboard.put("level", new Integer(600)); // not above
        assertNull(Main.blackboard.get("high"));
        Main.blackboard.put("level", new Integer(601));
        assertEquals(Boolean.TRUE, Main.blackboard.get("high"));
        // 400 equals the fall value, so it is not below it and TRUE stays.
        Main.blackboard.put("level", new Integer(400)); // between: keeps
        assertEquals(Boolean.TRUE, Main.blackboard.get("high"));
        Main.blackboard.put("level", new Integer(399));
        assertEquals(Boolean.FALSE, Main.blackboard.get("high"));
        // 599 is below the raise value, so FALSE stays until a value above 600 arrives.
        Main.blackboard.put("level", new Integer(599));
        assertEquals(Boolean.FALSE, Main.blackboard.get("high"));

        // Float values against Float thresholds
        trigger("temp", "hot", new Float(30.5f), new Float(28f)).init();
        Main.blackboard.put("temp", new Float(30.6f));
        assertEquals(Boolean.TRUE, Main.blackboard.get("hot"));
        Main.blackboard.put("temp", new Float(27.9f));
        assertEquals(Boolean.FALSE, Main.blackboard.get("hot"));
    }

    @Test
    public void schmittTriggerWaitsForItsEnableItemThenEvaluatesTheCurrentValue() {
        // The value is put before init() and is not acted on until the enable item turns true.
        Main.blackboard.put("level", new Integer(700)); // set before the trigger starts
        SchmittTrigger trigger = trigger("level", "high", new Integer(600), new Integer(400));
        trigger.setEvaluateEnabledItem("enabled");
        trigger.init();
        assertNull(Main.blackboard.get("high"));
        Main.blackboard.put("level", new Integer(800));
        assertNull(Main.blackboard.get("high"));
        Main.blackboard.put("enabled", Boolean.TRUE);
        // Enabling evaluates the current value at once: 800 is above 600, so TRUE is written.
        assertEquals(Boolean.TRUE, Main.blackboard.get("high"));
        Main.blackboard.put("enabled", Boolean.FALSE);
        Main.blackboard.put("level", new Integer(100));
        // With the trigger disabled, 100 is not evaluated even though it is below the fall value,
        // so TRUE stays.
        assertEquals(Boolean.TRUE, Main.blackboard.get("high"));
    }

    @Test(timeout = 10000)
    public void delayerWritesAfterItsDelaysCancelsShortChangesAndResets() throws Exception {
        final List written = new Vector();
        // The observer records every value written to "out", so a fall that was cancelled and
        // never written does not appear in the list.
        Main.blackboard.addObserver(new BlackboardItemObserver() {
            public void blackboardItemChanged(String key, Object item) {
                written.add(item);
            }
        }, "out");
        BooleanDelayer delayer = delayer("in", "out", 150, 150);
        delayer.setResetItem("reset");
        delayer.init();
        Main.blackboard.put("in", Boolean.TRUE);
        Thread.sleep(50);
        // 50 ms into the 150 ms raise delay, nothing has been written yet.
        assertNull(Main.blackboard.get("out"));
        waitFor("out", Boolean.TRUE);

        // a fall shorter than the fall delay is not written
        Main.blackboard.put("in", Boolean.FALSE);
        // FALSE is held for 50 ms, less than the 150 ms fall delay, and then TRUE comes back and
        // cancels the fall; 400 ms later the only value written is still true.
        Thread.sleep(50);
        Main.blackboard.put("in", Boolean.TRUE);
        Thread.sleep(400);
        assertEquals("[true]", written.toString());

        // the reset item writes false at once
        Main.blackboard.put("reset", Boolean.TRUE);
        // The reset is written synchronously: FALSE is on the blackboard right after the put, with
        // no delay.
        assertEquals(Boolean.FALSE, Main.blackboard.get("out"));

        // a negative fall delay: falls are not written
        delayer("in2", "out2", 0, -1).init();
        // The raise delay is 0 and the fall delay is -1, so TRUE is written and the later FALSE
        // never is.
        Main.blackboard.put("in2", Boolean.TRUE);
        waitFor("out2", Boolean.TRUE);
        Main.blackboard.put("in2", Boolean.FALSE);
        Thread.sleep(200);
        assertEquals(Boolean.TRUE, Main.blackboard.get("out2"));
    }

    /**
     * It polls every 20 ms and has no limit of its own; the test timeout ends a wait that never
     * succeeds.
     */
    private static void waitFor(String item, Object value) throws InterruptedException {
        while (!value.equals(Main.blackboard.get(item))) {
            Thread.sleep(20);
        }
    }

    private static SchmittTrigger trigger(String listen, String write, Number raise, Number fall) {
        SchmittTrigger trigger = new SchmittTrigger();
        trigger.setListenOnItem(listen);
        trigger.setWriteItem(write);
        trigger.setRaiseValue(raise);
        trigger.setFallValue(fall);
        return trigger;
    }

    private static BooleanDelayer delayer(String listen, String write, long raise, long fall) {
        BooleanDelayer delayer = new BooleanDelayer();
        delayer.setListenOnItem(listen);
        delayer.setWriteItem(write);
        delayer.setRaiseDelay(raise);
        delayer.setFallDelay(fall);
        return delayer;
    }
}
