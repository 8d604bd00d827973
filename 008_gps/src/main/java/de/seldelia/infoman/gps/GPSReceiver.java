package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.records.AbstractPositionRecord;
import de.seldelia.infoman.gps.records.BaseNMEARecord;
import de.seldelia.infoman.gps.records.GGA;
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

/**
 * A GPS interface to read NMEA records from a serial port device through
 * native code.
 * The GPSReceiver is implemented as a singleton and reads continuously the
 * NMEA records from the GPS device. The call {@link #open(boolean)}
 * starts reading and calling {@link #close()} ends the serial
 * reading.<br>
 * The GPSReceiver offers two ways to inform the application layer about
 * received GPS data.<br>
 * Via pull on method {@link #getCurrentPosition} or push via GPSPositionListener.<br>
 * To use the push mechanism you have to add one or more listeners with {@link #addGPSPositionListener}.
 */
public class GPSReceiver { 
    
    private static final Log log = LogFactory.getLog(GPSReceiver.class);
    private static final Log nativeLog = LogFactory.getLog(GPSReceiver.class.getName() + ".native");
    
    private static int instanceCounter;
    private static List prioSortedAreasList;
    
    private static Area currentArea = new Area();
    private static Stack gpsPositions = new Stack();
    private static boolean autobaudSuccessful = false; // used to indicate a autobauding was successful
    
    private static final String NMEA_PROPERTIES = "nmea.properties";
    
    private static final String MSG_ID_KEY_PREFIX = "gpsreceiver.nmea.msgId.";
    
    public static final int NMEA_MODE = 1;
    public static final int DEFAULT_BAUDRATE = 38400;
    
    private static final GPSReceiver sharedInstance;
        
    /**
     * Use SiRF binary mode at serial interface. 
     */
    public static final int SIRF_BINARY_MODE = 0;
    
    /**
     * Use UBX (Vendor specific protocol) and NMEA mode at serial interface. 
     */
    public static final int UBX_BINARY_NMEA_MODE = 3;
    
    protected static final long DEFAULT_GETPOSITION_TIMEOUT = 5000; //5s
    
    private static final float DEFAULT_GEOFENCING_SPEED_THRESHOLD = 2f;
    private static final float DEFAULT_ANGLE_TRIGGER_SPEED_THRESHOLD = 16.19f;
    private static final float DEFAULT_ANGLE_TRIGGER_THRESHOLD = 90;
    private static final float DEFAULT_TRACKED_DISTANCE_SPEED_THRESHOLD = 2f;
    
    private static final int DEFAULT_GGA_SATELLIT_THRESHOLD = 4;
    
    private static final float DEFAULT_HDOP_THRESHOLD = 6f;
    
    private static final int DEFAULT_SPEED_JUMP_THRESHOLD = 50;
    
    private static final int DEFAULT_HEIGHT_JUMP_THRESHOLD = 60;    
    
    protected static final int DEFAULT_RMC_VALID_COUNTER_THRESHOLD = 30;
    protected static final int DEFAULT_SATELLIT_COUNTER_THRESHOLD = 30;
    protected static final int DEFAULT_HDOP_COUNTER_THRESHOLD = 30;
    protected static final int DEFAULT_SPEED_JUMP_COUNTER_THRESHOLD = 35;
    protected static final int DEFAULT_HEIGHT_JUMP_COUNTER_THRESHOLD = 35;
    
    protected static final int DEFAULT_POSITIONS_LIST_SIZE = 10;
    
    private static final int TIME_TRIGGER_DISABLED = -1;
    
