package de.seldelia.infoman.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.event.EventSender;
import de.seldelia.infoman.event.EventSenderListener;
import de.seldelia.infoman.impl.SWWatchdogTask;
import de.seldelia.infoman.impl.io.EventStore;
import de.seldelia.infoman.impl.io.WatchdogTimerTask;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.PowerManagementModeControl;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerSender;
import de.seldelia.infoman.io.phytec.PhytecPMModeControlImpl;
import de.seldelia.infoman.io.phytec.pm.SerialPowerManagementIOAdapter;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Standby with the ignition off: the StandByHandler, configured with the ignition as wake-up source,
 * switches the configured modules and the coprocessor's watchdog off through the power service
 * (SerialPowerManagementIOAdapter talking to the coprocessor stand-in stubs/board/dev/pm-coproc.py on a
 * pty) and the board sleeps until the coprocessor reports the ignition on; then the modules come back and
 * the watchdog is triggered again. The board kernel's part (its /sys/power files, the watchdog device) is
 * the test's own, in a temporary folder: nothing of this machine is touched.
 */
public class StandByPowerServiceTest {

    private Process coprocessor;
    private BoardPM pm;

    @After
    public void tearDown() {
        if (pm != null) {
            pm.stop();
        }
        if (coprocessor != null) {
            coprocessor.destroy();
        }
        if (Main.eventQueue.isStarted()) {
            Main.eventQueue.stopJoin();
        }
    }

    /**
     * The power service with the board kernel's parts of the test: the sleep, the watchdog device; a lost
     * line or a reboot never reaches this machine.
     */
    static class BoardPM extends SerialPowerManagementIOAdapter {
        final BoardSleep sleep;
        int triggers;

        /**
         * This back-reference lets the sleep poll the power service for the wake-up signal.
         */
        BoardPM(BoardSleep sleep) {
            this.sleep = sleep;
            sleep.pm = this;
        }

        public PowerManagementModeControl getPowerManagementModeControl() {
            return sleep;
        }

        /**
         * Triggers are counted instead of reaching a watchdog device. The test compares the count
         * from before the wake-up with the count after.
         */
        protected void triggerWatchdog(String wd) {
            triggers++;
        }

        protected void readingError(Exception ex) {
        }

        public void reboot() {
            // A reboot fails the test instead of reaching this machine.
            throw new IllegalStateException("no reboot in a test");
        }

        void stop() {
            stopReading();
        }
    }

    /** The board's kernel sleep: returns when the coprocessor reports the ignition (wake-up input 0) on. */
    static class BoardSleep extends PhytecPMModeControlImpl {
        /**
         * This list is synchronized because setSleepMode adds to it on the asleep thread while the
         * test thread reads it.
         */
        final List<Object> modes = Collections.synchronizedList(new ArrayList<Object>());
        final File wakeup;
        SerialPowerManagementIOAdapter pm;

        BoardSleep(File wakeup) {
            this.wakeup = wakeup;
        }

        /**
         * The wake-up configuration is read from the test's copy of the stub file, never from
         * /sys/power.
         */
        protected List readWakeupConfiguration() throws IOException {
            return new ArrayList<String>(Files.readAllLines(wakeup.toPath()));
        }

        protected void writeWakeupConfig(String wakeupSource, String status) throws IOException {
            // Every write fails, since the copied file must already hold the configured sources.
            throw new IOException("the configured wake-up sources are already set");
        }

