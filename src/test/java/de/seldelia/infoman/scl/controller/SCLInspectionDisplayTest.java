/*
 * Runs a whole inspection end to end. socat creates a pseudo terminal at a fixed path and runs the
 * Python display script on its other end, and the controller is initialised with that path as its
 * display device. A background thread presses keys by writing them into a file the script reads,
 * while the test thread blocks in startSCLfill until the inspection is over. Afterwards the test
 * checks the script's log for the questions, the concern storage and its file for the answers, and
 * the captured events for an SCL event. tearDown undoes everything the test started, whichever
 * step failed.
 */
package de.seldelia.infoman.scl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;
import de.seldelia.infoman.scl.controller.demo.DefaultBlackboard;
import de.seldelia.infoman.scl.controller.demo.DummyEventQueueImpl;
import de.seldelia.infoman.scl.controller.demo.DummyRuleManager;
import de.seldelia.infoman.scl.controller.demo.ObservableBlackboardDecorator;
import de.seldelia.infoman.scl.model.SCLConcern;
import de.seldelia.infoman.scl.model.SCLQuestion;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;

/**
 * A driver answers the safety checklist with the keys of the M100 display stand-in
 * (stubs/board/dev/m100-display.py on a pty): SCLController draws each question there, stores the concerns and
 * sends the inspection as SCL event.
 */
public class SCLInspectionDisplayTest {

    /**
     * The socat process, the saved VM name and the controller are held in fields, so tearDown can
     * stop or restore whatever exists at the point a failure occurred.
     */
    private Process display;
    private String vmName;
    private SCLController controller;

