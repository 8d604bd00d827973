package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.ACL;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.Connector3Watchguard;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.user.ACLImpl;
import de.seldelia.infoman.user.InfomanUserImpl;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.blackboard.Blinker;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authentication Handler.<br>
 * 
 * Abstract all different user access systems like RFID tag, Fingerprint usw. <br>
 */
public class AuthenticationHandler implements BlackboardItemObserver {

	final static Log log = LogFactory.getLog(AuthenticationHandler.class);

	/**
	 * Blink interval in ms if the INPUT module dont set the ready flag.<br>
	 */
	private final static int AUTH_INPUT_NOT_READY_BLINK_INTERVAL = 250;

	/**
	 * Blinkinterval in ms for denied access on the module LED.<br>
	 */
	private final static int ACCESS_DENIED_LED_BLINK_INTERVAL = 500;

	/**
	 * Blinkinterval in ms if access grant on the module LED.<br>
	 */
	private final static int ACCESS_GRANT_LED_BLINK_INTERVAL = 500;

	/**
	 * Access Control list for the use.
	 */
	private ACL acl;

	/**
	 * Blackboard key to report a denied access.
	 * 
	 */
	private String accesDeniedItem;

	private boolean accessDeniedNotify;

	private long accessDeniedNotifyId;

	/**
	 * Switch event for adding position on or off.<br>
	 * 
	 * If the position adding is on a position is added to the event.
	 * 
	 */
	private boolean addPositionEnabled;

	/**
	 * The key under which the handler will listen for the ready flag of the
	 * input module.
	 * 
	 * This attribute is optional. null are no key defined.<br>
	 */
	private String authenicatorInputModuleReadyKey;

	/**
	 * Blackboard key to report a grant access.
	 * 
	 */
	private String authenticatedItem;

	/**
	 * Blackboard key in which the handler will store the current user.
	 */
	String currentUserItem;

	/**
	 * Item to get if the user who use the system is trust or not.<br>
	 * 
	 * This attribut is option.
	 * 
	 */
	private String geoTrustedItem;

	/**
	 * Key of the led for access denied use.
	 * 
	 * This property is optional.
	 */
	private String ledAccessDenied;

	/**
	 * Switch the access denied led on while nobody is logged in and the login
	 * is ready.
	 */
	private boolean ledAccessDeniedOnIfReady;

	/**
	 * Key of the LED for access grant use.
	 * 
	 * This property is optional.
	 */
	private String ledAccessGrant;

	/**
	 * The key under which the handler will listen for the ready flag of the
	 * authenticator input module to set the login.
	 * 
	 * This attribute is optional. null are no key defined.<br>
	 */
	private String loginFlagKey;

	/**
	 * Key where the login is declared.<br>
	 * 
	 * 
	 * This property is mandatory.
	 */
	private String loginKey;

	/**
	 * Blackboard key to report a use of the system without authenticated user.
	 * 
	 */
	private String notAuthenticatedUserItem;

	/**
	 * Mode for the behaviour after login.
	 * <ul>
	 * <li>true = New login event after use the system.</li>
	 * <li>false = No login event after use the system.</li>
	 * </ul>
	 */
	private boolean eventAfterLoginAfterUse;

	/**
	 * Flag for behaviour after login.
	 * 
	 * true = Login event is reporting after login. false = No event
	 */
	private boolean eventAfterLogin;

	/**
	 * Flag for access denied event behaviour.
	 * 
	 * true = Auth failed message is reporting on denied access. false = No
	 * event
	 */
	private boolean eventAccessDenied;

	/**
	 * Flag for behaviour after logout.
	 * 
	 * true = Logout event is reporting after logout. false = No event
	 */
	private boolean eventAfterLogout;

	/**
	 * Logout event behaviour.
	 * <ul>
	 * <li><code>true</code> Logout event is reporting when the system was
	 * used.</li>
	 * <li><code>false</code> No logout event depending on the use.</li>
	 * </ul>
	 */
	private boolean eventAfterLogoutAfterUse;

	/**
	 * This is an option for one time event after startup.
	 * 
	 * This switch controls the behaviour of the init event.
	 * <ul>
	 * <li><code>true</code> schedule a use event at init when the authenticator
	 * was running before.</li>
	 * <li><code>false</code> this handler is completly quiet at the init time.
	 * </li>
	 * </ul>
	 * 
	 * This is an optional property.
	 * 
	 */
	private boolean eventInit;

	private long unitId;