        /**
         * Records the mode, then blocks, polling every 100 ms until wake-up input 0 is reported.
         * Only the test's timeout bounds the wait.
         */
        public void setSleepMode(int sleepMode) {
            modes.add(sleepMode);
            try {
                while (!pm.isWakeupSignal(0)) {
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        public void resetRTCAlarm() {
        }
    }

    @Test(timeout = 20000)
    public void ignitionOffSleepsIgnitionOnWakes() throws Exception {
        File dir = Files.createTempDirectory("standby").toFile();
        File state = new File(dir, "pm.state");
        final BoardSleep sleep = new BoardSleep(new File(dir, "wakeup"));
        pm = new BoardPM(sleep);
        Properties p = board(dir);

        // the standby steps of StandByHandler.run() that go through the power service
        final StandByHandler handler = new StandByHandler();
        handler.configure(p);
        // These are the power-service steps of StandByHandler.run(), in its order: modules off,
        // then the hardware watchdog off.
        handler.setConfiguredModules(false);
        handler.disableHardwareWatchdog();
        // setSleepMode blocks until the ignition is on, so it runs on its own thread.
        Thread asleep = new Thread() {
            public void run() {
                try {
                    sleep.setSleepMode(0);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
        asleep.start();
        asleep.join(1500);
        // Still alive after 1.5 s means the board did not wake while the ignition was off.
        assertTrue("asleep while the ignition is off", asleep.isAlive());
        // The sleep was entered exactly once, with mode 0.
        assertEquals(Collections.singletonList(0), sleep.modes);
        assertTrue(outputs(dir), outputs(dir).matches("(?s).*\"PWR_IO_ENA\": false.*"));
        String dialogue = new String(Files.readAllBytes(new File(dir, "pm.log").toPath()), StandardCharsets.US_ASCII);
        // The W command with zero arguments turns the coprocessor watchdog off, and '000 OK' is
        // the reply.
        assertTrue("coprocessor watchdog off", dialogue.contains("cmd 'W' 00 00 00 -> '000 OK'"));
        // Kept so that the later check shows the triggering resumed after the wake-up.
        int triggersAsleep = pm.triggers;

        Files.write(state.toPath(), "{\"ignition\": true}".getBytes(StandardCharsets.US_ASCII));
        asleep.join(5000);
        assertTrue("woken by the ignition", !asleep.isAlive());
        handler.setConfiguredModules(true);
        handler.enableWatchdog();
        assertTrue(outputs(dir), outputs(dir).matches("(?s).*\"PWR_IO_ENA\": true.*"));
        assertTrue("watchdog triggered again", pm.triggers > triggersAsleep);
    }

    /**
     * The coprocessor does not take the watchdog-off command (its line garbles it): StandByHandler.run() aborts the
     * standby after it has cut the IO supply, and the IO supply is on again.
     */
    @Test(timeout = 20000)
    public void watchdogNotOffAbortsStandbyWithTheSuppliesOnAgain() throws Exception {
        File dir = Files.createTempDirectory("standby").toFile();
        pm = new BoardPM(new BoardSleep(new File(dir, "wakeup"))) {
            public String sendCommand(char code, char arg1, char arg2, char arg3) throws PowerManagementException {
                return code == 'W' ? "502 checksum error" : super.sendCommand(code, arg1, arg2, arg3);
            }
        };
        Properties p = board(dir);
        // what else the standby thread works with: the channels (idle), the event queue and a backend taking all
        Field manager = InfomanMain.class.getDeclaredField("communicationManager");
        manager.setAccessible(true);
        // The proxy implements both interfaces. getSender returns the proxy itself, and every
        // other call returns null.
        manager.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {CommunicationManagerControl.class, CommunicationManagerSender.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return "getSender".equals(m.getName()) ? proxy : null;
                    }
                }));
        Main.eventSender = new EventSender() {
            public EventSenderListener getEventSenderListener() { return null; }
            public long getSendRetryInterval() { return 0; }
            public int getUnsuccessfulCounter() { return 0; }
            public int[] send(List events) { return new int[events.size()]; } // SUCCESFUL
            public void setEventSenderListener(EventSenderListener listener) { }
            public void notifyAboutChangedRouting() { }
        };
        // Stored events go to the temporary folder, not the configured event directory.
        EventStore.getSharedInstance().setEventDirectory(dir.getPath());
        EventStore.getSharedInstance().initialize();
        Main.eventQueue.init(p);
        Main.eventQueue.start();

        StandByHandler handler = new StandByHandler();
        handler.configure(p);
        // run() is called on the test thread. It returns once the failed watchdog-off aborts the
        // standby.
        handler.run();
        String dialogue = new String(Files.readAllBytes(new File(dir, "pm.log").toPath()), StandardCharsets.US_ASCII);
        // Both the cut and the supply being on again are checked, because the abort must come
        // after the cut.
        assertTrue(dialogue, dialogue.contains("cmd '0' 08 00 00 -> '000 OK'")); // IO supply cut
        assertTrue(outputs(dir), outputs(dir).matches("(?s).*\"PWR_IO_ENA\": true.*"));
    }

    /**
     * Starts the coprocessor stand-in on a pty in dir, the ignition off, and the power service pm on it; returns
     * the settings: standby with the IO supply cut, woken by the ignition.
     */
    private Properties board(File dir) throws Exception {
        File tty = new File(dir, "ttyPM");
        File state = new File(dir, "pm.state");
        // The ignition is off at the start, so a sleep waits until a test turns it on.
        Files.write(state.toPath(), "{\"ignition\": false}".getBytes(StandardCharsets.US_ASCII));
        coprocessor = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
                "EXEC:python3 stubs/board/dev/pm-coproc.py --state " + state + " --log " + dir + "/pm.log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // Wait up to 5 s for socat to create the pty link before it is configured as the device.
        for (int i = 0; i < 50 && !tty.exists(); i++) {
            Thread.sleep(100);
        }
        // BoardSleep reads this copy, so the stub tree itself is never touched.
        Files.copy(new File("stubs/board/root/sys/power/wakeup").toPath(), new File(dir, "wakeup").toPath());

        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/default-config.properties"));
        p.setProperty("phytecIO.power.device", tty.getPath());
        p.setProperty("powermanagement.standby.stateModel", "7");
        p.setProperty("powermanagement.standby.sleepingStateId", "2");
        p.setProperty("powermanagement.standby.wakeupSignals", "ignition enabled");
        p.setProperty("powermanagement.standby.io", "true");
        p.setProperty("powermanagement.standby.eventTransmissionWaitTime", "1000");
        p.setProperty("powermanagement.standby.blackboardItem", "STANDBY");

        pm.initService(p);
        // The standby steps find the power service under this name.
        InfomanIOUtil.getSharedInstance().setSericeImpl("infoman.service.power", pm);
        InfomanMain.watchdogTimerTask = new WatchdogTimerTask();
        InfomanMain.swWatchdogTask = new SWWatchdogTask();
        // A fresh blackboard is created for each test.
        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        return p;
    }

    private static String outputs(File dir) throws IOException {
        return new String(Files.readAllBytes(new File(dir, "pm.state.out").toPath()), StandardCharsets.US_ASCII);
    }

}
