package de.seldelia.infoman.io.impact.impl;

import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.io.can.CANMessageFilter;
import de.seldelia.infoman.io.can.CANReceiver;
import de.seldelia.infoman.io.impact.ImpactSensor;
import de.seldelia.infoman.io.impact.ImpactSensorEvent;
import de.seldelia.infoman.io.impact.ImpactSensorListener;
import de.seldelia.infoman.io.impact.MotionSensorEvent;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorAliveTimeoutException;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorException;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the impact sensor via can bus.
 *
 * @see ImpactSensor
 */
public class CANImpactSensorImpl implements ImpactSensor, CANReceiver {
    /** this instance's logger */
    private static final Log log = LogFactory.getLog(CANImpactSensorImpl.class);

    protected static final int CRASH_DATA_MSG_ID_OFFSET = 28;
    protected static final int CRASH_EVENT_MSG_ID_OFFSET = 26;
    protected static final int HEARTBEAT_MSG_ID_OFFSET = 24;

    private static final long DEFAULT_COLLECT_TIMEOUT = 60000l;
    private static final int DEFAULT_MAX_COLLECTED_CRASH_DATA_RECORDS = 250;
    private static final int DEFAULT_HEARTBEAT_TIMEOUT = 10000;
    protected static final int KEEP_ALIVE_CRASH_MASK = 1;

    protected CANMessage readThresholdCmd;

    private final CANBus can;
    private final List collectedCrashDatas = new ArrayList();
    private final Timer timer = new Timer();

    private final Vector eventListeners = new Vector();

    /** the messsage id the device is listening to */
    private final int baseMessageId;

    private CANMessage confirmDataCmd;
    private CANMessage readFirmwareCmd;

    private CANMessage readMeasureRateCmd;
    private CANMessage requestDataCmd;
    private CANMessageFilter crashDataFilter;
    private CANMessageFilter crashEventFilter;
    private CANMessageFilter heartbeatFilter;
    private HeartbeatTimeoutTask heartBeatTimeoutTask;
    private TimerTask collectTimeoutTask;
    private boolean collectingCrashData;
    private boolean enableCollectingData;
    private boolean motionSensorEnable;
    private int crashDataMsgId;
    private int crashEventMsgId;

    private int heartBeatMsgId;

    private long collectTimeout = DEFAULT_COLLECT_TIMEOUT;
    private long collectionStartTime;

    /**
     * Creates a new CANImpactSensorImpl object.
     *
     * @param can is the <code>CANBus</code> the sensor is connected to.
     * @param baseMessageId is the base message id of the device, i.e. the message
     *        id the device is listening to.
     */
    public CANImpactSensorImpl(CANBus can, int baseMessageId) {
        if (can == null) {
            throw new IllegalArgumentException("parameter 'can' cannot be null");
        }

        if ((baseMessageId < 0x00) || (baseMessageId > 0x7ff)) {
            throw new IllegalArgumentException("base message id must be a valid 11-bit identifier");
        }

        this.can = can;
        this.baseMessageId = baseMessageId;
        setupCommandsAndFilters();
    }

    protected CANImpactSensorImpl(int baseMessageId) {
        this.can = null;
        this.baseMessageId = baseMessageId;
        setupCommandsAndFilters();
    }

    /**
     * Add listener for measurement events..
     *
     * @param listener
     */
    public void addListener(ImpactSensorListener listener) {
        synchronized (eventListeners) {
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    public void canBusOnError(java.io.IOException ex) {
        log.error("runs into", ex);
        fireImpactSensorError(ex);
    }

    /**
     * Handles all CAN messages.
     *
     * @param msg
     */
    public void canBusOnMessage(CANMessage msg) {
        if (msg.getId() == crashEventMsgId) {
            crashEvent(msg);
        } else if (msg.getId() == crashDataMsgId) {
            crashDataEvent(msg);
        } else if (msg.getId() == heartBeatMsgId) {
            heartBeatEvent(msg);
        } else {
            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer().append("received unkown message: ").append(msg).toString());
            }
        }
    }

    /**
     * Returns all information and settings held by the sensor.
     *
     * @return a map containing the information/setting as key and the value as
     *         mapped field.
     *
     * @throws IOException if reading current settings fails.
     */
    public Map getAll() throws IOException {
        // TODO implement CANImpactSensorImpl.getAll() method
        return null;
    }

