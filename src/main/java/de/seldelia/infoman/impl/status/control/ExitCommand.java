/*
 * Shuts the process down after a delay. A background thread sleeps ten seconds, stops all status
 * servers, then stops all control sockets, and finally calls System.exit. The command replies at
 * once and then throws CloseConnectionException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.impl.status.StatusServer;
import de.seldelia.util.control.CloseConnectionException;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shutdown of the infoman.
 * With optional exit status.
 */
public class ExitCommand implements CommandHandler {

    private static final Log log =
	LogFactory.getLog(ExitCommand.class);

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
     *      java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter out)
    throws CloseConnectionException {
        // The exit status is -1 when no parameter is given. A non-numeric parameter throws
        // NumberFormatException before the shutdown thread is created.
        int tempCode = -1;
	if(parameters!=null && parameters.length>0) {
	    tempCode = Integer.parseInt(parameters[0]);
	}
        final int finalExitCode = tempCode;
	Runnable shutdownRunner = new Runnable() {
	    public void run() {
		try {
		    Thread.sleep(10000);
		    ExitCommand.log.debug("try to stop all status servers");

		    StatusServer.stopAll();
		    ExitCommand.log.debug("try to stop all control sockets");
		    InfomanMain.shutdownAllControlSockets();
		    ExitCommand.log.debug("shutdown infoman software");
		    System.exit(finalExitCode);
		} catch (Throwable e) {
		    ExitCommand.log.error("shutdownRunner", e);
		}
	    }
	};
	Thread thread = new Thread(shutdownRunner);
	thread.start();
	out.println("shutdown in 10 seconds...");
	// The exception is thrown on every call, after the message is printed and the shutdown thread
	// has started.
	throw new CloseConnectionException();
    }

}
