package de.seldelia.infoman.gps.geofencing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used for geofencing, here a zone object has all the details
 * like zoneId, zoneName, entry and exit notification settings etc
 * <UL>
 * <LI>It contains zoneName and zoneId to get the zone name, zone ID and the entry or exit notification
 * </UL>
 */
public class Zone {
    
    public Zone() {
    	
    }
    
    /**
     * Constructor with the specified arguments
     * @param zoneId
     * @param zone
     * @param entryNotifyId
     * @param exitNotifyId
     * @param entryNotification
     * @param exitNotification
     * @param blackBoardItem
     */
    public Zone(int zoneId, String zone, int entryNotifyId, int exitNotifyId,
            boolean entryNotification, boolean exitNotification, String blackBoardItem) {
        this.zoneId = zoneId;
        this.zoneName = zone;
        this.entryNotifyId = entryNotifyId;
        this.exitNotifyId = exitNotifyId;
        this.entryNotification = entryNotification;
        this.exitNotification = exitNotification;
        this.blackBoardItem = blackBoardItem;
    }
    
    /**
     * @return the blackBoardItem
     */
    public String getBlackBoardItem() {
        return blackBoardItem;
    }
    
    /**
     * Returns entry notification id, which has to be executed on zone entrance.
     * 
     * @return the entry notification id
     */
    public int getEntryNotifyId() {
        return entryNotifyId;
    }
    
    /**
     * Returns exit notification id, which has to be executed on zone leaving.
     * 
     * @return the exit notification id
     */
    public int getExitNotifyId() {
        return exitNotifyId;
    }
    
    /**
     * @return the zoneId
     */
    public int getZoneId() {
        return zoneId;
    }
    
    /**
     * @return the zoneName
     */
    public String getZoneName() {
        return zoneName;
    }
    
    /**
     * Returns whether a black board item is configured for this zone or not.
     * 
     * @return true if the black board item is set
     */
    public boolean hasBlackBoardItem() {
        return !"".equals(this.getBlackBoardItem()) && (this.getBlackBoardItem() != null);
    }
    
    /**
     * Returns the Entry Notification Flag
     * 
     * @return the isEntryNotification
     */
    public boolean isEntryNotification() {
        return entryNotification;
    }
    
    /**
     * Returns the Exit Notification Flag
     * 
     * @return the isExitNotification
     */
    public boolean isExitNotification() {
        return exitNotification;
    }
    
    /**
     * toString
     * 
     * @return
     */
    public String toString() {
        StringBuffer str = new StringBuffer("{");
        str.append(" ZoneId= " + this.getZoneId() + " ");
        str.append("Zone= " + this.getZoneName() + " ");
        str.append("EntryNotifyId= " + this.getEntryNotifyId() + " ");
        str.append("ExitNotifyId= " + this.getExitNotifyId() + " ");
        str.append("entry= " + this.isEntryNotification() + " ");
        str.append("exit= " + this.isExitNotification() + " ");
        str.append("blackBoardItem= " + blackBoardItem);
        str.append("}");
        return (str.toString());
    }
    
    /**
     * Id of the zone
     */
    private int zoneId;
    
    /**
     * Corresponding name of the zone to {@link #zoneId}
     */
    private String zoneName;
    
    /**
     * Black board item associated with this zone, used when a notification
     * is sent on entering or exiting the zone.
     */
    private String blackBoardItem;
    
    /**
     * Contains the entry notification id, which has to be executed on zone entrance.
     * If the entry zone notification flag is set, the notification with this ID is executed.
     */
    private int entryNotifyId;
    
    /**
     * Contains the exit notification id, which has to be executed on zone
     * leaving. If the exit zone notification flag is set, the notification
     * with this ID is executed.
     */
    private int exitNotifyId;
    
    /**
     * Flag indicates if entry Notification happens. If flag == true, the corresponding
     * notification with {@link #entryNotifyId} is executed
     */
    private boolean entryNotification = false;
    
    /**
     * Flag indicates if exit Notification happens. If flag == true, the corresponding
     * notification with {@link #exitNotifyId} is executed
     */
    private boolean exitNotification = false;
    
    /**
     * static log handler
     */
    private static final Log log = LogFactory.getLog(Zone.class);


}