    @After
    public void tearDown() throws Exception {
        // The controller is null when the test failed before creating it, and then there is
        // nothing of it to stop.
        if (controller != null) {
            // the controller has no stop: end its clock on the display and the display's reader
            Field timer = SCLController.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(controller)).cancel();
            ((M100SerialProtocol) controller.getM100()).stop();
        }
        // java.vm.name is JVM-wide, so it is set back for any later tests run in the same VM.
        if (vmName != null) {
            System.setProperty("java.vm.name", vmName);
        }
        if (display != null) {
            display.destroy();
        }
    }

    /**
     * The 20-second limit ends the test if a screen never appears or a key is lost; startSCLfill
     * would otherwise wait for a key indefinitely.
     */
    @Test(timeout = 20000)
    public void inspectionAnsweredAtTheDisplay() throws Exception {
        File dir = Files.createTempDirectory("scl").toFile();
        File tty = new File(dir, "m100");
        File keys = new File(dir, "keys");
        File screen = new File(dir, "screen");
        File log = new File(dir, "m100.log");
        // link gives the terminal a fixed path, and raw with echo=0 passes bytes through
        // unchanged. The script logs what it receives to log, writes the current screen to screen
        // and takes key presses from keys.
        display = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
                "EXEC:python3 stubs/board/dev/m100-display.py --log " + log + " --screen " + screen + " --keys " + keys)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // Waits up to 50 × 100 ms = 5 s for socat to create the link, then continues either way.
        for (int i = 0; i < 50 && !tty.exists(); i++) {
            Thread.sleep(100);
        }
        // The checklist file is copied into the same folder that SCLControllers.create later reads
        // it from.
        Files.copy(new File("stubs/board/dev/scl-checklist.properties").toPath(),
                new File(dir, "safetyChecklist").toPath());

        Properties p = new Properties();
        // The demo properties from the classpath are used unchanged, except that the display
        // device is pointed at the terminal.
        p.load(getClass().getResourceAsStream("/scl-demo.properties"));
        p.setProperty("scl.lcd.device", tty.getPath());
        // The shared event builder is initialised with an RTS endpoint built from the unit
        // configuration before the controller is set up.
        Properties unit = ConfigParserUtil.loadConfiguration(null);
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(unit), unit);
        // A synchronized list, so the queue's add and the test's reads need no further locking,
        // whichever thread the controller queues from.
        final List events = Collections.synchronizedList(new ArrayList());

        // the board's VM name: SerialSetupFactory opens the display with javax.comm (the stand-in: a port is a path)
        vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Mika");
        controller = SCLControllers.create(dir);
        controller.setUnitId(9977L);
        // The queue subclass keeps every queued event in the list, where the test looks for the
        // SCL event.
        controller.init(p, new ObservableBlackboardDecorator(new DefaultBlackboard()), new DummyEventQueueImpl() {
            public void add(Properties event) {
                events.add(event);
            }
        }, new DummyRuleManager());
        // Waiting for the first screen confirms that the script and the serial link are running
        // before any key is pressed.
        waitForScreen(screen, "Welcome");

        // F1 begins; F3: "Partly" on "Lights work?", F3: "No" on "Brakes OK?" (not usable); F6 clears the messages;
        // each key once its screen is shown and read (the inspection runs in this thread)
        final String[][] driver = {{"F1: begin", "F1"}, {"Lights work?", "F3"}, {"Brakes OK?", "F3"}, {"Vehicle not usable", "F6"}};
        // Keys are pressed from their own thread because startSCLfill occupies the test thread
        // until the inspection ends.
        Thread presses = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < driver.length; i++) {
                        waitForScreen(screen, driver[i][0]);
                        Thread.sleep(1000); // read, then pressed: a key before the unit waits for it is not taken
                        // A press is the key's name written into the keys file, and each write
                        // replaces the file's previous content.
                        Files.write(keys.toPath(), driver[i][1].getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (Throwable ignored) {
                    // the test's own assertions tell
                }
            }
        };
        // As a daemon, a thread still waiting for a screen does not keep the JVM alive after the
        // test.
        presses.setDaemon(true);
        presses.start();
        controller.startSCLfill(user("4711"), true);

        // ISO-8859-1 maps every byte to exactly one character, so any byte the unit sent can be
        // searched. A shown question appears in the log after a '|'.
        String shown = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(shown, shown.contains("|Lights work?"));
        assertTrue(shown, shown.contains("|Brakes OK?"));
        // F3 on question 101 stored response 1012, and F3 on question 102 stored response 1023.
        // Response 1023 marks the vehicle not usable, which the controller also reports.
        assertEquals(1012, controller.getSclConcernStorage().getConcern(question(101)).getSclResponseId());
        SCLConcern brakes = controller.getSclConcernStorage().getConcern(question(102));
        assertEquals(1023, brakes.getSclResponseId());
        assertFalse(brakes.isUsable());
        assertFalse(controller.isVehicleStillUseable());
        // The concern is also on disk, in properties form, under the concern's index.
        assertTrue(new String(Files.readAllBytes(new File(dir, "activeConcerns").toPath()), StandardCharsets.ISO_8859_1)
                .contains("scl.concern.1.rid=1023"));
        // After F6 the display shows the closing instruction, so the inspection ran to its end.
        waitForScreen(screen, "Park it in a safe place");

        Properties sent = null;
        // Keeps the last event whose internal.uri is sclEvent; other queued events are skipped.
        for (int i = 0; i < events.size(); i++) {
            Properties e = (Properties) events.get(i);
            if ("sclEvent".equals(e.getProperty("internal.uri"))) {
                sent = e;
            }
        }
        assertNotNull("no SCL event in " + events, sent);
        Properties inspection = new Properties();
        // The binary payload is properties text, which is loaded back to check the inspection's
        // fields.
        inspection.load(new ByteArrayInputStream(BinaryEventPayload.getBinaryPayload(sent).getPayload()));
        assertEquals("scl_inspection", inspection.getProperty("scl.action"));
        assertEquals("4711", inspection.getProperty("scl.inspectionUser"));
        // 7 is the checklist id, and 4711 is the user passed to startSCLfill.
        assertEquals("7", inspection.getProperty("scl.id"));
    }

    /**
     * A question with only its id set, which is all these concern lookups use.
     */
    private static SCLQuestion question(int id) {
        SCLQuestion q = new SCLQuestion();
        q.setId(id);
        return q;
    }

    /**
     * Polls the screen file every 100 ms, for up to 100 × 100 ms = 10 s, before failing with the
     * text it waited for.
     */
    private static void waitForScreen(File screen, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (screen.exists() && new String(Files.readAllBytes(screen.toPath()), StandardCharsets.ISO_8859_1).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the display does not show '" + text + "'");
    }

    private static InfomanUser user(final String id) {
        return new InfomanUser() {
            public String getId() {
                return id;
            }

            public Set getPermissions() {
                return Collections.EMPTY_SET;
            }

            public boolean hasPermission(String permission) {
                return false;
            }
        };
    }
}
