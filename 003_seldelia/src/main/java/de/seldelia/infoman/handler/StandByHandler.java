/*
 * Puts the device into standby when a configured blackboard boolean reaches its trigger value, and
 * restores it after wakeup. configure reads the properties, looks up the power and exec services,
 * applies wakeup sources and the RTC alarm, and registers this object as an observer as its last
 * step. blackboardItemChanged then starts a daemon thread that runs run(): it sends a sleep state
 * event, stops the event queue and modules, disables the watchdog, sleeps through setSleepMode,
 * then turns watchdog, power rails, modules and queue back on and queues a keep alive. Two
 * volatile flags, standByInProgress and rtcWakeUpComCheckModeInProgress, are checked before a new
 * thread is started.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.MifareAdapter;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.PowerManagementModeControl;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm2.channel.gprs.GPSEnableException;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler which is responsible for enabling standby mode if requested.
 */
public class StandByHandler implements BlackboardItemObserver, Runnable {

    private static final Log log = LogFactory.getLog(StandByHandler.class);
    /**
     * Property whose values are wakeup source entries; each entry holds a source name and a state
     * separated by whitespace, applied in configure.
     */
    private static final String WAKEUP_CONFIG_KEY = "powermanagement.standby.wakeupSignals";
    /** match config key with blackboard item */
    private static final String BLACKBOARD_ITEM_CONFIG_KEY = "powermanagement.standby";

    /**
     * Keys for the three flags that choose which power rails setConfiguredModules switches off
     * before sleep and back on after it.
     */
    private static final String POWER_SUPPLY_5V_CONFIG_KEY = "powermanagement.standby." + "5V";
    private static final String POWER_SUPPLY_GSM_CONFIG_KEY = "powermanagement.standby." + "gsm";
    private static final String POWER_SUPPLY_IO_CONFIG_KEY = "powermanagement.standby." + "io";
    /**
     * RTC alarm time and mode, defaulting to "0:00" and "none"; with mode "none" run never calls
     * setRTCWakup.
     */
    private static final String RTC_ALARM_TIME = "powermanagement.standby.wakeupRTC.time";
    private static final String RTC_ALARM_MODE = "powermanagement.standby.wakeupRTC.mode";

    /** match network module with communication manager */
    private static final String NETWORK_DEV_CONFIG_KEY = "network.dev";

    /** unitId of sleep state event */
    private static final String UNITID_CONFIG_KEY = "powermanagement.standby."
            + "unitId";

    /** statemodel is of sleep state event */
    private static final String STATEMODEL_CONFIG_KEY = "powermanagement.standby."
            + "stateModel";

    /** state id of sleep state */
    private static final String STATE_CONFIG_KEY = "powermanagement.standby."
            + "sleepingStateId";
    /** location of wakeup source alias resource */
    private static final String WAKEUP_ALIAS_RES = "wakeupsource.properties";
    /** standard time for wait condition */
    protected static final int DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME = 300000;
    /** manager for communication modules */
    private CommunicationManagerControl communicationManager;
    private ExecService execService;
    /** power management access */
    private PowerManagement powerManagement;
    /** power management access for setting wakeup sources */
    private PowerManagementModeControl modeControl;
    /**
     * Name of the observed blackboard boolean, stored without its leading "!".
     */
    private String blackboardItem;
    private String rtcAlarmMode;
    private String rtcAlarmTime;
    /**
     * Interval passed with mode "interval" to the RTC when the sleep state event could not be
     * sent.
     */
    private String rtcWakeupCommunicationCheckIntervalTime;
    private boolean disablePowerSupply5V;
    private boolean disablePowerSupplyGSM;
    private boolean disablePowerSupplyIO;

    /**
     * Read from "infoman.geo" only when the GSM rail is disabled; otherwise it stays false and no
     * GPS reinit is signalled after wakeup.
     */
    private boolean geoEnabled;

    /**
     * True when the item name started with "!", which makes FALSE rather than TRUE the standby
     * trigger.
     */
    private boolean negated;

    /** send rtc mode event */
    private volatile boolean rtcWakeUpComCheckMode = true;
    /**
     * True while the coming sleep uses the interval RTC wakeup for a communication check; it is
     * set in run and cleared on every exit path.
     */
    private volatile boolean rtcWakeUpComCheckModeInProgress;