    /**
     * Getter for property enableCollectingData.
     */
    public boolean getEnableCollectingData() {
        return enableCollectingData;
    }

    /**
     * Returns the firmware version.
     *
     * @return the firmware version.
     *
     * @throws IOException if asking for firmware informations fails.
     */
    public String getFirmWare() throws IOException {
        // example response: 01 4c 53 4d 20 41 30 78
        CANMessage response = can.writeSynchrone(readFirmwareCmd, baseMessageId);

        return ByteUtils.toString(response.getData(), 1, 6);
    }

    /**
     * Returns the acceleration measure rate, i.e. how often the sensor is
     * measuring force and generating CAN messages.
     *
     * @return the rate in ms
     *
     * @throws IOException if asking for informations fails or data is corrupt
     */
    public int getMeasureRate() throws IOException {
        // example response: 11 01
        CANMessage response = can.writeSynchrone(readMeasureRateCmd, baseMessageId + 16);

        if(response.getData()[0] != 0) {
            throw new IOException(ByteUtils.toString(response.getData()));
        }

        return ByteUtils.byte2int(response.getData()[1]);
    }

    /**
     * Returns the current negative threshold on the x axis.
     *
     * @return negative threshold on the x axis.
     *
     * @throws IOException if asking for informations fails
     */
    public int getMinusX() throws IOException {
        return getThreshold()[0];
    }

    /**
     * Returns the current negative threshold on the y axis.
     *
     * @return negative threshold on the y axis.
     *
     * @throws IOException if asking for informations fails
     */
    public int getMinusY() throws IOException {
        return getThreshold()[2];
    }

    /**
     * Getter for property offset.
     */
    public int[] getOffset() throws IOException {
        // TODO implement CANImpactSensorImpl.getOffset() method
        return null;
    }

    /**
     * Returns the current positive threshold on the x axis.
     *
     * @return positive threshold on the x axis.
     *
     * @throws IOException if asking for informations fails
     */
    public int getPlusX() throws IOException {
        return getThreshold()[1];
    }

    /**
     * Returns the current positive threshold on the y axis.
     *
     * @return positive threshold on the y axis.
     *
     * @throws IOException if asking for informations fails
     */
    public int getPlusY() throws IOException {
        return getThreshold()[3];
    }

    /**
     * Getter for property threshold.
     */
    public int[] getThreshold() throws IOException {
        CANMessage response = can.writeSynchrone(readThresholdCmd, baseMessageId + 14);

        return convertThreshold(response.getData());
    }

    /**
     * Getter for property autoEnabled.
     */
    public boolean isAutoEnabled() throws IOException {
        // TODO implement CANImpactSensorImpl.isAutoEnabled() method
        return false;
    }

    /**
     * Returns true if the crash event is enabled.
     *
     * @return always false, not implemented for this sensor
     *
     * @throws IOException if asking for informations fails
     */
    public boolean isCrashEnabled() throws IOException {
        // TODO implement CANImpactSensorImpl.isCrashEnabled() method
        return false;
    }

    /**
     * Getter for property LEDEnabled.
     */
    public boolean isLEDEnabled() throws IOException {
        // TODO implement CANImpactSensorImpl.isLEDEnabled() method
        return false;
    }

    /**
     * Getter for property measureEnabled.
     */
    public boolean isMeasureEnabled() throws IOException {
        // TODO implement CANImpactSensorImpl.isMeasureEnabled() method
        return false;
    }

