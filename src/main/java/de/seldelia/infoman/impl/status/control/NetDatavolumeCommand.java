/*
 * Handles network data-volume commands against the DatavolumeMeasurementTask singleton.
 * resetStatistics clears all statistics or, given a device name, only those of that device. update
 * triggers a refresh, and help prints the usage text.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.impl.io.comm.DatavolumeMeasurementTask;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cli-command to manipulate and to view statistics about the 
 * network-traffic of the embedded device.
 */
public class NetDatavolumeCommand implements CommandHandler
{
    private static final Log log = LogFactory.getLog(NetDatavolumeCommand.class);
    
    public void execute(String[] parameters, PrintWriter out) throws Exception
    {

        // The parameter count picks the reset scope: one parameter resets everything and two reset
        // only the named device. Three or more match no branch, so nothing happens.
        if (parameters[0].equalsIgnoreCase("resetStatistics")
                && parameters.length == 1)
        {
            DatavolumeMeasurementTask netData = DatavolumeMeasurementTask
                    .getInstance();

            netData.resetStatistics();
            out.println("All network statistics reset");

        }
        else if (parameters[0].equalsIgnoreCase("resetStatistics")
                && parameters.length == 2)
        {

            DatavolumeMeasurementTask netData = DatavolumeMeasurementTask
                    .getInstance();

            netData.resetStatistics(parameters[1]);
            out.println(parameters[1] + " reset device statistics");
        }
        else if (parameters[0].equalsIgnoreCase("update"))
        {
            DatavolumeMeasurementTask netData = DatavolumeMeasurementTask
                    .getInstance();
            // Runs the update without writing anything to the caller.
            netData.update();
        }
        else if (parameters[0].equalsIgnoreCase("help"))
        {
            // Each usage line names a subcommand with a tab-separated description. A first
            // parameter that matches none of these branches returns without output or error.
            out.println("NetDatavolume command");
            out.println("NetDatavolume resetStatistics\t\t\treset all network statistics");
            out.println("NetDatavolume resetStatistics devicename\t\treset the newtwork device statistics");
            out.println("NetDatavolume update\t\t\tupdate the netweok statistics");
            out.println("NetDatavolume help\t\t\tshows this message");
        }

    }

}
