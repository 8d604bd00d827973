package de.seldelia.util.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import de.seldelia.infoman.Main;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;

/**
 * The control console over its real socket, with the unit's command map form
 * (<code>controlsocket.cmd.N=word class</code>) and the blackboard command.
 */
public class ControlSocketTest {

    private static int port;

    /** A command that counts how many instances the socket made of it. */
    public static class InstanceCountingCommand implements CommandHandler {
        static int instances;

        public InstanceCountingCommand() {
            instances++;
        }

        public void execute(String[] arguments, PrintWriter out) {
            out.println("instances=" + instances);
        }
    }

    @BeforeClass
    public static void startControlSocket() throws Exception {
        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("controlsocket.port", Integer.toString(port));
        p.setProperty("controlsocket.cmd.0", "blackboard de.seldelia.infoman.impl.status.control.BlackboardCommand");
        p.setProperty("controlsocket.cmd.1", "count " + InstanceCountingCommand.class.getName());
        new ControlSocket().init(p);
    }

    @Test
    public void blackboardValueSetOnTheConsoleIsReadBack() throws Exception {
        try (Session s = new Session()) {
            s.waitFor("*** Infoman ControlSocket ***");
            s.send("blackboard set console.test Integer 42");
            s.send("blackboard get console.test");
            assertTrue(s.waitFor("item=console.test").endsWith("type=java.lang.Integer value=42"));
            assertEquals(Integer.valueOf(42), Main.blackboard.get("console.test"));
        }
    }

    @Test
    public void unknownWordAndMissingArgumentAnswerWithTheErrorAndTheSessionGoesOn() throws Exception {
        try (Session s = new Session()) {
            s.send("nosuchword");
            s.waitFor("unkown command 'nosuchword'");
            s.send("blackboard get");
            s.waitFor("parameters must have a length of two or more");
            s.send("blackboard get console.absent");
            assertTrue(s.waitFor("item=console.absent").endsWith("value=[null]"));
        }
    }

    @Test
    public void exitAndQuitEndTheSessionWhateverTheirCase() throws Exception {
        for (String word : new String[] {"exit", "QUIT"}) {
            try (Session s = new Session()) {
                s.send(word);
                s.waitFor("*** Infoman ControlSocket closed ***");
                String rest;
                while ((rest = s.in.readLine()) != null) {
                    assertEquals("", rest.trim());
                }
            }
        }
    }

    @Test
    public void oneHandlerPerWordIsSharedBySessions() throws Exception {
        try (Session first = new Session(); Session second = new Session()) {
            first.send("count");
            first.waitFor("instances=1");
            second.send("count");
            second.waitFor("instances=1");
        }
    }

    /** A client session on the control socket. */
    private static class Session implements AutoCloseable {
        final Socket socket = new Socket("127.0.0.1", port);
        final BufferedReader in;
        final PrintWriter out;

        Session() throws Exception {
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        void send(String line) {
            out.println(line);
        }

        String waitFor(String expected) throws Exception {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains(expected)) {
                    return line;
                }
            }
            throw new AssertionError("not answered: " + expected);
        }

        public void close() throws Exception {
            socket.close();
        }
    }
}
