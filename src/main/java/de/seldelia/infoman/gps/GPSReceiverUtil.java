/*
 * Reads settings from a Properties configuration and applies them to a GPSReceiver before it
 * starts. configure is the entry point. It stores the configuration on the receiver, sets the
 * serial device, and applies triggers, trackers and quality thresholds. It then settles the serial
 * speed by autobauding, chooses the device type and sets up NMEA logging. Next it calls
 * open(false) to send vendor and record settings, closes the port, and calls open() to start the
 * receiver. Nearly all state lives in the receiver; configureBaudrate is the one step that also
 * writes a value back into the configuration.
 */
package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.impl.SiRFBinaryProtocol;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities to configure a GPS receiver
 * 
 */
public final class GPSReceiverUtil
{
    /**
     * The logger is created for GPSReceiver, not for this class, so every message here is filtered
     * under that logger's category.
     */
    private static final Log log = LogFactory.getLog(GPSReceiver.class);

    /**
     * The number of times switchBaudrate sends the port-setting command, with no check in between.
     */
    protected static final int DEFAULT_SWITCH_BAUDRATE_RETRY = 10;

    /**
     * The record timeout used when gps.record.timeout is absent or is not a valid long.
     */
    private static final long DEFAULT_NMEA_TIMEOUT = 60000L;

    /**
     * These suffixes are joined with an operation mode by
     * GPSReceiverConfigurationUtil.buildConfigurationKey, so each mode can carry its own quality
     * thresholds.
     */
    protected static final String SATELLIT_THRESHOLD_KEY_SUFFIX =
        "quality.numberOfSatellitesThreshold";

    protected static final String HDOP_THRESHOLD_KEY_SUFFIX = "quality.hdopThreshold";

    protected static final String VDOP_THRESHOLD_KEY_SUFFIX = "quality.vdopThreshold";

    protected static final String PDOP_THRESHOLD_KEY_SUFFIX = "quality.pdopThreshold";

    protected static final String SATELLIT_COUNTER_THRESHOLD_KEY_SUFFIX =
        "quality.satellitCounterThreshold";

    protected static final String HDOP_COUNTER_THRESHOLD_KEY_SUFFIX =
        "quality.hdopCounterThreshold";

    protected static final String SPEED_JUMP_THRESHOLD_KEY_SUFFIX =
        "quality.speedJumpThreshold";

    protected static final String HEIGHT_JUMP_THRESHOLD_KEY_SUFFIX =
        "quality.heightJumpThreshold";

    protected static final String SPEED_JUMP_COUNTER_THRESHOLD_KEY_SUFFIX =
        "quality.speedJumpCounterThreshold";

    protected static final String HEIGHT_JUMP_COUNTER_THRESHOLD_KEY_SUFFIX =
        "quality.heightJumpCounterThreshold";

    protected static final String DYNAMIC_ALTITUDE_FILTER_SIZE_KEY_SUFFIX =
        "quality.avgAltitude.size";

    protected static final String DYNAMIC_ALTITUDE_FILTER_DIFFERANCE_KEY_SUFFIX =
        "quality.avgAltitude.maxDiff";

    private static final String GEOFENCING_FILENAME_KEY = "gps.geofencing.filename";

    private static final String GEOFENCING_IS_ENABLED_KEY = "gps.geofencing.isEnabled";

    protected static final String DEFAULT_GEOFENCING_FILENAME = "geofencing.csv";

    private static final String GEOFENCING_SPEED_TRESHOLD_KEY =
        "gps.geofencing.speedTreshold";

    private GPSReceiverUtil()
    {
        // static class
    }

