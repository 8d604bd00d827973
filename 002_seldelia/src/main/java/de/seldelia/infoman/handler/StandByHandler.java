/*
 * Puts the unit into hardware standby when a blackboard rule fires, and brings it back up on
 * wakeup. configure reads the power-supply switches, wakeup sources, RTC alarm and
 * communication-check settings, then hands the config to registerSourceRules. ruleFired starts a
 * daemon thread running run unless a standby is already in progress. run sends a standby state
 * event, stops the event queue and communication, disables the watchdogs and blocks in
 * setSleepMode; after wakeup it reverses each step. The volatile flags cancelStandby,
 * standByInProgress and rtcWakeUpComCheckModeInProgress are shared between the rule callback
 * thread and the standby thread.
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

public class StandByHandler extends AbstractHandler implements Runnable,
		RuleListener {

	private final static Log log = LogFactory.getLog(StandByHandler.class);

	private final static String WAKEUP_CONFIG_KEY = "powermanagement.standby.wakeupSignals";
	private final static String BLACKBOARD_ITEM_CONFIG_KEY = "powermanagement.standby";
	private final static String POWER_SUPPLY_5V_CONFIG_KEY = "powermanagement.standby.5V";
	private final static String POWER_SUPPLY_GSM_CONFIG_KEY = "powermanagement.standby.gsm";
	private final static String POWER_SUPPLY_IO_CONFIG_KEY = "powermanagement.standby.io";
	private final static String GSM_MODULE_CONFIG_KEY = "powermanagement.standby.switchOffgsmModule";
	private final static String RTC_ALARM_TIME = "powermanagement.standby.wakeupRTC.time";
	private final static String RTC_ALARM_MODE = "powermanagement.standby.wakeupRTC.mode";
	private final static String UNITID_CONFIG_KEY = "powermanagement.standby.unitId";
	private final static String STATEMODEL_CONFIG_KEY = "powermanagement.standby.stateModel";
	private final static String STATE_CONFIG_KEY = "powermanagement.standby.sleepingStateId";
	private final static String WAKEUP_ALIAS_RES = "wakeupsource.properties";
	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes. It is the default both for the standby event send
	 * timeout and for the communication-check event duration.
	 */
	protected final static int DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME = 1000 * 60 * 5;
	protected final static String STANDBY_BLACKBOARD_ITEM_KEY = "powermanagement.standby.blackboardItem";

	/**
	 * Timeout in ms passed to eventQueue.add by sendStateEvent; configure overrides it from the
	 * eventTransmissionWaitTime key.
	 */
	private int standByEventTransmissonWaitTime = DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME;
	private long unitId;
	private long stateModelId;
	private long stateId;
	private String rtcAlarmTime;
	private String rtcAlarmMode;
	/**
	 * RTC interval time armed by run when the standby state event could not be sent and
	 * communication-check mode is on.
	 */
	private String rtcWakeupCommunicationCheckIntervalTime;
	private int rtcWakeupCommunicationCheckDuration = DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME;
	private String standbyBlackboardItem;
	/**
	 * Only used to give each started standby thread a distinct name, e.g. StandbyThread-0, then
	 * StandbyThread-1.
	 */
	private int threadCounter;

	private boolean disablePowerSupply5V;
	private boolean disablePowerSupplyGSM;
	private boolean disablePowerSupplyIO;
	private boolean disableGSMModule;
	private boolean negated;
	private boolean geoEnabled;
	/**
	 * Set by ruleFired when the rule switches off and read by run through isStandByNecessary. It
	 * is volatile so the write from the rule thread is seen by the standby thread.
	 */
	volatile boolean cancelStandby;
	private volatile boolean rtcWakeUpComCheckMode = true;
	private volatile boolean rtcWakeUpComCheckModeInProgress = false;
	private volatile boolean standByInProgress = false;

	private CommunicationManagerControl communicationManager;
	private PowerManagement powerManagement;
	private PowerManagementModeControl modeControl;

	/**
	 * Long.parseLong fails with NumberFormatException when the state or state-model key is
	 * missing, so both keys are required. A bad wakeup entry or a missing alias resource also
	 * aborts configuration with an exception.
	 */
	public void configure(Properties config) throws Exception {

		this.disablePowerSupply5V = ConfigParserUtil
				.parseBoolean(config.getProperty(POWER_SUPPLY_5V_CONFIG_KEY));
		this.disablePowerSupplyGSM = ConfigParserUtil.parseBoolean(config
				.getProperty(POWER_SUPPLY_GSM_CONFIG_KEY));
		this.disablePowerSupplyIO = ConfigParserUtil.parseBoolean(config
				.getProperty(POWER_SUPPLY_IO_CONFIG_KEY));
		this.disableGSMModule = ConfigParserUtil.parseBoolean(config
				.getProperty(GSM_MODULE_CONFIG_KEY));

		// geoEnabled is read only when the GSM supply is cut during standby, and otherwise stays
		// false. startUpAllModulesAfterWakeup uses it to decide whether to report a
		// GPSEnableException.
		if (this.disablePowerSupplyGSM) {
			this.geoEnabled = ConfigParserUtil.parseBoolean(config
					.getProperty("infoman.geo"));
		}
		this.communicationManager = InfomanMain.getCommunicationManager();
		this.setStateId(Long.parseLong(config
				.getProperty(STATE_CONFIG_KEY)));
		this.setStateModelId(Long.parseLong(config
				.getProperty(STATEMODEL_CONFIG_KEY)));
		this.setUnitId(ConfigParserUtil.getUnitId(config,
				config.getProperty(UNITID_CONFIG_KEY)));

		powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance()
				.getServiceImpl("infoman.service.power");
		// modeControl must be set here, before the wakeup-source loop and before
		// resetRTCWakupIntervall below, which both call it.
		modeControl = powerManagement.getPowerManagementModeControl();

		Set suppported = modeControl.getWakeupSources();

		Properties aliases = getWakeupAliases();

		String[] wakeups = ConfigParserUtil.getStringArray(config,
				WAKEUP_CONFIG_KEY);

		// Each entry is split on whitespace: the first token is the source, mapped through the
		// alias resource or kept as is, and the second is the signal. Any further tokens are
		// ignored. An entry with only a source fails with "missing parameter in" followed by the
		// key and the entry index.
		for (int count = 0; count < wakeups.length; count++) {
			StringTokenizer tokenizer = new StringTokenizer(wakeups[count]);
			if (!tokenizer.hasMoreTokens()) {
				throw new Exception("configuration error '" + wakeups[count]
						+ "'");
			}
			String source = tokenizer.nextToken();
			source = aliases.getProperty(source, source);
			if (!suppported.contains(source)) {
				throw new Exception("unkown wakeupsource '" + source + "'");
			}
			if (!tokenizer.hasMoreTokens()) {
				throw new Exception("missing parameter in "
						+ WAKEUP_CONFIG_KEY + count);
			}
			String signal = tokenizer.nextToken();

			modeControl.setWakeupSource(source, signal);
		}

		// The default is the string "300000", so a missing key yields the five-minute timeout
		// after trimming and parsing.
		this.standByEventTransmissonWaitTime = ConfigParserUtil
				.parseInteger(StringUtils.trimToEmpty(config.getProperty(
						"powermanagement.standby.eventTransmissionWaitTime",
						"" + DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME)));

		this.rtcAlarmMode = StringUtils.trimToEmpty(config.getProperty(
				RTC_ALARM_MODE, "none"));
		this.rtcAlarmTime = StringUtils.trimToEmpty(config.getProperty(
				RTC_ALARM_TIME, "0:00"));
		// Clears any previously armed RTC alarm before arming the configured mode and time.
		this.resetRTCWakupIntervall();
		modeControl.setRTCWakeup(this.rtcAlarmMode, this.rtcAlarmTime);

		// Overwrites the field's initial true with the parsed value, so this key decides whether
		// run arms the interval wakeup after a failed send.
		this.rtcWakeUpComCheckMode = ConfigParserUtil
				.parseBoolean(StringUtils
						.trimToEmpty(config
								.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.isEnabled")));
		this.rtcWakeupCommunicationCheckIntervalTime = StringUtils
				.trimToEmpty(config
						.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.wakeupInterval",
								"0:00"));
		this.rtcWakeupCommunicationCheckDuration = ConfigParserUtil
				.parseInteger(StringUtils
						.trimToEmpty(config
								.getProperty("powermanagement.standby.wakeupRTC.communicationcheck.eventSendDuration",
										""
												+ DEFAULT_EVENT_WAIT_FOR_TRANSMISSION_TIME)));

		// The optional blackboard item starts as FALSE. run sets it TRUE just before sleeping and
		// back to FALSE in its finally block.
		if (ConfigParserUtil.isConfigurationAvailable(config,
				STANDBY_BLACKBOARD_ITEM_KEY)) {
			this.standbyBlackboardItem = config
					.getProperty(STANDBY_BLACKBOARD_ITEM_KEY);
			Main.blackboard.put(this.standbyBlackboardItem, Boolean.FALSE);
		}

		registerSourceRules(config);

	}

	/**
	 * Turns off the software watchdog timer task first, then the hardware watchdog. If the
	 * hardware call fails, it tries to switch the hardware watchdog back on, always re-enables the
	 * timer task, and rethrows the first exception so run abandons the standby.
	 */
	public void disableHardwareWatchdog() throws PowerManagementException {
		log.trace("disableHardwareWatchdog()");

		InfomanMain.watchdogTimerTask.setEnabled(false);

		try {
			powerManagement.setWatchdog(false);
		} catch (PowerManagementException ex1) {
			log.fatal("runs during shutdown into", ex1);
			try {
				powerManagement.setWatchdog(true);
			} catch (PowerManagementException ex2) {
				log.fatal("infoman hangup RIP (cannot enabled watchdog)", ex2);
			} finally {
				InfomanMain.watchdogTimerTask.setEnabled(true);
			}

			throw ex1;
		}
	}

	/**
	 * A hardware failure here is only logged. The software watchdog's last-run time is set to now,
	 * so the time spent asleep is not counted as time since its last run.
	 */
	public void enableWatchdog() {
		InfomanMain.watchdogTimerTask.setEnabled(true);
		try {
			powerManagement.setWatchdog(true);
		} catch (PowerManagementException ex) {
			log.error("enableWatchdog() runs into", ex);
		}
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

	/**
	 * Standby counts as enabled when the rule key yields at least one entry.
	 */
	public static boolean isEnabled(Properties config) {
		String[] statusStandBy = ConfigParserUtil.getStringArray(config,
				BLACKBOARD_ITEM_CONFIG_KEY);
		if (statusStandBy.length > 0) {
			return true;
		} else {
			return false;
		}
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
	
	public boolean isStandByNecessary() {
		return !cancelStandby;
	}

	/**
	 * Arms mode "none", which clears any alarm. Errors are only logged, so callers continue
	 * regardless.
	 */
	public void resetRTCWakupIntervall() {
		log.trace("resetRTCWakupIntervall");
		try {
			modeControl.setRTCWakeup("none", "00:00");
		} catch (PowerManagementException ex) {
			log.error("setRTCWakupe runs into", ex);
		}
	}

	/**
	 * A switch-off only sets cancelStandby. A running standby thread sees it only at its checks
	 * before and after sending the state event, not once the modules are shut down. A switch-on
	 * starts a thread only when neither progress flag is set.
	 */
	public void ruleFired(Rule rule, boolean switchOn, Map metainfo) {
		if (!switchOn) {
			log.trace("switch to standby not necessary");
			cancelStandby = true;
			return;
		}
		if (!this.isRtcWakeUpComCheckModeInProgress()
				&& !this.isStandByInProgress()) {
			cancelStandby = false;
			Thread standby = new Thread(
					DefaultThreadGroup.getSharedInstance(), this, "StandbyThread-"+threadCounter);
			threadCounter++;
			standby.setDaemon(true);
			standby.start();
		} else {
			log.warn("StandByThread Already running: isRtcWakeUpComCheckModeInProgress:" + 
					this.isRtcWakeUpComCheckModeInProgress() + "isStandByInProgress:"+
					this.isStandByInProgress() +
					"eventQueStoped: "+Main.eventQueue.isStoped() + 
					"Skip StandBy");
		}
	}

	/**
	 * standbyNotEscaped records whether the first isStandByNecessary check passed. It selects the
	 * final branch: cleanup after wakeup, or just a keep-alive.
	 */
	public void run() {
		log.info("begin enable standby procedure");

		this.setStandByInProgress(true);
		boolean standbyNotEscaped = false;
		boolean standbyStatusEventSend = false;

		// The configured RTC alarm is armed before sleeping so it can wake the unit. The
		// communication-check branch below may replace it.
		if (!"none".equals(rtcAlarmMode)) {
			setRTCWakup();
		}

		if (isStandByNecessary()) {
			standbyNotEscaped = true;
			// Blocks for up to standByEventTransmissonWaitTime. It returns false only when the
			// queue add throws IOException.
			standbyStatusEventSend = this.sendStateEvent();

			// If the send failed and the rule has meanwhile switched off, the standby is dropped
			// with a keep-alive. Otherwise the unit still sleeps, optionally with an interval RTC
			// wakeup instead of the configured alarm.
			if (!standbyStatusEventSend) {
				if (!isStandByNecessary()) {
					log.info("standby condition gone, skip standby");
					sendKeepAlive();
					this.rtcWakeUpComCheckModeInProgress = false;
					this.standByInProgress = false;
					return;
					}
				else {
					if (this.isRtcWakeUpComCheckMode()) {
						try {
							log.info("setting up rtcCommunicationcheckMode");
							this.setRtcWakeUpComCheckModeInProgress(true);

							// If arming fails, the in-progress flag is cleared again, so the
							// wakeup path will not reset the interval.
							modeControl.setRTCWakeup("interval",
								this.rtcWakeupCommunicationCheckIntervalTime);
						} catch (Exception ex) {
							log.error("setting RTC runs into", ex);
							this.setRtcWakeUpComCheckModeInProgress(false);
						}
					}
				}
			} else {
				this.setRtcWakeUpComCheckModeInProgress(false);
			}


			// The queue is stopped before communication is shut down. Every later path restarts
			// it: the watchdog failure branch or the finally block.
			Main.eventQueue.stopJoin();
			Main.eventQueue.setPersistenceMode();

			shutdownAllModulesForStandBy();

			try {
				// If the hardware watchdog cannot be disabled, everything shut down above is
				// restored, a keep-alive is sent, both flags are cleared and the unit never
				// sleeps. The blackboard item has not been set yet on this path.
				disableHardwareWatchdog();
			} catch (PowerManagementException ex2) {
				log.error("runs during switch to standby into", ex2);
				setConfiguredModules(true);
				startUpAllModulesAfterWakeup();
				Main.eventQueue.start();
				sendKeepAlive();
				this.setRtcWakeUpComCheckModeInProgress(false);
				this.setStandByInProgress(false);
				return;
			}

			if (this.standbyBlackboardItem != null) {
				Main.blackboard.put(this.standbyBlackboardItem, Boolean.TRUE);
			}
			try {
				// setSleepMode returns on wakeup, so the difference between the two clock readings
				// is the time asleep. For example, 1000 before and 61000 after logs 60000 ms.
				long sleepDuration = System.currentTimeMillis();
				modeControl.setSleepMode(0);
				sleepDuration = System.currentTimeMillis() - sleepDuration;
				// Power supplies come back first, then the watchdog, then the RTC alarm reset and
				// module restart.
				setConfiguredModules(true);
				enableWatchdog();
				if (log.isInfoEnabled()) {
					log.info("======================= Wakeup after sleep: "
							+ sleepDuration + " ms");
				}
				log.trace("reset rtc alarm");
				modeControl.resetRTCAlarm();
				log.trace("reset rtc alarm after");
				startUpAllModulesAfterWakeup();
			} catch (PowerManagementException ex) {
				log.error("runs during switch into sleep mode into", ex);
				setConfiguredModules(true);
				enableWatchdog();
				startUpAllModulesAfterWakeup();

				Properties msg = WwtEventBuilder
						.getSharedInstance()
						.createScanmanMsgEvent(
								5,
								new String[] {
										"StandbyErr",
										"duringSwitchToSleepMode",
										ex.getClass().getName(),
										ex.getMessage() });
				Main.eventQueue.add(msg);

			} finally {
				if (this.standbyBlackboardItem != null) {
					Main.blackboard.put(this.standbyBlackboardItem,
							Boolean.FALSE);
				}
				Main.eventQueue.start();
				sendKeepAlive();
			}
		}

		// After a wakeup in communication-check mode, the interval alarm is cleared and the
		// configured alarm re-armed. Then both progress flags are released so ruleFired can start
		// a new standby.
		if (standbyNotEscaped) {
			if (this.isRtcWakeUpComCheckModeInProgress()) {
				log.trace("wakeup in rtcComCheckMode");
				this.resetRTCWakupIntervall();

				if (!"none".equals(rtcAlarmMode)) {
					setRTCWakup();
				}
			}

			updateWakeupReasonsOnBlackboard();

			this.setRtcWakeUpComCheckModeInProgress(false);
			this.setStandByInProgress(false);
			log.info("standby thread finished");
		} else {
			log.info("standby condition gone, skip standby");
			sendKeepAlive();
			this.rtcWakeUpComCheckModeInProgress = false;
			this.standByInProgress = false;
		}
	}

	public void sendKeepAlive() {
		Properties props = WwtEventBuilder.getSharedInstance()
				.createKeepAliveEvent(new long[] { unitId }, "standbyWakeup");
		Main.eventQueue.add(props);
	}

	/**
	 * Sends a single-text scanman message, waiting up to rtcWakeupCommunicationCheckDuration. It
	 * returns false on IOException.
	 */
	public boolean sendRTCModeScanManEvent(String text) {
		String[] s = { text };
		Properties props = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(
						5, s);

		log.trace("sendRTCModeScanManEvent() wait for event transmission");
		try {
			Main.eventQueue.add(props,
					rtcWakeupCommunicationCheckDuration);
		} catch (IOException ex) {
			log.error("sendRTCModeScanManEvent runs into", ex);
			return false;
		}
		log.trace("sendRTCModeScanManEvent() event send");
		return true;
	}

	/**
	 * The state event carries the unit id, the current time, the configured state model and the
	 * sleeping-state id, and blocks for up to standByEventTransmissonWaitTime.
	 */
	public boolean sendStateEvent() {
		Properties props = WwtEventBuilder
				.getSharedInstance()
				.createStateEvent(getUnitId(), System.currentTimeMillis(),
						getStateModelId(), getStateId(), "standby");

		log.trace("sendStateEvent() wait for standby event transmission");
		try {
			Main.eventQueue.add(props,
					standByEventTransmissonWaitTime);

		} catch (IOException ex) {
			log.error("sendStateEvent send standby event runs into", ex);

			return false;
		}
		log.trace("sendStateEvent() standby event send");
		return true;

	}

	/**
	 * Toggles only the supplies whose disable flag is set: false cuts them, true restores them.
	 * Each failure is logged and the remaining supplies are still switched.
	 */
	public void setConfiguredModules(boolean on) {
		if (this.disablePowerSupplyIO) {
			try {
				powerManagement.setModuleState("PWR_IO_ENA", on);
			} catch (PowerManagementException ex) {
				log.error("runs into", ex);
			}
		}
		if (this.disablePowerSupply5V) {
			try {
				powerManagement.setModuleState("PWR_5V_ON_nOFF",
						on);
			} catch (PowerManagementException ex) {
				log.error("runs into", ex);

			}
		}
		if (this.disablePowerSupplyGSM) {
			try {
				powerManagement.setModuleState("PWR_GSM", on);
			} catch (PowerManagementException ex) {
				log.error("runs into", ex);
			}
		}
	}

	public void setNegated(boolean negated) {
		this.negated = negated;
	}

	public void setRTCWakup() {
		log.trace("setRTCWakup");
		try {
			modeControl.setRTCWakeup(this.rtcAlarmMode, this.rtcAlarmTime);
		} catch (PowerManagementException ex) {
			log.error("setRTCWakupe runs into", ex);
		}
	}

	public void setRtcWakeUpComCheckMode(boolean rtcWakeUpComCheckMode) {
		this.rtcWakeUpComCheckMode = rtcWakeUpComCheckMode;
	}

	public void setRtcWakeUpComCheckModeInProgress(
			boolean rtcWakeUpComCheckModeInProgress) {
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

	protected String getRuleDefinitionKey() {
		return BLACKBOARD_ITEM_CONFIG_KEY;
	}

	/**
	 * The resource is resolved relative to this class's package. A missing resource throws
	 * IOException, which makes configure fail.
	 */
	protected Properties getWakeupAliases() throws IOException {
		Properties res = new Properties();
		InputStream resIn = this.getClass().getResourceAsStream(
				WAKEUP_ALIAS_RES);
		if (resIn == null) {
			throw new IOException("wakeupsource alias resource not found");
		}
		try {
			res.load(resIn);
		} finally {
			IOUtils.closeQuietly(resIn);
		}
		return res;
	}

	/**
	 * When the GSM module is not to be switched off, the gprs channel gets an
	 * ignoreHardwareDisable option. Otherwise a null control map is passed to stop. The Mifare
	 * adapter is stopped only if it cannot stay up in standby, and the supplies are cut last.
	 */
	private void shutdownAllModulesForStandBy() {
		Map controlMap = null;
		if (!this.disableGSMModule) {
			Map optionMap = new HashMap();
			optionMap.put("ignoreHardwareDisable",
					Boolean.TRUE);
			controlMap = new HashMap();
			controlMap.put("gprs", optionMap);
			log.trace("shutdownAllModulesForStandBy() but not gprs");
		}
		this.communicationManager.stop(controlMap);
		MifareAdapter mifare = (MifareAdapter) Main.blackboard
				.get("mifareAdapter");
		if (mifare != null && !mifare.isStandbySupported()) {
			mifare.stop();
		}
		setConfiguredModules(false);
	}

	/**
	 * Mirrors the shutdown: the Mifare adapter is reinitialised only under the same condition
	 * under which it was stopped. Reinit errors are logged so the standby thread still finishes.
	 */
	private void startUpAllModulesAfterWakeup() {
		MifareAdapter mifare = (MifareAdapter) Main.blackboard
				.get("mifareAdapter");
		if (this.geoEnabled) {
			this.communicationManager.getSender().reportCommunicationProblem(
					new GPSEnableException());
		}
		this.communicationManager.wakeupAfterStandby();
		this.communicationManager.start();
		if (mifare != null && !mifare.isStandbySupported()) {
			log.trace("standby mifare reinit before");
			try {
				mifare.reinit(false);
			}catch (Exception ex) {
				log.error("runs during mifare reinit into", ex);
			}
			log.trace("standby mifare reinit after");
		}
	}

	/**
	 * Joins the reasons with a trailing comma, e.g. reasons A and B give "A,B,". Any failure is
	 * logged and the blackboard entry is left unchanged.
	 */
	private void updateWakeupReasonsOnBlackboard() {
		try {
			Iterator iter = modeControl.getWakeupReasons().iterator();
			StringBuffer buffer = new StringBuffer();
			while (iter.hasNext()) {
				buffer.append(iter.next());
				buffer.append(",");

			}
			Main.blackboard.put("internal.lastWakeupReasons", buffer.toString());
		} catch (Exception ex2) {
			log.error("updateWakeupReasonsOnBlackboard()", ex2);
		}
	}

}
