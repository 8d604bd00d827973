/*
 * Keeps the allow and deny lists that decide whether an InfomanUser may use the service, each a
 * map keyed by user id and guarded by locking on that map. init reads the authorization flag
 * first. It then either loads the allowed list from the ACL file or, if the file is missing,
 * queues events asking for the list. Last, it merges ids taken from the properties into both
 * lists. hasAccess checks the allowed map and then the denied map. updateACL replaces a whole
 * list, and for the allowed list it can write the result back through save, whose line format
 * parseInfomanUsers reads back.
 */
package de.seldelia.infoman.user;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.ACL;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.handler.wwt.ACLUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsive to manage the allow/deny list of the system. If
 * authorization is enabled all connecting System have to be in allowed map. The
 * denied map can be used to deny some of the allowed System for using this
 * Service.
 * 
 */
public final class ACLImpl implements ACL {

	private static final Log log = LogFactory.getLog(ACLImpl.class);

	/**
	 * Id given to the shared placeholder user below.
	 */
	private static final String DEFAULT_UNKOWN_USER_ID = "0000000000000000";

	public static final InfomanUser DEFAULT_UNKOWN_USER = new InfomanUserImpl(
			DEFAULT_UNKOWN_USER_ID);

	public static final String DEFAULT_ACL_FILE = "/home/infoman/infomanACL";

	private static ACL acl = new ACLImpl();

	public static ACL getSharedInstance() {
		return sharedInstance;
	}

	private static final ACL sharedInstance = new ACLImpl();

	/**
	 * Both maps use the user id as key and an InfomanUser as value, so a second entry with the
	 * same id replaces the first.
	 */
	private final Map allowedUsers = new HashMap();

	private final Map deniedUsers = new HashMap();

	private String aclFilePath = DEFAULT_ACL_FILE;

	/**
	 * Flag for enable ACL usage
	 */
	private boolean authorization = true;

	protected ACLImpl() {
	}

	public void addUser(InfomanUser user, boolean allowed) {
		if (allowed) {
			synchronized (allowedUsers) {
				allowedUsers.put(user.getId(), user);
			}
		} else {
			synchronized (deniedUsers) {
				deniedUsers.put(user.getId(), user);
			}
		}
	}

	/**
	 * @return Returns the aclFilePath.
	 */
	public String getAclFilePath() {
		return aclFilePath;
	}

	/**
	 * Copies are made under the lock, so callers can iterate the result while other threads change
	 * the lists.
	 */
	public Map getUsers(boolean allowed) {
		if (allowed) {
			synchronized (allowedUsers) {
				return new HashMap(allowedUsers);
			}
		} else {
			synchronized (deniedUsers) {
				return new HashMap(deniedUsers);
			}
		}
	}

	public boolean hasAccess(InfomanUser user) {
		if (!authorization) {
			return true;
		}

		boolean allowed = false;
		synchronized (allowedUsers) {
			allowed = allowedUsers.containsKey(user.getId());
			// With no allowed ids but some denied ids, the list works as a deny list: with allowed
			// empty and denied holding A, user B gets true and user A is turned to false below.
			// With both lists empty, every user gets false.
			if ((allowedUsers.size() == 0) && (deniedUsers.size() > 0)) {
				allowed = true;
			}
		}

		if (allowed) {
			synchronized (deniedUsers) {
				if (deniedUsers.containsKey(user.getId())) {
					allowed = false;
				}
			}
		}

		return allowed;
	}

	/**
	 * Grants access only if the basic check passes and the user's entry in the allowed map holds
	 * the permission. A user let in only by the deny-list rule, or by authorization being off, has
	 * no allowed entry and so gets false.
	 */
	public boolean hasAccess(InfomanUser user, String permission) {
		boolean allowed = false;

		// the acl don't use permissions it doesn't have, so get this to live
		// only if the default functionality found access
		allowed = hasAccess(user);
		if (allowed) {
			allowed = false;
			// Check user permission
			synchronized (allowedUsers) {
				if (allowedUsers.containsKey(user.getId())) {
					InfomanUser userCheck = (InfomanUser) allowedUsers.get(user
							.getId());
					allowed = userCheck.hasPermission(permission);
				}
			}
		}
		return allowed;
	}

