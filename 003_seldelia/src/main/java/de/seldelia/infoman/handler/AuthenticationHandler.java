package de.seldelia.infoman.handler;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.ACL;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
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
 * Handler class for authentication. Grant or deny authentication. This is not the part of authorization. In this
 * handler the update of information is done. I.e. if a login id is found then this id is stored as current user.
 */
public class AuthenticationHandler implements BlackboardItemObserver {

	/**
	 * The Logger (commons logging)
	 */
	static final Log log = LogFactory.getLog ( AuthenticationHandler.class );

	/**
	 * Default unknown user id.
	 */
	public static final String DEFAULT_UNKOWN_USER = "0000000000000000";

	/**
	 * blinking interval in milliseconds while the authentication input module is not ready
	 */
	private static final int AUTH_INPUT_NOT_READY_BLINK_INTERVAL = 250;

	/**
	 * blinking interval in milliseconds for access denied
	 */
	private static final int ACCESS_DENIED_LED_BLINK_INTERVAL = 500;

	/**
	 * blinking interval in milliseconds for access grant
	 */
	private static final int ACCESS_GRANT_LED_BLINK_INTERVAL = 500;

	/**
	 * The access control layer
	 */
	private ACL acl;

	/**
	 * accesDeniedItem
	 */
	private String accesDeniedItem;

	/**
	 * authenicatorInputModuleReadyKey
	 */
	private String authenicatorInputModuleReadyKey;

	/**
	 * authenticatedItem
	 */
	private String authenticatedItem;

	/**
	 * current user
	 */
	String currentUserItem;

	/**
	 * geoTrustedItem
	 */
	private String geoTrustedItem;

	/**
	 * ledAccessDenied
	 */
	private String ledAccessDenied;

	/**
	 * ledAccessGrant
	 */
	private String ledAccessGrant;

	/**
	 * loginFlagKey
	 */
	private String loginFlagKey;

	/**
	 * loginKey
	 */
	private String loginKey;

	/**
	 * The not authenticated user item.
	 */
	private String notAuthenticatedUserItem;

	/**
	 * Item holding the used state.
	 */
	private String usedItem;

	/**
	 * Send a notify event on access denied?
	 */
	private boolean accessDeniedNotify;

	/**
	 * addPositionEnabled
	 */
	private boolean addPositionEnabled;

	/**
	 * Message event access denied?
	 */
	private boolean eventAccessDenied;

	/**
	 * Message event after successful login?
	 */
	private boolean eventAfterLogin;

	/**
	 * Message event after login after use?
	 */
	private boolean eventAfterLoginAfterUse;

	/**
	 * Message event after successful Logout?
	 */
	private boolean eventAfterLogout;

	/**
	 * Message event after Logout after use
	 */
	private boolean eventAfterLogoutAfterUse;

	/**
	 * Message event after successful init?
	 */
	private boolean eventInit;

	/**
	 * false = off, true = on if ready
	 */
	private boolean ledAccessDeniedOnIfReady;

	/**
	 * Is used?
	 */
	private boolean used;

	/**
	 * accessDeniedNotifyId
	 */
	private long accessDeniedNotifyId;

	/**
	 * unit ID
	 */
	private long unitId;

	/**
	 * (milliseconds) wait before user removed after logout
	 */
	protected int logoutRemoveUserWaitingPeriod;

	/**
	 * waiting task for removing user
	 */
	volatile TimerTask removeUserAfterLogoutTimerTask;

	/**
	 * add position
	 *
	 * @param event event to add the current position to
	 */
	public void addPosition ( final Properties event ) {
		if ( isAddPositionEnabled ( ) ) {
			final GPSReceiver gpsReceiver = ( GPSReceiver ) Main.blackboard.get ( "GPSReceiver" );
			if ( gpsReceiver != null ) {
				try {
					final GPSPositionEvent posEvent = gpsReceiver.getCurrentPosition ( );
					WwtEventBuilder.getSharedInstance ( ).addPosition ( event, posEvent, posEvent.isTrusted ( ) );
				} catch ( final IOException ex ) {
					log.error ( "runs during fetch position during state change into", ex );
				}
			}
		}
	}