	/**
	 * Condition flag if the user use the system after login.
	 */
	private boolean used;

	/**
	 * Blackboard key where informations of use were reporting from an external
	 * module.
	 * 
	 * This proberty is optional.
	 */
	private String usedItem;

	/**
	 * Waiting period for removing the current user after logout.
	 */
	protected int logoutRemoveUserWaitingPeriod;

	/**
	 * Pending task which removes the current user after logout.
	 */
	volatile TimerTask removeUserAfterLogoutTimerTask;

	public void addPosition(Properties event) {
		if (isAddPositionEnabled()) {
			GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard.get("GPSReceiver");
			if (gpsReceiver != null) {
				try {
					GPSPositionEvent posEvent = gpsReceiver.getCurrentPosition();
					WwtEventBuilder.getSharedInstance().addPosition(event, posEvent, posEvent.isTrusted());
				} catch (IOException ex) {
					log.error("runs during fetch position during state change into", ex);
				}
			}
		}
	}

	/**
	 * Testet at first if the connector3 is connected.<br>
	 * <ul>
	 * <li>yes {@link ACLImpl#DEFAULT_UNKOWN_USER}.</li>
	 * 
	 * <li>no {@link ACLImpl#DEFAULT_ERROR_USER}.</li>
	 * </ul>
	 * 
	 * @return the not authenticated user see properties.
	 */
	public static InfomanUser getNotAuthenticatedUser() {
		InfomanUser user;
		try {
			// evaluate the online state of connector3
			Connector3Watchguard connector3Watchguard = (Connector3Watchguard) InfomanIOUtil.getSharedInstance()
					.getServiceImpl("infoman.service.connector3Watchguard", InfomanMain.getConfiguration());
			if (connector3Watchguard != null && !connector3Watchguard.connector3Connected()) {
				user = ACLImpl.DEFAULT_ERROR_USER;
			} else {
				user = ACLImpl.DEFAULT_UNKOWN_USER;
			}
			return user;
		} catch (Exception ex) {
			log.error("getNotAuthenticatedUser()", ex);
			return ACLImpl.DEFAULT_UNKOWN_USER;
		}
	}

	/**
	 * 
	 * 
	 * @param key
	 * @param item
	 * 
	 * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver#blackboardItemChanged(java.lang.String,
	 *      java.lang.Object)
	 */
	public void blackboardItemChanged(String key, Object item) {
		// login
		if (key.equals(loginKey)) {
			InfomanUser infomanUser = new InfomanUserImpl(item.toString());
			if (getAcl().getUsers(true).containsKey(item.toString())) {
				try {
					infomanUser = (InfomanUser) getAcl().getUsers(true).get(item.toString());
				} catch (Exception ex) {
					log.error("blackboardItemChanged()  runs into ", ex);
				}
			}

			login(infomanUser);
		} else if (key.equals(getUsedItem())) {
			/*
			 * use item is true
			 * 
			 * When the handler will get a true state of the item it will set
			 * the used flag.
			 */
			if (Boolean.TRUE.equals(item)) {
				setUsed(true);
				// use is measured by user
				InfomanUser user = (InfomanUser) Main.blackboard.get(currentUserItem);
				if ((removeUserAfterLogoutTimerTask != null) && (user != null)) {
					// the user is not removed yet and uses the system again,
					// so cancel the removal and log the user in again
					cancelRemoteUserAfterLogoutTimerTask();
					login(user);
				}

				if (notAuthenticatedUserItem != null) {
					Main.blackboard.put(notAuthenticatedUserItem, ((user == null) ? Boolean.TRUE : Boolean.FALSE));
				}
				if (isEventAfterLoginAfterUse()) {
					// create a new event for the used login
					Properties event;
					if (user != null) {
						event = WwtEventBuilder.getSharedInstance().createUseEvent(unitId, System.currentTimeMillis(),
								user.getId(), true);

					} else {
						event = WwtEventBuilder.getSharedInstance().createUseEvent(unitId, System.currentTimeMillis(),
								getNotAuthenticatedUser().getId(), true);
					}
					addPosition(event);
					Main.eventQueue.add(event);
				}
			} else {
				if (Main.blackboard.get(currentUserItem) == null) {
					/*
					 * no current item but the use item needs to set false when
					 * the authenticator get false
					 */
					setUsed(false);
					if (notAuthenticatedUserItem != null) {
						Main.blackboard.put(notAuthenticatedUserItem, Boolean.FALSE);
					}
					Properties event = WwtEventBuilder.getSharedInstance().createUseEvent(unitId,
							System.currentTimeMillis(), getNotAuthenticatedUser().getId(), false);
					addPosition(event);
					Main.eventQueue.add(event);
				}
			}
		} else if (ledAccessDeniedOnIfReady
				&& (Main.blackboard.get(currentUserItem) == null)
				&& ((isLoginFlagKeySet() && key.equals(loginFlagKey)) || (isAuthenicatorInputModuleReadyKeySet() && key
						.equals(authenicatorInputModuleReadyKey)))) {
			// The log flag state controls only the sate of the lights
			if (isLoginFlagKeySet() && (!isAuthenicatorInputModuleReadyKeySet())) {
				// only the access denied led
				setLED(ledAccessDenied, Boolean.TRUE.equals(item));
			} else {
				if (isLoginFlagKeySet() && isAuthenicatorInputModuleReadyKeySet()) {
					// use both values
					if (getLoginFlagValue()) {
						// ok it can use now. The LED must be blink when the
						// authenticator not repot a ready
						if (getAuthenicatorInputModuleReadyValue()) {
							setLED(ledAccessDenied, true);
						} else {
							ledBlinker(ledAccessDenied, true, AUTH_INPUT_NOT_READY_BLINK_INTERVAL);
						}
					} else {
						// the login flag is not set
						setLED(ledAccessDenied, false);
					}

				} else {
					if (getAuthenicatorInputModuleReadyValue()) {
						setLED(ledAccessDenied, true);
					} else {
						ledBlinker(ledAccessDenied, true, AUTH_INPUT_NOT_READY_BLINK_INTERVAL);
					}
				}
			}
		}
		// end ledAccessDeniedOnIfReady
	}