    /**
     * Remove listener for measurement events.
     *
     * @param listener
     */
    public void removeListener(ImpactSensorListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    /**
     * Set the offset to compute acceleration from RAW values. This is required
     * for motion detection.
     *
     * @param acclivityFactor
     *             int percentage correction factor on acclivity
     *
     * @throws IOException
     */
    public void setAcclivityFactor(int acclivityFactor) throws IOException {
        this.can.write(new CANMessage(this.baseMessageId +25,
                                      new int[] {(acclivityFactor & 0xff00) >> 8, acclivityFactor & 0xff}));
    }

    /**
     * Enable / disable the auto reporting feature of the sensor.
     *
     * @param enable
     *             boolean True to enable automatic reporting
     *
     * @throws IOException
     */
    public void setAutoEnabled(boolean enable) throws IOException {
        // TODO implement CANImpactSensorImpl.setAutoEnabled() method
    }

    public void setEnableCollectingData(boolean enableCollectingData) throws IOException {
        this.enableCollectingData = enableCollectingData;
        if (enableCollectingData) {
            can.write(new CANMessage(baseMessageId + 7, new int[] { 5, 0}));
        } else {
            can.write(new CANMessage(baseMessageId + 7, new int[] { 5, 1 }));
        }
    }

    /**
     * Enable/disable the LED on the sensor board. Do not use this feature from
     * integrating controllers since it is meant for hardware debugging only.
     * Enable this LED may consume power.
     *
     * @param enable
     *             boolean True to enable LED
     *
     * @throws IOException
     */
    public void setLEDEnabled(boolean enable) throws IOException {
        // TODO implement CANImpactSensorImpl.setLEDEnabled() method
    }

    /**
     * Set how often the sensor measures accelerations and reports them to the
     * CAN bus.
     *
     * @param measureRate
     *             int Rate in milliseconds (ms)
     *
     * @throws IOException
     */
    public void setMeasureRate(int measureRate) throws IOException {
        // TODO implement CANImpactSensorImpl.setMeasureRate() method
    }

    /**
     * Sets the negative threshold on the x axis.
     *
     * @param minusX is the negative threshold on the x axis.
     *
     * @throws IOException if setting the threshold fails.
     */
    public void setMinusX(int minusX) throws IOException {
        int[] threshold = getThreshold();

        setThreshold(minusX, threshold[1], threshold[2], threshold[3]);
    }

    /**
     * Sets the negative threshold on the y axis.
     *
     * @param minusY is the negative threshold on the y axis.
     *
     * @throws IOException if setting the threshold fails.
     */
    public void setMinusY(int minusY) throws IOException {
        int[] threshold = getThreshold();

        setThreshold(threshold[0], threshold[1], minusY, threshold[3]);
    }

    /**
     * Set the Motion detection absolute threshold
     *
     * @param motionThreshold
     *             int Area under the curve that must be surpassed for
     *             motion detection
     *
     * @throws IOException
     */
    public void setMotionThreshold(int motionThreshold) throws IOException {
        this.motionSensorEnable = true;
        this.can.write(createSetMotionThresholdMessage(motionThreshold));
    }

    /**
     * Set the motion thresholds time counter, must be the amount of units such
     * that threshold stays high for will raise motion event
     *
     * @param motionTimeCounter
     *             int counter in Units
     *
     * @throws IOException
     */
    public void setMotionTimeCounter(int motionTimeCounter) throws IOException {
        this.can.write(new CANMessage(this.baseMessageId +23,
                                      new int[] {(motionTimeCounter & 0xff00) >> 8, motionTimeCounter & 0xff}));
    }

    /**
     * Sets the positive threshold on the x axis.
     *
     * @param plusX is the positive threshold on the x axis.
     *
     * @throws IOException if setting the threshold fails.
     */
    public void setPlusX(int plusX) throws IOException {
        int[] threshold = getThreshold();

        setThreshold(threshold[0], plusX, threshold[2], threshold[3]);
    }

    /**
     * Sets the positive threshold on the y axis.
     *
     * @param plusY is the positive threshold on the y axis.
     *
     * @throws IOException if setting the threshold fails.
     */
    public void setPlusY(int plusY) throws IOException {
        int[] threshold = getThreshold();

        setThreshold(threshold[0], threshold[1], threshold[2], plusY);
    }

    /**
     * Enable the sensor for acceleration measurement
     *
     * @param enable
     *             boolean True to enable the sensor or False to disable and
     *             place it sleep to reduce power. This may take some
     *             milliseconds to stabilize sensor.
     *
     * @throws IOException
     */
    public void setSensorEnabled(boolean enable) throws IOException {
        // TODO implement CANImpactSensorImpl.setSensorEnabled() method
    }

    /**
     * The acceleration thresholds gives a way to easily identify impact events
     * upon collision detection and is based on the RAW measured system data
     * from the accelerometer sensor. The sensor must be enabled at first and
     * the device shall not be conditioned with periods of non normal
     * acceleration during measurement.
     *
     * @param left The maximum of acceleration on the left side ( Negative X )
     * @param right The maximum of acceleration on the right side ( Positive X )
     * @param up The maximum of acceleration pointing upward ( Negative Y )
     * @param down The maximum of acceleration pointing downward ( Positive Y )
     *             <pre>
     *             PRE XY are the measured acceleration on the X and Y axis
     *                 left &lt;= X &lt;= right : and : up &lt;= Y &lt;= down
     *             PST nop
     *             </pre>
     *
     * @throws IOException
     */
    public void setThreshold(int left, int right, int up, int down) throws IOException {
        CANMessage response = can.writeSynchrone(createSetThresholdMessage(left, right, up, down), baseMessageId + 12);

        if ((response.getLength() < 2) || (response.getData()[0] != 0)) {
            throw new IOException(ByteUtils.toString(response.getData()));
        }

        switch (response.getData()[1]) {
        case 0: {
            break;
        }

        case 1:
            log.error("setThreshold() overflow");
            throw new IOException(ByteUtils.toString(response.getData()));

        default:
        }
    }

    /**
     * Starts the sensor.
     *
     * @throws IOException if the can-bus cannot be opened.
     */
    public void start() throws IOException {
        log.trace("start() begin");

        boolean wasStarted = false;
        if (can.isOpen()) {
            wasStarted = true;
            can.close();
        }

        can.addFilter(this.crashEventFilter);
        can.addFilter(this.crashDataFilter);
        can.addFilter(this.heartbeatFilter);

        // we listen to all incoming message -> filter ID = -1
        can.addListener(-1, this);
        can.addListener(this.crashEventFilter.getId(), this);
        can.addListener(this.crashDataFilter.getId(), this);
        can.addListener(this.heartbeatFilter.getId(), this);

        heartBeatTimeoutTask = new HeartbeatTimeoutTask(this);
        timer.schedule(heartBeatTimeoutTask, (long) DEFAULT_HEARTBEAT_TIMEOUT, (long) DEFAULT_HEARTBEAT_TIMEOUT);

        if(wasStarted) {
            can.open();
        }
        log.debug("start() done");
    }

    /**
     * Stops the sensor.
     *
     * @throws IOException if the can-bus cannot be closed.
     */
    public void stop() throws IOException {
        log.trace("stop() begin");

        can.removeListener(-1, this);
        can.removeListener(this.crashEventFilter.getId(), this);
        can.removeListener(this.crashDataFilter.getId(), this);
        can.removeListener(this.heartbeatFilter.getId(), this);

        boolean wasStarted = false;
        if (can.isOpen()) {
            wasStarted = true;
            can.close();
        }

        can.removeFilter(this.crashEventFilter);
        can.removeFilter(this.crashDataFilter);
        can.removeFilter(this.heartbeatFilter);

        if(wasStarted) {
            can.open();
        }

        log.debug("stop() done");
    }

    /**
     * This command provides a way to interact directly with the sensor
     * firmware. Not implemented for this sensor.
     *
     * @param command
     *             String The command to send.
     *
     * @return always null
     *
     * @throws IOException
     */
    public String writeCommand(String command) throws IOException {
        // TODO implement CANImpactSensorImpl.writeCommand() method
        return null;
    }

    protected int[][] convertCrashDatas(List datas) {
        int[][] messuredDatas = new int[2][datas.size()];

        for (int  index = 0; index < datas.size(); index++) {
            CANMessage msg = (CANMessage) datas.get(index);
            int messageNumber = ByteUtils.byte2int(msg.getData()[0]);

            if ((messageNumber != index) && log.isWarnEnabled()) {
                log.warn(new StringBuffer().append("crash record missing. index: ").append(index).append(" messageNumber: ").append(messageNumber).toString());
            }

            messuredDatas[0][index] = ByteUtils.convertByte2int(msg.getData(), 1, 2, 0);
            messuredDatas[1][index] = ByteUtils.convertByte2int(msg.getData(), 3, 2, 0);
        }

        return messuredDatas;
    }

    protected int[] convertThreshold(byte[] thresholdRawData) {
        // example response: 11 07 DB B4 FF DC 00 1C 00 50
        return new int[] { ByteUtils.convertByte2int(thresholdRawData, 2, 2, 0),
                           ByteUtils.convertByte2int(thresholdRawData, 0, 2, 0),
                           ByteUtils.convertByte2int(thresholdRawData, 6, 2, 0),
                           ByteUtils.convertByte2int(thresholdRawData, 4, 2, 0) };
    }

    protected void crashDataEvent(CANMessage msg) {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("crashDataEvent() ").append(msg).toString());
        }

