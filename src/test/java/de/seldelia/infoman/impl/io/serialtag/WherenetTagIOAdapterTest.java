/*
 * Starts socat to link a pseudo-terminal to a Python reader script that logs every exchange, and
 * points the adapter at that terminal. It then hands one position to the handler, which sends it
 * through the adapter. Finally it reads the script's log and checks for four things: the
 * acknowledged init command, the order of commands, the script's decoded reading of the packet,
 * and the acknowledged DataL packet. The socat process is kept in a field so tearDown can end it.
 */
package de.seldelia.infoman.impl.io.serialtag;

import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.handler.wwt.serialtag.PositionSerialTagEventHandler;
import de.seldelia.infoman.handler.wwt.serialtag.format.Wherenet24730FormatTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * A position on the blackboard goes through PositionSerialTagEventHandler and WherenetTagIOAdapter to the
 * tag stand-in (stubs/board/dev/wherenet-reader.py on a pty) as a DataL packet, after the adapter's start
 * dialogue (io.24730.init commands, Config?).
 */
public class WherenetTagIOAdapterTest {

    /**
     * Held in a field, not a local, so tearDown still ends socat when the test fails or hits its
     * timeout.
     */
    private Process tag;

    @After
    public void tearDown() {
        // Stays null when the test fails before the process has started.
        if (tag != null) {
            tag.destroy();
        }
    }

    @Test(timeout = 20000)
    public void positionReachesTheTagAsDataL() throws Exception {
        File dir = Files.createTempDirectory("wherenet").toFile();
        File tty = new File(dir, "ttyTag");
        File log = new File(dir, "wherenet.log");
        // socat creates the pseudo-terminal and a symlink to it at tty; the script gets its log
        // and control paths in the same temporary folder. Output and errors are merged into
        // socat.log.
        tag = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
                "EXEC:python3 stubs/board/dev/wherenet-reader.py --log " + log + " --control " + new File(dir, "wherenet.cmd"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // Waits at most 50 × 100 ms = 5 s for socat to create the link, then goes on whether or
        // not it exists.
        for (int i = 0; i < 50 && !tty.exists(); i++) {
            Thread.sleep(100);
        }
        Properties p = new Properties();
        // Starts from the shipped defaults, so only the device path and one init command differ
        // from a normal setup.
        p.load(getClass().getResourceAsStream("/default-config.properties"));
        p.setProperty("io.24730.device", tty.getPath());
        // The log check looks for the reply to this init command.
        p.setProperty("io.24730.init.0", "BInt 7");
        WherenetTagIOAdapter adapter = new WherenetTagIOAdapter();
        adapter.init(p);
        PositionSerialTagEventHandler handler = new PositionSerialTagEventHandler();
        // The handler sends through this adapter, which has already run its start dialogue in
        // init.
        handler.setIoAdapter(adapter);
        handler.init(p);

        handler.blackboardItemChanged("currentPosition",
                Wherenet24730FormatTest.position(Wherenet24730FormatTest.LAT_48_07, Wherenet24730FormatTest.LON_11_31, 'A'));
        // The log is read once, with no waiting, so the asserts hold only if the whole exchange
        // was written before blackboardItemChanged returned.
        String text = new String(Files.readAllBytes(log.toPath()), "US-ASCII");
        // The script logs CR and LF as the two characters backslash-r and backslash-n, so the Java
        // text doubles each backslash.
        assertTrue(text, text.indexOf("<- 'BInt 7' -> '\\r\\nACK\\r\\n>'") >= 0);
        // Checks the order: the init command is sent directly before DBlk.
        assertTrue(text, text.indexOf("BInt 7\\r\\nDBlk") >= 0);
        assertTrue(text, text.indexOf("blink type3 opcode=0x60 quality=1 tag=F7DA lat_frac=0.116666 lon_frac=0.519500") >= 0);
        assertTrue(text, text.indexOf("<- 'DataL 60F7DA2F07ED4C01C7BAAA' -> '\\r\\nACK\\r\\n>'") >= 0);
    }
}
