package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Implementation of the blackboard observer for GeoEvents.<br>
 * Depending on the configured fire condition, position changes are
 * converted into scanman GEO events and added to the queue.
 * </p>
 */

public class GeoEventHandler implements BlackboardItemObserver
{
    private static final Log log = LogFactory.getLog(GeoEventHandler.class);

    protected static final String GPS_MILAGE_BLACKBOARD_ITEM = "gps.Milage";

    private String currentPositionKey;
    private String fireConditionKey;
    private long[] unitIds;
    private Area previousArea;
    private Area previousZoneArea;

    public void addGPSMilage(GPSPositionEvent event)
    {
        double trackedDistanceInKilometer;
        double savedDistanceInKilometer;
        int trackedDistanceInCentimeter;

        trackedDistanceInCentimeter = event.getTrackedDistance();
        trackedDistanceInKilometer = (new Double(trackedDistanceInCentimeter)) / (double)100000;

        savedDistanceInKilometer = trackedDistanceInKilometer;

        if (Main.blackboard.contains(GPS_MILAGE_BLACKBOARD_ITEM))
        {
            savedDistanceInKilometer = (Double)Main.blackboard.get(GPS_MILAGE_BLACKBOARD_ITEM);
            savedDistanceInKilometer += trackedDistanceInKilometer;
        }

        Main.blackboard.put(GPS_MILAGE_BLACKBOARD_ITEM,new Double(savedDistanceInKilometer));
    }

    public void blackboardItemChanged(String key, Object item)
    {
        CurrentPosition currentPosition;

        if(fireConditionKey != null && key.equals(fireConditionKey))
        {
            if(currentPositionKey != null)
            {
                if(isFireConditionComplied(item))
                {
                    currentPosition = (CurrentPosition) Main.blackboard.get(currentPositionKey);
                    if(currentPosition != null)
                    {
                        Properties event = WwtEventBuilder.getSharedInstance().createGeoEvent(
                                            unitIds,
                                            currentPosition.getTimestamp(),
                                            currentPosition.getGeoEvent(),
                                            currentPosition.isTrusted());
                        event.setProperty("x", currentPosition.getReason());
                        Main.eventQueue.add(event);
                    }
                    else
                    {
                        log.warn("no currentPosition found");
                    }
                }
                else
                {
                    if(log.isTraceEnabled())
                    {
                        log.trace("firecondition not complied");
                    }
                }
            }
            else if(log.isWarnEnabled())
            {
                log.warn("no currentPositionKey configured");
            }
            return;
        }

        currentPosition = (CurrentPosition) item;
        if(isFireConditionComplied())
        {
            GPSPositionEvent event = currentPosition.getGeoEvent();
            if (event != null)
                addGPSMilage(event);
        }

        // handle area change event on a higher level and return for processing
        //  else follow the regular logic of generating the GEO event
        if ("a".equals(currentPosition.getReason())) {
            handleAreaChangeEvent(currentPosition);
            return;
        }

        if(isFireConditionComplied())
        {
            Properties event = WwtEventBuilder.getSharedInstance().createGeoEvent(
                        unitIds,
                        currentPosition.getTimestamp(),
                        currentPosition.getGeoEvent(),
                        currentPosition.isTrusted());
            event.setProperty("x", currentPosition.getReason());
            Main.eventQueue.add(event);
            if(currentPosition.isTrusted())
            {
                // a trusted position was sent, so clear the pending send request
                Main.blackboard.put("sendNextPosition", Boolean.FALSE);
            }
        }
        else
        {
            if(log.isTraceEnabled())
            {
                log.trace("blackboardItemChanged() fire condition not complied. Discard GEO event");
            }
        }

    }

    public String getCurrentPositionKey()
    {
        return currentPositionKey;
    }

    public String getFireConditionKey()
    {
        return fireConditionKey;
    }

    public long[] getUnitIds()
    {
        return unitIds;
    }

    public void setCurrentPositionKey(String currentPositionKey)
    {
        this.currentPositionKey = currentPositionKey;
    }

    public void setFireConditionKey(String fireConditionKey)
    {
        this.fireConditionKey = fireConditionKey;
    }

    public void setUnitIds(long[] unitIds)
    {
        if(unitIds.length == 0)
        {
            throw new IllegalArgumentException("unitId is missing");
        }
        this.unitIds = unitIds;
    }

    // check whether the obligation to send is fulfilled by the fire condition or a pending send request
    protected boolean isFireConditionComplied()
    {
        if(fireConditionKey == null)
        {
            return true;
        }
        else
        {
            return isFireConditionComplied(Main.blackboard.get(fireConditionKey));
        }
    }