	/**
	 *
	 * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver#blackboardItemChanged(String key,Object item)
	 */
	public synchronized void blackboardItemChanged ( final String key, final Object item ) {
		if ( key.equals ( loginKey ) ) {
			/** check authentication and store current login id. */
			InfomanUser infomanUser = new InfomanUserImpl ( item.toString ( ) );
			if ( getAcl ( ).getUsers ( true ).containsKey ( item.toString ( ) ) ) try {
				infomanUser = ( InfomanUser ) getAcl ( ).getUsers ( true ).get ( item.toString ( ) );
			} catch ( final Exception ex ) {
				/** Can not fetch user */
				log.error ( "blackboardItemChanged()  runs into ", ex );
			}
			login ( infomanUser );
		} else if ( key.equals ( getUsedItem ( ) ) ) {
			// check if used or not used
			if ( Boolean.TRUE.equals ( item ) ) {
				setUsed ( true );
				/** get currentUser */
				final InfomanUser user = ( InfomanUser ) Main.blackboard.get ( currentUserItem );
				if ( removeUserAfterLogoutTimerTask != null && user != null ) {
					cancelRemoteUserAfterLogoutTimerTask ( );
					login ( user );
				}
				if ( notAuthenticatedUserItem != null ) {
					Main.blackboard.put ( notAuthenticatedUserItem, new Boolean ( user == null ) );
				}
				if ( isEventAfterLoginAfterUse ( ) ) {/** EVENT_AFTER_LOGIN_AFTER_USE */
					Properties event;
					if ( user != null ) {
						event = WwtEventBuilder.getSharedInstance ( ).createUseEvent ( unitId, System.currentTimeMillis ( ), user.getId ( ), true );
					} else {
						event = WwtEventBuilder.getSharedInstance ( ).createUseEvent ( unitId, System.currentTimeMillis ( ), ACLImpl.DEFAULT_UNKOWN_USER.getId ( ), true );
					}
					addPosition ( event );
					Main.eventQueue.add ( event );
				}/** EVENT_AFTER_LOGIN_AFTER_USE */
			} else if ( Main.blackboard.get ( currentUserItem ) == null ) {
				setUsed ( false );
				/** no current user. */
				if ( notAuthenticatedUserItem != null ) {
					Main.blackboard.put ( notAuthenticatedUserItem, Boolean.FALSE );
				}
				final Properties event = WwtEventBuilder.getSharedInstance ( ).createUseEvent ( unitId, System.currentTimeMillis ( ), ACLImpl.DEFAULT_UNKOWN_USER.getId ( ),
																								false );
				addPosition ( event );
				Main.eventQueue.add ( event );
			}
		} else if ( ledAccessDeniedOnIfReady && Main.blackboard.get ( currentUserItem ) == null &&
				( isLoginFlagKeySet ( ) && key.equals ( loginFlagKey ) || isAuthenicatorInputModuleReadyKeySet ( ) && key.equals ( authenicatorInputModuleReadyKey ) ) ) {
			/**
			 * No user logged in: show the readiness of the login input on the access denied LED.
			 */
			if ( isLoginFlagKeySet ( ) && ! isAuthenicatorInputModuleReadyKeySet ( ) ) {
				setLED ( ledAccessDenied, Boolean.TRUE.equals ( item ) );
			} else if ( isLoginFlagKeySet ( ) && isAuthenicatorInputModuleReadyKeySet ( ) ) {
				if ( getLoginFlagValue ( ) ) {
					/**
					 * login flag is on. Now also use authenticator input ready flag to set LED.
					 */
					if ( getAuthenicatorInputModuleReadyValue ( ) ) {
						setLED ( ledAccessDenied, true );
					} else {
						ledBlinker ( ledAccessDenied, true, AUTH_INPUT_NOT_READY_BLINK_INTERVAL );
					}
				} else {
					/**
					 * disable led for access denied
					 */
					setLED ( ledAccessDenied, false );
				}
			} else {
				/**
				 * we have not loginFlag but authenicatorInputModuleReady
				 */
				if ( getAuthenicatorInputModuleReadyValue ( ) ) {
					setLED ( ledAccessDenied, true );
				} else {
					ledBlinker ( ledAccessDenied, true, AUTH_INPUT_NOT_READY_BLINK_INTERVAL );
				}
			}
		}
	}

