/*
 * Drives a CAN device through native methods. Settings are made while the bus is closed; open()
 * gets a descriptor and can start a daemon reader thread that runs the native readMessages loop,
 * watched by an optional timeout timer. Received messages and errors go as CANBusEvents into a
 * blocking FIFO queue, and a single daemon "EventQueue" thread hands them to listeners keyed by
 * message id, where 0 means all ids and -1 means error notifications. With reading enabled,
 * write() hands its message over through fields guarded by messageSendNotify and waits to be
 * notified; writeSynchrone and continuousWrite build request/response matching and periodic
 * sending on top of write().
 */
package de.seldelia.infoman.io.can;

import de.seldelia.infoman.impl.DefaultThreadGroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CANBus {
    private static final Log log = LogFactory.getLog(CANBus.class);
    protected static final String DEFAULT_DEVICE = "/dev/can0";
    protected static final int DEFAULT_BAUDRATE = 125;
    protected static final boolean DEFAULT_BLOCKING = true;
    protected static final boolean DEFAULT_READONLY = false;
    protected static final long DEFAULT_CONTINUOUS_READ_TIMEOUT = 1000;
    protected static final long DEFAULT_SLEEPTIME = 500;
    protected static final boolean DEFAULT_READENABLED = true;
    private static final Log nativeLog = LogFactory.getLog(CANBus.class.getName() + ".native");
    private static final long DEFAULT_WRITE_TIMEOUT = 5000;
    private static final long DEFAULT_WRITE_SLEEPTIME = 50;
    private static final int NOTHING_TO_FILTER = -1;
    protected static final int DEFAULT_MESSAGE_RESPONSE_TIMEOUT = 5000;
    /**
     * Listener key for every received message, whatever its id.
     */
    public static final int RECEIVE_ALL_MESSAGE_IDS = 0;
    /**
     * Listener key for error notifications: flagged messages and non-message events.
     */
    public static final int RECEIVE_ERROR_NOTIFICATIONS = -1;

    /**
     * Holds only CANBusEvent instances because the predicate rejects anything else; remove()
     * blocks while empty, and the buffer is unbounded so add() never blocks the producer.
     */
    private final Buffer eventQueue = BufferUtils.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
            PredicateUtils.instanceofPredicate(CANBusEvent.class)));
    /**
     * Maps a Long message id to a Vector of CANReceiver; ids 0 and -1 are the wildcard keys above.
     */
    private final Hashtable eventListeners = new Hashtable();
    /**
     * One ContinuesWriteTask per Long message id, so a later continuousWrite for the same id
     * replaces the earlier one.
     */
    private final Map continuousWriteMessages = new HashMap();
    /**
     * Monitor for the single-message hand-off; guards messageToWrite and messageWritten and is
     * waited on by write().
     */
    private final Object messageSendNotify = new Object();
    private final Set filters = new HashSet();
    /**
     * Response captured for the current writeSynchrone call; stays null until a message with
     * filterMessageId is delivered.
     */
    private CANMessage filteredMessage;
    private CANMessage messageToWrite;
    private final Object bulkMessageNotify = new Object();
    /**
     * A new monitor is made for each writeSynchrone call, so it is null until the first such call.
     */
    private Object filteredMessageNotify;
    private String device = DEFAULT_DEVICE;
    private final Timer continuousWriteTimer = new Timer(true);
    private Thread messageReaderThread;
    private Timer timeoutTimer;
    private CANMessage[] canMessagesReveiceArray;
    private CANMessage[] canMessagesSendArray;
    private CANMessageFilter[] filterArray;
    private boolean blocking = DEFAULT_BLOCKING;
    private boolean bulkMessagesToSend;
    private boolean messageWritten;
    private boolean open;
    private boolean readEnabled = DEFAULT_READENABLED;
    private boolean readOnly = DEFAULT_READONLY;
    private int baud = DEFAULT_BAUDRATE;
    /**
     * -1 whenever the device is closed; the reader thread uses fd >= 0 to decide whether to
     * restart after a failure.
     */
    private int fd = -1;
    /**
     * Message id that writeSynchrone is waiting for, or -1 when no response is expected.
     */
    private int filterMessageId = NOTHING_TO_FILTER;
    private int messageResponseTimeout = DEFAULT_MESSAGE_RESPONSE_TIMEOUT;
    /**
     * Result of the last handed-over write; write() treats any value below 1 as an error.
     */
    private int writeResponse;
    /**
     * -1 stops the reader from starting the timeout timer; other values are the timer period in
     * ms.
     */
    private long continuousReadTimeout = DEFAULT_CONTINUOUS_READ_TIMEOUT;
    private long sleeptime = DEFAULT_SLEEPTIME;
    private long writeSleeptime = DEFAULT_WRITE_SLEEPTIME;
    private long writeTimeout = DEFAULT_WRITE_TIMEOUT;

    public CANBus() {
        // Native libraries and field ids are loaded only on the target platform, so elsewhere the
        // native methods cannot be used, though the object can still be configured.
        if (NativeInitUtil.isTargetPlatform()) {
            NativeInitUtil.loadLibraries();
            initNativeIds();
            CANMessage.initNativeIds();
            CANMessageFilter.initNativeIds();
        } else {
            log.warn("native libraries not loaded");
        }
        if (NativeInitUtil.isTargetPlatform()) {
            // Native logging follows the trace level of the ".native" logger once, at construction
            // time.
            setNativeLogging(nativeLog.isTraceEnabled());
        }

        // Started on every platform, so each instance owns one event-dispatch thread that runs for
        // the life of the JVM.
        startEventQueue();
    }

    /**
     * Filters are fixed while open because the reader thread copies them into filterArray only
     * when it starts.
     */
    public synchronized void addFilter(CANMessageFilter filter) {
        if (isOpen()) {
            throw new IllegalStateException("cannot modify filters if device is open");
        } else {
            filters.add(filter);
        }
    }

    /**
     * Registers under both wildcard keys, so the listener gets every message and every error.
     */
    public void addListener(CANReceiver listener) {
        addListener(RECEIVE_ALL_MESSAGE_IDS, listener);
        addListener(RECEIVE_ERROR_NOTIFICATIONS, listener);
    }

    /**
     * A listener already registered for this id is not added again; listeners for one id are
     * notified in the order they were added.
     */
    public void addListener(final long msgId, CANReceiver listener) {
        Object key = new Long(msgId);

        synchronized (eventListeners) {
            Vector listeners = (Vector) eventListeners.get(key);
            if (listeners == null) {
                listeners = new Vector();
                eventListeners.put(key, listeners);
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Closes the native device first and only logs a failure, then sets fd to -1 so a failing
     * reader does not restart.
     */
    public synchronized void close() {
        try {
            closeCanDevice();
        } catch (IOException ex) {
            log.error("close() runs into", ex);
        }
        fd = -1;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // Tasks are cancelled but left in the map, so the next open() can schedule fresh copies of
        // them.
        synchronized (continuousWriteMessages) {
            Iterator it = continuousWriteMessages.values().iterator();
            while (it.hasNext()) {
                ((ContinuesWriteTask) it.next()).cancel();
            }
        }
        // Blocks until the native read loop returns, so close() ends only after the reader thread
        // has stopped.
        if (messageReaderThread != null) {
            try {
                messageReaderThread.join();
            } catch (InterruptedException ex) {
                log.error("close() runs during joing messageReaderThread into", ex);
            }
        }

        open = false;
    }

    /**
     * Starts sending at once and repeats every interval ms on the shared daemon timer;
     * Timer.schedule rejects an interval of 0 or less. While the bus is closed, each run's write
     * throws IllegalStateException, which the task logs.
     */
    public void continuousWrite(CANMessage msg, int interval) {
        Long key = new Long(msg.getId());
        ContinuesWriteTask task = new ContinuesWriteTask(this);
        task.message = msg;
        task.interval = interval;

        synchronized (continuousWriteMessages) {
            // Example: continuousWrite for id 256 at 100 ms, then again at 200 ms, cancels the
            // first task, so only the 200 ms task keeps running.
            if (continuousWriteMessages.containsKey(key)) {
                ContinuesWriteTask oldTask = (ContinuesWriteTask) continuousWriteMessages.get(key);
                oldTask.cancel();
            }

            continuousWriteMessages.put(key, task);
            continuousWriteTimer.schedule(task, 0, interval);
        }
    }

    /**
     * Equality covers configuration only (device, baud, modes, sleeptime, filters). The class is
     * compared by name, so an instance of a subclass never equals a CANBus.
     */
    public boolean equals(java.lang.Object obj) {
        if (obj == null || !obj.getClass().getName().equals("de.seldelia.infoman.io.can.CANBus")) {
            return false;
        } else if (this == obj) {
            return true;
        }

        CANBus that = (CANBus) obj;

        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(this.device, that.device);
        eqBuilder.append(this.baud, that.baud);
        eqBuilder.append(this.blocking, that.blocking);
        eqBuilder.append(this.readOnly, that.readOnly);
        eqBuilder.append(this.sleeptime, that.sleeptime);
        eqBuilder.append(this.readEnabled, that.readEnabled);
        eqBuilder.append(this.filters, that.filters);
        return eqBuilder.isEquals();
    }

    public int getBaud() {
        return baud;
    }

    public long getContinuousReadTimeout() {
        return continuousReadTimeout;
    }

    public String getDevice() {
        return device;
    }

    /**
     * Returns a copy, so changes to the result do not affect the bus filters.
     */
    public Set getFilters() {
        return new HashSet(filters);
    }

    public int getMessageResponseTimeout() {
        return messageResponseTimeout;
    }

    public long getSleeptime() {
        return sleeptime;
    }

    public long getWriteSleeptime() {
        return writeSleeptime;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Uses the same fields as equals, so equal buses have equal hash codes.
     */
    public int hashCode() {
        HashCodeBuilder hq = new HashCodeBuilder();
        hq.append(this.device);
        hq.append(this.baud);
        hq.append(this.blocking);
        hq.append(this.readOnly);
        hq.append(this.sleeptime);
        hq.append(this.readEnabled);
        hq.append(this.filters);
        return hq.toHashCode();
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isReadEnabled() {
        return readEnabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * With reading disabled an open bus counts as running; otherwise the reader thread must still
     * be alive.
     */
    public boolean isRunning() {
        if (isOpen()) {
            if (isReadEnabled()) {
                return messageReaderThread.isAlive();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Throws before any state change if the native open fails, so open stays false in that case.
     */
    public synchronized void open() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("before Open CAN Device [" + this.device + "]");
        }
        this.fd = openCanDevice();

        // The reader is started before open is set to true.
        if (isReadEnabled()) {
            startMessageReading();
        }

        open = true;
        // A cancelled TimerTask cannot be scheduled again, so each stored task is replaced by a
        // new one with the same message and interval, and sending starts again at once.
        synchronized (continuousWriteMessages) {
            Iterator it = continuousWriteMessages.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ContinuesWriteTask oldTask = (ContinuesWriteTask) entry.getValue();
                oldTask.cancel();
                ContinuesWriteTask task = new ContinuesWriteTask(this);
                task.message = oldTask.message;
                task.interval = oldTask.interval;
                entry.setValue(task);
                continuousWriteTimer.schedule(task, 0, task.interval);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("CAN Device [" + this.device + "] opened");
        }
    }

    /**
     * Removes the registrations under every id, including the two wildcard keys.
     */
    public void removeAllListeners() {
        eventListeners.clear();
    }

    public synchronized void removeFilter(CANMessageFilter filter) {
        if (isOpen()) {
            throw new IllegalStateException("cannot modify filters if device is open");
        } else {
            filters.remove(filter);
        }
    }

    public void removeListener(CANReceiver listener) {
        removeListener(RECEIVE_ALL_MESSAGE_IDS, listener);
        removeListener(RECEIVE_ERROR_NOTIFICATIONS, listener);
    }

    public void removeListener(final long msgId, CANReceiver listener) {
        Object key = new Long(msgId);

        synchronized (eventListeners) {
            Vector listeners = (Vector) eventListeners.get(key);
            if (listeners != null) {
                listeners.remove(listener);

                // Empty vectors are dropped, so the map only holds ids that still have listeners.
                if (listeners.isEmpty()) {
                    eventListeners.remove(key);
                }
            }
        }
    }

    public native void reset() throws CANBusException;

    public native void resetCloseAndOpen() throws CANBusException;

    public void setBaud(int baud) {
        if (isOpen()) {
            throw new IllegalStateException("cannot set baudrate if device is already open");
        } else {
            this.baud = baud;
        }
    }

    public void setBlocking(boolean blocking) {
        if (isOpen()) {
            throw new IllegalStateException("cannot set blocking if device is already open");
        } else {
            this.blocking = blocking;
        }
    }

    /**
     * Values of -1 and above are accepted even while open; a new value applies the next time the
     * reader thread starts.
     */
    public void setContinuousReadTimeout(long continuousReadTimeout) {
        if (continuousReadTimeout < -1) {
            throw new IllegalArgumentException("parameter continuousReadTimeout cannot be less then -1");
        } else {
            this.continuousReadTimeout = continuousReadTimeout;
        }
    }

    public void setDevice(String device) {
        if (isOpen()) {
            throw new IllegalStateException("cannot set device if device is already open");
        }
        this.device = device;
    }

    public void setMessageResponseTimeout(int messageResponseTimeout) {
        // 0 is accepted; Object.wait(0) waits without a time limit, so writeSynchrone would then
        // wait until a matching response arrives.
        if (messageResponseTimeout <= -1) {
            throw new IllegalArgumentException("parameter timeout cannot be less then 0");
        } else {
            this.messageResponseTimeout = messageResponseTimeout;
        }
    }

    /**
     * Calling with the current value changes nothing. Enabling while open starts the reader at
     * once; disabling while open is refused.
     */
    public synchronized void setReadEnabled(boolean readEnabled) {
        if (this.readEnabled == readEnabled) {
            // nothing to modify
            return;
        }

        this.readEnabled = readEnabled;

        if (isOpen()) {
            if (!readEnabled) {
                throw new IllegalStateException("device is open, close it first");
            }

            startMessageReading();
        }
    }

    public void setReadOnly(boolean readOnly) {
        if (isOpen()) {
            throw new IllegalStateException("cannot set readOnly if device is already open");
        }
        this.readOnly = readOnly;
    }

    /**
     * Sets the pause used by sleep(); it cannot be changed while the reader thread is running.
     */
    public void setSleeptime(long sleeptime) {
        if (sleeptime < 0) {
            throw new IllegalArgumentException("parameter sleeptime cannot be less then 0");
        } else if (isOpen() && isReadEnabled()) {
            throw new IllegalStateException("cannot set sleeptime if device is open and read is enabled");
        } else {
            this.sleeptime = sleeptime;
        }
    }

    public void setWriteSleeptime(long value) {
        writeSleeptime = value;
    }

    public void setWriteTimeout(long writeTimeout) {
        // 0 is accepted and makes write() wait without a time limit, because Object.wait(0) does
        // not time out.
        if (writeTimeout <= -1) {
            throw new IllegalArgumentException("parameter writetimeout cannot be less then -1");
        }

        this.writeTimeout = writeTimeout;
    }

    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("device", this.device);
        toStringBuilder.append("baud", this.baud);
        toStringBuilder.append("blocking", this.blocking);
        toStringBuilder.append("readOnly", this.readOnly);
        toStringBuilder.append("sleeptime", this.sleeptime);
        toStringBuilder.append("readEnabled", this.readEnabled);
        toStringBuilder.append("filters", this.filters);
        return toStringBuilder.toString();
    }

    public void write(CANMessage msg) throws IOException {
        write(msg, this.writeTimeout);
    }

    /**
     * The bus lock allows one write at a time. With reading enabled, the message is handed over
     * and the caller waits until notifyAboutMessageSend or the timeout; without reading, the
     * native write runs on the caller thread.
     */
    public synchronized void write(CANMessage msg, long timeout) throws IOException {
        if (!isOpen()) {
            throw new IllegalStateException("can bus is not opened");
        } else if (readOnly) {
            throw new IllegalStateException("can bus opened in read only mode");
        } else if (msg == null) {
            throw new IllegalArgumentException("parameter message cannot be null");
        }
        if (log.isTraceEnabled()) {
            log.trace("try to write: " + msg);
        }

        if (readEnabled) {
            if (log.isTraceEnabled()) {
                log.trace("write() pendding messageToWrite: " + messageToWrite + " messageWritten: " + messageWritten);
            }

            log.trace("write() wait for message transmission");
            try {
                // messageWritten is cleared and messageToWrite set under the monitor, and wait()
                // releases it so the other side can set the result and notify.
                synchronized (messageSendNotify) {
                    messageWritten = false;
                    messageToWrite = msg;
                    messageSendNotify.wait(timeout);
                }
            } catch (InterruptedException ex) {
                log.error("runs during write into", ex);
            }

            if (log.isTraceEnabled()) {
                log.trace("write() (after) messageToWrite: " + messageToWrite + " messageWritten: " + messageWritten);
            }
            // Example: if messageWritten was set and writeResponse is 0, this throws IOException
            // "write error: 0"; if messageWritten is still false, the timeout exception is thrown.
            if (!messageWritten) {
                throw new CANMessageTimeoutException("write timeout");
            } else if (writeResponse < 1) {
                throw new IOException("write error: " + writeResponse);
            } else {
                // message has been written now reset the messagesToWrite
                messageToWrite = null;
            }
        } else {
            // read is not enabled
            // -> write without lock
            writeMessage(msg);
        }
        if (log.isTraceEnabled()) {
            log.trace("written: " + msg);
        }
    }

    /**
     * Write an array of send messages to the can-BUS with the same size array of receive messages.
     * 
     * @param msgSend
     *            an array of message to send.
     * @param msgReceive
     *            an array of messages to receive.
     * @throws CANMessageTimeoutException
     *             if waiting for the bulk transmission is interrupted.
     */
    public void writeBulkMessages(CANMessage[] msgSend, CANMessage[] msgReceive) throws CANMessageTimeoutException {
        // The wait below has no time limit: it ends only through notifyAboutBulkMessages, or
        // through an interrupt, which is reported as CANMessageTimeoutException.
        if (msgSend.length != msgReceive.length) {
            throw new IllegalArgumentException("The send array and the receive array has the same size.");
        }

        synchronized (bulkMessageNotify) {
            canMessagesSendArray = msgSend;
            canMessagesReveiceArray = msgReceive;
            // Stays true while the caller waits, which is what isMessagesReadyToWrite reports.
            bulkMessagesToSend = true;
            try {
                bulkMessageNotify.wait();
            } catch (InterruptedException ex) {
                throw new CANMessageTimeoutException("Bulk message send interrupted");
            }
            bulkMessagesToSend = false;
        }
    }

    public CANMessage writeSynchrone(CANMessage msg, int expectedResponseMessageId) throws IOException,
            CANMessageTimeoutException {
        return writeSynchrone(msg, expectedResponseMessageId, messageResponseTimeout);
    }

    /**
     * A new monitor is made and held across write(), so a response that arrives during the write
     * cannot notify before this thread waits; the notifier must take the same monitor, which
     * wait() releases.
     */
    public synchronized CANMessage writeSynchrone(CANMessage msg, int expectedResponseMessageId, int timeout)
            throws IOException, CANMessageTimeoutException {
        filteredMessageNotify = new Object();
        filteredMessage = null;

        synchronized (filteredMessageNotify) {
            // Set before write() so that a response arriving straight after sending is matched.
            filterMessageId = expectedResponseMessageId;
            write(msg);

            try {
                filteredMessageNotify.wait(timeout);
            } catch (InterruptedException ex) {
                throw new CANMessageTimeoutException("interrupted");
            }
        }

        // Example: expecting id 385 with a 500 ms timeout. A message 385 stored in time is
        // returned; if nothing arrives, filteredMessage stays null, the matching state is reset
        // and a timeout exception is thrown.
        if (filteredMessage != null && filteredMessage.getId() == expectedResponseMessageId) {
            if (log.isTraceEnabled()) {
                log.trace("writeSynchrone() response: " + filteredMessage);
            }
        } else {
            filterMessageId = NOTHING_TO_FILTER;
            filteredMessageNotify = null;
            filteredMessage = null;
            throw new CANMessageTimeoutException();
        }

        return filteredMessage;
    }

    /**
     * Only enqueues the event; listeners run later on the EventQueue thread, never on the caller
     * thread.
     */
    protected void fireCANBusEvent(CANBusEvent event) {
        eventQueue.add(event);
    }

    /**
     * True from the moment write() hands a message over until messageWritten is set; both fields
     * are read under the monitor so the pair is consistent.
     */
    protected boolean isMessageReadyToWrite() {
        boolean result;
        synchronized (messageSendNotify) {
            result = messageToWrite != null && !messageWritten;
            if (log.isTraceEnabled()) {
            }
        }
        return result;
    }

    protected boolean isMessagesReadyToWrite() {
        return bulkMessagesToSend;
    }

    /**
     * Each listener call is guarded so that one failing listener neither stops the others nor ends
     * the event thread.
     */
    protected void notifiyListeners(Vector listeners, CANMessage msg) {
        Enumeration en = listeners.elements();
        while (en.hasMoreElements()) {
            CANReceiver listener = (CANReceiver) en.nextElement();
            try {
                listener.canBusOnMessage(msg);
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }
        }
    }

    protected void notifiyListeners(Vector listeners, CANBusException ex) {
        log.trace("notifiyListeners(listeners, ex)");
        Enumeration en = listeners.elements();
        while (en.hasMoreElements()) {
            CANReceiver listener = (CANReceiver) en.nextElement();
            try {
                listener.canBusOnError(ex);
            } catch (Throwable ex2) {
                log.error("notifyListeners() runs into", ex2);
            }
        }
        log.trace("notifiyListeners(listeners, ex) done");
    }

    protected void notifyAboutBulkMessages() {
        log.trace("notifyAboutBulkMessage() before lock");
        synchronized (bulkMessageNotify) {
            // Wakes one thread waiting in writeBulkMessages.
            bulkMessageNotify.notify();
        }
        log.trace("notifyAboutBulkMessage() done");
    }

    /**
     * Only valid while a writeSynchrone call has set filteredMessageNotify; synchronizing on null
     * throws NullPointerException.
     */
    protected void notifyAboutFilteredMessage() {
        log.trace("notifyAboutFilteredMessage() before lock");
        synchronized (filteredMessageNotify) {
            filteredMessageNotify.notify();
        }
        log.trace("notifyAboutFilteredMessage() done");
    }

    protected void notifyAboutMessageSend() {
        log.trace("notifyAboutMessageSend() before lock");
        synchronized (messageSendNotify) {
            // Wakes every thread waiting on the write monitor; each one then checks messageWritten
            // and writeResponse.
            messageSendNotify.notifyAll();
        }
        log.trace("notifyAboutMessageSend() done");
    }

    /**
     * A message goes first to listeners for its own id, then to the all-ids listeners, so a
     * listener registered both ways gets it twice.
     */
    protected void notifyListeners(CANBusEvent event) {
        if (event instanceof CANMessage) {
            CANMessage msg = (CANMessage) event;
            Vector listeners = (Vector) eventListeners.get(new Long(msg.getId()));
            if (listeners != null) {
                notifiyListeners(listeners, msg);
            }

            listeners = (Vector) eventListeners.get(new Long(RECEIVE_ALL_MESSAGE_IDS));
            if (listeners != null) {
                notifiyListeners(listeners, msg);
            }

            // error flags set on the message are additionally reported as exception
            if ((msg.getFlags() & 0xb2) > 0) {
                log.trace("notifyListeners() prepare fire of a CANBusException");
                CANBusException flagEx = new CANBusException(msg);
                listeners = (Vector) eventListeners.get(new Long(RECEIVE_ERROR_NOTIFICATIONS));
                if (listeners != null) {
                    notifiyListeners(listeners, flagEx);
                }
            }
        } else {
            // less informations so only dispatch as exception
            Vector listeners = (Vector) eventListeners.get(new Long(RECEIVE_ERROR_NOTIFICATIONS));
            if (listeners != null) {
                notifiyListeners(listeners, (CANBusException) event);
            }
        }
    }

    protected native void readMessages();

    /**
     * An interrupt is logged and not passed on, so the pause can end early.
     */
    protected void sleep() {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException ex) {
            log.error("sleep runs into", ex);
        }
    }

    protected void startEventQueue() {
        Runnable eventQueueRunner = new Runnable() {
            public void run() {
                // The outer loop restarts dispatch after any Throwable, so the thread keeps going
                // after an error.
                while (true) {
                    try {
                        while (true) {
                            // Blocks while the queue is empty.
                            CANBusEvent event = (CANBusEvent) eventQueue.remove();
                            if (event != null) {
                                if (log.isTraceEnabled()) {
                                    long diff = 0;
                                    if (event instanceof CANMessage) {
                                        // Latency in ms from the message timestamp to dispatch,
                                        // computed only for trace logging.
                                        diff = System.currentTimeMillis() - ((CANMessage) event).getTime().getTime();
                                    }
                                    log.trace("EventQueue event received. " + event + " timeDiff: " + diff + " ms");
                                }
                                notifyListeners(event);
                            } else {
                                log.warn("EventQueue empty event received");
                            }
                        }
                    } catch (Throwable ex) {
                        log.error("EventQueue runs into", ex);
                    }
                }
            }
        };

        Thread eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), eventQueueRunner, "EventQueue");
        // Daemon, so this thread never keeps the JVM alive.
        eventQueueThread.setDaemon(true);
        eventQueueThread.start();
    }

    /**
     * Each call starts a new reader thread that snapshots the filters, runs the native read loop
     * and, on any Throwable, starts a replacement as long as fd shows the device is still open.
     */
    protected synchronized void startMessageReading() {
        final CANBus canBus = this;
        Runnable messageReader = new Runnable() {
            public void run() {
                buildFilterArray();

                try {
                    if (continuousReadTimeout != -1) {
                        if (log.isTraceEnabled()) {
                            log.trace("timeout timer activate [" + canBus.device + "]");
                        }
                        // Example: with continuousReadTimeout 1000, CheckTimeoutTimerTask first
                        // runs after 1 s and then every 1 s until the read loop returns.
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new CheckTimeoutTimerTask(canBus), continuousReadTimeout,
                                continuousReadTimeout);
                    }
                    if (log.isTraceEnabled()) {
                        log.trace(canBus.device + " begin read");
                    }
                    readMessages();

                    if (continuousReadTimeout != -1) {
                        timeoutTimer.cancel();
                    }

                    if (log.isTraceEnabled()) {
                        log.trace(canBus.device + " read stoped");
                    }
                } catch (Throwable ex) {
                    // restart reading only while the device has not been closed
                    if (CANBus.this.fd >= 0) {
                        log.error("runs during readMessages() into [" + canBus.device + "]", ex);
                        CANBus.this.startMessageReading();
                    }
                }
            }
        };

        // Replaces the stored thread reference, so close() joins the most recently started reader.
        this.messageReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), messageReader,
                "CAN-Bus Message Reader Thread [" + this.device + "]");
        this.messageReaderThread.setDaemon(true);
        this.messageReaderThread.start();
    }

    protected native void writeMessage(CANMessage msg) throws IOException;

    private static native void initNativeIds();

    /**
     * Copies the filter set into a typed array for the reader, fixing the filters for that
     * reader's lifetime.
     */
    private void buildFilterArray() {
        Object[] arr = filters.toArray();
        filterArray = new CANMessageFilter[arr.length];
        System.arraycopy(arr, 0, filterArray, 0, arr.length);
    }

    private native void closeCanDevice() throws IOException;

    private native int openCanDevice() throws IOException;

    private native void setNativeLogging(boolean enabled);

    /**
     * Runs on the single thread of the shared continuousWriteTimer, so one slow write delays every
     * other periodic message. Each run uses the bus default write timeout.
     */
    static class ContinuesWriteTask extends TimerTask {
        private CANMessage message;
        private int interval;
        private final CANBus bus;

        /**
         * message and interval are set by continuousWrite or open() after construction.
         */
        ContinuesWriteTask(CANBus bus) {
            this.bus = bus;
        }

        public void run() {
            try {
                this.bus.write(message);
            } catch (Throwable ex) {
                log.error("runs during continoues write into of " + message + " into", ex);
            }
        }
    }
}
