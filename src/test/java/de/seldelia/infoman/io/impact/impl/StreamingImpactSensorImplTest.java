/*
 * Runs StreamingImpactSensorImpl against a sensor played by a daemon thread, over two piped
 * streams. The thread reads each command up to CR, drops its first and last character to form a
 * key, and writes back the next block queued under that key with answer. Tests queue answers and
 * then call the getters or setters. They also push unprompted lines through send and watch events
 * and problems arrive in the Listener's queues. The answers map and the device writer are used by
 * both the test thread and the device thread, so each is only touched under its own lock.
 */
package de.seldelia.infoman.io.impact.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.infoman.io.impact.ImpactSensorEvent;
import de.seldelia.infoman.io.impact.ImpactSensorListener;
import de.seldelia.infoman.io.impact.MotionSensorEvent;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorAliveTimeoutException;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorNoResponseException;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorUnexpectedResponseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sensor's serial dialogue as StreamingImpactSensorImpl reads it: the answers parsed, asynchronous lines kept
 * apart from answers, crash data with its checksums, and the paths of a missing, a blank and an unexpected answer
 * and of a sensor that falls silent. The sensor's side is scripted here: each command gets the lines queued for it.
 */
public class StreamingImpactSensorImplTest {

    /**
     * Created and initialised again in each setUp, started by each test, and stopped in tearDown.
     */
    private StreamingImpactSensorImpl impl;
    /**
     * The sensor's output. The device thread's replies and the test's own send calls both write
     * here, which is why send locks on it.
     */
    private Writer device;
    /** answers queued per command (without "<", ">" and CR); a command without one gets no answer */
    private final Map answers = new HashMap();
    /**
     * Ends when the command stream reports end of input or throws an IOException.
     */
    private Thread deviceThread;

    @Before
    public void setUp() throws Exception {
        // Two pipes with 64 KiB buffers. toImpl to implIn carries sensor lines to the
        // implementation, and implOut to fromImpl carries its commands back, so a whole answer
        // block can be written without waiting for the reader.
        PipedOutputStream toImpl = new PipedOutputStream();
        PipedInputStream implIn = new PipedInputStream(toImpl, 65536);
        PipedInputStream fromImpl = new PipedInputStream(65536);
        PipedOutputStream implOut = new PipedOutputStream(fromImpl);
        // Both directions use US-ASCII, so each character of a command or answer is one byte on
        // the pipe.
        device = new OutputStreamWriter(toImpl, "US-ASCII");
        final InputStreamReader commands = new InputStreamReader(fromImpl, "US-ASCII");
        impl = new StreamingImpactSensorImpl();
        // init must come before start. The implementation reads the sensor side through the
        // BufferedReader and writes commands through the PrintWriter.
        impl.init(new BufferedReader(new InputStreamReader(implIn, "US-ASCII")), new PrintWriter(implOut));
        deviceThread = new Thread() {
            public void run() {
                StringBuffer cmd = new StringBuffer();
                try {
                    for (int c; (c = commands.read()) != -1;) {
                        // Any character other than CR, a LF included, is added to the current
                        // command, so framing depends on commands ending in a bare CR.
                        if (c != '\r') {
                            cmd.append((char) c);
                            continue;
                        }
                        // Strips the angle brackets: "<SET-X:075>" becomes the key "SET-X:075".
                        String key = cmd.substring(1, cmd.length() - 1);
                        // Clears the buffer so the next command starts empty.
                        cmd.setLength(0);
                        List lines;
                        // The test thread may add to answers at the same moment through answer.
                        synchronized (answers) {
                            lines = (List) answers.get(key);
                        }
                        // A command with nothing queued gets no reply at all, and the
                        // implementation sees only silence; missingAndBlankAnswers relies on this.
                        if (lines != null && !lines.isEmpty()) {
                            send((String) lines.remove(0));
                        }
                    }
                } catch (IOException ex) {
                    // pipe closed: test over
                }
            }
        };
        // A daemon thread so a reader still blocked at the end cannot keep the JVM running.
        deviceThread.setDaemon(true);
        deviceThread.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the implementation before its input pipe is closed.
        impl.stop();
        device.close();
    }

    /**
     * Appends one block to the command's queue, creating the queue on first use. Repeated calls
     * for one command answer its successive sends in order, as the two SEND blocks of
     * crashDataBecomesAnImpactEvent show.
     */
    private void answer(String command, String lines) {
        synchronized (answers) {
            List queue = (List) answers.get(command);
            if (queue == null) {
                answers.put(command, queue = new LinkedList());
            }
            queue.add(lines);
        }
    }

