/*
 * Connects an impact sensor reached over a CAN bus to the shared blackboard and event queue. init
 * registers an Initializer with the plugin manager for the "can" plugin. When that plugin reports
 * it is ready, the Initializer reads the configuration, builds the sensor from the bus and base
 * id, sends thresholds and optional motion settings, and starts the sensor with this adapter as
 * listener. Sensor callbacks then write crash events, a crash trigger flag and motion status to
 * the blackboard, and errors become message events on the queue. A timer task clears the trigger
 * flag once the configured reset time has passed.
 */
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
 * Adapter fuer ImpactSensor, der als CAN-Komponente integriert ist. <br>
 * Als Schnittstelle muss ein Plugin zur Verfuegung stehen, dass das CANBus-Interface unterstuetzt.
 */
public class ImpactSensorCANAdapter implements ImpactSensorListener {

	/**
	 * Deferred setup run by the plugin manager: it keeps the configuration and the listener to
	 * attach until the CAN plugin is available, and writes its results into the enclosing
	 * adapter's fields.
	 */
	class Initializer implements PluginListener {

		ImpactSensorListener listener;

		Properties properties;

		Initializer(Properties properties, ImpactSensorListener listener) {
			this.properties = properties;
			this.listener = listener;
		}

		public void pluginInitialized(InfomanPlugin plugin) {
			log.trace("pluginInitialized() begin");
			// The cast requires the plugin registered under "can" to be a CAN4LinuxInfomanPlugin;
			// any other type throws ClassCastException here.
			CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin) plugin;
			CANBus bus = canPlugin.getCanBus();

			setCrashEventBlackboardItem(properties.getProperty(
					"crashsensor.crashEvent.blackboardItem",
					"crashSensorEvent"));
			setImpactTriggerBlackboardItem(properties.getProperty(
					"crashsensor.crashTrigger.blackboardItem", "crashTrigger"));
			// A non-numeric reset time falls back to the 1000 ms default and is logged rather than
			// ending setup; it is set before the listener is attached, so every impact callback
			// sees it.
			try {
				setCrashResetTriggerTime(Long.parseLong(properties.getProperty(
						"crashsensor.crashTrigger.time",
						Long.toString(DEFAULT_CRASH_RESET_TRIGGER_TIME))));
			} catch (NumberFormatException ex) {
				setCrashResetTriggerTime(DEFAULT_CRASH_RESET_TRIGGER_TIME);
				log.error("runs during parse configuration into", ex);
			}

			// The base id is required and read as a hex string behind a two-character prefix,
			// which substring(2) drops: "0x120" becomes "120" and is parsed in base 16 to 288.
			impactSensor = ImpactSensorUtil.getCANAdapter(bus, Integer.parseInt(properties.getProperty(IMPACTSENSOR_BASE_ID_KEY).substring(2), HEX_RADIX));
			impactSensor.addListener(listener);
			
			// Each threshold defaults to 300 and is trimmed before parsing; unlike the reset time,
			// a non-numeric value here is not caught.
			int plusX = Integer.parseInt(properties.getProperty("crashsensor.threshold.x.plus", "300").trim());
			int minusX = Integer.parseInt(properties.getProperty("crashsensor.threshold.x.minus", "300").trim());
			int plusY = Integer.parseInt(properties.getProperty("crashsensor.threshold.y.plus", "300").trim());
			int minusY = Integer.parseInt(properties.getProperty("crashsensor.threshold.y.minus", "300").trim());
			// Each sensor write has its own try, so one failed write is only logged and the
			// remaining settings and the start still run.
			try {
				// setThreshold takes the minus value before the plus value for each axis, the
				// reverse of the order they are read above.
				impactSensor.setThreshold(minusX, plusX, minusY, plusY);
			} catch (IOException ex) {
				log.error("runs during init threshold into", ex);
			}
			
			try {
				impactSensor.setEnableCollectingData(ConfigParserUtil.parseBoolean(properties.getProperty("crashsensor.collectingdata", Boolean.TRUE.toString())));
			} catch (IOException ex) {
				log.error("runs during init enable collecting data into", ex);
			}
			
