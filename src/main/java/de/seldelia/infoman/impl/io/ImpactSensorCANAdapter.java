package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.impact.ImpactSensor;
import de.seldelia.infoman.io.impact.ImpactSensorEvent;
import de.seldelia.infoman.io.impact.ImpactSensorListener;
import de.seldelia.infoman.io.impact.ImpactSensorUtil;
import de.seldelia.infoman.io.impact.MotionSensorEvent;
import de.seldelia.infoman.plugin.InfomanPlugin;
import de.seldelia.infoman.plugin.PluginListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapts the events from the CAN bus sensor to the blackboard entries.
 * 
 */
public class ImpactSensorCANAdapter implements ImpactSensorListener {

    /**
     * the log for this class
     */
    private static final Log log = LogFactory.getLog(ImpactSensorCANAdapter.class);

    /**
     * Default time in milliseconds after which the crash trigger item should reset in
     * the blackboard.
     */
    protected static final long DEFAULT_CRASH_RESET_TRIGGER_TIME = 1000;

    /**
     * configuration key of the CAN base id of the impact sensor
     */
    protected static final String IMPACTSENSOR_BASE_ID_KEY = "crashsensor.can.baseId";

    /**
     * Adopts API between Java properties and CAN baseID. Radix 16 for hex values
     */
    private static final int HEX_RADIX = 16;

    /**
     * Class to initializes this adapter when the needed CAN plugin available.
     */
    class Initializer implements PluginListener {

        /**
         * Configuration/properties for CAN plugin/bus
         */
        Properties properties;

        /**
         * listener to pass from this adapter to CAN bus impact sensor
         */
        ImpactSensorListener listener;

        /**
         * Initialize this initializing class with this adapter. Set up the needed references.
         * 
         * @param configurationProperties
         *            properties used for CAN setups
         * @param impactListener
         *            this adapter as listener to pass to the CAN impactSensor
         */
        Initializer(Properties configurationProperties, ImpactSensorListener impactListener) {
            this.properties = configurationProperties;
            this.listener = impactListener;
        }

        /**
         * @see de.seldelia.infoman.plugin.PluginListener#pluginInitialized(de.seldelia.infoman.plugin.InfomanPlugin)
         */
        public void pluginInitialized(InfomanPlugin plugin) {
            log.trace("pluginInitialized() begin");
            // Get the opened CAN bus from the CAN plugin
            CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin) plugin;
            CANBus bus = canPlugin.getCanBus();

            // wire sources and targets
            ImpactSensorCANAdapter.this.setCrashEventBlackboardItem(
                    properties.getProperty("crashsensor.crashEvent.blackboardItem", "crashSensorEvent"));
            ImpactSensorCANAdapter.this.setImpactTriggerBlackboardItem(
                    properties.getProperty("crashsensor.crashTrigger.blackboardItem", "crashTrigger"));

            try {
                ImpactSensorCANAdapter.this.setCrashResetTriggerTime(
                        Long.parseLong(properties.getProperty("crashsensor.crashTrigger.time", Long
                                .toString(DEFAULT_CRASH_RESET_TRIGGER_TIME))));
            } catch (NumberFormatException nfe) {
                ImpactSensorCANAdapter.this.setCrashResetTriggerTime(DEFAULT_CRASH_RESET_TRIGGER_TIME);
                log.error("runs during parse configuration into", nfe);
            }

            // setup the sensor, threshold and ready to go
            impactSensor = ImpactSensorUtil.getCANAdapter(bus, Integer.parseInt(properties.getProperty(
                    ImpactSensorCANAdapter.IMPACTSENSOR_BASE_ID_KEY).substring(2), HEX_RADIX));

            impactSensor.addListener(listener);

            int plusX = Integer.parseInt(properties.getProperty("crashsensor.threshold.x.plus", "300").trim());
            int minusX = Integer.parseInt(properties.getProperty("crashsensor.threshold.x.minus", "300").trim());
            int plusY = Integer.parseInt(properties.getProperty("crashsensor.threshold.y.plus", "300").trim());
            int minusY = Integer.parseInt(properties.getProperty("crashsensor.threshold.y.minus", "300").trim());
            try {
                impactSensor.setThreshold(minusX, plusX, minusY, plusY);
            } catch (IOException ioe) {
                log.error("runs during init threshold into", ioe);
            }

