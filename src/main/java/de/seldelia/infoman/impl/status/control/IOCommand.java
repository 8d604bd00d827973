/*
 * Handles LED and digital-output control commands by dispatching on the first parameter,
 * case-insensitively, to the shared InfomanIOUtil implementation. "LED <address> <value>" parses
 * both parts inline and switches that LED. "OUT <output> <value>" goes through setDigitalOutput,
 * which checks the argument count and reads the output and value with the protected parsers, so
 * subclasses can change how they are read. Any other first word raises IllegalArgumentException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

public class IOCommand implements CommandHandler
{
    /**
     * Optional prefix on the output argument, so "out3" and "3" name the same output.
     */
    protected static final String OUTPUT_PREFIX = "out";

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter printWriter) throws Exception
    {
        if (parameters[0].equalsIgnoreCase("LED"))
        {
            int address = Integer.parseInt(parameters[1]);
            boolean value = ConfigParserUtil.parseBoolean(parameters[2]);
            InfomanIOUtil.getSharedInstance().getInfomanIOImpl().getLEDControl().setLED(address, value);
        }
        else if (parameters[0].equalsIgnoreCase("OUT"))
        {
            setDigitalOutput(parameters);
        }
        else
        {
            throw new IllegalArgumentException("unkown command");
        }
    }

    /**
     * Parses a string, which represents a boolean value.
     * @param booleanStr The string.
     * @return The boolean value represented by the string.
     */
    protected boolean parseBooleanValue(String booleanStr)
    {
        // Null input yields false. The string is trimmed, then "1" and "0" are handled here, and
        // only other strings reach ConfigParserUtil.
        boolean retVal = false;
        if (booleanStr != null)
        {
            booleanStr = booleanStr.trim();
            if (booleanStr.equals("1"))
            {
                retVal = true;
            }
            else if (booleanStr.equals("0"))
            {
                retVal = false;
            }
            else
            {
                retVal = ConfigParserUtil.parseBoolean(booleanStr);
            }
        }
        return retVal;
    }

    // Parses the output number, with or without a leading "out" prefix.
    protected int parseDigitalOutput(String readOUTStr)
    {
        String number;
        if (readOUTStr.toLowerCase().startsWith(OUTPUT_PREFIX))
        {
            // The prefix check is made on a lower-cased copy, but the prefix length is cut from
            // the original, so "OUT12" gives "12" and then 12.
            number = readOUTStr.substring(OUTPUT_PREFIX.length());
        }
        else
        {
            number = readOUTStr;
        }
        return Integer.parseInt(number);
    }

    protected void setDigitalOutput(String[] parameters) throws Exception
    {

        // Accepts exactly three parameters: the OUT keyword, the output and the value.
        if (parameters.length >= 3 && parameters.length <=3)
        {
            int address = parseDigitalOutput(parameters[1]);

            boolean value = parseBooleanValue(parameters[2]);
            InfomanIOUtil.getSharedInstance().getInfomanIOImpl().setDigitalOutput(address, value);
        }
        else
        {
            throw new IllegalArgumentException("Illegal number of arguments. Format: OUT [digital output] [value]");
        }
    }

}