    /**
     * Tries the given baudrates one after another until records are received.
     * 
     * @param gpsReceiver the gps engine gets registered
     * @param baudrates a list of baudrates as strings
     * @return true if a baudrate was found at which records are received
     * @throws IOException when no data is read from the modem
     */
    public static boolean autoBauding(GPSReceiver gpsReceiver, Object[] baudrates)
        throws IOException
    {
        // Candidates are tried in array order and the first one that yields a record wins. Null
        // and blank entries are skipped. Each other entry must be a String holding an integer, or
        // the cast or parse throws.
        for (int i = 0; i < baudrates.length; i++)
        {
            if (baudrates[i] != null && !((String) baudrates[i]).trim().equals(""))
            {
                int initBaudrate = Integer.parseInt(((String) baudrates[i]).trim());

                // set baudrate for rs232
                gpsReceiver.setRS232speed(initBaudrate);

                // The port is opened at the candidate speed. The fixed five-second pause gives the
                // receiver time to send something before the flags are checked.
                gpsReceiver.openForAutoBauding();
                try
                {
                    // wait before checking for received data
                    Thread.sleep(5000);
                }
                catch (InterruptedException ex)
                {
                    // After an interrupt is logged, the checks below run straight away on whatever
                    // arrived so far.
                    log.error("configureBaudrate runs into:", ex);
                }

                // If no data arrived at all, the modem is treated as off. The whole search stops
                // with an IOException instead of trying the other speeds, and that exception
                // leaves configure.
                if (!gpsReceiver.isDataReadAndReset())
                {
                    log.warn("autoBauding no data can be received from modem, modem off");
                    GPSReceiver.setAutobaudSuccessful(false);
                    gpsReceiver.close();
                    throw new IOException("no data read from gps module");
                }

                // Data that arrived but gave no recognised record counts as a wrong speed, so the
                // loop moves to the next candidate. On success the RS232 speed stays at this
                // candidate, and configureBaudrate reads it back through getRS232speed.
                if (gpsReceiver.isRecordReadAndReset())
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace(" autoBauding successful, baudrate set to: "
                            + initBaudrate);
                    }
                    GPSReceiver.setAutobaudSuccessful(true);
                    gpsReceiver.close();
                    return true;
                }
                else
                {
                    GPSReceiver.setAutobaudSuccessful(false);
                    // Every branch closes the port, so the next candidate and the caller each
                    // start from a closed port.
                    gpsReceiver.close();
                }
            }
        }
        // Reached when the array is empty, when every entry is blank, or when every speed
        // delivered data but no record.
        return false;
    }

    /**
     * The order of steps matters. configureQuality reads the receiver's current operation mode.
     * configureDeviceType in "auto" mode depends on the speed set by configureBaudrate.
     * configureVendorOptions depends on the device type.
     */
    public static void configure(GPSReceiver gpsReceiver, Properties configuration)
        throws IOException
    {
        // The receiver keeps this configuration so it can be read again later through
        // getConfiguration. SwitchToNormalModeTask does this when it reapplies the mode-0
        // thresholds.
        gpsReceiver.setConfiguration(configuration);
        String device = configuration.getProperty("gps.device");
        // A missing or blank gps.device leaves the receiver's port name unchanged.
        if (device != null && !device.trim().equals(""))
        {
            gpsReceiver.setRS232(device.trim());
        }

        configureOptions(gpsReceiver, configuration);
        configureTimeTrigger(gpsReceiver, configuration);
        configureSpeedTriggers(gpsReceiver, configuration);
        configureAngleTrigger(gpsReceiver, configuration);
        configureDistanceTriggers(gpsReceiver, configuration);
        configureDistanceTracker(gpsReceiver, configuration);
        configureQuality(gpsReceiver.getGPSOperationMode(), gpsReceiver, configuration);

        // Autobauding may open and close the port several times. It runs after the trigger and
        // quality setup and before the device type is chosen.
        configureBaudrate(gpsReceiver, configuration);
        configureDeviceType(gpsReceiver, configuration);
        configureNmeaLogging(gpsReceiver, configuration);

        // configure all nmea records
        gpsReceiver.open(false);
        // Any exception from the vendor extension is logged and swallowed, so record setup and the
        // final start still go ahead.
        try
        {
            configureVendorOptions(gpsReceiver, configuration);
        }
        catch (Exception ex)
        {
            log.error("runs during configure vendor options into", ex);
        }

        // Record settings are sent over the port opened above, then the port is closed before the
        // final open.
        configureRecords(gpsReceiver, configuration);
        gpsReceiver.close();

        // start engine (position, time , record...)
        gpsReceiver.open();
    }

    public static void configureVendorOptions(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        // The device type must not be null here. Matching is case-insensitive and exact, so
        // "sirfJP13" does not match "sirf": it falls into the warning branch and gets no
        // extension.
        String vendor = gpsReceiver.getDeviceType();
        VendorExtension ext = null;
        if (vendor.equalsIgnoreCase("sirf"))
        {
            ext = new SiRFBinaryProtocol();
        }
        else if (vendor.equalsIgnoreCase("ubx") || vendor.equals(""))
        {
            // no vendor options for ubx or an unset device type
        }

        else
        {
            log.warn("gps vendor options for " + vendor + " are not supported");
        }

        // Only the "sirf" type creates an extension. Every other type returns without contacting
        // the receiver.
        if (ext != null)
        {
            ext.configure(gpsReceiver, configuration);
        }
    }

    public static GPSReceiver getGPSReceiver()
    {
        return GPSReceiver.getSharedInstance();
    }

    /**
     * Configure Heading trigger<br/>
     * properties:
     * <ul>
     * <li>gps.headingTrigger = threshold speed</li>
     * </ul>
     */
    protected static void configureAngleTrigger(GPSReceiver gpsReceiver,
        Properties configuration)
    {
        // Expects "<angle> <speed>" separated by whitespace. For example, "30 5.0" sets an angle
        // threshold of 30, a speed threshold of 5.0 and turns the angle tracker on. A missing or
        // blank property changes nothing.
        String value = configuration.getProperty("gps.headingTrigger"); // NOI18N

        if (value != null && !value.trim().equals("")) //$NON-NLS-1$
        {
            try
            {
                StringTokenizer tokens = new StringTokenizer(value.trim());

                value = tokens.nextToken().trim();
                int angle = Integer.parseInt(value);
                // The angle is applied before the speed is parsed. A bad speed therefore leaves
                // the new angle threshold in place while the tracker is switched off.
                gpsReceiver.setAngleTriggerTreshold(angle);

                // A value with a single token makes this nextToken throw NoSuchElementException.
                // The catch below does not handle it, so it leaves configure.
                value = tokens.nextToken().trim();
                float speed = Float.parseFloat(value);
                gpsReceiver.setAngleTriggerSpeedTreshold(speed);
                gpsReceiver.setAngleTracker(true);
            }
            catch (NumberFormatException ex)
            {
                log.error("configureTimeTrigger() runs into", ex); //$NON-NLS-1$
                gpsReceiver.setAngleTracker(false);
            }
        }
    }

    /**
     * Try to autobaud the Receiver to the correct USART speed. <br/>
     * The targetBaudrate gps.operationBaudrate is used if autobaud is disabled<br>
     * First of all the autobaud is trying to set the targetBaudrate. Then it
     * load a list of baudrate from the gps properties for trying to autobaud the receiver
     * to the correct speed. <br/>
     * If a configured speed is fount the port is reconfigured to it. If isn't succesful
     * the gps port is reconfigured to the initial targetBaudrate
     * The speed is set to {@link GPSReceiver#getRS232speed()}.
     */
    protected static void configureBaudrate(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        // Defaults to 38400. This speed is applied first so that the port uses it whenever
        // autobauding is off or finds nothing.
        int targetBaudrate =
            Integer.parseInt(configuration.getProperty("gps.operationBaudrate", Integer
                .toString(38400)).trim());
        // target baudrate is initial the configured operations baudrate
        gpsReceiver.setRS232speed(targetBaudrate);

        int baudrateFoundByAutobauding = -1;

        if (ConfigParserUtil.parseBoolean(configuration.getProperty(
            "infoman.geo.gps.autobauding", "true")))
        {
            // A gps.Baudrate entry skips probing entirely and is taken as the found speed. It is
            // parsed without trimming.
            if (configuration.containsKey("gps.Baudrate"))
            {
                // override the autobaud, using the specified baudrate
                baudrateFoundByAutobauding =
                    Integer.parseInt(configuration.getProperty("gps.Baudrate"));
            }
            else
            {
                List baudrates = new ArrayList();

                // The target speed goes first, so it is probed before the configured alternatives.
                // With target 38400 and alternatives 4800 and 9600, the order is 38400, 4800,
                // 9600.
                baudrates.add(String.valueOf(targetBaudrate));

                baudrates.addAll(Arrays.asList(ConfigParserUtil.getStringArray(
                    configuration, "infoman.geo.gps.autobauding.baudrates")));

                // An IOException from autoBauding, meaning no data at all, is not caught here and
                // ends configure.
                if (autoBauding(gpsReceiver, baudrates.toArray()))
                {
                    baudrateFoundByAutobauding = gpsReceiver.getRS232speed();
                }
                else
                {
                    baudrateFoundByAutobauding = -1;
                    log.warn("Autobauding not successful");
                }
            }

            // Example: target 38400 and autobauding finds 4800. The speed becomes 4800, and
            // gps.operationBaudrate in the configuration is rewritten to "4800" for anyone who
            // reads it later. A result of -1, or one equal to the target, leaves both unchanged.
            if (baudrateFoundByAutobauding > 0
                && targetBaudrate != baudrateFoundByAutobauding)
            {
                log.warn("configureBaudrate() operationBaudrate in gps.properties: "
                    + targetBaudrate);
                log.warn("configureBaudrate() persistent baudrate found by autoBauding: "
                    + baudrateFoundByAutobauding);
                targetBaudrate = baudrateFoundByAutobauding;
                configuration.remove("gps.operationBaudrate");
                configuration.setProperty("gps.operationBaudrate",
                    String.valueOf(baudrateFoundByAutobauding));
            }
        }
        gpsReceiver.setRS232speed(targetBaudrate);
    }

    /**
     * set device type e.g <br/>
     * "gps.device.typ" (String), auto|sirf|ubx|sirfJP13 <br/>
     * gps.device.typ = "ubx"<br/>
     * <br/>
     * "gps.device.typ.sirf" (int) <br/>
     * ...
     */
    protected static void configureDeviceType(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        // Defaults to "sirf". A value that matches none of the four branches leaves the receiver's
        // device type as it was.
        String deviceTyp =
            StringUtils.trimToEmpty(configuration.getProperty("gps.device.typ", "sirf"));
        // These per-type speeds matter only in "auto" mode, where they are compared with the speed
        // chosen by configureBaudrate.
        int baudrateSirf =
            ConfigParserUtil.getInteger(configuration, "gps.device.typ.sirf",
                4800);

        int baudrateUbx =
            ConfigParserUtil.getInteger(configuration, "gps.device.typ.ubx",
                9600);

        int baudrateSirfJP13 =
            ConfigParserUtil.getInteger(configuration, "gps.device.typ.sirfJP13",
                38400);

        if (deviceTyp.equalsIgnoreCase("ubx"))
        {
            gpsReceiver.setDeviceType("ubx");
        }
        else if (deviceTyp.equalsIgnoreCase("sirf"))
        {
            gpsReceiver.setDeviceType("sirf");
        }
        else if (deviceTyp.equalsIgnoreCase("sirfJP13"))
        {
            gpsReceiver.setDeviceType("sirfJP13");
        }
        else if (deviceTyp.equalsIgnoreCase("auto"))
        {
            // set device type by speed
            if (gpsReceiver.getRS232speed() == baudrateSirf)
            {
                gpsReceiver.setDeviceType("sirf");
            }
            else if (gpsReceiver.getRS232speed() == baudrateUbx)
            {
                gpsReceiver.setDeviceType("ubx");
            }
            else if (gpsReceiver.getRS232speed() == baudrateSirfJP13)
            {
                gpsReceiver.setDeviceType("sirfJP13");
            }
            else
            {
                gpsReceiver.setDeviceType("sirf");
            }
        }
    }

    /**
     * Enables tracking of covered distances during recording geo data.<br>
     * Properties key: gps.distanceTracker = TRUE | FALSE. Results in
     * gpsReceiver.setDistanceTracker(TRUE | FALSE).
     * 
     * @param gpsReceiver The instance of the GPS receiver
     * @param configuration the configuration properties
     */
    protected static void configureDistanceTracker(GPSReceiver gpsReceiver,
        Properties configuration)
    {
        // Defaults to false, so the tracker is switched off explicitly whenever the key is
        // missing.
        boolean distanceTrackerEnabled =
            ConfigParserUtil.parseBoolean(configuration.getProperty(
                "gps.distanceTracker", Boolean.FALSE.toString()));

        gpsReceiver.setDistanceTracker(distanceTrackerEnabled);
    }

    /**
     * Distance triggers are configured:<br/>
     * &lt;speed&gt; &lt;distance&gt;
     */
    protected static void configureDistanceTriggers(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        // Each entry is "<speed> <distance>", both floats, and each one adds a trigger in listed
        // order. For example, "20.0 100" calls addDistanceTrigger(20.0f, 100.0f). No parse or
        // token errors are caught, so a malformed entry ends configure.
        String[] values = ConfigParserUtil.getStringArray(configuration, "gps.distanceTrigger"); // NOI18N

        for (int index = 0; index < values.length; index++)
        {
            String value = values[index];

            if (value != null && !value.trim().equals("")) //$NON-NLS-1$
            {
                StringTokenizer tokens = new StringTokenizer(value.trim());

                value = tokens.nextToken().trim();
                float speed = Float.parseFloat(value);

                value = tokens.nextToken().trim();
                float distance = Float.parseFloat(value);
                gpsReceiver.addDistanceTrigger(speed, distance);
            }
        }
    }

    /**
     * Configure various options<br/>
     * gps.rmcValidThreshold (integer) <br/>
     * ...
     */
    protected static void configureOptions(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        // The rmc threshold, speed threshold and cold-start interval are each applied only when
        // present and non-blank. A non-numeric value throws out of configure.
        String value = configuration.getProperty("gps.rmcValidThreshold");
        if (value != null && !value.trim().equals(""))
        {
            gpsReceiver.setRmcValidCounterThreshold(Integer.parseInt(value.trim()));
        }

        value = configuration
            .getProperty("gps.distanceTracker.speedTreshold");

        if (value != null && !value.trim().equals(""))
        {
            gpsReceiver.setTrackedDistanceSpeedThreshold(Float.parseFloat(value.trim()));
        }

        long nmeaTimeout;

        // Only the timeout parse is guarded. A bad value falls back to DEFAULT_NMEA_TIMEOUT, so a
        // timeout is always set.
        try
        {
            nmeaTimeout =
                Long.parseLong(configuration.getProperty("gps.record.timeout", Long
                    .toString(DEFAULT_NMEA_TIMEOUT)).trim());
        }
        catch (NumberFormatException ex)
        {
            nmeaTimeout = DEFAULT_NMEA_TIMEOUT;
            log.error("runs during parse configuration into", ex); //$NON-NLS-1$
        }

        gpsReceiver.setNmeaTimeout(nmeaTimeout);

        value = configuration.getProperty("gps.coldstart.criteriasDuration");
        if (value != null && !value.trim().equals(""))
        {
            gpsReceiver.setColdStartInterval(Integer.parseInt(value.trim()));
        }
    }

    /**
     * Values of the data quality for the GPS module are set from the
     * property file
     * 
     * @param gpsReceiver a gps receiver is required
     */
    protected static void configureQuality(int gpsMode, GPSReceiver gpsReceiver,
        Properties configuration)
    {
        // minimum numbers of satellites
        String key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                SATELLIT_THRESHOLD_KEY_SUFFIX);
        // Each key is a suffix joined with gpsMode, and a setter runs only when its key exists. A
        // missing key keeps the value the receiver already holds. So when mode 0 is reapplied
        // later, any threshold not defined for mode 0 keeps the previous mode's value.
        if (configuration.containsKey(key))
        {
            // Integer thresholds are trimmed and parsed without a catch, so a non-integer value
            // throws NumberFormatException to the caller.
            int numberOfSatellites = Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setSatellitThreshold(numberOfSatellites);
        }

        // Horizontal Dilution of Precision (HDOP)
        key =
            GPSReceiverConfigurationUtil
                .buildConfigurationKey(gpsMode, HDOP_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            // Float.parseFloat ignores surrounding whitespace itself, so the DOP values need no
            // trim.
            float hdop = Float.parseFloat(configuration.getProperty(key));
            gpsReceiver.setHdopThreshold(hdop);
        }

        // Vertical Dilution of Precision (VDOP)
        key =
            GPSReceiverConfigurationUtil
                .buildConfigurationKey(gpsMode, VDOP_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            float vdop = Float.parseFloat(configuration.getProperty(key));
            gpsReceiver.setVdopThreshold(vdop);
        }

        // Position Dilution of Precision (PDOP)
        key =
            GPSReceiverConfigurationUtil
                .buildConfigurationKey(gpsMode, PDOP_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            float pdop = Float.parseFloat(configuration.getProperty(key));
            gpsReceiver.setPdopThreshold(pdop);
        }

        // satellit counter thresholds
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                SATELLIT_COUNTER_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            int satellitCounterThreshold =
                Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setSatellitCounterThreshold(satellitCounterThreshold);
        }

        // HDOP counter threshold
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                HDOP_COUNTER_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            int hdopCounterThreshold =
                Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setHdopCounterThreshold(hdopCounterThreshold);
        }

        // speed jump counter threshold
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                SPEED_JUMP_COUNTER_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            int speedJumpCounterThreshold =
                Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setSpeedJumpCounterThreshold(speedJumpCounterThreshold);
        }

        // height jump counter threshold
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                HEIGHT_JUMP_COUNTER_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            int heightJumpCounterThreshold =
                Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setHeightJumpCounterThreshold(heightJumpCounterThreshold);
        }

        // Threshold for the speed Satellit jumps
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                SPEED_JUMP_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            int speedJumpThreshold = Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setSpeedJumpThreshold(speedJumpThreshold);
        }

        // Threshold for the height Satellite jumps
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                HEIGHT_JUMP_THRESHOLD_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            int heightJumpThreshold =
                Integer.parseInt(configuration.getProperty(key).trim());
            gpsReceiver.setHeightJumpThreshold(heightJumpThreshold);
        }

        // The altitude filter size and its maximum difference are both read as integers under the
        // same rule: they are applied only when the key exists.
        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                DYNAMIC_ALTITUDE_FILTER_SIZE_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            gpsReceiver.setDynamicAltitudeFilterSize(Integer.parseInt(configuration
                .getProperty(key).trim()));
        }

        key =
            GPSReceiverConfigurationUtil.buildConfigurationKey(gpsMode,
                DYNAMIC_ALTITUDE_FILTER_DIFFERANCE_KEY_SUFFIX);
        if (configuration.containsKey(key))
        {
            gpsReceiver.setDynamicAltitudeFilerMaxDifferance(Integer.parseInt(configuration
                .getProperty(key).trim()));
        }
    }

    protected static void configureRecords(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        log.trace("configureRecords()"); //$NON-NLS-1$
        // Each entry is "<recordName> <interval>". The interval must be an integer, and a missing
        // interval token throws NoSuchElementException. configure calls this method while the port
        // is open, so the settings reach the receiver.
        String[] values = ConfigParserUtil.getStringArray(configuration, "gps.recordConfig"); // NOI18N

        for (int index = 0; index < values.length; index++)
        {
            if (values[index] != null && !values[index].trim().equals("")) //$NON-NLS-1$
            {
                StringTokenizer tokens = new StringTokenizer(values[index].trim());

                String recordName = tokens.nextToken().trim();
                int interval = Integer.parseInt(tokens.nextToken().trim());
                gpsReceiver.setGPSRecord(recordName, interval);
            }
        }
        log.trace("configureRecords() - done"); //$NON-NLS-1$
    }

    /**
     * Speed trigger are configured:<br/>
     * &lt;speed limit&gt; <br/>
     * e.g. 20.0 <br/>
     * 60.0 <br/>
     */
    protected static void configureSpeedTriggers(GPSReceiver gpsReceiver,
        Properties configuration) throws IOException
    {
        // Each non-blank entry is a single float speed limit. Limits are added in listed order,
        // and a malformed entry throws out of configure.
        String[] values = ConfigParserUtil.getStringArray(configuration, "gps.speedTrigger"); // NOI18N

        for (int index = 0; index < values.length; index++)
        {
            if (values[index] != null && !values[index].trim().equals("")) //$NON-NLS-1$
            {
                float speed = Float.parseFloat(values[index].trim());
                gpsReceiver.addSpeedTrigger(speed);
            }
        }
    }

    /**
     * Configure time trigger
     */
    protected static void configureTimeTrigger(GPSReceiver gpsReceiver,
        Properties configuration)
    {
        // A missing or blank value leaves the time trigger as it is. A non-integer value switches
        // the trigger off instead of failing.
        String value = configuration.getProperty("gps.timeTrigger"); // NOI18N

        if (value != null && !value.trim().equals("")) //$NON-NLS-1$
        {
            try
            {
                int timeTrigger = Integer.parseInt(value.trim());
                gpsReceiver.setTimeTrigger(timeTrigger);
            }
            catch (NumberFormatException ex)
            {
                log.error("configureTimeTrigger() runs into", ex); //$NON-NLS-1$
                gpsReceiver.disabledTimeTrigger();
            }
        }
    }

    protected static void switchBaudrate(GPSReceiver gpsReceiver, int currentBaudrate,
        int newBaudrate) throws IOException
    {
        // The port is opened at the speed the receiver currently uses, so it can understand the
        // command that moves it to newBaudrate.
        gpsReceiver.setRS232speed(currentBaudrate);
        gpsReceiver.open(false);

        try
        {
            // The command is repeated DEFAULT_SWITCH_BAUDRATE_RETRY times, ten in all. Its second
            // argument is 0x3 for "ubx" devices and 0x1 for every other type. The local RS232
            // speed is not changed here, so the caller must set it to newBaudrate before
            // reopening.
            for (int i = 0; i < DEFAULT_SWITCH_BAUDRATE_RETRY; i++)
            {
                if ("ubx".equalsIgnoreCase(gpsReceiver
                    .getDeviceType()))
                {
                    gpsReceiver.setNMEASerialPort(newBaudrate, 0x3);
                }
                else
                {
                    gpsReceiver.setNMEASerialPort(newBaudrate, 0x1);
                }
            }
        }
        finally
        {
            // Closing in finally releases the port even when sending the command throws.
            gpsReceiver.close();
        }
    }

    private static void configureNmeaLogging(GPSReceiver gpsReceiver,
        Properties configuration)
    {
        // The path defaults to a fixed file when the key is missing and is used both to enable
        // logging and to delete old logs.
        String logFileAbsolutPath =
            StringUtils.trimToEmpty(configuration.getProperty(
                "gps.debug.logNmea.filePath", "/home/infoman/nmea.log"));

        if (ConfigParserUtil.parseBoolean(StringUtils.trimToEmpty(configuration
            .getProperty("gps.debug.logNmea", "false"))))
        {
            gpsReceiver.setLogFileName(logFileAbsolutPath);
            gpsReceiver.setLogNmea(true);
        }
        else
        {
            // When logging is off, any existing file at that path is removed.
            // FileUtils.deleteQuietly throws nothing if the file is missing or cannot be deleted.
            File nmeaLog = new File(logFileAbsolutPath);
            FileUtils.deleteQuietly(nmeaLog);
        }
    }
}