    /**
     * Writes and flushes at once so the implementation's reader sees the lines immediately.
     */
    private void send(String lines) throws IOException {
        synchronized (device) {
            device.write(lines);
            device.flush();
        }
    }

    @Test(timeout = 10000)
    public void answersAreParsed() throws Exception {
        impl.start();
        // Each block must be queued before the call that sends its command, because the device
        // thread never retries a command it found unanswered.
        answer("GET-FW", "<FW:STREAMING_440500>\r\n");
        answer("GET+X", "<+X:250>\r\n");
        answer("GET-Y", "<-Y:080>\r\n");
        answer("GET-MR", "<MR:100>\r\n");
        answer("OFFSET", "<OFFSET-X:114>\r\n<OFFSET-Y:138>\r\n");
        answer("GET-AUTO", "<R:AUTO_OFF>\r\n");
        answer("GETALL", "<FW:STREAMING_440500>\r\n<MR:100>\r\n<-X:300>\r\n<+X:250>\r\n<-Y:080>\r\n<+Y:300>\r\n"
                + "<OFFSET-X:114>\r\n<OFFSET-Y:138>\r\n<R:CRASH_ON>\r\n<R:MSR_ON>\r\n<R:AUTO_OFF>\r\n<R:LED_ON>\r\n");
        answer("SET-X:075", "<R:-X_OK>\r\n");

        assertEquals("STREAMING_440500", impl.getFirmWare());
        assertEquals(250, impl.getPlusX());
        // The answer "080" is expected as 80, so leading zeros of a three-digit value are
        // accepted.
        assertEquals(80, impl.getMinusY());
        assertEquals(100, impl.getMeasureRate());
        // OFFSET is one command answered by two lines, X first and then Y, which become the two
        // array entries.
        assertArrayEquals(new int[] { 114, 138 }, impl.getOffset());
        assertFalse(impl.isAutoEnabled());
        impl.setMinusX(75); // sent as <SET-X:075>, answered <R:-X_OK>

        Map all = impl.getAll();
        // The GETALL block has 12 lines and the map has 12 entries, one per line. R: states map to
        // Booleans under the name without _ON/_OFF, e.g. R:CRASH_ON gives CRASH=TRUE.
        assertEquals(12, all.size());
        assertEquals("STREAMING_440500", all.get("FW"));
        // Numeric values come back as Integer and the firmware as a String.
        assertEquals(new Integer(100), all.get("MR"));
        assertEquals(new Integer(80), all.get("-Y"));
        assertEquals(new Integer(138), all.get("OFFSET-Y"));
        assertEquals(Boolean.TRUE, all.get("CRASH"));
        assertEquals(Boolean.FALSE, all.get("AUTO"));
    }

    @Test(timeout = 10000)
    public void asyncLinesAreNotTakenAsAnswers() throws Exception {
        impl.start();
        // The ALIVE line arrives first in the reply, yet the expected result is 250, so E: lines
        // must not be taken as the answer.
        answer("GET+X", "<E:ALIVE>\r\n<+X:250>\r\n");
        assertEquals(250, impl.getPlusX());
    }

    @Test(timeout = 10000)
    public void crashDataBecomesAnImpactEvent() throws Exception {
        // The listener is added before start so no event can be missed.
        Listener listener = new Listener();
        impl.addListener(listener);
        impl.start();
        // first transfer has a checksum error (X_143 for 398): asked again, then acknowledged
        answer("SEND", "<X_143:398>\r\n<X_0:512>\r\n<Y_150:150>\r\n<Y_118:118>\r\n<END>\r\n");
        // This block answers the SEND that the implementation repeats after the checksum error.
        answer("SEND", "<X_142:398>\r\n<X_0:512>\r\n<Y_150:150>\r\n<Y_118:118>\r\n<END>\r\n");
        answer("DATA_OK", "<R:DATA_OK>\r\n");
        // An unprompted crash notice; from it the implementation is expected to request the data
        // with SEND and acknowledge it with DATA_OK.
        send("<E:CRASH>\r\n");

        Object got = listener.events.poll(5, TimeUnit.SECONDS);
        // Expects one row per axis in the order received, X {398, 512} and Y {150, 118}; the
        // comparison relies on ImpactSensorEvent.equals.
        assertEquals(new ImpactSensorEvent(new int[][] { { 398, 512 }, { 150, 118 } }), got);
    }

