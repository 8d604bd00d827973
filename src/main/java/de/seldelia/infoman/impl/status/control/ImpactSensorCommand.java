/*
 * Exposes the impact sensor to the control interface. The first parameter selects a subcommand
 * that starts or stops the sensor, reads or sets its measure rate and the plus and minus X and Y
 * thresholds, switches the sensor, auto mode and LED, sends a raw command, or prints firmware,
 * offsets, flags and all settings to the writer. The sensor is looked up once from Main.blackboard
 * through the ImpactSensorUSBAdapter and cached in a field, so later calls reuse it. Setters take
 * their number from parameters[1] via Integer.parseInt and print nothing, while most getters print
 * one line.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.impl.io.ImpactSensorUSBAdapter;
import de.seldelia.infoman.io.impact.ImpactSensor;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImpactSensorCommand implements CommandHandler
{
    private static final Log log = LogFactory.getLog(ImpactSensorCommand.class);

    /**
     * Filled on the first successful execute call; while the adapter returns null the field stays
     * null, and every call retries the lookup and throws.
     */
    private ImpactSensor impactSensor = null;
    private Thread testThread;

    public void execute(String[] parameters, PrintWriter printWriter) throws Exception
    {
        if (impactSensor == null)
        {
            // The blackboard entry is cast to ImpactSensorUSBAdapter, so any other object stored
            // under that key raises ClassCastException.
            impactSensor = ((ImpactSensorUSBAdapter) Main.blackboard.get("impactSensorAdapter")).getImpactSensor();
            if (impactSensor == null)
            {
                throw new Exception("ImpactSensor not enabled!");
            }
        }

        // Every subcommand name is matched case-insensitively against parameters[0], and the first
        // match wins.
        if (parameters[0].equalsIgnoreCase("start"))
        {
            impactSensor.start();
        }
        else if (parameters[0].equalsIgnoreCase("stop"))
        {
            impactSensor.stop();
        }
        else if (parameters[0].equalsIgnoreCase("cmd"))
        {
            // A carriage return terminates the raw command before it is written. The reply is
            // trimmed and printed, and a missing reply prints as "null".
            String cmd = parameters[1] + "\r";
            log.debug("cmd: '" + cmd + "'");
            String response = impactSensor.writeCommand(cmd);
            if (response != null)
            {
                response = response.trim();
            }
            printWriter.println(response);
        }
        else if (parameters[0].equalsIgnoreCase("getRate"))
        {
            // Printed as "MR: <rate>", e.g. "MR: 100" for a rate of 100.
            int rate = impactSensor.getMeasureRate();
            printWriter.println("MR: " + rate);
        }
        else if (parameters[0].equalsIgnoreCase("setRate"))
        {
            impactSensor.setMeasureRate(Integer.parseInt(parameters[1]));
        }
        else if (parameters[0].equalsIgnoreCase("setPlusX"))
        {
            impactSensor.setPlusX(Integer.parseInt(parameters[1]));
        }
        else if (parameters[0].equalsIgnoreCase("setMinusX"))
        {
            impactSensor.setMinusX(Integer.parseInt(parameters[1]));
        }
        else if (parameters[0].equalsIgnoreCase("setPlusY"))
        {
            impactSensor.setPlusY(Integer.parseInt(parameters[1]));
        }
        else if (parameters[0].equalsIgnoreCase("setMinusY"))
        {
            impactSensor.setMinusY(Integer.parseInt(parameters[1]));
        }
        else if (parameters[0].equalsIgnoreCase("getOffset"))
        {
            int[] offsets = impactSensor.getOffset();
            // Index 0 of the offset array is printed as X and index 1 as Y, so {3, -2} gives "X: 3
            // Y: -2".
            printWriter.println("X: " + offsets[0] + " Y: " + offsets[1]);
        }
        else if (parameters[0].equalsIgnoreCase("getPlusX"))
        {
            int threshold = impactSensor.getPlusX();
            printWriter.println(threshold);
        }
        else if (parameters[0].equalsIgnoreCase("getMinusX"))
        {
            int threshold = impactSensor.getMinusX();
            printWriter.println(threshold);
        }
        else if (parameters[0].equalsIgnoreCase("getPlusY"))
        {
            int threshold = impactSensor.getPlusY();
            printWriter.println(threshold);
        }
        else if (parameters[0].equalsIgnoreCase("getMinusY"))
        {
            int threshold = impactSensor.getMinusY();
            printWriter.println(threshold);
        }
        else if (parameters[0].equalsIgnoreCase("getAll"))
        {
            Map map = impactSensor.getAll();
            // Prints one "key = value" line per entry, in whatever order the map's key set
            // iterator yields.
            Iterator ite = map.keySet().iterator();
            while (ite.hasNext())
            {
                String key = ite.next().toString();
                printWriter.println(key + " = " + map.get(key));
            }
        }
        else if (parameters[0].equalsIgnoreCase("on"))
        {
            impactSensor.setSensorEnabled(true);
        }
        else if (parameters[0].equalsIgnoreCase("off"))
        {
            impactSensor.setSensorEnabled(false);
        }
        else if (parameters[0].equalsIgnoreCase("auto"))
        {
            // The on/off argument is compared case-insensitively. Any other word is rejected and
            // echoed back in the exception message.
            if (parameters[1].equalsIgnoreCase("on"))
            {
                impactSensor.setAutoEnabled(true);
            }
            else if (parameters[1].equalsIgnoreCase("off"))
            {
                impactSensor.setAutoEnabled(false);
            }
            else
            {
                throw new IllegalArgumentException(
                        "Wrong usage, expecting one of these arguments: on or off. (You entered: '" + parameters[1]
                                + "')");
            }
        }
        else if (parameters[0].equalsIgnoreCase("led"))
        {
            // Uses the same on/off parsing as the auto subcommand, applied to the sensor's LED.
            if (parameters[1].equalsIgnoreCase("on"))
            {
                impactSensor.setLEDEnabled(true);
            }
            else if (parameters[1].equalsIgnoreCase("off"))
            {
                impactSensor.setLEDEnabled(false);
            }
            else
            {
                throw new IllegalArgumentException(
                        "Wrong usage, expecting one of these arguments: on or off. (You entered: '" + parameters[1]
                                + "')");
            }
        }
        else if (parameters[0].equalsIgnoreCase("getFW"))
        {
            printWriter.println("FW: " + impactSensor.getFirmWare());
        }
        else if (parameters[0].equalsIgnoreCase("isCrashOn"))
        {
            // Each is* query prints a label and the boolean, e.g. "Crash: true".
            printWriter.println("Crash: " + impactSensor.isCrashEnabled());
        }
        else if (parameters[0].equalsIgnoreCase("isMSROn"))
        {
            printWriter.println("MSR: " + impactSensor.isMeasureEnabled());
        }
        else if (parameters[0].equalsIgnoreCase("isAutoOn"))
        {
            printWriter.println("Auto: " + impactSensor.isAutoEnabled());
        }
        else if (parameters[0].equalsIgnoreCase("isLEDOn"))
        {
            printWriter.println("LED: " + impactSensor.isLEDEnabled());
        }
        else
        {
            // Unmatched subcommands are only logged at debug level, and nothing is written to the
            // caller.
            log.debug("unkown command");
        }
    }
}