        if (collectingCrashData) {
            synchronized (collectedCrashDatas) {
                collectedCrashDatas.add(msg);

                if (log.isTraceEnabled()) {
                    log.trace((new StringBuffer().append("crash data record: ").append(collectedCrashDatas.size())).toString());
                }

                if ((collectedCrashDatas.size() >= DEFAULT_MAX_COLLECTED_CRASH_DATA_RECORDS)
                    && (collectTimeoutTask != null)) {
                    collectTimeoutTask.cancel();
                    fireImpactSensorEvent(collectedCrashDatas);
                    collectingCrashData = false;
                    collectedCrashDatas.clear();

                    if (log.isTraceEnabled()) {
                        log.trace(new StringBuffer().append("CrashData collection time: ").append(System.currentTimeMillis() - collectionStartTime).append(" ms").toString());
                    }

                    collectionStartTime = 0;

                    try {
                        can.write(confirmDataCmd);
                    } catch (IOException ex) {
                        canBusOnError(ex);
                    }
                }
            }
        } else {
            log.warn("we are not in collecting state");
        }
    }

    protected void crashEvent(CANMessage msg) {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("crashEvent() ").append(msg).toString());
        }

        if (enableCollectingData) {
            startCrashDataCollection();
        }
    }

    protected CANMessage createSetMotionThresholdMessage(int motionThreshold) {
        return new CANMessage(this.baseMessageId +22,
                              new int[] {(motionThreshold & 0xff00) >> 8, motionThreshold & 0xff});
    }

    protected CANMessage createSetThresholdMessage(int left, int right, int up, int down) {
        // --> 18 0d 01 90 F9 ec 24 01 90 F9 ec 24
        return new CANMessage(this.baseMessageId +13,
                              new int[] {(right & 0xff00) >> 8, right & 0xff,
                                         (left & 0xff00) >> 8, left & 0xff,
                                         (down & 0xff00) >> 8, down & 0xff,
                                         (up & 0xff00) >> 8, up & 0xff});
    }

    protected void fireImpactSensorError(Throwable ex) {
        log.trace("fireImpactSensorError()");

        synchronized (eventListeners) {
            Iterator it = eventListeners.iterator();

            while (it.hasNext()) {
                ImpactSensorListener listener = (ImpactSensorListener) it.next();

                try {
                    listener.impactSensorError(ex);
                } catch (Throwable listenerEx) {
                    log.error("runs during notify listener into", listenerEx);
                }
            }
        }
    }

    protected void fireImpactSensorEvent(List datas) {
        int[][] messuredDatas = convertCrashDatas(datas);
        ImpactSensorEvent event = new ImpactSensorEvent(messuredDatas);

        synchronized (eventListeners) {
            Iterator it = eventListeners.iterator();

            while (it.hasNext()) {
                ImpactSensorListener listener = (ImpactSensorListener) it.next();

                try {
                    listener.impact(event);
                } catch (Throwable ex) {
                    log.error("runs during notify about impect into", ex);
                }
            }
        }
    }

    protected void fireMotionSensorEvent(boolean motionDetected, int motionCounter) {
        MotionSensorEvent event = new MotionSensorEvent(motionDetected, motionCounter);

        synchronized (eventListeners) {
            Iterator it = eventListeners.iterator();

            while (it.hasNext()) {
                ImpactSensorListener listener = (ImpactSensorListener) it.next();

                try {
                    listener.motion(event);
                } catch (Throwable ex) {
                    log.error("runs during notify about motion into", ex);
                }
            }
        }
    }

    protected void heartBeatEvent(CANMessage msg) {
        heartBeatTimeoutTask.heartbeatReceived = true;

        // Duplicate Crash event if the crash bit is high or enabled
        if (!collectingCrashData && ((msg.getData()[0] & KEEP_ALIVE_CRASH_MASK) > 0) && enableCollectingData) {
                startCrashDataCollection();
        }

        // motion status and counter are reported with the heartbeat
        if (motionSensorEnable && (msg.getData().length > 2)) {
            int motionCounter = ((msg.getData()[1] & 0xff) << 8);
            motionCounter += msg.getData()[2] & 0xff;

            if (msg.getData()[0] == 0x00) {
                fireMotionSensorEvent(false, motionCounter);
                log.debug("Motion Stattus: no motion, value:"+ motionCounter);
            }
            if (msg.getData()[0] == 0x08) {
                fireMotionSensorEvent(true, motionCounter);
                log.debug("Motion Stattus: motion, value:"+ motionCounter);
            }
        }
    }

    protected void setupCommandsAndFilters() {
        // all message ids are offsets from the device's base message id
        crashEventMsgId = baseMessageId + CRASH_EVENT_MSG_ID_OFFSET;
        crashEventFilter = new CANMessageFilter(crashEventMsgId);
        crashEventFilter.setInterval(1);

        crashDataMsgId = baseMessageId + CRASH_DATA_MSG_ID_OFFSET;
        crashDataFilter = new CANMessageFilter(crashDataMsgId);
        crashDataFilter.setInterval(1);

        heartBeatMsgId = baseMessageId + HEARTBEAT_MSG_ID_OFFSET;
        heartbeatFilter = new CANMessageFilter(heartBeatMsgId);
        heartbeatFilter.setInterval(5000);

        // 11 01 4c 53 4d 20 41 30 78
        // --> 18 01 00
        readFirmwareCmd = new CANMessage(baseMessageId + 1, new int[] { 0x00 });

        // <-- 11 11 01
        readMeasureRateCmd = new CANMessage(baseMessageId + 17, new int[] { 0x00 });

        // <-- 11 0f ff 41 ff e7 ff f3 ff 4b
        readThresholdCmd = new CANMessage(baseMessageId + 15, new int[] { 0x00 });
        // request CrashData 0x18 0x1b 0x??
        requestDataCmd = new CANMessage(baseMessageId + 27, new int[] { 0x00 });

        //--> 18 1d 00 00
        confirmDataCmd = new CANMessage(baseMessageId + 29, new int[] { 0x00 });
    }

    protected void startCrashDataCollection() {
        log.trace("startCrashDataCollection()");
        synchronized (collectedCrashDatas) {
            collectingCrashData = true;
            collectedCrashDatas.clear();
            collectionStartTime = System.currentTimeMillis();
        }

        if (collectTimeoutTask != null) {
            collectTimeoutTask.cancel();
        }
        collectTimeoutTask = new CrashDataTimeoutTask(this);

        try {
            can.write(requestDataCmd);
        } catch (IOException ex) {
            canBusOnError(ex);
        }

        timer.schedule(collectTimeoutTask, collectTimeout);
    }

    static class HeartbeatTimeoutTask extends TimerTask {
        boolean missingKeepAliveReported;

        // leave this not synchronized
        volatile boolean heartbeatReceived;

        private final CANImpactSensorImpl sensor;

        HeartbeatTimeoutTask(CANImpactSensorImpl sensor) {
            this.sensor = sensor;
        }

        public void run() {
            try {
                if (!heartbeatReceived) {
                    if (!missingKeepAliveReported) {
                        sensor.fireImpactSensorError(new ImpactSensorAliveTimeoutException());
                        missingKeepAliveReported = true;
                    }
                } else {
                    heartbeatReceived = false;
                    missingKeepAliveReported = false;
                }
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }
    }

    static class CrashDataTimeoutTask extends TimerTask {
        private final CANImpactSensorImpl sensor;

        CrashDataTimeoutTask(CANImpactSensorImpl sensor) {
            this.sensor = sensor;
        }

        public void run() {
            try {
                List datas = null;

                if (sensor.collectedCrashDatas != null) {
                    synchronized (sensor.collectedCrashDatas) {
                        sensor.collectingCrashData = false;
                        if (!sensor.collectedCrashDatas.isEmpty()) {
                            datas = new ArrayList(sensor.collectedCrashDatas);
                            sensor.collectingCrashData = false;
                            sensor.collectedCrashDatas.clear();
                        }
                    }

                    if (datas != null) {
                        sensor.fireImpactSensorEvent(datas);
                        sensor.fireImpactSensorError(new ImpactSensorException("timeout during crash data reading"));
                    }
                }
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }
    }
}
