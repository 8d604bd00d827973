/*
 * Connects a Mifare card reader reached over a CAN bus to the application's blackboard and event
 * queue. init reads the configuration and registers an Initializer for the "can" plugin. When that
 * plugin is ready, the Initializer builds and starts the reader, subscribes this adapter to the
 * LED blackboard items and marks the input adapter ready. From then on the reader calls back into
 * this class: tag serials are published on the blackboard, errors clear the ready flag and queue a
 * message event, and LED item changes become reader LED commands. start and stop only act once the
 * Initializer has set mifare.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.mifare.Mifare;
import de.seldelia.infoman.io.mifare.MifareAdapterListener;
import de.seldelia.infoman.io.mifare.MifareAdapterUtil;
import de.seldelia.infoman.plugin.InfomanPlugin;
import de.seldelia.infoman.plugin.PluginListener;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.blackboard.Blinker;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MifareAdapter that uses CAN.
 */
public class MifareCANAdapter implements MifareAdapterListener, MifareAdapter, BlackboardItemObserver {

    private static final Log log = LogFactory.getLog(MifareCANAdapter.class);

    /** Channel to communicate input to systems upper layers */
    private static String MIFARE_TAG_IN_FIELD_EVT_KEY = "io.mifare.tagInFieldEvt";

    /** Channel to communicate input to systems upper layers - Default */
    private static String MIFARE_TAG_IN_FIELD_EVT_DEFAULT = "mifareTagInField";

    private static String MIFARE_BASE_CAN_ID_KEY = "mifare.can.baseId";

    private static final int HEX_RADIX = 16;

    /** Whether Mifare is enabled and configured to use CAN */
    public static boolean isEnabled(Properties properties) {
        // A null configuration counts as disabled rather than failing.
        if (properties == null) {
            return false;
        }

        // Both conditions must hold: "mifare" must parse as true and "mifare.type" must be exactly
        // "can". The type defaults to "usb", so an absent type means disabled.
        return ConfigParserUtil.parseBoolean(properties.getProperty("mifare", Boolean.FALSE.toString()))
                && properties.getProperty("mifare.type", "usb").equals("can");
    }

    private Mifare mifare;

    /** Whether the listener is registered and the reader has been started */
    private volatile boolean running;

    /** Channel to communicate input to systems upper layers */
    private String mifareTagInField;

    /** Green LED channel from upper layer */
    private String greenLEDblackboardItem;
    private String inputAdapterReadyKey;

    /** Red LED channel from upper layer */
    private String redLEDblackboardItem;

    /**
     * Callback when a tag enters the field; publishes its serial number.
     */
    public void mifareTagInTheField(String serialnumber) {

        // The serial is written under the configured key, which init defaults to mifareTagInField.
        Main.blackboard.putForceNotify(this.mifareTagInField, serialnumber);
    }

    public void reinit() throws Exception {
    }

    public void reinit(boolean scanmanMessage) throws Exception {
    }

    public void start() {
        // Returns without effect before the CAN plugin has arrived (mifare still null) and on
        // repeated calls, so the listener is never added twice by this method.
        if (mifare == null || running) {
            return;
        }
        if (inputAdapterReadyKey != null) {
            Main.blackboard.put(inputAdapterReadyKey, Boolean.TRUE);
        }
        // The listener is attached before the reader starts, so events produced during start are
        // delivered. running stays true even when start throws IOException, because that is only
        // logged.
        mifare.addListener(this);
        running = true;
        try {
            mifare.start();
            log.debug("started");
        } catch (IOException ex) {
            log.error("runs during start into", ex);
        }
    }

    public void stop() {
        log.trace("stop() begin");

        // Does nothing if initialization never completed. running is cleared before mifare.stop,
        // so it is false even if stopping fails.
        if (mifare != null) {
            if (inputAdapterReadyKey != null) {
                Main.blackboard.put(inputAdapterReadyKey, Boolean.FALSE);
            }
            log.trace("Stop current mifare Adapter...");
            mifare.removeListener(this);
            running = false;
            try {
                mifare.stop();
            } catch (IOException ex) {
                log.error("runs during stop() into", ex);
            }
            log.debug("Mifare stopped");
        }

        log.trace("stop() end");
    }

