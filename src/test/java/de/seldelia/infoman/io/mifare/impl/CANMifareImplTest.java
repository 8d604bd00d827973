package de.seldelia.infoman.io.mifare.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.mifare.MifareAdapterListener;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Mifare card reader on the stand-in CAN bus (stubs/board/dev/mifare-reader-can.py on the bus folder of the
 * "can" JNI stand-in): a card presented there reaches CANMifareImpl's listeners and is confirmed on the bus.
 */
public class CANMifareImplTest {

    /**
     * Saved so tearDown gives later tests their own VM name back.
     */
    private final String vmName = System.getProperty("java.vm.name");
    /**
     * A Vector, because the listener adds from the reader's thread while the test thread polls.
     */
    private final Vector cards = new Vector();
    private CAN4LinuxInfomanPlugin plugin;
    private CANMifareImpl mifare;
    private Process reader;
    private File dir;
    private File bus;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.vm.name", "Mika"); // the board's VM: CANBus loads the native library
        dir = Files.createTempDirectory("mifare-can").toFile();
        bus = new File(dir, "can");
        bus.mkdir();
        Properties config = new Properties();
        config.setProperty("can.device", bus.getPath());
        config.setProperty("can.readEnabled.timeout", "-1");
        config.setProperty("can.error.reinit", "false");
        plugin = new CAN4LinuxInfomanPlugin();
        plugin.setBlackboard(new ObservableBlackboardDecorator(new DefaultBlackboard()));
        plugin.init(config);
        // The node's base 0x080 must match the base given to CANMifareImpl. The confirmation 0x09A
        // is base + 0x1A and the LED frames 0x08F are base + 0x0F.
        reader = new ProcessBuilder("python3", "stubs/board/dev/mifare-reader-can.py", bus.getPath(), "--base", "0x080",
                "--log", new File(dir, "mifare-can.log").getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "node.out")).start();
        mifare = new CANMifareImpl(new Properties(), plugin.getCanBus(), 0x080);
        // ASCII conversion over bytes 0 to 8 makes the card number the eight characters written to
        // the card file.
        mifare.setConvertASCII(true);
        mifare.setConvertOffset(0);
        mifare.setConvertEndIndex(8);
        mifare.addListener(new MifareAdapterListener() {
            public void mifareAlive() {
            }

            public void mifareDebug(String msg) {
            }

            public void mifareError(Throwable ex) {
            }

            public void mifareTagInTheField(String serialNumber) {
                cards.add(serialNumber);
            }
        });
        mifare.start();
        Thread.sleep(500); // the node follows tx and reads its card file from now on
    }

    @After
    public void tearDown() throws Exception {
        if (reader != null) {
            reader.destroy();
        }
        if (mifare != null) {
            mifare.stop();
        }
        if (plugin != null) {
            plugin.getCanBus().close();
        }
        System.setProperty("java.vm.name", vmName);
        File[] files = bus.listFiles(); // File.delete: opening the FIFO rx would block
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        bus.delete();
    }

    /**
     * The whole bus file is read on each call, so a search finds every frame sent so far.
     */
    private String tx() throws Exception {
        return new String(Files.readAllBytes(new File(bus, "tx").toPath()), StandardCharsets.US_ASCII);
    }

    @Test(timeout = 15000)
    public void presentedCardIsReportedAndConfirmed() throws Exception {
        Files.write(new File(dir, "mifare-can.card").toPath(), "12345678\n".getBytes(StandardCharsets.US_ASCII));
        // Polls for up to 100 × 50 ms = 5 s, well within the 15 s timeout.
        for (int i = 0; i < 100 && cards.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[12345678]", cards.toString());
        // The confirmation gets another 40 × 50 ms = 2 s.
        for (int i = 0; i < 40 && tx().indexOf("09A#00") < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(tx(), tx().indexOf("09A#00") >= 0); // base + 0x1A: card number confirmed
    }

    @Test(timeout = 15000)
    public void cardNotOfDigitsIsIgnoredWithASCIIConversion() throws Exception {
        // The lines are presented in order: ABCDEFGH is not digits and is dropped, so only
        // 87654321 is reported.
        Files.write(new File(dir, "mifare-can.card").toPath(), "ABCDEFGH\n87654321\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 100 && cards.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[87654321]", cards.toString());
    }

    @Test(timeout = 15000)
    public void ledSetIsAcknowledgedByTheReader() throws Exception {
        mifare.setGreenLED(1); // throws when the answer on base + 0x0E does not show the state
        assertTrue(tx(), tx().indexOf("08F#0101") >= 0);
    }

    /** both LEDs set at once stay so: the reader's next heartbeats (1 s) show them and nothing sets them back */
    @Test(timeout = 15000)
    public void ledsSetTogetherAreNotSetBackByTheHeartbeat() throws Exception {
        mifare.setLED(1, 2, 1, 2);
        // 2.5 s covers at least two heartbeats at 1 s.
        Thread.sleep(2500);
        // The first and last index are equal only when "08F#01" occurs exactly once.
        assertEquals(tx(), tx().indexOf("08F#01"), tx().lastIndexOf("08F#01")); // one LED set: ours
    }
}