	/**
	 * Get identification for fire accessDenied notfication.
	 * 
	 * @return Identification for backend notification.
	 */
	public long getAccessDeniedNotifyId() {
		return accessDeniedNotifyId;
	}

	/**
	 * @return the acl
	 */
	public ACL getAcl() {
		return acl;
	}

	/**
	 * @see #authenicatorInputModuleReadyKey
	 */
	public String getAuthenicatorInputModuleReadyKey() {
		return authenicatorInputModuleReadyKey;
	}

	/**
	 * @return the geoTrustedItem
	 * @see #geoTrustedItem
	 */
	public String getGeoTrustedItem() {
		return geoTrustedItem;
	}

	/**
	 * @see #unitId
	 */
	public long getUnitId() {
		return unitId;
	}

	/**
	 * @return the usedItem
	 * @see #usedItem
	 */
	public String getUsedItem() {
		return usedItem;
	}

	/**
	 * init the ACL for the user access evaluation.
	 * 
	 * @param properties
	 *            Needs the standard complete configuration.
	 * 
	 *            This properties were using to configure this module.
	 */
	public void init(final Properties properties) {
		acl = ACLImpl.getSharedInstance();
		getAcl().init(properties);

		// put initial values
		if (loginKey != null) {
			Main.blackboard.removeObserver(this, loginKey);
		}
		setEventInit(ConfigParserUtil.parseBoolean(properties.getProperty("auth.event.init")));
		setEventAfterLogin(ConfigParserUtil.parseBoolean(properties.getProperty("auth.event.login")));
		setEventAfterLoginAfterUse(ConfigParserUtil.parseBoolean(properties.getProperty("auth.event.login.afterUse")));
		setEventAfterLogout(ConfigParserUtil.parseBoolean(properties.getProperty("auth.event.logout")));
		setEventAfterLogoutAfterUse(ConfigParserUtil.parseBoolean(properties.getProperty("auth.event.logout.afterUse")));
		// this property has a default configuration on true
		setEventAccessDenied(ConfigParserUtil.parseBoolean(properties.getProperty("auth.event.accessDenied",
				Boolean.TRUE.toString())));

		setAccessDeniedNotify(ConfigParserUtil.parseBoolean(properties.getProperty("auth.authorization.notify.accessDenied")));
		if (isAccessDeniedNotify()) {
			// initialize the notification identification
			try {
				setAccessDeniedNotifyId(Long.parseLong(properties
						.getProperty("auth.authorization.notify.accessDenied.notifyId")));
			} catch (NumberFormatException ex) {
				log.error("configuration error 'auth.authorization.notify.accessDenied.notifyId'", ex);
				// default the notification will be disabled
				setAccessDeniedNotify(false);
			}
		}

		setAddPositionEnabled(ConfigParserUtil.parseBoolean(properties.getProperty("auth.addPositionEnabled")));
		setGeoTrustedItem(properties.getProperty("infoman.geo.trustedItem"));

		setUsedItem(properties.getProperty("auth.event.used"));

		// register login
		loginKey = properties.getProperty("auth.src.login");
		// optional login flag key
		loginFlagKey = properties.getProperty("auth.src.login.flag");
		// optional authenticator input module ready flag
		authenicatorInputModuleReadyKey = properties.getProperty("auth.src.login.inputFlag");

		/*
		 * register logout
		 */
		initLogout(properties);

		// define access denied item
		accesDeniedItem = properties.getProperty("auth.out.accessDenied");
		authenticatedItem = properties.getProperty("auth.out.authenticated");
		notAuthenticatedUserItem = properties.getProperty("auth.out.notAuthenticatedUse");
		currentUserItem = properties.getProperty("auth.out.currentUser");
		ledAccessGrant = properties.getProperty("auth.led.grant");
		ledAccessDenied = properties.getProperty("auth.led.denied");
		ledAccessDeniedOnIfReady = ConfigParserUtil.parseBoolean(properties.getProperty("auth.led.denied.onIfReady"));
		unitId = ConfigParserUtil.getUnitId(properties, properties.getProperty("auth.unitId"));
		logoutRemoveUserWaitingPeriod = ConfigParserUtil.parseInteger(properties
				.getProperty("auth.logout.logoutWaitingTime"));
		/*
		 * When the authenticator was running before init, the current user and
		 * the LEDs are restored instead of doing the logout handling.
		 */

		String item = properties.getProperty("auth.src.runningBeforeInit");
		if (item != null) {
			//
			// authenticator runs.

			Boolean value = (Boolean) Main.blackboard.get(item);

			if ((value != null) && (value.booleanValue())) {
				//
				// Authenticator run so we must not
				// initialize the logout from the program start

				log.warn("running before init");

				if (!Main.blackboard.contains(currentUserItem)) {
					//
					// no user works, Blackboard is fill with
					// the not authenticated user
					Main.blackboard.put(currentUserItem, getNotAuthenticatedUser());

					if (notAuthenticatedUserItem != null) {
						//
						// Key is defined, so we need to set the
						// value true for authenticated without user
						Main.blackboard.put(notAuthenticatedUserItem, Boolean.TRUE);
					}

					// which led we have to switch
					setLED(ledAccessDenied, ledAccessDeniedOnIfReady && this.isLoginReady());
					// initialize a valid startup
					setLED(ledAccessGrant, false);
				} else {
					// one authenticated user works
					if (notAuthenticatedUserItem != null) {
						Main.blackboard.put(notAuthenticatedUserItem, Boolean.FALSE);
					}
					// initialize a valid startup
					setLED(ledAccessGrant, true);
					setLED(ledAccessDenied, false);
				}

				Main.blackboard.put(authenticatedItem, Boolean.TRUE);
				// need to initialize event;
				if (isEventInit()) { // field initialized by the method
										// init
					Properties event = WwtEventBuilder.getSharedInstance().createUseEvent(unitId,
							System.currentTimeMillis(),
							((InfomanUser) Main.blackboard.get(currentUserItem)).getId(), true);
					addPosition(event);
					Main.eventQueue.add(event);
				}
			} else {
				//
				// authenticator not runs
				log.trace("not running before init");
				initLogoutHandling();
			}
		} else {
			//
			// nothing define so he need normal log out handling
			log.trace("no runningBeforeInit configured");
			initLogoutHandling();
		}

		/*
		 * register all used items.
		 */
		// for login
		Main.blackboard.addObserver(this, loginKey);
		// for authenticators use
		if (getUsedItem() != null) { // can be null, because this property is
										// option
			Main.blackboard.addObserver(this, getUsedItem());
			// initial evaluation of the item, it may already be set
			if (Boolean.TRUE.equals(Main.blackboard.get(getUsedItem()))) {
				setUsed(true);
			}
		}
		// optional login flag key
		if (isLoginFlagKeySet()) {
			Main.blackboard.addObserver(this, loginFlagKey);
		}
		// optional authenticator input module ready flag
		if (isAuthenicatorInputModuleReadyKeySet()) {
			Main.blackboard.addObserver(this, authenicatorInputModuleReadyKey);
		}
	}

