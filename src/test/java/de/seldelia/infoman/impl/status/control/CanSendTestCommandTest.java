/*
 * Each test works the same way. It points the "can" plugin at a new temporary bus folder and
 * starts it through the shared plugin manager, with java.vm.name switched so the native library is
 * used. It runs CanSendTestCommand with hex arguments and polls the folder's tx file, where each
 * frame appears as an "id#data" line, then sends stop. tearDown closes the plugin's bus, restores
 * the property and removes the folder. The plugin manager is a static shared by every test in the
 * JVM, so each test sets its blackboard and configuration again.
 */
package de.seldelia.infoman.impl.status.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The console's <code>canSendTest</code> puts its message on the "can" plugin's bus (the stand-in bus folder's
 * tx file) again and again until <code>canSendTest stop</code>;
 * a wrong argument meanwhile leaves it unchanged.
 */
public class CanSendTestCommandTest {

    /**
     * Read when the test instance is built, so tearDown can put back the value later tests in the
     * same JVM expect.
     */
    private final String vmName = System.getProperty("java.vm.name");
    /**
     * Set by each test; tearDown deletes it.
     */
    private File bus;

    @After
    public void tearDown() throws Exception {
        ((CAN4LinuxInfomanPlugin) InfomanMain.getPluginManager().getPlugin("can")).getCanBus().close();
        // Restored after the bus is closed; any later test that creates a bus loads its backend
        // from this property.
        System.setProperty("java.vm.name", vmName);
        File[] files = bus.listFiles(); // File.delete: opening the FIFO rx would block
        // listFiles returns null if the folder cannot be listed; the loop then does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        // The folder comes last, since File.delete does not remove a folder that still has files.
        bus.delete();
    }

    /**
     * Returns the whole tx content, or "" while no frame has yet created the file.
     */
    private String sent() throws Exception {
        File tx = new File(bus, "tx");
        return tx.exists() ? new String(Files.readAllBytes(tx.toPath()), StandardCharsets.US_ASCII) : "";
    }

    @Test(timeout = 20000)
    public void messageIsSentUntilStop() throws Exception {
        System.setProperty("java.vm.name", "Mika"); // the board's VM: CANBus loads the native library
        bus = Files.createTempDirectory("can-bus").toFile();
        Properties config = new Properties();
        config.setProperty("can", "true");
        config.setProperty("can.device", bus.getPath());
        config.setProperty("can.readEnabled.timeout", "-1");
        config.setProperty("can.error.reinit", "false");
        // The blackboard is set before init, which starts the "can" plugin because can=true.
        InfomanMain.getPluginManager().setBlackboard(new ObservableBlackboardDecorator(new DefaultBlackboard()));
        InfomanMain.getPluginManager().init(config);

        CanSendTestCommand command = new CanSendTestCommand();
        PrintWriter out = new PrintWriter(new StringWriter());
        // Id 0x123 with one data byte 0x11 appears in tx as the line "123#11".
        command.execute(new String[] { "0x123", "0x11" }, out);
        try {
            // "1G2" is not hex. The NumberFormatException is tolerated, and the final match shows
            // the running message was kept.
            command.execute(new String[] { "0x1G2", "0x33" }, out); // a wrong argument changes nothing
        } catch (NumberFormatException expected) {
        }
        // split drops the trailing empty string, so "123#11\n" gives 1 element and two lines give
        // 2; "" also gives 1.
        while (sent().split("\n").length < 2) {
            Thread.sleep(100);
        }
        command.execute(new String[] { "stop" }, out);
        // The 200 ms let a frame already in flight land before the snapshot; the 1.5 s after it
        // show whether sending has really ended.
        Thread.sleep(200);
        String stopped = sent();
        Thread.sleep(1500);

        assertEquals(stopped, sent());
        // The whole content must repeat "123#11\n" at least twice, so no frame from the refused
        // arguments is there.
        assertTrue(stopped, stopped.matches("(123#11\n){2,}"));
    }

    @Test(timeout = 20000)
    public void everyDataByteIsSent() throws Exception {
        System.setProperty("java.vm.name", "Mika");
        bus = Files.createTempDirectory("can-bus").toFile();
        Properties config = new Properties();
        config.setProperty("can", "true");
        config.setProperty("can.device", bus.getPath());
        config.setProperty("can.readEnabled.timeout", "-1");
        config.setProperty("can.error.reinit", "false");
        InfomanMain.getPluginManager().setBlackboard(new ObservableBlackboardDecorator(new DefaultBlackboard()));
        InfomanMain.getPluginManager().init(config);

        CanSendTestCommand command = new CanSendTestCommand();
        PrintWriter out = new PrintWriter(new StringWriter());
        command.execute(new String[] { "0x123", "0x11", "0x22", "0x33" }, out);
        // Waits until at least one complete line is in tx.
        while (sent().indexOf('\n') < 0) {
            Thread.sleep(100);
        }
        command.execute(new String[] { "stop" }, out);

        // All three data bytes appear in order after the '#', so none of them is dropped.
        assertEquals("123#112233", sent().split("\n")[0]);
    }
}
