package de.seldelia.infoman.api.user;

import java.util.Set;

/**
 * Interface für einen Benutzer.
 */
public interface InfomanUser {

    /**
     * Gibt die Benutzer-Id zurück.
     * 
     * @return Benutzer-Id.
     */
    public String getId();

    /**
     * Gibt die Berechtigungen des Benutzers zurück.
     * 
     * @return Berechtigungen.
     */
    public Set getPermissions();

    /**
     * Prüft, ob die angegebene Berechtigung bei dem Benutzer vorhanden ist.
     * 
     * @param permission
     * @return true, wenn die Berechtigung vorhanden ist, ansonsten false.
     */
    public boolean hasPermission(String permission);

}