	/**
	 * Flag for access denied event notification.
	 * 
	 * @return true, when the fire the event is configured.
	 */
	public boolean isAccessDeniedNotify() {
		return accessDeniedNotify;
	}

	/**
	 * @return <code>true</code> when the event position helps enabled.
	 * @see #addPositionEnabled
	 */
	public boolean isAddPositionEnabled() {
		return addPositionEnabled;
	}

	/**
	 * Flag for access denied event behaviour.
	 * 
	 * @return the eventAccessDenied
	 */
	public boolean isEventAccessDenied() {
		return eventAccessDenied;
	}

	/**
	 * Flag for behaviour after login.
	 * 
	 * One event when the login is succeeded.
	 * 
	 * @return <code>true</code> Login event is reporting after login.
	 */
	public boolean isEventAfterLogin() {
		return eventAfterLogin;
	}

	/**
	 * Flag for behaviour after login.
	 * 
	 * One event there the user use the system after the login.
	 * 
	 * @return <code>true</code> Login event is reporting after login the user
	 *         is use the system.
	 */
	public boolean isEventAfterLoginAfterUse() {
		return eventAfterLoginAfterUse;
	}

	/**
	 * Flag for behaviour after logout.
	 * 
	 * @return <code>true</code> = Logout event is reporting after logout.
	 */
	public boolean isEventAfterLogout() {
		return eventAfterLogout;
	}

