/*
 * Drives a power-management microcontroller over a serial line: each command is framed as a fixed
 * prefix, one code character, three argument characters, a four-character rotating checksum and CR
 * LF, and writeCommand from the base class returns the reply. Unsolicited status datagrams (code
 * 100) are parsed by handleStatus into currentStatus and compared with oldFired. When a change is
 * large enough, a clone of the status goes into a blocking queue, and a daemon thread drains that
 * queue to the registered listeners. Module names resolve through a static table either to plain
 * pins, which are written with one mask/value command, or to complex entries that run shell
 * commands or GPIO and framebuffer calls instead. initService must run before any command, because
 * it opens the port, starts reading, makes sure the IC is in PM mode and only then initializes the
 * power supply.
 */
package de.seldelia.infoman.io.phytec.pm;

import de.seldelia.infoman.handler.EmergencyShutdownHandler;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.PowerManagementModeControl;
import de.seldelia.infoman.io.PowerMangementStatus;
import de.seldelia.infoman.io.PowerSupply;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.impl.SerialPortConfig;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.phytec.PhytecPMModeControlImpl;
import de.seldelia.infoman.io.phytec.PhytecPowerManagement;
import de.seldelia.infoman.io.phytec.PowerManagementEvent;
import de.seldelia.infoman.io.phytec.PowerManagementListener;
import de.seldelia.infoman.io.phytec.PowerManagementPin;
import de.seldelia.infoman.io.phytec.pccardctl.Ident;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;
import de.seldelia.util.io.critical.CriticalIOCall;
import de.seldelia.util.io.critical.IOTimeoutWrapper;
import de.seldelia.util.lang.TimeoutGuard;
import de.seldelia.util.lang.TimeoutHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.UnboundedFifoBuffer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Power management adapter talking to the PM IC over a serial line.
 */
