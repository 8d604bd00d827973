package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.mifare.MifareAdapter;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.PowerManagementModeControl;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSEnableException;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This class controls the Standby procedure. When the configured standby rules
 * fire, a standby thread is started that puts the infoman into standby mode.
 */
public class StandByHandler extends AbstractHandler implements Runnable, RuleListener
{
    //-- private static const
    private static final String WAKEUP_CONFIG_KEY = "powermanagement.standby.wakeupSignals";
    private static final String BLACKBOARD_ITEM_CONFIG_KEY = "powermanagement.standby";
    private static final String POWER_SUPPLY_5V_CONFIG_KEY = "powermanagement.standby.5V";
    private static final String POWER_SUPPLY_GSM_CONFIG_KEY = "powermanagement.standby.gsm";
    private static final String POWER_SUPPLY_IO_CONFIG_KEY = "powermanagement.standby.io";
    private static final String GSM_MODULE_CONFIG_KEY = "powermanagement.standby.switchOffgsmModule";
    private static final String RTC_ALARM_TIME = "powermanagement.standby.wakeupRTC.time";
    private static final String RTC_ALARM_MODE = "powermanagement.standby.wakeupRTC.mode";
    private static final String UNITID_CONFIG_KEY = "powermanagement.standby.unitId";
    private static final String STATEMODEL_CONFIG_KEY = "powermanagement.standby.stateModel";
    private static final String STATEMODEL_POSITION_ENABLED_CONFIG_KEY = "powermanagement.standby.addPositionEnabled";
    private static final String STATE_CONFIG_KEY = "powermanagement.standby.sleepingStateId";
    // the resource that contain the wakeup aliases
    private static final String WAKEUP_ALIAS_RES = "wakeupsource.properties";
    /**
     * 1000 * 60 * 5 = 300,000 ms, which is five minutes. This is the default for both the standby
     * event wait and the communication check duration.
     */
    protected static final int DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME = 1000 * 60 * 5; // in milli seconds
    /** Property key for geting notification if standby is enabled/disabled */
    protected static final String STANDBY_BLACKBOARD_ITEM_KEY = "powermanagement.standby.blackboardItem";
    //-- logger for that class
    private static final Log log = LogFactory.getLog(StandByHandler.class);
    // the shared communication manager
    private CommunicationManagerControl communicationManager;
    /** CommunicationManager options, for sleeping */
    private Map commMangerOptions;
    /** abstraction of the power controller */
    private PowerManagement powerManagement;
    /** control interface for the power management */
    private PowerManagementModeControl modeControl;
    /**  RTC alarm mode, default none */
    private String rtcAlarmMode;
    /**  time until an RTC action occure, default 0:00 */
    private String rtcAlarmTime;
    /** The call intervall time in standby for detecting communication possibility */
    private String rtcWakeupCommunicationCheckIntervalTime;
    /** notify the fact that we are in standby (true = standby, false = wm runs) */
    private String standbyBlackboardItem;
    /** enable add a position by wakeup with gps device  */
    private boolean addPositionEnabled;
    /** disable the gsm module in sleep mode */
    private boolean disableGSMModule;
    /** disable power for the 5v line */
    private boolean disablePowerSupply5V;
    /** disable power for the gsm modul, ( GPS receiver ) */
    private boolean disablePowerSupplyGSM;
    /** disable power for the IO hardware */
    private boolean disablePowerSupplyIO;
    /** notify if this device supports an gps receiver */
    private boolean geoEnabled;
    /** flag indicating if the channel manager is in power saving mode */
    private boolean gsmPowerSaving;
    /**
     * This is only read and written through its accessors here.
     */
    private boolean negated;
    /**  enables the RTC communication check wakeup */
    private volatile boolean rtcWakeUpComCheckMode = true;
    /**  what is in progress */
    private volatile boolean rtcWakeUpComCheckModeInProgress;
    /**
     * These are volatile because ruleFired reads them on the rule thread while the standby thread
     * sets them.
     */
    private volatile boolean standByInProgress;
    /** wait time for an event transmission in the RTC communication check mode */
    private int rtcWakeupCommunicationCheckDuration = DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME;
    /** wait time for the standby state event transmission */
    private int standByEventTransmissonWaitTime = DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME;
    /**
     * This counter is only used to give each standby thread a distinct name.
     */
    private int threadCounter;
    /** unit id, sent in keep alive, should be device ( feature dependend ) */
    private long unitId;
    // state id used by standby features
    private long stateId;
    // statemodel that should be used for state events
    private long stateModelId;

