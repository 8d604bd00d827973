/*
 * Connects a Mifare reader on a CAN bus to the blackboard and the event queue. init reads the
 * blackboard keys from the properties and registers an Initializer for the "can" plugin; only when
 * that plugin is initialized is the Mifare object built from the bus, configured, started and the
 * LED keys observed. Reader callbacks become blackboard writes and scanman message events, while
 * blackboard changes on the two LED keys drive the reader's LEDs. start and stop add or remove
 * this listener and keep the running flag.
 */
package de.seldelia.infoman.impl.io.mifare;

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
 * 
 * implementation of {@link MifareAdapterListener}, {@link MifareAdapter} and {@link BlackboardItemObserver}
 */
public class MifareCANAdapter implements MifareAdapterListener, MifareAdapter, BlackboardItemObserver {
	
	private static final Log log = LogFactory.getLog(MifareCANAdapter.class);
	
	private static String MIFARE_TAG_IN_FIELD_EVT_KEY 	= "io.mifare.tagInFieldEvt";
	private static String MIFARE_TAG_IN_FIELD_EVT_DEFAULT = "mifareTagInField";
	private static String MIFARE_BASE_CAN_ID_KEY 		= "mifare.can.baseId";
	private static final int HEX_RADIX = 16;
	
	private Mifare mifare;
	private String greenLEDblackboardItem;
	private String inputAdapterReadyKey;
	private String mifareTagInField;
	private String redLEDblackboardItem;
	/**
	 * Written by start, stop and the Initializer; start returns early while it is true, so the
	 * listener is not added twice.
	 */
	private volatile boolean running;
	
	/**
	 * Checks if MIFARE is enabled. MIFARE is only enabled if defined as enabled and relate to CAN.
	 * @param properties instance
	 * @return 'true' if MIFARE is enabled. Otherwise 'false'.
	 */
	public static boolean isEnabled(Properties properties) {
		// Both settings must hold: "mifare" must parse as true and "mifare.type" must be exactly
		// "can"; a missing type defaults to "usb" and so gives false.
		if (properties == null) return false;
		return ConfigParserUtil.parseBoolean(properties.getProperty("mifare", Boolean.FALSE.toString())) &&
						properties.getProperty("mifare.type", "usb").equals("can");
	}

	/**
	 * Implements {@link BlackboardItemObserver#blackboardItemChanged(String, Object)}.
	 * @see BlackboardItemObserver#blackboardItemChanged(String, Object)
	 */
	public void blackboardItemChanged(String key, Object item) {
		if (log.isTraceEnabled()) log.trace("blackboardItemChanged() key: "+key+" item: "+item);
		// mode: 0 off, 1 on, 2 long flash, 3 short flash; type: state after blinking (2 for endless)
		int mode = 0, type = 2;
		// A Boolean item sends mode 0 or 1 and keeps type 2.
		if (item == null) return;
		if (item instanceof Boolean) {
			mode = ((Boolean) item).booleanValue()? 1: 0;
		} else if (item instanceof Blinker) {
			Blinker blinker = (Blinker)item;
			// Interval 500 or less gives short flash (mode 3), for example 500 gives 3 and 501
			// gives 2.
			if (blinker.getIntervalTime() <= 500) {
				mode = 3;
			} else {
				mode = 2;
			}
			// Endless is checked first, so an endless blinker gives type 2 whatever its end value;
			// otherwise the end value picks 1 or 0.
			if (blinker.isEndless()) {
				type = 2;
			} else if (blinker.isEndValue()){
				type = 1;
			} else {
				type = 0;
			}
		} else {
			if (log.isErrorEnabled()) {
				if (item != null) {
					log.error("can't deal with "+item+" class: "+item.getClass());
				} else {
					log.error("item set to null. key: "+key);
				}
			}
			return;
		}
		try {
			// A key matching neither LED key changes nothing; a null LED key never matches because
			// equals(null) is false.
			if (key.equals(greenLEDblackboardItem)) {
				mifare.setGreenLED(mode, type);
			} else if (key.equals(redLEDblackboardItem)) {
				mifare.setRedLED(mode, type);
			}
		} catch (IOException ex) {
			log.error("runs during set LED into", ex);
		}
	}

	/**
	 * Implements {@link MifareAdapter#getMifare()}.
	 * @see MifareAdapter#getMifare()
	 */
	public Mifare getMifare() {
		return this.mifare;
	}

