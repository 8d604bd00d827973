/*
 * Connects a mifare reader on a CAN bus to the blackboard and the shared event queue. init reads
 * the LED, tag-in-field and ready keys, then registers an Initializer that waits for the "can"
 * plugin; its callback builds and configures the reader, starts it and subscribes to the LED
 * items. From then on, tag serial numbers go to the blackboard, errors and debug messages become
 * queued events, and the ready key follows the reader state. blackboardItemChanged turns Boolean
 * or Blinker values into LED codes. start and stop do nothing until the plugin callback has
 * created mifare.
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
 * CANBus adapter for a mifare reader.
 * 
 *
 */
public class MifareCANAdapter implements MifareAdapterListener,
		MifareAdapter, BlackboardItemObserver {
	private static final Log log = LogFactory.getLog(MifareCANAdapter.class);
	private static String MIFARE_TAG_IN_FIELD_EVT_KEY = "io.mifare.tagInFieldEvt";
	private static String MIFARE_TAG_IN_FIELD_EVT_DEFAULT = "mifareTagInField";
	private static String MIFARE_BASE_CAN_ID_KEY = "mifare.can.baseId";
	private static final int HEX_RADIX = 16;
	private Mifare mifare;
	private String greenLEDblackboardItem;
	private String inputAdapterReadyKey;
	private String mifareTagInField;
	private String redLEDblackboardItem;
	private volatile boolean running;
	
	/**
	 * Enabled only when "mifare" parses as true and "mifare.type" equals "can". The type defaults
	 * to "usb", so a config that sets only "mifare" is not enabled here. Null properties give
	 * false.
	 */
	public static boolean isEnabled(Properties properties) {
		if (properties==null) {
			return false;
		}

		return ConfigParserUtil.parseBoolean(properties.getProperty("mifare",Boolean.FALSE.toString())) && properties.getProperty("mifare.type","usb").equals("can");
	}

	public  void blackboardItemChanged(String key, Object item) {
		if (log.isTraceEnabled()) {
			log.trace("blackboardItemChanged() key: " + key + " item: " + item);
		}

		if (item==null) {
			// if any blackboard item set to null, it's internal value is probably dropped.
			// than it isn't useful to notify observers...
			return;
		}
		
		int value;
		// LED codes: 0 off, 1 on, 2 slow blinking / no final update, 3 fast blinking
		int finalState = 2;
		// A Boolean maps to on (1) or off (0) and keeps finalState 2.
		if (item instanceof Boolean) {
			value = ((Boolean)item).booleanValue() ? 1 : 0;
		}  else if (item instanceof Blinker) {
			Blinker blinker = (Blinker)item;
			// An interval of 500 or less counts as fast blinking (3), anything longer as slow (2);
			// for example 500 gives 3 and 501 gives 2. For finalState, an endless blinker keeps 2,
			// otherwise the blinker's end value picks 1 or 0.
			if (blinker.getIntervalTime() <= 500) {
				value = 3;
			} else {
				value = 2;
			}
			
			if (blinker.isEndless()) {
				finalState=2;
			} else if (blinker.isEndValue()) {
				finalState = 1;
			} else {
				finalState = 0;
			}
		} else {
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
			// A key matching neither LED item is ignored, even though a value was computed for it.
			if (key.equals(greenLEDblackboardItem)) {
				mifare.setGreenLED(value,finalState);
			} else if (key.equals(redLEDblackboardItem)) {
				mifare.setRedLED(value,finalState);
			}
		} catch (IOException ex) {
			log.error("runs during set LED into",ex);
		}
	}

	public Mifare getMifare() {
		return mifare;
	}
	

	/**
	 * Only the "plugin" device is accepted, and any other value throws. The reader is not created
	 * here but later in Initializer.pluginInitialized, so mifare stays null until the "can" plugin
	 * is initialized.
	 */
	public void init(Properties properties) throws Exception {
		String device = properties.getProperty("mifare.device","plugin");
		
		greenLEDblackboardItem = properties.getProperty("mifare.led.green");
		redLEDblackboardItem = properties.getProperty("mifare.led.red");
		mifareTagInField = properties.getProperty(MIFARE_TAG_IN_FIELD_EVT_KEY,MIFARE_TAG_IN_FIELD_EVT_DEFAULT);
		inputAdapterReadyKey = properties.getProperty("io.mifare.inputAdapterReady");
				
		if (device.equals("plugin")) {
			InfomanMain.getPluginManager().addPluginListener("can", new Initializer(properties,this));                              
		} else {
			throw new IllegalArgumentException("unsupported CAN device '"+device+"' (only plugin is supported at the moment)");
		}
	  }
	
	public boolean isStandbySupported() {
		return true;
	}

	public void mifareAlive() {
		if (inputAdapterReadyKey != null) {
			de.seldelia.infoman.Main.blackboard.put(inputAdapterReadyKey,Boolean.TRUE);
		}
	}
	
	public void mifareConnectionProblem(Throwable ex) {
		// ignored
	}
	
	public void mifareDebug(String msg) {
		// Debug text is wrapped into a message event whose first array element names the kind;
		// mifareError builds the same kind of event with the exception message.
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,new String[] {"mifareDebug",msg });
		de.seldelia.infoman.Main.eventQueue.add(event);
	}
	
	public void mifareError(Throwable ex) {
		if (inputAdapterReadyKey != null) {
			de.seldelia.infoman.Main.blackboard.put(inputAdapterReadyKey,Boolean.FALSE);
		}
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,new String[] {"mifareError",ex.getMessage()});
		de.seldelia.infoman.Main.eventQueue.add(event);
	}
	
	public void mifareTagInTheField(String serialNumber) {
		// Publishes the serial number under the configured tag-in-field key, which defaults to
		// mifareTagInField.
		de.seldelia.infoman.Main.blackboard.putForceNotify(mifareTagInField,serialNumber);
	}
	
	public void reinit() throws Exception {
		// currently no action is neccessary
	}
	
	public void reinit(boolean scanmanMessage) throws Exception {
		// currently no action is neccessary
	}
	
	/**
	 * The running flag keeps the listener from being added twice and start from running twice. It
	 * is set before mifare.start, so it stays true even when start throws an IOException, which is
	 * only logged.
	 */
	public void start() {
		if (mifare == null || running) {
			return;
		}
		if (inputAdapterReadyKey != null) {
			de.seldelia.infoman.Main.blackboard.put(inputAdapterReadyKey,Boolean.TRUE);
		}
		// register mifare adapter
		mifare.addListener(this);
		running = true;
		try {
			mifare.start();
			log.debug("started");
		} catch (IOException ex) {
			log.error("runs during start into",ex);
		}
	}
	
	/**
	 * Marks the input adapter as not ready before detaching the listener; running is cleared even
	 * when mifare.stop fails.
	 */
	public void stop() {
		log.trace("stop() begin");

		if (mifare != null) {
			if (inputAdapterReadyKey != null) {
				de.seldelia.infoman.Main.blackboard.put(inputAdapterReadyKey,Boolean.FALSE);
			}
	
			log.trace("Stop current mifare Adapter...");
			mifare.removeListener(this);
			running = false;
			try {
				mifare.stop();
			} catch (IOException ex) {
				log.error("runs during stop() into",ex);
			}
			log.debug("Mifare stopped");		
		}
		
		log.trace("stop() end");
	}
	
	/**
	 * A non-static inner class, so it writes the outer fields mifare and running directly; adapter
	 * is the same outer instance.
	 */
	class Initializer implements PluginListener {
		MifareCANAdapter adapter;
		Properties properties;
		
		Initializer(Properties properties,MifareCANAdapter mifareAdapter) {
			super();
			this.properties = properties;
			adapter = mifareAdapter;
		}
		
		public void pluginInitialized(InfomanPlugin plugin) {
			log.trace("pluginInitialized() begin");

			CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin)plugin;
			CANBus bus = canPlugin.getCanBus();
	
			// The base CAN id must be set and is parsed as hex after its first two characters are
			// dropped; for example "0x1A0" gives 416.
			mifare = MifareAdapterUtil.getCANAdapter(properties,bus,Integer.parseInt(properties.getProperty(MIFARE_BASE_CAN_ID_KEY).substring(2), HEX_RADIX));
			// share the global event queue
			mifare.setEventQueue(de.seldelia.infoman.Main.eventQueue);

			// An unsupported case-conversion value falls back to "none". The offset, endIndex and
			// expectedLength properties must hold integers; trim tolerates surrounding whitespace.
			try {
				mifare.setCredentialConversion(properties.getProperty("mifare.convert.case"));
			} catch (IllegalArgumentException ex) {
				mifare.setCredentialConversion("none");
			}
			mifare.setConvertASCII(ConfigParserUtil.parseBoolean(properties.getProperty("mifare.convert.ascii")));
			mifare.setConvertOffset(Integer.parseInt(properties.getProperty("mifare.convert.offset").trim()));
			mifare.setConvertEndIndex(Integer.parseInt(properties.getProperty("mifare.convert.endIndex").trim()));
			mifare.setExpectedMessageLength(Integer.parseInt(properties.getProperty("mifare.expectedLength").trim()));
			mifare.addListener(adapter);
			running = true;
			try {
				mifare.start();
				log.debug("initialized");
			} catch (IOException ex) {
				log.error("runs during start into",ex);
			}
			 
			// Each LED is first set from the current blackboard value, then observed for later
			// changes. A null current value is ignored by blackboardItemChanged.
			if (greenLEDblackboardItem != null) {
				adapter.blackboardItemChanged(greenLEDblackboardItem, de.seldelia.infoman.Main.blackboard.get(greenLEDblackboardItem));
				de.seldelia.infoman.Main.blackboard.addObserver(adapter,greenLEDblackboardItem);
			}
			
			if (redLEDblackboardItem != null) {
				adapter.blackboardItemChanged(redLEDblackboardItem, de.seldelia.infoman.Main.blackboard.get(redLEDblackboardItem));
				de.seldelia.infoman.Main.blackboard.addObserver(adapter,redLEDblackboardItem);
			}
			
			// Ready is reported even when mifare.start failed, because that IOException is only
			// logged.
			if (inputAdapterReadyKey != null) {
				de.seldelia.infoman.Main.blackboard.put(inputAdapterReadyKey,Boolean.TRUE);
			}
		}
		
		/**
		 * Without the "can" plugin, mifare is never created, so start and stop stay no-ops; a
		 * pluginNotFound message event is queued.
		 */
		public void pluginNotFound(String name) {
			if (log.isErrorEnabled()) {
				log.error("neccessary plugin '" +name + "' not found");
			}
			Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,new String[] {"pluginNotFound",name});
			de.seldelia.infoman.Main.eventQueue.add(event);
		}
	}
}
