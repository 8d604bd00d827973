/*
 * Watches a wifi channel and recovers it when the link degrades. It hears channel events as a
 * communication listener and wpa_supplicant events as a control-interface listener. On each
 * connect it schedules a WifiMonitor that reads signal level and link quality through NetUtil;
 * when they stay too low it forces a reassociate, and after repeated failures it restarts the
 * supplicant by disconnecting and reconnecting the channel. A disconnect soon after an association
 * queues a delayed restart instead. init loads the thresholds and can start a second task that
 * broadcasts whether the network is in range; both tasks share one Timer.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi;

import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.InfomanCommunicationUnavailableException;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.comm.ChannelWorkaround;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.linux.comm.impl.AbstractChannelWorkaround;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.WirelessInterfaceData;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.critical.TimeoutException;
import de.seldelia.util.lang.AbstractActiveWait;
import de.seldelia.util.lang.ActiveWaitCancelException;
import de.seldelia.util.lang.ActiveWaitTimeoutException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WififChannelErrorHandler implements InfomanCommunicationListener,
        ControlInterfaceListener {

    private static final Log log = LogFactory
        .getLog(WififChannelErrorHandler.class);

    /**
     * Source of wireless interface readings for the channel's device, used by every measurement
     * method below.
     */
    final NetUtil netUtil;

    private final WifiChannel wifiChannel;
    private ControlInterface controlInterface;

    /**
     * java.util.Timer runs all its tasks on one background thread, so a slow measurement in one
     * monitor delays the other.
     */
    private final Timer timer = new Timer();
    private PowerManagement powerManagement;
    private WifiMonitor wifiMonitor;
    private WifiSignalLevelMonitor wifiSignalLeveMonitor;

    /**
     * Enabled until init replaces it with the configured value.
     */
    private volatile boolean authenticationBugWorkaround = true;
    /**
     * Set before the restart is queued and cleared when it finishes; while true, further quick
     * disconnects queue nothing and the signal monitor skips its check.
     */
    private volatile boolean authenticationBugWorkaroundInProgress;
    /**
     * Marks the next DISCONNECTED event as caused by our own reassociate, so wpaSupplicantEvent
     * swallows exactly one such event.
     */
    private volatile boolean forcedReassociatePending;

    private int authBugSleepTime;
    private int communicationErrorCounter;

    /**
     * Measurement number of the last forced reassociate, used to space reassociates apart.
     */
    private int lastForcedReconnectMeasurement;

    private int minimumLinkQuality;
    private int minimumSignalLevel;
    /**
     * Measurement number that began the current run of insufficient readings; 0 means no run is
     * open, which is safe because measurements count from 1.
     */
    private int minimumSignalLevelEntryMeasurement;
    private int miniumMeasurementsBetweenForcedReassociates;

    private int miniumNotSufficientSignalLevelMeasurements;
    /**
     * A supplicant restart is queued on every third failed post-reassociate wait.
     */
    private int signalLevelMonitorDisconnectAfter = 3;
    /**
     * Counts reassociates whose wait for a signal has not yet succeeded; reset when the signal is
     * good or comes back.
     */
    private int signalLevelMonitorErrorCounter;
    private int waitForSignalLevelTimeAfterForcedReassociate;

    private int wifiMonitorInterval = 30 * 1000;
    /**
     * Incremented once per WifiMonitor run, even when the check is skipped, and reset on each
     * connect.
     */
    private volatile int wifiMontitorMeasurementCounter;
    private int wifiNetworkInRangeSignalLevelTreshHold;
    private int wifiSignalLeveMonitorInterval;

    private long lastAssociation;
    private long lastDeassociation;

    /**
     * powerManagement is looked up only on the target platform; elsewhere, or when the lookup
     * throws, it stays null. The control interface is taken from the channel once here and can
     * later be replaced through setControlInterface.
     */
    public WififChannelErrorHandler(WifiChannel wifiChannel) {
        this.netUtil = new NetUtil();
        if (wifiChannel == null) {
            throw new IllegalArgumentException("parameter wifiCommunication cannot be null");
        }
        if (PlatformUtil.isTargetPlatform()) {
            try {
                powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            } catch (Exception ex) {
                log.error("getting Powermanagement runs into:", ex);
            }
        }

        this.wifiChannel = wifiChannel;
        this.controlInterface = this.wifiChannel.getControlInterface();
    }

    public void beforeDisconnect(String channelName) {
        log.trace("beforeDisconnect()");
        // The monitor task is cancelled but the field is kept; connected cancels it again before
        // scheduling a new one.
        if (wifiMonitor != null) {
            wifiMonitor.cancel();
        }
    }

    public void communicationError(Throwable ex) {
        // Unavailability is only logged and then still counted below like any other error.
        if (ex instanceof InfomanCommunicationUnavailableException) {
            if (log.isTraceEnabled()) {
                log.trace("communicationError() outside wifi range!?");
            }
        }
        // Control-interface failures go to recovery and are not counted as communication errors.
        if (ex instanceof ControlInterfaceException) {
            this.controlInterfaceErrorHandling((ControlInterfaceException) ex);
            return;
        }
        communicationErrorCounter++;

        if (log.isTraceEnabled()) {
            log.trace("communicationError() communicationErrorCounter: " + communicationErrorCounter);
        }
    }

    public void communicationInformation(String channelName, String msg) {
    }

    public synchronized void connected(String channelName, InetAddress inetAddress) {
        if (log.isTraceEnabled()) {
            log.trace("connected() " + inetAddress);
        }
        // A reconnect replaces any running monitor, so at most one WifiMonitor from this method is
        // scheduled at a time.
        if (wifiMonitor != null) {
            wifiMonitor.cancel();
        }
        // With the default 30000 ms the first measurement runs 30 s after connecting and then
        // every 30 s; zero or negative disables monitoring.
        if (wifiMonitorInterval > 0) {
            WifiMonitor monitor = new WifiMonitor(this);
            // The counters restart so the waiting and spacing rules in signalLevelBugWorkaround
            // start fresh for the new connection.
            wifiMontitorMeasurementCounter = 0;
            minimumSignalLevelEntryMeasurement = 0;
            lastForcedReconnectMeasurement = 0;
            timer.schedule(monitor, wifiMonitorInterval, wifiMonitorInterval);
            wifiMonitor = monitor;
        }
    }

    public void connectionError(String channelName, IOException ex) {
        log.error("connectionError()", ex);
        // Other connection errors are only logged.
        if (ex instanceof ControlInterfaceException) {
            this.controlInterfaceErrorHandling((ControlInterfaceException) ex);
            return;
        }
    }

    public void disconnected(String channelName) {
        log.trace("disconnected()");
    }

    /**
     * @param controlInterface
     *            The controlInterface to set.
     */
    public void setControlInterface(ControlInterface controlInterface) {
        this.controlInterface = controlInterface;
    }

    public void successfulTransmission(int size) {
        log.trace("communication error counter reset");
        // Any successful transmission, whatever its size, clears the error count built up by
        // communicationError.
        this.communicationErrorCounter = 0;
    }

    public void wpaSupplicantError(ControlInterfaceException ex) {
        log.error("wpa_supplicant control adapter runs into", ex);
    }

    /**
     * Trigger workarounds on the following wpa_supplicant events:
     *
     * <br>
     * - <tt>authentication bug</tt> reconnect immediatly after a disconnect
     *
     * @param event
     */
    public void wpaSupplicantEvent(ControlInterfaceEvent event) {
        // indexOf must return more than 0, so a marker is matched only when it appears after the
        // first character of the message.
        if (event.getMessage().indexOf("CTRL-EVENT-CONNECTED") > 0
                || event.getMessage().indexOf("Associated with") > 0) {
            log.trace("wpaSupplicantEvent() connected");
            lastAssociation = event.getDate().getTime();
        } else if (event.getMessage().indexOf("CTRL-EVENT-DISCONNECTED") > 0) {
            // Our own reassociate causes this disconnect, so it is consumed without updating
            // timestamps.
            if (forcedReassociatePending) {
                forcedReassociatePending = false;
                log.trace("wpaSupplicantEvent() expected disconnect");
                return;
            }

            log.trace("wpaSupplicantEvent() disconnected");

            // The disconnect time is recorded before the config check, so timestamps stay current
            // even with the workaround disabled.
            lastDeassociation = event.getDate().getTime();

            // Checking for authentication error
            final long diff = this.lastDeassociation - this.lastAssociation;
            if (!authenticationBugWorkaround) {
                log.trace("authenticationBugWorkaround disabled by config");

                return;
            }

            if (diff > 0 && diff < 2000) {
                // The flag is raised here, before queueing, so a second quick disconnect arriving
                // before the runner starts cannot queue another restart.
                if (!this.authenticationBugWorkaroundInProgress) {
                    this.authenticationBugWorkaroundInProgress = true;
                    log.trace("wpaSupplicantEvent() normal connected-disconnected-connected bug workaround");
                    ChannelWorkaround runner = new AbstractChannelWorkaround(wifiChannel) {
                        public void run() {
                            authenticationBugWorkaround();
                        }
                    };
                    // The restart runs through the communication manager rather than on the thread
                    // delivering supplicant events.
                    wifiChannel.getCommunicationManager().executeWorkaround(runner);
                } else {
                    log.trace("wpaSupplicantEvent() authenticationBugWorkaround still in progress");
                }
            }
        }
    }

    /**
     * Restart the wpa_supplicant and and available network daemons after a defined timeout.
     */
    protected void authenticationBugWorkaround() {
        log.warn("WORKARAOUND!!!! authentication bug!");
        // restartSupplicant catches its own exceptions, so the flag is cleared once the
        // disconnect, sleep and connect have returned.
        this.authenticationBugWorkaroundInProgress = true;
        restartSupplicant(authBugSleepTime);
        this.authenticationBugWorkaroundInProgress = false;
    }

    /**
     * Check if we see the Wifi network.
     *
     * @throws IOException
     */
    protected synchronized void checkWifiInRange() throws IOException {
        // Stays false when no interface data is returned, so the broadcast then reports the
        // network as out of range.
        boolean wifiNetworkInRange = false;
        WirelessInterfaceData wireless;
        try {
            wireless = this.netUtil.getWirelessInterfaceData(wifiChannel.getDevice());
        } catch (TimeoutException ex) {
            log.error("checkWifiInRange() runs into", ex);
            throw new IOException(ex);
        }
        if (wireless != null) {
            int signalLevel = getSignalLevel(wireless);
            int linkQuality = wireless.getLinkQuality();

            if (log.isTraceEnabled()) {
                log.trace("checkWifiInRange() link quality: " + linkQuality + " signal level: " + signalLevel);
            }
            // A threshold of 0 means any nonzero level counts as in range.
            wifiNetworkInRange = isSignalLevelSufficient(signalLevel, wifiNetworkInRangeSignalLevelTreshHold);
        }
        if (wifiChannel != null) {
            // Listeners receive the text "wifiNetworkInRange:true" or "wifiNetworkInRange:false".
            wifiChannel.fireCommunicationInformation("wifiNetworkInRange:" + wifiNetworkInRange);
        } else {
            log.warn("checkWifiInRange() no wifiCommunication");
        }
    }

    protected void controlInterfaceErrorHandling(ControlInterfaceException ex) {
        log.trace("controlInterfaceErrorHandling()");
        // A closed interface is restarted at once without a ping.
        if (controlInterface.isInterfaceClosed()) {
            restartSupplicant();
            return;
        }
        try {
            // ping the control interface
            controlInterface.ping();
        } catch (Exception ex2) {
            log.error("communicationError() control interface is not working anymore, restart supplicant", ex2);
            restartSupplicant();
        }
    }

    /**
     * Returns the signal level.
     *
     * @return
     * @throws IOException
     */
    protected int getSignalLevel() throws IOException {
        WirelessInterfaceData wireless;
        try {
            // A fresh reading is taken on each call; SignalLevelWait polls through this method.
            wireless = this.netUtil.getWirelessInterfaceData(wifiChannel.getDevice());
            return getSignalLevel(wireless);
        } catch (TimeoutException ex) {
            log.error("getSignalLevel()", ex);
            throw new IOException(ex);    
        }
    }

    /**
     * Returns the signal level.
     *
     * @return
     */
    protected int getSignalLevel(WirelessInterfaceData wireless) throws IOException {
        log.trace("getSignalLevel()");
        int signalLevel = wireless.getLevelQuality();

        // A level of -2 causes one re-read; the second result is returned as is, even if it is -2
        // again.
        if (signalLevel == -2) {
            log.trace("getSignalLevel() try again");
            try {
                wireless = this.netUtil.getWirelessInterfaceData(wifiChannel.getDevice());
            } catch (TimeoutException ex) {
              log.error("getSignalLevel(w)",ex);
              throw new IOException(ex);
            }
            signalLevel = wireless.getLevelQuality();
        }
        log.trace("getSignalLevel() - done");
        return signalLevel;
    }

    protected void init(Properties properties) {
        log.trace("init()");
        // Defaults: 15000 ms delay for the authentication-bug restart, 30000 ms monitor interval,
        // and -1 for the in-range monitor, which leaves it off.
        authBugSleepTime = ConfigParserUtil.getInteger(properties,
            "network.wifi.error.authBugSleepTime", 15 * 1000);
        // A changed interval applies only from the next connected call, which schedules the
        // monitor.
        wifiMonitorInterval = ConfigParserUtil.getInteger(properties,
            "network.wifi.error.wifiMonitorInterval", 30 * 1000);
        wifiSignalLeveMonitorInterval = ConfigParserUtil.getInteger(properties,
            "network.wifi.networkInRangeMonitor.interval", -1);
        wifiNetworkInRangeSignalLevelTreshHold = ConfigParserUtil.getInteger(properties,
            "network.wifi.networkInRangeMonitor.minimumSignalLevelTreshold");
        // When both spellings of the threshold key are present, the one with the capital H wins.
        if ((ConfigParserUtil.isConfigurationAvailable(properties,
            "network.wifi.networkInRangeMonitor.minimumSignalLevelTreshHold"))) {
            wifiNetworkInRangeSignalLevelTreshHold = ConfigParserUtil.getInteger(properties,
                "network.wifi.networkInRangeMonitor.minimumSignalLevelTreshHold");
        }
        // Calling init again replaces the in-range monitor instead of adding a second one.
        if (wifiSignalLeveMonitor != null) {
            wifiSignalLeveMonitor.cancel();
        }
        if (wifiSignalLeveMonitorInterval > 0) {
            WifiSignalLevelMonitor monitor = new WifiSignalLevelMonitor(this);
            timer.schedule(monitor, wifiSignalLeveMonitorInterval, wifiSignalLeveMonitorInterval);
            wifiSignalLeveMonitor = monitor;
        }
        authenticationBugWorkaround = ConfigParserUtil.parseBoolean(properties
            .getProperty("network.wifi.error.authenticationBugWorkaround"));
        minimumSignalLevel = ConfigParserUtil.getInteger(properties, "network.wifi.error.minimumSignalLevel");
        minimumLinkQuality = ConfigParserUtil.getInteger(properties, "network.wifi.error.minimumLinkQuality");
        miniumNotSufficientSignalLevelMeasurements = ConfigParserUtil.getInteger(properties,
            "network.wifi.error.minimumNotSufficientSignalLevelMeasurements");
        miniumMeasurementsBetweenForcedReassociates = ConfigParserUtil.getInteger(properties,
            "network.wifi.error.minimumMeasurementsBetweenForcedReassociates");
        waitForSignalLevelTimeAfterForcedReassociate = ConfigParserUtil.getInteger(properties,
            "network.wifi.error.waitForSignalLevelTimeAfterForcedReassociate", 10 * 1000);
        if (log.isTraceEnabled()) {
            log.trace("waitForSignalLevelTimeAfterForcedReassociate1" + waitForSignalLevelTimeAfterForcedReassociate);
        }
    }

    protected boolean isLinkQualitySufficient(int linkQuality, int minimumLinkQuality) {
        // Inclusive: a link quality equal to the minimum passes.
        return linkQuality >= minimumLinkQuality;
    }

    /**
     * Exists a signal.
     *
     * @param signalLevel
     * @return <code>true</code> if a signal level is availble
     */
    protected boolean isSignalLevelExisting(int signalLevel) {
        // A level of 0 is read as "no signal"; any nonzero value, including negative ones, counts
        // as existing.
        return signalLevel != 0;
    }

    protected boolean isSignalLevelSufficient(int signalLevel, int minimumSignalLevel) {
        // Strict comparison: with a threshold of -80, a level of -80 fails and -79 passes; a
        // threshold of 0 instead accepts any nonzero level.
        if (minimumSignalLevel != 0) {
            return signalLevel > minimumSignalLevel;
        } else {
            return isSignalLevelExisting(signalLevel);
        }
    }

    /**
     * Restart the wpa_supplicant and and available network daemons immediatly.
     */
    protected void restartSupplicant() {
        // No delay between disconnect and connect.
        restartSupplicant(0);
    }

    /**
     * Restart the wpa_supplicant and and available network daemons after a defined timeout.
     *
     * @param sleepTime
     */
    protected void restartSupplicant(int sleepTime) {
        log.trace("restartSupplicant()");
        // Locking on the channel makes concurrent restarts, from the auth workaround, the signal
        // workaround or control-interface errors, run one after another.
        synchronized (wifiChannel) {
            try {
                wifiChannel.disconnect();
                if (sleepTime > 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("restartSupplicant() sleep: " + sleepTime);
                    }
                    Thread.sleep(sleepTime);
                }
                wifiChannel.connect();
                log.trace("restartSupplicant() done");
            } catch (Exception ex) {
                log.error("restartSupplicant() run during restart supplicant into", ex);
            }
        }
    }

    /**
     * Monitorin the signal level to restart the wpa-supplicant if this reduces.
     */
    protected synchronized void signalLevelBugWorkaround() throws IOException {
        // Counted before the in-progress check, so skipped runs still advance the measurement
        // number.
        wifiMontitorMeasurementCounter++;
        if (log.isTraceEnabled()) {
            log.trace("signalLevelBugWorkaround() measurement: " + wifiMontitorMeasurementCounter);
        }
        // Avoids reassociating while the channel is being restarted.
        if (this.authenticationBugWorkaroundInProgress) {
            log.trace("no signal level monitoring because of runing authentication bug workaround");
            return;
        }
        WirelessInterfaceData wireless;
        try {
            wireless = this.netUtil.getWirelessInterfaceData(wifiChannel.getDevice());
        } catch (TimeoutException ex) {
            log.error("signalLevelBugWorkaround() criticalIOtimeout", ex);
            throw new IOException(ex);
        }
        int signalLevel = getSignalLevel(wireless);
        int linkQuality = wireless.getLinkQuality();
        if (log.isTraceEnabled()) {
            log.trace("link quality: " + linkQuality + " signal level: " + signalLevel);
        }

        // Signal level and link quality must both pass their thresholds for the link to count as
        // good.
        if (isSignalLevelSufficient(signalLevel, minimumSignalLevel)
                && isLinkQualitySufficient(linkQuality, minimumLinkQuality)) {
            log.trace("signalLevelBugWorkaround() signal level is ok");
            signalLevelMonitorErrorCounter = 0;
            minimumSignalLevelEntryMeasurement = 0;
            if (wifiChannel != null) {
                CommunicationChannel activeChannel = wifiChannel.getCommunicationManager()
                    .getActiveChannel();
                // With a good link on a channel that is not the active one, the manager is asked
                // to check again, which may let it switch back to wifi.
                if (activeChannel != wifiChannel) {
                    wifiChannel.getCommunicationManager().check();
                }
            }
        } else {
            String msg;
            if (isSignalLevelExisting(signalLevel)) {
                // Example with a minimum of 3: bad readings at measurements 5, 6 and 7 give counts
                // 1, 2 and 3, so the first reassociate happens at 7.
                int currentMeasurement = wifiMontitorMeasurementCounter;
                if (minimumSignalLevelEntryMeasurement == 0) {
                    minimumSignalLevelEntryMeasurement = currentMeasurement;
                }
                int notSufficientMeasurementCount = currentMeasurement - minimumSignalLevelEntryMeasurement
                        + 1;
                if (notSufficientMeasurementCount < miniumNotSufficientSignalLevelMeasurements) {
                    log.trace("signalLevelBugWorkaround() signal level not sufficient, but we will wait");
                    return;
                }
                // Example: last forced reassociate at 7 with a minimum spacing of 4 allows the
                // next one at measurement 11 at the earliest.
                int measurementCountBetweenForcedReassociates = currentMeasurement
                        - lastForcedReconnectMeasurement;
                if (measurementCountBetweenForcedReassociates < miniumMeasurementsBetweenForcedReassociates) {
                    log.trace("signalLevelBugWorkaround() signal level not sufficient, "
                            + "but we give the last reconnect a chance to get better.");
                    return;
                }
                lastForcedReconnectMeasurement = currentMeasurement;
                msg = "tooLow:" + signalLevel;
            } else {
                // A level of 0 skips both waiting rules and reassociates on this measurement.
                msg = "noSignal";
                log.trace("noSignal");
            }
            this.signalLevelMonitorErrorCounter++;
            log.trace("signalLevelBugWorkaround() reassociate because of signal level is not sufficient");
            try {
                if (this.controlInterface != null) {
                    // Set before reassociate so the disconnect that reassociate causes is ignored
                    // by wpaSupplicantEvent.
                    forcedReassociatePending = true;
                    wifiChannel.fireCommunicationInformation("REASSOCIATE:signalLevel:"
                            + msg);
                    this.controlInterface.reassociate();
                } else {
                    log.warn("signalLevelBugWorkaround() cannot reassociate, no control interface");
                }
            } finally {
                // Runs even when reassociate throws or no control interface exists, so every
                // forced attempt is followed by a wait for the signal.
                try {
                    log.trace("waitForSignalLevelTimeAfterForcedReassociate2:"
                            + waitForSignalLevelTimeAfterForcedReassociate);
                    // Any nonzero level within the timeout, by default 10000 ms, counts as success
                    // and resets the failure count.
                    waitForSignalLevel(waitForSignalLevelTimeAfterForcedReassociate);
                    this.signalLevelMonitorErrorCounter = 0;
                } catch (ActiveWaitCancelException ex) {
                    // The cancel is turned into an IOException carrying only the exception's class
                    // name.
                    throw new IOException(ex.getClass().getName());
                } catch (ActiveWaitTimeoutException ex) {
                    // With the default of 3, the 3rd, 6th, 9th consecutive timeout queues a
                    // restart; the timeouts in between only log.
                    if (this.signalLevelMonitorErrorCounter % this.signalLevelMonitorDisconnectAfter == 0) {
                        log.trace("signalLevelBugWorkaround() reconenct, signal level after reassociate still 0");
                        // The restart is skipped when power management does not report the WIFI
                        // module state.
                        if (powerManagement.isModuleState("WIFI")) {
                            ChannelWorkaround runner = new AbstractChannelWorkaround(wifiChannel) {
                                public void run() {
                                    restartSupplicant();
                                }
                            };
                            wifiChannel.getCommunicationManager().executeWorkaround(runner);
                        } else {
                            log.warn("signalLevelBugWorkaround() prevented to restart the wpasupplicant cause WIFI card is ejected");
                        }
                    } else {
                        log.trace("signalLevelBugWorkaround() reconnet later");
                    }
                }
            }
        }
        log.trace("signalLevelBugWorkaround() - done");
    }

    /**
     * Waits a given timeout for a signal level.
     *
     * @param timeout
     * @throws ActiveWaitTimeoutException
     * @throws ActiveWaitCancelException
     */
    protected void waitForSignalLevel(int timeout) throws ActiveWaitTimeoutException,
        ActiveWaitCancelException {
        log.trace("waitForSignalLevel()");
        SignalLevelWait wait = new SignalLevelWait(this);
        // An interruption is logged and the method returns normally, so the caller treats it like
        // a signal that came back.
        try {
            wait.activeWait(timeout);
        } catch (InterruptedException ex) {
            log.error("waitForSignalLevel() runs into",ex);
        }
        log.trace("waitForSignalLevel() - done");
    }

    /**
     * Active wait that is finished as soon as a fresh reading gives a nonzero signal level; read
     * failures count as not finished, so the wait runs on until its timeout.
     */
    static class SignalLevelWait extends AbstractActiveWait {

        private final WififChannelErrorHandler  errorHandler;

        SignalLevelWait(WififChannelErrorHandler handler) {
            this.errorHandler = handler;
        }

        protected boolean isFinished() {
            try {
                int signalLevel = errorHandler.getSignalLevel();
                return signalLevel != 0;
            } catch (IOException ex) {
                return false;
            }
        }

    }

    /**
     * Timer task for interval based workarounds for wifi devices.
     *
     */
    static class WifiMonitor extends TimerTask {

        /**
         * Held so the timer thread can call back into the handler's synchronized measurement
         * method.
         */
        private final WififChannelErrorHandler  errorHandler;

        WifiMonitor(WififChannelErrorHandler handler) {
            this.errorHandler = handler;
        }

        /**
         * Checks the signal level and reconencts the wpa-supplicant if needed.
         *
         * {@inheritDoc}
         */
        public void run() {
            log.trace("WifiMonitor");
            // Exceptions are caught here because an exception leaving a TimerTask ends the shared
            // Timer thread and with it both monitors.
            try {
                errorHandler.signalLevelBugWorkaround();
            } catch (Exception ex) {
                log.error("runs during monitor signal level into", ex);
            }
            log.trace("WifiMonitor - done");
        }

    }

    /**
     * Timer task for monitoring the signal level for broadcasts.
     */
    static class WifiSignalLevelMonitor extends TimerTask {

        private final WififChannelErrorHandler  errorHandler;

        WifiSignalLevelMonitor(WififChannelErrorHandler handler) {
            this.errorHandler = handler;
        }

        /**
         * Checks whether the wifi network is in range and broadcasts the result.
         *
         * {@inheritDoc}
         */
        public void run() {
            log.trace("WifiSignalLevelMonitor");
            // As in WifiMonitor, catching here keeps one failed range check from stopping the
            // shared Timer.
            try {
                errorHandler.checkWifiInRange();
            } catch (Exception ex) {
                log.error("checkWifiInRange() runs during monitor signal level into", ex);
            }
            log.trace("WifiSignalLevelMonitor - done");
        }

    }
}
