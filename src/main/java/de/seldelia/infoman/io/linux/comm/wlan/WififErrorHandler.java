/*
 * Watches a wifi communication service and its wpa_supplicant control interface, and escalates
 * recovery when things go wrong. Transmission errors are counted, and the count, taken modulo
 * configurable divisors, triggers a forced reassociate, a supplicant restart (disconnect then
 * connect) or a power cycle of the WIFI module. Supplicant events record association times, so a
 * disconnect less than two seconds after an association starts a delayed restart on a daemon
 * thread. After connected(), a timer task samples signal level and link quality, forces
 * reassociates and, after repeated failures, restarts the supplicant. A second, optional timer
 * task scheduled by init() publishes whether the network is in range; init() must run before the
 * thresholds and divisors hold their configured values.
 */
package de.seldelia.infoman.io.linux.comm.wlan;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.InfomanCommunicationUnavailableException;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.AbstractActiveWait;
import de.seldelia.util.lang.ActiveWaitCancelException;
import de.seldelia.util.lang.ActiveWaitTimeoutException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper to handle wifi errors. Some non implemented error handling of
 * wifi connection and wpa_supplicant errors and bugs will be handled.
 */
public class WififErrorHandler implements InfomanCommunicationListener,
        ControlInterfaceListener {
    
    private static final Log log = 
            LogFactory.getLog(WififErrorHandler.class);
    
    /**
     * The watched service; also used as the lock that keeps restart and power-cycle sequences from
     * interleaving.
     */
    private AbstractCommunicationService wifiCommunication;

    /**
     * Null when the service is not a WifiCommunicationService, until setControlInterface supplies
     * one.
     */
    private ControlInterface controlInterface;

    /**
     * One timer thread runs both monitor tasks one after the other, so a long signal check (wait
     * plus restart) delays the in-range check.
     */
    private final Timer timer = new Timer();

    /**
     * Refreshed by getSignalLevel; getLinkQuality reads it, so the signal level has to be read
     * first.
     */
    private Map chachedInfos;
    
    /**
     * Stays null if the lookup in the constructor failed.
     */
    private PowerManagement powerManagement;
    
    private WifiMonitor wifiMonitor;
    
    private WifiSignalLevelMonitor wifiSignalLeveMonitor;
    
    /**
     * Starts true and is replaced by the configured value in init.
     */
    private volatile boolean authenticationBugWorkaround = true;
    
    /**
     * True while the authentication workaround restarts the supplicant; it blocks a second
     * workaround thread and makes signal measurements skip.
     */
    private volatile boolean authenticationBugWorkaroundInProgress;
    
    /**
     * Set just before a forced reassociate and cleared by the next disconnect event, which is then
     * ignored as expected.
     */
    private volatile boolean forcedReassociatePending;
    
    /**
     * Pause in ms between disconnect and connect in the authentication workaround; init defaults
     * it to 15000.
     */
    private int authBugSleepTime;

    /**
     * Errors since the last successful transmission; control interface errors are not counted.
     */
    private int communicationErrorCounter;

    /**
     * Measurement number of the last forced reassociate for a too-low signal; used to space
     * reassociates apart.
     */
    private int lastForcedReconnectMeasurement;
    
    /**
     * These three are divisors of communicationErrorCounter; before init they are 1, 5 and 3, and
     * init defaults them to 60, 10 and 5.
     */
    private int maxCommunicationErrorsBeforeCardEjectInsert = 1;

    private int maxCommunicationErrosBeforeDisconnect = 5;

    private int maxCommunicationErrosBeforeReassociate = 3; 
    
    /**
     * Thresholds used by the periodic signal check; the in-range check has its own pair below.
     */
    private int minimumLinkQuality;
    
    private int minimumSignalLevel;
    
    /**
     * Measurement number at which the current run of too-low readings began; 0 means no run is in
     * progress.
     */
    private int minimumSignalLevelEntryMeasurement;

    private int miniumMeasurementsBetweenForcedReassociates;
    
    /**
     * Number of measurements with not sufficient signal level before
     * a automatic reassociate should be forced.
     */
    private int miniumNotSufficientSignalLevelMeasurements;

    /**
     * If a forces reassociate did not heal the problem (signal level should
     * be zero) and a reconnect will be scheduled, this is the amount of 
     * reassociates which should be done before the reasociate will be
     * followed by a reconnect of the supplicant.
     */
    private int signalLevelMonitorDisconnectAfter = 3;

    /**
     * Number of signal level monitor errors since the last sufficient
     * signal level. Every 
     * {@link #signalLevelMonitorDisconnectAfter signalLevelMonitorDisconnectAfter } 
     * errors a reconnect will be done.
     * 
     * @see #signalLevelMonitorDisconnectAfter
     */
    private int signalLevelMonitorErrorCounter;

    /**
     * How long should be waited after a forced reassociate for a
     * non zero signal level.
     */
    private int waitForSignalLevelTimeAfterForcedReassociate;

    /**
     * Period in ms of the signal check started by connected(); 0 or less disables it.
     */
    private int wifiMonitorInterval = 30000;

    /**
     * Incremented once per signal check and reset to 0 by connected(), so the first measurement
     * after a connect is number 1.
     */
    private volatile int wifiMontitorMeasurementCounter;

    /**
     * Thresholds for the in-range report only, read from the networkInRangeMonitor keys.
     */
    private int wifiNetworkInRangeLinkQualityTreshHold;

    private int wifiNetworkInRangeSignalLevelTreshHold;
    
    /**
     * Period in ms of the in-range task; init defaults it to -1, which leaves the task off.
     */
    private int wifiSignalLeveMonitorInterval;

    /**
     * Event times in ms; both stay 0 until the first matching supplicant event.
     */
    private long lastAssociation;

    private long lastDeassociation;
    
    /**
     * Looks up power management by its service name; a failure is only logged and leaves
     * powerManagement null. The control interface is taken from the service only when it is a
     * WifiCommunicationService.
     */
    public WififErrorHandler(AbstractCommunicationService wifiCommunication) {
        if (wifiCommunication == null) {
            throw new IllegalArgumentException("parameter wifiCommunication cannot be null");
        }
        try {
            powerManagement = (PowerManagement) 
                InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
        } catch (Exception ex) {
            log.error("getting Powermanagement runs into:",ex);
        }
        this.wifiCommunication = wifiCommunication;
        if (wifiCommunication instanceof WifiCommunicationService) {
            this.controlInterface = ((WifiCommunicationService) wifiCommunication).getControlInterface();
        } else {
            log.warn("can't use wifi control interface");
        }
    }
    
    /* (non-Javadoc)
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#beforeDisconnect(java.lang.String)
     */
    public void beforeDisconnect(String address) {
        if (log.isTraceEnabled()) {
            log.trace("beforeDisconnect()");
        }
        if (wifiMonitor != null) {
            // Stops the periodic signal check so it cannot reassociate or restart while the
            // service goes down on purpose; connected() schedules a new one.
            wifiMonitor.cancel();
        }
    }
    
    /**
     * @see InfomanCommunicationListener#communicationError(java.lang.Throwable)
     */
    public void communicationError(Throwable ex) {
        // Only traced; such an error still goes on to be counted below.
        if (ex instanceof InfomanCommunicationUnavailableException) {
            if (log.isTraceEnabled()) {
                log.trace("communicationError() outside wifi range!?");
            }
        }
        // Control interface failures bypass the counter and go straight to the ping-or-restart
        // check.
        if (ex instanceof ControlInterfaceException) {
            controlInterfaceErrorHandling((ControlInterfaceException) ex);
            return;
        }
        communicationErrorCounter++;
        if (log.isTraceEnabled()) {
            log.trace("communicationError() communicationErrorCounter: " 
                    + communicationErrorCounter);
        }        
        // The branches are tested in this order and the first match wins, so a count divisible by
        // several divisors takes the heaviest step. With init defaults 60, 10 and 5: error 5
        // reassociates, 10 restarts, 15 reassociates, 60 power-cycles. Before init the first
        // divisor is 1, so every error power-cycles. A divisor of zero makes % throw
        // ArithmeticException.
        if (communicationErrorCounter % maxCommunicationErrorsBeforeCardEjectInsert == 0) {
            ejectInsertWifiWorkaround();
        } else if (communicationErrorCounter % maxCommunicationErrosBeforeDisconnect == 0) {
            if (log.isTraceEnabled()) {
                log.trace("communicationError() disconnect");
            }
            restartSupplicant();
        } else if (communicationErrorCounter % maxCommunicationErrosBeforeReassociate == 0) {
            if (log.isTraceEnabled()) {
                log.trace("communicationError() reassociate");
            }
            try {
                // A reassociate still waiting for its disconnect event is not repeated.
                if (!forcedReassociatePending) {
                    // Set before reassociate() so the disconnect it provokes is treated as
                    // expected in wpaSupplicantEvent and not taken for the authentication bug.
                    forcedReassociatePending = true;
                    wifiCommunication.fireCommunicationInformation("REASSOCIATE:commError");
                    controlInterface.reassociate();
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("communicationError() forcedReassociate is already pending");
                    }
                }
            } catch (Exception e) {
                log.error("communicationError() runs during reassociate into",e);
            }
        } 
    }

    /**
     * @see InfomanCommunicationListener#communicationInformation(java.lang.String, java.lang.String)
     */
    public void communicationInformation(String addr, String msg) {
    }

    /**
     * @see InfomanCommunicationListener#connected(java.lang.String, java.net.InetAddress)
     */
    public synchronized void connected(String infomanName, InetAddress inetAddress) {
        if (log.isTraceEnabled()) {
            log.trace("connected() " + inetAddress);
        }
        // Cancelling first means repeated connected() calls do not leave two monitors running;
        // being synchronized, this waits for a running measurement to finish.
        if (wifiMonitor != null) {
            wifiMonitor.cancel();
        }
        if (wifiMonitorInterval > 0) {
            WifiMonitor monitor = new WifiMonitor(WififErrorHandler.this);
            // Resetting the counters restarts measurement numbering at 1, which keeps 0 free as
            // the no-run marker and makes the first reassociate gap equal to the measurement
            // number.
            wifiMontitorMeasurementCounter = 0;
            minimumSignalLevelEntryMeasurement = 0;
            lastForcedReconnectMeasurement = 0;
            // First run after one interval, then repeated every interval ms with fixed delay.
            timer.schedule(monitor,wifiMonitorInterval,wifiMonitorInterval);
            wifiMonitor = monitor;
        }
    }

    /**
     * @see InfomanCommunicationListener#connectionError(java.lang.String, java.io.IOException)
     */
    public void connectionError(String address, IOException ex) {
        log.error("connectionError()",ex);
        // Other IOExceptions are only logged; unlike communicationError they do not advance the
        // error counter.
        if (ex instanceof ControlInterfaceException) {
            controlInterfaceErrorHandling((ControlInterfaceException) ex);
            return;
        }        
    }
    
    /**
     * @see InfomanCommunicationListener#disconnected(java.lang.String)
     */
    public void disconnected(String address) {
        if (log.isTraceEnabled()) {
            log.trace("disconnected()");
        }
    }

    /**
     * Supplies the interface used for reassociate and ping when the constructor could not take it
     * from the service.
     */
    public void setControlInterface(ControlInterface controlInterface) {
        this.controlInterface = controlInterface;
    }
    
    /**
     * @see InfomanCommunicationListener#successfulTransmission(int)
     */
    public void successfulTransmission(int size) {
        if (log.isTraceEnabled()) {
            log.trace("communication error counter reset");
        }
        // Any success clears the count, so the modulo steps in communicationError fire only on
        // errors with no successful transmission in between.
        communicationErrorCounter = 0;
    }
    
    /**
     * @see ControlInterfaceListener#wpaSupplicantError(ControlInterfaceException)
     */
    public void wpaSupplicantError(ControlInterfaceException ex) {
        // Errors reported by the control adapter are only logged here; recovery is driven by the
        // communication callbacks.
        log.error("wpa_supplicant control adapter runs into",ex);
    }
    
    /**
     * @see ControlInterfaceListener#wpaSupplicantEvent(ControlInterfaceEvent)
     */
    public void wpaSupplicantEvent(ControlInterfaceEvent event) {
        // indexOf(...) > 0 needs the marker after the start of the message, so a message that
        // begins with the marker is not matched. A match stamps lastAssociation with the event
        // time.
        if ((event.getMessage().indexOf("CTRL-EVENT-CONNECTED")) > 0
                || (event.getMessage().indexOf("Associated with")) > 0) {
            if (log.isTraceEnabled()) {
                log.trace("wpaSupplicantEvent() connected");
            }
            lastAssociation = event.getDate().getTime();
        } else if ((event.getMessage().indexOf("CTRL-EVENT-DISCONNECTED")) > 0) {
            // The disconnect caused by our own forced reassociate clears the flag and is otherwise
            // ignored, leaving lastDeassociation unchanged.
            if (forcedReassociatePending) {
                forcedReassociatePending = false;
                if (log.isTraceEnabled()) {
                    log.trace("wpaSupplicantEvent() expected disconnect");
                }
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace("wpaSupplicantEvent() disconnected");
            }
            lastDeassociation = event.getDate().getTime();
            // Gap between the last association and this disconnect; if no association was seen,
            // lastAssociation is 0 and the gap is the full event time, far above the window.
            long diff = lastDeassociation - lastAssociation;
            // The deassociation time is recorded before this check, so it stays current even with
            // the workaround disabled.
            if (!authenticationBugWorkaround) {
                log.trace("authenticationBugWorkaround disabled by config");
                return;
            }
            // Example: associated at 10000 ms and disconnected at 11500 ms gives 1500, which
            // starts the workaround; a gap of 2500 or of exactly 0 does nothing.
            if (diff > 0 && diff < 2000) {
                if (!authenticationBugWorkaroundInProgress) {
                    // Set here, before the thread starts, so a second quick disconnect arriving in
                    // between sees the flag and starts no second thread.
                    authenticationBugWorkaroundInProgress = true;
                    if (log.isTraceEnabled()) {
                        log.trace("wpaSupplicantEvent() normal connected-disconnected-connected bug workaround");
                    }
                     
                    Runnable runner = new Runnable(){
                        public void run() {
                            authenticationBugWorkaround();
                        }
                    };
                    
                    // Runs off the event thread because the restart sleeps authBugSleepTime ms;
                    // daemon so it does not keep the JVM alive.
                    Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(),runner,"authenticationBugWorkaroundRunner");
                    thread.setDaemon(true);
                    thread.start();                    
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("wpaSupplicantEvent() authenticationBugWorkaround still in progress");
                    }
                }
            }
        }
    }

    /**
     * Restarts with a pause of authBugSleepTime between disconnect and connect. restartSupplicant
     * logs its exceptions, so the flag is cleared once the restart attempt ends, which lets
     * measurements and later workaround threads run again.
     */
    protected void authenticationBugWorkaround() {
        log.warn("WORKARAOUND!!!! authentication bug!");
        authenticationBugWorkaroundInProgress = true;
        restartSupplicant(authBugSleepTime);
        authenticationBugWorkaroundInProgress = false;
    }
    
    /**
     * Run by WifiSignalLevelMonitor. An empty info map throws IOException before anything is
     * published; otherwise both thresholds must pass and the result is sent as
     * wifiNetworkInRange:true or :false.
     */
    protected synchronized void checkWifiInRange() throws IOException {
        // Signal level first: that call refreshes chachedInfos, which getLinkQuality then reads.
        int signalLevel = getSignalLevel();
        int linkQuality = getLinkQuality();
        if (log.isTraceEnabled()) {
            log.trace("checkWifiInRange() link quality: " + linkQuality + " signal level: " + signalLevel);
        }
        boolean wifiNetworkInRange = isSignalLevelSufficient(signalLevel, wifiNetworkInRangeSignalLevelTreshHold)
            && isLinkQualitySufficient(linkQuality, wifiNetworkInRangeLinkQualityTreshHold);
        if (wifiCommunication != null) {
            wifiCommunication.fireCommunicationInformation("wifiNetworkInRange:" + wifiNetworkInRange);
        } else {
            log.warn("checkWifiInRange() no wifiCommunication");
        }
    }
    
    protected void controlInterfaceErrorHandling(ControlInterfaceException ex) {
        if (log.isTraceEnabled()) {
            log.trace("controlInterfaceErrorHandling()");
        }        
        // A closed interface leads straight to a restart; an open one is pinged and only a failing
        // ping restarts, so a working interface leaves the supplicant running.
        if (controlInterface.isInterfaceClosed()) {
            restartSupplicant();
            return;
        }
        try {
            controlInterface.ping();
        } catch (Exception e) {
            log.error("communicationError() control interface is not working anymore, restart supplicant",e);
            restartSupplicant();
        }
    }

    /**
     * Power-cycles the WIFI module between a disconnect and a connect, holding the same lock as
     * restartSupplicant so the two sequences never interleave.
     */
    protected void ejectInsertWifiWorkaround() {
        if (log.isTraceEnabled()) {
            log.trace("ejectInsertWifiWorkaround() start");
        }
        synchronized (wifiCommunication) {
            // wifiCommunication may called by one of the timer. Synchronize on
            // the wifiCommunication to prevent from calling the final methods
            // in wrong order
            try {
                // Each step has its own try block, so a failing disconnect or power call is logged
                // and the later steps still run.
                wifiCommunication.disconnect();
            } catch(Exception ex) {
                log.error("disconnect wificommunication runs into",ex);
            }
            try {
                powerManagement.setModuleState("WIFI", false);
            } catch (Exception ex) {
                log.error("disable WIFI Module runs into:",ex);
            }
            try {
                powerManagement.setModuleState("WIFI", true);
            } catch (Exception ex) {
                log.error("disable WIFI Module runs into:",ex);
            }
            if (log.isTraceEnabled()) {
                log.trace("waiting");
            }
            try {
                // The 5 second pause happens while the lock is held, so a concurrent restart waits
                // for it.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                log.error("sleep runs into",ex);
            }
            if (log.isTraceEnabled()) {
                log.trace("connecting");
            }
            try {
                wifiCommunication.connect();
            } catch(Exception ex) {
                log.error("disconnect wificommunication runs into",ex);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("ejectInsertWifiWorkaround() finished");
        }
    }
    
    /**
     * Reads the map cached by the last getSignalLevel call rather than fetching; a missing entry,
     * non-numeric text or no cached map yet yields 0 after logging, which fails any positive
     * threshold.
     */
    protected int getLinkQuality() {
        try {
            String quality = (String) chachedInfos.get("Link Quality");
            return Integer.parseInt(quality);
        } catch (Exception ex) {
            log.error("getLinkQuality() runs into",ex);
            return 0;
        }
    }
    
    /**
     * Fetches fresh infos, caches them for getLinkQuality and parses the Signal level entry; a
     * missing or non-numeric value throws NumberFormatException.
     */
    protected int getSignalLevel() throws IOException {
        log.trace("getSignalLevel()");
        chachedInfos = wifiCommunication.getInfos();
        if (chachedInfos.equals(MapUtils.EMPTY_MAP)) {
            throw new IOException("cannot retrieve device infos");
        }
        int signalLevel = Integer.parseInt((String) chachedInfos.get("Signal level"));
        // A reading of -2 is discarded once and the infos are fetched again; the second reading is
        // returned whatever it is, even another -2.
        if (signalLevel == -2) {
            log.trace("getSignalLevel() try again");
            // ignore signal level once
            chachedInfos = wifiCommunication.getInfos();
            signalLevel = Integer.parseInt((String) chachedInfos.get("Signal level"));
        }
        log.trace("getSignalLevel() - done");
        return signalLevel;
    }
    
    /**
     * Reads the configuration, using the given default where a key has one. Calling it again
     * replaces the in-range task but leaves a running WifiMonitor alone; a new wifiMonitorInterval
     * applies from the next connected().
     */
    protected void init(Properties properties) {
        log.trace("init()");
        
        authBugSleepTime = ConfigParserUtil.getInteger(properties,"network.wifi.error.authBugSleepTime",15 * 1000);
                
        wifiMonitorInterval = ConfigParserUtil.getInteger(properties,"network.wifi.error.wifiMonitorInterval",30 * 1000);
        maxCommunicationErrorsBeforeCardEjectInsert  = ConfigParserUtil.getInteger(
                properties,
                "network.wifi.error.maxCommunicationErrorsBeforeCardEjectInsert",60);
        maxCommunicationErrosBeforeDisconnect = ConfigParserUtil.getInteger(
                properties,
                "network.wifi.error.maxCommunicationErrosBeforeDisconnect",10);
        maxCommunicationErrosBeforeReassociate = ConfigParserUtil.getInteger(
                properties,
                "network.wifi.error.maxCommunicationErrosBeforeReassociate",5);        
        
        // The -1 default keeps the in-range task off unless a positive interval is configured.
        wifiSignalLeveMonitorInterval = ConfigParserUtil.getInteger(properties,
                "network.wifi.networkInRangeMonitor.interval", -1);
        wifiNetworkInRangeSignalLevelTreshHold = ConfigParserUtil.getInteger(properties,
                "network.wifi.networkInRangeMonitor.minimumSignalLevelTreshHold");
        wifiNetworkInRangeLinkQualityTreshHold = ConfigParserUtil.getInteger(properties,
                "network.wifi.networkInRangeMonitor.minimumLinkQualityTreshHold");
                  
        // Cancelled before rescheduling so repeated init calls never run two in-range tasks.
        if (wifiSignalLeveMonitor != null) {
            wifiSignalLeveMonitor.cancel();
        }
        
        if (wifiSignalLeveMonitorInterval > 0) {
            WifiSignalLevelMonitor monitor = new WifiSignalLevelMonitor(WififErrorHandler.this);
            timer.schedule(monitor,wifiSignalLeveMonitorInterval,wifiSignalLeveMonitorInterval);
            wifiSignalLeveMonitor = monitor;
        }
        
        this.authenticationBugWorkaround = ConfigParserUtil.parseBoolean(properties.getProperty("network.wifi.error.authenticationBugWorkaround"));
        minimumSignalLevel = ConfigParserUtil.getInteger(properties,"network.wifi.error.miniumSignalLevel"); 
        minimumLinkQuality = ConfigParserUtil.getInteger(properties,"network.wifi.error.miniumLinkQuality");
        miniumNotSufficientSignalLevelMeasurements 
            = ConfigParserUtil.getInteger(properties,"network.wifi.error.miniumNotSufficientSignalLevelMeasurements");
        miniumMeasurementsBetweenForcedReassociates
            = ConfigParserUtil.getInteger(properties,"network.wifi.error.miniumMeasurementsBetweenForcedReassociates");
        // Timeout in ms for the wait after a forced reassociate; default 10000.
        waitForSignalLevelTimeAfterForcedReassociate
            = ConfigParserUtil.getInteger(properties,"network.wifi.error.waitForSignalLevelTimeAfterForcedReassociate", 10 * 1000);
    }
    
    protected boolean isLinkQualitySufficient(int linkQuality,int minimumLinkQuality) {
        // Inclusive: quality 40 against a threshold of 40 passes.
        return linkQuality >= minimumLinkQuality;
    } 
    
    protected boolean isSignalLevelExisting(int signalLevel) {
        // Zero is the value treated as no signal at all, both here and in SignalLevelWait.
        return signalLevel != 0;
    }
    
    protected boolean isSignalLevelSufficient(int signalLevel,int minimumSignalLevel) {
        // A threshold of 0 means any non-zero reading passes. Otherwise the comparison is strict:
        // with a threshold of -80, -75 passes and -80 fails.
        if (minimumSignalLevel != 0) {
            return signalLevel > minimumSignalLevel;
        } else {
            return isSignalLevelExisting(signalLevel);
        }
    }

    protected void restartSupplicant() {
        restartSupplicant(0);
    }

    /**
     * Disconnect, optional pause, then connect, under the lock shared with
     * ejectInsertWifiWorkaround. An exception from disconnect or the sleep skips the connect;
     * everything is logged rather than thrown.
     */
    protected void restartSupplicant(int sleepTime) {
        if (log.isTraceEnabled()) {
            log.trace("restartSupplicant()");
        }
        synchronized (wifiCommunication) {
            // wifiCommunication may called by one of the timer. Synchronize on
            // the wifiCommunication to prevent from calling the final methods
            // in wrong order
            try {
                wifiCommunication.disconnect();
                if (sleepTime > 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("restartSupplicant() sleep: " + sleepTime);
                    }
                    Thread.sleep(sleepTime);
                }
                wifiCommunication.connect();
                log.trace("restartSupplicant() done");
            } catch(Exception e) {
                log.error("restartSupplicant() run during restart supplicant into", e);
            }
        }
    }

    /**
     * Detects signal level 0 and restarts the supplicant in this case.
     */
    protected synchronized void signalLevelBugWorkaround() throws IOException {
        // not reconnect during workaround
        wifiMontitorMeasurementCounter++;
        if (log.isTraceEnabled()) {
            log.trace("signalLevelBugWorkaround() measurement: " + wifiMontitorMeasurementCounter);
        }
        // The counter was already incremented, so skipped runs still advance measurement numbers
        // and count towards the gaps computed below.
        if (authenticationBugWorkaroundInProgress) {
            if (log.isTraceEnabled()) {
                log.trace("no signal level monitoring because of runing authentication bug workaround");
            }
            return;
        }
        // Signal level first, since it refreshes the cache that getLinkQuality reads. An empty
        // info map throws IOException out to the timer task.
        int signalLevel = getSignalLevel();
        int linkQuality = getLinkQuality();
        if (log.isTraceEnabled()) {
            log.trace("link quality: " + linkQuality + " signal level: " + signalLevel);
        }
        if (isSignalLevelSufficient(signalLevel,minimumSignalLevel)
            && isLinkQualitySufficient(linkQuality,minimumLinkQuality)) {
            if (log.isTraceEnabled()) {
                log.trace("signalLevelBugWorkaround() signal level is ok");
            }        
            // reset error counter
            signalLevelMonitorErrorCounter = 0;
            // Clearing the marker makes the next low reading start a new run.
            minimumSignalLevelEntryMeasurement = 0;
        } else {
            String msg = null;
            // signal is too low...
            if (isSignalLevelExisting(signalLevel)) {
                msg = "tooLow:" + signalLevel;
                int currentMeasurement = wifiMontitorMeasurementCounter;
                // Measurement numbers start at 1 after connected(), so 0 is never a real one. The
                // marker is cleared only by a sufficient reading, not by a reassociate, so later
                // low readings pass the next check at once.
                if (minimumSignalLevelEntryMeasurement == 0) {
                    minimumSignalLevelEntryMeasurement = currentMeasurement;
                }
                // Example: run began at measurement 4, now 6, giving 3 low readings in a row; with
                // a minimum of 3 it goes on, with 4 it waits.
                int notSufficientMeasurementCount = currentMeasurement - minimumSignalLevelEntryMeasurement + 1;
                if (notSufficientMeasurementCount < miniumNotSufficientSignalLevelMeasurements) {
                    if (log.isTraceEnabled()) {
                        log.trace("signalLevelBugWorkaround() signal level not sufficient, but we will wait");
                    }
                    return;
                }
                // Example: last forced reassociate at 6, now 8, minimum 5, giving a gap of 2, so
                // it returns.
                int measurementCountBetweenForcedReassociates = currentMeasurement - lastForcedReconnectMeasurement;
                if (measurementCountBetweenForcedReassociates < miniumMeasurementsBetweenForcedReassociates) {
                    if (log.isTraceEnabled()) {
                        log.trace("signalLevelBugWorkaround() signal level not sufficient, but we give the last reconnect a chance to get better.");
                    }
                    return;
                }
                lastForcedReconnectMeasurement = currentMeasurement;
            } else {
                // A zero signal skips both gates above, so it forces a reassociate on every
                // measurement.
                msg = "noSignal";
            }
            // Counts forced reassociates since the last sufficient reading or successful wait;
            // drives the restart modulo below.
            signalLevelMonitorErrorCounter++;
            if (log.isTraceEnabled()) {
                log.trace("signalLevelBugWorkaround() reassociate because of signal level is not sufficient");
            }
            if (controlInterface != null) {
                // Flag set first so the disconnect this causes is ignored by wpaSupplicantEvent.
                // An exception from reassociate leaves the method before the wait.
                forcedReassociatePending = true;
                wifiCommunication.fireCommunicationInformation("REASSOCIATE:signalLevel:" + msg);
                controlInterface.reassociate();
            } else {
                log.warn("signalLevelBugWorkaround() cannot reassociate, no control interface");
            }
            try {
                // wait some time for new signal level
                // if this fails, restart the supplicant
                waitForSignalLevel(waitForSignalLevelTimeAfterForcedReassociate);
                // Reached on a non-zero reading within the timeout, and also after an interrupted
                // wait, since waitForSignalLevel only logs that.
                signalLevelMonitorErrorCounter = 0;
            } catch (ActiveWaitCancelException ex) {
                // don't reconnect, another workaround is running
                throw new IOException(ex.getClass().getName());
            } catch (ActiveWaitTimeoutException ex) {
                // signal level still 0, only reconnect if signalLevelMonitorDisconnectAfter
                // is reached -> prevent from permnanent reconnetcs.
                if ((signalLevelMonitorErrorCounter % signalLevelMonitorDisconnectAfter) == 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("signalLevelBugWorkaround() reconenct, signal level after reassociate still 0");                    
                    }
                    // With signalLevelMonitorDisconnectAfter at 3, timeouts 1 and 2 wait for later
                    // measurements and timeout 3 restarts; the counter keeps running, so 6 and 9
                    // restart too. No restart while power management reports the WIFI module off.
                    if (powerManagement.isModuleState("WIFI")) {
                        restartSupplicant();
                    } else {
                        log.warn("signalLevelBugWorkaround() prevented to restart the wpasupplicant cause WIFI card is ejected");
                    }
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("signalLevelBugWorkaround() reconnet later");                        
                    }
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("signalLevelBugWorkaround() - done");
        }
    }

    /**
     * Polls SignalLevelWait until it sees a non-zero level or timeout ms pass; a timeout or cancel
     * reaches the caller as an exception.
     */
    protected void waitForSignalLevel(int timeout)
            throws ActiveWaitTimeoutException, ActiveWaitCancelException {
        if (log.isTraceEnabled()) {
            log.trace("waitForSignalLevel()");
        }
        SignalLevelWait wait = new SignalLevelWait(WififErrorHandler.this);
        try {
            wait.activeWait(timeout);
        } catch (InterruptedException ex) {
            log.error("waitForSignalLevel() runs into",ex);
        }
        if (log.isTraceEnabled()) {
            log.trace("waitForSignalLevel() - done");
        }
    }

    /**
     * Timer task scheduled by connected(). It catches everything because an exception escaping a
     * java.util.Timer task stops the timer thread, and with it every task on the shared timer.
     */
    static class WifiMonitor extends TimerTask {
        
        private final WififErrorHandler errorHandler;
        
        WifiMonitor(WififErrorHandler handler) {
            this.errorHandler = handler;
        }
        
        public void run() {
            try {
                errorHandler.signalLevelBugWorkaround();
            } catch(Exception ex) {
                log.error("runs during monitor signal level into",ex);
            }
        }
    }

    /**
     * Timer task scheduled by init() when its interval is positive; same catch-all for the same
     * shared timer.
     */
    static class WifiSignalLevelMonitor extends TimerTask {
        
        private final WififErrorHandler errorHandler;
        
        WifiSignalLevelMonitor(WififErrorHandler handler) {
            this.errorHandler = handler;
        }
        
        public void run() {
            try {
                errorHandler.checkWifiInRange();
            } catch(Exception ex) {
                log.error("checkWifiInRange() runs during monitor signal level into",ex);
            }
        }
    }

    /**
     * Waits for a non zero signal level.
     */
    static class SignalLevelWait extends AbstractActiveWait {

        private final WififErrorHandler errorHandler;

        SignalLevelWait(WififErrorHandler handler) {
            this.errorHandler = handler;
        }

        /**
         * @see de.seldelia.util.lang.AbstractActiveWait#isFinished()
         */
        protected boolean isFinished() {
            // Each poll fetches fresh infos through getSignalLevel, which also refreshes
            // chachedInfos; an empty info map counts as not finished instead of ending the wait.
            try {
                int signalLevel = errorHandler.getSignalLevel();
                return signalLevel != 0;
            } catch (IOException ex) {
                return false;
            }
        }

    }
}
