/*
 * Serves one client connection on its own thread by reading lines from the socket, taking the
 * first whitespace-separated token as the command name and passing the remaining tokens, along
 * with the socket writer, to the handler that the shared CommandHandlerCache returns. The hooks
 * beginSession, beforeAcceptingCommand and endSession run only after the writer is open. The
 * session ends on end of stream, on exit or quit, or on a CloseConnectionException, and the
 * finally block then closes the writer, the reader and the socket.
 */
package de.seldelia.util.control.impl;

import de.seldelia.util.control.CloseConnectionException;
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
 * Default command session
 */
public class DefaultCommandSession extends Thread {

    protected BufferedReader in;

    protected PrintWriter out;

    final CommandHandlerCache commandHandlerCache;

    final Socket clientSocket;

    private final Log log;

    /**
     * @param clientSocket
     * @param commandHandlerCache
     */
    public DefaultCommandSession(Socket clientSocket, CommandHandlerCache commandHandlerCache) {
	this(LogFactory.getLog(DefaultCommandSession.class), clientSocket, commandHandlerCache);
    }

    public DefaultCommandSession(Log log, Socket clientSocket, CommandHandlerCache commandHandlerCache) {
	super();
	this.log = log;
	this.clientSocket = clientSocket;
	this.commandHandlerCache = commandHandlerCache;
	// A daemon session does not keep the JVM alive.
	setDaemon(true);
	log.debug("instance created");
    }

    public void run() {
	try {
	    // Autoflush sends each println to the client at once.
	    out = new PrintWriter(clientSocket.getOutputStream(), true);
	    in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
	    boolean stop = false;
	    beginSession();
	    while (!stop) {
		beforeAcceptingCommand();
		String inputLine = in.readLine();
		if (log.isTraceEnabled()) {
		    log.trace("input: '" + inputLine + "'");
		}
		// Null means the client closed its stream; the exit check uses the untrimmed line, so "
		// exit" is run as a command.
		if (inputLine == null || isExitCommand(inputLine)) {
		    stop = true;
		    continue;
		}
		// For example, "status -v now" gives parameters [status, -v, now] and params [-v, now]; a
		// blank line gives an empty array and is skipped.
		String[] parameters = StringUtils.split(inputLine.trim());// aka command parts
		if (parameters.length > 0 && !parameters[0].equals("")) {
		    String[] params = new String[parameters.length - 1];
		    System.arraycopy(parameters, 1, params, 0, params.length);
		    try {
			CommandHandler commandHandler = commandHandlerCache.get(parameters[0]);
			commandHandler.execute(params, out);
		    }
		    catch (CloseConnectionException ex) {
			// The loop ends here, and endSession still runs.
			stop = true;
		    }
		    catch (Exception ex) {
			// Other failures, such as an unknown command name, are reported to the client and the
			// session carries on.
			ex.printStackTrace(out);
		    }
		}
	    }
	    endSession();
	}
	catch (IOException ex) {
	    log.error("runs into", ex);
	}
	finally {
	    if (out != null) {
		out.close();
	    }
	    try {
		if (in != null) {
		    in.close();
		}
	    }
	    catch (IOException ex) {
		log.error("runs into", ex);
	    }
	    try {
		clientSocket.close();
	    }
	    catch (IOException ex) {
		log.error("runs into", ex);
	    }
	}
    }

    protected void beforeAcceptingCommand() {
    }

    protected void beginSession() {
    }

    protected void endSession() {
    }

    protected boolean isExitCommand(String inputLine) {
	return inputLine.equalsIgnoreCase("exit") || inputLine.equalsIgnoreCase("quit");
    }
}