    /*StandBy constructor */
    public StandByHandler() {
    }

    /**
     * configure this handler, prepare dependencies for run operation.
     *
     * @param properties the processed configuration
     * @throws Exception if configuration loading fails
     */
    public void configure(Properties properties) throws Exception
    {
        // build CommunicationManagerMap
        disablePowerSupply5V = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_5V_CONFIG_KEY));
        disablePowerSupplyGSM =
            ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_GSM_CONFIG_KEY));
        disablePowerSupplyIO = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_IO_CONFIG_KEY));

        disableGSMModule = ConfigParserUtil.parseBoolean(properties.getProperty(GSM_MODULE_CONFIG_KEY));
        gsmPowerSaving = ConfigParserUtil.parseBoolean(properties.getProperty("powermanagement.standby.gsmPowerSaving"));
        
        // geoEnabled is read only when the GSM supply is cut. Otherwise it stays false and no GPS
        // error is reported on wakeup.
        if (disablePowerSupplyGSM) {
            geoEnabled = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.geo"));
        }

        // no need to put a setting in the map if not necessary
        if (!disableGSMModule) {
            // The options are only built when the GSM module stays on. Otherwise commMangerOptions
            // stays null, and null is passed to the communication manager on stop, standby and
            // wakeup.
            Map channelOptions = new HashMap();
            channelOptions.put("ignoreHardwareDisable", Boolean.TRUE);
            if (gsmPowerSaving) {
                channelOptions.put("powerSaving", Boolean.TRUE);
            }
            
            commMangerOptions = new HashMap();
            commMangerOptions.put("gprs", channelOptions);
        }

        communicationManager = InfomanMain.getCommunicationManager();

        // Long.parseLong throws NumberFormatException when the key is missing or not a number, so
        // these keys are required.
        setStateId(Long.parseLong(properties.getProperty(STATE_CONFIG_KEY)));
        setStateModelId(Long.parseLong(properties.getProperty(STATEMODEL_CONFIG_KEY)));
        setUnitId(ConfigParserUtil.getUnitId(properties, properties.getProperty(UNITID_CONFIG_KEY)));
        setAddPositionEnabled(ConfigParserUtil.parseBoolean(properties.getProperty(STATEMODEL_POSITION_ENABLED_CONFIG_KEY)));

        powerManagement =
            (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
        modeControl = powerManagement.getPowerManagementModeControl();

        Set wakeupSources = modeControl.getWakeupSources();
        Properties wakeupAliases = getWakeupAliases();

        // init wakeup signal on correct level
        String[] values = ConfigParserUtil.getStringArray(properties, WAKEUP_CONFIG_KEY);
        // Each value has the form "source state", and further tokens are ignored. An empty value,
        // an unknown source or a missing state aborts configuration.
        for (int i = 0; i < values.length; i++) {
            StringTokenizer tokenizer = new StringTokenizer(values[i]);
            if (!tokenizer.hasMoreTokens()) {
                throw new Exception("configuration error '"+values[i]+"'");
            }

            String wakeupSource = tokenizer.nextToken();
            // extract alias, if its not alias the keep the origin source
            wakeupSource = wakeupAliases.getProperty(wakeupSource, wakeupSource);
            if (!wakeupSources.contains(wakeupSource)) {
                throw new Exception("unkown wakeupsource '"+wakeupSource+"'");
            }

            if (!tokenizer.hasMoreTokens()) {
                throw new Exception("missing parameter in "+WAKEUP_CONFIG_KEY+'.'+i);
            }

            String state = tokenizer.nextToken();
            modeControl.setWakeupSource(wakeupSource, state);
        }

        // This defaults to 300,000 ms when the key is absent.
        standByEventTransmissonWaitTime =ConfigParserUtil.parseInteger(
            StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.eventTransmissionWaitTime",
            String.valueOf(DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME))));

        rtcAlarmMode = StringUtils.trimToEmpty(properties.getProperty(RTC_ALARM_MODE, "none"));
        rtcAlarmTime = StringUtils.trimToEmpty(properties.getProperty(RTC_ALARM_TIME, "0:00"));
        // Any RTC wakeup still set is cleared first, then the configured one is armed.
        resetRTCWakupIntervall();
        modeControl.setRTCWakeup(rtcAlarmMode, rtcAlarmTime);
        // configuration regarding the communication check
        rtcWakeUpComCheckMode = ConfigParserUtil.parseBoolean(
            StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.isEnabled")));
        rtcWakeupCommunicationCheckIntervalTime = StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.wakeupInterval", "0:00"));
        rtcWakeupCommunicationCheckDuration = ConfigParserUtil.parseInteger(
            StringUtils.trimToEmpty(properties.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.eventSendDuration",String.valueOf(DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME))));

        if (ConfigParserUtil.isConfigurationAvailable(properties, STANDBY_BLACKBOARD_ITEM_KEY)) {
            standbyBlackboardItem = properties.getProperty(STANDBY_BLACKBOARD_ITEM_KEY);
            // The item starts as FALSE. run sets it to TRUE before sleeping and back to FALSE
            // after wakeup.
            Main.blackboard.put(standbyBlackboardItem, Boolean.FALSE);
        }

        // Rules are registered last, after all state read by ruleFired and run has been set.
        registerSourceRules(properties);
    }

    /**
     * disable the watchdog
     * @throws PowerManagementException in case the disable operation fails
     */
    public void disableHardwareWatchdog() throws PowerManagementException
    {
        log.trace("disableHardwareWatchdog()");
        // if the watchdog deactivation is not possible switch to on
        InfomanMain.watchdogTimerTask.setEnabled(false);
        try {
            powerManagement.setWatchdog(false);
        } catch (PowerManagementException ex) {
            log.fatal("runs during shutdown into", ex);
            try {
               powerManagement.setWatchdog(true);
            } catch (PowerManagementException ex2) {
                log.fatal("infoman hangup RIP (cannot enabled watchdog)", ex2);
            } finally {
                // switch on watchdog again we are alive
                InfomanMain.watchdogTimerTask.setEnabled(true);
            }
            // Endepunkt, its time for leaving the shutdown routine
            throw ex;
        }
    }

    /**
     * Enable the watchdog
     */
    public void enableWatchdog()
    {
        InfomanMain.watchdogTimerTask.setEnabled(true);
        try {
            powerManagement.setWatchdog(true);
        } catch (PowerManagementException ex) {
            log.error("enableWatchdog() runs into", ex);
        }
        // mask of first timer task run
        InfomanMain.swWatchdogTask.skipEventLastSendTryTest();
        InfomanMain.swWatchdogTask.setLastRun(System.currentTimeMillis());
    }

    public long getStateId()
    {
        return stateId;
    }

    public long getStateModelId()
    {
        return stateModelId;
    }

    public long getUnitId()
    {
        return unitId;
    }

    /**
     * @return true if this handler ist enabled by configuration
     */
    public static boolean isEnabled(Properties properties) {
        String[] values = ConfigParserUtil.getStringArray(properties, BLACKBOARD_ITEM_CONFIG_KEY);
        // The handler is enabled as soon as at least one value exists under
        // powermanagement.standby.
        return (values.length > 0);
    }

    public boolean isNegated()
    {
        return negated;
    }

    public boolean isRtcWakeUpComCheckMode()
    {
        return rtcWakeUpComCheckMode;
    }

    public boolean isRtcWakeUpComCheckModeInProgress()
    {
        return rtcWakeUpComCheckModeInProgress;
    }

    public boolean isStandByInProgress()
    {
        return standByInProgress;
    }

    /**
     * check if this statemachine should be run.
     * Currently no other conditions are available.
     *
     * @return true if shutdown rules match
     */
    public boolean isStandByNecessary()
    {
        // ruleFired sets cancelStandby when the rule turns false or debug is on. run checks this
        // at several points so it can abort.
        return !cancelStandby;
    }

    /**
     * disable the RTC
     */
    public void resetRTCWakupIntervall()
    {
        log.trace("resetRTCWakupIntervall");
        try {
            // Errors are logged, not thrown, so configure and run carry on.
            modeControl.setRTCWakeup("none", "00:00");
        } catch (PowerManagementException ex) {
           log.error("setRTCWakupe runs into", ex);
        }
    }

    /**
     * @see RuleListener#ruleFired(Rule, boolean, Map)
     */
    public void ruleFired(Rule rule, boolean result, Map metainfo)
    {
        // A TRUE "debug" item on the blackboard keeps the device awake and cancels any standby
        // already under way.
        Boolean debug = (Boolean)Main.blackboard.get("debug");

        if (result && (debug == null || !debug.booleanValue())) {
            // Wenn er läuft, sollte er nicht erneut gestartet werden!
            if (!isRtcWakeUpComCheckModeInProgress() && !isStandByInProgress()) {
                cancelStandby = false;
                Thread thread =
                    new Thread(
                        DefaultThreadGroup.getSharedInstance(),
                        this,
                        "StandbyThread-" + threadCounter);
                threadCounter++;
                // The thread is a daemon, so it does not keep the JVM alive.
                thread.setDaemon(true);
                thread.start();
            } else {
                log.warn("StandByThread Already running: isRtcWakeUpComCheckModeInProgress:"+
                    isRtcWakeUpComCheckModeInProgress()+"isStandByInProgress:"+isStandByInProgress()+
                    "eventQueStoped: "+ Main.eventQueue.isStoped()+"Skip StandBy");
            }
        } else {
            log.trace("switch to standby not necessary");
            cancelStandby = true;
        }
    }

    /**
     * Shutdown procedure Thread. Setup all neccessary components for this mode.
     */
    public void run()
    {
        log.info("begin enable standby procedure");
        setStandByInProgress(true);
        boolean sleepStatusEventSuccessfulSent = false;

        // The RTC alarm is armed first, so it is set even if the state event fails.
        if (!"none".equals(rtcAlarmMode)) {
        	// setup rtc alarm mode, regardless if we send the state event
        	setRTCWakup();
        }
        
        if (isStandByNecessary())
        {
        	// This blocks for up to standByEventTransmissonWaitTime, and the rule may turn false
        	// in the meantime.
        	sleepStatusEventSuccessfulSent = sendStateEvent();

            if (!sleepStatusEventSuccessfulSent) {
                // recheck if standby procedure still necessary, related to some
                // timeout in sendStateEvent
                if (!isStandByNecessary()) {
                    // This sends a keep-alive and clears the progress flags. Nothing has been shut
                    // down at this point.
                    cancelStandby();
                    //Omit further processing
                    return;
                }
                try {
                    if (isRtcWakeUpComCheckMode())	{
                        // send an informative event in the targeted duration time (wait for wakeup)
                        log.info("setting up rtcCommunicationcheckMode");
                        setRtcWakeUpComCheckModeInProgress(true);
                        // A periodic RTC wakeup is set so the device keeps waking for
                        // communication while the standby event is still unsent.
                        modeControl.setRTCWakeup("interval", rtcWakeupCommunicationCheckIntervalTime);
                    }
                } catch (Exception ex) {
                    log.error("setting RTC runs into", ex);
                    setRtcWakeUpComCheckModeInProgress(false);
                }
            } else {
            	//Event was successfully transmitted
                setRtcWakeUpComCheckModeInProgress(false);
            }
            
            // ensure all tasks in the queue are finished.
            Main.eventQueue.stopJoin();
            // The queue is stopped and drained before the communication channels are shut down.
            Main.eventQueue.setPersistenceMode();

            shutdownAllModulesForStandBy();
            // disble watchdog, because sometimes setting the power management values
            // takes much longer then the set watchdog time
            try {
                // The hardware watchdog is turned off only after the modules are down. If that
                // fails, the modules are powered and started again and standby is abandoned.
                disableHardwareWatchdog();
            } catch (PowerManagementException ex) {
                log.error("runs during switch to standby into", ex);
                setConfiguredModules(true);
                startUpAllModulesAfterWakeup();
                cancelStandby();
                return;
            }

            if (standbyBlackboardItem != null) {
                Main.blackboard.put(standbyBlackboardItem, Boolean.TRUE);
            }

            try {
                long sleepDuration = 0;
                // This is the last check before sleeping. If standby was cancelled, sleepDuration
                // stays 0 and the wakeup path in finally still runs to restore the modules.
                if (isStandByNecessary()) {
                    // we are terminate the applicaton or go to sleep mode
                    sleepDuration = System.currentTimeMillis();
                    // The elapsed time around this call is logged as the time spent asleep.
                    modeControl.setSleepMode(0);
                    sleepDuration = System.currentTimeMillis() - sleepDuration;
                }
                if (log.isInfoEnabled()) {
                    log.info("======================= Wakeup after sleep: " + sleepDuration + " ms");
                }
            } catch (PowerManagementException ex) {
                log.error("runs during switch into sleep mode into", ex);
                Properties msg =
                    WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                        5,
                        new String[] {
                            "StandbyErr",
                            "duringSwitchToSleepMode",
                            ex.getClass().getName(),
                            ex.getMessage()});
                // A failure to enter sleep is reported as an event, and the finally block still
                // brings everything back up.
                Main.eventQueue.add(msg);
            } finally {
                //-- wakeup from sleeping mode
                setConfiguredModules(true);
                // Wakeup order: power modules on, watchdog back on, RTC alarm reset, then channels
                // and event queue, then the blackboard flag, and the keep-alive last.
                enableWatchdog();
                //-- reset the rtc alarm
                log.trace("reset rtc alarm");
                modeControl.resetRTCAlarm();
                log.trace("reset rtc alarm after");

                startUpAllModulesAfterWakeup();
                if (standbyBlackboardItem != null) {
                    Main.blackboard.put(standbyBlackboardItem, Boolean.FALSE);
                }
                sendKeepAlive();
            }

            // After a communication check wakeup, the interval alarm is cleared and the configured
            // alarm is armed again.
            if (isRtcWakeUpComCheckModeInProgress())	{
                log.trace("wakeup in rtcComCheckMode");
                resetRTCWakupIntervall();
                if (!"none".equals(rtcAlarmMode)) {
                    setRTCWakup();
                }
            }


            updateWakeupReasonsOnBlackboard();
            // The progress flags are cleared last, so a rule firing during wakeup cannot start a
            // second standby thread.
            setRtcWakeUpComCheckModeInProgress(false);
            setStandByInProgress(false);
            log.info("standby thread finished");

        } else {
            cancelStandby();
        }
    }

    /**
     * create an Keep alive event and add it to the event queue
     */
    public void sendKeepAlive() {
        // The keep-alive carries the configured unit id.
        Properties keepAliveEvent = de.seldelia.infoman.handler.wwt.WwtEventBuilder.
                               getSharedInstance().createKeepAliveEvent(new long[]{getUnitId()},
            "standbyWakeup");
        Main.eventQueue.add(keepAliveEvent);
    }

    /**
     * Sends a RTC mode scanman event.
     *
     * @param message the scanman message
     *
     * @return <code>true</code> if successfully transmitted
     */
    public boolean sendRTCModeScanManEvent(String message)
    {
        Properties event =
        	WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
                                new String[] {message});

        log.trace("sendRTCModeScanManEvent() wait for event transmission");
        try {
            // This waits for up to rtcWakeupCommunicationCheckDuration. Only an IOException yields
            // false.
            Main.eventQueue.add(event, rtcWakeupCommunicationCheckDuration);
        } catch (IOException ex) {
            log.error("sendRTCModeScanManEvent runs into", ex);
            return false;
        }
        log.trace("sendRTCModeScanManEvent() event send");
        return true;
    }

    /**
     * Creates a state event, sends it over the server and wait for the conformation.
     *
     * @return <code>true</code> if send successfully
     */
    public boolean sendStateEvent()
    {
        Properties event =
        	WwtEventBuilder.getSharedInstance().createStateEvent(getUnitId(),
                System.currentTimeMillis(), getStateModelId(), getStateId(), "standby");
        if (isAddPositionEnabled())	{
            GPSReceiver gpsReceiver = (GPSReceiver)Main.blackboard.get("GPSReceiver");
            // The position is optional. Any failure while fetching it is logged, and the event is
            // sent without it.
            if (gpsReceiver != null) {
                try {
                    GPSPositionEvent posEvent = gpsReceiver.getCurrentPosition();
                    WwtEventBuilder.getSharedInstance().addPosition(event, posEvent, posEvent.isTrusted());
                } catch (Throwable ex) {
                    log.error("runs during fetch position during state change into", ex);
                }
            }
        }

        log.trace("sendStateEvent() wait for standby event transmission");
        try
		{
		    // This blocks for up to standByEventTransmissonWaitTime. Only an IOException yields
		    // false.
		    Main.eventQueue.add(event, standByEventTransmissonWaitTime);
		} catch (IOException ex) {
		    log.error("sendStateEvent send standby event runs into", ex);
		    return false;
		}
        log.trace("sendStateEvent() standby event send");
        return true;
    }

    /**
     * Enables or disables all modules that has power cut off
     * by the standby procedure.
     *
     * @param state true if decivce should be enabled
     */
    public void setConfiguredModules(boolean state)
    {
        // Only the supplies configured to be cut are switched. A failure on one is logged and the
        // others are still switched.
        if (disablePowerSupplyIO) {
            try {
                powerManagement.setModuleState("PWR_IO_ENA",
                    state);
            } catch (PowerManagementException ex) {
                log.error("runs into", ex);
            }
        }
        if (disablePowerSupply5V) {
            try {
                powerManagement.setModuleState("PWR_5V_ON_nOFF",
                    state);
            } catch (PowerManagementException ex) {
                log.error("runs into", ex);
            }
        }
        if (disablePowerSupplyGSM) {
            try {
                powerManagement.setModuleState("PWR_GSM",
                    state);
            } catch (PowerManagementException ex) {
                log.error("runs into", ex);
            }
        }
    }

    public void setNegated(boolean negated)
    {
        this.negated = negated;
    }

	public void setRTCWakup()
	{
		log.trace("setRTCWakup");
		try {
			// Errors are logged, not thrown, so run continues.
			modeControl.setRTCWakeup(rtcAlarmMode, rtcAlarmTime);
		} catch (PowerManagementException ex) {
		   log.error("setRTCWakupe runs into", ex);
		}
	}

    public void setRtcWakeUpComCheckMode(boolean rtcWakeUpComCheckMode)
    {
        this.rtcWakeUpComCheckMode = rtcWakeUpComCheckMode;
    }

    public void setRtcWakeUpComCheckModeInProgress(boolean rtcWakeUpComCheckModeInProgress)
    {
        this.rtcWakeUpComCheckModeInProgress = rtcWakeUpComCheckModeInProgress;
    }

    public void setStandByInProgress(boolean standByInProgress)
    {
        this.standByInProgress = standByInProgress;
    }

    public void setStateId(long stateId)
    {
        this.stateId = stateId;
    }

    public void setStateModelId(long stateModelId)
    {
        this.stateModelId = stateModelId;
    }

    public void setUnitId(long unitId)
    {
        this.unitId = unitId;
    }

	/**
	 * Configuration key for rule definitons
	 * @return the key
	 */
	protected String getRuleDefinitionKey()
	{
		return BLACKBOARD_ITEM_CONFIG_KEY;
	}

    /**
     * Prepare the wakeup aliases to correct wakeup resource names.
     *
     * @return the properties
     * @throws IOException if the alias resource is missing or cannot be read
     */
    protected Properties getWakeupAliases() throws IOException {
        Properties aliases = new Properties();
        // The resource is resolved relative to this class's package. A missing file makes
        // configure fail.
        InputStream in = getClass().getResourceAsStream(WAKEUP_ALIAS_RES);
        if (in == null) {
            throw new IOException("wakeupsource alias resource not found");
        }
        try {
            aliases.load(in);
        } finally {
           IOUtils.closeQuietly(in);
        }
        return aliases;
    }

    	/** volatile stop flag for running standby procedure */
	volatile boolean cancelStandby;
    /**
     * This is package visible. It clears both progress flags so the next rule firing can start a
     * new standby thread.
     */
    void cancelStandby()
    {
        log.info("standby condition gone, skip standby");
        sendKeepAlive();
        rtcWakeUpComCheckModeInProgress = false;
        standByInProgress = false;
    }

    private boolean isAddPositionEnabled() {
        return addPositionEnabled;
    }

    private void setAddPositionEnabled(boolean addPositionEnabled) {
        this.addPositionEnabled = addPositionEnabled;
    }

    /**
     * shutdown all modules there should be hibernated, like IO channels.
     */
    private void shutdownAllModulesForStandBy() {
        // don't handle runtime error
        communicationManager.stop(commMangerOptions);
	    // The channels are stopped and then put into standby, with the same options later used at
	    // wakeup.
	    communicationManager.initStandby(commMangerOptions);

        // workaround disable mifare adapter if not compatible with standby/hibernate mode
        MifareAdapter mifareAdapter = (MifareAdapter)Main.blackboard.get("mifareAdapter");
        // The adapter is only stopped when it cannot stay up through standby.
        // startUpAllModulesAfterWakeup reinitialises it under the same condition.
        if ((mifareAdapter != null) && !mifareAdapter.isStandbySupported()) {
            // during the shutdown we optimally shutdown the card reader
            mifareAdapter.stop();
        }

        // disable hardware device if configured
        setConfiguredModules(false);
    }

    /**
     * wake up all modules there hibernated, like IO channels.
     */
    private void startUpAllModulesAfterWakeup()
    {
        // The GPS error is reported before the channels are woken and started.
        if (geoEnabled)           {
            // enable communication and send a fake gps enable error
            communicationManager.getSender().reportCommunicationProblem(new GPSEnableException());

        }
        communicationManager.wakeupAfterStandby(commMangerOptions);
        communicationManager.start();

        // workaround, restart mifare adapter if not compatible with standby/hibernate mode
        MifareAdapter mifareAdapter = (MifareAdapter)Main.blackboard.get("mifareAdapter");
        if ((mifareAdapter != null) && !mifareAdapter.isStandbySupported()) {
            log.trace("standby mifare reinit before");
            try {
                mifareAdapter.reinit(false);
            } catch (Exception ex) {
                log.error("runs during mifare reinit into", ex);
            }
            log.trace("standby mifare reinit after");
        }
        // The event queue starts last, once the channels are back.
        Main.eventQueue.start();
    }

    /**
     * This method gets and puts a comma separated list of the last reasons as blackboard item.
     */
    private void updateWakeupReasonsOnBlackboard() {
    	try {
            Iterator it = modeControl.getWakeupReasons().iterator();
            StringBuffer buffer = new StringBuffer();

            // Every reason is followed by a comma, so reasons A and B give "A,B,". An empty set
            // gives "".
            while(it.hasNext()) {
            	buffer.append(it.next());
                buffer.append(",");
            }

            Main.blackboard.put("internal.lastWakeupReasons", String.valueOf(buffer));
        } catch (Exception ex) {
        	log.error("updateWakeupReasonsOnBlackboard()",ex);
        }
    }
}