    /**
     * remove() blocks until an event is available, and the queue is unbounded. Adding anything
     * that is not a GPSPositionEvent, including null, is rejected with an
     * IllegalArgumentException.
     */
    private final Buffer eventQueue = BufferUtils.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils.instanceofPredicate(GPSPositionEvent.class)));
    
    private final Object getCurrentPositionSync = new Object();
    
    private final Object getLastPositionSync = new Object();
    
    private GPSPositionEvent getCurrentPositionResult;
    
    private final Object getRecordSync = new Object();

    private final Object prioSortedAreasListSync = new Object();
    
    private final Properties properties = new Properties();
    
    private Area outside;
    
    private Runnable gpsReaderForAutoBauding = new Runnable() {
        
        public void run() {
            log.trace("gpsReaderForAutoBauding started");
            // Unlike gpsReaderRunner, a failure here is only logged. No error event is queued and
            // the device is not closed.
            try {
                startReading();
            } catch (Throwable ex) {
                log.error("gpsReaderForAutoBauding runs into", ex);
            }
            log.debug("gpsReaderForAutoBauding stopped");
        }
    };
    
    private Runnable gpsReaderRunner = new Runnable() {
        
        public void run() {
            log.trace("GPRSReader started");
            try {
                startReading();
            } catch (Throwable ex) {
                log.error("GPSReader runs into", ex);
                // The error is queued before close() so listeners learn why reading stopped. An
                // error from close() itself is only logged.
                fireGPSpositionEvent(new GPSPositionEvent(ex));
                try {
                    close();
                } catch (Throwable ex2) {
                    log.error("GPSReader runs during close() after error into", ex2);
                }
            }
            log.debug("GPSReader stopped");
        }
    };
    
    private String device;
    
    private String getRecordRecordName;
    
    private Thread eventQueueThread;
    
    private Thread readerThread;
    
    private final Timer nmeaTimeoutTimer = new Timer();
    
    private TimerTask nmeaTimeoutTask;
    
    private final Vector positionListeners = new Vector();
    
    private NMEARecord getRecordResult;
    
    private String deviceType;
    
    /**
     * Holds all distance trigger values in the first dimension. The speed index is 0 and the distance index is 1.
     * A distanceTrigger of null, no distance trigger enabled.
     */
    private float [][] distanceTrigger = new float[0][0];
    
    /**
     * Holds all speed trigger values. A speedTrigger of null, no speed trigger
     * enabled.
     */
    private float [] speedTrigger = new float[0];
    
    private boolean fireCurrentPosition;
    
    private boolean fireLast;
    
    private boolean fireNext;
    
    private boolean geofencing = false;
    
    private boolean stopRequest;
    
    private Runnable eventQueueRunner = new Runnable() {
        
        public void run() {
            // stopRequest is tested only after remove() returns, so the loop ends with the first
            // event taken after close(). A failure while notifying is logged and the loop keeps
            // going.
            while (!stopRequest) {
                try {
                    GPSPositionEvent event = (GPSPositionEvent) eventQueue.remove();
                    if (event != null) {
                        log.trace("EventQueue event received");
                        notifyListeners(event);
                    } else {
                        log.warn("EventQueue empty event received");
                    }
                } catch (Throwable ex) {
                    log.error("EventQueue runs into", ex);
                }
            }
            log.debug("EventQueue stopped");
        }
    };
    
    private float trackedDistanceSpeedThreshold = DEFAULT_TRACKED_DISTANCE_SPEED_THRESHOLD;
        
    private int rmcValidThreshold = (int)DEFAULT_RMC_VALID_COUNTER_THRESHOLD;
    
    private int rs232speed = DEFAULT_BAUDRATE;
    
    private int timeTrigger = TIME_TRIGGER_DISABLED;
    private long nmeaTimeout;
    
    static {
        // load the native library named in the version resource
        VersionUtil versionUtil = new VersionUtil();
        try {
            versionUtil.load(GPSReceiver.class);
        } catch (IOException ex) {
            log.error("cannot load version ressource file", ex);
            throw new IllegalStateException("cannot load version ressource file");
        }
        String libName = versionUtil.getProperty("nativeLibName").trim();
        log.trace("load library");
        // The library must be loaded before any initNativeIDs call, since those are native methods
        // themselves.
        NativeLoadLibraryUtil.loadLibrary(libName);
        log.trace("begin init native IDs");
        initNativeIDs();
        GPSPositionEvent.initNativeIDs();
        BaseNMEARecord.initNativeIDs();
        AbstractPositionRecord.initNativeIDs();
        RMC.initNativeIDs();
        GGA.initNativeIDs();
        log.trace("native IDs initialized");
        // The instance is created last because its constructor calls the native setNativeLogging,
        // which needs the library loaded and the native IDs set up first. Any failure in this
        // block, including the IllegalStateException above, surfaces as an
        // ExceptionInInitializerError and leaves the class unusable.
        sharedInstance = new GPSReceiver();
    }
    
    private GPSReceiver() {
        InputStream is = getClass().getResourceAsStream(NMEA_PROPERTIES);
        try {
            // A missing resource makes getResourceAsStream return null, and Properties.load(null)
            // then throws the NullPointerException caught below. closeQuietly accepts the null
            // stream.
            properties.load(is);
        } catch (IOException ex) {
            log.error("runs into", ex);
            throw new IllegalStateException("cannot read nmea.properties");
        } catch (NullPointerException ex) {
            log.error("runs into", ex);
            throw new IllegalStateException("nmea.properties resource not found");
        } finally { 
            IOUtils.closeQuietly(is);
        }
        // Native logging follows the trace level of the ".native" logger only as it stands at
        // construction.
        this.setNativeLogging(nativeLog.isTraceEnabled());
    }
    
    /**
     * Return the shared instance of the GPSReceiver.
     * @return The single instance of the GPSReceiver.
     */
    public static GPSReceiver getSharedInstance() {
        return sharedInstance;
    }
    
    public static boolean isAutobaudSuccessful() {
        return autobaudSuccessful;
    }
    
    public static void setAutobaudSuccessful(boolean autobaudSuccessful) {
        GPSReceiver.autobaudSuccessful = autobaudSuccessful;
    }
    
    public void addDistanceTrigger(float speed, float distance) {
        if (speed < 0 || distance < 0) {
            throw new IllegalArgumentException("parameter cannot less then 0");
        }
        Map distTrigerMap = getDistanceTriggers();
        // Rebuilding through the map replaces an existing entry with the same speed: with {10:
        // 100}, adding (10, 200) leaves {10: 200}. Negative values are rejected, but zero is
        // allowed.
        distTrigerMap.put(new Float(speed), new Float(distance));
        setDistanceTriggers(distTrigerMap);
    }
    
    /**
     * Adds a GPSPositionListener if it is not already registered.
     * @param listener          The listener to add.
     */
    public void addGPSPositionListener(GPSPositionListener listener) {
        synchronized (positionListeners) {
            // Duplicates are detected with equals(), so registering the same listener twice has no
            // effect.
            if (!positionListeners.contains(listener)) {
                positionListeners.add(listener);
            }
        }
    }
    
    public synchronized void addSpeedTrigger(float speed) {
        if (speed < 0) {
            throw new IllegalArgumentException("speed cannot be less then 0");
        }
        float [] newTriggers;
        if (speedTrigger != null) {
            newTriggers = new float[speedTrigger.length + 1];
            // The old triggers are copied from offset 1, leaving slot 0 free for the new value.
            // The sort then restores ascending order, which removeSpeedTrigger needs for its
            // binary search. Example: [10, 50] plus 30 gives [30, 10, 50], sorted to [10, 30, 50].
            // Equal speeds are kept as duplicates.
            System.arraycopy(speedTrigger, 0, newTriggers, 1, speedTrigger.length);
        } else {
            newTriggers = new float[1];
        }
        newTriggers[0] = speed;
        Arrays.sort(newTriggers);
        speedTrigger = newTriggers;
    }
    
    /**
     * Close the GPS receiver an release all published resources.
     * @throws IOException
     */
    public void close() throws IOException {
        log.trace("close()");
        stopRequest = true;
        try {
            // The pause gives the reader and event loops time to see stopRequest before the serial
            // device is closed under them.
            Thread.sleep(1000l);
        } catch (InterruptedException ex) {
            log.error("close runs into:",ex);
        }        
        if (nmeaTimeoutTask != null) {
            // Only the task is cancelled. The timer itself stays alive so the next open can
            // schedule a new task on it.
            nmeaTimeoutTask.cancel();
            nmeaTimeoutTask = null;
        }
        closeSerialDevice();
        log.trace("close() end");
    }
    
    public void disabledTimeTrigger() {
        timeTrigger = TIME_TRIGGER_DISABLED;
    }
    
    /**
     * Use this method to call a native method for testing.
     */
    public native void dummy();
    
    /**
     * Requests the current position from the GPS receiver and waits up to
     * the default timeout for it.
     * 
     * @return   The current GPS position.
     * 
     * @throws IOException If no position is received in time.
     */
    public GPSPositionEvent getCurrentPosition() throws IOException {
        try {
            synchronized(getCurrentPositionSync) {
                // The result is cleared and the request flag set under the same monitor that
                // currentPositionNativeCallback uses to store and notify, so a reply cannot slip
                // in between setup and wait. A timeout, interrupt or wakeup without a result ends
                // in the IOException below after at most 5 s.
                getCurrentPositionResult = null;
                fireCurrentPosition = true;
                getCurrentPositionSync.wait(DEFAULT_GETPOSITION_TIMEOUT);
            }
        } catch (InterruptedException ex) {
            log.warn("getCurrentPosition() interrupted during wait for position");
        }
        if (getCurrentPositionResult == null) {
            throw new IOException("timeout, no last position received" );
        }
        return getCurrentPositionResult;
    }
    
    public String getDeviceType() {
        return deviceType;
    }
    
    public Map getDistanceTriggers() {
        // This is a fresh sorted copy, so changes to it take effect only through
        // setDistanceTriggers.
        SortedMap distTrigerMap = new TreeMap();
        if (distanceTrigger != null) {
            for (int i = 0; i < distanceTrigger.length; i++) {
                distTrigerMap.put(new Float(distanceTrigger[i][0]),new Float(distanceTrigger[i][1]));
            }
        }
        return distTrigerMap;
    }
    
    public native int getHdopCounterThreshold();
    
    public InputStream getInputStream() throws IOException {
        InputStream isStream = null;
        // Without a device, null is returned. Each call opens a new stream on the device path,
        // which the caller must close.
        if (device != null) {
            isStream = new FileInputStream(device);
        } 
        return isStream;
    }
    
    public synchronized GPSPositionEvent getLastPosition(int index) throws IOException {
        GPSPositionEvent event = null;
        try {
            synchronized(getLastPositionSync) {
                if (!gpsPositions.empty()) {
                    int lastIndex = gpsPositions.size()-1;
                    // Index 0 is the newest position. An index outside 0..lastIndex falls back to
                    // the oldest stored one instead of failing. For example, with three positions
                    // stored, both index 7 and index -1 return element 2. Only an empty stack
                    // leads to the IOException below.
                    if (index >= 0 && index <= lastIndex) {
                        event = (GPSPositionEvent)gpsPositions.get(index);
                    } else {
                        event = (GPSPositionEvent) gpsPositions.get(lastIndex);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IOException("timeout, no last position received for index: " + index);
        }
        if (event == null) {
            throw new IOException("timeout, no last position received for index: " + index);
        }
        return event;
    }
    
    public long getNmeaTimeout() {
        return nmeaTimeout;
    }
    
    /**
     * Returns the current serial port speed in baud (bits per second).
     */
    public int getRS232speed() {
        return rs232speed;
    }
    
    public synchronized NMEARecord getRecord(String recordName) throws IOException {
        try {
            synchronized(getRecordSync) {
                // This uses the same handshake as getCurrentPosition. getRecordRecordName holds
                // the requested name, and positionNativeCallback delivers the record. The method
                // is synchronized, so only one caller waits at a time.
                getRecordResult = null;
                getRecordRecordName = recordName;
                fireNext = true;
                getRecordSync.wait(DEFAULT_GETPOSITION_TIMEOUT);
            }
        } catch (InterruptedException ex) {
            log.warn("getPosition() interrupted during wait for position");
        }
        if (getRecordResult == null) {
            throw new IOException("timeout, no position received");
        }
        return getRecordResult;
    }
    
    public native int getSatellitCounterThreshold();
    
    public native int getSatellitThreshold();
    
    public synchronized float [] getSpeedTriggers() {
        int length = speedTrigger.length;
        // A copy is returned so callers cannot alter the sorted internal array.
        float [] copiedSpeedTriggers = new float[length];
        System.arraycopy(speedTrigger, 0, copiedSpeedTriggers, 0, length);
        return copiedSpeedTriggers;
    }
    
    public float getTrackedDistanceSpeedThreshold() {
        return trackedDistanceSpeedThreshold;
    }
    
    public void initGeofencing(List geofAreaList){
        try {
            // Geofencing stays off while the list is replaced. The last element becomes the
            // outside area. An empty or null list throws, which leaves geofencing disabled and
            // queues an error event.
            setGeofencing(false);
            synchronized(prioSortedAreasListSync) {
                prioSortedAreasList = geofAreaList;
                //set outside area
                outside = (Area) prioSortedAreasList.get(prioSortedAreasList.size()-1);
            }
            setGeofencing(true);
        } catch (Exception ex) {
            log.error("initGeofencing runs into", ex);
            setGeofencing(false);
            fireGPSpositionEvent(new GPSPositionEvent(new GPSGeofencingException("setGeofencing(filename) runs into " + ex.getClass().getName())));
        }
    }
    
    /**
     * Checks the internal read and process threads.
     * @return true if the receiver is active, false otherwise.
     */
    public boolean isAlive() {
        // This returns false before the first open(true), since open(false) starts no threads.
        if (eventQueueThread == null || readerThread == null) {
            return false;
        }
        return eventQueueThread.isAlive() && readerThread.isAlive();
    }
    
    public native boolean isDistanceTracker();
    
    /**
     * @see #setGeofencing(boolean)
     */
    public boolean isGeofencing() {
        return geofencing;
    }
    
    /**
     * Opens the GPS serial port with baudrate and start reading from GPS and process NMEA messages.
     * @throws java.io.IOException If the serial port cannot open.
     */
    public void open() throws IOException {
        open(true);
    }
    
    /**
     * Opens the GPS serial port with baudrate and optionally starts reading from GPS and processing NMEA messages.
     * <br>
     * The reader and event threads are started as daemon threads.
     * @param startReading Starts reading and processing NMEA messages from GPS too.
     * @throws java.io.IOException If the serial port cannot open.
     */
    public void open(boolean startReading) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("open() startReading: " + startReading + " device: " + device + " speed: " + rs232speed);
        }
        // The flag is reset before opening so the new threads do not exit at once after an earlier
        // close.
        stopRequest = false;
        openSerialDevice(device, rs232speed);
        if (startReading) {
            int instanceNo = incInstanceCounter();
            readerThread = new Thread(DefaultThreadGroup.getSharedInstance(), gpsReaderRunner, "GPSReaderThread-" + instanceNo);
            readerThread.setDaemon(true);
            eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), eventQueueRunner, "GPSEventThread-" + instanceNo);
            eventQueueThread.setDaemon(true);
            
            // The event thread starts first so a consumer is running before the reader queues its
            // first event. Both threads are daemons and do not keep the JVM alive.
            eventQueueThread.start();
            readerThread.start();
            
            if (nmeaTimeout > 0) {
                // Any task left from a previous open is cancelled so only one periodic check runs.
                // The first check happens nmeaTimeout ms after open and then every nmeaTimeout ms;
                // for example, 10000 gives checks at 10 s, 20 s and so on.
                if (nmeaTimeoutTask != null) {
                    nmeaTimeoutTask.cancel();
                }
                nmeaTimeoutTask = new NMEATimeoutTimerTask(this);
                nmeaTimeoutTimer.schedule(nmeaTimeoutTask, nmeaTimeout, nmeaTimeout);
                if (log.isDebugEnabled()) {
                    log.debug("open() - NMEATimeoutTimerTask: " + nmeaTimeout);
                }
            }
        }
        log.trace("open() - end");
    }
    
    /**
     * Remove a distance trigger.
     *
     * @param speed				The speed following the distance.
     */
    public void removeDistanceTrigger(float speed){
        Map distTrigerMap = getDistanceTriggers();
        distTrigerMap.remove(new Float(speed));
        setDistanceTriggers(distTrigerMap);
    }
    
    /**
     * Removes a GPSPositionListener.
     * @param listener          The listener to remove.
     */
    public void removeGPSPositionListener(GPSPositionListener listener) {
        synchronized (positionListeners) {
            positionListeners.remove(listener);
        }
    }
    
    public synchronized void removeSpeedTrigger(float speed) {
        // This requires speedTrigger to be sorted ascending, which addSpeedTrigger maintains. The
        // match uses exact float equality. An unknown speed leaves the triggers unchanged, and
        // with duplicates only one occurrence is removed. Example: removing 30 from [10, 30, 50]
        // finds index 1 and leaves [10, 50].
        int removeIndex = Arrays.binarySearch(speedTrigger, speed);
        if (removeIndex < 0) {
            return;
        }
        float [] newTriggers = new float[speedTrigger.length - 1];
        int newTriggerIndex = 0;
        for (int i = 0; i < speedTrigger.length; i++) {
            if (removeIndex != i) {
                newTriggers[newTriggerIndex] = speedTrigger[i];
                newTriggerIndex++;
            }
        }
        speedTrigger = newTriggers;
    }
    
    /**
     * This method set the angle trigger mode.
     *
     * @param  enabled          If true the angle trigger mode is enabled.
     * @see #setAngleTriggerTreshold(int)
     * @see #setAngleTriggerSpeedTreshold(float)
     */
    public native void setAngleTracker(boolean enabled);
    
    /**
     * This method set the angle trigger speed treshold. This setting is only
     * relevant for angle trigger mode.
     *
     * @param aAngleTriggerSpeedTreshold        The speed treshold.
     * @see #setAngleTracker(boolean)
     */
    public native void setAngleTriggerSpeedTreshold(float aAngleTriggerSpeedTreshold);
    
    /**
     * This method set the angle trigger treshold. This setting is
     * only relevant for angle trigger mode.
     *
     * @param aAngleTriggerTreshold     The angle difference between successiv
     *                                  recevied RMC's.
     * @see #setAngleTracker(boolean)
     */
    public native void setAngleTriggerTreshold(int aAngleTriggerTreshold);
    
    /**
     * Set the device type.
     * @param deviceType string with device type. "ubx" selects the UBX commands, otherwise SiRF commands are used.
     */
    public void setDeviceType(String deviceType) {
        if (log.isTraceEnabled()) {
            log.trace("setDeviceType: " + deviceType);
        }
        this.deviceType = deviceType;
    }
    
    /**
     * Enables or disables the distance tracker mode.
     *
     * @param  enabled          If true the distance trigger mode is enabled.
     * @see #setTrackedDistanceSpeedThreshold(float)
     */
    public native void setDistanceTracker(boolean enabled);
    
    /**
     * Set the distance triggers.<br>
     * The map consists of Float value pairs. The key is the speed limit up to which the associated
     * distance (the value) must be traveled to trigger an event.
     * @param distTrigerMap             The distance triggers to set as Map.
     * @see #setTrackedDistanceSpeedThreshold(float)
     */
    public void setDistanceTriggers(Map distTrigerMap) {
        // The TreeMap orders the triggers by ascending speed. Keys and values must be Float, or
        // the casts below throw ClassCastException, and a null map fails here. The array is filled
        // completely before it replaces distanceTrigger in one assignment. Example: {50: 500, 10:
        // 100} becomes [[10, 100], [50, 500]].
        SortedMap sortedMap = new TreeMap(distTrigerMap);
        final float [][] newTriggers = new float[sortedMap.size()][2];
        int keySize = 0;
        for (Iterator it = sortedMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            newTriggers[keySize][0] = ((Float)entry.getKey()).floatValue();
            newTriggers[keySize][1] = ((Float)entry.getValue()).floatValue();
            keySize++;
        }
        distanceTrigger = newTriggers;
    }
    
    /**
     * Sets the sending interval of given GPS NMEA record to
     * given interval seconds in the GPS receiver.
     * @param recordName    name of the GPS message. The names of the messages are
     * described in the GPS receiver documentation.
     * @param interval      interval in seconds.
     * @throws IOException
     */
    public void setGPSRecord(String recordName, int interval) throws IOException {
        String cmd;
        Object[] arguments;
        // The device type is matched case-insensitively. A null or any other value selects the
        // SiRF commands.
        if ("ubx".equalsIgnoreCase(deviceType)) {
            cmd = properties.getProperty("gpsreceiver.ubx.nmea.rate", "$PUBX,40,{0},0,{1},0,0,0,0*");
            arguments = new Object [] {recordName, new Integer(interval)};
         } else {
            // The SiRF form needs the numeric message id from nmea.properties, formatted to two
            // digits. Id 4 with interval 1 gives "$PSRF103,04,00,01,01*". The UBX form above takes
            // the record name as given, e.g. "$PUBX,40,GGA,0,1,0,0,0,0*" for GGA every second.
            // Entries in nmea.properties override both default patterns.
            cmd = properties.getProperty("gpsreceiver.nmea.rate", "$PSRF103,{0,number,00},00,{1,number,00},01*");
            arguments = new Object [] {new Integer(getMessageId(recordName)), new Integer(interval)};
        }
        cmd = MessageFormat.format(cmd, arguments);
        if (log.isTraceEnabled()) {
            log.trace("setGPSRecord() " + recordName + "-> " + cmd);
        }
        writeCmd(cmd);
    }
    
    /**
     * This method allows to enabling or disabling the geo fencing functionality.
     * By default geo fencing functionality is turned off.
     *
     * @param  isEnabled                True if geo fencing is enabled, otherwise disabled.
     * @see #addGPSPositionListener(GPSPositionListener listener)
     */
    public void setGeofencing(boolean isEnabled) {
        try {
            // More than one area is required because the last list entry serves as the outside
            // area. A null list, as before the first initGeofencing, throws here and ends with
            // geofencing off and an error event queued.
            if (isEnabled && prioSortedAreasList.size() > 1) {
                geofencing = true;
                log.trace("setGeofencing(boolean), Geofencing enabled!");
            } else {
                geofencing = false;
                log.trace("setGeofencing(boolean), Geofencing disabled!");
            }
        } catch (Exception ex) {
            geofencing = false;
            log.error("Geofencing disabled, setGeofencing(" + isEnabled + ") runs into", ex);
            fireGPSpositionEvent(new GPSPositionEvent(new GPSGeofencingException("setGeofencing(boolean) runs into " + ex.getClass().getName())));
        }
    }
    
    public native void setGeofencingSpeedThreshold(float geofencingSpeedThreshold);
    
    public native void setHdopCounterThreshold(int hdopCounterThreshold);
    
    public native void setHdopThreshold(float hdopThreshold);
    
    public native void setHeightJumpCounterThreshold(int heightJumpCounterThreshold);
    
    public native void setHeightJumpThreshold(int heightJumpThreshold);
    
    /**
     * Writes the command to set the serial port mode and baudrate of the GPS device.
     * @param baudrate The baudrate to set.
     * @param mode One of SIRF_BINARY_MODE, NMEA_MODE or UBX_BINARY_NMEA_MODE.
     */
    public void setNMEASerialPort(int baudrate, int mode) throws IOException {
        // Only the three mode constants are accepted. Any other value, including 2, is rejected
        // before a command is written.
        if (mode != SIRF_BINARY_MODE && mode != NMEA_MODE && mode != UBX_BINARY_NMEA_MODE) {
            throw new IllegalArgumentException("unkown mode: " + mode);
        }        
        Object[] arguments;
        String cmd;
        if ("ubx".equalsIgnoreCase(getDeviceType())) {
            arguments = new Object [] {new Integer(mode), new Integer(mode), new Integer(baudrate)};
            // The literal "000" prefix pads the mode to four digits, which works because only
            // single digit modes pass the check above. The "00" pattern prints the baudrate
            // without grouping. Mode 3 and 38400 give " $PUBX,41,1,0003,0003,38400,0*".
            cmd = properties.getProperty("gpsreceiver.ubx.nmea.baudrate", " $PUBX,41,1,000{0},000{1},{2,number,00},0*");
        } else {
            arguments = new Object [] {new Integer(mode), new Integer(baudrate)};
            // The {1,number,#} pattern prints the baudrate without grouping separators. A plain
            // {1} would format 38400 as "38,400" in many locales. With mode 1 and 38400 the
            // default gives "$PSRF100,1,38400,8,1,0*".
            cmd = properties.getProperty("gpsreceiver.nmea.baudrate", "$PSRF100,{0},{1,number,#},8,1,0*");
        }
        cmd = MessageFormat.format(cmd, arguments);
        if (log.isTraceEnabled()) {
            log.trace("setNMEASerialPort() mode: " + mode + " braudrate: " + baudrate);
        }
        writeCmd(cmd);
    }
    
    /**
     * Use this method to enable or disable native logging.
     *
     * @param  enabled        if true native logging is enabled, otherwise
     *                        disabled
     */
    public native void setNativeLogging(boolean enabled);
    
    /**
     * This methods allows to set a timeout value in milliseconds for the GPS
     * device. If no record was read within the timeout an GPSPositionEvent with
     * GPSTimeoutException is sent. A zero or negative timeout value disables the
     * timeout. The value is used by the next {@link #open(boolean)}.
     *
     * @param  nmeaTimeout              The milliseconds timeout for GPS device.
     * @see #getNmeaTimeout()
     * @see #addGPSPositionListener(GPSPositionListener)
     */
    public void setNmeaTimeout(long nmeaTimeout) {
        this.nmeaTimeout = nmeaTimeout;
    }
	
	public void setRS232(String device) {
        this.device = device;
    }
    
    /**
     * Set the serial port speed.
     * @param RS232speed Serial baud rate.
     */
    public void setRS232speed(int RS232speed) {
        this.rs232speed = RS232speed;
    }
    
    /**
     * Sets the number of successive valid RMC messages needed to approve a position.
     *
     * @param  aRmcValidThreshold       The number of successiv passed valid RMC
     *                                  messages.
     * @see #setHdopThreshold(float)
     * @see #setHdopCounterThreshold(int)
     * @see #setSpeedJumpThreshold(int)
     * @see #setSpeedJumpCounterThreshold(int)
     * @see #setHeightJumpThreshold(int)
     * @see #setHeightJumpCounterThreshold(int)
     */
    public native void setRmcValidCounterThreshold(int aRmcValidThreshold);
    
    public native void setSatellitCounterThreshold(int satellitCounterThreshold);
    
    /**
     * Sets the number of satellites in view needed to approve a position.
     *
     * @param  aSatellitThreshold             The satellits in view threshold.
     * @see #setHdopThreshold(float)
     * @see #setHdopCounterThreshold(int)
     * @see #setSpeedJumpThreshold(int)
     * @see #setSpeedJumpCounterThreshold(int)
     * @see #setHeightJumpThreshold(int)
     * @see #setHeightJumpCounterThreshold(int)
     */
    public native void setSatellitThreshold(int aSatellitThreshold);
    
    public native void setSpeedJumpCounterThreshold(int speedJumpCounterThreshold);
    
    public native void setSpeedJumpThreshold(int speedJumpThreshold);
    
    /**
     * Set the time trigger.
     * @param seconds            time trigger interval in seconds.
     */
    public void setTimeTrigger(int seconds) {
        this.timeTrigger = seconds;
    }
    
    /**
     * Sets the speed threshold used in distance tracker mode.
     *
     * @param  aTrackedDistanceSpeedThreshold        The threshold, not less than 0.
     * @see #setDistanceTriggers(Map)
     */
    public void setTrackedDistanceSpeedThreshold(float aTrackedDistanceSpeedThreshold) {
        if (aTrackedDistanceSpeedThreshold < 0) {
            throw new IllegalArgumentException("trackedDistanceSpeedThreshold cannot be less then 0");
        }
        this.trackedDistanceSpeedThreshold = aTrackedDistanceSpeedThreshold;
    }
    
    /**
     * Returns the value of the GPSRecevier as String.
     *
     * @return                  The value of the GPSRecevier as String.
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("device", device);
        toStringBuilder.append("rs232speed", rs232speed);
        toStringBuilder.append("gpsDeviceType", deviceType);
        toStringBuilder.append("geofencing", geofencing);
        return toStringBuilder.toString();
    }
    
    /**
     * Write vendor specific commands to GPS device.
     * 
     * @param data Byte array with one command.
     * 
     * @throws IOException if command cannot write to GPS device.
     */
    public native void writeVendorSpecificCmd(byte[] data) throws IOException;
    
    protected native void closeSerialDevice() throws IOException;
    
    protected void currentPositionNativeCallback(GPSPositionEvent event) {
        synchronized(getCurrentPositionSync) {
            getCurrentPositionResult = event;
            getCurrentPositionSync.notifyAll();
        }
    }
    
    protected void fireGPSpositionEvent(GPSPositionEvent event) {
        eventQueue.add(event);
    }
    
    protected int getMessageId(String recordName) {
        // The key is "gpsreceiver.nmea.msgId." plus the record name. A missing key raises
        // IllegalArgumentException, and a non-numeric value raises IllegalStateException.
        // Surrounding whitespace is ignored.
        String value = properties.getProperty(MSG_ID_KEY_PREFIX + recordName);
        if (value == null) {
            throw new IllegalArgumentException("msgId for " + recordName + " not found");
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            log.error("getMessageId() runs into", ex);
            throw new IllegalStateException("msgId is not a number");
        }
    }
    
    protected native boolean isDataReadAndReset();
    
    protected native boolean isRecordReadAndReset();
    
    protected void lastPositionNativeCallback(GPSPositionEvent event) {
        // newest position first, the oldest is dropped beyond the list size
        synchronized(getLastPositionSync) {
            gpsPositions.add(0, event);
            if (gpsPositions.size() > DEFAULT_POSITIONS_LIST_SIZE) {
                // Stack.pop() removes from the end of the Vector, not the front, which matches the
                // insertion at index 0 above. At most DEFAULT_POSITIONS_LIST_SIZE (10) entries are
                // kept.
                gpsPositions.pop();
            }
        }
    }
    
    protected void notifyListeners(GPSPositionEvent event) {
        for (Enumeration en = positionListeners.elements(); en.hasMoreElements();) {
            GPSPositionListener listener = (GPSPositionListener) en.nextElement();
            // A throwing listener is logged and the remaining listeners still receive the event.
            // This runs on the event queue thread.
            try {
                listener.gpsPositionEvent(event);
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }
        }
    }
    
    protected void openForAutoBauding() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("openForAutoBauding()  device: " + device + " speed: " + rs232speed);
        }
        stopRequest = false; 
        openSerialDevice(device, rs232speed);
        // Only a reader thread is started here. No event queue thread or NMEA timeout task is
        // created on this path.
        int instanceNo = incInstanceCounter();
        readerThread = new Thread(DefaultThreadGroup.getSharedInstance(), gpsReaderForAutoBauding, "gpsReaderForAutoBaudingThread-" + instanceNo);
        readerThread.setDaemon(true);
        readerThread.start();
    }
    
    protected native void openSerialDevice(String device, int speed) throws IOException;
    
    protected String positionNativeAreaCallback(GPSPositionEvent event) {
        int lngMesc, latMesc;
        try {
            RMC rmcRecord = (RMC) event.getNMEARecord("RMC");
            lngMesc = rmcRecord.getLongitude().getRadMilliseconds();
            latMesc = rmcRecord.getLatitude().getRadMilliseconds();
        } catch (Exception ex) {
            // Without a usable RMC record the coordinates fall back to 0, geofencing is switched
            // off, and the area is still computed for those coordinates.
            lngMesc = 0;
            latMesc = 0;
            log.error("positionNativeAreaCallback runs into", ex);
            setGeofencing(false);
            fireGPSpositionEvent(new GPSPositionEvent(new GPSGeofencingException("positionNativeAreaCallback runs into " + ex.getClass().getName())));
        }
        return computeArea(lngMesc, latMesc, event);
    }
    
    protected void positionNativeCallback(NMEARecord record) {
        synchronized(getRecordSync) {
            getRecordResult = record;
            getRecordSync.notifyAll();
        }
    }
    
    protected native void startReading() throws IOException;
    
    private static native void initNativeIDs();
    
    private native void writeCmd(String cmd) throws IOException;
    
    private String computeArea(int lngMesc, int latMesc, GPSPositionEvent event) {
        long startTime = System.currentTimeMillis();
        String returnText = null;
        Area area = null;
        synchronized(prioSortedAreasListSync) {
            try {
                //loop over the areas in list order and take the first one containing the given location
                for (Iterator area_iter = prioSortedAreasList.iterator(); area_iter.hasNext();) {
                    // The list order is therefore the priority: where polygons overlap, the
                    // earlier area wins.
                    area = (Area) area_iter.next();
                    if(area.isInsideArea(lngMesc, latMesc)){
                        // Areas are compared by name, so moving between two areas with the same
                        // name fires no event. An event of type 9 is queued only on a change, and
                        // currentArea is static, shared across all calls.
                        if(!area.getAreaName().equals(currentArea.getAreaName())) {
                            event.setArea(area);
                            event.setType(9);
                            fireGPSpositionEvent(event);
                            currentArea = area;
                        };
                        returnText = area.getAreaName();
                        break;
                    }
                }
                if (returnText == null) {
                    // area is not inside polygon -> must be outside area!
                    if(!outside.getAreaName().equals(currentArea.getAreaName())) {
                        event.setArea(outside);
                        event.setType(9);
                        fireGPSpositionEvent(event);
                        currentArea = outside;
                    };
                    returnText = outside.getAreaName();
                }
            } catch (Exception ex) {
                // On any failure geofencing is disabled, and the outside area name is still
                // returned to the caller.
                log.error("AreaCompute runs into ", ex);
                setGeofencing(false);
                fireGPSpositionEvent(new GPSPositionEvent(new GPSGeofencingException("areaCompute runs into " + ex.getClass().getName())));
                returnText = outside.getAreaName();
            }
            
            return returnText;
        }
    }
    
    private static synchronized int incInstanceCounter() {
        // The value before the increment is returned, so the first threads get the suffix 0.
        return instanceCounter++;
    }
    
    private void logArea(Area area) {
        Polygon pol = area.getPolygon();
        StringBuffer buffer = new StringBuffer();
        int xp[] = pol.xpoints;
        int yp[] = pol.ypoints;
        buffer.append("Area Name:" + area.getAreaName() + "  points: " + pol.npoints + "xlength:" + xp.length + "ylength" + yp.length + " \n");
        for (int iv = 0; iv < xp.length; ++iv) {
            buffer.append("Point:" + iv + " x/y:" + xp[iv] + "/" + yp[iv] + "\n");
        }
        
        log.trace(buffer);
    }

    /**
     * This class is a timer task for timeout handling in the GPS receiver.
     */
    static class NMEATimeoutTimerTask extends TimerTask {
        
        private final GPSReceiver receiver;
        
        NMEATimeoutTimerTask(GPSReceiver receiver) {
            this.receiver = receiver;
        }
        
        public void run() {
            try {
                // isRecordReadAndReset clears the flag on every run, so each period must see at
                // least one new record or a timeout event is queued.
                if (!receiver.isRecordReadAndReset()) {
                    log.debug("NMEATimeoutTimerTask timeout");
                    Exception ex = new GPSTimeoutException("NMEA read timeout");
                    receiver.fireGPSpositionEvent(new GPSPositionEvent(ex));
                } else {
                    log.trace("NMEATimeoutTimerTask run() GPS ok");
                }
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }
    }
    
    
}