    @Test(timeout = 10000)
    public void crashDataEndingWithTheChecksumEndTagIsTakenAtOnce() throws Exception {
        Listener listener = new Listener();
        impl.addListener(listener);
        impl.start();
        // Only one SEND block is queued, so a repeated request would go unanswered; the event must
        // come from this single transfer, which ends with the tag in place of <END>.
        answer("SEND", "<X_142:398>\r\n<Y_150:150>\r\n<END:(n>\r\n");
        answer("DATA_OK", "<R:DATA_OK>\r\n");
        send("<E:CRASH>\r\n");

        Object got = listener.events.poll(5, TimeUnit.SECONDS);
        assertEquals(new ImpactSensorEvent(new int[][] { { 398 }, { 150 } }), got);
    }

    @Test(timeout = 10000)
    public void missingAndBlankAnswers() throws Exception {
        impl.start();
        // no answer: the command fails after its timeout, the next command is answered
        long t0 = System.currentTimeMillis();
        try {
            impl.getFirmWare();
            fail("no answer, no firmware");
        } catch (IOException expected) {
            assertTrue(System.currentTimeMillis() - t0 < 3000);
        }
        // Queued after the failure to show that the implementation still answers later commands.
        answer("GET-MR", "<MR:100>\r\n");
        assertEquals(100, impl.getMeasureRate());

        // a blank line is no answer
        answer("CRASH_ON", "\r\n");
        try {
            impl.setSensorEnabled(true);
            fail("blank answer accepted");
        } catch (ImpactSensorNoResponseException expected) {
        }
    }

    @Test(timeout = 10000)
    public void unexpectedAnswers() throws Exception {
        impl.start();
        // The sensor acknowledges -X to a +X command; a reply naming the wrong parameter must be
        // rejected.
        answer("SET+X:250", "<R:-X_OK>\r\n");
        answer("GET-CRASH", "<R:LED_ON>\r\n");
        // "1OO" contains letters, not zeros, so parsing fails and the NumberFormatException must
        // be kept as the cause.
        answer("GET-MR", "<MR:1OO>\r\n");
        try {
            impl.setPlusX(250);
            fail("acknowledgement of -X taken for +X");
        } catch (ImpactSensorUnexpectedResponseException expected) {
        }
        try {
            impl.isCrashEnabled();
            fail("LED state taken for crash state");
        } catch (ImpactSensorUnexpectedResponseException expected) {
        }
        try {
            impl.getMeasureRate();
            fail("non-number taken as rate");
        } catch (ImpactSensorUnexpectedResponseException expected) {
            assertTrue(expected.getCause() instanceof NumberFormatException);
        }
    }

    @Test(timeout = 10000)
    public void silentSensorIsReported() throws Exception {
        Listener listener = new Listener();
        impl.addListener(listener);
        // The alive interval is set before start.
        impl.setAliveInterval(300);
        impl.start();
        // alive signals keep it quiet
        for (int i = 0; i < 8; i++) {
            send("<E:ALIVE>\r\n");
            Thread.sleep(100);
        }
        assertEquals(0, listener.problems.size());
        // then silence
        Object problem = listener.problems.poll(3, TimeUnit.SECONDS);
        assertTrue(String.valueOf(problem), problem instanceof ImpactSensorAliveTimeoutException);
    }

    /** Collects what the sensor reports. */
    static class Listener implements ImpactSensorListener {
        /**
         * Callbacks come from the implementation's threads, and these queues hand them to the test
         * thread. Each holds 10, and add throws IllegalStateException when full.
         */
        final BlockingQueue events = new ArrayBlockingQueue(10);
        final BlockingQueue problems = new ArrayBlockingQueue(10);

        public void impact(ImpactSensorEvent event) {
            events.add(event);
        }

        /**
         * Errors and connection problems share one queue, so silentSensorIsReported accepts the
         * timeout from either callback.
         */
        public void impactSensorError(Throwable ex) {
            problems.add(ex);
        }

        public void impactSensorConnectionProblem(Throwable ex) {
            problems.add(ex);
        }

        /**
         * Motion is not tested here and is dropped.
         */
        public void motion(MotionSensorEvent ev) {
        }
    }
}
