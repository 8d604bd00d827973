package de.seldelia.infoman.handler;

import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.impl.DefaultThreadGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to handle concurrent ACL update events. This util is responsible to ensure that the ACL update runs only with
 * the newest token and ignores older ones.
 */
public final class ACLUpdateUtil {

	/** logger */
	private static final Log log = LogFactory.getLog(ACLUpdateUtil.class);

	/**
	 * Reference on the current running task.
	 */
	private static AuthenticationACLUpdateTask currentACLUpdateTask;

	/**
	 * Utility class can't be instantiated.
	 */
	private ACLUpdateUtil() {
	}

	/**
	 * Perform ACL update.
	 * 
	 * @param authenticationHandler handler to update
	 * @param payload message payload from server
	 */
	public static synchronized void updateACL(AuthenticationHandler authenticationHandler, ResponseDecoder payload) {
		log.trace("updateACL()"); //$NON-NLS-1$

		/*
		 * Create a new ACL update task instance on every call.
		 */
		AuthenticationACLUpdateTask aclUpdateTask = new AuthenticationACLUpdateTask();
		aclUpdateTask.init(InfomanMain.getConfiguration());
		aclUpdateTask.setAuthenticationHandler(authenticationHandler);
		addOptionalACL(aclUpdateTask, payload);

		/*
		 * Use the token, if available. Otherwise this field is null.
		 */
		addACLUpdateToken(aclUpdateTask, payload);

		if (currentACLUpdateTask == null || currentACLUpdateTask.isFinished()) { // at first call
			startUpdateTask(aclUpdateTask);
		} else if (aclUpdateTask.getToken() != null) { // don't try to cancel the task without token
			if (!aclUpdateTask.getToken().equals(currentACLUpdateTask.getToken())) { // if same token, than the same
																						// update as before
				// cancel the current task
				currentACLUpdateTask.cancel();
				startUpdateTask(aclUpdateTask);
			} else {
				log.trace("update with same token is still running, wait until finish"); //$NON-NLS-1$
			}
		}

		log.trace("updateACL() - end"); //$NON-NLS-1$
	}

	/**
	 * Tries to read the token from the payload.
	 */
	protected static void addACLUpdateToken(AuthenticationACLUpdateTask aclUpdateTask, ResponseDecoder payload) {
		EventPayload ep = payload.getPayload("ACLUpdate");
		if (ep != null) {
			aclUpdateTask.setToken(new String(ep.getPayload()));
		}
	}

	/**
	 * Tries to read the ACL content for the handler's unit from the payload.
	 */
	protected static void addOptionalACL(AuthenticationACLUpdateTask aclUpdateTask, ResponseDecoder payload) {
		if (aclUpdateTask.getAuthenticationHandler() == null) {
			return;
		}
		EventPayload ep = payload.getPayload(new StringBuffer("ACL-u").append(aclUpdateTask.getAuthenticationHandler().getUnitId()).toString()); //$NON-NLS-1$
		if (ep != null) {
			aclUpdateTask.setAclContent(ep.getPayload());
		}
	}

	/**
	 * Start and save update task.
	 * 
	 * @param aclUpdateTask update task
	 */
	protected static void startUpdateTask(AuthenticationACLUpdateTask aclUpdateTask) {
		currentACLUpdateTask = aclUpdateTask;
		String token = aclUpdateTask.getToken();
		if (token == null) {
			token = "[no token]"; //$NON-NLS-1$
		}
		Thread t = new Thread(DefaultThreadGroup.getSharedInstance(), aclUpdateTask, new StringBuffer(
				"ACLUpdate-").append(token).toString()); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
	}

}
