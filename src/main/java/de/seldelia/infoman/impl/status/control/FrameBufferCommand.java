/*
 * Handles the "set sleepMode <value>" control command by parsing the value with ConfigParserUtil
 * and passing it to the shared FrameBufferUtil instance; any other first parameter returns without
 * output or error.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.phytec.pm.FrameBufferUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrameBufferCommand implements CommandHandler
{
    private static final Log log = LogFactory.getLog(FrameBufferCommand.class);

    public void execute(String[] parameters, PrintWriter writer) throws Exception
    {
        if (parameters == null)
            throw new IllegalArgumentException("parameters cannot be null");

        if (parameters.length < 1)
            throw new IllegalArgumentException("parameters must have a length of one or more");

        // Both keywords match case-insensitively, so "SET SLEEPMODE true" takes this branch, with
        // parameters[2] holding the value.
        if (parameters[0].equalsIgnoreCase("set") && parameters[1].equalsIgnoreCase("sleepMode"))
        {
            FrameBufferUtil util = FrameBufferUtil.getSharedInstance();
            boolean value = ConfigParserUtil.parseBoolean(parameters[2]);
            util.setSleepMode(value);
        }
    }
}