	/**
	 * Logout event behaviour.
	 * 
	 * @return <code>true</code> Logout event is reporting when the system was
	 *         used.
	 */
	public boolean isEventAfterLogoutAfterUse() {
		return eventAfterLogoutAfterUse;
	}

	/**
	 * This is an option for one time event after startup.
	 * 
	 * @see #eventInit
	 */
	public boolean isEventInit() {
		return eventInit;
	}

	/**
	 * @return the used
	 * @see #used
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * Flag for access denied event notification.
	 * 
	 * @param accessDeniedNotify
	 *            true, when the fire the event is configured.
	 */
	public void setAccessDeniedNotify(final boolean accessDeniedNotify) {
		this.accessDeniedNotify = accessDeniedNotify;
	}

	/**
	 * Set notify identification.
	 * 
	 * @param accessDeniedNotifyId
	 *            The nbotification identification.
	 */
	public void setAccessDeniedNotifyId(final long accessDeniedNotifyId) {
		this.accessDeniedNotifyId = accessDeniedNotifyId;
	}

	/**
	 * @see #addPositionEnabled
	 */
	public void setAddPositionEnabled(final boolean addPositionEnabled) {
		this.addPositionEnabled = addPositionEnabled;
	}

	/**
	 * Routine to keep the authenticatorInputModuleReadyKey.
	 * 
	 * @param authenicatorInputModuleReadyKey
	 *            The key of the boolean flag, which the authenticator input
	 *            module ready to use flag.
	 * 
	 * @see #authenicatorInputModuleReadyKey
	 */
	public void setAuthenicatorInputModuleReadyKey(final String authenicatorInputModuleReadyKey) {
		this.authenicatorInputModuleReadyKey = authenicatorInputModuleReadyKey;
	}

	/**
	 * @see #eventAccessDenied
	 */
	public void setEventAccessDenied(final boolean eventAccessDenied) {
		this.eventAccessDenied = eventAccessDenied;
	}

	/**
	 * @see #eventAfterLogin
	 * 
	 */
	public void setEventAfterLogin(final boolean eventAfterLogin) {
		this.eventAfterLogin = eventAfterLogin;
	}

	/**
	 * @see #eventAfterLoginAfterUse
	 * 
	 */
	public void setEventAfterLoginAfterUse(final boolean eventAfterLoginAfterUse) {
		this.eventAfterLoginAfterUse = eventAfterLoginAfterUse;
	}

	/**
	 * @see #eventAfterLogout
	 */
	public void setEventAfterLogout(final boolean eventAfterLogout) {
		this.eventAfterLogout = eventAfterLogout;
	}

	/**
	 * @see #eventAfterLogoutAfterUse
	 */
	public void setEventAfterLogoutAfterUse(final boolean eventAfterLogoutAfterUse) {
		this.eventAfterLogoutAfterUse = eventAfterLogoutAfterUse;
	}

	/**
	 * This is an option for one time event after startup.
	 * 
	 * @see #eventInit
	 */
	public void setEventInit(final boolean eventInit) {
		this.eventInit = eventInit;
	}

	/**
	 * @param geoTrustedItem
	 *            the geoTrustedItem to set
	 * @see #geoTrustedItem
	 */
	public void setGeoTrustedItem(String geoTrustedItem) {
		this.geoTrustedItem = geoTrustedItem;
	}

