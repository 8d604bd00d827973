package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.impl;

import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceTimeoutException;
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

/**
 * This class provides a java wrapper for wpa_supplicants CONTROL INTERFACE.
 * JNI is used for the interface communication between java and the native wpa
 * ctrl interface implementation.
 * 
 * <p>
 * the object is connected to a wpa_supplicant instance and provides methods for
 * executing commands on the wpa_supplicant and listening to the "unsolicited"
 * messages of the wpa_supplicant.
 * 
 * @see de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceUtil
 * 
 */
public class ControlInterfaceImpl implements ControlInterface {

    private static final String DEFAULT_CONTROL_INTERFACE_PATH = "/var/run/wpa_supplicant/";

    private static final String DEFAULT_CONTROL_DEVICE = "eth1";

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(ControlInterfaceImpl.class);

    /**
     * Logger
     */
    private static final Log nativeLog = LogFactory.getLog(ControlInterfaceImpl.class.getName() + ".native");

    /**
     * Logger
     */
    private static final Log wifiOperationLog = LogFactory
            .getLog(ControlInterfaceImpl.class.getName() + ".wifiOperation");

    // control interface commands of the wpa_supplicant:
    private static final String WPA_PING_COMMAND = "PING";

    private static final String WPA_MIB_COMMAND = "MIB";

    private static final String WPA_STATUS_COMMAND = "STATUS";

    private static int instanceCounter = 0;

    private static final String WPA_BSS_COMMAND = "BSS";

