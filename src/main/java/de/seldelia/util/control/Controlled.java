package de.seldelia.util.control;

import java.io.PrintWriter;

/**
 * This Interface handles the connection to the Command Chooser.
 *
 * @see de.seldelia.util.control.CommandChooser
 * @see de.seldelia.util.control.CommandChooserServer
 */
public interface Controlled {
	/**
	 * The implementing class knows how to execute its own command.
	 *
	 * @param parameters which attributes for the command are passed onto the executor
	 * @param out        where the results are printed to
	 */
	public void execute(String parameters[], PrintWriter out) throws Exception;
}