    /** we are in standby process */
    private volatile boolean standByInProgress;

    /**
     * Wait time passed to the event queue when sending the check mode message after a check mode
     * wakeup.
     */
    private int rtcWakeupCommunicationCheckDuration = DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME;
    /** max. time to wait for successful event transmission */
    private int standByEventTransmissonWaitTime = DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME;
    /** thread counter */
    private int threadCounter;
    /** sleep event: state */
    private long stateId;
    /** sleep event: statemodel */
    private long stateModelId;

    /** sleep event: unit */
    private long unitId;

    /**
     * The item argument is not used, since only one item is registered; the value is cast to
     * Boolean, so a non-Boolean value throws ClassCastException, while null counts as "not
     * necessary".
     */
    public void blackboardItemChanged(String item, Object value) {

        if (!isStandByNecessary((Boolean) value)) {
            log.trace("switch to standby not necessary");
            return;
        }

        // Thread abstarten oder schon einer in der Warteschlange gestartet -> Nichts tun!
        if (isRtcWakeUpComCheckModeInProgress() ||
                isStandByInProgress()) {
            // A running standby thread already handles the request, so this notification is
            // dropped instead of starting a second sleep sequence.
            log.warn("StandByThread Already running: isRtcWakeUpComCheckModeInProgress:" + isRtcWakeUpComCheckModeInProgress() +
                    "isStandByInProgress:" + isStandByInProgress() + "eventQueStoped: " + Main.eventQueue.isStoped() +
                    "Skip StandBy");
            return;
        }

        // The thread is named with the current counter, for example "StandbyThread-0" on the first
        // start, and the counter is raised afterwards; the flags it checks above are set only
        // inside run.
        final Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "StandbyThread-"
                + threadCounter);
        threadCounter++;
        // Daemon so this thread alone never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Without the standby key the method returns before registering as observer, so no standby
     * thread can ever be started and the other fields stay unset.
     */
    public void configure(Properties properties) throws Exception {
        if (!properties.containsKey(BLACKBOARD_ITEM_CONFIG_KEY)) {
            log.trace("standby not configured");
            return;
        }

        blackboardItem = properties.getProperty(BLACKBOARD_ITEM_CONFIG_KEY);
        // For example "!ignition" sets negated to true and leaves "ignition" as the item name.
        setNegated(blackboardItem.startsWith("!"));
        if (isNegated()) {
            blackboardItem = blackboardItem.substring(1);
        }

        disablePowerSupply5V = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_5V_CONFIG_KEY));
        disablePowerSupplyGSM = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_GSM_CONFIG_KEY));
        disablePowerSupplyIO = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_IO_CONFIG_KEY));

        if (disablePowerSupplyGSM) {
            // Only if GEO is enabled we must disable within standby.
            geoEnabled = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.geo"));
        }

        communicationManager = InfomanMain.getCommunicationManager();
        // Long.parseLong throws NumberFormatException if the state or state model key is missing
        // or not numeric, which aborts configure before registration.
        setStateId(Long.parseLong(properties.getProperty(STATE_CONFIG_KEY)));
        setStateModelId(Long.parseLong(properties.getProperty(STATEMODEL_CONFIG_KEY)));
        setUnitId(ConfigParserUtil.getUnitId(properties, properties.getProperty(UNITID_CONFIG_KEY)));

        powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl(
                "infoman.service.power");

        modeControl = powerManagement.getPowerManagementModeControl();
        execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
                "infoman.service.exec");

        // Set of source names the hardware supports; configured names are checked against it after
        // alias lookup.
        final Set wakeupSources = modeControl.getWakeupSources();
        final Properties wakeupAliases = getWakeupAliases();
        final String[] values = ConfigParserUtil.getStringArray(properties,
                WAKEUP_CONFIG_KEY);

        // configure wakeup signals
        for (int i = 0; i < values.length; i++) {
            // StringTokenizer splits on whitespace, so an entry "key1 high" yields source "key1"
            // and state "high".
            final StringTokenizer tokenizer = new StringTokenizer(values[i]);

            // An empty entry logs an error and stops the loop, so entries after it are not
            // applied.
            if (!tokenizer.hasMoreTokens()) {
                if (log.isErrorEnabled()) {
                    log.error("configuration error '" + values[i] + "'");
                }
                break;
            }

            String wakeupSource = (String) tokenizer.nextToken();
            // An alias found in wakeupsource.properties replaces the name; an unknown name is kept
            // as written.
            wakeupSource = wakeupAliases.getProperty(wakeupSource, wakeupSource);

            // An unsupported source also breaks the loop, while a missing state only logs and
            // continues with the next entry.
            if (wakeupSources.contains(wakeupSource)) {
                if (tokenizer.hasMoreTokens()) {
                    final String state = (String) tokenizer.nextToken();
                    try {
                        modeControl.setWakeupSource(wakeupSource, state);
                    } catch (Exception e) {
                        log.error("runs during setup wakeup source into", e);
                    }
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("missing parameter in " + WAKEUP_CONFIG_KEY + i);
                    }
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error("unkown wakeupsource '" + wakeupSource + "'");
                }
                break;
            }
        }

        // The property default is the string form of 300000; trimToEmpty guards against
        // surrounding whitespace in the value.
        standByEventTransmissonWaitTime = ConfigParserUtil.parseInteger(
                StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.eventTransmissionWaitTime",
                        String.valueOf(DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME))));

        rtcAlarmMode = StringUtils.trimToEmpty(properties.getProperty(RTC_ALARM_MODE, "none"));
        rtcAlarmTime = StringUtils.trimToEmpty(properties.getProperty(RTC_ALARM_TIME, "0:00"));


        // Clears any interval alarm left from earlier check mode before the configured alarm is
        // written.
        resetRTCWakupIntervall();
        modeControl.setRTCWakeup(rtcAlarmMode, rtcAlarmTime);
        rtcWakeUpComCheckMode = ConfigParserUtil.parseBoolean(StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.isEnabled")));
        rtcWakeupCommunicationCheckIntervalTime = StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.wakeupInterval", "0:00"));
        rtcWakeupCommunicationCheckDuration = ConfigParserUtil.parseInteger(StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.eventSendDuration",
                String.valueOf(DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME))));

        // Registered last so that a notification can only arrive once every field used by run has
        // been set.
        Main.blackboard.addObserver(this, blackboardItem);
    }


    /**
     * Disables hardware watchdog
     * @exception PowerManagementException
     */
    public void disableHardwareWatchdog() throws PowerManagementException {
        log.trace("disableHardwareWatchdog()");
        // The software watchdog task is turned off first; if the hardware watchdog cannot be
        // disabled, both are turned back on and the exception is rethrown so run aborts the sleep.
        InfomanMain.watchdogTimerTask.setEnabled(false);
        try {
            powerManagement.setWatchdog(false);
        } catch (PowerManagementException e) {
            log.fatal("runs during shutdown into", e);
            try {
                powerManagement.setWatchdog(true);
            } catch (PowerManagementException e1) {
                log.fatal("infoman hangup RIP (cannot enabled watchdog)", e1);
            } finally {
                InfomanMain.watchdogTimerTask.setEnabled(true);
            }
            throw e;
        }
    }

    public void enableWatchdog() {
        // Mirrors disableHardwareWatchdog; a failing hardware call is only logged here because the
        // device is already awake.
        InfomanMain.watchdogTimerTask.setEnabled(true);
        try {
            powerManagement.setWatchdog(true);
        } catch (PowerManagementException e) {
            log.error("enableWatchdog() runs into", e);
        }
        // The last run of the software watchdog is stamped with the current time, and
        // skipEventLastSendTryTest is called on it before that stamp.
        InfomanMain.swWatchdogTask.skipEventLastSendTryTest();
        InfomanMain.swWatchdogTask.setLastRun(System.currentTimeMillis());
    }

    public long getStateId() {
        return stateId;
    }

    public long getStateModelId() {
        return stateModelId;
    }

    public long getUnitId() {
        return unitId;
    }

    public boolean isNegated() {
        return negated;
    }

    public boolean isRtcWakeUpComCheckMode() {
        return rtcWakeUpComCheckMode;
    }

    public boolean isRtcWakeUpComCheckModeInProgress() {
        return rtcWakeUpComCheckModeInProgress;
    }

    public boolean isStandByInProgress() {
        return standByInProgress;
    }

    public boolean isStandByNecessary(final Boolean value) {
        // With negated false only TRUE triggers standby, with negated true only FALSE; null gives
        // false in both cases.
        return negated && Boolean.FALSE.equals(value) || !negated
                && Boolean.TRUE.equals(value);
    }

    /**
     * Deactivation RTC Wakupintervall
     */
    public void resetRTCWakupIntervall() {
        log.trace("resetRTCWakupIntervall");
        try {
            // Mode "none" with time "00:00" turns the RTC wakeup off; failures are only logged.
            modeControl.setRTCWakeup("none", "00:00");
        } catch (PowerManagementException e) {
            log.error("setRTCWakupe runs into", e);
        }
    }

    /**
     * Performs the standby procedure in its own thread.
     */
    public void run() {

        log.info("begin enable standby procedure");
        // Set at once so that blackboardItemChanged skips further triggers while this thread runs.
        setStandByInProgress(true);

        boolean sleepStatusEventSuccessfulSent = false;

        // The configured RTC alarm is rewritten before each sleep, because a check mode run
        // replaces it with an interval alarm.
        if (!"none".equals(rtcAlarmMode)) {
            setRTCWakup();
        }

        // The blackboard is read again because the condition may have changed between the
        // notification and the start of this thread.
        if (isStandByNecessary((Boolean) Main.blackboard.get(blackboardItem))) {
            // Blocks on the event queue for up to standByEventTransmissonWaitTime and returns
            // false if the queue throws IOException.
            sleepStatusEventSuccessfulSent = sendStateEvent();

            // transmission error resolved ? skip sleep
            if (!sleepStatusEventSuccessfulSent) {
                // The state event failed but standby is still wanted: with check mode enabled the
                // RTC is switched to interval wakeup, so the device wakes periodically to retry
                // communication.
                if (isStandByNecessary((Boolean) Main.blackboard.get(blackboardItem))) {

                    // Setzen von RtcWakeUpComCheckMode, wenn konfiguriert und
                    // Standby also dauerhaft verhindert
                    try {
                        if (isRtcWakeUpComCheckMode()) {
                            log.info("setting up rtcCommunicationcheckMode");
                            setRtcWakeUpComCheckModeInProgress(true);
                            modeControl.setRTCWakeup("interval",
                                    rtcWakeupCommunicationCheckIntervalTime);
                        }
                    } catch (Exception e) {
                        log.error("setting RTC runs into", e);
                        setRtcWakeUpComCheckModeInProgress(false);
                    }
                } else {
                    log.info("standby condition gone, skip standby");
                    // Early exit before anything was shut down, so only a keep alive and the flag
                    // reset are needed.
                    sendKeepAlive();
                    rtcWakeUpComCheckModeInProgress = false;
                    standByInProgress = false;
                    return;
                }
            } else {
                // A successful state event means a normal sleep without check mode.
                setRtcWakeUpComCheckModeInProgress(false);
            }

            // The queue is stopped and joined and then switched to persistence mode before modules
            // go down.
            Main.eventQueue.stopJoin();
            Main.eventQueue.setPersistenceMode();

            // Stops communication and, where needed, the mifare adapter, and switches off the
            // configured power rails.
            shutdownAllModulesForStandBy();

            try {
                disableHardwareWatchdog();
            } catch (PowerManagementException e1) {
                log.error("runs during switch to standby into", e1);
                // Undoes the shutdown in the same way as after wakeup: rails on, modules
                // restarted, queue started, keep alive queued.
                setConfiguredModules(true);
                startUpAllModulesAfterWakeup();
                Main.eventQueue.start();
                sendKeepAlive();
                setRtcWakeUpComCheckModeInProgress(false);
                setStandByInProgress(false);
                return;
            }

            try {
                long sleepDuration = System.currentTimeMillis();
                // setSleepMode blocks until the device wakes; the elapsed wall time around it is
                // logged as the sleep duration.
                modeControl.setSleepMode(0);
                sleepDuration = System.currentTimeMillis() - sleepDuration;

                if (log.isInfoEnabled()) {
                    log.info("======================= Wakeup after sleep: "
                            + sleepDuration + " ms");
                }

                // After wakeup the watchdog comes back first, then the power rails, then the RTC
                // alarm is reset, and the modules are started last.
                enableWatchdog();
                setConfiguredModules(true);

                log.trace("reset rtc alarm");
                modeControl.resetRTCAlarm();
                log.trace("reset rtc alarm after");
                startUpAllModulesAfterWakeup();
            } catch (PowerManagementException e) {
                log.error("runs during switch into sleep mode into", e);

                enableWatchdog();
                setConfiguredModules(true);
                startUpAllModulesAfterWakeup();

                // A failed switch into sleep is reported as a level 5 message event after the
                // modules were restarted.
                final Properties msg = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                        5,
                        new String[]{"StandbyErr",
                                "duringSwitchToSleepMode", e.getClass().getName(),
                                e.getMessage()});
                Main.eventQueue.add(msg);
            } finally {
                // Runs whether the sleep succeeded or failed, so the queue is always restarted and
                // a keep alive is always queued here.
                Main.eventQueue.start();
                sendKeepAlive();
            }

            // After a check mode wakeup the interval alarm is removed and the configured alarm, if
            // any, is restored.
            if (isRtcWakeUpComCheckModeInProgress()) {
                log.trace("wakeup in rtcComCheckMode");
                resetRTCWakupIntervall();
                if (!"none".equals(rtcAlarmMode)) {
                    setRTCWakup();
                }
            }

            // If the condition is gone both flags are cleared and nothing is sent; otherwise a
            // check mode wakeup first reports itself.
            if (!isStandByNecessary((Boolean) Main.blackboard.get(blackboardItem))) {

                setRtcWakeUpComCheckModeInProgress(false);
                setStandByInProgress(false);
                log.info("standby thread finished");
                return;
            }
            if (isRtcWakeUpComCheckModeInProgress()) {
                // The message carries the thread counter and the current queue size, for example
                // "rtcWakeupCheckmode:run=3:eqSize=12".
                sendRTCModeScanManEvent("rtcWakeupCheckmode:run=" + threadCounter + ":eqSize=" + Main.eventQueue.size());
            }
            setRtcWakeUpComCheckModeInProgress(false);
            setStandByInProgress(false);
            log.info("standby thread finished");
            return;
        } else {
            log.info("standby condition gone, skip standby");
            sendKeepAlive();
            rtcWakeUpComCheckModeInProgress = false;
            standByInProgress = false;
            return;
        }
    }

    /**
     * sends a keep alive event.
     */
    public void sendKeepAlive() {
        // The keep alive carries only this unit id and the reason "standbyWakeup".
        final Properties event = WwtEventBuilder.getSharedInstance().createKeepAliveEvent(new long[]{unitId}, "standbyWakeup");
        Main.eventQueue.add(event);
    }

    /**
     * Send Message in case of not sucessfull rtcCommunicationCheck
     *
     * @param message Message-Text
     * @return true if send was successful
     */
    public boolean sendRTCModeScanManEvent(String message) {
        // Uses the same level 5 message event as the sleep error report, with the given text as
        // its only field.
        final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{message});

        log.trace("sendRTCModeScanManEvent() wait for event transmission");

        try {
            // Returns false only when the queue throws IOException within
            // rtcWakeupCommunicationCheckDuration.
            Main.eventQueue.add(event, this.rtcWakeupCommunicationCheckDuration);
        } catch (IOException e) {
            log.error("sendRTCModeScanManEvent runs into", e);
            return false;
        }
        log.trace("sendRTCModeScanManEvent() event send");
        return true;
    }

    /**
     * Send Message in case of not sucessfull statusEvent
     *
     * @return true if send was sucessful
     */
    public boolean sendStateEvent() {
        // this the minimum data to identify the device and the sleep
        // state
        final Properties event = WwtEventBuilder.getSharedInstance().createStateEvent(
                unitId, System.currentTimeMillis(), stateModelId, stateId,
                "standby");

        log.trace("sendStateEvent() wait for standby event transmission");

        try {
            // just demand to send the standby event in the timeframe
            // given
            Main.eventQueue.add(event, standByEventTransmissonWaitTime);
        } catch (IOException e) {
            log.error("sendStateEvent send standby event runs into", e);
            return false;
        }

        log.trace("sendStateEvent() standby event send");
        return true;
    }

    public void setConfiguredModules(boolean enabled) {
        // Each rail is switched on its own; a failure is logged and the remaining rails are still
        // attempted, so the method never throws.
        if (disablePowerSupply5V) {
            try {
                powerManagement.setModuleState("PWR_5V_ON_nOFF",
                        enabled);
            } catch (PowerManagementException e) {
                log.error("runs into", e);
            }
        }
        if (disablePowerSupplyGSM) {
            try {
                powerManagement.setModuleState("PWR_GSM",
                        enabled);
            } catch (PowerManagementException e) {
                log.error("runs into", e);
            }
        }
        if (disablePowerSupplyIO) {
            try {
                powerManagement.setModuleState(
                        "PWR_IO_ENA", enabled);
            } catch (PowerManagementException e) {
                log.error("runs into", e);
            }
        }
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public void setRTCWakup() {
        log.trace("setRTCWakup");
        try {
            modeControl.setRTCWakeup(rtcAlarmMode, rtcAlarmTime);
        } catch (PowerManagementException e) {
            log.error("setRTCWakupe runs into", e);
        }
    }

    public void setRtcWakeUpComCheckMode(boolean rtcWakeUpComCheckMode) {
        this.rtcWakeUpComCheckMode = rtcWakeUpComCheckMode;
    }

    public void setRtcWakeUpComCheckModeInProgress(boolean rtcWakeUpComCheckModeInProgress) {
        this.rtcWakeUpComCheckModeInProgress = rtcWakeUpComCheckModeInProgress;
    }

    public void setStandByInProgress(boolean standByInProgress) {
        this.standByInProgress = standByInProgress;
    }

    public void setStateId(long stateId) {
        this.stateId = stateId;
    }

    public void setStateModelId(long stateModelId) {
        this.stateModelId = stateModelId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    /**
     * Reads wakeup souce aliases as defined in
     * {@link #WAKEUP_ALIAS_RES wakeupsource.properties} from classpath.
     *
     * @return aliases for wakeup sources
     * @throws IOException
     *             when wakeupsource.properties could not read
     */
    protected Properties getWakeupAliases() throws IOException {
        final Properties wakeupAliases = new Properties();
        // The resource name has no leading slash, so it is resolved relative to this class's
        // package; a missing resource makes configure fail with IOException.
        final InputStream in = this.getClass().getResourceAsStream(WAKEUP_ALIAS_RES);
        if (in == null) {
            throw new IOException("wakeupsource alias resource not found");
        }

        wakeupAliases.load(in);
        return wakeupAliases;
    }

    /**
     * Order: communication stops first, then the mifare adapter if it cannot stay in standby, and
     * the power rails are switched off last.
     */
    private void shutdownAllModulesForStandBy() {
        // enable standby mode for all services which support this
        // mode
        communicationManager.stop();

        final MifareAdapter mifareAdapter = (MifareAdapter) Main.blackboard
                .get("mifareAdapter");

        // stop the mifare adapter if it does not support standby
        if (mifareAdapter != null && !mifareAdapter.isStandbySupported()) {
            mifareAdapter.stop();
        }

        setConfiguredModules(false);
    }

    private void startUpAllModulesAfterWakeup() {
        // we simply reinit all services at the moment which does not support standby API
        final MifareAdapter mifareAdapter = (MifareAdapter) Main.blackboard
                .get("mifareAdapter");

        // With GEO enabled, a GPSEnableException is reported to the sender as a communication
        // problem so the GPS channel is reinitialised.
        if (geoEnabled) {
            // Signal GPSChannel that reinit is necessary.
            communicationManager.getSender().reportCommunicationProblem(
                    new GPSEnableException());
        }

        // wakeupAfterStandby is called before start, matching the stop done in
        // shutdownAllModulesForStandBy.
        communicationManager.wakeupAfterStandby();
        communicationManager.start();

        // reinit the mifare adapter if it does not support standby
        if (mifareAdapter != null && !mifareAdapter.isStandbySupported()) {
            log.trace("standby mifare reinit before");

            try {
                // Errors during mifare reinit are only logged, so the rest of the wakeup sequence
                // continues.
                mifareAdapter.reinit(false);
            } catch (Exception e) {
                log.error("runs during mifare reinit into", e);
            }
            log.trace("standby mifare reinit after");
        }
    }
}
