package de.seldelia.util.control.impl;

import de.seldelia.util.control.CommandHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a command session.
 *
 * <ol>
 * <li>responsibility:<br>
 *    Handles the command session and creates command handler.
 * </ol>
 */
public class DefaultCommandSession extends Thread {

    protected BufferedReader in;
    protected PrintWriter out;
    final CommandHandlerCache commandHandlerCache;
    final Socket clientSocket;
    private final Log log;


    /**
     * Creates a default command session instance
     * @param socket the socket to be used
     * @param factory the command handler cache to be used
     */
    public DefaultCommandSession(Socket socket, CommandHandlerCache factory) {
        this(LogFactory.getLog(DefaultCommandSession.class), socket, factory);
    }

    /**
     * Creates a default command session instance
     * @param log the log to be used
     * @param socket the socket to be used
     * @param factory the command handler cache to be used
     */
    public DefaultCommandSession(Log log, Socket socket, CommandHandlerCache factory) {
        this.log = log;
        clientSocket = socket;
        commandHandlerCache = factory;
        // Daemon threads do not keep the JVM alive while sessions are open.
        setDaemon(true);
        log.debug("instance created");
    }
        /** executes the control socket session. */
    @Override
    public void run() {
        try {
            // Auto-flush sends each println to the client at once.
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            //greeting
            String inputLine;
            boolean stop = false;
            beginSession();
            while (stop == false) {
                beforeAcceptingCommand();
                inputLine = in.readLine();
                if (log.isTraceEnabled()) { log.trace("input: '" + inputLine + "'"); }
                // A null line means the client closed its side. The exit check sees the untrimmed
                // line, so surrounding spaces stop it from matching.
                if (inputLine == null || isExitCommand(inputLine)) {
                    stop = true;
                } else {
                    // Splitting on whitespace drops empty tokens, so a blank or all-space line
                    // gives an empty array and is skipped without a reply.
                    String[] parameters = StringUtils.split(inputLine.trim());
                    if (parameters.length > 0 && parameters[0].equals("") == false) {
                        // The first token names the command and the rest become its arguments:
                        // "stop now" gives command "stop" with arguments ["now"]; a single token
                        // gives an empty array.
                        String params[] = new String[parameters.length-1];
                        System.arraycopy(parameters, 1, params, 0, params.length);
                        try {
                            CommandHandler commandHandler = commandHandlerCache.get(parameters[0]);
                            commandHandler.execute(params, out);
                        } catch (Exception ex) {
                            // Anything thrown by the lookup or the handler goes to the client as a
                            // stack trace, and the session keeps reading.
                            ex.printStackTrace(out);
                        }
                    }
                }
            }
            // Runs only when the loop ends normally, not after an IOException.
            endSession();
        } catch (IOException ex) {
            log.error("runs into", ex);
        } finally {
            if (out != null) {
                out.close();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                log.error("runs into", ex);
            }
            try {
                clientSocket.close();
            } catch (IOException ex) {
                log.error("runs into", ex);
            }
        }
    }

    /** Called before input stream accepts commands. */
    protected void beforeAcceptingCommand() { }

    /** Called on the very beginning of the session. */
    protected void beginSession() {  }

    /** Called at the very end of the session. */
    protected void endSession() {  }

    /**
     * Returns true if the given input is either exit or quit.
     * @return true if exit or quit
     */
    protected boolean isExitCommand(String inputCommand) {
        return inputCommand.equalsIgnoreCase("exit") ||
                inputCommand.equalsIgnoreCase("quit");
    }
}