			// Motion detection is configured only when crashsensor.motion is true; otherwise
			// motionBlackboardItem stays null.
			if (ConfigParserUtil.parseBoolean(properties.getProperty("crashsensor.motion", Boolean.FALSE.toString()))) {
				setMotionBlackboardItem(properties.getProperty("crashsensor.motion.blackboarditem", "motion"));
				
				int thershold = Integer.parseInt(properties.getProperty("crashsensor.motion.threshold", "60").trim());
				try { 
					impactSensor.setMotionThreshold(thershold);
				} catch (IOException ex) {
					log.error("runs during init motion threshold into", ex);
				}
				
				int timerCount = Integer.parseInt(properties.getProperty("crashsensor.motion.timercount", "19").trim());
				try {
					impactSensor.setMotionTimeCounter(timerCount);			
				} catch (IOException ex) {
					log.error("runs during init timercounter into", ex);
				}
				
				int acclivtyFactor = Integer.parseInt(properties.getProperty("crashsensor.motion.acclivtyfactor", "25").trim()); 
				try {
					impactSensor.setAcclivityFactor(acclivtyFactor);
				} catch (IOException ex) {
					log.error("runs during init acclivty factor into", ex);
				}
			}

			try {
				// The sensor is started only after every setting has been sent.
				impactSensor.start();
				log.debug("initialized"); 
			} catch (IOException e) {
				log.error("runs during start into", e);
			}
		}

