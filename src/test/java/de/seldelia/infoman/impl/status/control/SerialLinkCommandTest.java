/*
 * Replaces the shared exec service with one that runs "true" for every command except
 * linkStdOut.sh; each of those becomes a 60 s sleep kept in links. Two links are started, the
 * output of the starts is cleared, and stopAll is run. The test then checks the printed lines,
 * that the static link registry is empty, the number of processes, and that every process has
 * ended. tearDown puts a plain ExecService back into the shared instance.
 */
package de.seldelia.infoman.impl.status.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.io.Serial2SerialLink;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The console's <code>serialLink stopAll</code> stops every running link.
 */
public class SerialLinkCommandTest {

    /** The processes that link the ports; here a <code>sleep</code> stands for each <code>linkStdOut.sh</code>. */
    private final List links = new ArrayList();

    @After
    public void tearDown() {
        // The instance is shared, so later tests would otherwise still get the replacement
        // service.
        InfomanIOUtil.getSharedInstance().setSericeImpl("infoman.service.exec", new ExecService());
    }

    @Test(timeout = 20000)
    public void stopAllStopsEveryLink() throws Exception {
        InfomanIOUtil.getSharedInstance().setSericeImpl("infoman.service.exec", new ExecService() {
            public Process execute(String[] cmdarray, String[] envp, File dir) throws IOException {
                // cmdarray[0] is the program path; only the link script is turned into a
                // long-running process.
                if (!cmdarray[0].endsWith("linkStdOut.sh")) {
                    return super.execute(new String[] { "true" }, envp, dir); // port setup, killall
                }
                // 60 s outlasts the 20 s test timeout, so only stopAll can end these processes
                // before waitFor returns.
                Process link = super.execute(new String[] { "sleep", "60" }, envp, dir);
                links.add(link);
                return link;
            }
        });
        SerialLinkCommand command = new SerialLinkCommand();
        StringWriter out = new StringWriter();
        command.execute(new String[] { "start", "/dev/ttyA", "/dev/ttyB" }, new PrintWriter(out, true));
        command.execute(new String[] { "start", "/dev/ttyC", "/dev/ttyD" }, new PrintWriter(out, true));

        // Drops what the two starts printed, so the check sees only stopAll's lines.
        out.getBuffer().setLength(0);
        command.execute(new String[] { "stopAll" }, new PrintWriter(out, true));

        // '.' stands for any one port letter, so the two lines may come in either order.
        assertTrue(out.toString(), out.toString().matches("(?s)/dev/tty.-/dev/tty. stopped\\s+/dev/tty.-/dev/tty. stopped\\s*"));
        assertTrue(Serial2SerialLink.getAllLinkNames().isEmpty());
        // Two starts gave four script processes, two per link.
        assertEquals(4, links.size());
        for (int i = 0; i < links.size(); i++) {
            ((Process) links.get(i)).waitFor(); // returns once stopped; a link left running runs into the timeout
        }
    }
}
