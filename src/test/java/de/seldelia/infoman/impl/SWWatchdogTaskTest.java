/*
 * Tests SWWatchdogTask's blackboard notification check in two ways: against a real asynchronous
 * blackboard whose observer blocks on a latch, and with the check overridden to return a scripted
 * sequence of results. In the second test the power service is a dynamic proxy that only records
 * method names, and the event queue is forced into an in-memory state through reflection. The
 * event store also points at a temp folder, so the reboot path can be watched without side
 * effects. Both tests replace the static Main.blackboard. tearDown puts back the swapped queue
 * state and resets the event directory.
 */
package de.seldelia.infoman.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.EventStore;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

/**
 * The software watchdog's blackboard check: it finds a blackboard whose notifications hang, and a second
 * failed check in a row (not a single one) stops the hardware watchdog's trigger timer, reports
 * "BlckbStopped" and reboots through the power service.
 */
public class SWWatchdogTaskTest {

    /**
     * The event queue's "state" value from before a test replaced it; null means there is nothing
     * to restore.
     */
    private Object queueState;

    @After
    public void tearDown() throws Exception {
        if (queueState != null) {
            queueState(queueState);
            EventStore.getSharedInstance().setEventDirectory("/home/infoman/");
        }
    }

    @Test(timeout = 20000)
    public void hungBlackboardNotificationIsFound() throws Exception {
        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        SWWatchdogTask watchdog = new SWWatchdogTask();
        // No observer blocks yet, so the check's own notification gets through and it reports
        // true.
        assertTrue("notifications working", watchdog.blackboardNotifyTest());

        final CountDownLatch release = new CountDownLatch(1);
        // Blocks delivery of the "hangs" notification on the latch; while it is closed, the next
        // check sees notifications as hung.
        Main.blackboard.addObserver(new BlackboardItemObserver() {
            public void blackboardItemChanged(String key, Object item) {
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    // ends the hang
                }
            }
        }, "hangs");
        Main.blackboard.put("hangs", Boolean.TRUE);
        try {
            assertFalse("notifications hung", watchdog.blackboardNotifyTest());
        } finally {
            // Opened in finally so the notifying thread is released even when the assertion fails.
            release.countDown();
        }
    }

    @Test(timeout = 15000)
    public void secondFailedCheckInARowStopsTheWatchdogAndReboots() throws Exception {
        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        queueState = queueState(Integer.valueOf(1)); // transient: events in memory until the reboot stores them
        EventStore.getSharedInstance().setEventDirectory(Files.createTempDirectory("events").toString());
        final List<String> calls = new ArrayList<String>();
        // Each call on the power service is recorded by name; boolean methods answer false and the
        // rest null, so a reboot call is only logged.
        InfomanIOUtil.getSharedInstance().setSericeImpl("infoman.service.power", (PowerManagement) Proxy.newProxyInstance(
                PowerManagement.class.getClassLoader(), new Class[] {PowerManagement.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                }));
        // One result per run below; a fifth run would make removeFirst throw
        // NoSuchElementException.
        final LinkedList<Boolean> results = new LinkedList<Boolean>(Arrays.asList(
                Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE));
        SWWatchdogTask watchdog = new SWWatchdogTask() {
            protected boolean blackboardNotifyTest() {
                return results.removeFirst().booleanValue();
            }
        };
        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/default-config.properties"));
        p.setProperty("infoman.geo", "false");
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(p), p);
        watchdog.init(p);

        watchdog.run(); // fails once
        watchdog.run(); // works again
        watchdog.run(); // fails once more
        // false, true, false holds no two failures in a row, so no reboot is recorded yet.
        assertFalse("no reboot after single failures", calls.contains("reboot"));
        // Scheduling succeeds only while the timer is not cancelled; the one-hour delay keeps the
        // empty task from ever running during the test.
        InfomanMain.watchdogTimer.schedule(new TimerTask() {
            public void run() {
            }
        }, 3600000L);

        // Takes the last false, right after the previous false.
        watchdog.run(); // second failure in a row
        assertTrue(calls.toString(), calls.contains("reboot"));
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so reaching fail means it still runs.
            InfomanMain.watchdogTimer.schedule(new TimerTask() {
                public void run() {
                }
            }, 3600000L);
            fail("the watchdog's trigger timer still runs");
        } catch (IllegalStateException expected) {
            // cancelled: the hardware watchdog is no longer triggered
        }
        // Reads up to 10 queued events; exactly one may carry the value, so a repeated report
        // would also fail.
        assertEquals(1, countValue(Main.eventQueue.getEvents(10), "BlckbStopped"));
    }

    /**
     * Properties.containsValue checks values only, so an event counts when any of its properties
     * has this value, whatever its key.
     */
    private static int countValue(List events, String value) {
        int n = 0;
        for (Iterator it = events.iterator(); it.hasNext();) {
            if (((Properties) it.next()).containsValue(value)) {
                n++;
            }
        }
        return n;
    }

    /**
     * getDeclaredField looks only at the queue's own class, not its superclasses; the previous
     * value is returned so the caller can set it back.
     */
    private static Object queueState(Object state) throws Exception {
        Field f = Main.eventQueue.getClass().getDeclaredField("state");
        f.setAccessible(true);
        Object old = f.get(Main.eventQueue);
        f.set(Main.eventQueue, state);
        return old;
    }
}
