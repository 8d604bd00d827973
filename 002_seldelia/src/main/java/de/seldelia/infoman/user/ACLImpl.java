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
 * Default implementierung mit einer Liste von erlauben und verboten Nutzer.
 *
 */
public final class ACLImpl implements ACL {
    private static final Log log = LogFactory.getLog(ACLImpl.class);
    /** Default user fuer den Fall, falls keine Userkennung uebergeben wurde */
    public static final InfomanUser DEFAULT_UNKOWN_USER = new InfomanUserImpl("0000000000000000");
    /** Default user fuer den Fehlerfall */
    public static final InfomanUser DEFAULT_ERROR_USER = new InfomanUserImpl("1111111111111111");
    /** Default Pfad zur ACL-Datei */
    public static final String DEFAULT_ACL_FILE = "/home/infoman/infomanACL";
    /** Einziges ACL */
    private static final ACL sharedInstance = new ACLImpl();
    
    /** Liste alle erlaubten Nutzer (befuellt aus der ACL-File) */
    private final Map allowedUsers = new HashMap();
    /** Liste aller verbotenen Nutzer */
    private final Map deniedUsers = new HashMap();
    /** Pfad zur ACL-Datei */
    private String aclFilePath = DEFAULT_ACL_FILE;
    /** Zeigt an, ob Authorisierung aktiviert ist. */
    private boolean authorization = true;
    
    /** Geschuetzter Konstruktor damit von aussen keine Instanzen erzeugt werden koennen */
    protected ACLImpl() {}
    
    /**
     * 
     * @return Eine Instanz eines ACL.
     */
    public static ACL getSharedInstance() {
    	// The class is final and the constructor protected, so this is the only instance.
    	return ACLImpl.sharedInstance;
    }
    
    /**
     * Fuegt einen Nutzer in eine von zwei Listen ein.
     * @param user der Nutzer der zur Liste hinzugefuegt werden soll
     * @param allowed Wenn <code>true</code> wird die Liste der erlaubten Nutzer gewaehlt, ansonsten die Liste der verbotenen.
     */
    public void addUser(InfomanUser user, boolean allowed) {
        if (allowed) {
            synchronized (allowedUsers) {
                // Users are keyed by id, so adding an existing id replaces the earlier entry and
                // its permissions.
                allowedUsers.put(user.getId(), user);
            }
        } else {
            synchronized (deniedUsers) {
                deniedUsers.put(user.getId(), user);
            }
        }
    }
    
    /**
     * Liefert den Pfad zur ACL-Datei.
     * @return den Pfad zur ACL-Datei.
     */
    public String getAclFilePath() {
        return aclFilePath;
    }
    
