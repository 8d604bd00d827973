package de.seldelia.infoman.api.user;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This interface defines a way of controlling access to Infoman.
 */
public interface ACL {

    /**
     * This method reads the ACL files from persistent storage and register all users (given by the ACL files themselves)
     * and their groups
     * @throws IOException
     */
    public void load() throws IOException ;

    /**
     * This method writes the ACL files to persistent storage
     * @throws IOException
     */
    public void save() throws IOException ;

    /**
     * This methods creates ACL files that contain only the user passed.
     * If the ACL file already exists, it will be deleted.
     * @param principal
     */
    public void addUser(InfomanUser principal, boolean isWritePrivilege) ;

    /**
     * This methods deletes the (r/w)ACL files that belong to the user passed.
     * @param principal
     */
    public void removeUser(InfomanUser principal, boolean isWritePrivilege) ;

    /**
     * This Method checks if the user passed is allowed to use Infoman.
     * @param principal
     * @return true if the passed user is allowed to use Infoman
     */
    public boolean hasAccess(InfomanUser principal) ;

    /**
     * This Method checks if a user can be logged in (i.e. DB connection opened).
     * @param principal
     * @return true if the passed user is allowed to be logged in
     */
    public boolean hasAccess(InfomanUser principal, String action);

    public Map getUsers(boolean isWriteAccess) ;

    /**
     * This methods merges a list of users with the existing list.
     * @param users
     */
    public void updateACL(Set users, boolean isWriteAccess) ;

    /*
     *  Sets the default ACL file path. This path is used as default path for all ACL files handled by this instance.
     * @param path the path to the ACL file
     */
    public void setAclFilePath(String path) ;

    public void init(Properties p) ;

}
