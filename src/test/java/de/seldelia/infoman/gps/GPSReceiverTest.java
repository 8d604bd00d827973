/*
 * Runs the shared GPSReceiver on one end of a pty pair made by socat while the test writes NMEA
 * sentences to the other end. A listener puts every GPSPositionEvent into a blocking queue, which
 * @Before empties and the tests poll with deadlines. The receiver, its speed and distance triggers
 * and the listener are set up once for the class and removed again after the last test. The tests
 * share the receiver, its trigger state and the sentence time counter, so they run in name order:
 * a_, b_, c_.
 */
package de.seldelia.infoman.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.gps.records.RMC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The GPS receiver on a pty (socat) fed with NMEA sentences, through the stand-in of the board's gps
 * library (stubs/native/gps.c): position records and events, checksums, and the triggers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GPSReceiverTest {

    private static Process socat;
    private static OutputStream feed;
    private static GPSReceiver receiver;
    /**
     * Filled on the receiver's thread and read on the test thread, hence a thread-safe queue.
     */
    private static final BlockingQueue<GPSPositionEvent> events = new LinkedBlockingQueue<GPSPositionEvent>();
    private static final GPSPositionListener collector = new GPSPositionListener() {
        public void gpsPositionEvent(GPSPositionEvent event) {
            events.add(event);
        }
    };
    /**
     * Seconds field of the sentence times; advances by one each cycle and wraps at 60.
     */
    private static int second;

    @BeforeClass
    public static void openReceiverOnPty() throws Exception {
        File dir = new File("target/gps-test");
        dir.mkdirs();
        File unit = new File(dir, "unit"), user = new File(dir, "user");
        // Deletes stale links, so the wait loop below only sees links made by this socat.
        unit.delete();
        user.delete();
        // Two raw pty ends with echo off, reachable under fixed link paths; bytes written to one
        // end come out of the other.
        socat = new ProcessBuilder("socat", "PTY,link=" + unit.getAbsolutePath() + ",raw,echo=0",
                "PTY,link=" + user.getAbsolutePath() + ",raw,echo=0").start();
        // Waits at most 50 × 100 ms = 5 s for both links to appear.
        for (int i = 0; i < 50 && !(unit.exists() && user.exists()); i++) {
            Thread.sleep(100);
        }
        feed = new FileOutputStream(user);
        receiver = GPSReceiver.getSharedInstance();
        receiver.setRS232(unit.getAbsolutePath());
        // One speed trigger (index 0 in b_) and a distance trigger registered under key 0f, the
        // key removeDistanceTrigger gets at the end.
        receiver.addSpeedTrigger(5.0f);
        receiver.addDistanceTrigger(0f, 100f);
        receiver.addGPSPositionListener(collector);
        // Opened last, after port, triggers and listener are set, so no early sentence is missed.
        receiver.open();
    }

    @AfterClass
    public static void closeReceiver() throws Exception {
        receiver.removeGPSPositionListener(collector);
        receiver.removeSpeedTrigger(5.0f);
        receiver.removeDistanceTrigger(0f);
        receiver.disabledTimeTrigger();
        receiver.close();
        feed.close();
        socat.destroy();
    }

    @Before
    public void forgetEvents() {
        events.clear();
    }

    /** the sentence with its checksum */
    static String nmea(String body) {
        // The checksum is the XOR of every character between '$' and '*'.
        int cs = 0;
        for (int i = 0; i < body.length(); i++) {
            cs ^= body.charAt(i);
        }
        // OR-ing in 0x100 and dropping the first digit pads to two hex digits: cs 0x0A gives
        // "10a", then "0A".
        return "$" + body + "*" + Integer.toHexString(0x100 | cs).substring(1).toUpperCase();
    }

    static void send(String line) throws IOException {
        // Each sentence ends in CRLF; the flush pushes it into the pty at once.
        feed.write((line + "\r\n").getBytes("US-ASCII"));
        feed.flush();
    }

    /** one GGA/GSA/RMC cycle at 48 07.000 N, lonMinutes E (minutes of 11 degrees), speed in knots */
    static void cycle(double lonMinutes, double knots) throws IOException {
        // Gives hhmmss.ss at 12:00, e.g. second 7 becomes "120007.00".
        String t = "1200" + (second < 10 ? "0" : "") + second + ".00";
        second = (second + 1) % 60;
        // %06.3f pads the minutes to mm.mmm, so 31.0 becomes "01131.000"; Locale.ROOT keeps the
        // decimal point a dot.
        String lon = "011" + String.format(java.util.Locale.ROOT, "%06.3f", lonMinutes);
        send(nmea("GPGGA," + t + ",4807.000,N," + lon + ",E,1,08,1.0,520.0,M,47.0,M,,"));
        send(nmea("GPGSA,A,3,04,05,09,12,17,24,25,29,,,,,1.8,1.0,1.5"));
        // All three sentences share the time; only RMC carries the speed.
        send(nmea("GPRMC," + t + ",A,4807.000,N," + lon + ",E," + knots + ",90.0,101226,,,A"));
    }

    static GPSPositionEvent awaitType(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        GPSPositionEvent e;
        // Skips events of other types; once the 5 s deadline has passed, poll returns null and the
        // loop ends in the AssertionError.
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e.getType() == type) {
                return e;
            }
        }
        throw new AssertionError("no event of type " + type);
    }

    @Test
    public void a_positionEventsCarryTheFedPositionAndBadChecksumsAreDropped() throws Exception {
        cycle(31.0, 0.0);
        GPSPositionEvent valid = awaitType(GPSPositionEvent.TYPE_RMC_VALID_NOTIFICATION);
        assertTrue(valid.isTrusted());
        RMC rmc = (RMC) valid.getNMEARecord(NMEARecord.RMC);
        // 48°07' is 2887 minutes at 60000 milli arc seconds each: 173220000.
        assertEquals((48 * 60 + 7) * 60000, rmc.getLatitude().getRadMilliseconds());
        // 11°31' is 691 minutes: 41460000.
        assertEquals((11 * 60 + 31) * 60000, rmc.getLongitude().getRadMilliseconds());
        assertNotNull(valid.getNMEARecord(NMEARecord.GGA));

        ExecutorService ex = Executors.newSingleThreadExecutor();
        // getRecord runs on another thread, and the sleep lets it start waiting before the two
        // sentences below are sent.
        Future<NMEARecord> next = ex.submit(new Callable<NMEARecord>() {
            public NMEARecord call() throws Exception {
                return receiver.getRecord(NMEARecord.RMC);
            }
        });
        Thread.sleep(300);
        String good = nmea("GPRMC,120100.00,A,4807.000,N,01131.005,E,0.0,90.0,101226,,,A");
        String bad = nmea("GPRMC,120100.00,A,4807.000,N,01131.900,E,0.0,90.0,101226,,,A");
        // Replaces the checksum with 00 or 01, whichever differs from the right one, so this
        // sentence must be dropped.
        bad = bad.substring(0, bad.length() - 2) + (bad.endsWith("00") ? "01" : "00");
        send(bad);
        send(good);
        // The first RMC returned is the good one, identical to what was sent minus CRLF: the bad
        // sentence never reached the receiver as a record.
        assertEquals(good, next.get(5, TimeUnit.SECONDS).getRecord());
        ex.shutdown();
    }

    @Test
    public void b_speedAndDistanceTriggersFireOnTheirCrossings() throws Exception {
        double lon = 31.0;
        cycle(lon, 0.0);
        List<GPSPositionEvent> distance = new ArrayList<GPSPositionEvent>();
        GPSPositionEvent raising = null;
        for (int i = 1; i <= 10; i++) { // 10 knots, 0.01' (12.4 m) a step: 124 m
            cycle(lon += 0.01, 10.0);
        }
        long end = System.currentTimeMillis() + 3000;
        GPSPositionEvent e;
        // Drains everything that comes within 3 s, keeping the last speed trigger and each
        // distance trigger.
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e.getType() == GPSPositionEvent.TYPE_SPEED_TRIGGER) {
                raising = e;
            } else if (e.getType() == GPSPositionEvent.TYPE_DISTANCE_TRIGGER) {
                distance.add(e);
            }
        }
        assertNotNull("speed trigger above 5 m/s", raising);
        assertTrue(raising.isTriggerSpeedRaisingEdge());
        assertEquals(0, raising.getTriggerSpeedIndex());
        assertEquals("one distance trigger at 100 m", 1, distance.size());
        // The test requires at least 9000 as the tracked distance.
        assertTrue(distance.get(0).getTrackedDistance() >= 9000);

        cycle(lon, 2.0); // 1 m/s: below the speed trigger
        GPSPositionEvent falling = awaitType(GPSPositionEvent.TYPE_SPEED_TRIGGER);
        assertTrue(!falling.isTriggerSpeedRaisingEdge());
    }

    @Test
    public void c_timeTriggerFiresAfterItsSecondsAndNotBefore() throws Exception {
        // Set to 2 here and switched off at the end, so later tests get no time triggers.
        receiver.setTimeTrigger(2);
        cycle(31.5, 0.0);
        Thread.sleep(2100);
        // After the 2.1 s pause, only events from the next cycle count.
        events.clear();
        cycle(31.5, 0.0);
        awaitType(GPSPositionEvent.TYPE_TIME_TRIGGER);
        // Within 500 ms of the last trigger, another cycle must not fire one again.
        cycle(31.5, 0.0);
        Thread.sleep(500);
        for (GPSPositionEvent e : events) {
            assertTrue("no second time trigger within 2 s", e.getType() != GPSPositionEvent.TYPE_TIME_TRIGGER);
        }
        receiver.disabledTimeTrigger();
    }
}