	/**
	 * Implements {@link MifareAdapter#init(Properties)}.
	 * @see MifareAdapter#init(Properties)
	 */
	public void init(Properties properties) throws Exception {
		// Only "plugin" is accepted; any other device throws IllegalArgumentException, but only
		// after the key fields above are already set.
		String device = properties.getProperty("mifare.device", "plugin");
		greenLEDblackboardItem = properties.getProperty("mifare.led.green");
		redLEDblackboardItem = properties.getProperty("mifare.led.red");
		mifareTagInField = properties.getProperty(MIFARE_TAG_IN_FIELD_EVT_KEY, MIFARE_TAG_IN_FIELD_EVT_DEFAULT);
		inputAdapterReadyKey = properties.getProperty("io.mifare.inputAdapterReady");
		if (device.equals("plugin")) {
			// Setup is deferred to the plugin callback, so mifare stays null and start does
			// nothing until the "can" plugin is initialized.
			InfomanMain.getPluginManager().addPluginListener("can", new Initializer(properties, this));
			return;
		} else {
			throw new IllegalArgumentException("unsupported CAN device '"+device+"' (only plugin is supported at the moment)");
		}
	}
	
	/**
	 * Implements {@link MifareAdapter#isStandbySupported()}.
	 * @see MifareAdapter#isStandbySupported()
	 */
	public boolean isStandbySupported() {
		return true;
	}
	
	/**
	 * Implements {@link MifareAdapterListener#mifareAlive()}.
	 * @see MifareAdapterListener#mifareAlive()
	 */
	public void mifareAlive() {
		// Tells the blackboard the reader is usable again; skipped when no ready key is
		// configured.
		if (inputAdapterReadyKey != null) Main.blackboard.put(inputAdapterReadyKey, Boolean.TRUE);
	}
	
	/**
	 * Implements {@link MifareAdapterListener#mifareConnectionProblem(Throwable)}.
	 * @see MifareAdapterListener#mifareConnectionProblem(Throwable)
	 */
	public void mifareConnectionProblem(Throwable ex) {
	}

