package de.seldelia.infoman.handler;

import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.impl.DefaultThreadGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Utility to update ACLs
 */
public final class ACLUpdateUtil {

	private static final Log log = LogFactory.getLog(ACLUpdateUtil.class);
	private static AuthenticationACLUpdateTask currentACLUpdateTask;

	private ACLUpdateUtil() {

	}

	/**
	 * update the access control list of the given authentication handler<br/>
	 *
	 * These methods checks if an update is already running with the same token and starts a new update if needed<br/>
	 * The acl can be added directly to the event in e value-pair
	 * @param authenticationHandler the ACL to update
	 * @param event the event which trigger the update
	 */
	public synchronized static void updateACL(AuthenticationHandler authenticationHandler, ResponseDecoder event) {
		log.trace("updateACL()");
		AuthenticationACLUpdateTask aclUpdateTask = new AuthenticationACLUpdateTask();
		aclUpdateTask.init(InfomanMain.getConfiguration()); // init with infoman properties
		aclUpdateTask.setAuthenticationHandler(authenticationHandler);
		addOptionalACL(aclUpdateTask, event);
		addACLUpdateToken(aclUpdateTask, event);

		if (currentACLUpdateTask == null || currentACLUpdateTask.isFinished()) {
			startUpdateTask(aclUpdateTask);
		} else if (aclUpdateTask.getToken() != null) {
			if (!aclUpdateTask.getToken().equals(currentACLUpdateTask.getToken())) {
				currentACLUpdateTask.cancel();
				startUpdateTask(aclUpdateTask);
			} else {
				log.trace("update with same token is still running, wait until finish");
			}
		}
		log.trace("updateACL() - end");
	}

	protected static void addACLUpdateToken(AuthenticationACLUpdateTask aclUpdateTask, ResponseDecoder event) {
		EventPayload payload = event.getPayload("ACLUpdate");
		if (payload != null) {
			aclUpdateTask.setToken(new String(payload.getPayload()));
		}
	}

	protected static void addOptionalACL(AuthenticationACLUpdateTask aclUpdateTask, ResponseDecoder event) {
		if (aclUpdateTask.getAuthenticationHandler() == null) {
			return;
		}
		EventPayload payload = event.getPayload(
                new StringBuffer().append("ACL-u").
                        append(aclUpdateTask.getAuthenticationHandler().getUnitId()).toString());
		if (payload != null) {
			aclUpdateTask.setAclContent(payload.getPayload());
		}
	}

	protected static void startUpdateTask(AuthenticationACLUpdateTask aclUpdateTask) {
		currentACLUpdateTask = aclUpdateTask;
		String threadSuffix = aclUpdateTask.getToken();
		if (threadSuffix == null) {
			threadSuffix = "[no token]";
		}
		Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), aclUpdateTask,
                new StringBuffer().append("ACLUpdate-").append(threadSuffix).toString());
		thread.setDaemon(true);
		thread.start();
	}
}