            try {
                impactSensor.setEnableCollectingData(ConfigParserUtil.parseBoolean(properties.getProperty(
                        "crashsensor.collectingdata", Boolean.FALSE.toString())));
            } catch (IOException ioe) {
                log.error("runs during init enable collecting data into", ioe);
            }

            if (ConfigParserUtil.parseBoolean(properties.getProperty("crashsensor.motion", Boolean.FALSE.toString()))) {
                // enabled than enable motion feature
                ImpactSensorCANAdapter.this.setMotionBlackboardItem(properties.getProperty(
                        "crashsensor.motion.blackboarditem", "motion"));

                int thershold = Integer.parseInt(properties.getProperty("crashsensor.motion.threshold", "60").trim());
                try {
                    impactSensor.setMotionThreshold(thershold);
                } catch (IOException ioe) {
                    log.error("runs during init motion threshold into", ioe);
                }

                int timerCount = Integer
                        .parseInt(properties.getProperty("crashsensor.motion.timercount", "19").trim());
                try {
                    impactSensor.setMotionTimeCounter(timerCount);
                } catch (IOException ioe) {
                    log.error("runs during init timercounter into", ioe);
                }

                int acclivtyFactor = Integer.parseInt(properties.getProperty("crashsensor.motion.acclivtyfactor", "25")
                        .trim());
                try {
                    impactSensor.setAcclivityFactor(acclivtyFactor);
                } catch (IOException ioe) {
                    log.error("runs during init acclivty factor into", ioe);
                }
            }

            // start up
            try {
                impactSensor.start();
                log.debug("initialized");
            } catch (IOException ioe) {
                log.error("runs during start into", ioe);
            }
        }

