package de.seldelia.infoman.scl.action;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.scl.action.scldecision.SCLDecisionFactory;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLLoginAction extends AbstractSCLAction implements BlackboardItemObserver {
	
	
	private static final Log log = LogFactory.getLog(SCLLoginAction.class);
	
	
	private static final String CK_PERMISSIONS = "scl.priviligedPermission";

	
	private static final String CK_PRIVILIGED_USERS = "scl.priviligedUsers";
	

	/**
	 * The properties to configure the action
	 */
	private Properties configuration;

	
	/**
	 * The used decision component to deicde if the SCL check is required
	 */
	private SCLDecision sclDecision;
	
	
	/**
	 * A list of permissions, which represents a priviliged user
	 */
	private final Set priviligedPermissions = new HashSet();

	/**
	 * A list of user ids, which are priviliged
	 */
	private final Set priviligedUsers = new HashSet();
	

	public void blackboardItemChanged(String key, Object item) {
		log.trace("blackboardItemChanged");
		
		if (item instanceof String) {
			item = convertIntoInfomanUser((String) item);
		}

		if (!(item instanceof InfomanUser)) {
			throw new IllegalArgumentException("can only deal with instances of InfomanUser");
		}

		performLogin((InfomanUser) item);
	
		log.trace("blackboardItemChanged - done");
	}
	

	public void init(Properties configuration, ObservableBlackboard blackboard) {
		log.trace("init()");
		
		this.configuration = configuration;
		
		priviligedPermissions.clear();
		priviligedPermissions.addAll(Arrays.asList(ConfigParserUtil.getInlineStringArray(configuration, CK_PERMISSIONS)));
		
		priviligedUsers.clear();
		priviligedUsers.addAll(Arrays.asList(ConfigParserUtil.getInlineStringArray(configuration, CK_PRIVILIGED_USERS)));
		
		// register listener for current user change
		blackboard.addObserver(this, configuration.getProperty("auth.out.currentUser"));
	}
	
	
	/**
	 * Converts a given user id into an InfomanUser without any permissions.
	 * 
	 * @param userId the id of the user
	 * @return the resulting InfomanUser
	 */
	protected InfomanUser convertIntoInfomanUser(String userId) {
		log.trace("convertIntoInfomanUser()");
		
		// create a dummy user
		final String id = userId;
		return new InfomanUser() {

			public String getId() {
				return id;
			}
			
			public Set getPermissions() {
				return Collections.EMPTY_SET;
			}
		
			public boolean hasPermission(String permission) {
				return false;
			}
		};
	}
	
	
	protected boolean isPriviligedUser(InfomanUser user) {
		if (priviligedUsers.contains(user.getId())) {
			// user has been listed
			return true;
		}
		
		// check every permission
		Iterator it = priviligedPermissions.iterator();
		while (it.hasNext()) {
			if (user.hasPermission((String) it.next())) {
				// user has the given permission
				return true;
			}
		}
		
		// the user is not priviliged
		return false;
	}
	
	
	/**
	 * Returns if the SCL fill for the given user is necessary
	 * 
	 * @param userId the user to check
	 * @return true if the SCL fill is necessary
	 */
	protected boolean isSCLnecessary(InfomanUser userId) {
		return sclDecision.isFillNecessary(userId);
	}
	
	protected boolean isVehicleStillUseable() {
		return  getSclController().isVehicleStillUseable();
	}

	protected void performLogin(InfomanUser user) {
		// init scl decider
		try {
			sclDecision = SCLDecisionFactory.create(getSclController(), configuration);
		} catch (Exception ex) {
			getSclController().reportError(log, "performLogin(DF)", ex);
			return;
		}
		
		// check if that user is priviliged
		if (isPriviligedUser(user)) {
			// allow access to the mechanic menu

			// show the mechanic options
			getSclController().showMechanicMenu(user);
		} else {			

			if (isVehicleStillUseable()) {
				if (isSCLnecessary(user)) {
					// show SCL fill

					// prepare SCL checklist
					getSclController().startSCLfill(user);
				} else {
					// show welcome message
					getSclController().showWelcomeMessageNoSclNecessary();
				}
			} else {
				// show park immediately popup
				getSclController().showParkInSafePlaceMessage();			
			} // if
		} // if
	} // method
	
} // class