    protected boolean isFireConditionComplied(Object item)
    {
        Object sendNextEventObj;
        Boolean condition;

        sendNextEventObj = Main.blackboard.get("sendNextPosition");

        if(fireConditionKey == null)
        {
            return true;
        }
        else if(sendNextEventObj != null && ((Boolean)sendNextEventObj).booleanValue())
        {
            return true;
        }
        else
        {
            condition = (Boolean)item;
    
            if(condition == null)
            {
                return false;   
            }
            else
            {
                return condition.booleanValue();
            }
        }
    }

    private void handleAreaChangeEvent(CurrentPosition currentPosition){
        // ask blackboard about the current area:
        Area currentArea = (Area) Main.blackboard.get("currentAreaObj");

        if (currentArea == null ) {
            log.error("Blackboard item Changed, no currentArea found");
            return ;
        }

        // If previous equal to current then we are not changing zones so our
        // work here is done
        if (previousArea != null &&  (previousArea.getZoneId() == currentArea.getZoneId())) {
            previousArea = currentArea;
            return;
        }

        if (previousArea==null) {
            // no previous area, we are starting in current area:
            if (currentArea.getZone().hasBlackBoardItem()) {
                Main.blackboard.put(currentArea.getZone().getBlackBoardItem(),
                        Boolean.TRUE);
            }
        } else {
            // previous exists and is different to current so we have exitted
            // and then entered
            if (previousArea.getZone().hasBlackBoardItem()
                    && currentArea.getZone().hasBlackBoardItem()) {
                if (!currentArea.getZone().getBlackBoardItem().equals(
                        previousArea.getZone().getBlackBoardItem())) {
                    // if the item was changed from previous to current then change
                    // the blackboard items
                    Main.blackboard.put(previousArea.getZone().getBlackBoardItem(),
                            Boolean.FALSE);
                    Main.blackboard.put(currentArea.getZone().getBlackBoardItem(),
                            Boolean.TRUE);
                }
            } else if (!previousArea.getZone().hasBlackBoardItem()
                    && currentArea.getZone().hasBlackBoardItem()) {
                // if the item was added
                Main.blackboard.put(currentArea.getZone().getBlackBoardItem(),
                        Boolean.TRUE);
            } else if (previousArea.getZone().hasBlackBoardItem()
                    && !currentArea.getZone().hasBlackBoardItem()) {
                // if the item was removed
                Main.blackboard.put(previousArea.getZone().getBlackBoardItem(),
                        Boolean.FALSE);
            }
        }

        // only send notify events if the firing condition is satisfied

        if (isFireConditionComplied()) {
            // was we additionally in a zone with an boundary exit event notification? if so then send it
            if (previousArea!=null && previousArea.getZone().isExitNotification() ) {
                Properties event = WwtEventBuilder.getSharedInstance().createAreaNotifyEvent(
                        unitIds, System.currentTimeMillis(),
                        previousArea.getZone().getExitNotifyId(),
                        false, currentPosition.getGeoEvent(), currentPosition.isTrusted());
                event.setProperty("x", "exit "+previousArea.getZone().getZoneName());
                Main.eventQueue.add(event);
                Main.blackboard.put("sendNextPosition", Boolean.FALSE);
            }

            // if we are entering a new area do we need to make a notification?
            if (currentArea.getZone().isEntryNotification()) {
                Properties event = WwtEventBuilder.getSharedInstance().createAreaNotifyEvent(
                        unitIds, System.currentTimeMillis(),
                        currentArea.getZone().getEntryNotifyId(),
                        true, currentPosition.getGeoEvent(), currentPosition.isTrusted());
                event.setProperty("x", "entry "+currentArea.getZone().getZoneName());
                Main.eventQueue.add(event);
                Main.blackboard.put("sendNextPosition", Boolean.FALSE);
            }
        }
        // set the previous area to the current area in preparation of the next call.
        previousArea = currentArea;

        // if we are entering a new major geographical zone, if for instance we are crossing from EAST to WEST then make a notification.
        if (currentArea.getZone().getZoneName() != null
                && ("EAST".equalsIgnoreCase(
                currentArea.getZone().getZoneName())
                || "WEST".equalsIgnoreCase(
                currentArea.getZone().getZoneName()))) {
            if (isFireConditionComplied() && previousZoneArea != null
                    && !currentArea.getZone().getZoneName().equalsIgnoreCase(
                    previousZoneArea.getZone().getZoneName())) {
                /* if the fire condition is complied and we did have a previous zone that was either East or west
                       and the current zone is different then send a changed zone notification */
                Properties event = WwtEventBuilder.getSharedInstance().createAreaNotifyEvent(
                        unitIds, System.currentTimeMillis(),
                        currentArea.getZone().getEntryNotifyId(),
                        true, currentPosition.getGeoEvent(), currentPosition.isTrusted());
                event.setProperty("x", "crossing to "+currentArea.getZone().getZoneName());
                Main.eventQueue.add(event);
            }
            // remember the last EAST or WEST area
            previousZoneArea = currentArea;
        }
    }
}
