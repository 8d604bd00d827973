/*
 * Starts the wpa_supplicant executable from stubs/board/bin as a child process in a temporary
 * board folder. The folder holds net.json with the eth1 address, a config with the control
 * directory and one SSID, and a radio state file. ControlInterfaceImpl is opened on that control
 * directory and status is polled until wpa_state is COMPLETED. Setting the radio file to out of
 * range must then bring a CTRL-EVENT-DISCONNECTED message through the listener and leave the state
 * at SCANNING. tearDown closes the interface before destroying and reaping the process.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceListener;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WiFi link through wpa_supplicant's control socket (the board's JNI client, stubs/native/wpactrl.c) against
 * the stand-in wpa_supplicant (stubs/board/bin/wpa_supplicant): the channel's view of the association (STATUS,
 * as WifiChannel.isConnected reads it) and the events it follows when the access point goes.
 */
public class ControlInterfaceImplTest {

    /**
     * A new root folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process supplicant;

    private ControlInterfaceImpl ctrl;

    @After
    public void tearDown() throws Exception {
        // Both fields are set inside the test itself, so either can still be null if it failed
        // early.
        if (ctrl != null) {
            ctrl.close();
        }
        if (supplicant != null) {
            supplicant.destroy();
            // Waits for the process to end so that no supplicant outlives the test.
            supplicant.waitFor();
        }
    }

    @Test
    public void associatesAndReportsTheLossOfTheAccessPoint() throws Exception {
        File board = tmp.getRoot();
        File state = new File(board, "state");
        File ctrlDir = new File(board, "wpa_supplicant");
        state.mkdirs();
        // eth1's address here is the one status must later report as ip_address.
        FileUtils.writeStringToFile(new File(state, "net.json"),
            "{\"eth1\": {\"present\": true, \"up\": true, \"addr\": \"10.10.0.20\", \"mask\": \"255.255.255.0\","
                + " \"hwaddr\": \"00:19:88:20:00:01\", \"wireless\": {}}}");
        File conf = new File(board, "wpa_supplicant.conf");
        // ctrl_interface names ctrlDir; the same path with a trailing "/" is passed to
        // ControlInterfaceImpl.
        FileUtils.writeStringToFile(conf, "ctrl_interface=" + ctrlDir + "\nnetwork={\n\tssid=\"infoman\"\n}\n");
        File radio = new File(board, "dev/wpa.state");
        radio.getParentFile().mkdirs();
        // Starts in range; rewritten to false below to take the access point away.
        FileUtils.writeStringToFile(radio, "{\"in_range\": true}");

        ProcessBuilder pb = new ProcessBuilder(new String[] {new File("stubs/board/bin/wpa_supplicant").getAbsolutePath(),
            "-i", "eth1", "-c", conf.getPath()});
        // BOARD_STATE tells the process which folder holds net.json.
        pb.environment().put("BOARD_STATE", state.getPath());
        pb.redirectErrorStream(true);
        // stdout and stderr go merged into a file, so the process never blocks on an unread pipe.
        pb.redirectOutput(new File(board, "wpa_supplicant.out"));
        supplicant = pb.start();

        // the native library is loaded on the board's VM only
        String vmName = System.getProperty("java.vm.name");
        // The VM name is changed only around the constructor and restored in finally even if the
        // constructor throws.
        System.setProperty("java.vm.name", "Mika");
        try {
            ctrl = new ControlInterfaceImpl(ctrlDir.getPath() + "/", "eth1", 10000);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
        // Errors and events both arrive as strings, so the wait below can search their text alike.
        final BlockingQueue events = new LinkedBlockingQueue();
        ctrl.addListener(new ControlInterfaceListener() {
            public void wpaSupplicantError(ControlInterfaceException ex) {
                events.add(ex.toString());
            }

            public void wpaSupplicantEvent(ControlInterfaceEvent event) {
                events.add(event.getMessage());
            }
        });

        Properties status = null;
        long end = System.currentTimeMillis() + 5000;
        // Polls every 200 ms for up to 5 s. The assertion after the loop is needed because the
        // loop also ends at the deadline.
        do {
            Thread.sleep(200);
            status = ctrl.status();
        } while (!"COMPLETED".equals(status.getProperty("wpa_state")) && System.currentTimeMillis() < end);
        assertEquals("COMPLETED", status.getProperty("wpa_state"));
        assertEquals("infoman", status.getProperty("ssid"));
        assertEquals("10.10.0.20", status.getProperty("ip_address"));

        // the access point goes out of range
        FileUtils.writeStringToFile(radio, "{\"in_range\": false}");
        String event;
        do {
            // Skips other events. Each poll waits up to 5 s, and the loop ends on a disconnect
            // message or on a 5 s gap with no event.
            event = (String) events.poll(5, TimeUnit.SECONDS);
        } while (event != null && event.indexOf("CTRL-EVENT-DISCONNECTED") < 0);
        assertTrue("disconnect event", event != null);
        // After the disconnect the supplicant is expected to be looking for the network again.
        assertEquals("SCANNING", ctrl.status().getProperty("wpa_state"));
    }
}