	/**
	 * Trigged event occurred.
	 * 
	 * @param used
	 * @see #used
	 */
	public void setUsed(boolean used) {
		// change use mode
		this.used = used;
	}

	/**
	 * @param usedItem
	 *            the usedItem to set
	 * @see #usedItem
	 */
	public void setUsedItem(String usedItem) {
		this.usedItem = usedItem;
	}

	/**
	 * Evaluate the used value.
	 * 
	 * read the value {@link #getUsedItem()} from blackboard.<br>
	 * 
	 * Because this property is optional the field can be null, the method
	 * return with {@code false}.
	 */
	protected boolean evaluateUsedItem() {
		if (this.getUsedItem() != null) {
			return Boolean.TRUE.equals(Main.blackboard.get(this.getUsedItem()));
		}
		return false;
	}

	/**
	 * Get the value of the blackboard item {@link #authenicatorInputModuleReadyKey}
	 * 
	 * @see #getLoginFlagValue()
	 */
	protected boolean getAuthenicatorInputModuleReadyValue() {

		Object flag = Main.blackboard.get(authenicatorInputModuleReadyKey);
		if ((flag != null) && Boolean.TRUE.equals(flag)) {
			return true;
		}
		return false;
	}

	/**
	 * Get the value of the blackboard item {@link #loginFlagKey}
	 * 
	 * @return
	 */
	protected boolean getLoginFlagValue() {
		Object flag = Main.blackboard.get(loginFlagKey);
		if ((flag != null) && Boolean.TRUE.equals(flag)) {
			return true;
		}
		return false;
	}

	/**
	 * Routine for prepair all logout events.
	 * 
	 * @param configuration
	 *            The current configuration
	 */
	protected void initLogout(Properties configuration) {
		// register logout handlers for "auth.src.logout" and the indexed
		// keys "auth.src.logout.0", "auth.src.logout.1", ...
		String key = "auth.src.logout";
		int index = -1;
		boolean next = false;
		do {
			if (configuration.containsKey(key)) {
				String logoutConfigEvent = configuration.getProperty(key);
				AuthenticationLogoffHandler authenticationLogoffHandler = AuthenticationLogoffHandler
						.parse(logoutConfigEvent);

				/*
				 * bootstrap the handler of the current authentication module.
				 */
				authenticationLogoffHandler.setAuthenticationHandler(this);

				/*
				 * register to the event source
				 */
				Main.blackboard.addObserver(authenticationLogoffHandler, authenticationLogoffHandler.getLogoffKey());

				if (log.isTraceEnabled()) {
					log.trace("initLogout() " + logoutConfigEvent);
				}
				key = "auth.src.logout." + (++index);
			} else {
				if (key.equals("auth.src.logout")) { // special case for first entry without index
					key = "auth.src.logout." + (++index);
				} else {
					next = true;
				}
			}
		} while (!next);
	}

	/**
	 * resolve the standard definition for the log out handling at the
	 * authentication module startup.
	 * <ul>
	 * <li>no current user: logout</li>
	 * <li>current user with access and login ready: authenticated</li>
	 * <li>otherwise: logout with logout event</li>
	 * </ul>
	 * 
	 * @see #logout()
	 */
	protected void initLogoutHandling() {
		if (!Main.blackboard.contains(currentUserItem)) {
			// nobody is login now.
			logout();
		} else {
			InfomanUser user = (InfomanUser) Main.blackboard.get(currentUserItem);
			if (getAcl().hasAccess(user) && isLoginReady()) {
				// user is authenticated;
				Main.blackboard.put(authenticatedItem, Boolean.TRUE);
				if (notAuthenticatedUserItem != null) {
					Main.blackboard.put(notAuthenticatedUserItem, Boolean.FALSE);
				}
				// which led we have to switch
				setLED(ledAccessDenied, false);
				setLED(ledAccessGrant, true);
			} else {
				// no valid user found
				logout(true); // force a logout event
			}
		}
	}

	/**
	 * Flag to check if the blackboard authenticator input module is configured.
	 * 
	 * @return true when the {@link #authenicatorInputModuleReadyKey} is
	 *         configure.
	 */
	protected boolean isAuthenicatorInputModuleReadyKeySet() {
		return (authenicatorInputModuleReadyKey != null);
	}