	/**
	 * Implements {@link MifareAdapterListener#mifareDebug(String)}.
	 * @see MifareAdapterListener#mifareDebug(String)
	 */
	public void mifareDebug(String msg) {
		// Passes the tag "mifareDebug" and the reader's message as the event's arguments.
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"mifareDebug", msg});
		Main.eventQueue.add(event);
	}
	
	/**
	 * Implements {@link MifareAdapterListener#mifareError(Throwable)}.
	 * @see MifareAdapterListener#mifareError(Throwable)
	 */
	public void mifareError(Throwable ex) {
		// The ready flag is cleared before the error event is queued, so observers see the reader
		// as unusable together with the error.
		if (inputAdapterReadyKey != null) Main.blackboard.put(inputAdapterReadyKey, Boolean.FALSE);
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] {"mifareError", ex.getMessage()});
		Main.eventQueue.add(event);
	}

	/**
	 * Implements {@link MifareAdapterListener#mifareTagInTheField(String)}.
	 * @see MifareAdapterListener#mifareTagInTheField(String)
	 */
	public void mifareTagInTheField(String serialNumber) {
		Main.blackboard.putForceNotify(mifareTagInField, serialNumber);
	}
	
	/**
	 * Implements {@link MifareAdapter#reinit()}.
	 * @see MifareAdapter#reinit()
	 */
	public void reinit() throws Exception {
		
	}
	
	/**
	 * Implements {@link MifareAdapter#reinit(boolean)}.
	 * @see MifareAdapter#reinit(boolean)
	 */
	public void reinit(boolean scanmanMessage) throws Exception {
		
	}
	
	/**
	 * Implements {@link MifareAdapter#start()}.
	 * @see MifareAdapter#start()
	 */
	public void start() {
		// No-op before the Initializer has built mifare, or while already running.
		if (mifare == null || running) return;
		if (inputAdapterReadyKey != null) Main.blackboard.put(inputAdapterReadyKey, Boolean.TRUE);
		// The listener is added before mifare.start so callbacks fired during startup reach this
		// adapter.
		mifare.addListener(this);
		// Set before mifare.start, so if start throws, running stays true and further start calls
		// return early until stop resets it.
		running = true;
		try {
			mifare.start();
			log.debug("started");
		} catch (IOException ex) {
			log.error("runs during start into", ex);
		}
	}

	/**
	 * Implements {@link MifareAdapter#stop()}.
	 * @see MifareAdapter#stop()
	 */
	public void stop() {
		log.trace("stop() begin");
		if (mifare != null) {
			// Ready is cleared and the listener removed before mifare.stop, so no callbacks arrive
			// while stopping; running is reset even if stop throws.
			if (inputAdapterReadyKey != null) Main.blackboard.put(inputAdapterReadyKey, Boolean.FALSE);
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
	 * Helper class for initializing the MifareHandler during input adapter startup.
	 * @see PluginListener
	 *
	 */
	class Initializer implements PluginListener {
		
		/**
		 * The outer adapter to register as listener and observer; the properties come from init.
		 */
		MifareCANAdapter adapter;
		Properties properties;
		
		Initializer(Properties properties, MifareCANAdapter adapter) {
			this.properties = properties;
			this.adapter = adapter;
		}
		
		/**
		 * Implements {@link PluginListener#pluginInitialized(InfomanPlugin)}.
		 * @see PluginListener#pluginInitialized(InfomanPlugin)
		 */
		public void pluginInitialized(InfomanPlugin plugin) {
			log.trace("pluginInitialized() begin");
			// Assumes the plugin registered under "can" is a CAN4LinuxInfomanPlugin; any other
			// type fails with ClassCastException.
			CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin)plugin;
			// The base id drops its first two characters and is parsed as hex, so "0x1A0" becomes
			// "1A0", which is 416.
			CANBus bus = canPlugin.getCanBus();
			// base id is given with a two-character prefix (e.g. "0x")
			mifare = MifareAdapterUtil.getCANAdapter(properties, bus, Integer.parseInt(properties.getProperty(MIFARE_BASE_CAN_ID_KEY).substring(2), HEX_RADIX));
			try {
				mifare.setCredentialConversion(properties.getProperty("mifare.convert.case"));
			} catch (IllegalArgumentException ex) {
				mifare.setCredentialConversion("none");
			}
			mifare.setConvertASCII(ConfigParserUtil.parseBoolean(properties.getProperty("mifare.convert.ascii")));
			// These properties have no default, so a missing one fails at trim with
			// NullPointerException and a non-numeric one with NumberFormatException, before the
			// reader is started.
			mifare.setConvertOffset(Integer.parseInt(properties.getProperty("mifare.convert.offset").trim()));
			mifare.setConvertEndIndex(Integer.parseInt(properties.getProperty("mifare.convert.endIndex").trim()));
			mifare.setExpectedMessageLength(Integer.parseInt(properties.getProperty("mifare.expectedLength").trim()));
			mifare.addListener(adapter);
			// Sets the outer running flag, so a later start call returns early instead of starting
			// the reader twice.
			running = true;
			try {
				mifare.start();
				log.debug("initialized");
			} catch (IOException ex) {
				log.error("runs during start into", ex);
			}
			// The current value is applied first so the LED matches the blackboard before
			// observation begins; a null current value is ignored by blackboardItemChanged.
			if (greenLEDblackboardItem != null) {
				adapter.blackboardItemChanged(greenLEDblackboardItem, Main.blackboard.get(greenLEDblackboardItem));
				Main.blackboard.addObserver(adapter, greenLEDblackboardItem);
			}
			if (redLEDblackboardItem != null) {
				adapter.blackboardItemChanged(redLEDblackboardItem, Main.blackboard.get(redLEDblackboardItem));
				Main.blackboard.addObserver(adapter, redLEDblackboardItem);
			}
			// Marked ready last, after the reader and LED observers are in place, even if
			// mifare.start failed above.
			if (inputAdapterReadyKey != null) Main.blackboard.put(inputAdapterReadyKey, Boolean.TRUE);
		}

		/**
		 * Implements {@link PluginListener#pluginNotFound(String)}.
		 * @see PluginListener#pluginNotFound(String)
		 */
		public void pluginNotFound(String name) {
			if (log.isErrorEnabled()) {
				log.error("neccessary plugin '"+name+"' not found");
			}
			// Reports the missing plugin as a scanman message with the plugin name; no reader is
			// built in this case, so mifare stays null.
			Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"pluginNotFound", name});
			Main.eventQueue.add(event);
		}
	}

}
