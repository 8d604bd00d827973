package de.seldelia.infoman.impl.status.control;

import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

/**
 * Exits the program with a exit code.
 * <p>
 * syntax: exit $param1
 * </p><p>
 * ($param1) := the exit code, default = -1
 * </p>
 */
public class ExitCommand
	implements CommandHandler {

    /**
     * Creates a new instance of this class.
     */
	public ExitCommand() {
	}

    /**
     * Execute this command.
     * @param parameters The command line parameters.
     * @param out The ouput stream.
     */
	public void execute(String[] parameters, PrintWriter out) {
		int exitCode = -1;

		// get the exit code as param
		if (parameters != null && parameters.length > 0) {
			exitCode = Integer.parseInt(parameters[0]);
		}
		
    	System.exit(exitCode);
    }
}