    /**
     * Queue for incoming control interface events, e.g. unsolicited events
     */
    private final Buffer eventQueue = BufferUtils.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
            PredicateUtils.instanceofPredicate(ControlInterfaceEvent.class)));
    
    private final String controlInterface;

    /**
     * List of registered listeners
     */
    private final Vector controlEventListeners = new Vector();

    /**
     * Flag signals if interface is already closed
     */
    private volatile boolean interfaceClosed;
    /**
     * Loads the native libraries on the target platform and initializes the
     * native ids.
     */
    static {
        if (NativeInitUtil.isTargetPlatform()) {
            NativeInitUtil.loadLibraries();
        } else {
            log.warn("native libraries not loaded");
        }
        try {
            initNativeIDs();
            setNativeLogging(nativeLog.isTraceEnabled());
        } catch (LinkageError ex) {
            log.error("loading native ids runs into", ex);
        }
    }
    
    public ControlInterfaceImpl() throws IOException{
        this(DEFAULT_CONTROL_INTERFACE_PATH, DEFAULT_CONTROL_DEVICE);
    }
    
    public ControlInterfaceImpl(String device) throws IOException{
        this(DEFAULT_CONTROL_INTERFACE_PATH, device);
    }
    
    public ControlInterfaceImpl(String device, int timeout) throws IOException{
        this(DEFAULT_CONTROL_INTERFACE_PATH, device, timeout);
    }
    /**
     * 
     * Starts a instance of this object.
     * 
     * @param controllInterfacePath
     *            directory where the ControlInterfaceSocket is located
     * @param device
     *            name of the device e.g. eth0, eth1
     * @throws IOException
     * 
     * @see ControlInterfaceImpl#ControlInterfaceImpl(String, String, int)
     */
    public ControlInterfaceImpl(String controllInterfacePath, String device)  throws IOException{
        this(controllInterfacePath, device, 0);
    }
    
    /**
     * 
     * Starts a instance of this object.
     * 
     * @param controllInterfacePath
     *            directory where the ControlInterfaceSocket is located
     * @param device
     *            name of the device e.g. eth0, eth1
     * @param timeout
     *            how long the method waits for the
     *            controlInterfaceSocket
     * @throws IOException
     */

    public ControlInterfaceImpl(String controllInterfacePath, String device, int timeout)  throws IOException{
        super();
        if (StringUtils.trimToNull(controllInterfacePath) == null) {
            throw new IllegalArgumentException("controllInterfacePath is empty");
        }
        if (StringUtils.trimToNull(device) == null) {
            throw new IllegalArgumentException("device is empty");
        }

        controlInterface = new StringBuffer().append(controllInterfacePath).append(device).toString();

        open(timeout);
    }

    /**
     * closes the connection to the wpa_supplicant.
     * A closed ControlInterface instance cannot be reopend.
     */
    public synchronized void close() throws IOException {
        log.trace("close()");

        stopRequest = true;
        try {
            closeEventInterface();
        } catch (Exception ex) {
            if (ex instanceof ControlInterfaceTimeoutException) {
                log
                        .trace("close() closeEventInterface Timeout Exception can be normal, disconnect response can be also sent as unsolicited event");
            } else {
                log.error("close() closeEventInterface runs into", ex);
            }
        }
        try {
            closeCommandInterface();
        } catch (Exception ex) {
            log.error("close() closeCommandInterface runs into", ex);
        }
        ControllInterfaceThreadGroupListener.getSharedInstance().setControlInterface(null);

        log.trace("close() end");
    }

    /**
     * 
     * @return how long the internal underlying controll interface waits
     *         on request for response.
     */
    public long getCtrlRequestTimeout() {
        return ctrlRequestTimeout;
    }

    /**
     * 
     * @return true when connection to WPA Supplicant interface is closed 
     * 
     */
    public boolean isInterfaceClosed() {
        return interfaceClosed;
    }

    /**
     * 
     * register a wpa control event listener
     * @param listener
     * 
     */
    public void addListener(ControlInterfaceListener listener) {
        synchronized (controlEventListeners) {
            if (!controlEventListeners.contains(listener)) {
                controlEventListeners.add(listener);
            }
        }
    }
       
    /**
     * 
     * Requests "DISCONNECT"
     * 
     * @throws IOException
     */
    public void disconnect() throws IOException {
        wpaCtrlRequest("DISCONNECT");
    }

    /**
     * 
     * Requests "BSS {bssid}" and parses the result into Properties 
     * @throws IOException
     */
    public Properties getBSSscanResults(String bss) throws IOException {
        String result = wpaCtrlRequest("BSS " + bss);
        return ConfigParserUtil.parseConfig(result);
    }

    /**
     * 
     * Requests "MIB" and parses the result into Properties 
     * @throws IOException
     */
    public Properties mib() throws IOException {
        String result = wpaCtrlRequest(WPA_MIB_COMMAND);
        return ConfigParserUtil.parseConfig(result);
    }

    /**
     * 
     * Requests "PING"
     * @throws IOException
     */
    public void ping() throws IOException {
        wpaCtrlRequest(WPA_PING_COMMAND);
    }

    
    /**
     * 
     * Requests "REASSOCIATE"
     * @throws IOException
     */
    public void reassociate() throws IOException {
        wpaCtrlRequest("REASSOCIATE");
    }

    
    /**
     * 
     * Requests "RECONNECT"
     * @throws IOException
     */
    public void reconnect() throws IOException {
        wpaCtrlRequest("RECONNECT");
    }

    /**
     * 
     * removes the listener
     * @param listener
     * 
     */
    public void removeListener(ControlInterfaceListener listener) {
        synchronized (controlEventListeners) {
            controlEventListeners.remove(listener);
        }
    }

    /**
     * Sends the request command to WPA Supplicant ControlInterface and returns
     * the result string.Note that unsolicited messages are handled automatically.
     * 
     * @param command
     * @return
     * @throws IOException
     */
    public String request(String command) throws IOException {
        return wpaCtrlRequest(command);
    }

    /**
     * sets the timeout for ctrl requests
     * 
     * @param ctrlRequestTimeout
     */
    public void setCtrlRequestTimeout(long ctrlRequestTimeout) {
        this.ctrlRequestTimeout = ctrlRequestTimeout;
    }

    /**
     * 
     * Requests "STATUS" and parses the result into Properties 
     * @throws IOException
     */
    public Properties status() throws IOException {
        String result = wpaCtrlRequest(WPA_STATUS_COMMAND);
        if (result == null) {
            log.fatal("wpaCtrlRequest() returned 'null'");
            return new Properties();
        } else {
            return ConfigParserUtil.parseConfigLines(result);
        }
    }

    protected native void closeCommandInterface() throws IOException;

    protected native void closeEventInterface() throws IOException;

    protected void fireControlInterfaceException(ControlInterfaceException ex) {
        log.trace("fireControlInterfaceException()", ex);
        eventQueue.add(ex);
    }

    protected void fireUnsolicitedEvent(String event) {
        ControlInterfaceEvent evt = new ControlInterfaceEventImpl(event);
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("fireUnsolicitedEvent() ").append(evt).toString());
        }
        eventQueue.add(evt);
    }

    
    /**
     * Passes the event to all registered listeners; errors of a listener
     * are logged and do not stop the notification of the others.
     * 
     * @param event
     */
    
    protected void notifyListeners(ControlInterfaceEvent event) {

        Enumeration en = controlEventListeners.elements();
        while (en.hasMoreElements()) {
            ControlInterfaceListener listener = (ControlInterfaceListener) en.nextElement();
            try {
                if (event instanceof ControlInterfaceException) {
                    listener.wpaSupplicantError((ControlInterfaceException) event);
                } else {
                    listener.wpaSupplicantEvent(event);
                }
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }
        }
    }

    protected synchronized void open(int timeout) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("open(): ").append(controlInterface).toString());
        }

        waitForControlInterface(timeout);

        // the command interface is opened here, the event interface
        // is opened by the wpaControlRunner thread

        try {
            openCommandInterface(controlInterface);

            int instanceNo = incInstanceCounter();
            ControllInterfaceThreadGroupListener.getSharedInstance().setControlInterface(this);
            wpaControlThread = new Thread(ControllInterfaceThreadGroupListener.getSharedInstance(), wpaControlRunner, "CommandRunnerThread-"
                            + instanceNo);
            wpaControlThread.setDaemon(true);
            wpaControlThread.start();

            eventQueueThread = new Thread(ControllInterfaceThreadGroupListener.getSharedInstance(), wpaEventQueueRunner, "EventQueueThread-"
                            + instanceNo);
            eventQueueThread.setDaemon(true);
            eventQueueThread.start();
        } catch (LinkageError ex) {
            log.error("loading native ids runs into", ex);
        }
        log.trace("open() - end");
    }

    protected native void openCommandInterface(String interfaceName) throws IOException;

    protected native void openEventInterface(String interfaceName) throws IOException;

    /**
     * Waits for the controll Interface Socket File. With a timeout &lt;= 0 the
     * file is only checked once, otherwise the method waits up to the timeout
     * for the file to appear.
     * 
     * @throws ControlInterfaceTimeoutException
     *             when the file does not exist
     * 
     */
    protected void waitForControlInterface(int timeout) throws ControlInterfaceTimeoutException, IOException {

        File ctrlInterface = new File(controlInterface);

        if (timeout <= 0) {
            if (!ctrlInterface.exists()) {
                throw new ControlInterfaceTimeoutException();
            }
        } else {
            try {
                FileExistsWait wait = new FileExistsWait(this);
                wait.file = ctrlInterface;

                wait.activeWait(timeout);
            } catch (ActiveWaitCancelException ex) {
                throw new IOException(ex.getClass().getName());
            } catch (ActiveWaitTimeoutException ex) {
                throw new ControlInterfaceTimeoutException();
            } catch (InterruptedException ex) {
                log.error("waitForControlInterface() runs into", ex);
            }
        }
    }

    protected String wpaCtrlRequest(final String cmd) throws IOException {
        if (cmd == null) {
            throw new IllegalArgumentException("wpaCtrlRequest command cannot be null");
        }
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("wpaCtrlRequest() ").append("command: '").append(cmd).append("'").toString());
        }
        class WifiOperation implements CriticalIOCall {

            String response;

            public void runCritical() throws Exception {
                if (wifiOperationLog.isTraceEnabled()) {
                    wifiOperationLog.trace(new StringBuffer().append("wifi:").append(cmd).toString());
                }
                response = wpaCtrlRequestNative(cmd);
                
                if (wifiOperationLog.isTraceEnabled()) {
                    wifiOperationLog.trace(new StringBuffer().append("wifi:").append(cmd).append(" response:").append(response).toString());
                }
            }

        }
        WifiOperation wifiOperation = new WifiOperation();

        try {
            IOTimeoutWrapper.runCritical(wifiOperation, ctrlRequestTimeout);
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new IOException(ex);
        }
        if (log.isTraceEnabled()) {
            log
                    .trace(new StringBuffer().append("wpaCtrlRequest() ").append("command: '").append(cmd).append("' ").append("response: '")
                            .append(wifiOperation.response).append("'").toString());
        }
        return wifiOperation.response;
    }

    private static synchronized int incInstanceCounter() {
        int nextNumber = instanceCounter;
        instanceCounter++;
        return nextNumber;
    }

    private static native void initNativeIDs();

    private synchronized native String wpaCtrlRequestNative(String command) throws IOException;

    public static native void setNativeLogging(boolean logging);

    private Runnable wpaControlRunner = new Runnable() {

        public void run() {
            log.debug("wpaControlRunner started");

            try {
                openEventInterface(controlInterface);
                log.debug("wpaControlRunner stoped - normal stop!?");
            } catch (Throwable ex) {
                log.error("wpaControlRunner runs into", ex);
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

            while (!stopRequest) {
                try {
                    ControlInterfaceEvent event = (ControlInterfaceEvent) eventQueue.remove();
                    if (event != null) {
                        notifyListeners(event);
                    } else {
                        log.warn("wpaEventQueue empty event received");
                    }
                } catch (Throwable ex) {
                    log.error("wpaEventQueue runs into", ex);
                }
            }
            log.debug("wpaEventQueue stopped");
        }
    };

    private Thread eventQueueThread;

    private Thread wpaControlThread;

    private volatile boolean stopRequest;

    private long ctrlRequestTimeout = 30 * 1000;

    static class FileExistsWait extends AbstractActiveWait {

        File file;
        
        FileExistsWait(ControlInterfaceImpl impl){
            owner = impl;
        }
        private final ControlInterfaceImpl owner;

        protected boolean isFinished() {
            return file.exists();
        }
    }
}