	public void init(Properties properties) {

		// check if acl authorization is used

		authorization = ConfigParserUtil.parseBoolean(properties
				.getProperty("auth.authorization"));

		// Ids from the file are loaded before the property lists, so the property ids are added on
		// top and replace file entries with the same id.
		if (authorization) {
			File file = new File(aclFilePath);
			if (!file.exists()) {
				// With no file, the allowed list starts empty, and two events are queued to ask
				// for the list.
				allowedUsers.clear();
				log.debug("no ACL file found");
				Main.eventQueue.add(WwtEventBuilder.getSharedInstance()
						.createACLRequestEvent());
				Main.eventQueue
						.add(WwtEventBuilder.getSharedInstance()
								.createScanmanMsgEvent(5,
										new String[] { "initACLrequest" }));
			} else {
				try {
					load();
				} catch (IOException ex) {
					log.error("runs during load allowed users list into", ex);
				}
			}
		}

		// get a list of allowed users from properties
		String aUsers = properties.getProperty("auth.acl.allowed");
		if ((aUsers != null) && !aUsers.trim().equals("")) {
			// get user from allowed ones
			String[] aUsersList = StringUtils.split(aUsers.trim(), " \t\f");
			for (int i = 0; i < aUsersList.length; i++) {
				// allow the specified user
				String allowUserId = aUsersList[i];

				if ((allowUserId != null) && !allowUserId.trim().equals("")) {
					InfomanUser user = new InfomanUserImpl(allowUserId);
					addUser(user, true);
				}
			}
		}

		// get a list of denied users from properties
		String dUsers = properties.getProperty("auth.acl.denied");
		if ((dUsers != null) && !dUsers.trim().equals("")) {
			// tokenize users to deny
			String[] dUsersList = StringUtils.split(dUsers.trim(), " \t\f");
			for (int i = 0; i < dUsersList.length; i++) {
				// deny the specified user
				String denyUserId = dUsersList[i];
				if ((denyUserId != null) && !denyUserId.trim().equals("")) {
					InfomanUser user = new InfomanUserImpl(denyUserId);
					addUser(user, false);
				}
			}
		}

	}

	/**
	 * @return Returns the authorization.
	 */
	public boolean isAuthorization() {
		return authorization;
	}

	public void load() throws IOException {
		File file = new File(aclFilePath);
		if (!file.exists()) {
			log.debug("no ACL file found");
			return;
		}

		// Passes save=false so that loading the file does not write it straight back.
		Set users = ACLUtil.getACLSet(new FileInputStream(file));
		updateACL(users, true, false);

	}

	public void removeUser(InfomanUser user, boolean allowed) {
		if (allowed) {
			synchronized (allowedUsers) {
				allowedUsers.remove(user.getId());
			}
		} else {
			synchronized (deniedUsers) {
				deniedUsers.remove(user.getId());
			}
		}
	}

	public void save() throws IOException {
		log.trace("saveAllowedACL()");

		// Opening the stream truncates the file. Each allowed user is then written as its toString
		// form on its own line, such as "abc {read, write}".
		FileOutputStream out = new FileOutputStream(aclFilePath);
		Iterator it = allowedUsers.keySet().iterator();
		while (it.hasNext()) {
			InfomanUser user = (InfomanUser) allowedUsers.get(it.next());
			out.write(user.toString().getBytes());
			out.write('\n');
		}
		out.close();
		log.trace("saveAllowedACL() - done");
	}

	public void setAclFilePath(String aclFilePath) {
		this.aclFilePath = aclFilePath;
	}

	/**
	 * @param authorization
	 *            The authorization to set.
	 */
	public void setAuthorization(boolean authorization) {
		this.authorization = authorization;
	}

	/**
	 * The public entry point always saves after replacing the allowed list.
	 */
	public void updateACL(Set users, boolean allowed) {
		updateACL(users, allowed, true);
	}

	protected Map parseInfomanUsers(Set users) {
		Map infomanUsers = new HashMap();
		if ((users == null) || users.isEmpty()) {
			return infomanUsers;
		}
		Iterator it = users.iterator();
		while (it.hasNext()) {
			String line = (String) it.next();
			// check if permissions available
			int indexPermissionStart = line.indexOf(" {");
			int indexPermissionEnd = line.indexOf("}");

			String userId = null;
			Set userPermissions = new HashSet();

			if (indexPermissionStart == -1) {
				userId = StringUtils.trimToNull(line);

			} else {
				userId = StringUtils.trimToNull(StringUtils.substring(line, 0,
						indexPermissionStart));
			}

			// Blank lines, and lines that begin with " {", give a null id and are skipped.
			if (userId == null) {
				log.error("no UserId in line");
				continue;
			}

			// If "}" is missing, the user is still added, with an empty permission set.
			if ((indexPermissionStart > 0) && (indexPermissionEnd > 0)) {
				String permissions = StringUtils.substring(line,
						indexPermissionStart + 2, indexPermissionEnd);
				StringTokenizer permissionTokens = new StringTokenizer(
						permissions, ",");
				while (permissionTokens.hasMoreElements()) {
					userPermissions.add(permissionTokens.nextToken().trim());
				}
			}

			InfomanUser user = new InfomanUserImpl(userId, userPermissions);
			// A later line with the same id replaces the earlier one.
			infomanUsers.put(user.getId(), user);
		}

		return infomanUsers;
	}

	protected void updateACL(Set users, boolean allowed, boolean save) {
		log.trace("updateACL()");

		Map infomanUsers = parseInfomanUsers(users);

		if (allowed) {
			synchronized (allowedUsers) {
				// Clearing before putAll makes the new set replace the whole list rather than
				// merge into it. An empty or null set empties the list.
				allowedUsers.clear();
				allowedUsers.putAll(infomanUsers);

				// Only the allowed list is ever saved, and the save runs while the lock is still
				// held.
				if (save) {
					try {
						save();
					} catch (IOException ex) {
						log
								.error("runs during save user list into", ex);
					}
				}

			}
		} else {
			synchronized (deniedUsers) {
				deniedUsers.clear();
				deniedUsers.putAll(infomanUsers);
			}
		}

		log.trace("updateACL() - done");

	}

}
