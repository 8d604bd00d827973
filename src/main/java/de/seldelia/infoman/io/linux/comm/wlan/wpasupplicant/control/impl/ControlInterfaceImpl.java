/*
 * Connects to one wpa_supplicant control socket through native methods, with one connection for
 * synchronous text commands and a second for unsolicited events. Construction waits for the socket
 * file, opens the command connection, then starts two daemon threads: one sits in the native event
 * reader and pushes events into an unbounded blocking FIFO, the other takes them out and calls the
 * listeners. Commands go through wpaCtrlRequest, which bounds each native call with a timeout.
 * close() stops the queue loop and closes both connections; the native library, instance counter
 * and thread group registration are shared by all instances.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.impl;

import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceTimeoutException;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.critical.CriticalIOCall;
import de.seldelia.util.io.critical.IOTimeoutWrapper;
import de.seldelia.util.lang.AbstractActiveWait;
import de.seldelia.util.lang.ActiveWaitCancelException;
import de.seldelia.util.lang.ActiveWaitTimeoutException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControlInterfaceImpl implements ControlInterface {

    /**
     * Directory prefix joined to the device name with no separator added; with the default device
     * this gives /var/run/wpa_supplicant/eth1.
     */
    private static final String DEFAULT_CONTROL_INTERFACE_PATH = "/var/run/wpa_supplicant/";

    private static final String DEFAULT_CONTROL_DEVICE = "eth1";

    private static final Log log = LogFactory.getLog(ControlInterfaceImpl.class);

    /**
     * Separate logger whose trace level, read once when the class loads, switches logging inside
     * the native code on or off.
     */
    private static final Log nativeLog = LogFactory.getLog(ControlInterfaceImpl.class.getName() + ".native");

    private static final String WPA_PING_COMMAND = "PING";

    private static final String WPA_MIB_COMMAND = "MIB";

    private static final String WPA_STATUS_COMMAND = "STATUS";

    static {
        // Off the target platform the libraries are skipped, so initNativeIDs below can fail with
        // a LinkageError; that is only logged, so the class still loads.
        if (NativeInitUtil.isTargetPlatform()) {
            NativeInitUtil.loadLibraries();
        } else {
            log.warn("native libraries not loaded");
        }
        try {
            // initialize all static native identifiers
            initNativeIDs();
            // Reached only if initNativeIDs linked; the trace flag is sampled once here, so later
            // log level changes reach native code only through another setNativeLogging call.
            setNativeLogging(nativeLog.isTraceEnabled());
        } catch (LinkageError ex) {
            log.error("loading native ids runs into", ex);
        }
    }

    /**
     * Shared across instances and changed only through incInstanceCounter, which numbers the
     * thread names of each successfully opened instance.
     */
    private static int instanceCounter;

    private static final String WPA_BSS_COMMAND = "BSS";

    /**
     * Initializes static identifiers for speeding up access to native methods
     */
    private static native void initNativeIDs();

    public static native void setNativeLogging(boolean enabled);


    /**
     * Hands events from the reader thread to the event queue thread. It is unbounded FIFO, so
     * arrival order is kept and adds never wait. It is predicated, so adding anything that is not
     * a ControlInterfaceEvent throws IllegalArgumentException. It is blocking, so remove() waits
     * until an element is present.
     */
    private final Buffer eventQueue = BufferUtils.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
    		PredicateUtils.instanceofPredicate(ControlInterfaceEvent.class)));

    /**
     * path of the control interface socket
     */
    private final String controlInterface;

    /**
     * Registered listeners; add and remove lock the Vector so that the contains check and the add
     * act as one step.
     */
    private final Vector controlEventListeners = new Vector();

    /**
     * Volatile because the reader thread writes it and callers of isInterfaceClosed read it; it is
     * set only when that thread ends, never by close().
     */
    private volatile boolean interfaceClosed;

    // Runnable to read Strings via wpa_ctrl_recv
    private Runnable wpaControlRunner = new Runnable() {
        // Runs on CommandRunnerThread-n; openEventInterface blocks for as long as the event
        // connection is open, so a normal return means that connection has ended.
        public void run() {
            log.debug("wpaControlRunner started");
            try {
                openEventInterface(controlInterface);
                log.debug("wpaControlRunner stoped - normal stop!?");
            } catch (Throwable ex) {
                log.error("wpaControlRunner runs into", ex);
                // On failure the whole interface is shut down first and the error is queued
                // afterwards. close() sets stopRequest, the queued error wakes the event queue
                // thread, and that thread delivers the error before leaving its loop.
                try {
                    close();
                } catch (Throwable ex2) {
                    log.error("wpaControlRunner trying to close runs into", ex2);
                }
                fireControlInterfaceException(new ControlInterfaceException("wpaControInterface thread stoped", ex));
            } finally {
                interfaceClosed = true;
            }
            interfaceClosed = true;
            log.debug("wpaControlRunner stoped");
        }
    };

    private Runnable wpaEventQueueRunner = new Runnable() {
        public void run() {
            log.debug("wpaEventQueue started");
            // stopRequest is checked only between elements because remove() blocks, so after
            // close() the loop ends once one more element has been taken and delivered.
            while (!stopRequest) {
                try {
                    // Blocks until the reader thread, wpaControlRunner or the thread group queues
                    // an element.
                    ControlInterfaceEvent event = (ControlInterfaceEvent) eventQueue.remove();
                    if (event != null) {
                        notifyListeners(event);
                    } else {
                        log.warn("wpaEventQueue empty event received");
                    }
                } catch (Throwable ex) {
                    // Listener exceptions are already caught per listener inside notifyListeners;
                    // any other failure is logged here, and the loop moves on to the next element.
                    log.error("wpaEventQueue runs into", ex);
                }
            }
            log.debug("wpaEventQueue stopped");
        }
    };

    private Thread eventQueueThread;

    private Thread wpaControlThread;

    /**
     * Set by close() and read by the event queue thread, hence volatile.
     */
    private volatile boolean stopRequest;

    // timeout for one command request
    private long ctrlRequestTimeout = 30 * 1000L;

    /**
     * Default path and device eth1 with timeout 0, so /var/run/wpa_supplicant/eth1 must exist when
     * this runs.
     */
    public ControlInterfaceImpl() throws IOException {
        this(DEFAULT_CONTROL_INTERFACE_PATH, DEFAULT_CONTROL_DEVICE);
    }

    public ControlInterfaceImpl(final String device) throws IOException {
        this(DEFAULT_CONTROL_INTERFACE_PATH, device);
    }

    public ControlInterfaceImpl(final String device, int timeout) throws IOException {
        this(DEFAULT_CONTROL_INTERFACE_PATH, device, timeout);
    }

    /**
     * Timeout 0 means no waiting: construction fails at once with ControlInterfaceTimeoutException
     * if the socket file is missing.
     */
    public ControlInterfaceImpl(final String controllInterfacePath, final String device) throws IOException {
        this(controllInterfacePath, device, 0);
    }

    public ControlInterfaceImpl(final String controllInterfacePath, final String device, int timeout)
            throws IOException {
        super();
        // Null, empty and blank values are rejected, but the untrimmed strings are the ones joined
        // below.
        if (StringUtils.trimToNull(controllInterfacePath) == null) {
            throw new IllegalArgumentException("controllInterfacePath is empty");
        }
        if (StringUtils.trimToNull(device) == null) {
            throw new IllegalArgumentException("device is empty");
        }
        // Plain concatenation, so the path must end with a slash: "/var/run/wpa_supplicant" with
        // "wlan0" gives "/var/run/wpa_supplicantwlan0".
        controlInterface = controllInterfacePath + device;
        // Connects inside the constructor: on return the command connection is open and both
        // threads are running, unless the native call failed to link.
        open(timeout);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#close()
     */
    public synchronized void close() throws IOException {
        log.trace("close()");
        // Set before the native closes so that the event queue thread stops after its next
        // element.
        stopRequest = true;
        try {
            // Errors are logged, not thrown, so the command connection below is still closed; a
            // ControlInterfaceTimeoutException is only traced.
            closeEventInterface();
        } catch (Exception ex) {
            if (ex instanceof ControlInterfaceTimeoutException) {
                log.trace("close() closeEventInterface Timeout Exception "
                        + "can be normal, disconnect response can be also sent as unsolicited event");
            } else {
                log.error("close() closeEventInterface runs into", ex);
            }
        }
        try {
            // Like the event close, failures here are swallowed, so close() does not throw from
            // either native close despite declaring IOException.
            closeCommandInterface();
        } catch (Exception ex) {
            log.error("close() closeCommandInterface runs into", ex);
        }
        // The shared thread group holds one instance at a time, and this clears it whichever
        // instance it currently holds.
        ControllInterfaceThreadGroupListener.getSharedInstance().setControlInterface(null);
        log.trace("close() end");
    }

    /**
     * @return Returns the ctrlRequestTimeout.
     */
    public long getCtrlRequestTimeout() {
        return ctrlRequestTimeout;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#isInterfaceClosed()
     */
    public boolean isInterfaceClosed() {
        // True only after the reader thread has ended, normally or by failure, because close()
        // does not set the flag itself.
        return interfaceClosed;
    }

    public void addListener(ControlInterfaceListener listener) {
        synchronized (controlEventListeners) {
            // Duplicates by equals are ignored, so each listener is called once per event.
            if (!controlEventListeners.contains(listener)) {
                controlEventListeners.add(listener);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#disconnect()
     */
    public void disconnect() throws IOException {
        // Sends the raw command and discards the reply text; failures and timeouts surface as
        // IOException.
        wpaCtrlRequest("DISCONNECT");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface
     * #getBSSscanResults(java.lang.String)
     */
    public Properties getBSSscanResults(final String bss) throws IOException {
        // Command is "BSS " plus the argument, so bss "0" gives "BSS 0" and a null bss gives "BSS
        // null"; the reply is parsed with parseConfig.
        String result = wpaCtrlRequest(WPA_BSS_COMMAND + " " + bss);
        return ConfigParserUtil.parseConfig(result);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#mib()
     */
    public Properties mib() throws IOException {
        // Reply parsed with parseConfig, while status() uses parseConfigLines.
        String result = wpaCtrlRequest(WPA_MIB_COMMAND);
        return ConfigParserUtil.parseConfig(result);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#ping()
     */
    public void ping() throws IOException {
        // Only checks that a reply arrives within the request timeout; the reply text is ignored.
        wpaCtrlRequest(WPA_PING_COMMAND);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#reassociate()
     */
    public void reassociate() throws IOException {
        wpaCtrlRequest("REASSOCIATE");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#reconnect()
     */
    public void reconnect() throws IOException {
        // Like disconnect and reassociate, the reply text is discarded.
        wpaCtrlRequest("RECONNECT");
    }

    public void removeListener(ControlInterfaceListener listener) {
        synchronized (controlEventListeners) {
            // Removes one matching entry and does nothing if the listener is absent.
            controlEventListeners.remove(listener);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#request(java.lang.String)
     */
    public String request(String command) throws IOException {
        // Passes the command text through unchanged, with the same null check and timeout as the
        // built-in commands.
        return wpaCtrlRequest(command);
    }

    /**
     * @param ctrlRequestTimeout
     *            The ctrlRequestTimeout to set.
     */
    public void setCtrlRequestTimeout(long ctrlRequestTimeout) {
        // Affects only requests started after this call; the value goes as-is to
        // IOTimeoutWrapper.runCritical and starts at 30 * 1000.
        this.ctrlRequestTimeout = ctrlRequestTimeout;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface#status()
     */
    public Properties status() throws IOException {
        String result = wpaCtrlRequest(WPA_STATUS_COMMAND);
        // A null reply becomes an empty Properties rather than an exception, so callers see it the
        // same as an empty status.
        if (result == null) {
            log.fatal("wpaCtrlRequest() returned 'null'");
            return new Properties();
        } else {
            return ConfigParserUtil.parseConfigLines(result);
        }
    }

    /**
     * Native method closing command interface closes wpaCtrl Connection via
     * <code>wpaCtrlClose(void)</code>
     * 
     * @throws IOException
     */
    protected native void closeCommandInterface() throws IOException;

    /**
     * Native method closing event interface closes wpaCtrl Connection via
     * <code>wpaCtrlClose(void)</code>
     * 
     * @throws IOException
     */
    protected native void closeEventInterface() throws IOException;

    protected void fireControlInterfaceException(ControlInterfaceException ex) {
        log.trace("fireControlInterfaceException()", ex);
        // Queued, not delivered here, so listener code runs on the event queue thread; the add
        // does not wait because the buffer is unbounded.
        eventQueue.add(ex); // event queue runner notifies the listeners
    }

    protected void fireUnsolicitedEvent(String event) {
        // The timestamp is taken now, when the string is wrapped, not when a listener receives it.
        ControlInterfaceEvent evt = new ControlInterfaceEventImpl(event);
        if (log.isTraceEnabled()) {
            log.trace("fireUnsolicitedEvent() " + evt);
        }
        eventQueue.add(evt); // event queue runner notifies the listeners
    }

    protected void notifyListeners(ControlInterfaceEvent event) {
        Enumeration en = controlEventListeners.elements();
        while (en.hasMoreElements()) {
            ControlInterfaceListener listener = (ControlInterfaceListener) en.nextElement();
            try {
                // Errors travel through the same queue as events and are told apart only here, by
                // type.
                if (event instanceof ControlInterfaceException) {
                    listener.wpaSupplicantError((ControlInterfaceException) event);
                } else {
                    listener.wpaSupplicantEvent(event);
                }
            } catch (Throwable ex) {
                // Caught per listener so that one failing listener does not stop the rest from
                // being notified.
                log.error("notifyListeners() runs into", ex);
            }
        }
    }

    /**
     * Synchronized to ensure thread visibility for opened connections
     * 
     * @param timeout
     * @throws IOException
     */
    protected synchronized void open(int timeout) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("open(): " + controlInterface);
        }
        // Throws before any connection or thread exists if the socket does not appear, so a failed
        // constructor leaves nothing open.
        waitForControlInterface(timeout);

        try {
            // Opens the command connection on the calling thread; the counter and threads below
            // are reached only if this succeeds.
            openCommandInterface(controlInterface);
            // if success initialize the runners
            int instanceNo = incInstanceCounter();
            // open the event connection in a separate thread
            ControllInterfaceThreadGroupListener.getSharedInstance().setControlInterface(this);
            // create the thread which executes the native openEventInterface()
            wpaControlThread = new Thread(ControllInterfaceThreadGroupListener.getSharedInstance(),
                    wpaControlRunner, "CommandRunnerThread-" + instanceNo);
            // A daemon thread, so an instance left open does not keep the JVM running.
            wpaControlThread.setDaemon(true);
            wpaControlThread.start();
            // create/start the eventQueueThread which
            // - gets the events from the wpaControlThread
            // - notifies the listeners
            eventQueueThread = new Thread(ControllInterfaceThreadGroupListener.getSharedInstance(),
                    wpaEventQueueRunner, "EventQueueThread-" + instanceNo);
            eventQueueThread.setDaemon(true);
            // Started after the reader thread; anything the reader queued before this point waits
            // in the buffer and is delivered in order.
            eventQueueThread.start();

        } catch (LinkageError ex) {
            // An unlinked native call lands here: it is logged, no threads start, and the
            // constructor still returns normally.
            log.error("loading native ids runs into", ex);
        }
        log.trace("open() - end");
    }

    /**
     * Native method setting up the wpaCrtl command connection via
     * <code>wpaCtrlOpen(char* ctrl_path)</code>
     * 
     * @param interfacePath
     * @throws IOException
     */
    protected native void openCommandInterface(String interfacePath) throws IOException;

    /**
     * Native method setting up the wpaCrtl event connection via the function
     * <code>wpaCtrlOpen(char* ctrl_path)</code>. <br/>
     * This is blocking code. It processes the event fired by wpa_supplicant.
     * Terminates if the connection is closed and calles fireUnsolicitedEvent()
     * or fireControlInterfaceException()
     * 
     * @param interfacePath
     * @throws IOException
     */
    protected native void openEventInterface(String interfacePath) throws IOException;

    /**
     * Waits for control interface with a given timeout.
     * 
     * @param timeout
     * @throws ControlInterfaceTimeoutException
     * @throws IOException
     */
    protected void waitForControlInterface(int timeout) throws ControlInterfaceTimeoutException, IOException {
        File ctrlInterface = new File(controlInterface);
        // Zero or negative means check once: a missing file gives ControlInterfaceTimeoutException
        // at once.
        if (timeout <= 0) {
            if (!ctrlInterface.exists()) {
                throw new ControlInterfaceTimeoutException();
            }
            // else open directly
        } else {
            try {
                // Otherwise polls through AbstractActiveWait until isFinished reports the file or
                // the timeout runs out.
                FileExistsWait wait = new FileExistsWait(this);
                wait.file = ctrlInterface;
                wait.activeWait(timeout);
            } catch (ActiveWaitCancelException ex) {
                // Cancellation becomes a plain IOException whose message is the exception's class
                // name.
                throw new IOException(ex.getClass().getName());
            } catch (ActiveWaitTimeoutException ex) {
                throw new ControlInterfaceTimeoutException();
            } catch (InterruptedException ex) {
                // An interrupt is only logged; the method returns, and open() goes on to connect
                // whether or not the file exists.
                log.error("waitForControlInterface() runs into", ex);
            }
        }
    }

    protected String wpaCtrlRequest(final String cmd) throws IOException {
    	if (cmd == null) {
    		// Rejected before any native call is made.
    		throw new IllegalArgumentException("wpaCtrlRequest command cannot be null");
    	}
        if (log.isTraceEnabled()) {
            log.trace("wpaCtrlRequest() command: '" + cmd + "'");
        }
        // A local class lets runCritical hand the native reply back through a field; cmd is
        // captured as a final variable.
        class WifiOperation implements CriticalIOCall {
            String response;

            public void runCritical() throws Exception {
                if (log.isTraceEnabled()) {
                    log.trace("wifi:" + cmd);
                }
                response = wpaCtrlRequestNative(cmd);
                if (log.isTraceEnabled()) {
                    log.trace("wifi:" + cmd + " response:" + response);
                }
            }
        }

        final WifiOperation wifiOperation = new WifiOperation();
        try {
            // Bounds the native call by ctrlRequestTimeout; whatever IOTimeoutWrapper throws is
            // either passed on or wrapped below.
            IOTimeoutWrapper.runCritical(wifiOperation, ctrlRequestTimeout);
        } catch (IOException ex) {
            // An IOException passes through unchanged; any other Throwable, including Errors, is
            // wrapped, so callers only ever see IOException.
            throw ex;
        } catch (Throwable ex) {
            throw new IOException(ex);
        }

        if (log.isTraceEnabled()) {
            log.trace("wpaCtrlRequest() command: '" + cmd + "' response: '" + wifiOperation.response + "'");
        }
        // May be null; status() maps null to an empty Properties.
        return wifiOperation.response;
    }

    private static synchronized int incInstanceCounter() {
        // Returns the value before the increment, so the first instance gets 0; static
        // synchronized locks the class, so concurrent constructors get distinct numbers.
        int nextNumber = instanceCounter;
        instanceCounter++;
        return nextNumber;
    }

    /**
     * Synchronized on this instance, so requests go out one at a time and also wait for any open()
     * or close() in progress, which lock the same monitor.
     */
    private synchronized native String wpaCtrlRequestNative(final String cmd) throws IOException;

    /**
     * Poll condition for waitForControlInterface; file must be set before activeWait is called,
     * because isFinished reads it.
     */
    static class FileExistsWait extends AbstractActiveWait {

        File file;

        private final ControlInterfaceImpl controlInterfaceImpl;

        FileExistsWait(ControlInterfaceImpl impl) {
            this.controlInterfaceImpl = impl;
        }
        
        protected boolean isFinished() {
            return file.exists();
        }
    }
}
