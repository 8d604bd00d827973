/*
 * Starts the unit with bash stubs/board/run.sh in the working directory and reads its merged
 * stdout and stderr up to the line "setup done". It then connects to the control socket on local
 * port 9999, checks the banner, asks the blackboard for InfomanBootTime and expects an item of
 * type java.util.Date. Finally it sends "exit 3" and expects the process to end with exit value 3
 * within 60 seconds. The finally block destroys the process on every path.
 */
package de.seldelia.infoman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the unit as the README's run command does (stubs/board/run.sh, the stand-in board) and checks
 * that it reaches "setup done", answers on its control socket and ends with the code it is told.
 */
public class InfomanStartTest {

    private static final int CONTROL_PORT = 9999;

    @Test(timeout = 180000)
    public void unitStartsOnTheStandInBoardAndAnswersOnItsControlSocket() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "stubs/board/run.sh");
        pb.directory(new File(System.getProperty("user.dir")));
        pb.redirectErrorStream(true);
        // run.sh itself runs on this machine: its PATH without the board's programs that the tests put first
        String boardBin = new File("stubs/board/bin").getAbsolutePath() + File.pathSeparator;
        // The board's bin directory is removed only where it appears followed by the path
        // separator, which is the form built on the line above.
        pb.environment().put("PATH", pb.environment().get("PATH").replace(boardBin, ""));
        // BOARD_STATE is removed so the child process does not inherit it.
        pb.environment().remove("BOARD_STATE");
        Process unit = pb.start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(unit.getInputStream()));
            StringBuilder seen = new StringBuilder();
            String line;
            // The loop ends at "setup done" or at end of stream. In the second case line is null,
            // and the assertion message shows everything the unit printed.
            while ((line = out.readLine()) != null && !line.equals("setup done")) {
                seen.append(line).append('\n');
            }
            assertEquals("unit output:\n" + seen, "setup done", line);
            // Once setup is done, nothing else reads the unit's output. This thread keeps reading
            // it so the unit is never blocked on a full pipe, and as a daemon thread it does not
            // keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // keep the unit's output flowing
                    }
                } catch (Exception ignored) {
                    // unit ended
                }
            });
            drain.setDaemon(true);
            drain.start();

            try (Socket s = new Socket("127.0.0.1", CONTROL_PORT)) {
                // The 20-second timeout makes a silent socket fail the read instead of hanging
                // until the test timeout.
                s.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter cmd = new PrintWriter(s.getOutputStream(), true);
                assertTrue(readUntil(in, "*** Infoman ControlSocket ***").length() > 0);
                cmd.println("blackboard get InfomanBootTime");
                assertTrue(readUntil(in, "item=InfomanBootTime type=java.util.Date").length() > 0);
                cmd.println("exit 3");
            }
            assertTrue("unit did not end", unit.waitFor(60, TimeUnit.SECONDS));
            assertEquals(3, unit.exitValue());
        } finally {
            unit.destroy();
        }
    }

    /**
     * It skips lines until one contains the expected text. If the stream ends first, it throws an
     * AssertionError naming the text.
     */
    private static String readUntil(BufferedReader in, String expected) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.contains(expected)) {
                return line;
            }
        }
        throw new AssertionError("not answered: " + expected);
    }
}
