/*
 * Drives InfomanCANIOImpl against a Python script acting as the IO board on a CAN bus kept as a
 * folder, where frames are text lines such as "218#00010000000000" written to its rx file. setUp
 * fakes the VM name, maps in1, in2, c1 and out2 to blackboard items and starts the board script.
 * It then gets the adapter at base id 0x200 and starts it on the already opened bus. Tests either
 * let the script act on a command file, write frames straight into rx, or read the script's
 * canio.out. tearDown closes the bus before stopping the adapter, restores the VM name and deletes
 * the bus folder.
 */
package de.seldelia.infoman.impl.io.canio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The IO board on the stand-in CAN bus (stubs/board/dev/canio-board.py on the bus folder of the "can" JNI
 * stand-in): its inputs reach the blackboard through InfomanCANIOImpl, a blackboard output becomes its
 * set-outputs frame.
 */
public class InfomanCANIOImplTest {

    /**
     * Read when the test instance is built, before setUp changes it, so tearDown can restore the
     * real name.
     */
    private final String vmName = System.getProperty("java.vm.name");
    private CAN4LinuxInfomanPlugin plugin;
    private Process board;
    private File dir;
    private File bus;
    private InfomanCANIO io;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.vm.name", "Mika"); // the board's VM: CANBus loads the native library
        dir = Files.createTempDirectory("canio").toFile();
        bus = new File(dir, "can");
        bus.mkdir();
        Properties config = new Properties();
        config.setProperty("can.device", bus.getPath());
        config.setProperty("can.readEnabled.timeout", "-1");
        config.setProperty("can.error.reinit", "false");
        config.setProperty("can.io.mapping.0", "item=canio.in1 name=in1");
        config.setProperty("can.io.mapping.1", "item=canio.in2 name=in2");
        config.setProperty("can.io.mapping.2", "item=canio.c1 name=c1");
        config.setProperty("can.io.mapping.3", "item=canio.out2 name=out2");
        Main.blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        plugin = new CAN4LinuxInfomanPlugin();
        plugin.setBlackboard(Main.blackboard);
        plugin.init(config);
        // Output of the script goes to node.out; --heartbeat 0 is what leaves the adapter without
        // heartbeats in silentBoardIsReported.
        board = new ProcessBuilder("python3", "stubs/board/dev/canio-board.py", bus.getPath(), "--heartbeat", "0",
                "--log", new File(dir, "canio.log").getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "node.out")).start();
        // Frame ids in the tests are offsets from this base: 0x200 + 24 = 0x218 and 0x200 + 25 =
        // 0x219.
        io = InfomanCANIOUtil.getCANAdapter(plugin.getCanBus(), 0x200, config);
        io.start(); // on the open bus: closes, sets its filters and listeners, opens again
    }

    @After
    public void tearDown() throws Exception {
        if (board != null) {
            board.destroy();
        }
        if (plugin != null) {
            plugin.getCanBus().close();
        }
        if (io != null) {
            io.stop(); // on the closed bus: its filters and heartbeat timeout go
        }
        System.setProperty("java.vm.name", vmName);
        File[] files = bus.listFiles(); // File.delete: opening the FIFO rx would block
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        bus.delete();
    }

    /**
     * Polls every 50 ms for up to 5 s, then returns the item's current value either way, so the
     * caller's assertEquals shows the actual value on timeout.
     */
    private Object await(String item, Object expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(Main.blackboard.get(item)); i++) {
            Thread.sleep(50);
        }
        return Main.blackboard.get(item);
    }

    @Test(timeout = 15000)
    public void inputOfTheBoardReachesTheBlackboard() throws Exception {
        Thread.sleep(500); // the node follows tx and reads its control file from now on
        Files.write(new File(dir, "canio.cmd").toPath(), "in1 1\n".getBytes(StandardCharsets.US_ASCII));

        assertEquals(new Integer(1), await("canio.in1", new Integer(1)));
        // Read without polling: in2 has to be 0 by the time in1 shows 1.
        assertEquals(new Integer(0), Main.blackboard.get("canio.in2"));
    }

    @Test(timeout = 15000)
    public void inputsOfTheHeartbeatReachTheBlackboard() throws Exception {
        // Opened and closed for each frame, so every write delivers exactly one line.
        FileOutputStream rx = new FileOutputStream(new File(bus, "rx"));
        try {
            rx.write("218#00010000000000\n".getBytes("US-ASCII")); // base + 24: in1 set, ai1 = ai2 = 0
        } finally {
            rx.close();
        }
        assertEquals(new Integer(1), await("canio.in1", new Integer(1)));
        assertEquals(new Integer(0), Main.blackboard.get("canio.in2"));
    }

    @Test(timeout = 15000)
    public void counterOfTheHeartbeatIsTwoBytes() throws Exception {
        FileOutputStream rx = new FileOutputStream(new File(bus, "rx"));
        try {
            rx.write("219#012C0000\n".getBytes("US-ASCII")); // base + 25: c1 = 0x012C, c2 = 0
        } finally {
            rx.close();
        }
        // The two counter bytes 01 2C are read big-endian: 1 × 256 + 44 = 300.
        assertEquals(new Integer(300), await("canio.c1", new Integer(300)));
    }

    @Test(timeout = 15000)
    public void outputOnTheBlackboardSetsTheBoardsOutput() throws Exception {
        // Same half-second wait as in the input test before the board is driven.
        Thread.sleep(500);
        Main.blackboard.put("canio.out2", Boolean.TRUE);

        File outputs = new File(dir, "canio.out");
        String state = "";
        // Re-reads canio.out every 50 ms for up to 5 s; readAllBytes throws if the script has not
        // created the file.
        for (int i = 0; i < 100 && state.indexOf("out2=1") < 0; i++) {
            Thread.sleep(50);
            state = new String(Files.readAllBytes(outputs.toPath()), StandardCharsets.US_ASCII);
        }
        // The whole file is compared, so only out2 may be set and the other three outputs must
        // stay 0.
        assertEquals("out1=0\nout2=1\nout3=0\nout4=0\n", state);
    }

    @Test(timeout = 20000)
    public void silentBoardIsReported() throws Exception {
        // add throws IllegalStateException once the ten slots are full.
        final BlockingQueue errors = new ArrayBlockingQueue(10);
        io.addListener(new InfomanCANIOListener() {
            public void infomanCANIOError(Throwable ex) {
                errors.add(ex);
            }

            public void infomanCANIOConnectionProblem(Throwable ex) {
                errors.add(ex);
            }
        });
        // the board of setUp sends no heartbeats
        Object error = errors.poll(15, TimeUnit.SECONDS);
        // poll returns null after 15 s without an error; the message then reads "null" and
        // instanceof is false.
        assertTrue(String.valueOf(error), error instanceof InfomanCANIOAliveTimeoutException);
    }
}