	/**
	 * @return the accessDeniedNotifyId
	 */
	public long getAccessDeniedNotifyId ( ) {
		return accessDeniedNotifyId;
	}

	/**
	 * @return the acl
	 */
	public ACL getAcl ( ) {
		return acl;
	}

	/**
	 * @return the authenicatorInputModuleReadyKey
	 */
	public String getAuthenicatorInputModuleReadyKey ( ) {
		return authenicatorInputModuleReadyKey;
	}

	/**
	 * @return the geoTrustedItem
	 */
	public String getGeoTrustedItem ( ) {
		return geoTrustedItem;
	}

	/**
	 * get unit id
	 *
	 * @return unit id
	 */
	public long getUnitId ( ) {
		return unitId;
	}

	/**
	 * @return the usedItem
	 */
	public String getUsedItem ( ) {
		return usedItem;
	}

	/**
	 * Initialize from configuration and register at the blackboard.
	 *
	 * @param properties configuration
	 */
	public void init ( final Properties properties ) {
		acl = ACLImpl.getSharedInstance ( );
		getAcl ( ).init ( properties );
		if ( loginKey != null ) {
			Main.blackboard.removeObserver ( this, loginKey );
		}
		setEventInit ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.event.init" ) ) );
		setEventAfterLogin ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.event.login" ) ) );
		setEventAfterLoginAfterUse ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.event.login.afterUse" ) ) );
		setEventAfterLogout ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.event.logout" ) ) );
		setEventAfterLogoutAfterUse ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.event.logout.afterUse" ) ) );
		setEventAccessDenied ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.event.accessDenied", Boolean.TRUE.toString ( ) ) ) );
		setAccessDeniedNotify ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.authorization.notify.accessDenied" ) ) );
		if ( isAccessDeniedNotify ( ) ) {
			try {
				setAccessDeniedNotifyId ( Long.parseLong ( properties.getProperty ( "auth.authorization.notify.accessDenied.notifyId" ) ) );
			} catch ( final NumberFormatException ex ) {
				log.error ( "configuration error 'auth.authorization.notify.accessDenied.notifyId'", ex );
				setAccessDeniedNotify ( false );
			}
		}
		setAddPositionEnabled ( ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.addPositionEnabled" ) ) );
		setGeoTrustedItem ( properties.getProperty ( "infoman.geo.trustedItem" ) );
		setUsedItem ( properties.getProperty ( "auth.event.used" ) );
		loginKey = properties.getProperty ( "auth.src.login" );
		loginFlagKey = properties.getProperty ( "auth.src.login.flag" );
		authenicatorInputModuleReadyKey = properties.getProperty ( "auth.src.login.inputFlag" );
		initLogout ( properties );
		accesDeniedItem = properties.getProperty ( "auth.out.accessDenied" );
		authenticatedItem = properties.getProperty ( "auth.out.authenticated" );
		notAuthenticatedUserItem = properties.getProperty ( "auth.out.notAuthenticatedUse" );
		currentUserItem = properties.getProperty ( "auth.out.currentUser" );
		ledAccessGrant = properties.getProperty ( "auth.led.grant" );
		ledAccessDenied = properties.getProperty ( "auth.led.denied" );
		ledAccessDeniedOnIfReady = ConfigParserUtil.parseBoolean ( properties.getProperty ( "auth.led.denied.onIfReady" ) );
		unitId = ConfigParserUtil.getUnitId ( properties, properties.getProperty ( "auth.unitId" ) );
		logoutRemoveUserWaitingPeriod = ConfigParserUtil.parseInteger ( properties.getProperty ( "auth.logout.logoutWaitingTime" ) );
		final String item = properties.getProperty ( "auth.src.runningBeforeInit" );
		/**
		 * Did we run before? Is data on persistent blackboard from
		 * previous run?
		 */
		if ( item != null ) {
			final Boolean value = ( Boolean ) Main.blackboard.get ( item );
			if ( value != null && value ) {
				/** Restore state. */
				log.warn ( "running before init" );
				if ( ! Main.blackboard.contains ( currentUserItem ) ) {
					Main.blackboard.put ( currentUserItem, ACLImpl.DEFAULT_UNKOWN_USER );
				}
				Main.blackboard.put ( authenticatedItem, Boolean.TRUE );
				if ( isEventInit ( ) ) { // EVENT_INIT
					final Properties event = WwtEventBuilder.getSharedInstance ( ).createUseEvent ( unitId, System.currentTimeMillis ( ),
																									( ( InfomanUser ) Main.blackboard.get ( currentUserItem ) ).getId ( ), true );
					addPosition ( event );
					Main.eventQueue.add ( event );
				}
				Main.blackboard.put ( ledAccessGrant, Boolean.TRUE );
				Main.blackboard.put ( ledAccessDenied, Boolean.FALSE );
			}// <-- running before init
			else {
				/** Not running before init call */
				log.trace ( "not running before init" );
				initLogoutHandling ( );
			}// <-- not running before init
		} else {
			/** No running before init key on blackboard */
			log.trace ( "no runningBeforeInit configured" );
			initLogoutHandling ( );
		}
		Main.blackboard.addObserver ( this, loginKey );
		if ( getUsedItem ( ) != null ) {
			Main.blackboard.addObserver ( this, getUsedItem ( ) );
			if ( Boolean.TRUE.equals ( Main.blackboard.get ( getUsedItem ( ) ) ) ) {
				setUsed ( true );
			}
		}
		if ( isLoginFlagKeySet ( ) ) {
			Main.blackboard.addObserver ( this, loginFlagKey );
		}
		if ( isAuthenicatorInputModuleReadyKeySet ( ) ) {
			Main.blackboard.addObserver ( this, authenicatorInputModuleReadyKey );
		}
	}

	/**
	 * Evaluate use. Read blackboard item
	 *
	 * @return false if blackboard item can not read
	 */
	protected boolean evaluateUsedItem ( ) {
		/** check if is used. EVENT_AFTER_LOGIN_AFTER_USE, EVENT_AFTER_LOGOUT_AFTER_USE */
		if ( getUsedItem ( ) != null ) {
			return Boolean.TRUE.equals ( Main.blackboard.get ( getUsedItem ( ) ) );
		} else {
			return false;
		}
	}

	/**
	 * @return the accessDeniedNotify
	 */
	public boolean isAccessDeniedNotify ( ) {
		return accessDeniedNotify;
	}

	/**
	 * @return the addPositionEnabled
	 */
	public boolean isAddPositionEnabled ( ) {
		return addPositionEnabled;
	}

	/**
	 * @return the event event access denied is enabled
	 */
	public boolean isEventAccessDenied ( ) {
		return eventAccessDenied;
	}

	/**
	 * @return the event after login is enabled
	 */
	public boolean isEventAfterLogin ( ) {
		return eventAfterLogin;
	}

	/**
	 * @return the event after login after used is enabled
	 */
	public boolean isEventAfterLoginAfterUse ( ) {
		return eventAfterLoginAfterUse;
	}

	/**
	 * @return the event after logout is enabled
	 */
	public boolean isEventAfterLogout ( ) {
		return eventAfterLogout;
	}

	/**
	 * @return the event after logout after used is enabled
	 */
	public boolean isEventAfterLogoutAfterUse ( ) {
		return eventAfterLogoutAfterUse;
	}

	/**
	 * @return the event init is enabled
	 */
	public boolean isEventInit ( ) {
		return eventInit;
	}

	/**
	 *
	 * @return the used
	 */
	public boolean isUsed ( ) {
		return used;
	}

	/**
	 * @param accessDeniedNotify the accessDeniedNotify to set
	 */
	public void setAccessDeniedNotify ( final boolean accessDeniedNotify ) {
		this.accessDeniedNotify = accessDeniedNotify;
	}

	/**
	 * @param accessDeniedNotifyId the accessDeniedNotifyId to set
	 */
	public void setAccessDeniedNotifyId ( final long accessDeniedNotifyId ) {
		this.accessDeniedNotifyId = accessDeniedNotifyId;
	}

	/**
	 * @param addPositionEnabled the addPositionEnabled to set
	 */
	public void setAddPositionEnabled ( final boolean addPositionEnabled ) {
		this.addPositionEnabled = addPositionEnabled;
	}

	/**
	 * @param authenicatorInputModuleReadyKey the authenicatorInputModuleReadyKey to set
	 */
	public void setAuthenicatorInputModuleReadyKey ( final String authenicatorInputModuleReadyKey ) {
		this.authenicatorInputModuleReadyKey = authenicatorInputModuleReadyKey;
	}

	/**
	 * @param eventAccessDenied the eventAccessDenied to set
	 */
	public void setEventAccessDenied ( final boolean eventAccessDenied ) {
		this.eventAccessDenied = eventAccessDenied;
	}

	/**
	 * @param eventAfterLogin the eventAfterLogin to set
	 */
	public void setEventAfterLogin ( final boolean eventAfterLogin ) {
		this.eventAfterLogin = eventAfterLogin;
	}

	/**
	 * @param eventAfterLoginAfterUse the eventAfterLoginAfterUse to set
	 */
	public void setEventAfterLoginAfterUse ( final boolean eventAfterLoginAfterUse ) {
		this.eventAfterLoginAfterUse = eventAfterLoginAfterUse;
	}

	/**
	 * @param eventAfterLogout the eventAfterLogout to set
	 */
	public void setEventAfterLogout ( final boolean eventAfterLogout ) {
		this.eventAfterLogout = eventAfterLogout;
	}

	/**
	 * @param eventAfterLogoutAfterUse the eventAfterLogoutAfterUse to set
	 */
	public void setEventAfterLogoutAfterUse ( final boolean eventAfterLogoutAfterUse ) {
		this.eventAfterLogoutAfterUse = eventAfterLogoutAfterUse;
	}

	/**
	 * @param eventInit the eventInit to set
	 */
	public void setEventInit ( final boolean eventInit ) {
		this.eventInit = eventInit;
	}

	/**
	 * @param geoTrustedItem the geoTrustedItem to set
	 */
	public void setGeoTrustedItem ( final String geoTrustedItem ) {
		this.geoTrustedItem = geoTrustedItem;
	}

	/**
	 * @param used the used to set
	 */
	public void setUsed ( final boolean used ) {
		this.used = used;
	}

	/**
	 * @param usedItem the usedItem to set
	 */
	public void setUsedItem ( final String usedItem ) {
		this.usedItem = usedItem;
	}

	/**
	 * Get authenticator input module ready value
	 *
	 * @return value from blackboard for key in configuration parameter 'auth.src.login.inputFlag'
	 */
	protected boolean getAuthenicatorInputModuleReadyValue ( ) {
		// check flag
		final Object flag = Main.blackboard.get ( authenicatorInputModuleReadyKey );
		return flag != null && Boolean.TRUE.equals ( flag );
	}

	/**
	 * Get loginFlagValue
	 *
	 * @return value from blackboard for key in configuration parameter 'auth.src.login.flag'
	 */
	protected boolean getLoginFlagValue ( ) {
		// check flag
		final Object flag = Main.blackboard.get ( loginFlagKey );
		return flag != null && Boolean.TRUE.equals ( flag );
	}

	/**
	 * Init logout sources
	 *
	 * @param configuration properties
	 */
	protected void initLogout ( final Properties configuration ) {
		String keyPrefix = "auth.src.logout";
		String key = keyPrefix;
		int index = - 1;
		boolean stop = false;
		do {
			if ( configuration.containsKey ( key ) ) {
				final String logoutConfig = configuration.getProperty ( key );
				// parse
				final AuthenticationLogoffHandler logoffHandler = AuthenticationLogoffHandler.parse ( logoutConfig );
				logoffHandler.setAuthenticationHandler ( this );
				Main.blackboard.addObserver ( logoffHandler, logoffHandler.getLogoffKey ( ) ); // register
				if ( log.isTraceEnabled ( ) ) {
					log.trace ( new StringBuffer ( ).append ( "initLogout() " ).append ( logoutConfig ).toString ( ) );
				}
				key = new StringBuffer ( ).append ( keyPrefix ).append ( '.' ).append ( ++ index ).toString ( );
			} else if ( key.equals ( keyPrefix ) ) {
				key = new StringBuffer ( ).append ( keyPrefix ).append ( '.' ).append ( ++ index ).toString ( );
			} else {
				stop = true;
			}
		} while ( ! stop );
	}

	/**
	 * Init logout after external init or reboot into logout or not logout.
	 * Compare current user and users access.
	 */
	protected void initLogoutHandling ( ) {
		if ( ! Main.blackboard.contains ( currentUserItem ) ) {
			logout ( );
		} else {
			final InfomanUser currentUser = ( InfomanUser ) Main.blackboard.get ( currentUserItem );
			if ( getAcl ( ).hasAccess ( currentUser ) && isLoginReady ( ) ) {
				/**
				 * access granted. Keep the current user logged in.
				 */
				Main.blackboard.put ( authenticatedItem, Boolean.TRUE );
				setLED ( ledAccessDenied, false );
				setLED ( ledAccessGrant, true );
			} else {
				logout ( true );
			}
		}
	}

	/**
	 * Is authenicatorInputModuleReadyKey set?.
	 *
	 * @return true if key set false otherwise.
	 */
	protected boolean isAuthenicatorInputModuleReadyKeySet ( ) {
		return authenicatorInputModuleReadyKey != null;
	}

	/**
	 * Is loginFlagKey set?.
	 *
	 * @return true if key set false otherwise.
	 */
	protected boolean isLoginFlagKeySet ( ) {
		return loginFlagKey != null;
	}

	/**
	 * Check authentication input data ready to read login data.
	 * Check is not for access control but for test that data input channel
	 * for authentication is ready to receive login data.
	 *
	 * Access rule:
	 * We do granted access if loginFlagKey and authenicatorInputModuleReadyKey not configured.
	 * We do granted access if <p>(loginFlagKey is configured and loginFlag is on) and</p>
	 * <p>(authenicatorInputModuleReadyKey is configured and authenicatorInputModuleReady is on)</p>
	 * We do granted access if <p>loginFlagKey is not configured and authenicatorInputModuleReadyKey is configured and
	 * authenicatorInputModuleReady is on</p>
	 * We do granted access if <p>loginFlagKey is configured and
	 * loginFlag is on and authenicatorInputModuleReadyKey is not configured</p>
	 * We reject access if flag is configured but not switched on.
	 *
	 * @return true if authenication input data ready
	 */
	protected boolean isLoginReady ( ) {
		boolean result = true;
		if ( isLoginFlagKeySet ( ) ) {
			result = getLoginFlagValue ( );
			if ( ! result ) {
				return false;
			}
		}
		if ( isAuthenicatorInputModuleReadyKeySet ( ) ) {
			result = getAuthenicatorInputModuleReadyValue ( );
			if ( ! result ) {
				return false;
			}
		}
		return result;
	}

	/**
	 * Initiate LED blinking.
	 *
	 * @param ledBlackboardItem LED item
	 * @param startValue        start value
	 * @param intervalTime      delay time in milliseconds
	 */
	protected void ledBlinker ( final String ledBlackboardItem, final boolean startValue, final long intervalTime ) {
		if ( ledBlackboardItem == null ) {
			return;
		}
		/**
		 * endless blinking
		 */
		final Blinker blinker = new Blinker ( );
		blinker.setEndless ( true );
		blinker.setStartValue ( startValue );
		blinker.setIntervalTime ( intervalTime );
		Main.blackboard.put ( ledBlackboardItem, blinker );
	}

	/**
	 * Initiate LED blinking
	 *
	 * @param ledBlackboardItem LED item
	 * @param startValue        first value
	 * @param endValue          last value
	 * @param intervalTime      delay time
	 * @param count             number of changes
	 */
	protected void ledBlinker ( final String ledBlackboardItem, final boolean startValue, final boolean endValue, final long intervalTime, final int count ) {
		if ( ledBlackboardItem == null ) {
			return;
		}
		/**
		 * number of blinking defined by count
		 */
		final Blinker blinker = new Blinker ( );
		blinker.setStartValue ( startValue );
		blinker.setEndValue ( endValue );
		blinker.setMaxCount ( count );
		blinker.setIntervalTime ( intervalTime );
		Main.blackboard.put ( ledBlackboardItem, blinker );
	}

	/**
	 * Is authenticated?.
	 *
	 * @return true if the authenticated item is Boolean true, false otherwise
	 */
	protected boolean isAuthenticated ( ) {
		/** check if user is logged in. */
		final Object authenticated = Main.blackboard.get ( authenticatedItem );
		if ( authenticated == null ) {
			return false;
		}
		if ( authenticated instanceof Boolean ) {
			return ( Boolean ) authenticated;
		} else {
			return false;
		}
	}

	/**
	 * Login user
	 *
	 * @param user the user
	 */
	protected synchronized void login ( final InfomanUser user ) {
		log.trace ( "login()" );
		cancelRemoteUserAfterLogoutTimerTask ( ); // a pending user removal must not remove the new login
		/** check login flag input if ready to read login data. */
		if ( ! isLoginReady ( ) ) {
			log.trace ( "login() loginFlag said no" );
			Main.blackboard.putForceNotify ( accesDeniedItem, Boolean.TRUE );// set item accessDeniedItem to true / notify
			/** clear led */
			setLED ( ledAccessGrant, false );
			/** set led blinking */
			ledBlinker ( ledAccessDenied, true, false, ACCESS_DENIED_LED_BLINK_INTERVAL, 6 ); // on, off, on, off, on, off => 6 changes
			if ( isEventAccessDenied ( ) ) {
				final Properties event = WwtEventBuilder.getSharedInstance ( ).createScanmanMsgEvent ( 5, new String[] { "Auth failed: loginFlag", user.getId ( ) } );
				Main.eventQueue.add ( event );
			}
			return;
		}
		final InfomanUser currentUser = ( InfomanUser ) Main.blackboard.get ( currentUserItem );
		if ( ! isAuthenticated ( ) && currentUser != null && currentUser.equals ( user ) ) {
			/** same user logs in again; only traced */
			log.trace ( "login() same user as previous session" );
		}
		/** check permission */
		if ( getAcl ( ).hasAccess ( user ) ) {
			log.trace ( "access grant" );
			// accept
			Main.blackboard.put ( currentUserItem, user );
			Main.blackboard.put ( authenticatedItem, Boolean.TRUE );
			/** auth.event.login, auth.event.login.afterUse */
			if ( isEventAfterLogin ( ) || isEventAfterLoginAfterUse ( ) && isUsed ( ) ) {
				final Properties event = WwtEventBuilder.getSharedInstance ( ).createUseEvent ( unitId, System.currentTimeMillis ( ), user.getId ( ), true );
				addPosition ( event );
				Main.eventQueue.add ( event );
			}
			/** clear led */
			setLED ( ledAccessDenied, false );
			/** set led blinking. Flash as notification. */
			ledBlinker ( ledAccessGrant, true, true, ACCESS_GRANT_LED_BLINK_INTERVAL, 6 );
		} else {
			log.trace ( "access denied" );
			Main.blackboard.putForceNotify ( accesDeniedItem, Boolean.TRUE );// accessDeniedItem to true / notify
			// reject
			if ( currentUser == null ) {
				/** clear led */
				setLED ( ledAccessGrant, false );
				/** set led blinking */
				ledBlinker ( ledAccessDenied, true, ledAccessDeniedOnIfReady, ACCESS_DENIED_LED_BLINK_INTERVAL, 6 ); // on, off, on, off, on, off => 6 changes
			} else {
				/** set led blinking */
				ledBlinker ( ledAccessDenied, true, false, ACCESS_DENIED_LED_BLINK_INTERVAL, 6 ); // on, off, on, off, on, off => 6 changes
			}
			if ( isEventAccessDenied ( ) ) { // message access denied
				final Properties event = WwtEventBuilder.getSharedInstance ( ).createScanmanMsgEvent ( 5, new String[] { "Auth failed: access denied", user.getId ( ) } );
				Main.eventQueue.add ( event );
			}
			if ( isAccessDeniedNotify ( ) ) {
				final Properties event = WwtEventBuilder.getSharedInstance ( ).createNotifyEvent ( getUnitId ( ), System.currentTimeMillis ( ), getAccessDeniedNotifyId ( ),
																									true );
				WwtEventBuilder.getSharedInstance ( ).addUserInformation ( event, user.getId ( ), true );
				addPosition ( event );
				Main.eventQueue.add ( event );
			}
		}
	}

	/**
	 * Logout
	 */
	protected void logout ( ) {
		logout ( false );
	}

	/**
	 * Logout
	 *
	 * @param forceLogoffEvent force use/not use message.<br>
	 *                         true create use/not use message
	 */
	protected synchronized void logout ( final boolean forceLogoffEvent ) {
		log.trace ( "logout()" );
		/** Ignore logout on not authenticated state. */
		final Boolean value = ( Boolean ) Main.blackboard.get ( authenticatedItem );
		if ( value != null && ! value ) {
			log.trace ( "logout() double logout. Prevent event" );
			return;
		}
		InfomanUser oldUser = ( InfomanUser ) Main.blackboard.get ( currentUserItem );
		/**
		 * the runner is invoked after the observers were notified
		 */
		final Runnable runner = new AuthenticationHandlerClosure ( this );
		final Map options = new HashMap ( 3 );
		options.put ( ObservableBlackboardDecorator.NOTIFY_BEFORE_CHANGE, null );
		options.put ( ObservableBlackboardDecorator.INVOKE_AFTER_NOTIFY, runner );
		options.put ( AsyncObservableBlackboardDecorator.SYNC_NOTIFY, null ); // notify synchronous
		Main.blackboard.put ( authenticatedItem, Boolean.FALSE, options );
		if ( oldUser == null ) {
			oldUser = ACLImpl.DEFAULT_UNKOWN_USER;
		}
		/** auth.event.logout, auth.event.logout.afterUse */
		if ( isEventAfterLogout ( ) || isEventAfterLogoutAfterUse ( ) && isUsed ( ) || forceLogoffEvent ) {
			final Properties event = WwtEventBuilder.getSharedInstance ( ).createUseEvent ( unitId, System.currentTimeMillis ( ), oldUser.getId ( ), false );
			addPosition ( event );
			Main.eventQueue.add ( event );
		}
		setUsed ( false ); // reset used state
		if ( notAuthenticatedUserItem != null ) {
			Main.blackboard.put ( notAuthenticatedUserItem, Boolean.FALSE );
		}
		setLED ( ledAccessDenied, ledAccessDeniedOnIfReady && isLoginReady ( ) ); // if LED use state on if ready
		setLED ( ledAccessGrant, false );
	}

	/**
	 * Set LED. Blackboard item change
	 *
	 * @param ledBlackboardItem LED item
	 * @param value             control value
	 */
	protected void setLED ( final String ledBlackboardItem, final boolean value ) {
		if ( ledBlackboardItem == null ) {
			return;
		}
		Main.blackboard.put ( ledBlackboardItem, new Boolean ( value ) );
	}

	/**
	 * Cancel the pending user removal task, if any.
	 */
	protected void cancelRemoteUserAfterLogoutTimerTask ( ) {
		if ( removeUserAfterLogoutTimerTask != null ) {
			removeUserAfterLogoutTimerTask.cancel ( );
			removeUserAfterLogoutTimerTask = null;
		}
	}


}