    /**
     * Sets the ready flag back to TRUE, undoing the FALSE written by mifareError.
     */
    public void mifareAlive() {
        if (inputAdapterReadyKey != null) {
            Main.blackboard.put(inputAdapterReadyKey, Boolean.TRUE);
        }
    }

    public void mifareConnectionProblem(Throwable t) {

    }

    /**
     * Clears the ready flag and queues a message event with code 5 and the arguments "mifareError"
     * and the throwable's message.
     */
    public void mifareError(Throwable throwable) {
        if (inputAdapterReadyKey != null) {
            Main.blackboard.put(inputAdapterReadyKey, Boolean.FALSE);
        }

        Properties e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                5,
                new String[] { "mifareError", throwable.getMessage() });
        Main.eventQueue.add(e);

    }

    public Mifare getMifare() {

        return mifare;
    }

    public boolean isStandbySupported() {
        // Always true, whatever the configuration.
        return true;
    }

    public void init(Properties properties) throws Exception {
        // Only the value "plugin" (also the default) is accepted. Any other value raises
        // IllegalArgumentException before a listener is registered. properties must not be null.
        String device = properties.getProperty("mifare.device", "plugin");

        // LED keys and the ready key may be absent; each null value simply disables the matching
        // feature later.
        greenLEDblackboardItem = properties.getProperty("mifare.led.green");
        redLEDblackboardItem = properties.getProperty("mifare.led.red");

        mifareTagInField = properties.getProperty(MIFARE_TAG_IN_FIELD_EVT_KEY, MIFARE_TAG_IN_FIELD_EVT_DEFAULT);
        inputAdapterReadyKey = properties.getProperty("io.mifare.inputAdapterReady");

        CANBus canBus = null;
        // using the plugin manager to get the CAN bus
        if (device.equals("plugin")) {
            InfomanMain.getPluginManager().addPluginListener("can", new Initializer(properties, this));
            // the initialization will now continue asynchronous
        } else {
            throw new IllegalArgumentException("unsupported CAN device '" + device + "' (only plugin is supported at the moment)");
        }
    }

    /** This is the task to initialize the Mifare through and Adapter */
    class Initializer implements PluginListener {

        /**
         * Configuration kept until the plugin arrives. adapter is the enclosing instance passed in
         * by init.
         */
        Properties properties;
        MifareCANAdapter adapter;

        Initializer(Properties properties, MifareCANAdapter adapter) {
            this.properties = properties;
            this.adapter = adapter;
        }

        /**
         * Casts the plugin to CAN4LinuxInfomanPlugin. mifare.can.baseId, mifare.convert.offset,
         * mifare.convert.endIndex and mifare.expectedLength must all be present, since a missing
         * key makes substring or trim throw NullPointerException.
         */
        public void pluginInitialized(InfomanPlugin plugin) {
            log.trace("pluginInitialized() begin");
            CANBus canBus = ((CAN4LinuxInfomanPlugin) plugin).getCanBus();
            // Drops the first two characters of the base id and parses the rest as hexadecimal, so
            // "0x1A0" gives 416.
            mifare = MifareAdapterUtil.getCANAdapter(canBus, Integer.parseInt(properties.getProperty(MIFARE_BASE_CAN_ID_KEY)
                    .substring(2), HEX_RADIX));

            // A conversion value the reader rejects with IllegalArgumentException falls back to
            // "none".
            try {
                mifare.setCredentialConversion(properties.getProperty("mifare.convert.case"));
            } catch (IllegalArgumentException e) {
                // use default
                mifare.setCredentialConversion("none");
            }
            mifare.setConvertASCII(ConfigParserUtil.parseBoolean(properties.getProperty("mifare.convert.ascii")));
            mifare.setConvertOffset(Integer.parseInt(properties.getProperty("mifare.convert.offset").trim()));
            mifare.setConvertEndIndex(Integer.parseInt(properties.getProperty("mifare.convert.endIndex").trim()));
            mifare.setExpectedMessageLength(Integer.parseInt(properties.getProperty("mifare.expectedLength").trim()));
            mifare.addListener(adapter);
            // Sets the enclosing adapter's flag, so a later start() returns early instead of
            // starting the reader again.
            running = true;

            try {
                mifare.start();
                log.debug("initialized");
            } catch (IOException ex) {
                log.error("runs during start into", ex);
            }

            // The current blackboard value is applied immediately so the LED matches it before any
            // change arrives, and only then is the observer registered.
            if (greenLEDblackboardItem != null) {
                adapter.blackboardItemChanged(greenLEDblackboardItem, Main.blackboard.get(greenLEDblackboardItem));
                Main.blackboard.addObserver(adapter, greenLEDblackboardItem);
            }
            if (redLEDblackboardItem != null) {
                adapter.blackboardItemChanged(redLEDblackboardItem, Main.blackboard.get(redLEDblackboardItem));
                Main.blackboard.addObserver(adapter, redLEDblackboardItem);
            }
            if (inputAdapterReadyKey != null) {
                Main.blackboard.put(inputAdapterReadyKey, Boolean.TRUE);
            }
        }

        /**
         * mifare stays null here, so later start and stop calls do nothing. A message event with
         * code 5 and the plugin name is queued.
         */
        public void pluginNotFound(String pluginName) {
            if (log.isErrorEnabled()) {
                log.error("neccessary plugin '" + pluginName + "' not found");
            }
            Properties e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                    5, new String[] { "pluginNotFound", pluginName });
            Main.eventQueue.add(e);
        }
    }

    /**
     * Forwards LED state changes from the blackboard to the Mifare reader.
     */
    public void blackboardItemChanged(final String key, final Object item) {
        if (log.isTraceEnabled()) {
            log.trace("blackboardItemChanged() key: " + key + " item: " + item);
        }

        int state;
        // Boolean items keep this default timeout of 2, the same value used for endless blinkers.
        int timeout = 2;
        // A null item is ignored, so clearing an LED key leaves the LED unchanged.
        if (item == null) {
            return;
        }
        // true maps to state 1 and false to state 0.
        if (item instanceof Boolean) {
            if (((Boolean) item).booleanValue()) {
                state = 1;
            } else {
                state = 0;
            }
        } else if (item instanceof Blinker) {
            Blinker blinker = (Blinker) item;

            // Intervals up to 500 map to state 3 and longer ones to state 2, so an interval of 500
            // gives 3 and 501 gives 2.
            if (blinker.getIntervalTime() <= 500) {
                state = 3;
            } else {
                state = 2;
            }
            // Endless blinkers get timeout 2, blinkers with an end value get 1 and all others get
            // 0.
            if (blinker.isEndless()) {
                timeout = 2;
            } else if (blinker.isEndValue()) {
                timeout = 1;
            } else {
                timeout = 0;
            }
        } else {
            // Items of any other type are logged and ignored without touching the reader.
            if (log.isErrorEnabled()) {
                if (item != null) {
                    log.error("can't deal with " + item + " class: " + item.getClass());
                } else {
                    log.error("item set to null. key: " + key);
                }
            }
            return;
        }

        try {
            // Keys matching neither LED item are ignored. mifare is set by the time this runs,
            // because the Initializer registers the observers and makes the first direct calls
            // only after creating it.
            if (key.equals(greenLEDblackboardItem)) {
                mifare.setGreenLED(state, timeout);
            } else if (key.equals(redLEDblackboardItem)) {
                mifare.setRedLED(state, timeout);

            }
        } catch (IOException ex) {
            // LED write failures are logged only, so the LED may fall out of step with the
            // blackboard until the next change.
            log.error("runs during set LED into", ex);
        }

    }

}
