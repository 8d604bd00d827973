/*
 * Runs a card login and logoff end to end. socat opens a pseudo-terminal whose other side runs the
 * Python reader script, which is given the card file as its --card argument. MifareUSBAdapter
 * reads that terminal, and AuthenticationHandler logs in on mifareTagInField and out on
 * test.logoff, keeping the user on the shared blackboard. The test writes the access list and
 * settings, initialises the event builder, then the handler, then the adapter. It presents a card
 * by writing its number, polls auth.currentUser, then puts the logoff item and polls until the
 * user is gone.
 */
package de.seldelia.infoman.handler;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.mifare.MifareUSBAdapter;
import de.seldelia.infoman.user.ACLImpl;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * A driver presents a card at the Mifare reader stand-in (stubs/board/dev/mifare-reader.py on a pty): the card
 * number goes through MifareUSBAdapter/StreamingMifareImpl to the AuthenticationHandler, which logs the driver
 * in when the access list has the number; the logoff input logs the driver out again.
 */
public class AuthenticationCardLoginTest {

    /**
     * Kept in fields so that tearDown can end them even when an assertion fails partway.
     */
    private Process reader;
    private MifareUSBAdapter adapter;

    /**
     * Either field is still null when the test fails before it was assigned. The adapter is
     * stopped before its terminal's process is destroyed.
     */
    @After
    public void tearDown() {
        if (adapter != null) {
            adapter.stop();
        }
        if (reader != null) {
            reader.destroy();
        }
    }

    @Test(timeout = 20000)
    public void cardOnTheAccessListLogsInUntilLogoff() throws Exception {
        File dir = Files.createTempDirectory("mifare").toFile();
        File tty = new File(dir, "ttyMifare");
        File card = new File(dir, "mifare.card");
        // socat creates the pseudo-terminal and links it at tty; that path is then given to the
        // adapter as mifare.device.
        reader = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
                "EXEC:python3 stubs/board/dev/mifare-reader.py --log " + dir + "/mifare.log --card " + card)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // Waits at most 50 × 100 ms = 5 s for socat's link to appear.
        for (int i = 0; i < 50 && !tty.exists(); i++) {
            Thread.sleep(100);
        }

        // A fresh blackboard, so no user from an earlier test is already there.
        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        File aclFile = new File(dir, "infomanACL");
        // Two access-list entries; only 1234567, the first, is presented below.
        Files.write(aclFile.toPath(), "1234567\n7654321 {forklift}\n".getBytes(StandardCharsets.US_ASCII));
        ((ACLImpl) ACLImpl.getSharedInstance()).setAclFilePath(aclFile.getPath());

        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/default-config.properties"));
        p.setProperty("mifare", "true");
        p.setProperty("mifare.device", tty.getPath());
        p.setProperty("auth", "true");
        p.setProperty("auth.authorization", "true");
        p.setProperty("auth.event.login", "true");
        // The login follows the reader's tag item; the logout follows an item that only this test
        // puts.
        p.setProperty("auth.src.login", "mifareTagInField");
        p.setProperty("auth.src.logout", "test.logoff");

        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(p), p);
        AuthenticationHandler handler = new AuthenticationHandler();
        handler.init(p);
        // switchOnUSBHub is emptied, so init only opens the configured device.
        adapter = new MifareUSBAdapter() {
            protected void switchOnUSBHub() {
                // the USB hub's power is the power-management coprocessor's, not needed here
            }
        };
        adapter.init(p);

        Files.write(card.toPath(), "1234567\n".getBytes(StandardCharsets.US_ASCII));
        InfomanUser user = null;
        // Polls up to 100 × 100 ms = 10 s for the handler to publish the user.
        for (int i = 0; i < 100 && user == null; i++) {
            Thread.sleep(100);
            user = (InfomanUser) Main.blackboard.get("auth.currentUser");
        }
        // The null check turns a missing login into an assertion failure instead of a
        // NullPointerException.
        assertEquals("1234567", user == null ? null : user.getId());
        assertEquals(Boolean.TRUE, Main.blackboard.get("auth.authenticated"));

        // nothing observes auth.authenticated here: the logout's runner removes the user all the same
        Main.blackboard.put("test.logoff", Boolean.TRUE);
        // Polls up to 5 s for the user to be removed.
        for (int i = 0; i < 50 && Main.blackboard.get("auth.currentUser") != null; i++) {
            Thread.sleep(100);
        }
        assertEquals(Boolean.FALSE, Main.blackboard.get("auth.authenticated"));
        assertEquals(null, Main.blackboard.get("auth.currentUser"));
    }
}