	/**
	 * Flag to check if the blackboard loginFlag is configured.
	 * 
	 * @return true when the {@link #loginFlagKey} is configure.
	 */
	protected boolean isLoginFlagKeySet() {
		return (loginFlagKey != null);
	}

	/**
	 * Flag to check if all configured ready flags (login flag and input module
	 * ready flag) are set.
	 * 
	 * @return
	 */
	protected boolean isLoginReady() {
		boolean ret = true;
		if (this.isLoginFlagKeySet()) {
			ret = this.getLoginFlagValue();
			if (!ret) {
				/*
				 * Quick feedback. The value false wins!
				 */
				return false;
			}
		}
		if (this.isAuthenicatorInputModuleReadyKeySet()) {
			ret = this.getAuthenicatorInputModuleReadyValue();
			if (!ret) {
				return false;
			}
		}
		return ret;
	}

	/**
	 * Helps for blinking the LEDs.
	 * 
	 * @param startValue
	 * @see Blinker
	 */
	protected void ledBlinker(String ledBlackboardItem, boolean startValue, long intervallTime) {
		if (ledBlackboardItem == null) {
			return; // <<<---- exit method
		}
		Blinker blinker = new Blinker();
		blinker.setEndless(true);
		blinker.setStartValue(startValue);
		blinker.setIntervalTime(intervallTime);
		Main.blackboard.put(ledBlackboardItem, blinker);
	}

	/**
	 * Helps for blinking the LEDs.
	 * 
	 * @param startValue
	 *            The time the dislaying value.
	 * @param endValue
	 * @param intervallTime
	 *            the time in ms.
	 * @param loopTime
	 *            the number of blinks.
	 * 
	 * @see Blinker
	 */
	protected void ledBlinker(String ledBlackboardItem, boolean startValue, boolean endValue, long intervallTime,
			int loopTime) {
		if (ledBlackboardItem == null) {
			return; // <<<---- exit method
		}
		Blinker blinker = new Blinker();
		blinker.setStartValue(startValue);
		blinker.setEndValue(endValue);
		blinker.setMaxCount(loopTime);
		blinker.setIntervalTime(intervallTime);
		Main.blackboard.put(ledBlackboardItem, blinker);
	}

	/**
	 * Handle the login process of the user.<br>
	 * 
	 * Sequence of the actions:<br>
	 * <ol>
	 * <li>check the login state of the authenticator ready</li>
	 * <li>check user to two cases
	 * <ul>
	 * <li>nothing changes (user and state)</li>
	 * <li>is valid user</li>
	 * </ul>
	 * </li>
	 * <li>set the LED states for access grant or access denied.</li>
	 * </ol>
	 * 
	 * Depending on the login state, also set the
	 * {@link de.seldelia.infoman.handler.AuthenticationHandler#accesDeniedItem
	 * denied item}.
	 * 
	 * Fire the login event based on {@link #eventAfterLogin} and
	 * {@link #eventAfterLoginAfterUse}.
	 * 
	 * @param user
	 *            The user to login.
	 */
	protected synchronized void login(InfomanUser user) {

		log.trace("login()");
		// allways cancel the timer task
		cancelRemoteUserAfterLogoutTimerTask();

		if (!isLoginReady()) {
			// the authenticator not ready at the time of the login
			// evaluation.
			log.trace("login() loginFlag said no");
			Main.blackboard.putForceNotify(accesDeniedItem, Boolean.TRUE);
			Main.blackboard.put(authenticatedItem, Boolean.FALSE);
			setLED(ledAccessGrant, false);
			ledBlinker(ledAccessDenied, true, false, ACCESS_DENIED_LED_BLINK_INTERVAL, 6);
			if (isEventAccessDenied()) { // Fire auth failed message
				Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
						new String[] { "Auth failed: loginFlag", user.getId() });
				Main.eventQueue.add(event);
			}
			return; // <<<--- exit method
		}

