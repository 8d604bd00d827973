package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.records.AbstractPositionRecord;
import de.seldelia.infoman.gps.records.BaseNMEARecord;
import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.GSA;
import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.system.NativeLoadLibraryUtil;

import java.awt.Polygon;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPSReceiver implements GPSPositionListener {

	private static final Log log = LogFactory.getLog(GPSReceiver.class);

	/**
	 * Separate log category. The constructor uses its trace level to switch native logging on.
	 */
	private static final Log nativeLog = LogFactory.getLog(GPSReceiver.class
			.getName()
			+ ".native");

	/**
	 * Numbers thread names per open; see incInstanceCounter.
	 */
	private static int instanceCounter = 0;

	/**
	 * Name des Ressource Files.
	 */
	private static final String NMEA_PROPERTIES = "nmea.properties";

	/**
	 * Prefix for nmea record message ids
	 */
	private static final String MSG_ID_KEY_PREFIX = "gpsreceiver.nmea.msgId.";

	// Liste der Bereiche (Areas) aufsteigend (stetig steigend) nach Proirity
	// sortiert.
	private static List prioSortedAreasList = null;

	// Der Bereich in dem sich das GPS-Gerät gerade befindet.
	private static Area currentArea = new Area();

	// Holds the last positions (value 10)
	private static Stack gpsPositions = new Stack();

	/**
	 * True if autobaud was successful
	 */
	private static boolean autobaudSuccessful = false;

	/**
	 * Value of timeTrigger that means the time based trigger is off.
	 */
	private final static int TIME_TRIGGER_DISABLED = -1;

	/**
	 * A blocking buffer: remove() waits until an event arrives. add() accepts only
	 * GPSPositionEvent instances and never blocks, because the buffer is unbounded.
	 */
	private final Buffer eventQueue = BufferUtils.blockingBuffer(BufferUtils
			.predicatedBuffer(new UnboundedFifoBuffer(),
					PredicateUtils.instanceofPredicate(
							GPSPositionEvent.class)
							));

	// 1: cold start mode, 0: normal operation
	private volatile int operationMode = 1;

	/**
	 * Set by the first trusted event in cold start mode, and cleared if trust is lost before the
	 * switch.
	 */
	private volatile boolean firstFixReceived = false;

	/**
	 * Volatile so cancelSwitchModeTask sees a task scheduled by checkForFirstFix on another
	 * thread.
	 */
	private volatile SwitchToNormalModeTask switchToNormalModeTask = null;

	/**
	 * Timer for poller and NMEATimeout
	 */
	private final Timer gpsTimer = new Timer();

	private final Object getCurrentPositionSync = new Object();

	private final Object getLastPositionSync = new Object();

	/**
	 * Written by currentPositionNativeCallback and read after getCurrentPosition's wait; guarded
	 * by getCurrentPositionSync.
	 */
	private GPSPositionEvent getCurrentPositionResult = null;

	private final Object getRecordSync = new Object();

	/**
	 * Guards the static prioSortedAreasList and currentArea. An instance lock is enough because
	 * the private constructor allows only sharedInstance.
	 */
	private final Object prioSortedAreasListSync = new Object();

	private final Properties properties = new Properties();

	/**
	 * static ctr, init native ids und lade Library
	 */
	static {
		// The library must be loaded before initNativeIDs and before any native call. A failure
		// here makes the class unusable, because the static initializer throws.
		final VersionUtil versionUtil = new VersionUtil();
		try {
			versionUtil.load(GPSReceiver.class);
		} catch (final IOException ex) {
			final String msg = "cannot load version ressource file";
			log.error(msg, ex);
			throw new IllegalStateException(msg);
		}
		final String libName = versionUtil.getProperty("nativeLibName").trim();
		log.trace("load library");
		NativeLoadLibraryUtil.loadLibrary(libName);
		log.trace("begin init native IDs");
		initNativeIDs();
		GPSPositionEvent.initNativeIDs();
		BaseNMEARecord.initNativeIDs();
		AbstractPositionRecord.initNativeIDs();
		RMC.initNativeIDs();
		GGA.initNativeIDs();
		GSA.initNativeIDs();
		log.trace("native IDs initialized");
	}

	/**
	 * Geofencing
	 */
	private Area outside;

	/**
	 * Used by openForAutoBauding. Errors are only logged: no event is fired and the device is not
	 * closed.
	 */
	private Runnable gpsReaderForAutoBauding = new Runnable() {
		public void run() {
			log.trace("gpsReaderForAutoBauding started");
			try {
				startReading();
			} catch (final Throwable ex) {
				log.error("gpsReaderForAutoBauding runs into", ex);
			}
			log.debug("gpsReaderForAutoBauding stopped");
		}
	};

	/**
	 * On failure, listeners receive the exception as an event, and then close() resets the reader
	 * state.
	 */
	private Runnable gpsReaderRunner = new Runnable() {
		public void run() {
			log.trace("GPRSReader started");
			try {
				startReading();
			} catch (final Throwable ex) {
				log.error("GPSReader runs into", ex);
				fireGPSpositionEvent(new GPSPositionEvent(ex));
				try {
					close(); // Make sure internal state is closed
				} catch (final Throwable ex2) {
					log.error("GPSReader runs during close() after error into",
							ex2);
				}
			}
			log.debug("GPSReader stopped");
		}
	};

	static class NMEATimeoutTimerTask extends TimerTask {
		private final GPSReceiver gpsReceiver;

		NMEATimeoutTimerTask(GPSReceiver gpsReceiver) {
			this.gpsReceiver = gpsReceiver;
		}

		/**
		 * Fires a GPSTimeoutException event when isRecordReadAndReset reports false. open()
		 * schedules it every nmeaTimeout ms.
		 */
		public void run() {
			// if no NMEA record was received since the last check, a
			// GPSTimeoutException is fired.
			// No data + timeout = no GPS
			try {
				if (!gpsReceiver.isRecordReadAndReset()) {
					log.debug("NMEATimeoutTimerTask timeout");
					final Exception ex = new GPSTimeoutException(
							"NMEA read timeout");
					GPSPositionEvent event = new GPSPositionEvent(ex);
					gpsReceiver.fireGPSpositionEvent(event);
				} else {
					log.trace("NMEATimeoutTimerTask run() GPS ok");
				}
			} catch (final Exception ex) {
				log.error("runs into", ex);
			}
		}

	}

	/**
	 * polls the current position and passes it to gpsPositionEvent
	 * 
	 */
	static class PositionPoller extends TimerTask {
		private final GPSReceiver gpsReceiver;

		PositionPoller(GPSReceiver gpsReceiver) {
			this.gpsReceiver = gpsReceiver;
		}

		/**
		 * Runs on gpsTimer. It feeds the polled position into this receiver's own
		 * gpsPositionEvent, so cold start handling gets positions. A getCurrentPosition timeout is
		 * only logged.
		 */
		public void run() {
			try {
				final GPSPositionEvent event = gpsReceiver.getCurrentPosition();
				gpsReceiver.gpsPositionEvent(event);
			} catch (final IOException ex) {
				log.error("PositionPoller runs into", ex);
			}
		}

	}

	public final static int NMEA_MODE = 1;

	public final static int DEFAULT_BAUDRATE = 38400;

	/**
	 * Must stay below the static block: the constructor calls the native setNativeLogging, which
	 * needs the library loaded first. Static initializers run in textual order.
	 */
	private static final GPSReceiver sharedInstance = new GPSReceiver();

	/**
	 * GPS receives binary data according to the SiRF data protocol.
	 */
	public static final int SIRF_BINARY_MODE = 0;

	/**
	 * GPS outputs a mixture of NMEA-0183 formated standard sentences and u-blox
	 * sentences.<br>
	 * 
	 */
	public static final int UBX_BINARY_NMEA_MODE = 3;

	/**
	 * Default timeout when waiting for position
	 */
	protected final static long DEFAULT_GETPOSITION_TIMEOUT = 5000l;

	private final static float DEFAULT_GEOFENCING_SPEED_THRESHOLD = 2.0f;

	/**
	 * @see #setAngleTriggerSpeedTreshold(float)
	 */
	private final static float DEFAULT_ANGLE_TRIGGER_SPEED_THRESHOLD = 16.19f;// m/s

	/**
	 * @see #setAngleTriggerTreshold(int)
	 */
	private final static float DEFAULT_ANGLE_TRIGGER_THRESHOLD = 90f; // degree

	private final static float DEFAULT_TRACKED_DISTANCE_SPEED_THRESHOLD = 2.0f;

	/**
	 * Minimum required satellit count
	 */
	private final static int DEFAULT_GGA_SATELLIT_THRESHOLD = 4;

	/**
	 * @see #setHdopThreshold(float)
	 */
	private final static float DEFAULT_HDOP_THRESHOLD = 6.0f;

	/**
	 * @see #setVdopThreshold(float)
	 */
	private final static float DEFAULT_VDOP_THRESHOLD = 6.0f;

	/**
	 * @see #setPdopThreshold(float)
	 */
	private final static float DEFAULT_PDOP_THRESHOLD = 6.0f;

	private final static int DEFAULT_SPEED_JUMP_THRESHOLD = 50;

	private final static int DEFAULT_HEIGHT_JUMP_THRESHOLD = 60;

	/**
	 * Above this limit it is an error
	 */
	protected final static int DEFAULT_RMC_VALID_COUNTER_THRESHOLD = 30;

	protected final static int DEFAULT_SATELLIT_COUNTER_THRESHOLD = 30;

	protected final static int DEFAULT_HDOP_COUNTER_THRESHOLD = 30;

	protected final static int DEFAULT_PDOP_COUNTER_THRESHOLD = 30;

	protected final static int DEFAULT_VDOP_COUNTER_THRESHOLD = 30;

	protected final static int DEFAULT_SPEED_JUMP_COUNTER_THRESHOLD = 35;

	protected final static int DEFAULT_HEIGHT_JUMP_COUNTER_THRESHOLD = 35;

	protected final static int DEFAULT_DYNAMIC_ALTITUDE_FILTER_BUFFER_SIZE = 500;

	protected final static int DEFAULT_DYNAMIC_ALTITUDE_FILTER_MAX_DIFF = 25;

	/**
	 * gpsPositions keeps at most this many entries; lastPositionNativeCallback drops the oldest
	 * one beyond it.
	 */
	protected final static int DEFAULT_POSITIONS_LIST_SIZE = 10;

	/**
	 * A Vector for its synchronized methods. The constructor adds this receiver itself as the
	 * first listener.
	 */
	private final Vector positionListeners = new Vector();

	private NMEARecord getRecordResult = null;

	/**
	 * Device type, e.g. "ubx"
	 */
	private String deviceType;

	private String device;
    private String getRecordRecordName;

	private String logNmeaFileName;

	/**
	 * Thread that fires the events to the listeners
	 */
	private Thread eventQueueThread;

    /**
	 * Zeit-Trigger
	 */
	private int timeTrigger = TIME_TRIGGER_DISABLED;

	/**
	 * Distance-Trigger: Verteilung von Distanz und Geschwindigkeit<br>
	 * (float[][])
	 */
	private float[][] distanceTrigger = new float[][] {};

	/**
	 * Speed-Trigger
	 * 
	 */
	private float[] speedTrigger = new float[] {};

	/**
	 * Raised by getCurrentPosition before it waits for currentPositionNativeCallback.
	 */
	private boolean fireCurrentPosition;

	private boolean fireLast;

	private boolean fireNext;

	private boolean geofencing;

	/**
	 * write each NMEA record into a file
	 */
	private boolean logNmea;

	/**
	 * Timeout waiting for NMEA records in milliseconds
	 */
	private long nmeaTimeout;

	/**
	 * Set by close() and cleared by open(); it ends the event queue loop.
	 */
	private boolean stopRequest;

	private Properties configuration;

	private PositionPoller positionPoller;

	/**
	 * get; from the eventQueue execute the notifyListeners
	 */
	private Runnable eventQueueRunner = new Runnable() {
		public void run() {
			// stopRequest is checked only between events, and remove() blocks while the buffer is
			// empty. So after close() the thread ends only once another event arrives.
			while (!stopRequest) {
				try {
					GPSPositionEvent event = (GPSPositionEvent) eventQueue
							.remove();
					if (event != null) {
						log.trace("EventQueue event received");
						notifyListeners(event);
					} else {
						log.warn("EventQueue empty event received");
					}

				} catch (final Throwable ex) {
					log.error("EventQueue runs into", ex);
				}
			}
			log.debug("EventQueue stopped");
		}
	};

	/**
	 * Speedthreshold für die Bewegung
	 * 
	 */
	private float trackedDistanceSpeedThreshold = DEFAULT_TRACKED_DISTANCE_SPEED_THRESHOLD;

	private int rmcValidThreshold = DEFAULT_RMC_VALID_COUNTER_THRESHOLD;

	private int rs232speed = DEFAULT_BAUDRATE;

	private Thread readerThread;

	/**
	 * At most one is active: open() replaces it and close() cancels it.
	 */
	private TimerTask nmeaTimeoutTask;

	/**
	 * CTOR; read nmea.properties
	 * 
	 * @throws IllegalStateException
	 */
	private GPSReceiver() {
		// read nmea "def.Props"
		final InputStream is = getClass().getResourceAsStream(NMEA_PROPERTIES);
		// getResourceAsStream returns null when the resource is missing. load(null) then throws
		// NullPointerException, which is reported below as resource not found.
		try {
			properties.load(is);
		} catch (final IOException ex) {
			log.error("runs into", ex);
			throw new IllegalStateException("cannot read "
					+ NMEA_PROPERTIES);
		} catch (final NullPointerException ex) {
			log.error("runs into", ex);
			throw new IllegalStateException(NMEA_PROPERTIES
					+ " resource not found");
		} finally {
			IOUtils.closeQuietly(is);
		}
		setNativeLogging(nativeLog.isTraceEnabled());
		// This receiver listens to its own events to drive cold start handling in
		// gpsPositionEvent.
		addGPSPositionListener(this);
	}

	// ------------------------------------------------------------------------
	// --- Methods (native) ----------------------------------------------
	// ------------------------------------------------------------------------

	private native void writeCmd(String cmd) throws IOException;

	private static native void initNativeIDs();

	// ------------------------------------------------------------------------
	// --- Methods---------------------------------------------------
	// ------------------------------------------------------------------------

	public static GPSReceiver getSharedInstance() {
		return sharedInstance;
	}

	public static boolean isAutobaudSuccessful() {
		return GPSReceiver.autobaudSuccessful;
	}

	public static void setAutobaudSuccessful(boolean autobaudSuccessful) {
		GPSReceiver.autobaudSuccessful = autobaudSuccessful;
	}

	/**
	 * Add a distance trigger.
	 * 
	 * NMEA records are reported by GPS receiver as fast as possible or every
	 * second. The distance trigger make it possible not to forward all records
	 * to the <code>PositionEventListeners</code>.
	 * 
	 * Only records are forwarded if <code>distance</code> and
	 * <code>speed</code> have reached a certain ratio.
	 * 
	 * @param speed in meters per second, m/s
	 * @param distance in meters
	 */
	public void addDistanceTrigger(final float speed, final float distance) {
		if (speed < 0 || distance < 0) {
			throw new IllegalArgumentException("parameter cannot less then 0");
		}
		final Map distTrigerMap = getDistanceTriggers();
		// Triggers are rebuilt from a map keyed by speed, so the same speed replaces the earlier
		// distance.
		distTrigerMap.put(new Float(speed), new Float(distance));
		setDistanceTriggers(distTrigerMap);
	}

	/**
	 * Adds a <code>PositionListener</code> if not already present
	 * 
	 * @param listener
	 */
	public void addGPSPositionListener(final GPSPositionListener listener) {
		synchronized (positionListeners) {
			if (!positionListeners.contains(listener)) {
				positionListeners.add(listener);
			}
		}
	}

	/**
	 * Add a speed trigger.
	 * 
	 * NMEA records are reported by GPS receiver as fast as possible or every
	 * second. The speed trigger make it possible not to forward all records to
	 * the <code>PositionEventListeners</code>.
	 * 
	 * Only records are forwarded if actual space traveled was reached, see
	 * {@link #addDistanceTrigger(float, float)}
	 * 
	 * @param speed in meters, m/s
	 */
	public synchronized void addSpeedTrigger(final float speed) {
		if (speed < 0) {
			throw new IllegalArgumentException("speed cannot be less then 0");
		}

		float[] newSpeedTrigger;
		// Copies into slot 1 onward and then sorts. removeSpeedTrigger's binary search relies on
		// this ascending order. Duplicate speeds are kept.
		if (this.speedTrigger != null) {
			newSpeedTrigger = new float[this.speedTrigger.length + 1];
			System.arraycopy(this.speedTrigger, 0, newSpeedTrigger, 1,
					this.speedTrigger.length);
		} else {
			newSpeedTrigger = new float[1];
		}
		newSpeedTrigger[0] = speed;
		Arrays.sort(newSpeedTrigger);
		this.speedTrigger = newSpeedTrigger;
	}

	/**
	 * Closes the GPS receiver.
	 * 
	 * @throws IOException
	 * @see #open()
	 * @see #open(boolean)
	 */
	public void close() throws IOException {
		log.trace("close()");
		// The stop flag is set first; the sleep gives the reader and event threads time to see it
		// before the native device is closed.
		stopRequest = true;
		try {
			// time for necessary threads to react
			Thread.sleep(1000);
		} catch (final InterruptedException ex) {
			log.error("close runs into:", ex);
		}
		if (nmeaTimeoutTask != null) {
			nmeaTimeoutTask.cancel();
			nmeaTimeoutTask = null;
		}
		// native
		closeSerialDevice();
		log.trace("close() end");
	}

	/**
	 * Disabled the time based trigger.
	 * 
	 */
	public void disabledTimeTrigger() {
		// the trigger is set into state disabled
		timeTrigger = TIME_TRIGGER_DISABLED;
	}

	public native void dummy();

	/**
	 * Prints the filter status.
	 * 
	 */
	public native void dumpFilterStatus();

	/**
	 * Gets the current position of the GPS receiver. Waits at most
	 * DEFAULT_GETPOSITION_TIMEOUT milliseconds for the position.
	 * 
	 * @return current position of GPS receiver
	 * @throws IOException
	 */
	public GPSPositionEvent getCurrentPosition() throws IOException {
		try {
			synchronized (getCurrentPositionSync) {
				// The result is cleared first so a position from an earlier call cannot be
				// returned. The wait ends on currentPositionNativeCallback, after 5000 ms, or on
				// interrupt; a null result then means timeout.
				getCurrentPositionResult = null;
				// tell the gpsreader the requested of the current pos.
				fireCurrentPosition = true;
				// wait for the answer (pos) from the gpsReader at most the
				// DEFAULT_GETPOSITION_TIMEOUT
				getCurrentPositionSync.wait(DEFAULT_GETPOSITION_TIMEOUT);
			}
		} catch (final InterruptedException ex) {
			log.warn("getCurrentPosition() interrupted during wait for position");
		}
		if (getCurrentPositionResult == null) {
			// timeout
			throw new IOException("timeout, no last position received");
		} else {
			return getCurrentPositionResult;// return the actual pos
		}

	}

	/**
	 * Gets the receiver type.
	 * 
	 * @return receiver type description
	 * @see #setDeviceType(String)
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * Gets the distance trigger.
	 * 
	 * @return sorted map, probably empty
	 * @see #addDistanceTrigger(float, float)
	 */
	public Map getDistanceTriggers() {
		// after that, the triggers are sorted
		final SortedMap distTrigerMap = new TreeMap();
		// Returns a new copy sorted by speed. Changing it affects nothing until it is passed to
		// setDistanceTriggers.
		if (distanceTrigger != null) {
			for (int i = 0; i < distanceTrigger.length; i++) {
				distTrigerMap.put(new Float(distanceTrigger[i][0]), new Float(
						distanceTrigger[i][1]));
			}
		}
		return distTrigerMap;
	}

	/**
	 * Gets the horizontal dilution of precision counter threshold.
	 * 
	 * @return number of values
	 * @see #setHdopCounterThreshold(int)
	 */
	public native int getHdopCounterThreshold();
	
	/**
	 * Gets the vertical dilution of precision counter threshold.
	 * 
	 * @return number of values
	 */
	public native int getVdopCounterThreshold();
	
	/**
	 * Gets the position dilution of precision counter threshold.
	 * 
	 * @return number of values
	 */
	public native int getPdopCounterThreshold();

	public InputStream getInputStream() throws IOException {
		if (device != null) {
			// Each call opens a new stream on the device, which the caller must close. Returns
			// null when no device is set.
			return new FileInputStream(device);
		} else {
			return null;
		}
	}

	public int getGPSOperationMode() {
		return operationMode;
	}

	/**
	 * Liefert die letzte Position.
	 * 
	 * @param index Index des letzen Positionsobjektes
	 * @return Liefert <code>GPSPositionEvent</code> Objekt. Ist noch keines
	 *         vorhanden, dann IOException.
	 */
	public synchronized GPSPositionEvent getLastPosition(final int index) throws IOException {
		GPSPositionEvent lastPosition = null;
		try {
			synchronized (getLastPositionSync) {
				// Index 0 is the newest position. An out-of-range index returns the oldest kept
				// one: with 10 entries, index 15 gives index 9.
				if (!gpsPositions.empty()) {
					int lastIndex = gpsPositions.size() - 1;
					if (index >= 0 && index <= lastIndex) {
						lastPosition = (GPSPositionEvent) gpsPositions
								.get(index);
					} else {
						lastPosition = (GPSPositionEvent) gpsPositions
								.get(lastIndex);
					}
				}
			}
		} catch (final ArrayIndexOutOfBoundsException ex) {
			throw new IOException(
					"timeout, no last position received for index: " + index);
		}
		if (lastPosition == null) {
			throw new IOException(
					"timeout, no last position received for index: " + index);
		}
		return lastPosition;
	}

	/**
	 * Return the log file name.
	 * 
	 * @return file name, maybe null if there is no logging
	 * @see #setLogFileName(String)
	 */
	public String getLogFileName() {
		return logNmeaFileName;
	}

	/**
	 * Gets the timeout waiting for GPS records in milliseconds.
	 * <p>
	 * A value of zero indicates no timeout. A positiv value means that an
	 * exception <code>GPSTimeoutException</code> is fired.
	 * </p>
	 * 
	 * @return timeout in milliseconds
	 */
	public long getNmeaTimeout() {
		return nmeaTimeout;
	}

	/**
	 * Gets the RS232 speed.
	 * 
	 * @return RS232 speed
	 * @see #setRS232speed(int)
	 * @see #setNMEASerialPort(int, int)
	 */
	public int getRS232speed() {
		return rs232speed;
	}

	/**
	 * Waits for the next record with the given name.
	 * 
	 * @throws IOException <code>
	 *             GPSReceiver rec = GPSReceiver.getSharedInstance();
	 *             rec.open();
	 *             System.out.println("GGA Test");
	 *             NMEARecord nmeaRecord = rec.getRecord("GGA");
	 *             System.out.println("GGA: "+nmeaRecord);
	 *             </code>
	 */
	public synchronized NMEARecord getRecord(final String recordName)
			throws IOException {
		try {
			synchronized (getRecordSync) {
				// Same handshake as getCurrentPosition: fireNext and getRecordRecordName are set
				// before waiting, and positionNativeCallback fills getRecordResult and notifies.
				getRecordResult = null;
				getRecordRecordName = recordName;
				fireNext = true;
				getRecordSync.wait(DEFAULT_GETPOSITION_TIMEOUT);
			}
		} catch (final InterruptedException ex) {
			log.warn("getPosition() interrupted during wait for position");
		}
		if (getRecordResult == null) {
			throw new IOException("timeout, no position received");
		} else {
			return getRecordResult;
		}
	}

	/**
	 * Gets the satellite counter threshold.
	 * 
	 * @return block size
	 * @see #setSatellitCounterThreshold(int)
	 */
	public native int getSatellitCounterThreshold();

	/**
	 * Gets the satellite threshold (minimum number of visible satellites).
	 * 
	 * @return number of satellites
	 * @see #setSatellitThreshold(int)
	 */
	public native int getSatellitThreshold();

	/**
	 * Gets all speed triggers.
	 * 
	 * @return float array
	 * @see #addSpeedTrigger(float)
	 */
	public synchronized float[] getSpeedTriggers() {
		// Returns a copy so callers cannot change the sorted trigger array.
		final int length = speedTrigger.length;
		final float[] arr = new float[length];
		System.arraycopy(speedTrigger, 0, arr, 0, length);
		return arr;
	}

	public float getTrackedDistanceSpeedThreshold() {
		return trackedDistanceSpeedThreshold;
	}

	/**
	 * Set the geofencing areas and enabled geofencing.
	 * 
	 * @param areaList areas sorted by priority, the last one is outside
	 */
	public void initGeofencing(final List areaList) {
		try {
			// Geofencing is off while the list is swapped, and is re-enabled only with more than
			// one area. The last entry becomes outside. An empty or null list throws, which
			// disables geofencing and fires an error event.
			setGeofencing(false);
			synchronized (prioSortedAreasListSync) {
				prioSortedAreasList = areaList;
				outside = (Area) prioSortedAreasList.get(prioSortedAreasList
						.size() - 1);
			}
			setGeofencing(true);
		} catch (final Exception ex) {
			log.error("initGeofencing runs into", ex);
			setGeofencing(false);
			fireGPSpositionEvent(new GPSPositionEvent(
					new GPSGeofencingException(
							"setGeofencing(filename) runs into "
									+ ex.getClass().getName())));
		}
	}

	/**
	 * Determines if the queue thread as well as the reader thread are running.
	 * Returns false if the threads haven't been started or one of the threads
	 * has stopped.
	 * 
	 * @return true if the threads are still running false otherwise
	 */
	public boolean isAlive() {
		// False until open(true) has started both threads.
		if (eventQueueThread == null || readerThread == null) {
			return false;
		}
		return eventQueueThread.isAlive() && readerThread.isAlive();
	}

	/**
	 * Determines whether the RMS rule, i.e. straigh distance calculated with
	 * speed data, or GPS rule, i.e. distance calculated with position data,
	 * be used.
	 * 
	 * @return true for RMS rule, false for GPS rule
	 * @see #setDistanceTracker(boolean)
	 */
	public native boolean isDistanceTracker();

	public boolean isGeofencing() {
		return geofencing;
	}

	public boolean isLogNmea() {
		return logNmea;
	}

	public void open() throws IOException {
		open(true);
	}

	/**
	 * With startReading, also starts the reader and event threads and, for a positive nmeaTimeout,
	 * the timeout check. Every call ends in cold start mode, which starts a new position poller.
	 */
	public void open(final boolean startReading) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("open() startReading: " + startReading + " device: "
					+ device + " speed: " + rs232speed);
		}
		// Cleared before the threads start, so their loops do not exit at once after an earlier
		// close().
		stopRequest = false;
		openSerialDevice(device, rs232speed);
		if (startReading) {
			int instanceNo = incInstanceCounter();

			// initialize GPS reader object
			readerThread = new Thread(DefaultThreadGroup.getSharedInstance(),
					gpsReaderRunner, "GPSReaderThread-" + instanceNo);
			readerThread.setDaemon(true);
			// initialize the eventque reader
			eventQueueThread = new Thread(
					DefaultThreadGroup.getSharedInstance(), eventQueueRunner,
					"GPSEventThread-" + instanceNo);
			eventQueueThread.setDaemon(true);
			// start eventque(add, remove...) thread and gps reader thread
			eventQueueThread.start();
			readerThread.start();

			// timer ntask will be scheduled to regularly check whether
			// we got a nmea sentence since last check or not
			if (nmeaTimeout > 0) {
				// An earlier task is cancelled so only one timeout check runs. The first check
				// comes nmeaTimeout ms after open.
				if (nmeaTimeoutTask != null) {
					nmeaTimeoutTask.cancel();
				}
				nmeaTimeoutTask = new NMEATimeoutTimerTask(this);
				gpsTimer.schedule(nmeaTimeoutTask, nmeaTimeout, nmeaTimeout);
				if (log.isDebugEnabled()) {
					log.debug("open() - NMEATimeoutTimerTask: " + nmeaTimeout);
				}
			}

		}

		// cold start mode
		setGPSOperationMode(1);

		log.trace("open() - end");

	}

	public void removeDistanceTrigger(final float speed) {
		final Map distTrigerMap = getDistanceTriggers();
		distTrigerMap.remove(new Float(speed));
		setDistanceTriggers(distTrigerMap);
	}

	/**
	 * @see #addGPSPositionListener(GPSPositionListener)
	 */
	public void removeGPSPositionListener(final GPSPositionListener listener) {
		synchronized (positionListeners) {
			positionListeners.remove(listener);
		}
	}

	/**
	 * Remove a speed trigger.
	 * 
	 * @see #addSpeedTrigger(float)
	 */
	public synchronized void removeSpeedTrigger(final float speed) {
		// Relies on the ascending order kept by addSpeedTrigger. A speed that is not present
		// leaves the triggers unchanged; of duplicate speeds only one is removed.
		final int indx = Arrays.binarySearch(speedTrigger, speed);
		if (indx < 0) {
			return;
		}
		final float[] newSpeedTrigger = new float[speedTrigger.length - 1];

		int triggerIx = 0;
		for (int mapIx = 0; mapIx < speedTrigger.length; mapIx++) {
			if (indx != mapIx) {
				// not the removed trigger, take it over
				newSpeedTrigger[triggerIx] = speedTrigger[mapIx];
				triggerIx++;
			}
		}
		speedTrigger = newSpeedTrigger;
	}

	/**
	 * Enables or disables tracking of angles.
	 * 
	 * @param enabled true to enable, false to disable
	 * @see #setAngleTriggerSpeedTreshold(float)
	 * @see #setAngleTriggerTreshold(int)
	 */
	public native void setAngleTracker(boolean enabled);

	/**
	 * Sets the speed threshold up to this angles are not detected.
	 * 
	 * @param speed speed threshold
	 * @see #setAngleTracker(boolean)
	 */
	public native void setAngleTriggerSpeedTreshold(float speed);

	/**
	 * Sets the degree threshold related to direction up to this angles are not
	 * detected.
	 * 
	 * @param degree in degrees
	 * @see #setAngleTracker(boolean)
	 */
	public native void setAngleTriggerTreshold(int degree);

	/**
	 * Sets the receievers type.
	 * 
	 * @param gpsDeviceType receiver type description
	 * @see #getDeviceType()
	 */
	public void setDeviceType(String gpsDeviceType) {
		if (log.isTraceEnabled()) {
			log.trace("setDeviceType: " + gpsDeviceType);
		}
		deviceType = gpsDeviceType;
	}

	/**
	 * Determines whether the RMS rule, i.e. straigh distance calculated with
	 * speed data, or GPS rule, i.e. distance calculated with position data,
	 * be used.
	 * 
	 * @param isEnabled <code>true</code> for RMS rule,
	 *            <code>false</code> for GPS rule
	 * 
	 * @see #isDistanceTracker()
	 */
	public native void setDistanceTracker(boolean isEnabled);

	/**
	 * Sets the distance trigges and sorts them ascending for the speed.
	 */
	public void setDistanceTriggers(final Map triggerMap) {
		// Keys and values must be Float, or the TreeMap ordering and the casts below fail. Each
		// row becomes {speed, distance}, ascending by speed.
		final SortedMap triggers = new TreeMap(triggerMap);
		// speedtrigger-distance-Array
		final float[][] trigger = new float[triggers.size()][2];

		int ix = 0;
		for (final Iterator itr = triggers.entrySet().iterator(); itr.hasNext();) {
			final Map.Entry entry = (Map.Entry) itr.next();
			// Speed
			trigger[ix][0] = ((Float) entry.getKey()).floatValue();
			// distance
			trigger[ix][1] = ((Float) entry.getValue()).floatValue();
			ix++;
		}
		distanceTrigger = trigger;
	}

	/**
	 * Sets the record rate.
	 * 
	 * @param recordName
	 * @param rate Rate per second {0,..., 255}. 0: disabled
	 * @throws IOException if the write to the port runs into an error
	 */
	public void setGPSRecord(String recordName, int rate) throws IOException {
		String cmd;
		Object[] arguments;
		// If ubx set command PUBX,40 rate 0..255 (every second, 0=off)
		// according to ubx Protocol Specification
		// by pos 2: rate for DDC I2C
		// by pos 4: rate for USART 1
		// by pos 6: rate for USART 2
		// by pos 8: rate für USB
		// by pos 10: rate für SPI
		if ("ubx".equalsIgnoreCase(deviceType)) {
			// here: USART 1 => 2 and USART2 => 4
			// paste 0=ddc i2c, 2=USART 1 rate, 4=USART2,6=USB,8=SPI,
			cmd = properties.getProperty("gpsreceiver.ubx.nmea.rate",
					"$PUBX,40,{0},0,{1},0,0,0,0*");
			// For u-blox the record name is inserted as given; getMessageId is used only for SiRF.
			arguments = new Object[] { recordName, new Integer(rate) };
		} else {
			// SiRF-Chip =$PSRF103 msgID info
			cmd = properties.getProperty("gpsreceiver.nmea.rate",
					"$PSRF103,{0,number,00},00,{1,number,00},01*");
			// With the SiRF default template, message id 4 and rate 1 give
			// "$PSRF103,04,00,01,01*"; the 00 pattern pads to two digits.
			arguments = new Object[] { new Integer(getMessageId(recordName)),
					new Integer(rate) };
		}
		cmd = MessageFormat.format(cmd, arguments);
		if (log.isTraceEnabled()) {
			log.trace("setGPSRecord() " + recordName + "-> " + cmd);
		}
		writeCmd(cmd);
	}

	/**
	 * Set's the geofencing status.<p/> Geofencing can only be enabled if more
	 * than one area is loaded (outside is the last one).
	 * <p/><br>
	 * Uses the geofence areas loaded by {@link #initGeofencing(List)}
	 * 
	 * @param isEnabled enable geofencing
	 * @see #initGeofencing(List)
	 */
	public void setGeofencing(boolean isEnabled) {
		try {
			if (isEnabled) {
				// Needs more than one area, because the last one is outside. A null list throws
				// here and ends in the catch, which disables geofencing and fires an error event.
				if (prioSortedAreasList.size() > 1) {
					geofencing = true;
					log.trace("setGeofencing(boolean), Geofencing enabled!");
				} else {
					geofencing = false;
					log.trace("setGeofencing(boolean), Geofencing disabled!");
				}
			} else {
				geofencing = false;
				log.trace("setGeofencing(boolean), Geofencing disabled!");
			}
		} catch (final Exception ex) {
			geofencing = false;
			log.error("Geofencing disabled, setGeofencing(" + isEnabled
					+ ") runs into", ex);
			fireGPSpositionEvent(new GPSPositionEvent(
					new GPSGeofencingException(
							"setGeofencing(boolean) runs into "
									+ ex.getClass().getName())));
		}
	}

	/**
	 * Sets the geofencing speed threshold.
	 * 
	 * @param gpsSpeed threshold
	 */
	public native void setGeofencingSpeedThreshold(float gpsSpeed);

	/**
	 * Sets the horizontal dilution of precision counter threshold.
	 * 
	 * @param hdopCounterThreshold number of values
	 * @see #getHdopCounterThreshold()
	 */
	public native void setHdopCounterThreshold(
			int hdopCounterThreshold);

	/**
	 * Sets the horizontal dilution of precision threshold. The lower the
	 * number is, the higher is the accuracy.
	 * 
	 * @param gpsDilutionOfPrecision number
	 */
	public native void setHdopThreshold(float gpsDilutionOfPrecision);
	
	/**
	 * Sets the vertical dilution of precision threshold. The lower the number
	 * is, the higher is the accuracy.
	 * 
	 * @param vdilutionOfPrecision number
	 */
	public native void setVdopThreshold(float vdilutionOfPrecision);
	
	/**
	 * Sets the position dilution of precision threshold. The lower the number
	 * is, the higher is the accuracy.
	 * 
	 * @param pdilutionOfPrecision number
	 */
	public native void setPdopThreshold(float pdilutionOfPrecision);

	/**
	 * Sets the height jump counter threshold. It is used for detecting
	 * malfunctioning GPS receivers.
	 * 
	 * @param counterThreshold number
	 * @see #setHeightJumpThreshold(int)
	 */
	public native void setHeightJumpCounterThreshold(int counterThreshold);

	/**
	 * Sets the height jump threshold. It is used for detecting malfunctioning
	 * GPS receivers. The height value is read from the records.
	 * 
	 * @param counterThreshold number
	 * @see #setHeightJumpCounterThreshold(int)
	 */
	public native void setHeightJumpThreshold(int counterThreshold);
	
	/**
	 * Sets the filter size for the dynamic altitude filter.
	 * @param size
	 */
	public native void setDynamicAltitudeFilterSize(int size);
	
	/**
	 * Sets the filter maximum difference for the dynamic altitude filter.
	 * @param maxDiff
	 */
	public native void setDynamicAltitudeFilerMaxDifferance(int maxDiff);

	/**
	 * Sets the name of the file the NMEA records are logged to, see
	 * {@link #setLogNmea(boolean)}.
	 * 
	 * @param logFileName name of file
	 * @see #setLogNmea(boolean)
	 */
	public void setLogFileName(String logFileName) {
		logNmeaFileName = logFileName;
	}

	/**
	 * When set, then records are logged to the file set in
	 * {@link #setLogFileName(String)}. If not set, then nothing is logged.
	 * 
	 * @param isEnabled
	 * @see #setLogFileName(String)
	 */
	public void setLogNmea(boolean isEnabled) {
		logNmea = isEnabled;
	}

	/**
	 * Sets speed and mode of the GPS receiver.
	 * 
	 * @param speed speed, not validated
	 * @param mode 0: SiRF protocol (binary), 1: NMEA-0183, 3: mixed mode
	 * @see #SIRF_BINARY_MODE
	 * @see #NMEA_MODE
	 * @see #UBX_BINARY_NMEA_MODE
	 * @throws IOException
	 * @throws IllegalArgumentException if mode does not match the rules
	 */
	public void setNMEASerialPort(final int speed, final int mode)
			throws IOException {
		// Only the mode is validated; the speed is passed through as given.
		if (mode != SIRF_BINARY_MODE && mode != NMEA_MODE
				&& mode != UBX_BINARY_NMEA_MODE) {
			throw new IllegalArgumentException("unkown mode: " + mode);
		}
		String cmd;
		Object[] arguments;
		// only UBX
		if ("ubx".equalsIgnoreCase(getDeviceType())) {
			// With mode 1 and speed 38400, the default u-blox template fills in 0001, 0001 and
			// 38400.
			arguments = new Object[] { new Integer(mode), new Integer(mode),
					new Integer(speed) };

			cmd = properties.getProperty("gpsreceiver.ubx.nmea.baudrate",
					" $PUBX,41,1,000{0},000{1},{2,number,00},0*");
		} else {
			arguments = new Object[] { new Integer(mode), new Integer(speed) };
			// The # pattern keeps MessageFormat from adding a grouping separator, so 38400 does
			// not become 38,400. Mode 1 gives "$PSRF100,1,38400,8,1,0*".
			cmd = properties.getProperty("gpsreceiver.nmea.baudrate",
					"$PSRF100,{0},{1,number,#},8,1,0*");
		}
		cmd = MessageFormat.format(cmd, arguments);
		if (log.isTraceEnabled()) {
			log.trace("setNMEASerialPort() mode: " + mode + " braudrate: "
					+ speed);
		}
		writeCmd(cmd);
	}

	/**
	 * Sets native logging.
	 * 
	 * @param isEnabled <code>true</code> to enabled trace messages
	 */
	public native void setNativeLogging(boolean isEnabled);

	/**
	 * Sets the timeout waiting for GPS records in milliseconds. A value of zero
	 * indicates no timeout.
	 * 
	 * @param timeoutInMilliSeconds >= 0
	 * @see #getNmeaTimeout() for details
	 */
	public void setNmeaTimeout(long timeoutInMilliSeconds) {
		// Takes effect at the next open(true), which schedules the timeout task.
		nmeaTimeout = timeoutInMilliSeconds;
	}

	/**
	 * Set the device name of the RS232 interface.
	 * 
	 * @param name RS232 name
	 * @see #setRS232speed(int)
	 * @see #getInputStream()
	 */
	public void setRS232(String name) {
		// Used at the next open; a device that is already open is not changed.
		device = name;
	}

	/**
	 * Set the RS232 speed to use when loading a device
	 * 
	 * @param speed RS232 speed
	 * @see #setNMEASerialPort(int, int)
	 * @see #setRS232(String)
	 */
	public void setRS232speed(int speed) {
		this.rs232speed = speed;
	}

	/**
	 * Sets the counter threshold for the a valid RMC.
	 * 
	 * @param counterThreshold number
	 */
	public native void setRmcValidCounterThreshold(int counterThreshold);

	/**
	 * Sets the satellite counter threshold.
	 * 
	 * @param buffer number
	 */
	public native void setSatellitCounterThreshold(int buffer);

	/**
	 * Sets the satellite threshold (minimum number of visible satellites).
	 * 
	 * @param gpsVisibleSatellites number satellites
	 */
	public native void setSatellitThreshold(int gpsVisibleSatellites);
	
	/**
	 * Sets the speed jump counter threshold. It is used for detecting
	 * malfunctioning GPS receivers.
	 * 
	 * @param speedJumpCounterThreshold number
	 * 
	 * @see #setSpeedJumpThreshold(int)
	 */
	public native void setSpeedJumpCounterThreshold(
			int speedJumpCounterThreshold);

	/**
	 * Sets the speed jump threshold. It is used for detecting malfunctioning
	 * GPS receivers. The speed is read from the records.
	 * 
	 * @param speedJumpTreshold number
	 * 
	 * @see #setSpeedJumpCounterThreshold(int)
	 */
	public native void setSpeedJumpThreshold(int speedJumpTreshold);

	/**
	 * Sets the time based trigger.
	 * 
	 */
	public void setTimeTrigger(int timeTrigger) {
		this.timeTrigger = timeTrigger;
	}

	/**
	 * Sets the speed threshold for tracking distace.
	 * 
	 * @param trackedDistanceSpeedThreshold >= 0
	 * @throws IllegalArgumentException if speed is below 0
	 */
	public void setTrackedDistanceSpeedThreshold(
			float trackedDistanceSpeedThreshold) {
		if (trackedDistanceSpeedThreshold < 0) {
			throw new IllegalArgumentException(
					"trackedDistanceSpeedThreshold cannot be less then 0");
		}
		this.trackedDistanceSpeedThreshold = trackedDistanceSpeedThreshold;
	}

	/**
	 * Gibt die wichtigsten Einstellungen aus.
	 * 
	 */
	public String toString() {
		final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("device", device);
		toStringBuilder.append("rs232speed", rs232speed);
		toStringBuilder.append("gpsDeviceType", deviceType);
		toStringBuilder.append("geofencing", geofencing);
		return toStringBuilder.toString();
	}

	/**
	 * Writes the given vendor specific command to the GPS receiver.
	 * 
	 * @param command
	 * @throws IOException
	 */
	public native void writeVendorSpecificCmd(byte[] command)
			throws IOException;

	protected native void closeSerialDevice() throws IOException;

	/**
	 * Callback in native code
	 * 
	 */
	protected void currentPositionNativeCallback(
			GPSPositionEvent currentPosition) {
		synchronized (getCurrentPositionSync) {
			getCurrentPositionResult = currentPosition;
			getCurrentPositionSync.notifyAll();
		}
	}

	/**
	 * Fires a gps event
	 * 
	 * @param event gps position event
	 * @see #positionNativeCallback(NMEARecord)
	 */
	protected void fireGPSpositionEvent(GPSPositionEvent event) {
		// The buffer is unbounded, so this never blocks the caller. Listeners are notified later
		// on the event thread.
		eventQueue.add(event);
	}

	/**
	 * Gets the NMEA messageId for the given record.
	 * 
	 * @param recordName name
	 * @return messade id
	 */
	protected int getMessageId(String recordName) {
		// Looks up keys such as gpsreceiver.nmea.msgId.GGA in nmea.properties. A missing key
		// throws IllegalArgumentException; a non-numeric value throws IllegalStateException.
		final String msgIdStrg = properties.getProperty(MSG_ID_KEY_PREFIX
				+ recordName);
		if (msgIdStrg == null) {
			throw new IllegalArgumentException(
					"msgId for " + recordName + " not found");
		} else {
			try {
				return Integer.parseInt(msgIdStrg.trim());
			} catch (final NumberFormatException ex) {
				log.error("getMessageId() runs into", ex);
				throw new IllegalStateException("msgId is not a number");
			}
		}
	}

	protected native boolean isDataReadAndReset();

	protected native boolean isRecordReadAndReset();

	/**
	 * Callback in native code
	 * 
	 */
	protected void lastPositionNativeCallback(GPSPositionEvent position) {
		// Newest first: each position is inserted at index 0, and pop() removes the last element,
		// the oldest, so at most 10 are kept.
		synchronized (getLastPositionSync) {
			// putting it in the first position
			// i.e 0
			gpsPositions.add(0, position);
			if (gpsPositions.size() > DEFAULT_POSITIONS_LIST_SIZE) {
				// if the Stack size exceeds 10 ,throw out the last position
				gpsPositions.pop();
			}
		}
	}

	protected void notifyListeners(GPSPositionEvent event) {

		// Runs on the event queue thread. An exception from one listener is logged, and the others
		// still receive the event.
		for (final Enumeration en = positionListeners.elements(); en
				.hasMoreElements();) {
			final GPSPositionListener listener = (GPSPositionListener) en
					.nextElement();
			try {
				listener.gpsPositionEvent(event);
			} catch (final Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}

	}

	/**
	 * Opens the serial device for automatic baud detection.
	 * 
	 * @throws IOException
	 */
	protected void openForAutoBauding() throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("openForAutoBauding() " + " device: " + device
					+ " speed: " + rs232speed);
		}
		// Starts only a reader thread, without an event thread or NMEA timeout task.
		stopRequest = false;
		openSerialDevice(device, rs232speed);
		int instanceNo = incInstanceCounter();

		readerThread = new Thread(DefaultThreadGroup.getSharedInstance(),
				gpsReaderForAutoBauding, "gpsReaderForAutoBaudingThread-"
						+ instanceNo);
		readerThread.setDaemon(true);
		readerThread.start();
	}

	protected native void openSerialDevice(String device, int speed)
			throws IOException;

	protected String positionNativeAreaCallback(GPSPositionEvent event) {
		int lng1Mesc = 0;
		int lat1Mesc = 0;
		// Without a usable RMC, geofencing is switched off and the area is still computed for 0/0.
		try {
			RMC rmc = (RMC) event.getNMEARecord("RMC");
			lng1Mesc = rmc.getLongitude().getRadMilliseconds();
			lat1Mesc = rmc.getLatitude().getRadMilliseconds();

		} catch (final Exception ex) {
			lng1Mesc = 0;
			lat1Mesc = 0;
			log.error("positionNativeAreaCallback runs into", ex);
			setGeofencing(false);
			fireGPSpositionEvent(new GPSPositionEvent(
					new GPSGeofencingException(
							"positionNativeAreaCallback runs into "
									+ ex.getClass().getName())));
		}
		return computeArea(lng1Mesc, lat1Mesc, event);
	}

	protected void positionNativeCallback(NMEARecord record) {
		synchronized (getRecordSync) {
			getRecordResult = record;
		    getRecordSync.notifyAll();
		}
	}

	protected native void startReading() throws IOException;

	// ------------------------------------------------------------------------
	// --- private Methods------------------------------------------
	// ------------------------------------------------------------------------

	/**
	 * Liefert die Area für den übergebenen Punkt lng,lat im milliRad-Format.
	 * Fires an area change event if the area differs from the current one.
	 * 
	 * @param lng longitude
	 * @param lat latitude
	 * @return name of the area
	 */
	private String computeArea(int lng, int lat, GPSPositionEvent event) {
		Area area;
		long t1 = System.currentTimeMillis();
		// The first matching area in priority order wins. Type 9 marks an area change and is fired
		// only when the area name differs from currentArea, which is updated afterwards.
		synchronized (prioSortedAreasListSync) {
			// Ermittlung auf welchem Abschnitt die GPS Koordinate liegt.
			try {
				// compute the corresponding area using the position radians.
				for (Iterator it = prioSortedAreasList.iterator(); it.hasNext();) {
					area = (Area) it.next();
					if (area.isInsideArea(lng, lat)) {
						// the GPS coordinate lies within the area
						// if it is on another area => has change
						if (!area.getAreaName()
								.equals(currentArea.getAreaName())) {
							event.setArea(area);
							// area change event
							event.setType(9);
							fireGPSpositionEvent(event);
							currentArea = area;
						}
						return area.getAreaName();
					}
				}
				/**
				 * If no other area in which the GPS coordinate lies can be
				 * found, then the area has to be outside and also has to be the
				 * last entry in the prioritized area list (declared by the
				 * lowest priority)
				 */
				if (!outside.getAreaName().equals(currentArea.getAreaName())) {
					event.setArea(outside);
					// area change event
					event.setType(9);
					fireGPSpositionEvent(event);
					currentArea = outside;
				}
				return outside.getAreaName();
			} catch (final Exception ex) {
				// On any error, geofencing is turned off and the outside area's name is returned.
				log.error("AreaCompute runs into ", ex);
				// otherwise in den last area
				setGeofencing(false);
				fireGPSpositionEvent(new GPSPositionEvent(
						new GPSGeofencingException(
								"areaCompute runs into "
										+ ex.getClass().getName())));
				return outside.getAreaName();
			}// end try
		}// end sync
	}

	private static synchronized int incInstanceCounter() {
		// Post-increment, so the first threads get suffix 0.
		return instanceCounter++;
	}

	/**
	 * Logs area to {@link #log}.
	 * 
	 * @param area
	 */
	private void logArea(Area area) {
		Polygon pol = area.getPolygon();
		StringBuffer buffer = new StringBuffer();
		int[] xp = pol.xpoints;
		int[] yp = pol.ypoints;
		buffer.append("Area Name:" + area.getAreaName() + "  points: "
				+ pol.npoints + "xlength:" + xp.length + "ylength"
				+ yp.length + " \n");
		for (int i = 0; i < xp.length; i++) {
			buffer.append("Point:" + i + " x/y:" + xp[i] + "/" + yp[i] + "\n");
		}
		log.trace(buffer);
	}

	protected void cancelSwitchModeTask() {
		// Reads the volatile field once, so the null check and cancel use the same task.
		SwitchToNormalModeTask oldTask = switchToNormalModeTask;
		if (oldTask != null) {
			oldTask.cancel();
		}
	}

	public int getColdStartInterval() {
		return coldStartInterval;
	}

	public void setColdStartInterval(int coldStartInterval) {
		this.coldStartInterval = coldStartInterval;
	}

	/**
	 * Milliseconds from the first trusted fix to the switch to normal operation; 0 until set.
	 */
	private int coldStartInterval;

	/**
	 * In cold start mode, a trusted event schedules the switch to normal mode after
	 * coldStartInterval ms; for example, 60000 gives 60 s. It must not be negative, because
	 * Timer.schedule rejects negative delays. Losing trust before the task runs cancels it and
	 * waits for the next trusted fix.
	 */
	protected void checkForFirstFix(GPSPositionEvent event) {
		// first fix received if GPS is in cold start mode
		if (event.isTrusted() && !firstFixReceived) {
			firstFixReceived = true;

			cancelSwitchModeTask();

			if (log.isDebugEnabled()) {
				log
						.debug("first Fix (trusted) received, switch from cold start into normale operation in "
								+ (coldStartInterval / 1000) + " seconds");
			}

			SwitchToNormalModeTask task = new SwitchToNormalModeTask(this);
			gpsTimer.schedule(task, coldStartInterval);

			switchToNormalModeTask = task;

		} else if (firstFixReceived && !event.isTrusted()) {
			firstFixReceived = false;

			cancelSwitchModeTask();

			if (log.isDebugEnabled()) {
				log.debug("first fix (trusted) lost within cold start period");
			}
		}
	}

	public synchronized void setGPSOperationMode(int value) {

		// Only 0 (normal) and 1 (cold start) are accepted; other values throw before operationMode
		// changes.
		switch (value) {
		case 0: // normal operation
			stopColdStartModePositionPoller();
			log.debug("setGPSOperationMode(): NORMAL_OPERATION_GPS_MODE");
			break;
		case 1: // cold start
			startColdStartModePositionPoller();
			log.debug("setGPSOperationMode(): COLD_START_GPS_MODE");
			break;
		default:
			throw new IllegalArgumentException();

		}
		this.operationMode = value;
	}

	/**
	 * Only cold start mode looks for a first fix; in normal mode events are ignored here.
	 */
	public void gpsPositionEvent(GPSPositionEvent event) {
		// cold start mode
		if (operationMode == 1) {
			checkForFirstFix(event);
		}
	}

	public void setConfiguration(Properties configuration) {
		this.configuration = configuration;
	}

	public Properties getConfiguration() {
		return configuration;
	}

	protected synchronized void startColdStartModePositionPoller() {
		log.trace("startColdStartModePositionPoller");
		positionPoller = new PositionPoller(this);
		// First poll after 10 s, then every 10 s.
		gpsTimer.schedule(positionPoller, 10000, 10000);
	}

	protected synchronized void stopColdStartModePositionPoller() {
		log.trace("stopColdStartModePositionPoller");
		// Requires positionPoller to have been set by startColdStartModePositionPoller.
		positionPoller.cancel();
		positionPoller = null;
	}
}