		/**
		 * With no "can" plugin the sensor is never created; the failure is logged and sent to the
		 * event queue as a message event naming the plugin.
		 */
		public void pluginNotFound(String name) {
			if (log.isErrorEnabled()) {
				log.error("neccessary plugin '" + name + "' not found");
			}
			Properties event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(
							5,
							new String[] { "pluginNotFound", name });
			Main.eventQueue.add(event);
		}
	}

	/**
	 * Timer task that sets the crash trigger flag back to false; it reads the item name from the
	 * adapter when it runs, not when it is scheduled.
	 */
	static class DelayedResetWriter extends TimerTask {

		private final ImpactSensorCANAdapter adapter;

		DelayedResetWriter(ImpactSensorCANAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void run() {
            try {
                Main.blackboard.put(adapter.getImpactTriggerBlackboardItem(),
                        Boolean.FALSE);
            } catch (Exception ex) {
                // Catching every exception keeps a failing blackboard write from escaping into the
                // timer that runs this task.
                log.error("runs into", ex);
            }
		}
	} // class: DelayedResetWriter

	private static final Log log = LogFactory.getLog(ImpactSensorCANAdapter.class);
  
    /**
     * Default delay, in milliseconds, before a raised crash trigger is cleared.
     */
    protected static final long DEFAULT_CRASH_RESET_TRIGGER_TIME = 1000L;

	/**
	 * Key zum speichern der Konfigurationsvariablen fuer das CAN-BasisTelegrammId.
	 */
	protected static final String IMPACTSENSOR_BASE_ID_KEY = "crashsensor.can.baseId";

	private static final int HEX_RADIX = 16;

	/**
	 * Interface das zur Kommunikation mit dem Bus verwendet wird.
	 */
	private ImpactSensor impactSensor;

	private String crashEventBlackboardItem;

	private String impactTriggerBlackboardItem;

	private String motionBlackboardItem;
	
	/**
	 * Most recently scheduled reset task, kept so a new impact can cancel it.
	 */
	private TimerTask delayedResetWriter;

	/**
	 * Reset delay in milliseconds: 0 clears the trigger at once, a negative value leaves it set, a
	 * positive value schedules a DelayedResetWriter.
	 */
	private long crashResetTriggerTime;

	public String getCrashEventBlackboardItem() {
		return this.crashEventBlackboardItem;
	}

	public long getCrashResetTriggerTime() {
		return this.crashResetTriggerTime;
	}

	public String getImpactTriggerBlackboardItem() {
		return this.impactTriggerBlackboardItem;
	}

	/**
	 * Enabled only when crashsensor is true and crashsensor.type is exactly "can"; the type
	 * defaults to "usb", so leaving it out disables this adapter, and a null configuration counts
	 * as disabled.
	 */
	public static boolean isEnabled(Properties properties) {
		if (properties == null) {
			return false;
		}
		return ConfigParserUtil.parseBoolean(properties.getProperty("crashsensor", Boolean.FALSE.toString())) &&
				properties.getProperty("crashsensor.type", "usb").equals("can");
	}

	public String getMotionBlackboardItem() {
		return this.motionBlackboardItem;
	}


	/**
	 * Schreibe Erschuetterungsereignis z.B. auf die BizLogic-Blackboard-Variable. <br>
	 * 
	 */
	public void impact(ImpactSensorEvent event) {
		// The event is stored before the trigger is raised, so the trigger never points at a
		// missing event.
		Main.blackboard.put(getCrashEventBlackboardItem(), event);
		Main.blackboard.put(getImpactTriggerBlackboardItem(), Boolean.TRUE);
		if (getCrashResetTriggerTime() == 0) { // keine Verzoegerung erwuenscht !
			// With a zero delay the trigger is true only between these two puts.
			Main.blackboard.put(getImpactTriggerBlackboardItem(), Boolean.FALSE);
		} else if (getCrashResetTriggerTime() > 0) { // > 0 <=> wenn < 0 -> nicht ausfuhren (neg. ResetzeitWert)
			// Cancelling the pending reset restarts the delay on each impact: two impacts 600 ms
			// apart with the default 1000 ms keep the trigger true until 1600 ms after the first.
			if (this.delayedResetWriter != null) {
				this.delayedResetWriter.cancel();
			}
			this.delayedResetWriter = new DelayedResetWriter(this);
			Main.timer.schedule(this.delayedResetWriter, getCrashResetTriggerTime());
		}
	}

	public void impactSensorConnectionProblem(Throwable ex) {
		log.error("impactSensorConnectionProblem()", ex);
		// The exception message becomes the detail of the message event, so an exception without a
		// message passes null.
		Properties event = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(
						5,
						new String[] { "impactConnectionErr", ex.getMessage() });
		Main.eventQueue.add(event);
	}

	public void impactSensorError(Throwable ex) {
		log.error("impactSensorError()", ex);
		Properties event = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(
						5,
						new String[] { "impactSensorErr", ex.getMessage() });
		Main.eventQueue.add(event);
	}

	/**
	 * Initialisiere die Adpter-Klasse. Der Sensor wird gestartet, sobald das
	 * CAN-Plugin initialisiert ist.
	 */
	public void init(Properties properties) {
		// The device defaults to "plugin", the only value accepted; any other throws before a
		// listener is registered, so the sensor is never set up.
		String device = properties.getProperty("crashsensor.device", "plugin");
		if (device.equals("plugin")) {
			// Setup continues later in Initializer.pluginInitialized, which attaches this adapter
			// as the sensor's listener.
			InfomanMain.getPluginManager().addPluginListener("can",
				new Initializer(properties, this));
		} else {
			throw new IllegalArgumentException("unsupported CAN device '"
					+ device
					+ "' (only plugin is supported at the moment)");
		}
	}

	public void motion(MotionSensorEvent event) {
		// Writes to the item chosen during initialization; that item is set only when motion
		// detection was enabled.
		Main.blackboard.put(getMotionBlackboardItem(), new Boolean(event.getMotionStatus()));
	}

	public void setCrashEventBlackboardItem(String crashEventBlackboardItem) {
		this.crashEventBlackboardItem = crashEventBlackboardItem;
	}

	public void setCrashResetTriggerTime(long crashResetTriggerTime) {
		this.crashResetTriggerTime = crashResetTriggerTime;
	}

	public void setImpactTriggerBlackboardItem(
			String impactTriggerBlackboardItem) {
		this.impactTriggerBlackboardItem = impactTriggerBlackboardItem;
	}

	public void setMotionBlackboardItem(String motionBlackboardItem) {
		this.motionBlackboardItem = motionBlackboardItem;
	}


}