    /**
     * Liefert den Ausschnitt aus den ACL's.
     * @param allowed Zeigt an, ob die Liste der erlaubten oder verbotenen Nutzer geliefert werden soll.
     * @return die Liste der Nutzer die erlaubt oder verboten sind.
     */
    public Map getUsers(boolean allowed) {
        // Callers get a copy, so changing the returned map does not change the ACL.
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
    
    /**
     * Ermittelt, ob Infoman an den uebergebenen Nutzer ausliefern darf.
     * Die <code>user</code>.id muss in der Liste der erlaubten Nutzer stehen,
     * oder es ist keine Liste von erlaubten verfuegbar bei einer nicht leeren Liste von
     * verbotenen. Aber in der Liste der verbotenen darf er nicht stehen.
     * Wenn in der Authorisierung <code>false</code> eingestellt ist wird erlaubt.
     * 
     * @param user Der Nutzer der getestet werden soll.
     * @return <code>true</code> wenn eine Datenausgabe erlaubt ist, ansonsten <code>false</code>.
     */
    public boolean hasAccess(InfomanUser user) {
        // With authorization switched off, the lists are not consulted at all.
        if (!authorization) {
            return true;
        }
        boolean allowed = false;
        
        synchronized (allowedUsers) {
            allowed = allowedUsers.containsKey(user.getId());
            // With an empty allowed list and a non-empty denied list, every user not on the denied
            // list is admitted. If both lists are empty, nobody is admitted.
            if (allowedUsers.size() == 0 && deniedUsers.size() > 0) {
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
     * Ermittelt ob Infoman an den uebergebenen Nutzer ausliefern darf.
     * Die <code>user</code>.id muss in der Liste der erlaubten Nutzer stehen,
     * oder es ist keine Liste von erlaubten verfuegbar bei einer nicht leeren Liste von
     * verbotenen. Aber in der Liste der verbotenen darf er nicht stehen.
     * 
     * Unter den erlaubten Nutzern muss er die Permission haben,
     * die ueberprueft werden soll.
     * Verbotene Nutzer koennen keine Permissions haben.
     * 
     * @param user Der Nutzer der getestet werden soll.
     * @param permission Permission die ueberprueft werden soll.
     * @return <code>true</code> wenn eine Datenausgabe erlaubt ist, ansonsten <code>false</code>.
     */
    public boolean hasAccess(InfomanUser user, String permission) {
        boolean allowed = false;
        
        /* 1. Schritt enthaelt sich der Nutzer in den Listen? */
        allowed = hasAccess(user);
        /* 2. Schritt besitzt der Erlaubte Nutzer die Permission? */
        if (allowed) {
            // A user admitted only through the empty-allowed-list rule ends up false here, because
            // permissions exist only on entries in the allowed list.
            allowed = false;
            synchronized (allowedUsers) {
                if (allowedUsers.containsKey(user.getId())) {
                    // Permissions come from the stored entry with the same id, not from the user
                    // object that was passed in.
                    InfomanUser userCheck = (InfomanUser) allowedUsers.get(user.getId());
                    allowed = userCheck.hasPermission(permission);
                }
            }
        }
        return allowed;
    }
    
	/**
	 * Initialisiert die ACL.
     * Ist die Authorisierung aktiviert und die ACL Datei nicht vorhanden,
     * wird die Liste der erlaubten Nutzer geleert und die ACL angefordert.
     * Falls die ACL Datei existiert, wird diese ausgelesen.
	 *
	 * @param properties
	 */
	public void init(Properties properties) {
        /* Feststellen ob eine Authorisierung mit ACL List durchgefuehrt werden soll. */
        authorization = ConfigParserUtil.parseBoolean(properties.getProperty("auth.authorization"));
        
        if (authorization) {
            File file = new File(aclFilePath);
            if (!file.exists()) {
                // Without a file, the allowed list starts empty and a request for the ACL is
                // queued. Until it arrives, only the denied list and the properties decide access.
                allowedUsers.clear();
                log.debug("no ACL file found");
                Main.eventQueue.add(WwtEventBuilder.getSharedInstance().createACLRequestEvent());
                Main.eventQueue.add(WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"initACLrequest"}));
            } else {
                try {
                    load();
                } catch (IOException ex) {
                    // A failed load is only logged, and init continues with the property lists.
                    log.error("runs during load allowed users list into", ex);
                }
            }
        }
        
        /* Liest die erlaubten Nutzer der properties ein und traegt sie in die Liste der erlaubten ein. */
        String aUsers = properties.getProperty("auth.acl.allowed");
        // Property users are added after the file was loaded. Loading clears the allowed list, so
        // reversing the order would drop them. They are also added when authorization is off.
        if (aUsers != null && !aUsers.trim().equals("")) {
            // Ids are separated by spaces, tabs or form feeds.
            String[] aUsersList = StringUtils.split(aUsers.trim(), " \t\f");
            for (int i = 0; i < aUsersList.length; i++) {
                String allowUserId = aUsersList[i];
                if (allowUserId != null && !allowUserId.trim().equals("")) {
                    InfomanUser user = new InfomanUserImpl(allowUserId);
                    addUser(user, true);
                }
            }
        }
        
        /* Liest die verbotenen Nutzer und traegt sie ein. */
        String dUsers = properties.getProperty("auth.acl.denied");
        if (dUsers != null && !dUsers.trim().equals("")) {
            String[] dUsersList = StringUtils.split(dUsers.trim(), " \t\f");
            for (int i = 0; i < dUsersList.length; i++) {
                String denyUserId = dUsersList[i];
                if (denyUserId != null && !denyUserId.trim().equals("")) {
                    InfomanUser user = new InfomanUserImpl(denyUserId);
                    addUser(user, false);
                }
            }
        }
    }
    
    public boolean isAuthorization() {
        return authorization;
    }
    
    /**
     * Laedt die ACL File in die Liste der erlaubten Nutzer.
     * @throws IOException
     */
    public void load() throws IOException {
        File file = new File(aclFilePath);
        // A missing file leaves both lists unchanged. Read errors from the file are passed to the
        // caller.
        if (!file.exists()) {
            log.debug("no ACL file found");
            return;
        }
        Set users = ACLUtil.getACLSet(new FileInputStream(file));
        // save=false, so the file that was just read is not written back.
        updateACL(users, true, false);
    }
    
    /**
     * Loescht einen Nutzer aus einer von zwei Listen.
     * @param user der Nutzer der aus der Liste entfernt werden soll
     * @param allowed wenn <code>true</code> wird die Liste der erlaubten Nutzer gewaehlt, ansonsten die Liste der verbotenen.
     */
    public void removeUser(InfomanUser user, boolean allowed) {
        if (allowed) {
            synchronized (allowedUsers) {
                // Removing an id that is not in the list changes nothing.
                allowedUsers.remove(user.getId());
            }
        } else {
            synchronized (deniedUsers) {
                deniedUsers.remove(user.getId());
            }
        }
    }
    
    /**
     * Speichert die allowed Liste in die Datei.
     * @throws java.io.IOException
     */
    public void save() throws IOException {
        log.trace("saveAllowedACL()");
        // The file is overwritten, and only the allowed list is written, one user per line using
        // toString.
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
    
    /**
     * Setzt einen neuen Pfad zur ACL-Datei.
     * @param aclFilePath Pfad zur ACL-Datei.
     */
    public void setAclFilePath(String aclFilePath) {
        this.aclFilePath = aclFilePath;
    }
    
    /**
     * Legt fest ob Authorisierung erzwungen wird.
     * @param authorization ist <code>true</code>, wenn die Authorisierung erzwungen wird, sonst <code>false</code>.
     */
    public void setAuthorization(boolean authorization) {
        this.authorization = authorization;
    }
    
    /**
     * Aktualisiert die entsprechende Liste in dessen die Parameter als erlaubte Nutzer stehen.
     * @param users die Nutzer die zur Liste hinzugefuegt werden sollen
     * @param allowed Wenn <code>true</code> wird die Liste der erlaubten Nutzer gewaehlt, ansonsten die Liste der verbotenen.
     */
    public void updateACL(Set users, boolean allowed) {
        // The public variant always writes the allowed list to the ACL file afterwards.
        updateACL(users, allowed, true);
    }
    
    // --------------------------------------------------- Protected Methods
    
    /**
     * Parst die Uebergebenen Collection mit Strings in Infomanuser.
     * 
     * Das Format muss wie folgt aussehen:
     * 
     * <code>
     * 1234567890123456
     * 1234567890123457 {permission betwen the braces, tokenized by , }
     * </code>
     * 
     * @param users User im neuen Format.
     * @return Ein Map mit Infomanuser, dessen Id als Schluessel benutzt wird.
     */
    protected Map parseInfomanUsers(Set users) {
        
        Map infomanUsers = new HashMap();
        // A null or empty set yields an empty map, so the calling updateACL empties the chosen
        // list.
        if (users == null || users.isEmpty()) {
        	return infomanUsers;
        }
        /* fuer jede Zeile tue ... */
        Iterator it = users.iterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            
            // The permission block is only recognised when a space precedes the brace. "id{a}" is
            // taken whole as the user id.
            int indexPermissionStart = line.indexOf(" {");
            int indexPermissionEnd = line.indexOf("}");
            String userId = null;
            Set userPermissions = new HashSet();
            
            /* wenn  es keine Permissions gibt */
            if (indexPermissionStart == -1) {
                userId = StringUtils.trimToNull(line);
            } else {
                userId = StringUtils.trimToNull(StringUtils.substring(line, 0, indexPermissionStart));
            }
            
            if (userId == null) {
            	log.error("no UserId in line");
            	continue;
            }
            
            // A line with " {" but no "}" yields a user without permissions. For example,
            // "1234567890123457 {read, write}" gives id "1234567890123457" with permissions "read"
            // and "write".
            if ((indexPermissionStart > 0) && (indexPermissionEnd > 0)) {
                String permissions = StringUtils.substring(line, indexPermissionStart + 2, indexPermissionEnd);
                StringTokenizer permissionTokens = new StringTokenizer(permissions, ",");
                while (permissionTokens.hasMoreElements()) {
                    userPermissions.add(permissionTokens.nextToken().trim());
                }
            }
            /* die Infomanuserimpl erzeugen. */
            InfomanUser user = new InfomanUserImpl(userId, userPermissions);
            // A second line with the same id replaces the earlier one. Which one survives depends
            // on the set's iteration order.
            infomanUsers.put(user.getId(), user);
        }
        
        
        return infomanUsers;
    }
    
    /**
     * Aktualisiert die entsprechende Liste in dessen die Parameter als erlaubte Nutzer stehen.
     * @param users die Nutzer die zur Liste hinzugefuegt werden sollen
     * @param allowed Wenn <code>true</code> wird die Liste der erlaubten Nutzer gewaehlt, ansonsten die Liste der verbotenen.
     * @param save Wenn <code>true</code> wird die Datei ACL aktualisiert.
     */
    protected void updateACL(Set users, boolean allowed, boolean save) {
        log.trace("updateACL()");
        Map infomanUsers = parseInfomanUsers(users);
        
        if (allowed) {
            synchronized (allowedUsers) {
                // The list is replaced, not merged. Entries added earlier through addUser or init
                // properties are lost.
                allowedUsers.clear();
                allowedUsers.putAll(infomanUsers);
                // Saving happens while the lock is held, so the file matches exactly the list just
                // installed.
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
