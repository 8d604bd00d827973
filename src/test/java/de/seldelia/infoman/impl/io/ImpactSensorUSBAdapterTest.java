/*
 * Runs a Python script behind socat on a pseudo-terminal linked into a temp folder and points
 * ImpactSensorUSBAdapter at that link. A crash is triggered by writing a command file that the
 * script reads. The blackboard.debug.event.0 entry makes BlackboardDebugEventHandler turn item
 * changes into events. The test then polls Main.eventQueue for the event that carries the crash
 * data. tearDown stops the adapter's sensor before it kills the socat process.
 */
package de.seldelia.infoman.impl.io;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.BlackboardDebugEventHandler;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * An impact at the impact sensor stand-in (stubs/board/dev/impact-sensor.py on a pty) goes through
 * ImpactSensorUSBAdapter/StreamingImpactSensorImpl (<E:CRASH>, <SEND>, <DATA_OK>) into the blackboard and from
 * there, as the run's settings wire it (blackboard.debug.event), into an event queued for the backend.
 */
public class ImpactSensorUSBAdapterTest {

    private Process sensor;
    private ImpactSensorUSBAdapter adapter;

    @After
    public void tearDown() throws Exception {
        if (adapter != null) {
            adapter.getImpactSensor().stop();
        }
        if (sensor != null) {
            sensor.destroy();
        }
    }

    @Test(timeout = 20000)
    public void impactBecomesAnEvent() throws Exception {
        File dir = Files.createTempDirectory("impact").toFile();
        File tty = new File(dir, "ttyImpact");
        // socat creates the pty in raw mode with echo off, links it at tty, runs the script on its
        // other end and logs to socat.log.
        sensor = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
                "EXEC:python3 stubs/board/dev/impact-sensor.py --dir " + dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // Waits up to 50 × 100 ms = 5 s for the link; if it never appears, the test goes on and
        // fails later.
        for (int i = 0; i < 50 && !tty.exists(); i++) {
            Thread.sleep(100);
        }

        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        EventStore.getSharedInstance().setEventDirectory(dir.getPath());
        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/default-config.properties"));
        p.setProperty("crashsensor", "true");
        p.setProperty("crashsensor.device", tty.getPath());
        p.setProperty("blackboard.debug.event.0", "wwt.unitId.main crashSensorEvent");
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(p), p);
        new BlackboardDebugEventHandler().init(p);
        adapter = new ImpactSensorUSBAdapter();
        adapter.init(p);

        // The pairs 398,-120 and 150,118 come back as rows 0,398,150 and 1,-120,118 of si2, so the
        // first pair holds the x values and the second the y values.
        Files.write(new File(dir, "impact.cmd").toPath(), "crash 398,-120 150,118\n".getBytes(StandardCharsets.US_ASCII));
        Properties event = null;
        // Polls for up to 100 × 100 ms = 10 s, each time over the first 1000 queued events; the
        // last match in a pass is kept.
        for (int i = 0; i < 100 && event == null; i++) {
            Thread.sleep(100);
            for (Iterator it = Main.eventQueue.getEvents(1000).iterator(); it.hasNext();) {
                Properties e = (Properties) it.next();
                // (the handler's first event, at its start, has the item's empty value: [null])
                if ("crashSensorEvent".equals(e.getProperty("si1")) && !"[null]".equals(e.getProperty("si2"))) {
                    event = e;
                }
            }
        }
        // Compares against null when nothing matched, so a missing event fails here with the
        // expected text shown rather than with a NullPointerException.
        assertEquals("#,x,y\n0,398,150\n1,-120,118", event == null ? null : event.getProperty("si2"));
        assertEquals("1", event.getProperty("u"));
    }
}