        /**
         * @see de.seldelia.infoman.plugin.PluginListener#pluginNotFound(java.lang.String)
         */
        public void pluginNotFound(String name) {
            if (log.isErrorEnabled()) {
                log.error(new StringBuffer().append("neccessary plugin '").append(name).append("' not found")
                        .toString());
            }

            // send alert
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
                    new String[] { "pluginNotFound", name });
            Main.eventQueue.add(event);
        }
    }

    /**
     * write blackboard entry for delayed event
     */
    static class DelayedResetWriter extends TimerTask {
        private final ImpactSensorCANAdapter adapter;

        DelayedResetWriter(final ImpactSensorCANAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * @see java.util.TimerTask#run()
         */
        public void run() {
            try {
                Main.blackboard.put(adapter.getImpactTriggerBlackboardItem(), Boolean.FALSE);
            } catch (Exception e) {
                log.error("runs into", e);
            }
        }
    }

    /**
     * implementation for the impact sensor
     */
    private ImpactSensor impactSensor;

    /**
     * name of the item to write the crash sensor detail into. Details in this sense is all the information
     * given from the impact sensor.
     */
    private String crashEventBlackboardItem;

    /**
     * The time for a certain time to signal a crash event.
     */
    private long crashResetTriggerTime;

    /**
     * name of the item the boolean trigger indicates for a impact
     */
    private String impactTriggerBlackboardItem;

    /**
     * blackboard item the motion sensor signals a boolean entry for motion/moving truck
     */
    private String motionBlackboardItem;

    /**
     * TimerTask which delays the reset impact trigger.
     */
    private TimerTask delayedResetWriter;

    /**
     * @return name of the item to write the crash sensor detail into. Details in this sense is all the
     *         information given from the impact sensor.
     */
    public String getCrashEventBlackboardItem() {
        return crashEventBlackboardItem;
    }

    /**
     * @return <code>getCrashResetTriggerTime</code> time for a certain time to signal a crash event.
     */
    public long getCrashResetTriggerTime() {
        return crashResetTriggerTime;
    }

    /**
     * @return name of the item the boolean trigger indicates for a impact
     */
    public String getImpactTriggerBlackboardItem() {
        return impactTriggerBlackboardItem;
    }

    /**
     * Calculates whether the crash sensor should be initialized via configuration.
     * 
     * @param configuration
     *            the communication configuration as java properties
     * @return <code>true</code> crash sensor should be initialized
     */
    public static boolean isEnabled(Properties configuration) {

        if (configuration == null) {
            return false;
        }

        return ConfigParserUtil.parseBoolean(configuration.getProperty("crashsensor", Boolean.FALSE.toString()))
                && configuration.getProperty("crashsensor.type", "usb").equals("can");

    }

    /**
     * @return <code>motionBlackboardItem</code> blackboard item the motion sensor signals a boolean
     *         entry for motion/moving truck
     */
    public String getMotionBlackboardItem() {
        return motionBlackboardItem;
    }

    /**
     * Signal a impact sensor impact.
     * 
     * @param event
     *            signals a/the impact sensor impact with some details
     * @see ImpactSensorListener#impact(ImpactSensorEvent)
     */
    public void impact(ImpactSensorEvent event) {

        // set blackboard values
        Main.blackboard.put(getCrashEventBlackboardItem(), event);
        Main.blackboard.put(getImpactTriggerBlackboardItem(), Boolean.TRUE);

        if (getCrashResetTriggerTime() == 0) {
            Main.blackboard.put(getImpactTriggerBlackboardItem(), Boolean.FALSE);
        } else if (getCrashResetTriggerTime() > 0) {
            if (delayedResetWriter != null) {
                delayedResetWriter.cancel();
            }

            delayedResetWriter = new DelayedResetWriter(this);
            Main.timer.schedule(delayedResetWriter, getCrashResetTriggerTime());
        }
    }

    /**
     * Signal the error with the impact sensor communication.
     * 
     * @param throwable
     *            signals an impact sensor internal error
     * @see ImpactSensorListener#impactSensorConnectionProblem(Throwable)
     */
    public void impactSensorConnectionProblem(Throwable throwable) {
        log.error("impactSensorConnectionProblem()", throwable);

        // send msg to scanman
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
                new String[] { "impactConnectionErr", throwable.getMessage() });
        Main.eventQueue.add(event);
    }

    /**
     * Signal an internal impact sensor error.
     * 
     * @param throwable
     *            signals an impact sensor internal error
     * @see ImpactSensorListener#impactSensorError(Throwable)
     */
    public void impactSensorError(Throwable throwable) {
        log.error("impactSensorError()", throwable);

        // send msg to scanman
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
                new String[] { "impactSensorErr", throwable.getMessage() });
        Main.eventQueue.add(event);
    }

    /**
     * Initialize the impact sensor from a CAN bus as this adapter as it's listener. The impact sensor is
     * connected to the CAN bus from a CAN plugin.
     * 
     * @param configuration
     *            properties for the CAN bus with it's baseID for the impact sensor and thresholds and so on
     * 
     * @see ImpactSensorCANAdapter.Initializer#pluginInitialized(InfomanPlugin)
     */
    public void init(Properties configuration) {

        String device = configuration.getProperty("crashsensor.device", "plugin");
        if (device.equals("plugin")) {
            InfomanMain.getPluginManager().addPluginListener("can",
                    new Initializer(configuration, this));
        } else {
            throw new IllegalArgumentException(new StringBuffer().append(
                    "unsupported CAN device '").append(device).append(
                    "' (only plugin is supported at the moment)").toString());
        }
    }

    /**
     * Signal the current motion (moving vehicle) status of the impact sensor.
     * 
     * @param event
     *            signals a motion status change
     * @see ImpactSensorListener#motion(MotionSensorEvent)
     */
    public void motion(MotionSensorEvent event) {
        Main.blackboard.put(getMotionBlackboardItem(), event.getMotionStatus()? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Set the name of the item to write the crash sensor detail into. Details in this sense is all the
     * information given from the impact sensor.
     * 
     * @param string
     *            item for blackboard
     */
    public void setCrashEventBlackboardItem(String string) {
        crashEventBlackboardItem = string;
    }

    /**
     * Sets the time for a certain time to signal a crash event.
     * 
     * @param milliseconds
     *            activation time
     */
    public void setCrashResetTriggerTime(long milliseconds) {
        crashResetTriggerTime = milliseconds;
    }

    /**
     * Signal the impact sensor via a boolean in the blackboard at the item configured with the parameter
     * item.
     * 
     * @param item
     *            name of the item
     */
    public void setImpactTriggerBlackboardItem(String item) {
        impactTriggerBlackboardItem = item;
    }

    /**
     * Set the blackboard item name to where the motion sensor signals a boolean entry for
     * motion/moving truck
     * 
     * @param blackboardItem
     *            name out in for the blackboard
     */
    public void setMotionBlackboardItem(String blackboardItem) {
        this.motionBlackboardItem = blackboardItem;
    }
}
