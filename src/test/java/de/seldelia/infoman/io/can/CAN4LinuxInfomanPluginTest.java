/*
 * Each test points the plugin at a new temporary folder as its CAN device, with java.vm.name
 * switched so the native library is used, and gives it one mapping. The test then writes frames as
 * "id#hexdata" lines into the folder's rx FIFO and polls the blackboard for up to 5 s. tearDown
 * closes the plugin's bus, restores the property and deletes the folder.
 */
package de.seldelia.infoman.io.can;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * A frame on the stand-in CAN bus (the "can" JNI stand-in, stubs/native/can.c: the bus folder's rx FIFO)
 * reaches the blackboard through the plugin's mapping; a frame of an unmapped id leaves it unchanged.
 */
public class CAN4LinuxInfomanPluginTest {

    /**
     * Read when the test instance is built, so tearDown can restore it for later tests in the JVM.
     */
    private final String vmName = System.getProperty("java.vm.name");
    private CAN4LinuxInfomanPlugin plugin;
    private File bus;

    @After
    public void tearDown() throws Exception {
        // plugin is null when a test fails before creating it.
        if (plugin != null) {
            plugin.getCanBus().close();
        }
        System.setProperty("java.vm.name", vmName);
        // File.delete: commons-io's delete opens the FIFO rx and would block
        File[] files = bus.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        bus.delete();
    }

    @Test
    public void mappedFrameReachesTheBlackboard() throws Exception {
        System.setProperty("java.vm.name", "Mika"); // the board's VM: CANBus loads the native library
        bus = Files.createTempDirectory("can-bus").toFile();
        Properties config = new Properties();
        config.setProperty("can.device", bus.getPath());
        config.setProperty("can.readEnabled.timeout", "-1");
        config.setProperty("can.error.reinit", "false");
        // Data 2C01FF0000000000 read little-endian is 0x0000000000FF012C; masking with 0xFFFF
        // leaves 0x012C = 300, so the FF in the third byte is cut off.
        config.setProperty("can.mapping.0", "id=0x6E5 item=can.speed mask=000000000000FFFF type=Integer");
        ObservableBlackboard blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        plugin = new CAN4LinuxInfomanPlugin();
        plugin.setBlackboard(blackboard);
        plugin.init(config);

        // rx is a FIFO, so opening it for writing blocks until the bus side has it open for
        // reading.
        FileOutputStream rx = new FileOutputStream(new File(bus, "rx"));
        try {
            // The 0x7FF frame has no mapping; only the 0x6E5 frame should change the blackboard.
            rx.write("7FF#2C01000000000000\n6E5#2C01FF0000000000\n".getBytes("US-ASCII"));
        } finally {
            rx.close();
        }
        // Waits at most 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && blackboard.get("can.speed") == null; i++) {
            Thread.sleep(50);
        }

        assertEquals(new Integer(300), blackboard.get("can.speed"));
        assertEquals(1, blackboard.getItems().size()); // the unmapped 0x7FF left nothing
    }

    @Test
    public void formattedMappingTakesAFrameShorterThanEightBytes() throws Exception {
        System.setProperty("java.vm.name", "Mika");
        bus = Files.createTempDirectory("can-bus").toFile();
        Properties config = new Properties();
        config.setProperty("can.device", bus.getPath());
        config.setProperty("can.readEnabled.timeout", "-1");
        config.setProperty("can.error.reinit", "false");
        // A two-byte mask with a format, unlike the eight-byte mask with type=Integer above.
        config.setProperty("can.mapping.0", "id=0x3A0 item=can.rpm mask=FFFF format=BigEndianInteger");
        ObservableBlackboard blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        plugin = new CAN4LinuxInfomanPlugin();
        plugin.setBlackboard(blackboard);
        plugin.init(config);

        FileOutputStream rx = new FileOutputStream(new File(bus, "rx"));
        try {
            rx.write("3A0#0102\n".getBytes("US-ASCII"));
        } finally {
            rx.close();
        }
        for (int i = 0; i < 100 && blackboard.get("can.rpm") == null; i++) {
            Thread.sleep(50);
        }

        // 01 02 read big-endian gives 0x0102 = 258; a two-byte frame is taken even though it is
        // shorter than eight bytes.
        assertEquals(new Integer(0x0102), blackboard.get("can.rpm"));
    }
}
