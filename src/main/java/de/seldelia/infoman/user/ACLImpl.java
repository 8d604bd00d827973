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
 * This class holds the lists of users that are allowed or denied access to the infoman service.<br> 
 * The allowed users are loaded from the ACL file; further allowed and denied users
 * can be passed by the properties "auth.acl.allowed" and "auth.acl.denied".
 * 
 * This class is a singleton and provides the following features:
 * <ul>
 * <li>allow a set of users, deny all other user (default)<br>
 * {@link #allowedUsers} is populated and {@link #deniedUsers} is empty</li>
 * <li>deny a set of users only, allow all other user<br>
 * {@link #deniedUsers} is populated and {@link #allowedUsers} is empty</li>
 * </ul>
 * 
 * @see ACLUtil
 */
public final class ACLImpl implements ACL {
	private final static Log log = LogFactory.getLog(ACLImpl.class);

	/**
	 * default unknown user
	 */
	public static final InfomanUser DEFAULT_UNKOWN_USER = new InfomanUserImpl("0000000000000000");
	
	/**
	 * default error state users, used for error indication
	 */
	public static final InfomanUser DEFAULT_ERROR_USER = new InfomanUserImpl("1111111111111111");

	public static final String DEFAULT_ACL_FILE = "/home/infoman/infomanACL";
	
	private static final ACL sharedInstance = new ACLImpl();

	private final Map allowedUsers = new HashMap();

	private final Map deniedUsers = new HashMap();

	private String aclFilePath = DEFAULT_ACL_FILE;

	/**
	 * default: activate authorization by default, 
	 * if you want to deactivate this feature, you have to use the {@link #setAuthorization(boolean)} method.
	 */
	
	private boolean authorization = true;

	protected ACLImpl() {
		// singleton
	}

	public static ACL getSharedInstance() {
		return sharedInstance;
	}

	/**
	 * @see  de.seldelia.infoman.api.user.ACL#addUser(de.seldelia.infoman.api.user.InfomanUser, boolean)
	 */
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
	 * @return the aclFilePath
	 */
	public String getAclFilePath() {
		return aclFilePath;
	}

	public Map getUsers(boolean allowed) {
		
		if (allowed) {
			synchronized (allowedUsers) {
				return new HashMap(allowedUsers);
			}
		}
		else {
			synchronized (deniedUsers) {
				return new HashMap(deniedUsers);
			}
		}
		

	}

	/**
	 * @see de.seldelia.infoman.api.user.ACL#hasAccess(de.seldelia.infoman.api.user.InfomanUser)
	 */
	public boolean hasAccess(InfomanUser user) {

		if (! authorization) {
			return true;
		}
		
		boolean allowed = false;

		synchronized (allowedUsers) {
			// check if user has access
			allowed = allowedUsers.containsKey(user.getId());

			// set allowed to true, if there any other users are blocked
			if (allowedUsers.size() == 0 && deniedUsers.size() > 0) {
				allowed = true;
			}

		}

		if (allowed) {

			synchronized (deniedUsers) {
				allowed = true;
				if (deniedUsers.containsKey(user.getId())) {
					allowed = false;
				}

			}

		}

		return allowed;
	}

	/**
	 * @see de.seldelia.infoman.api.user.ACL#hasAccess(de.seldelia.infoman.api.user.InfomanUser, java.lang.String)
	 */
	public boolean hasAccess(InfomanUser user, String permission) {
		
		boolean allowed = false;
		
		allowed = hasAccess(user);
		
		if (allowed) {
			
			allowed = false;

			synchronized (allowedUsers) {
				if (allowedUsers.containsKey(user.getId())) {
					
					InfomanUser userCheck = (InfomanUser) allowedUsers.get(user.getId());
					
					allowed = userCheck.hasPermission(permission);
					
				}

			}
			
		}
		
		return allowed;
	}


	public void init(Properties properties) {
		

			// check for authorization flag
			this.authorization = ConfigParserUtil.parseBoolean(properties.getProperty("auth.authorization"));
			
			
			// load if normal authorization has been activated
			if (this.authorization) {
				
				
				File file = new File(this.aclFilePath);
				
				if (!file.exists()) {
					
					// clean the allowed list
					allowedUsers.clear();
					// we can't load an empty acl list
					log.debug("no ACL file found");
					
					// we will send a request to wwt, for requesting a new acl list
					Main.eventQueue.add(WwtEventBuilder.getSharedInstance().createACLRequestEvent());
					
    				// we will send a notice to scanman
					Main.eventQueue.add(WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"initACLrequest"}));
					
				} else {
				
					try {
						load();
					} catch (IOException ex) {
						log.error("runs during load allowed users list into", ex);
					}
				
				}
								
			}
			
			
			//
			// now we can add some additional list
			
			final String LIST_SEPARATOR = " \t\f"; 
			
			// check for user list
			
			String aUsers = properties.getProperty("auth.acl.allowed");
			
			
			if (aUsers != null && ! aUsers.trim().equals("")) {
				
				String [] aUsersList = StringUtils.split(aUsers.trim(), LIST_SEPARATOR);
				
				for (int i=0; i < aUsersList.length; ++i) {
					
					String allowUserId  = aUsersList[i];
					
					if (allowUserId != null && ! allowUserId.trim().equals("")) {
						
						InfomanUser user = new InfomanUserImpl(allowUserId);

						addUser(user, true);
						
					}
					
				}
				
			}
			
			
			// denied list
			
			String dUsers = properties.getProperty("auth.acl.denied");
			
			
			if (dUsers != null && ! dUsers.trim().equals("")) {
				
				String [] dUsersList = StringUtils.split(dUsers.trim(), LIST_SEPARATOR);
				
				for (int i=0; i < dUsersList.length; ++i) {
					
					String denyUserId  = dUsersList[i];
					
					if (denyUserId != null && ! denyUserId.trim().equals("")) {
						
						InfomanUser user = new InfomanUserImpl(denyUserId);

						addUser(user, false);
						
					}
					
				}
				
			}
			

	
	}

	/**
	 * check if authorization has been activated<br>
	 * this is init parameter, so you have to invoke {@link #init(Properties)}
	 * to get this flag.
	 * 
	 * @return the authorization
	 */
	public boolean isAuthorization() {
		return authorization;
	}

	/**
	 * Load allowed users list from {@link #aclFilePath}
	 * 
	 * @throws IOException
	 */
	public void load() throws IOException {

		File file = new File(this.aclFilePath);

		if (!file.exists()) {
			// we can't load an empty acl list
			log.debug("no ACL file found");
			return;
		}

		Set users = ACLUtil.getACLSet(new FileInputStream(file));

		updateACL(users, true, false);

	}

	/**
	 * @see  de.seldelia.infoman.api.user.ACL#removeUser(de.seldelia.infoman.api.user.InfomanUser, boolean)
	 */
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

	/**
	 * Save the list of allowed users
	 * 
	 * @throws IOException
	 */
	public void save() throws IOException {

		log.trace("saveAllowedACL()");

		FileOutputStream out = new FileOutputStream(this.aclFilePath);

		Iterator it = allowedUsers.keySet().iterator();
		
		while (it.hasNext()) {
			// get next id
			InfomanUser user = (InfomanUser) allowedUsers.get(it.next());
			// write to stream
			out.write( user.toString().getBytes() );
			out.write('\n');
		}

		out.close();

		log.trace("saveAllowedACL() - done");

	}

	/**
	 * @param aclFilePath the aclFilePath to set
	 */
	public void setAclFilePath(String aclFilePath) {
		this.aclFilePath = aclFilePath;
	}

	/**
	 * enable or disable authorization
	 * 
	 * @param authorization
	 * 		new state of the authorization
	 */
	public void setAuthorization(boolean authorization) {
		this.authorization = authorization;
	}

	/**
	 * @see de.seldelia.infoman.api.user.ACL#updateACL(java.util.Set, boolean)
	 */
	public void updateACL(Set users, boolean allowed) {
		updateACL(users, allowed, true);

	}

	protected Map parseInfomanUsers(Set users) {
				
		final Map infomanUsers = new HashMap();
		
		if (users == null || users.isEmpty()) {
			return infomanUsers;
		}
		

		Iterator it = users.iterator();
		
		while (it.hasNext()) {
			
			
			String line = (String) it.next();

			final int indexPermissionStart = line.indexOf(" {");
			final int indexPermissionEnd = line.indexOf("}");
			
			String userId = null;
			
			Set userPermissions = new HashSet();
			
			if (indexPermissionStart == -1) {
				userId = StringUtils.trimToNull(line);
			} else {
				userId = StringUtils.trimToNull(StringUtils.substring(line, 0, indexPermissionStart));
			}

			if (userId == null) {
				log.error("no UserId in line");
				continue;
			}
			
			// permissions are surrounded within brackets {}
			if (indexPermissionStart > 0 && indexPermissionEnd > 0) {
				
				String permissions = StringUtils.substring(line, indexPermissionStart + 2, indexPermissionEnd);
				
				StringTokenizer permissionTokens = new StringTokenizer(permissions, ",");
				
				while (permissionTokens.hasMoreElements()) {
				
					String permission = permissionTokens.nextToken().trim();
					
					userPermissions.add( permission );
				
				}
				
			}
			
			InfomanUser user = new InfomanUserImpl(userId, userPermissions);

			infomanUsers.put(user.getId(), user);

		}
	
		return infomanUsers;
	
	}
	
	protected void updateACL(Set users, boolean allowed, boolean save) {

		log.trace("updateACL()");
		
		final Map infomanUsers = parseInfomanUsers(users);

		if (allowed) {

			synchronized (allowedUsers) {
				
				allowedUsers.clear();
				
				allowedUsers.putAll(infomanUsers);

				if (save) {
					try {
						save();
					} catch (IOException ex) {
						log.error("runs during save user list into", ex);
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
