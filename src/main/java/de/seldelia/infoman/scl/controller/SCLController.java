/*
 * Runs the SCL checklist feature of a unit as one shared controller that owns the LCD display
 * adapter, the concern, operator and checklist storages, and the main view. Callers must call
 * setUnitId, then init. init reads the configuration, loads the storages, opens the display,
 * registers the login, logoff and activation actions, and publishes whether the vehicle is still
 * usable. Screens are drawn in one of two ways: directly on the calling thread, or posted to the
 * GUI event queue. A timer thread also redraws the clock and the grace countdown of the current
 * inspection. Incoming SCL payloads update concerns or the checklist. Outgoing clear and error
 * events go through the shared event queue.
 */
package de.seldelia.infoman.scl.controller;

import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.rts.RTSEndpoint;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.EventUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.util.statemodel.StateModelListenerUtil;
import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.M100Component;
import de.seldelia.infoman.io.lcd.m100.M100Event;
import de.seldelia.infoman.io.lcd.m100.M100EventListener;
import de.seldelia.infoman.io.lcd.m100.M100Util;
import de.seldelia.infoman.io.lcd.m100.event.M100InitEvent;
import de.seldelia.infoman.io.lcd.m100.event.M100KeyPressedEvent;
import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;
import de.seldelia.infoman.scl.action.AbstractSCLAction;
import de.seldelia.infoman.scl.action.SCLActivationAction;
import de.seldelia.infoman.scl.action.SCLLoginAction;
import de.seldelia.infoman.scl.action.SCLLogoffAction;
import de.seldelia.infoman.scl.controller.demo.SerialSetup;
import de.seldelia.infoman.scl.controller.demo.SerialSetupFactory;
import de.seldelia.infoman.scl.gui.view.GUIEventQueue;
import de.seldelia.infoman.scl.gui.view.SCLDialogPanel;
import de.seldelia.infoman.scl.gui.view.SCLErrorView;
import de.seldelia.infoman.scl.gui.view.SCLMainView;
import de.seldelia.infoman.scl.model.SCLCecklistAdapter;
import de.seldelia.infoman.scl.model.SCLChecklist;
import de.seldelia.infoman.scl.model.SCLConcern;
import de.seldelia.infoman.scl.model.SCLConcernClearList;
import de.seldelia.infoman.scl.model.SCLConcernLevel;
import de.seldelia.infoman.scl.model.SCLConcernStorage;
import de.seldelia.infoman.scl.model.SCLInspectionResponse;
import de.seldelia.infoman.scl.model.SCLOperatorStorage;
import de.seldelia.infoman.scl.model.SCLPersistenceUtil;
import de.seldelia.infoman.scl.update.SCLUpdateUtil;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.text.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SCLController implements M100EventListener {

	/**
	 * Shared by the controller and its TimeUpdater; draw failures and timer errors are logged here
	 * rather than thrown.
	 */
	private static final Log log = LogFactory.getLog(SCLController.class);

	/**
	 * Created eagerly through the private constructor with fresh storages; getInstance always
	 * returns this one object.
	 */
	private static final SCLController instance = new SCLController();
	public static final String CK_SCL_DEVICE = "scl.lcd.device";

	/**
	 * Message type passed to createScanmanMsgEvent for concern clear events.
	 */
	public static final int SCANMAN_MSG_TYPE_SCL = 300;

	private static final String CK_TIMEZONE = "infoman.timezone";

	/**
	 * Timer task that refreshes the clock label and the grace-period countdown on the timer's own
	 * thread, not on the GUI queue. It reads the controller's fields directly, so it only works
	 * once init has created m100.
	 */
	protected static class TimeUpdater extends TimerTask {

		private DateFormat dateFormat;
		/**
		 * Flips on each tick after the grace period has run out, so the countdown alternates
		 * between "00:00" and an empty label.
		 */
		private boolean gracePeriodBlinkOn;
		private boolean gracePeriodExceedBeep;
		/**
		 * Passed to the M100 buzzer on each overdue tick when beeping is enabled; it defaults to
		 * 20 if the key is absent.
		 */
		private int gracePeriodBeepFreq;
		private final SCLController controller;

		TimeUpdater(SCLController controller, Properties configuration) {
			super();
			this.controller = controller;
			init(configuration);
		}

		/**
		 * Builds the clock formatter from the configured time zone, locale and date pattern, and
		 * reads the beep options. It is called from the constructor, so a TimeUpdater is fully set
		 * up once created.
		 */
		public void init(Properties configuration) {
			TimeZone timezone = TimeZone.getTimeZone(configuration
					.getProperty(CK_TIMEZONE));
			Locale locale = LocaleUtils.toLocale(configuration
					.getProperty("infoman.locale"));
			String timeFormatPattern = configuration
					.getProperty("scl.checklist.dateFormat");
			dateFormat = new SimpleDateFormat(timeFormatPattern, locale);
			dateFormat.setTimeZone(timezone);
			gracePeriodExceedBeep = ConfigParserUtil.parseBoolean(configuration
					.getProperty("scl.gracePeriod.beep"));
			gracePeriodBeepFreq = ConfigParserUtil.getInteger(configuration,
					"scl.gracePeriod.beep.frequency", 20);

		}

		/**
		 * Copies the volatile current inspection once, so a concurrent cancel that sets it to null
		 * cannot change it in the middle of this tick.
		 */
		public void run() {
			final Inspection inspection = controller.currentRunningInspection;
			try {
				Date currentTime = new Date();
				controller.mainView.getCurrentTime().setText(
						formatCurrentTime(currentTime));
				// The grace label is only updated and drawn when the view asks for timed updates.
				// The clock label is drawn on every tick.
				if (controller.mainView.isGraceTimeLableTimedUpdate()) {
					if ((inspection != null) && inspection.isStarted()
							&& (!inspection.isFinished())) {
						// Remaining time = grace period - elapsed. Example: a grace period of
						// 300000 ms started 120000 ms ago leaves 180000 ms, which shows as
						// "03:00".
						long duration = inspection.getSclChecklist()
								.getGracePeriod()
								- (currentTime.getTime() - inspection
										.getStartTime());
						// Once overdue, the value is clamped to 0 and the blink phase toggles.
						// With beeping on, the buzzer also sounds on every tick from then on.
						if (duration < 0) {
							duration = 0;
							gracePeriodBlinkOn = !gracePeriodBlinkOn;
							if (gracePeriodExceedBeep) {
								controller.m100.setBuzzer(gracePeriodBeepFreq);
							}
						}
						if ((duration == 0) && !gracePeriodBlinkOn) {
							controller.mainView.getGraceTime().setText("");
						} else {
							controller.mainView.getGraceTime().setText(
									formatDuration(duration));
						}

					}

					else {
						controller.mainView.getGraceTime().setText("");
					}
					controller.drawBlocking(controller.mainView.getGraceTime());

				}
				controller.drawBlocking(controller.mainView.getCurrentTime());

			} catch (Exception ex) {
				log.error("runs into", ex);
			}

		}

		protected String formatCurrentTime(Date currentTime) {
			return dateFormat.format(currentTime);
		}

		/**
		 * The long is cast to int before the divisions. Example: 185500 ms gives 185500/60/1000 =
		 * 3 minutes and (185500-180000)/1000 = 5 seconds, so the label reads "03:05".
		 */
		protected String formatDuration(long duration) {
			int minutes = (int) duration / 60 / 1000;
			int seconds = (int) (duration - minutes * 60 * 1000) / 1000;

			return durationFormat.format(new Object[] { new Integer(minutes),
					new Integer(seconds) });
		}
	}

	/**
	 * Default timer period in milliseconds between TimeUpdater ticks.
	 */
	private static final int DEFAULT_TIME_UPDATE_INTERVAL = 300;

	/**
	 * Pads minutes and seconds to two digits each. It is static and shared by all TimeUpdater
	 * instances.
	 */
	private static final MessageFormat durationFormat = new MessageFormat(
			"{0,number,00}:{1,number,00}");

	/**
	 * Properties key that names the action in SCL payloads; handlePayload reads it and
	 * createConcernClearEvent writes it.
	 */
	public static final String SCL_UPDATE_ACTION_KEY = "scl.action";

	/**
	 * Boolean configuration key that switches the whole feature on; isEnabled reads it.
	 */
	protected static final String CK_SCL = "scl";

	public static SCLController getInstance() {
		return instance;
	}

	protected TimeZone timezone;
	private Blackboard blackboard;

	/**
	 * Key codes resolved from the configured key names in init. The list is cleared there first,
	 * so calling init again does not duplicate entries.
	 */
	private final List beginSCLkeys = new ArrayList();
	private List checklistTxtError;
	private List checklistTxtNoSCLNecessary;
	private List checklistTxtNoUser;
	private List checklistTxtParkInSafePlace;
	private List checklistTxtUsage;
	private List checklistTxtWait;
	private List checklistTxtWelcome;
	private List checklistTxtbeginSCL;
	private M100 m100;

	private final SCLCecklistAdapter sclChecklistAdapter;
	private final SCLConcernStorage sclConcernStorage;
	private final SCLLightStack lightStack = new SCLLightStack();

	private final SCLMainView mainView = new SCLMainView();
	private final SCLOperatorStorage sclOperatorStorage;
	private final Timer timer = new Timer();

	private EventQueue eventQueue;
	/**
	 * Volatile because the timer thread reads it without a lock. It is written only inside
	 * synchronized methods.
	 */
	private volatile Inspection currentRunningInspection;
	private Properties configuration;
	private RTSEndpoint rtsEndpoint;
	private RuleManager ruleManager;
	private final SCLStateModelDriver stateModelDriver = new SCLStateModelDriver();
	private String clearedBySCLUpdateRemark;

	private String noLongerUsableItem;

	private TimeUpdater timeUpdater;

	private boolean acceptSCLupdate;
	private boolean keypadClick;
	private int lcdBacklight;

	/**
	 * Timer period used by startTimeUpdater; init overrides it from
	 * scl.checklist.timeUpdateInterval.
	 */
	private int timeUpdateInterval = DEFAULT_TIME_UPDATE_INTERVAL;

	/**
	 * Must be non-zero before init, or init throws IllegalStateException. It also addresses the
	 * clear events.
	 */
	private long unitId;

	/**
	 * Lets storages be injected in place of the ones the private constructor creates.
	 */
	protected SCLController(SCLCecklistAdapter sclChecklistAdapter,
			SCLConcernStorage sclConcernStorage,
			SCLOperatorStorage sclOperatorStorage) {
		this.sclChecklistAdapter = sclChecklistAdapter;
		this.sclConcernStorage = sclConcernStorage;
		this.sclOperatorStorage = sclOperatorStorage;
	}

	private SCLController() {
		this(new SCLCecklistAdapter(), new SCLConcernStorage(),
				new SCLOperatorStorage());
	}

	/**
	 * Synchronized with startSCLfill, so cancelling and starting an inspection cannot interleave.
	 */
	public synchronized void cancelCurrentRunningInspection() {
		if (currentRunningInspection != null) {
			currentRunningInspection.cancel();
			currentRunningInspection = null;
		}

	}

	public Properties createConcernClearEvent(Collection concerns, String remark) {
		return createConcernClearEvent(concerns, null, remark);
	}

	/**
	 * Builds an event but does not queue it; callers pass the result to sendEvent. A non-null
	 * remark overwrites the remark on every given concern object, so the caller's concerns are
	 * changed. A null user leaves the inspection user unset.
	 */
	public Properties createConcernClearEvent(Collection concerns,
			InfomanUser user, String remark) {
		SCLConcernClearList clearList = new SCLConcernClearList();
		clearList.setUnitId(unitId);
		clearList.setCreateTime(System.currentTimeMillis());
		if (user != null) {
			clearList.setInspectionUser(user.getId());
		}
		for (Iterator it = concerns.iterator(); it.hasNext();) {
			SCLConcern concern = (SCLConcern) it.next();
			if (remark != null) {
				concern.setRemark(remark);
			}
			clearList.addClearedConcern(concern);
		}
		Properties concernClearPersist = SCLPersistenceUtil.save(clearList);
		// Tags the payload "scl_clear". On a receiving unit, handlePayload sends this action to
		// SCLUpdateUtil, but only if updates are accepted there.
		concernClearPersist.setProperty(SCL_UPDATE_ACTION_KEY, "scl_clear");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// On an IOException the error is only logged, and the event still carries whatever bytes
		// were written.
		try {
			concernClearPersist.store(out, "");
		} catch (IOException ex) {
			log.error("createConcernClearEvent()", ex);
		}

		// Builds a type-300 message addressed to this unit alone and attaches the serialized
		// properties as a binary payload. It is routed to the "sclEvent" endpoint.
		Properties event = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(new long[] { unitId },
						SCANMAN_MSG_TYPE_SCL, null);
		BinaryEventPayload payload = new BinaryEventPayload();
		payload.setPayload(out.toByteArray());
		payload.attach(event);
		EventUtil.setEndpointName(event, "sclEvent");
		return event;
	}

	public String getClearedBySCLUpdateRemark() {
		return clearedBySCLUpdateRemark;
	}

	public Properties getConfiguration() {
		return configuration;
	}

	public EventQueue getEventQueue() {
		return eventQueue;
	}

	public int getLcdBacklight() {
		return lcdBacklight;
	}

	public SCLLightStack getLightStack() {
		return lightStack;
	}

	public M100 getM100() {
		return m100;
	}

	public RTSEndpoint getRTSEndpoint() {
		return rtsEndpoint;
	}

	public RuleManager getRuleManager() {
		return ruleManager;
	}

	/**
	 * Returns 0 for no concerns. Otherwise it starts at 0 and takes a concern's level whenever
	 * SCLConcernLevel.compareTo ranks the running level below it, so the result is the highest
	 * level by that ordering.
	 */
	public int getSCLConcernLevel() {
		Collection concerns = sclConcernStorage.getAllConcerns();
		if (concerns.isEmpty()) {
			return 0;
		}
		int level = 0;
		for (Iterator it = concerns.iterator(); it.hasNext();) {
			SCLConcern concern = (SCLConcern) it.next();
			if (SCLConcernLevel.compareTo(level, concern.getConcernLevel()) < 0) {
				level = concern.getConcernLevel();
			}
		}
		return level;
	}

	public SCLCecklistAdapter getSclChecklistAdapter() {
		return sclChecklistAdapter;
	}

	public SCLConcernStorage getSclConcernStorage() {
		return sclConcernStorage;
	}

	public SCLOperatorStorage getSclOperatorStorage() {
		return sclOperatorStorage;
	}

	public SCLStateModelDriver getStateModelDriver() {
		return stateModelDriver;
	}

	public long getUnitId() {
		return unitId;
	}

	/**
	 * Accepts only payloads named "SCL". The payload bytes are parsed as a Properties file, and
	 * the action key decides the branch.
	 */
	public void handlePayload(EventPayload eventPayload) throws Exception {
		if (!eventPayload.getName().equals("SCL")) {
			throw new IllegalArgumentException(
					"can't handle payload. Only 'SCL' is valid");
		}
		ByteArrayInputStream in = new ByteArrayInputStream(eventPayload
				.getPayload());
		Properties response = new Properties();
		response.load(in);
		String action = response.getProperty(SCL_UPDATE_ACTION_KEY);
		// Inspection responses always update the concern storage, whatever acceptSCLupdate says.
		if (action.equals("scl_inspection_response")) {
			SCLInspectionResponse inspectionResponse = SCLPersistenceUtil
					.loadSCLInspectionResponse(response);
			sclConcernStorage.update(inspectionResponse);
		} else if (action.equals("scl_update") || action.equals("scl_clear")) {
			// Update and clear actions are dropped with a trace message unless
			// scl.checklist.acceptUpdate is true.
			if (acceptSCLupdate) {
				SCLUpdateUtil.updateSCL(this, response);
			} else {
				log
						.trace("handlePayload() scl updates are not accepted");
			}
		} else {
			// Any other action is rejected so that unknown payloads are not silently ignored.
			throw new IllegalArgumentException("unkown action: '" + action
					+ "'");
		}
	}

	/**
	 * if SCL is enabled in the configuration
	 */
	public static boolean isEnabled(Properties configuration) {
		return ConfigParserUtil.parseBoolean(configuration
				.getProperty(CK_SCL));
	}

	/**
	 * When SCL is disabled this returns before any field is set, so display, event and storage
	 * calls must not follow. The order below matters. Fields are assigned before loadChecklist,
	 * which may use eventQueue. The storages are loaded before usability is published. m100 exists
	 * before the listener is added and before display setup is queued. The GUI queue starts before
	 * anything is posted to it.
	 */
	public void init(Properties configuration, ObservableBlackboard blackboard,
			EventQueue eventQueue, RuleManager ruleManager) throws Exception {

		if (!isEnabled(configuration)) {
			log.trace("SCL disabled");
			return;
		}

		log.trace("configure SCL");
		this.configuration = configuration;
		this.eventQueue = eventQueue;
		this.ruleManager = ruleManager;
		this.blackboard = blackboard;

		// The unit check comes after the fields are stored, so a failing init still leaves
		// configuration and eventQueue set.
		if (unitId == 0) {
			throw new IllegalStateException("set unitId first");
		}
		acceptSCLupdate = ConfigParserUtil.parseBoolean(configuration
				.getProperty("scl.checklist.acceptUpdate"));
		timeUpdateInterval = ConfigParserUtil.getInteger(configuration,
				"scl.checklist.timeUpdateInterval",
				DEFAULT_TIME_UPDATE_INTERVAL);
		lcdBacklight = ConfigParserUtil.getInteger(configuration,
				"scl.lcd.defaultBacklight", 100);

		noLongerUsableItem = StringUtils.trimToNull(configuration
				.getProperty("scl.noLongerUsable"));

		keypadClick = ConfigParserUtil.parseBoolean(configuration
				.getProperty("io.lcd.m100.keypadClick"));

		beginSCLkeys.clear();
		String[] keyNames = StringUtils.split(configuration
				.getProperty("scl.checklist.beginSCLKeys"));
		// A key name that cannot be resolved is logged and skipped, so the other configured keys
		// still count.
		for (int i = 0; keyNames != null && i < keyNames.length; i++) {
			try {
				beginSCLkeys.add(new Integer(M100Util.getKey(keyNames[i])));
			} catch (Exception ex) {
				log.error("runs into", ex);
			}
		}
		// Each screen text is trimmed to null when blank, then passed through
		// TextUtil.getLinesLeftAlign with 39 as its width argument. Dialogs later read indexes 0
		// to 2 of the resulting lists.
		checklistTxtbeginSCL = TextUtil.getLinesLeftAlign(StringUtils
				.trimToNull(configuration
						.getProperty("scl.checklist.txt.beginSCL")),
				39);
		checklistTxtError = TextUtil.getLinesLeftAlign(StringUtils
				.trimToNull(configuration.getProperty("scl.checklist.txt.error")),
				39);

		checklistTxtNoSCLNecessary = TextUtil
				.getLinesLeftAlign(StringUtils.trimToNull(configuration
						.getProperty("scl.checklist.txt.noSCLnecessary")),
						39);

		checklistTxtNoUser = TextUtil.getLinesLeftAlign(StringUtils
				.trimToNull(configuration
						.getProperty("scl.checklist.txt.noUser")),
				39);

		checklistTxtWelcome = TextUtil
				.getLinesLeftAlign(StringUtils.trimToNull(configuration
						.getProperty("scl.checklist.txt.welcome")),
						39);
		checklistTxtParkInSafePlace = TextUtil.getLinesLeftAlign(StringUtils
				.trimToNull(configuration
						.getProperty("scl.checklist.txt.parkInSafePlace")),
				39);
		checklistTxtWait = TextUtil.getLinesLeftAlign(StringUtils
				.trimToNull(configuration
						.getProperty("scl.checklist.txt.wait")),
				39);

		checklistTxtUsage = TextUtil
				.getLinesLeftAlign(StringUtils.trimToNull(configuration
						.getProperty("scl.checklist.txt.checklistTxtUsage")),
						39);

		clearedBySCLUpdateRemark = StringUtils
				.trimToNull(configuration
						.getProperty("scl.event.clearBySCLUpdateRemark"));

		stateModelDriver.init(configuration, blackboard);
		lightStack.init(configuration, blackboard, this);
		// Lets the light stack follow state changes of the SCL state model named by the driver.
		StateModelListenerUtil stateModelListenerUtil = new StateModelListenerUtil(
				blackboard);
		stateModelListenerUtil.addStateModelListener(stateModelDriver
				.getSclStateModelName(), lightStack);
		sclConcernStorage.load();
		sclOperatorStorage.load();
		// Only checks that a checklist can be loaded. On failure it requests the data instead of
		// failing init.
		loadChecklist();
		m100 = createDisplayAdapter(configuration);
		m100.addEventListener(this);

		// starts GUI eventQueue
		GUIEventQueue.getInstance().start();
		initDisplay(true);
		initActions(configuration, blackboard);
		// Publishes the inverse of usability: true on the blackboard means the vehicle is no
		// longer usable.
		fireNoLongerUsable(!isVehicleStillUseable());
		log.debug("SCL initialized");
	}

	/**
	 * Returns false as soon as any stored concern is marked unusable. No concerns means usable.
	 */
	public boolean isVehicleStillUseable() {
		Collection concerns = sclConcernStorage.getAllConcerns();
		for (Iterator it = concerns.iterator(); it.hasNext();) {
			SCLConcern concern = (SCLConcern) it.next();
			if (!concern.isUsable()) {
				return false;
			}

		}
		return true;
	}

	/**
	 * When the device reports an init event, the display is set up again without the welcome
	 * message.
	 */
	public void m100event(M100Event event) {
		if (event instanceof M100InitEvent) {
			initDisplay(false);
		}
	}

	public void m100keyPressed(M100KeyPressedEvent event) {

	}

	public void reportError(Log logger, String message, Exception ex) {
		reportError(logger, message, ex, true);
	}

	/**
	 * Always logs and always queues a type-5 "SCLError" event with the message and the exception's
	 * class and message. With showOnGUI, it clears the display, destroys the main view and draws
	 * an error view. If that drawing fails, its exception is summarized into errScreenMessage,
	 * which goes into the event; otherwise that field is null.
	 */
	public void reportError(Log logger, String message, Exception ex,
			boolean showOnGUI) {
		logger.error(message, ex);

		String errScreenMessage = null;
		if (showOnGUI) {
			try {
				SCLErrorView errorView = new SCLErrorView();
				errorView.getHeadLine().setText(
						"Something went wrong with the SCL!");
				errorView.getErrorMessage().addLine(message);
				errorView.getErrorMessage().addLine(ex.getClass().getName());
				errorView.getAdditionalInformation().setText("");
				M100Util.clearDisplayQuietly(getM100());
				mainView.destroy();
				getM100().draw(errorView);
			} catch (Exception exErrorScreen) {
				logger.error("reportError() runs into", exErrorScreen);
				errScreenMessage = new StringBuffer().append(
						exErrorScreen.getClass().getName()).append(": ")
						.append(exErrorScreen.getMessage()).toString();
			}
		}

		Properties event = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(5,
						new String[] { "SCLError", message,
								ex.getClass().getName(), ex.getMessage(),
								errScreenMessage });
		sendEvent(event);
	}

	public void reportErrorWithoutGUI(Log logger, String message, Exception ex) {
		reportError(logger, message, ex, false);
	}

	/**
	 * Needs init to have set the event queue. The event is turned into a string only when trace
	 * logging is on.
	 */
	public void sendEvent(Properties event) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("sendEvent() ").append(
					EventUtil.toString(event)).toString());
		}
		getEventQueue().add(event);
	}

	public void setClearedBySCLUpdateRemark(String clearedBySCLUpdateRemark) {
		this.clearedBySCLUpdateRemark = clearedBySCLUpdateRemark;
	}

	public void setRTSEndpoint(RTSEndpoint rtsEndpoint) {
		this.rtsEndpoint = rtsEndpoint;
	}

	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}

	/**
	 * Creates a new MechanicsMode on each call. It shares this controller's main view, so it draws
	 * into the same screen the inspection uses.
	 */
	public void showMechanicMenu(InfomanUser user) {
		MechanicsMode mechanicsMode = new MechanicsMode();
		mechanicsMode.init(configuration);
		mechanicsMode.setSclController(this);
		mechanicsMode.setMainView(mainView);
		mechanicsMode.setUser(user);
		mechanicsMode.start();

	}

	public void showParkInSafePlaceMessage() {

		log.trace("showParkInSafePlaceMessage()");
		// Switches the light stack to its no-longer-usable state before the dialog is drawn.
		lightStack.noLongerUsable();
		SCLDialogPanel dialog = new SCLDialogPanel();
		dialog.getText1()
				.setText(
						SCLDialogPanel.getText(checklistTxtParkInSafePlace, 0));
		dialog.getText2()
				.setText(
						SCLDialogPanel.getText(checklistTxtParkInSafePlace, 1));
		dialog.getText3()
				.setText(
						SCLDialogPanel.getText(checklistTxtParkInSafePlace, 2));

		// Unlike the wait and welcome screens, this one draws synchronously on the calling thread.
		// It clears the device and rebuilds the main view around the dialog. A draw failure is
		// sent to reportError with the error screen shown.
		M100Util.clearDisplayQuietly(getM100());
		try {
			mainView.destroy();
			mainView.setMainPanel(dialog);
			getM100().draw(mainView);
		} catch (IOException ex) {
			reportError(log, "showParkInSafePlaceMessage", ex);
		}
	}

	public void showUsagePanel() {
		SCLDialogPanel dialog = new SCLDialogPanel();
		dialog.getText1().setText(SCLDialogPanel.getText(checklistTxtUsage, 0));
		dialog.getText2().setText(SCLDialogPanel.getText(checklistTxtUsage, 1));
		dialog.getText3().setText(SCLDialogPanel.getText(checklistTxtUsage, 2));

		M100Util.clearDisplayQuietly(getM100());
		try {
			mainView.destroy();
			mainView.setMainPanel(dialog);
			getM100().draw(mainView);
		} catch (IOException ex) {
			reportError(log, "showUsagePanel", ex);
		}
	}

	public void showUserLogOff() {
		log.trace("showUserLogOff()");
		// Clears the grace and page labels so values from the ended inspection do not stay on the
		// logoff screen.
		mainView.getGraceTime().setText(null);
		mainView.getPageCount().setText(null);
		SCLDialogPanel dialog = new SCLDialogPanel();
		dialog.getText1().setText(SCLDialogPanel.getText(checklistTxtNoUser, 0));
		dialog.getText2().setText(SCLDialogPanel.getText(checklistTxtNoUser, 1));
		dialog.getText3().setText(SCLDialogPanel.getText(checklistTxtNoUser, 2));

		M100Util.clearDisplayQuietly(getM100());
		try {
			mainView.destroy();
			mainView.setMainPanel(dialog);
			getM100().draw(mainView);
		} catch (IOException ex) {
			reportError(log, "showUserLogOff", ex);
		}
	}

	public void showWaitMessage() {
		log.trace("showWaitMessage()");
		SCLDialogPanel dialog = new SCLDialogPanel();
		dialog.getText1().setText(SCLDialogPanel.getText(checklistTxtWait, 0));
		dialog.getText2().setText(SCLDialogPanel.getText(checklistTxtWait, 1));
		dialog.getText3().setText(SCLDialogPanel.getText(checklistTxtWait, 2));
		// The dialog becomes the main panel, but only the dialog itself is drawn, later on the GUI
		// event queue.
		mainView.setMainPanel(dialog);

		drawLater(dialog);
	}

	public void showWelcomeMessage() {
		log.trace("showWelcomeMessage()");

		SCLDialogPanel dialog = new SCLDialogPanel();
		dialog.getText1().setText(
				SCLDialogPanel.getText(checklistTxtWelcome, 0));
		dialog.getText2().setText(
				SCLDialogPanel.getText(checklistTxtWelcome, 1));
		dialog.getText3().setText(
				SCLDialogPanel.getText(checklistTxtWelcome, 2));
		mainView.setMainPanel(dialog);

		drawLater(dialog);
		// Starts the clock timer the first time the welcome screen appears. Later calls leave the
		// running timer alone.
		startTimeUpdater();
	}

	public void showWelcomeMessageNoSclNecessary() {
		log.trace("showWelcomeMessageNoSclNecessary()");

		SCLDialogPanel dialog = new SCLDialogPanel();
		dialog.getText1().setText(
				SCLDialogPanel.getText(checklistTxtNoSCLNecessary, 0));
		dialog.getText2().setText(
				SCLDialogPanel.getText(checklistTxtNoSCLNecessary, 1));
		dialog.getText3().setText(
				SCLDialogPanel.getText(checklistTxtNoSCLNecessary, 2));
		mainView.setMainPanel(dialog);
		drawLater(dialog);
	}

	public void startSCLfill(InfomanUser user) {
		startSCLfill(user, false);
	}

	/**
	 * Cancels any running inspection first. If the checklist cannot be read, it reports the error
	 * and returns with no inspection running. An empty checklist fires "completed" and shows the
	 * no-SCL screen without creating an inspection. Otherwise it fires "inProgress" and starts a
	 * new inspection. That inspection gets the same start time as the state change, so the grace
	 * countdown measures from the state change.
	 */
	public synchronized void startSCLfill(InfomanUser user, boolean blocking) {
		log.trace("startSCLfill()");

		cancelCurrentRunningInspection();
		SCLChecklist checklist;
		try {
			checklist = sclChecklistAdapter.getChecklist();
		} catch (IOException ex) {
			reportError(log, "startSCLfill", ex);
			return;
		}
		long startTime = System.currentTimeMillis();

		if (checklist.isEmpty()) {
			stateModelDriver.fireStateChange("completed",
					startTime);
			showWelcomeMessageNoSclNecessary();
			return;
		}

		stateModelDriver.fireStateChange("inProgress",
				startTime);

		Inspection inspection = new Inspection(SCLController.this);
		inspection.setStartTime(startTime);
		inspection.setUser(user);
		inspection.setMainView(mainView);
		inspection.setSclChecklist(checklist);
		currentRunningInspection = inspection;
		inspection.start(blocking);
	}

	/**
	 * Opens the serial display protocol: it initializes it from the configuration, applies the
	 * serial setup from the factory, then starts it. It is protected so that another display
	 * adapter can be supplied.
	 */
	protected M100 createDisplayAdapter(Properties configuration)
			throws Exception {
		M100SerialProtocol m100Serial = new M100SerialProtocol();
		m100Serial.init(configuration);

		SerialSetup serialSetup = SerialSetupFactory.createSerialSetup();
		serialSetup.init(m100Serial, configuration);
		m100Serial.start();
		return m100Serial;
	}

	/**
	 * Queues the draw on the GUI event queue and returns at once; the draw itself runs through
	 * drawBlocking on that queue's thread.
	 */
	protected void drawLater(final M100Component component) {
		Runnable drawRaunner = new Runnable() {
			public void run() {
				log.trace("drawLater()");

				drawBlocking(component);
				log.trace("drawLater() - done");
			}
		};
		GUIEventQueue.getInstance().add(drawRaunner);

	}

	/**
	 * Does nothing unless scl.noLongerUsable names a blackboard item, which then receives
	 * Boolean.TRUE or Boolean.FALSE.
	 */
	protected void fireNoLongerUsable(boolean vehicleNoLongerUsable) {
		if (noLongerUsableItem != null) {
			blackboard
					.put(
							noLongerUsableItem,
							(vehicleNoLongerUsable ? (Object) Boolean.TRUE
									: (Object) Boolean.FALSE));
		}

	}

	protected List getBeginSCLkeys() {
		return beginSCLkeys;
	}

	protected List getChecklistTxtBeginSCL() {
		return checklistTxtbeginSCL;
	}

	/**
	 * Each action gets a reference to this controller before its own init, since the actions call
	 * back into it.
	 */
	protected void initActions(Properties configuration,
			ObservableBlackboard blackboard) {
		log.trace("initActions");

		Collection actions = new ArrayList();
		actions.add(new SCLLoginAction());
		actions.add(new SCLLogoffAction());
		actions.add(new SCLActivationAction());

		for (Iterator it = actions.iterator(); it.hasNext();) {
			AbstractSCLAction action = (AbstractSCLAction) it.next();
			action.setSclController(this);
			action.init(configuration, blackboard);
		}
		log.trace("initActions() - done");

	}

	/**
	 * Setup runs on the GUI event queue: it clears the display, applies the backlight, font size 0
	 * and keypad click, draws the main view and shows the welcome screen if asked. An IOException
	 * is logged and rethrown as IllegalStateException on the queue's thread, with only the message
	 * kept.
	 */
	protected void initDisplay(final boolean showWelcomeMessage) {
		class DisplayInitRunner implements Runnable {

			public void run() {
				log.trace("DisplayInitRunner begin");
				M100Util.clearDisplayQuietly(m100);
				try {
					m100.setBacklight(lcdBacklight);
					m100.setFontSize(0);
					m100.setKeypadClick(keypadClick);
					m100.draw(mainView);
					if (showWelcomeMessage) {
						showWelcomeMessage();
					}
				} catch (IOException ex) {
					log.error("DisplayInitRunner: runs during init display into",
							ex);
					throw new IllegalStateException(new StringBuffer().append(
							"").append(ex.getMessage()).toString());
				}
				log.trace("DisplayInitRunner end");
			}
		}
		GUIEventQueue.getInstance().add(new DisplayInitRunner());

	}

	/**
	 * The loaded checklist is thrown away here. On any failure, it queues a data request for "scl"
	 * and a type-5 "initSCLrequest" message.
	 */
	protected void loadChecklist() {
		try {
			sclChecklistAdapter.getChecklist();
		} catch (Exception ex) {
			log.error("loadChecklist()", ex);
			eventQueue.add(WwtEventBuilder.getSharedInstance()
					.createDataRequestEvent("scl"));
			eventQueue.add(WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(5, new String[] { "initSCLrequest" }));
		}
	}

	/**
	 * Creates and schedules the TimeUpdater only once: the first tick comes at once, then every
	 * timeUpdateInterval milliseconds.
	 */
	protected void startTimeUpdater() {
		log.trace("startTimeUpdater");
		if (timeUpdater == null) {
			timeUpdater = new TimeUpdater(this, configuration);
			timer.schedule(timeUpdater, 0, timeUpdateInterval);
		}

	}

	/**
	 * Draw failures are only logged, so callers never learn that a component did not reach the
	 * display.
	 */
	private void drawBlocking(M100Component component) {
		try {
			component.draw(m100);
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuffer().append("drawBlocking() of ")
						.append(component).append(" runs into").toString(), ex);
			}
		}
	}

}
