/*
 * Reads or sets the power state of a named module through the PowerManagement service. The service
 * is fetched lazily from InfomanIOUtil under the key "infoman.service.power" and kept in a field.
 * "get <module>" prints the boolean state. "set <module> <value> [<value>]" applies one or two
 * parsed values in turn and prints a "Module <name> <value>" line after each. At least two
 * parameters are required before the lookup happens, and unknown first words raise
 * IllegalArgumentException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cli-command to set/get the module-state of the embedded device.
 */
public class ModuleState implements CommandHandler
{
    private static final Log log = LogFactory.getLog(ModuleState.class);
    /**
     * Null until initPowerManagement succeeds; shared by every execute call on this instance.
     */
    private PowerManagement powerManagement;

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
     *      java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter printWriter) throws Exception
    {
        if ( parameters == null )
            throw new IllegalArgumentException("parameters cannot be null");

        if ( parameters.length < 2 )
            throw new IllegalArgumentException("parameters must have a length of two or more");

        try
        {
            // A lookup failure arrives as IOException and is logged here rather than passed to the
            // caller.
            initPowerManagement();
        }
        catch (IOException ex)
        {
            log.error("problem while initPowerManagement()", ex);
        }
        if (parameters[0].equalsIgnoreCase("get"))
        {
            boolean value = powerManagement.isModuleState(parameters[1]);
            printWriter.print("Module ");
            printWriter.print(parameters[1]);
            printWriter.print(" ");
            printWriter.println(value);
        }
        else if (parameters[0].equalsIgnoreCase("set"))
        {
            if ( parameters.length < 3 )
                throw new IllegalArgumentException("too less parameters");

            boolean value = ConfigParserUtil.parseBoolean(parameters[2]);
            powerManagement.setModuleState(parameters[1], value);

            printWriter.print("Module ");
            printWriter.print(parameters[1]);
            printWriter.print(" ");
            printWriter.println(value);

            // A fourth value is parsed and applied to the same module right after the third, so
            // one call can switch a module twice, with a line printed for each.
            if (parameters.length > 3)
            {
                value = ConfigParserUtil.parseBoolean(parameters[3]);
                powerManagement.setModuleState(parameters[1], value);
                printWriter.print("Module ");
                printWriter.print(parameters[1]);
                printWriter.print(" ");
                printWriter.println(value);
            }

        }
        else
            throw new IllegalArgumentException("unkown parameter");
    }

    /**
     * Synchronized so that concurrent commands fetch the service at most once. On failure the
     * field is reset to null so the next call tries again. Exceptions other than IOException are
     * logged and rethrown as IOException carrying their message.
     */
    protected synchronized void initPowerManagement() throws IOException
    {
        if (powerManagement == null)
        {
            try
            {
                powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            }
            catch (IOException ex)
            {
                powerManagement = null;
                throw ex;
            }
            catch (Exception ex)
            {
                powerManagement = null;
                log.error("initPowerManagement() runs during create service into", ex);
                throw new IOException("runs during create service into " + ex.getMessage());
            }
        }
    }

}