		// leavin when user equals the current user
		InfomanUser currentUser = (InfomanUser) Main.blackboard.get(currentUserItem);
		if ((currentUser != null) && currentUser.equals(user)) {
			log.trace("login() user doesn't change");
			setLED(ledAccessDenied, false);
			setLED(ledAccessGrant, true);
			//
			Main.blackboard.put(authenticatedItem, Boolean.TRUE);
			return; // <<---- exit method
		}
		// - new user
		if (getAcl().hasAccess(user)) {
			log.trace("access grant"); //$NON-NLS-1$

			Main.blackboard.put(currentUserItem, user);
			Main.blackboard.put(authenticatedItem, Boolean.TRUE);
			if (notAuthenticatedUserItem != null) {
				Main.blackboard.put(notAuthenticatedUserItem, Boolean.FALSE);
			}
			if (isEventAfterLogin() || (isEventAfterLoginAfterUse() && isUsed())) {
				/*
				 * Event of grant login
				 */
				Properties event = null;
				event = WwtEventBuilder.getSharedInstance().createUseEvent(unitId, System.currentTimeMillis(),
						user.getId(), true);
				addPosition(event);
				Main.eventQueue.add(event);
			}
			setLED(ledAccessDenied, false);
			ledBlinker(ledAccessGrant, true, true, ACCESS_DENIED_LED_BLINK_INTERVAL, 6);
		} else {
			log.trace("access denied"); //$NON-NLS-1$

			Main.blackboard.putForceNotify(accesDeniedItem, Boolean.TRUE);
			Main.blackboard.put(authenticatedItem, Boolean.FALSE);

			if (currentUser == null) {
				// no user is using the system now
				setLED(ledAccessGrant, false);
				ledBlinker(ledAccessDenied, true, ledAccessDeniedOnIfReady, ACCESS_DENIED_LED_BLINK_INTERVAL, 6);
			} else {
				ledBlinker(ledAccessDenied, true, false, ACCESS_DENIED_LED_BLINK_INTERVAL, 6);
			}
			if (isEventAccessDenied()) { // Fire auth failed message
				Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
						new String[] { "Auth failed: access denied", user.getId() });
				Main.eventQueue.add(event);
			}
			if (isAccessDeniedNotify()) {
				Properties event = WwtEventBuilder.getSharedInstance().createNotifyEvent(getUnitId(),
						System.currentTimeMillis(), getAccessDeniedNotifyId(), true);
				WwtEventBuilder.getSharedInstance().addUserInformation(event, user.getId(), true);
				addPosition(event);
				Main.eventQueue.add(event);
			}

		}
	} // end login

	protected void logout() {
		logout(false);
	}

	protected synchronized void logout(boolean forceLogoffEvent) {

		log.trace("logout()"); //$NON-NLS-1$
		// - logout to avoid
		{
			Boolean value = (Boolean) Main.blackboard.get(authenticatedItem);
			if ((value != null) && !value.booleanValue()) {
				/*
				 * already in log out state
				 */
				log.trace("logout() double logout. Prevent event"); //$NON-NLS-1$

				return; // <<<--- exit method
			}
		}
		InfomanUser oldUser = (InfomanUser) Main.blackboard.get(currentUserItem);
		/*
		 * Runnable invoked after the observers were notified
		 */
		Runnable runner = new AuthenticationHandlerClosure(this);
		/*
		 * Options for the blackboard put.
		 */
		Map options = new HashMap(3);

		options.put(ObservableBlackboardDecorator.NOTIFY_BEFORE_CHANGE, null);
		options.put(ObservableBlackboardDecorator.INVOKE_AFTER_NOTIFY, runner);
		options.put(AsyncObservableBlackboardDecorator.SYNC_NOTIFY, null);

		Main.blackboard.put(authenticatedItem, Boolean.FALSE, options);
		if (oldUser == null) { // could be really zero, when never login occurs
			oldUser = getNotAuthenticatedUser();
		}

		if (isEventAfterLogout() || (isEventAfterLogoutAfterUse() && isUsed()) || forceLogoffEvent) {

			/*
			 * Event of logout
			 */
			Properties event;
			event = WwtEventBuilder.getSharedInstance().createUseEvent(unitId, System.currentTimeMillis(),
					oldUser.getId(), false);
			addPosition(event);
			Main.eventQueue.add(event);
		}
		setUsed(false); // change internal state
		if (notAuthenticatedUserItem != null) {
			Main.blackboard.put(notAuthenticatedUserItem, Boolean.FALSE);
		}
		setLED(ledAccessDenied, ledAccessDeniedOnIfReady && isLoginReady());
		setLED(ledAccessGrant, false);
	}

	protected void setLED(String ledBlackboardItem, boolean value) {
		if (ledBlackboardItem == null) {
			return; // <<<---- exit method
		}
		Main.blackboard.put(ledBlackboardItem, (value) ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Remove the current timerTask.
	 */
	protected void cancelRemoteUserAfterLogoutTimerTask() {
		if (removeUserAfterLogoutTimerTask != null) {
			removeUserAfterLogoutTimerTask.cancel();
			removeUserAfterLogoutTimerTask = null;
		}
	}
}
