package de.seldelia.util.control;

import java.io.PrintWriter;

/**
 * The command handler executes commands.
 */
public interface CommandHandler {

    /**
     * The command handler executes the command with given arguments
     * @param arguments the command arguments
     * @param out the writer the output is written to
     * @throws Exception if anything fails
     */
    public void execute(String[] arguments, PrintWriter out) throws Exception;
}