public class SerialPowerManagementIOAdapter extends BinaryProtocolImplNG
		implements PhytecPowerManagement, Singleton {
	private static final Log log = LogFactory.getLog(SerialPowerManagementIOAdapter.class);

	/**
	 * Device file written by triggerWatchdog while pmWatchdog is true.
	 */
	private static final String PM_WATCHDOG_DEVICE = "/dev/watchdog-0";

	/**
	 * Device file written by triggerWatchdog while pxaWatchdog is true.
	 */
	private static final String PXA_WATCHDOG_DEVICE = "/dev/watchdog";

	/**
	 * Prefix of every frame built by createCommand; each char is cast to one byte there, so every
	 * char must stay within 0..255.
	 */
	protected static final String MAGIC = "D\u00aa28Umn\r";

	/**
	 * createCommand rejects argument arrays of any other length, and appendCheksum reads args[0]
	 * to args[CRC_LENGTH - 2], so this must stay CRC_LENGTH - 1.
	 */
	protected static final int ARGS_LENGTH = 3;

	protected static final int CRC_LENGTH = 4;

	/**
	 * XORed with the command code to seed the first checksum character.
	 */
	protected static final char SALT = 0xa6;

	protected static final String EOL = "\r\n";

	/**
	 * Reply code of ping while the IC runs its main program; isPMMode treats it as true.
	 */
	protected static final int RESPONSE_PING_PM_MODE = 600;

	/**
	 * Reply code of ping while the IC is in IAP mode; isPMMode treats it as false, and checkMode
	 * then sends the jump command.
	 */
	protected static final int RESPONSE_PING_IAP_MODE = 601;

	/**
	 * Initialized at class load before the static block; createPinMaskMap does not depend on
	 * pinAliases, so this order is harmless.
	 */
	protected static final Map PIN_MASK_MAP = createPinMaskMap();

	protected static final String PM_AKKU_CHRG = "PM_AKKU_CHRG";

	protected static final String PM_AKKU_READY = "PM_AKKU_READY";

	protected static final String PM_AKKU_FAULT = "PM_AKKU_FAULT";

	protected static final String PM_AKKU_TOC = "PM_AKKU_TOC";

	protected static final String PM_GE863_MON = "PM_GE863_MON";

	protected static final String PWR_GSM = "PWR_GSM";

	protected static final String PWR_VCC = "PWR_VCC";

	protected static final String PWR_5V_ON_nOFF = "PWR_5V_ON_nOFF";

	protected static final String PWR_IO_ENA = "PWR_IO_ENA";

	protected static final String PWR_GE863_ON_nOFF = "PWR_GE863_ON_nOFF";

	protected static final String PWR_GE863_RESET = "PWR_GE863_RESET";

	protected static final String PWR_AKKU_TEST = "PWR_AKKU_TEST";

	protected static final String COMPLEX_PWR_SEQ_GSM = "GSM";

	protected static final String COMPLEX_PWR_SEQ_ETH = "ETH";

	protected static final String COMPLEX_PWR_SEQ_WIFI = "WIFI";
	
	private static final String PCCARDCTL_EXECUTABLE = "pccardctl";
	
	/**
	 * Multiplied by the raw value and PM_ANALOG_AD_VOLTAGE_FACTOR for analog address 0 in
	 * calculateVoltageOfAnalogInput.
	 */
	protected static final double ANALOG_VOLTAGE_RESOLUTION = 0.011764705882352941;

	private static final double PM_ANALOG_AD_VOLTAGE_FACTOR = 6;

	/**
	 * Multiplied by the raw value for analog address 1; no extra factor is applied.
	 */
	private static final double PM_AKKU_AD_VOLTAGE_RESOLUTION = 0.03937007874015748;

	/**
	 * Prefix that parseGetPinsResponse requires on the reply to the 'G' command.
	 */
	protected static final int RESPONSE_CURRENT_PIN_STATE = 300;

	/**
	 * getPMVersion accepts this code and the next two; all three are three digits long, so one
	 * substring offset serves them all.
	 */
	protected static final String RESPONSE_VERSION_CMD_TRADITIONAL = "400";

	protected static final String RESPONSE_VERSION_CMD_WITHBUILDDATE = "410";

	protected static final String RESPONSE_VERSION_CMD_WITHBUILDDATE_AND_IAP = "420";

	protected static final String RESPONSE_VERSION_IAP_CMD = "401";

	/**
	 * Returned by getPMVersion when the reply carries none of the known version codes.
	 */
	protected static final String FIRST_PM_IC_VERSION = "[first PM-IC version, without Version CMD]";

	/**
	 * Milliseconds for which setModem holds PWR_GE863_ON_nOFF false when switching on; the OFF
	 * value is the same step when switching off.
	 */
	protected static final long MODEM_ON_LOW_TIME = 1100;

	protected static final long MODEM_OFF_LOW_TIME = 2200;

	protected static final long MODEM_RESET_LOW_TIME = 400;

	/**
	 * Milliseconds that setModem sleeps after releasing the on/off line when switching on.
	 */
	protected static final long MODEM_ON_PWRMON_WAIT_TIME = 990;

	protected static final long MODEM_OFF_PWRMON_WAIT_TIME = 4000;

	protected static final String RESPONSE_OK = "000";

	/**
	 * setPins and setWatchdog compare the reply with equals, so it must be exactly "000 OK" plus
	 * CR, with no trailing LF or extra text.
	 */
	protected static final String SUCCESSFUL_RESULT = RESPONSE_OK + " OK\r";

	/**
	 * Reply code for an unknown command: ping passes it through, isPMMode accepts it as PM mode,
	 * and getIAPVersion maps it to NO_IAP_AVAILABLE_VERSION.
	 */
	protected static final int RESPONSE_INVALID_COMMAND = 501;

	protected static final String NO_IAP_AVAILABLE_VERSION = "[no IAP available]";

	/**
	 * Wrap bound passed to getDiff for the four-hex-digit counter fields of the status message.
	 */
	private static final int MAX_COUNTER = 0xFFFF;

	/**
	 * Wrap bound passed to getDiff for the four-hex-digit time field of the status message.
	 */
	private static final int MAX_TIME = 0xFFFF;

	/**
	 * Scale factor in getFrequency, applied together with the precision divisor.
	 */
	private static final int PM_TIME_FACTOR = 100;

	private static final int ANALOG_INTPUT_COUNT = 2;

	private static final int COUNTER_COUNT = 2;

	/**
	 * Default per-port masks of the bits whose change may fire an event; 0x7E on port 0 ignores
	 * bits 0 and 7.
	 */
	private static final int DEFAULT_REGISTER_FIRE_MASK_P0 = 0x7E;

	private static final int DEFAULT_REGISTER_FIRE_MASK_P1 = 0x60;

	private static final int DEFAULT_REGISTER_FIRE_MASK_P2 = 0x7F;

	private static final int DEFAULT_REGISTER_FIRE_MASK_P3 = 0x03;

	/**
	 * Filled in the static block; getPinAlias looks keys up as "P<port>.<pin>".
	 */
	private static final Properties pinAliases = new Properties();

	/**
	 * This field and the next one hold the same reflectively created instance, or both are null
	 * when creating it failed.
	 */
	private static TimeoutHandler emergencyShutdownHandler;

	private static EmergencyShutdownHandler emergencyPMShutdownHandler;
	
	/**
	 * Milliseconds, used when the pccardctl timeout property is absent.
	 */
	private static final int DEFAULT_PCCARDCTL_EXEC_TIMEOUT = 30*1000;

	static {
		// A missing resource yields a null stream, Properties.load then throws, the error is
		// logged, and getPinAlias returns null for every key.
		InputStream in = SerialPowerManagementIOAdapter.class
				.getResourceAsStream("PowerManagementPins.properties");
		try {
			pinAliases.load(in);
		} catch (Exception ex) {
			log.error("can't load PM Pin Aliases", ex);
		} finally {
			IOUtils.closeQuietly(in);
		}

		try {
			// Loaded by name and created through its no-arg constructor; the one instance must
			// implement both TimeoutHandler and EmergencyShutdownHandler, or the cast fails and
			// both fields are set to null.
			Class clazz = Class
					.forName("de.seldelia.infoman.handler.EmergencyShutdownHandlerImpl");
			Object instance = clazz.newInstance();
			emergencyShutdownHandler = (TimeoutHandler) instance;
			emergencyPMShutdownHandler = (EmergencyShutdownHandler) instance;
		} catch (Exception ex) {
			log.fatal("get EmergencyShutdownHandler runs into:", ex);
			emergencyShutdownHandler = null;
			emergencyPMShutdownHandler = null;
		}
	}

	/**
	 * <p>
	 * Adapts an blocking event queue between fire handler and event handler.
	 * </p>
	 */
	class EventQueueRunner implements Runnable {
		/**
		 * This implementation uses the internal <code>eventQueue</code> to
		 * remove incoming events from the fire handler and send them to the
		 * registered listener.
		 * 
		 */
		public void run() {
			while (true) {
				try {
					// The blocking buffer's remove waits until an event is queued, so this loop
					// idles without spinning.
					PowerManagementEvent event = (PowerManagementEvent) eventQueue
							.remove();
					if (event != null) {
						if (log.isDebugEnabled()) {
							log.debug("EventQueue event received. " + event);
						}
						// Runs on this queue thread, never on the reading thread, so a slow
						// listener delays other events but does not stop status parsing.
						notifyListeners(event);
					} else {
						log.warn("EventQueue empty event received");
					}
				} catch (Throwable ex) {
					// Catching Throwable keeps the single queue thread alive after a listener or
					// queue failure.
					log.error("EventQueue runs into", ex);
				}
			}
		}

	}

	/**
	 * Blocking queue of events waiting to be sent to the listeners.
	 */
	private final Buffer eventQueue = BufferUtils
			.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
					PredicateUtils.instanceofPredicate(PowerManagementEvent.class)));

	/**
	 * Open watchdog device streams, keyed by device path.
	 */
	private final Map watchdogFileOuputStreams = new HashMap(2);

	/**
	 * The current value of the Powermanagement. This instance gets filled with
	 * life in the Reading Thread.
	 */
	private final PowerManagementEvent currentStatus = new PowerManagementEvent();

	/**
	 * Values of the last fired events, used to detect changes exceeding the
	 * fire deltas.
	 */
	private final PowerManagementEvent oldFired = new PowerManagementEvent();

	/**
	 * the thread which transfers incoming events from the fire handler to the
	 * event handler.
	 */
	private final Thread eventQueueThread;

	/**
	 * List of {@link PowerManagementListener}s.
	 */
	private final Vector eventListeners = new Vector();

	/**
	 * Value for Analog Event fire detection: If value differences exceeds this
	 * delta, this analog powermanagement event fires.
	 */
	private final int[] adFireDelta = new int[ANALOG_INTPUT_COUNT];

	/**
	 * Value for Counter Event fire detection: If value differences exceeds this
	 * delta, this counter powermanagement event fires.
	 */
	private final int[] cntFireDelta = new int[COUNTER_COUNT];

	/**
	 * Threshold that the change in computed frequency must exceed before a frequency event fires
	 * for that counter.
	 */
	private final int[] cntFreqFireDelta = new int[COUNTER_COUNT];

	/**
	 * Stays 0 until setFrequencyPrecisionDivisor is called, and with 0 getFrequency multiplies the
	 * rate by zero, so every computed frequency is 0.
	 */
	private final int[] cntFreqPrecisionDivisor = new int[COUNTER_COUNT];

	/**
	 * If true, counter insputs fire events.
	 */
	private final boolean[] counterFireEnabled;

	/**
	 * Frequency events are off by default (set in the constructor), unlike plain counter events.
	 */
	private final boolean[] counterFreqFireEnabled;

	/**
	 * This Array stores the counter values of the previous status message.
	 */
	private final int[] lastCounterValue = new int[COUNTER_COUNT];

	/**
	 * This is an Array of bit value trues, which are set on one register
	 * position, a change of the port with the identical index as the
	 * registerFiredMaskIndex itself will fire a port
	 */
	private final int[] registerFireMask = new int[] { DEFAULT_REGISTER_FIRE_MASK_P0,
			DEFAULT_REGISTER_FIRE_MASK_P1, DEFAULT_REGISTER_FIRE_MASK_P2, DEFAULT_REGISTER_FIRE_MASK_P3 };

	/**
	 * The exec Service used to run tasks beyond the JVM.
	 */
	private ExecService execService;

	private final PhytecPMModeControlImpl pmModeControl = new PhytecPMModeControlImpl();

	private final PowerSupplyImplNG powerSupply = new PowerSupplyImplNG();

	private Properties properties;

	/**
	 * Selects whether triggerWatchdog writes PM_WATCHDOG_DEVICE; true by default.
	 */
	private boolean pmWatchdog = true;
	
	/**
	 * Selects whether triggerWatchdog writes PXA_WATCHDOG_DEVICE; false by default.
	 */
	private boolean pxaWatchdog = false;

	/**
	 * last time code of power management interface.
	 */
	private int lastStatusTime;
	
	/**
	 * Milliseconds allowed for one pccardctl call in setWifiEnabled; set in initService.
	 */
	private long pccardctlExecTimeOut;

	/**
	 * Sets the default fire settings and starts the queue thread at construction, before
	 * initService; the daemon flag means this thread never keeps the JVM alive.
	 */
	public SerialPowerManagementIOAdapter() {
		super(log);

		counterFireEnabled = new boolean[COUNTER_COUNT];
		Arrays.fill(counterFireEnabled, true);

		counterFreqFireEnabled = new boolean[COUNTER_COUNT];
		Arrays.fill(counterFreqFireEnabled, false);

		// A default analog delta of 3 means a raw change of 4 or more is needed to fire.
		setAnalogFireDelta(new int[] { 3, 3 });
		setReadingThreadName("PM-read");
		pmModeControl.initService(null);

		eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(),
				new EventQueueRunner(), "PM-EventQueue");
		eventQueueThread.setDaemon(true);
		eventQueueThread.start();
	}

	/**
	 * The contains check uses the listener's equals, so adding an equal listener twice registers
	 * it once.
	 */
	public void addListener(PowerManagementListener listener) {
		synchronized (eventListeners) {
			if (!eventListeners.contains(listener)) {
				eventListeners.add(listener);
			}
		}
	}

	/**
	 * Converts a raw 8-bit reading; for example, raw 170 on address 0 gives 170 × 0.0117647… × 6 =
	 * 12.0, and raw 127 on address 1 gives 127 × 0.0393700… = 5.0.
	 */
	public double calculateVoltageOfAnalogInput(int address, int bitValue) {
		switch (address) {
		case 0:
			return ANALOG_VOLTAGE_RESOLUTION * bitValue
					* PM_ANALOG_AD_VOLTAGE_FACTOR;

		case 1:
			// PM_AKKU_AD
			return PM_AKKU_AD_VOLTAGE_RESOLUTION * bitValue;

		default:
			throw new IllegalArgumentException("invalid address");
		}
	}

	/**
	 * Create a byte array for the communication on the serial connection with
	 * the power management IC.
	 * 
	 * @param code -
	 *            the code
	 * @param args -
	 *            the arguments for the given <code>code</code>
	 * @return - the communication byte array which can be send to the power
	 *         management IC
	 */
	public byte[] createCommand(char code, char[] args) {
		// Rejects null and wrong-length arguments before anything is built.
		if (args == null || args.length != ARGS_LENGTH) {
			throw new IllegalArgumentException(
					"arguments cannot be null and must have a length of "
							+ ARGS_LENGTH);
		}
		StringBuffer cmd = new StringBuffer(MAGIC);
		cmd.append(code);
		cmd.append(args);
		// The checksum covers only the code and the arguments, not the prefix.
		appendCheksum(cmd, code, args);
		cmd.append(EOL);

		// Each char is truncated to its low byte, so a frame is always MAGIC's length plus 10
		// bytes (1 code, 3 arguments, 4 checksum, 2 for CR LF).
		byte[] byteCMD = new byte[cmd.length()];
		int index = 0;

		while (index < byteCMD.length) {
			byteCMD[index] = (byte) cmd.charAt(index);
			index++;
		}
		return byteCMD;
	}

	/**
	 * The array getters here and below return the live arrays, so writes by a caller change the
	 * thresholds directly.
	 */
	public int getAnalogFireDelta(int index) {
		return adFireDelta[index];
	}

	public int[] getAnalogFireDelta() {
		return adFireDelta;
	}

	/**
	 * Reads the value from the last status message parsed on the reading thread; no command is
	 * sent.
	 */
	public int getAnalogInput(int address) throws PowerManagementException {
		return currentStatus.getAd(address);
	}

	public double getAnalogInputVoltage(int address)
			throws PowerManagementException {
		return calculateVoltageOfAnalogInput(address, getAnalogInput(address));
	}

	public int getCounterFireDelta(int index) {
		return cntFireDelta[index];
	}

	public int[] getCounterFireDelta() {
		return cntFireDelta;
	}

	public int getCounterFreqFireDelta(int index) {
		return cntFreqFireDelta[index];
	}

	public int[] getCounterFreqFireDelta() {
		return cntFreqFireDelta;
	}

	public int getCounterInput(int address) throws PowerManagementException {
		return currentStatus.getCounter(address);
	}

	/**
	 * Returns the live object that handleStatus keeps updating under its own monitor; use
	 * getStatus for a snapshot.
	 */
	public PowerManagementEvent getCurrentStatus() {
		return currentStatus;
	}

	public int getFrequencyPrecisionDivisor(int index) {
		return cntFreqPrecisionDivisor[index];
	}

	/**
	 * Synchronized, and the finally block always sends the jump command, so the IC is sent back to
	 * its main program even when the reply cannot be parsed.
	 */
	public synchronized String getIAPVersion() throws PowerManagementException {
		log.trace("getIAPVersion()");
		try {
			String response = sendCommand('I', '\0', '\0', '\0');
			if (log.isTraceEnabled()) {
				log.trace("getIAPVersion() response: '" + response + "'");
			}
			// A reply such as "401 <version>" yields the text after the code and one separator
			// character, trimmed.
			if (response.startsWith(RESPONSE_VERSION_IAP_CMD)) {
				return response.substring(RESPONSE_VERSION_IAP_CMD.length() + 1)
						.trim();
			}
			if (response.startsWith(Integer.toString(RESPONSE_INVALID_COMMAND))) {
				return NO_IAP_AVAILABLE_VERSION;
			}
			throw new PowerManagementException("unexpected Response: "
					+ response);
		} finally {
			iapJumpIntoMain();
		}
	}

	public String getPMVersion() throws PowerManagementException {
		// The second argument character is 2; any reply without a known version code falls through
		// to FIRST_PM_IC_VERSION.
		String response = sendCommand('V', (char) 2, '\0', '\0');
		if (response.startsWith(RESPONSE_VERSION_CMD_TRADITIONAL)
				|| response.startsWith(RESPONSE_VERSION_CMD_WITHBUILDDATE)
				|| response.startsWith(RESPONSE_VERSION_CMD_WITHBUILDDATE_AND_IAP)) {
			// All accepted codes are three characters long, so cutting at index 4 drops the code
			// and one separator.
			return response.substring(RESPONSE_VERSION_CMD_TRADITIONAL
					.length() + 1).trim();
		}
		if (response.startsWith(RESPONSE_VERSION_IAP_CMD)) {
			log.warn("getVersion() IAP Mode? Is this ok?");
			return response.substring(RESPONSE_VERSION_IAP_CMD.length() + 1)
					.trim();
		}
		return FIRST_PM_IC_VERSION;
	}

	/**
	 * Only primary names are in the table, because createPinMaskMap registers no aliases; an
	 * unknown name throws IllegalArgumentException.
	 */
	public static PowerManagementPin getPin(String module) {
		if (!PIN_MASK_MAP.containsKey(module)) {
			throw new IllegalArgumentException("unkown module");
		}
		return (PowerManagementPin) PIN_MASK_MAP.get(module);
	}

	/**
	 * For example, port 1 and pin 6 look up "P1.6".
	 */
	public static String getPinAlias(int port, int pin) {
		String key = "P" + port + "." + pin;
		return pinAliases.getProperty(key);
	}

	/**
	 * Sends 'G' and returns four port bytes, P0 to P3, parsed from the reply.
	 */
	public int[] getPins() throws PowerManagementException {
		String response = sendCommand('G', '\0', '\0', '\0');
		return parseGetPinsResponse(response);
	}

	public PowerManagementModeControl getPowerManagementModeControl() {
		return pmModeControl;
	}

	public PowerSupply getPowerSupply() {
		return powerSupply;
	}

	/**
	 * Returns a clone, so the caller's copy is not changed by later status messages.
	 */
	public PowerMangementStatus getStatus() throws PowerManagementException {
		try {
			return (PowerManagementEvent) currentStatus.clone();
		} catch (CloneNotSupportedException ex) {
			throw new PowerManagementException(ex);
		}
	}

	public String getVersion() throws PowerManagementException {
		StringBuffer buffer = new StringBuffer("PM: ");
		buffer.append(getPMVersion());
		return buffer.toString();
	}

	/**
	 * Waits for no reply; checkMode pauses 2 seconds afterwards before pinging again.
	 */
	public void iapJumpIntoMain() throws PowerManagementException {
		log.trace("iapJumpIntoMain()");
		sendCommandWithoutResponse('j', '\0', '\0', '\0');
		log.trace("iapJumpIntoMain() done");
	}

	/**
	 * The order matters: the exec service and timeouts come first, then the port is opened and its
	 * streams are attached, reading starts, mode is checked, and the power supply is initialized
	 * last with this adapter.
	 */
	public void initService(Properties properties) throws Exception {
		log.trace("initService()");

		this.properties = properties;
		execService = (ExecService) InfomanIOUtil.getSharedInstance()
				.getServiceImpl("infoman.service.exec");
		
		pccardctlExecTimeOut = ConfigParserUtil.getInteger(
				properties,
				"phytecIO.power.wd.pm.pccardCtlExecTimeout",
				DEFAULT_PCCARDCTL_EXEC_TIMEOUT);

		log.trace("exec configured");
		// No default is given here for the response timeout.
		setResponseTimeout(ConfigParserUtil.getLong(properties,
				"phytecIO.power.responseTimeout"));
		log.trace("response timeout configured");

		log.trace("device: '"
				+ properties.getProperty("phytecIO.power.device") + "'");
		CommPortIdentifier portId = CommPortIdentifier
				.getPortIdentifier(properties.getProperty("phytecIO.power.device"));
		log.trace("portId found: " + portId);
		// Opens the port under a fixed owner name and waits up to 5000 ms if another owner holds
		// it.
		SerialPort serialPort = (SerialPort) portId.open("PM-8051", 5000);
		log.trace("serial port opened");
		SerialPortConfig serialPortConfig = new SerialPortConfig(properties);
		serialPortConfig
				.configure(serialPort, "phytecIO.power.device");
		log.trace("configured");

		setInputStream(serialPort.getInputStream());
		setOutputStream(serialPort.getOutputStream());
		// Reading is started before checkMode sends its first ping.
		startReading();
		// One retry after a 2-second pause; if the retry also fails, the first exception is
		// rethrown.
		try {
			checkMode();
		} catch (IOException ex) {
			log.error("runs during PM Mode check into, retry", ex);
			Thread.sleep(2000);
			try {
				checkMode();
			} catch (IOException ex2) {
				log.fatal("runs during PM Mode check into", ex2);
				throw ex;
			}
		}
		log.trace("before init power supply");
		powerSupply.initService(properties, this);

		log.trace("initService() done");
	}

	public boolean isCounterFire(int index) {
		return counterFireEnabled[index];
	}

	public boolean isCounterFreqFire(int index) {
		return counterFreqFireEnabled[index];
	}

	/**
	 * Complex pins answer through their own isState; plain pins are read from a fresh 'G' reply
	 * each call.
	 */
	public boolean isModuleState(String module) throws PowerManagementException {
		PowerManagementPin pin = getPin(module);
		if (pin instanceof ComplexPowerManagementPinNG) {
			ComplexPowerManagementPinNG complexPin = (ComplexPowerManagementPinNG) pin;
			return complexPin.isState(this);
		}
		return parseIsModuleStateResponse(getPins(), pin);
	}

	public boolean isPMMode() throws PowerManagementException {
		log.trace("isPMMode()");
		boolean result;
		// The missing break after the 501 case makes an invalid-command reply count as PM mode
		// after the warning; any other code gives false.
		switch (ping()) {
		case RESPONSE_INVALID_COMMAND:
			log
					.warn("isPMMode() no other mode supported. Old PM Version");
		case RESPONSE_PING_PM_MODE:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		if (log.isTraceEnabled()) {
			log.trace("isPMMode() result: " + result);
		}
		return result;
	}

	/**
	 * Queries the pins each call; address 0 tests bit 2 (0x04) of port 0 and address 1 tests bit 1
	 * (0x02).
	 */
	public boolean isWakeupSignal(int address) throws PowerManagementException {
		int pin0 = getPins()[0];
		switch (address) {
		case 0:
			return (pin0 & 0x04) > 0;
		case 1:
			return (pin0 & 0x02) > 0;
		default:
			throw new IllegalArgumentException("invalid address");
		}
	}

	public static boolean parseIsModuleStateResponse(int[] pins,
			PowerManagementPin pin) {
		// Access mode 2 marks a pin that cannot be read; createSetPinsMaskValue likewise rejects
		// mode 0 for writing.
		if (pin.getAccessMode() == 2) {
			throw new IllegalArgumentException("pin is not readable");
		}

		// pins[] holds port bytes 0..255, so "> 0" means at least one masked bit is set.
		return (pin.getMask() & pins[pin.getPinIndex()]) > 0;
	}

	public int ping() throws PowerManagementException {
		log.trace("ping()");
		// The four characters "ping" fill the code and the three argument slots.
		String response = sendCommand('p','i','n','g');
		if (log.isTraceEnabled()) {
			log.trace("ping() '" + response + "'");
		}
		if (response.startsWith(Integer.toString(RESPONSE_PING_PM_MODE))) {
			return RESPONSE_PING_PM_MODE;
		}
		if (response.startsWith(Integer.toString(RESPONSE_PING_IAP_MODE))) {
			return RESPONSE_PING_IAP_MODE;
		}
		if (response.startsWith(Integer.toString(RESPONSE_INVALID_COMMAND))) {
			return RESPONSE_INVALID_COMMAND;
		}
		throw new PowerManagementException("unexpected Response: " + response);
	}

	/**
	 * The finally block calls System.exit after the shutdown command, whether it succeeded or
	 * failed.
	 */
	public void reboot() throws PowerManagementException {
		try {
			execService.executeBlocking(new String[] { "shutdown", "-r",
					"now" });
		} catch (IOException ex) {
			log.error("reboot() runs into", ex);
			throw new PowerManagementException(ex.getMessage());
		} finally {
			log.info("reboot");
			System.exit(-1);
		}
	}

	public void removeListener(PowerManagementListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	public String sendCommand(char code, char arg1, char arg2, char arg3)
			throws PowerManagementException {

		byte[] cmd = createCommand(code, new char[] { arg1, arg2, arg3 });
		try {
			// Decoded with the platform default charset; callers match replies with startsWith or
			// equals.
			return new String(writeCommand(cmd));
		} catch (IOException ex) {
			throw new PowerManagementException(ex);
		}
	}

	public void sendCommandWithoutResponse(char code, char arg1, char arg2,
			char arg3) throws PowerManagementException {
		byte[] cmd = createCommand(code, new char[] { arg1, arg2, arg3 });
		try {
			writeCommandWithoutResponse(cmd);
		} catch (IOException ex) {
			throw new PowerManagementException(ex);
		}
	}

	public void setAnalogFireDelta(int index, int analogFireDelta) {
		adFireDelta[index] = analogFireDelta;
	}

	/**
	 * Copies exactly two entries; a shorter array throws ArrayIndexOutOfBoundsException and extra
	 * entries are ignored.
	 */
	public void setAnalogFireDelta(int[] analogFireDelta) {
		System.arraycopy(analogFireDelta, 0, this.adFireDelta, 0,
				ANALOG_INTPUT_COUNT);
	}

	public void setCounterFire(int index, boolean enabled) {
		if (log.isTraceEnabled()) {
			log.trace("setCounterFire() " + index + ":" + enabled);
		}
		counterFireEnabled[index] = enabled;
	}

	public void setCounterFireDelta(int index, int counterFireDelta) {
		if (log.isTraceEnabled()) {
			log.trace("setCounterFireDelta() " + index + ":" + counterFireDelta);
		}
		cntFireDelta[index] = counterFireDelta;
	}

	/**
	 * Copies exactly COUNTER_COUNT entries, with the same length rule as setAnalogFireDelta.
	 */
	public void setCounterFireDelta(int[] counterFireDelta) {
		System.arraycopy(counterFireDelta, 0, this.cntFireDelta, 0,
				COUNTER_COUNT);
	}

	public void setCounterFreqFire(int index, boolean enabled) {
		if (log.isTraceEnabled()) {
			log.trace("setCounterFreqFire() " + index + ":" + enabled);
		}
		counterFreqFireEnabled[index] = enabled;
	}

	public void setCounterFreqFireDelta(int index, int counterFreqFireDelta) {
		if (log.isTraceEnabled()) {
			log.trace("setCounterFreqFireDelta() " + index + ":"
					+ counterFreqFireDelta);
		}
		cntFreqFireDelta[index] = counterFreqFireDelta;
	}

	public void setCounterFreqFireDelta(int[] counterFreqFireDelta) {
		System.arraycopy(counterFreqFireDelta, 0, this.cntFreqFireDelta, 0,
				COUNTER_COUNT);
	}

	/**
	 * Only 1, 10 and 100 are accepted; the divisor scales the integer frequency, so 10 keeps one
	 * decimal place.
	 */
	public void setFrequencyPrecisionDivisor(int index,
			int frequencyPrecisionDivisor) {
		switch (frequencyPrecisionDivisor) {
		case 1:
		case 10:
		case 100:
			cntFreqPrecisionDivisor[index] = frequencyPrecisionDivisor;
			break;
		default:
			throw new IllegalArgumentException(
					"unkown frequency precision divisor (only 1,10 or 100 are valid)");
		}

	}

	/**
	 * Synchronized and reentrant: setModem calls back into this method while the monitor is held,
	 * so its sleeps block other synchronized calls for several seconds.
	 */
	public synchronized void setModuleState(String module, boolean state)
			throws PowerManagementException {
		if (log.isTraceEnabled()) {
			log.trace("setModuleState() " + module + " " + state);
		}
		PowerManagementPin pin = getPin(module);
		if (pin instanceof ComplexPowerManagementPinNG) {
			ComplexPowerManagementPinNG complexPin = (ComplexPowerManagementPinNG) pin;
			complexPin.setState(this, state);

		} else {
			// Wraps the single pin so it goes out through the same mask/value command as multi-pin
			// changes.
			Map map = new HashMap(1);
			map.put(module, state ? Boolean.TRUE : Boolean.FALSE);
			setPins(map);
		}
	}

	/**
	 * Enabling only triggers the configured watchdog devices; disabling sends 'W' and requires the
	 * exact OK reply.
	 */
	public void setWatchdog(boolean enabled) throws PowerManagementException {
		if (enabled) {
			triggerWatchdog();
			log.trace("watchdog enabled");
		} else {
			String response = sendCommand('W', '\0', '\0', '\0');
			if (!response.equals(SUCCESSFUL_RESULT)) {
				throw new PowerManagementException("unexpected response '"
						+ response + "'");
			}
			log.warn("watchdog disabled");
		}
	}

	/**
	 * Each pin is cut only when its property is true; VCC defaults to true and the others to
	 * false, so by default only PWR_VCC is switched off. An empty map still sends a command with
	 * mask 0.
	 */
	public void shutdown() throws PowerManagementException {
		Map map = new HashMap();
		if (ConfigParserUtil.parseBoolean(properties.getProperty(
                "powermanagement.shutdown.5V", Boolean.FALSE.toString()))) {
			map.put(PWR_5V_ON_nOFF, Boolean.FALSE);
		}
		if (ConfigParserUtil.parseBoolean(properties.getProperty(
                "powermanagement.shutdown.gsm", Boolean.FALSE.toString()))) {
			map.put(PWR_GSM, Boolean.FALSE);
		}
		if (ConfigParserUtil.parseBoolean(properties.getProperty(
                "powermanagement.shutdown.vcc", Boolean.TRUE.toString()))) {
			map.put(PWR_VCC, Boolean.FALSE);
		}
		log.debug("shutdown()");
		setPins(map);
		log.debug("shutdown() - done");
	}

	public void triggerWatchdog() throws PowerManagementException {
		if (pmWatchdog) {
			triggerWatchdog(PM_WATCHDOG_DEVICE);
		}
		if (pxaWatchdog) {
			triggerWatchdog(PXA_WATCHDOG_DEVICE);
		}
	}

	/**
	 * Registers the pin under its name; aliases, when given, map to the same pin object.
	 */
	protected static void addPin(Map map, PowerManagementPin pin) {
		addPin(map, pin, null);
	}

	protected static void addPin(Map map, PowerManagementPin pin,
			String[] aliases) {
		map.put(pin.getName(), pin);
		if (aliases != null) {
			for (int index = 0; index < aliases.length; index++) {
				map.put(aliases[index], pin);
			}
		}
	}

	/**
	 * Each later checksum char is the previous one rotated right by one bit and XORed with the
	 * next argument; for code 'G' (0x47) with zero arguments, 0xA6 ^ 0x47 = 0xE1, then 0xF0, 0x78
	 * and 0x3C.
	 */
	protected void appendCheksum(StringBuffer cmd, char code, char[] args) {
		char[] crc = new char[CRC_LENGTH];
		crc[0] = (char) (SALT ^ code);
		for (int index = 1; index < CRC_LENGTH; index++) {
			// rotate the previous checksum byte right by one bit
			char oldCrc = (char) ((crc[index - 1] >> 1 & 0x7F) | (crc[index - 1] & 0x01) << 7);
			crc[index] = (char) (oldCrc ^ args[index - 1]);
		}
		cmd.append(crc);
	}

	/**
	 * Pings; if the IC is not in PM mode, sends the jump, waits 2 seconds and pings again. A
	 * second failure throws IllegalStateException.
	 */
	protected void checkMode() throws PowerManagementException {
		log.trace("checkMode()");
		if (!isPMMode()) {
			log.trace("checkMode() try to switch from IAP to PM mode");
			iapJumpIntoMain();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				log.error("checkMode() runs during wait for PM IC boot into",
						ex);
			}
			if (!isPMMode()) {
				log.fatal("cannot switch from IAP to PM mode");
				throw new IllegalStateException(
						"cannot switch from IAP to PM mode");
			}
		}
		log.trace("checkMode() PM is in PM Mode");
	}

	/**
	 * Keys must be Strings and values PowerManagementPins, or the predicated map rejects them; the
	 * result is wrapped unmodifiable.
	 */
	protected static Map createPinMaskMap() {
		Map map = MapUtils.predicatedMap(new HashMap(), PredicateUtils
				.instanceofPredicate(String.class), PredicateUtils
				.instanceofPredicate(PowerManagementPin.class));

		addPin(map, new PowerManagementPin(PM_AKKU_CHRG, 0, 5,
				0, true));
		addPin(map, new PowerManagementPin(PM_AKKU_READY, 0, 6,
				0, true));
		addPin(map, new PowerManagementPin(PM_GE863_MON, 1, 6,
				0));
		addPin(map, new PowerManagementPin(PWR_GSM, 2, 5,
				1));
		addPin(map, new PowerManagementPin(PWR_VCC, 2, 1,
				1));
		addPin(map, new PowerManagementPin(PWR_5V_ON_nOFF, 2, 2,
				1));
		addPin(map, new PowerManagementPin(PWR_IO_ENA, 2, 3,
				1));
		addPin(map, new PowerManagementPin(PWR_GE863_ON_nOFF, 2, 4,
				1));
		addPin(map, new PowerManagementPin(PWR_GE863_RESET, 2, 0,
				1));
		addPin(map, new PowerManagementPin(PWR_AKKU_TEST, 2, 6,
				1));
		addPin(map, new PowerManagementPin(PM_AKKU_FAULT, 3, 1,
				0, true));
		addPin(map, new PowerManagementPin(PM_AKKU_TOC, 3, 0,
				0, true));
		// Complex entries bypass the pin command: their state is read and set through the adapter
		// or other services each time.
		addPin(map, new ComplexPowerManagementPinNG(COMPLEX_PWR_SEQ_ETH,
				1) {
			public boolean isState(SerialPowerManagementIOAdapter ioAdapter)
					throws PowerManagementException {
				return ioAdapter.isEthernet();
			}

			public void setState(SerialPowerManagementIOAdapter ioAdapter,
					boolean state) throws PowerManagementException {
				ioAdapter.setEthernet(state);
			}
		});
		addPin(map, new ComplexPowerManagementPinNG(COMPLEX_PWR_SEQ_WIFI,
				1) {
			public boolean isState(SerialPowerManagementIOAdapter ioAdapter)
					throws PowerManagementException {
				return ioAdapter.isWifiEnabled();
			}

			public void setState(SerialPowerManagementIOAdapter ioAdapter,
					boolean state) throws PowerManagementException {
				ioAdapter.setWifiEnabled(state);
			}
		});
		addPin(map, new ComplexPowerManagementPinNG(COMPLEX_PWR_SEQ_GSM,
				2) {
			// the modem state is not read back, it is always reported as on
			public boolean isState(SerialPowerManagementIOAdapter ioAdapter)
					throws PowerManagementException {
				return true;
			}

			public void setState(SerialPowerManagementIOAdapter ioAdapter,
					boolean state) throws PowerManagementException {
				ioAdapter.setModem(state);
			}
		});
		addPin(map, new ComplexPowerManagementPinNG("VGA_GPIO",
				1) {
			public boolean isState(SerialPowerManagementIOAdapter ioAdapter)
					throws PowerManagementException {
				try {
					return GPIOUtil.getSharedInstance().isVGAEnabled();
				} catch (IOException ex) {
					throw new PowerManagementException(ex);
				}
			}

			public void setState(SerialPowerManagementIOAdapter ioAdapter,
					boolean state) throws PowerManagementException {
				try {
					GPIOUtil.getSharedInstance().setVGAEnabled(state);
				} catch (IOException ex) {
					throw new PowerManagementException(ex);
				}
			}
		});
		addPin(map, new ComplexPowerManagementPinNG("FRAMEBUFFER",
				1) {
			public boolean isState(SerialPowerManagementIOAdapter ioAdapter)
					throws PowerManagementException {
				try {
					return FrameBufferUtil.getSharedInstance().isEnabled();
				} catch (IOException ex) {
					throw new PowerManagementException(ex);
				}
			}

			public void setState(SerialPowerManagementIOAdapter ioAdapter,
					boolean state) throws PowerManagementException {
				try {
					FrameBufferUtil.getSharedInstance().setEnabled(state);
				} catch (IOException ex) {
					throw new PowerManagementException(ex);
				}
			}
		});
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Called for datagrams that isAsyncResponse accepts; only code 100 changes state, while 101
	 * and 401 are just logged.
	 */
	protected void asyncResponse(byte[] msg) {
		if (log.isTraceEnabled()) {
			log.trace("asyncResponse() '" + new String(msg).trim() + "'");
		}
		int code = getCode(msg);
		switch (code) {
		case 100:
			handleStatus(msg);
			break;
		case 101:
			log.warn("internal watchdog reset");
			break;
		case 401:
			log.warn("IAP Version -> jump to program");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns {mask, value}: every pin's mask is ORed into the first entry, and its bit index is
	 * set or cleared in the second according to the map's Boolean.
	 */
	protected int[] createSetPinsMaskValue(Map modules) {
		int[] maskValue = new int[2];
		Iterator it = modules.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!PIN_MASK_MAP.containsKey(entry.getKey())) {
				throw new IllegalArgumentException("invalid module name");
			}
			PowerManagementPin pin = getPin((String) entry.getKey());
			// Access mode 0 pins cannot be written, so any attempt throws.
			if (pin.getAccessMode() == 0) {
				throw new IllegalArgumentException(
						"module ist not a read only pin");
			}
			maskValue[0] |= pin.getMask();
			maskValue[1] = setBit(maskValue[1], pin.getBitIndex(),
					getState(modules, (String) entry.getKey()));
		}

		return maskValue;
	}

	/**
	 * The predicated buffer rejects anything that is not a PowerManagementEvent; add does not
	 * block because the underlying buffer is unbounded.
	 */
	protected void fireEvent(PowerManagementEvent event) {
		eventQueue.add(event);
	}

	/**
	 * The first three bytes are parsed as a decimal code; non-digit input throws
	 * NumberFormatException.
	 */
	protected int getCode(byte[] msg) {
		return Integer.parseInt(new String(msg, 0, 3));
	}

	/**
	 * Counter 0 frequency uses bit 16 and counter 1 uses bit 32 of the fire and flank masks.
	 */
	protected int getCounterFrequencyPortFireMask(int portIndex) {
		return 1 << (4 + portIndex);
	}

	/**
	 * Handles one wraparound; for example, last 0xFFF0, current 0x0010 and max 0xFFFF give (65535
	 * − 65520) + 16 = 31.
	 */
	protected int getDiff(int currentValue, int lastValue, int maxValue) {
		int result = currentValue - lastValue;
		if (lastValue > currentValue) {
			result = (maxValue - lastValue) + currentValue;
		}
		return result;
	}

	/**
	 * Count change divided by time change, times divisor × 100, rounded half up; a change of 50
	 * over 100 time units with divisor 10 gives 500. A time change of 0 gives infinity or NaN, and
	 * the int cast turns these into Integer.MAX_VALUE or 0.
	 */
	protected int getFrequency(int valueDiff, int timeDiff,int freqPrecision) {
		float freq = ((float) valueDiff) / timeDiff;
		freq *= freqPrecision * (float) PM_TIME_FACTOR;
		return (int) (freq + 0.5f);
	}

	/**
	 * Ports 0 to 3 use bits 64, 128, 256 and 512 of the fire mask.
	 */
	protected int getPortFireMask(int portIndex) {
		return 1 << (6 + portIndex);
	}

	/**
	 * The map value must be a Boolean; any other value throws ClassCastException and null throws
	 * NullPointerException.
	 */
	protected boolean getState(Map modules, String module) {
		return ((Boolean) modules.get(module)).booleanValue();
	}

	/**
	 * Expects "100 TTTT AA BB CCCC DDDD P0P1P2P3", with single separators that are not checked.
	 * Fire bits: 1 and 2 for the analog inputs, 4 and 8 for the counters, 16 and 32 for the
	 * frequencies, 64 to 512 for the ports.
	 */
	protected void handleStatus(byte[] msg) {
		String msgStr = new String(msg).trim();
		if (log.isTraceEnabled()) {
			log.trace("handleStatus() '" + msgStr + "'");
		}
		// The monitor keeps readers of currentStatus from seeing a half-updated message and also
		// guards oldFired.
		synchronized (currentStatus) {
			int fireMask = 0;
			int flanks = 0;
			// The previous counters and time are saved before they are overwritten, because the
			// frequency needs the change between consecutive messages.
			System.arraycopy(currentStatus.getCounter(), 0, lastCounterValue, 0,
					lastCounterValue.length);
			lastStatusTime = currentStatus.getTime();

			// TIME
			currentStatus.setTime(Integer.parseInt(msgStr.substring(4, 8), 16));

			// AD 0
			if (currentStatus.setAd(0, Integer.parseInt(msgStr.substring(9, 11),
					16))) {
				// The difference is taken against the last fired value, not the previous message,
				// so slow drift fires once it adds up past the delta. A rising value (diff < 0)
				// also sets the flank bit.
				int diff = oldFired.getAd(0) - currentStatus.getAd(0);
				if (Math.abs(diff) > adFireDelta[0]) {
					if (diff < 0) {
						flanks |= 1;
					}
					fireMask |= 1;
					oldFired.setAd(0, currentStatus.getAd(0));
				}
			}

			// AD 1
			if (currentStatus.setAd(1, Integer.parseInt(msgStr.substring(12,
					14), 16))) {
				int diff = oldFired.getAd(1) - currentStatus.getAd(1);
				if (Math.abs(diff) > adFireDelta[1]) {
					if (diff < 0) {
						flanks |= 2;
					}
					fireMask |= 2;
					oldFired.setAd(1, currentStatus.getAd(1));
				}
			}

			// CNT 0
			if (currentStatus.setCounter(0, msgStr.substring(15, 19))
					&& isCounterFire(0)) {
				if (Math.abs(oldFired.getCounter(0)
						- currentStatus.getCounter(0)) > cntFireDelta[0]) {
					fireMask |= 4;
					flanks |= 4;
					oldFired.setCounter(0, currentStatus.getCounter(0));
				}
			}

			// CNT 1
			if (currentStatus.setCounter(1, msgStr.substring(20, 24))
					&& isCounterFire(1)) {
				if (Math.abs(oldFired.getCounter(1)
						- currentStatus.getCounter(1)) > cntFireDelta[1]) {
					fireMask |= 8;
					flanks |= 8;
					oldFired.setCounter(1, currentStatus.getCounter(1));
				}
			}

			// The same time difference is used for both counters' frequencies.
			int freqCntTimeDiff = getDiff(currentStatus.getTime(),
					lastStatusTime, MAX_TIME);

			for (int index = 0; index < COUNTER_COUNT; index++) {
				int counterValueDiff = getDiff(currentStatus.getCounter(index),
						lastCounterValue[index], MAX_COUNTER);

				int freq = getFrequency(counterValueDiff, freqCntTimeDiff,cntFreqPrecisionDivisor[index]);
				if (currentStatus.setCounterFreq(index, freq)
						&& isCounterFreqFire(index)) {
					int diff = currentStatus.getCounterFreq(index)
							- oldFired.getCounterFreq(index);
					// A frequency change sets the flank bit only when the frequency rose.
					if (Math.abs(diff) > cntFreqFireDelta[index]) {
						if (diff > 0) {
							flanks |= getCounterFrequencyPortFireMask(index);
						}
						fireMask |= getCounterFrequencyPortFireMask(index);
						oldFired.setCounterFreq(index, currentStatus
								.getCounterFreq(index));
					}
				}
			}
			// Port states P0 to P3
			for (int index = 0; index < 4; index++) {
				String str = msgStr.substring(25 + 2 * index, 27 + 2 * index);
				// Each port is two hex characters starting at offset 25; ports have no flank bit.
				if (currentStatus.setPort(index, Integer.parseInt(str, 16))) {
					// fill mask, so only events in capable pins fire
					int portChangeMask = registerFireMask[index]
							& (oldFired.getPort(index) ^ currentStatus
									.getPort(index));
					if (portChangeMask > 0) {
						fireMask |= getPortFireMask(index);
						oldFired.setPort(index, currentStatus.getPort(index));
					}
					// Stored even when no event fires, so the status shows which capable bits
					// differ from the last fired value.
					currentStatus.setPortChangeMask(index, portChangeMask);
				}

			}
			currentStatus.setFlanks(flanks);
			currentStatus.setFireMask(fireMask);
			if (fireMask != 0) {
				try {
					// A clone is queued while currentStatus keeps changing with later messages.
					fireEvent((PowerManagementEvent) currentStatus.clone());
				} catch (CloneNotSupportedException ex) {
					log.error("runs during fire Powermanagement event into", ex);
				}
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("handleStatus() done: " + currentStatus);
		}
	}

	/**
	 * Returns the index of the CR in the first CR LF pair, or −2 when none is found; the last
	 * comparison reads buffer[endindex].
	 */
	protected int indexOfDatagramEnd(byte[] buffer, int datagramStartIndex,
			int endindex) {
		for (int i = datagramStartIndex; i <= endindex - 1; i++) {
			if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
				return i;
			}
		}
		return -2;
	}

	/**
	 * A datagram starts at the first run of three ASCII digits; −1 means none was found.
	 */
	protected int indexOfDatagramStart(byte[] buffer, int offset, int endindex) {
		for (int i = offset; i <= endindex - 3; i++) {
			if (Character.isDigit((char) buffer[i])
					&& Character.isDigit((char) buffer[i + 1])
					&& Character.isDigit((char) buffer[i + 2])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Must list the same codes that asyncResponse handles, or such datagrams are not passed to
	 * handleStatus.
	 */
	protected boolean isAsyncResponse(byte[] datagram) {
		if (log.isTraceEnabled()) {
			log.trace("isAsyncResponse() '" + new String(datagram).trim()
					+ "'");
		}
		int code = getCode(datagram);
		switch (code) {
		case 100:
		case 101:
		case 401:
			return true;
		}
		return false;
	}

	protected boolean isEthernet() throws PowerManagementException {
		try {
			// True when the ifconfig output mentions eth0 anywhere.
			ExecService.Response response = execService.executeResponse(new String[] { "ifconfig" });
			return response.getStd().indexOf("eth0") > -1;
		} catch (IOException ex) {
			log.error("isEthernet() runs into", ex);
			throw new PowerManagementException(ex.getMessage());
		}
	}

	protected boolean isResponseComplete(byte[] command,
			ByteArrayOutputStream out) throws IllegalStateException {
		boolean result = super.isResponseComplete(command, out);
		if (log.isTraceEnabled()) {
			log.trace("isResponseComplete() cmd: " + ByteUtils.toString(command)
					+ " response: '"
					+ ByteUtils.toString(out.toByteArray()) + "' complete: "
					+ result);
		}
		return result;
	}

	protected boolean isWifiEnabled() throws PowerManagementException {
		try {
			// True only for a non-empty socket whose product info contains both strings checked
			// below; any failure, including parsing, becomes a PowerManagementException.
			ExecService.Response out = execService.executeResponse(new String[] { "pccardctl", "ident" });
			List idents = Ident.parse(out.getStd());
			Iterator it = idents.iterator();
			while (it.hasNext()) {
				Ident ident = (Ident) it.next();
				if (!ident.equals(Ident.SOCKET_EMPTY)) {
					List productInfo = ident.getProductInfos();
					if (productInfo.contains("Marvell")
							&& productInfo.contains("802.11 CF")) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			log.error("isWifiEnabled() runs into", ex);
			throw new PowerManagementException(ex.getMessage());
		}
	}

	/**
	 * Iterates the Vector's enumeration; each listener's failure is logged and the loop goes on.
	 */
	protected void notifyListeners(PowerManagementEvent event) {
		Enumeration en = eventListeners.elements();
		while (en.hasMoreElements()) {
			PowerManagementListener listener = (PowerManagementListener) en
					.nextElement();
			try {
				listener.powerManagementEvent(event);
			} catch (Throwable ex) {
				// a failing listener must not stop the notification of the others
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	/**
	 * The reply must be "300" plus one separator and eight hex digits; for example, "300 7E600103"
	 * gives {0x7E, 0x60, 0x01, 0x03}. A shorter reply throws in substring and is reported as
	 * unexpected.
	 */
	protected int[] parseGetPinsResponse(String response)
			throws PowerManagementException {
		if (!response.startsWith(Integer.toString(RESPONSE_CURRENT_PIN_STATE))) {
			throw new PowerManagementException("unexpected response '"
					+ response + "'");
		}
		int[] result = new int[4];
		int rspIndex = Integer.toString(RESPONSE_CURRENT_PIN_STATE).length() + 1;
		try {
			for (int index = 0; index < result.length; index++) {
				result[index] = Integer.decode("0x"
						+ response.substring(rspIndex, rspIndex + 2));
				rspIndex += 2;
			}
			return result;
		} catch (Exception ex) {
			log
					.error("getPins() runs during response parsing into", ex);
			throw new PowerManagementException("unexpected response '"
					+ response + "'");
		}
	}

	/**
	 * Logs the error and asks the reflectively loaded handler to shut down, with the message
	 * prefixed "PM-read:".
	 */
	protected void readingError(Exception ex) {
		log.fatal("readingError", ex);
		emergencyPMShutdownHandler.shutdown("PM-read:"
				+ ex.getMessage());
	}

	/**
	 * Range-checks a byte and one bit; setBit(0x00, 5, true) gives 0x20, setBit(0x20, 5, false)
	 * gives 0x00, and clearing a bit that is already clear returns the value unchanged.
	 */
	protected int setBit(int bRegister, int bit, boolean setBit) {
		if (bRegister < 0 || bRegister > 255) {
			throw new IllegalArgumentException(
					"parameter byteValue is out of range");
		}
		if (bit < 0 || bit > 7) {
			throw new IllegalArgumentException("parameter bit is out of range");
		}
		int mask = (int) Math.pow(2, bit);
		if (setBit) {
			return bRegister | mask;
		} else if ((bRegister & mask) == mask) {
			return bRegister - mask;
		}
		return bRegister;
	}

	protected void setEthernet(boolean state) throws PowerManagementException {
		if (log.isTraceEnabled()) {
			log.trace("setEthernet() " + state);
		}
		// The last slot starts as null and is always replaced with "up" or "down" before the call.
		String[] params = new String[] { "ifconfig", "eth0", null };
		if (state) {
			params[params.length - 1] = "up";
		} else {
			params[params.length - 1] = "down";
		}
		try {
			execService.executeBlocking(params);
		} catch (IOException ex) {
			log.error("setEthernet() runs into", ex);
			throw new PowerManagementException(ex.getMessage());
		}
		log.trace("setEthernet() done");
	}

	/**
	 * When switching on, powers PWR_GSM first, then holds PWR_GE863_RESET true and pulls
	 * PWR_GE863_ON_nOFF false for the low time, releases it, and waits. Switching on takes about
	 * 1100 + 990 ms and switching off about 2200 + 6600 ms; PWR_GSM is not cut on switch-off.
	 */
	protected void setModem(boolean enabled) throws PowerManagementException {
		if (enabled) {
			// power the GSM module before switching the modem on
			setModuleState(PWR_GSM, true);
		}
		setModuleState(PWR_GE863_RESET, true);
		setModuleState(PWR_GE863_ON_nOFF, false);
		long lowTime;
		long pwrMonWaitTime;
		if (enabled) {
			lowTime = MODEM_ON_LOW_TIME;
			pwrMonWaitTime = MODEM_ON_PWRMON_WAIT_TIME;
		} else {
			lowTime = MODEM_OFF_LOW_TIME;
			pwrMonWaitTime = 6600L;
		}
		if (log.isTraceEnabled()) {
			log.trace("setModem() lowTime: " + lowTime);
		}
		try {
			// An interrupt cuts the pause short but does not abort the sequence; the interrupt
			// flag is not restored.
			Thread.sleep(lowTime);
		} catch (InterruptedException ex) {
			log.warn("setModem() interrupted during modem power sequence", ex);
		}
		setModuleState(PWR_GE863_ON_nOFF, true);
		try {
			Thread.sleep(pwrMonWaitTime);
		} catch (InterruptedException ex) {
			log
					.trace("runs during wait for disabled control into",
							ex);
		}
	}

	/**
	 * 
	 * <p>
	 * This implementation sets all given pin states with a single command to
	 * the PM Interface.
	 * </p>
	 * 
	 * @param map -
	 *            the pins to set. the key has to be set to a
	 *            <code>String</code> object which is a logical pin like
	 *            <code>PWR_GSM</code> .
	 * @throws PowerManagementException -
	 *             runs during communicate with PM Interface into
	 */
	protected void setPins(Map map) throws PowerManagementException {
		int[] maskValue = createSetPinsMaskValue(map);
		String response = sendCommand('0', (char) maskValue[0],
				(char) maskValue[1], '\0');
		if (!response.equals(SUCCESSFUL_RESULT)) {
			throw new PowerManagementException("unexpected response '"
					+ response + "'");
		}
		
	}

	/**
	 * Inserts or ejects the wifi pccard via <code>pccardctl</code>, guarded
	 * by a timeout. On failure the emergency shutdown handler is notified.
	 * 
	 * @param state -
	 *            true to enable
	 * @throws PowerManagementException -
	 *             runs during setting state into
	 */
	protected void setWifiEnabled(final boolean state)
			throws PowerManagementException {
		// A local class is used so that state can be captured as a final variable;
		// IOTimeoutWrapper limits the blocking call to pccardctlExecTimeOut milliseconds.
		try {
			class WifiOperation implements CriticalIOCall {
				public void runCritical() throws Exception {
					execService.executeBlocking(new String[] {
							PCCARDCTL_EXECUTABLE, state ? "insert" : "eject" });
				}
			}
			IOTimeoutWrapper.runCritical(new WifiOperation(), pccardctlExecTimeOut);
		} catch (Throwable ex) {
			log.error("setWifiEnabled()", ex);
			// On any failure, including a timeout, an anonymous guard named after the operation is
			// handed straight to the emergency handler's timeout before the error is rethrown.
			TimeoutGuard guard = new TimeoutGuard(
					"setWifiEnabled:" + state, emergencyShutdownHandler) {};
			emergencyShutdownHandler.timeout(guard);
			throw new PowerManagementException(ex);
		}
	}

	/**
	 * Opens each device once and caches the stream; every trigger writes the byte 1 and flushes.
	 * On an IOException the stream is closed and dropped so that the next trigger reopens the
	 * device.
	 */
	protected void triggerWatchdog(String wd) throws PowerManagementException {
		FileOutputStream out = null;
		try {
			synchronized (watchdogFileOuputStreams) {
				out = (FileOutputStream) watchdogFileOuputStreams.get(wd);
				if (out == null) {
					out = new FileOutputStream(wd);
					watchdogFileOuputStreams.put(wd,out);
				}
			}
			out.write(1);
			out.flush();
		} catch (IOException ex) {
			IOUtils.closeQuietly(out);
			watchdogFileOuputStreams.remove(wd);
			if (log.isErrorEnabled()) {
				log.error("triggerWatchdog() " + wd, ex);
			}
			throw new PowerManagementException(wd + ": " + ex.getMessage());
		}
	}

}
