/*
 * Turns position and area changes on the blackboard into WWT geo and area notification events. A
 * notification for the fire condition key sends a geo event for the stored current position, but
 * only when the condition is true. Any other key is treated as a position update. Reason "a"
 * routes the update to area handling, and otherwise a geo event is sent when the condition holds.
 * Area handling keeps `previousArea` and `previousZoneArea` across calls. It updates zone flags on
 * the blackboard and emits exit, entry and EAST/WEST crossing events. The keys and a non-empty
 * unitIds array must be set before notifications arrive.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The GeoEventHandler has a "currentPosition" and a "condition" 
 * as input objects. 
 * The "geo" event will be added to the eventQueue when the blackboard
 * notification occurs for the "currentPosition" key and the condition value is <code>true</code>. 
 */
public class GeoEventHandler implements BlackboardItemObserver {
	private static final Log log = LogFactory.getLog(GeoEventHandler.class);
	
	/**
	 * The area seen by the last area-change update, or null before the first one.
	 */
	private Area previousArea;
	/**
	 * The last area whose zone name is EAST or WEST, used only to detect crossings between those
	 * two zones.
	 */
	private Area previousZoneArea;
	private String currentPositionKey;
	private String fireConditionKey;
	
	private long[] unitIds;
	
	public void blackboardItemChanged(String key, Object item) {
		// Every key other than the fire condition key is treated as the position key, and its item
		// is cast to CurrentPosition.
		if(fireConditionKey != null && key.equals(fireConditionKey)){
			if(currentPositionKey == null){
				log.warn("no currentPositionKey configured");
				return;
			}			
			// The item here is the condition's Boolean, so the position is read from the
			// blackboard instead.
			if(isFireConditionComplied(item)){
				CurrentPosition currentPosition = (CurrentPosition) Main.blackboard.get(currentPositionKey);
				if(currentPosition != null){
					Properties event = WwtEventBuilder.getSharedInstance().createGeoEvent(unitIds, currentPosition.getTimestamp(), currentPosition.getGeoEvent(), currentPosition.isTrusted());
					// The "x" property carries the position's reason string.
					event.setProperty("x", currentPosition.getReason());
					Main.eventQueue.add(event);
				}else{
					log.warn("no currentPosition found");
				}
			}else{
				log.trace("firecondition not complied");
			}
			// Returning here keeps the condition value from being processed as a position.
			return;
		}
		CurrentPosition currentPosition = (CurrentPosition) item;
		// Reason "a" sends only area events, with no plain geo event for this update.
		if("a".equals(currentPosition.getReason())){
			handleAreaChangeEvent(currentPosition);
			return;
		}
		if(isFireConditionComplied()){
			Properties event = WwtEventBuilder.getSharedInstance().createGeoEvent(unitIds, currentPosition.getTimestamp(), currentPosition.getGeoEvent(), currentPosition.isTrusted());
			event.setProperty("x", currentPosition.getReason());
			Main.eventQueue.add(event);
		}else{
			log.trace("blackboardItemChanged() fire condition not complied. Discard GEO event");
		}
	}

	public String getCurrentPositionKey() {
		return currentPositionKey;
	}

	public String getFireConditionKey() {
		return fireConditionKey;
	}

	public long[] getUnitIds() {
		return unitIds;
	}

	public void setCurrentPositionKey(String currentPositionKey) {
		this.currentPositionKey = currentPositionKey;
	}

	public void setFireConditionKey(String fireConditionKey) {
		this.fireConditionKey = fireConditionKey;
	}

	public void setUnitIds(long[] unitIds) {
		// An empty unit id array is rejected.
		if(unitIds.length == 0){
			throw new IllegalArgumentException("unitId is missing");
		}
		this.unitIds = unitIds;
	}

	/**
	 * Reads the condition from the blackboard. With no condition key configured, every event
	 * passes.
	 */
	protected boolean isFireConditionComplied(){
		if(fireConditionKey == null)
			return true;
		return isFireConditionComplied(Main.blackboard.get(fireConditionKey));
	}
	protected boolean isFireConditionComplied(Object item){
		if(fireConditionKey == null)
			return true;
		// A missing (null) condition counts as false.
		Boolean condition = (Boolean) item;
		if(condition == null){
			return false;
		}else{
			return condition.booleanValue();
		}
	}

	private void handleAreaChangeEvent(CurrentPosition currentPosition) {
		// The area comes from the "currentAreaObj" item, not from the position.
		Area currentArea = (Area) Main.blackboard.get("currentAreaObj");
		if(currentArea == null){
			log.error("Blackboard item Changed, no currentArea found");
			return;
		}
		// When the zone id is unchanged, only previousArea is updated. No flags or events are
		// produced, and the EAST/WEST check is skipped as well.
		if(previousArea != null && previousArea.getZoneId() == currentArea.getZoneId()){
			previousArea = currentArea;
			return;
		}
		// handle blackboard updates
		if( previousArea == null ){
			if(currentArea.getZone().hasBlackBoardItem()){
				Main.blackboard.put(currentArea.getZone().getBlackBoardItem(), true);
			}
		}else if(previousArea.getZone().hasBlackBoardItem() && currentArea.getZone().hasBlackBoardItem()){
			if(!currentArea.getZone().getBlackBoardItem().equals(previousArea.getZone().getBlackBoardItem())){
				Main.blackboard.put(previousArea.getZone().getBlackBoardItem(),false);
				Main.blackboard.put(currentArea.getZone().getBlackBoardItem(), true);
			}
		}else if(!previousArea.getZone().hasBlackBoardItem() && currentArea.getZone().hasBlackBoardItem()){
			Main.blackboard.put(currentArea.getZone().getBlackBoardItem(), true);
		}else if(previousArea.getZone().hasBlackBoardItem() && !currentArea.getZone().hasBlackBoardItem()){
			Main.blackboard.put(previousArea.getZone().getBlackBoardItem(), false);
		}
		// if the fire condition item is not set
		// or the fire condition is seen as "true"
		// fire the eventQueue
		if(isFireConditionComplied()){
			if(previousArea != null && previousArea.getZone().isExitNotification()){
				Properties notifyEvent = WwtEventBuilder.getSharedInstance().createAreaNotifyEvent(unitIds, System.currentTimeMillis(), previousArea.getZone().getExitNotifyId(), false, currentPosition.getGeoEvent(), currentPosition.isTrusted());
				notifyEvent.setProperty("x", new StringBuffer().append("exit ").append(previousArea.getZone().getZoneName()).toString());
				Main.eventQueue.add(notifyEvent);
			}
			if(currentArea.getZone().isEntryNotification()){
				Properties notifyEvent = WwtEventBuilder.getSharedInstance().createAreaNotifyEvent(unitIds, System.currentTimeMillis(), currentArea.getZone().getEntryNotifyId(), true, currentPosition.getGeoEvent(), currentPosition.isTrusted());
				notifyEvent.setProperty("x", new StringBuffer().append("entry ").append(currentArea.getZone().getZoneName()).toString());
				Main.eventQueue.add(notifyEvent);
			}
		}
		// previousArea advances even when the events were suppressed, so a suppressed transition
		// is never sent later.
		previousArea = currentArea;

		if(currentArea.getZone().getZoneName() != null)
		{	 
			// For example, WEST, then another zone, then EAST sends "crossing to EAST", because
			// previousZoneArea is still WEST. The first EAST or WEST area seen is only recorded.
			if( ("EAST".equalsIgnoreCase(currentArea.getZone().getZoneName())) ||
				("WEST".equalsIgnoreCase( currentArea.getZone().getZoneName())))
			{
				// if the fire condition item is not set
				// or the fire condition is seen as "true"
				// fire the eventQueue
				if(isFireConditionComplied() && previousZoneArea != null && !(currentArea.getZone().getZoneName().equalsIgnoreCase(previousZoneArea.getZone().getZoneName())))
				{
					Properties notifyEvent = WwtEventBuilder.getSharedInstance().createAreaNotifyEvent(unitIds, System.currentTimeMillis(), currentArea.getZone().getEntryNotifyId(), true, currentPosition.getGeoEvent(), currentPosition.isTrusted());
					notifyEvent.setProperty("x", new StringBuffer().append("crossing to ").append(currentArea.getZone().getZoneName()).toString());
					Main.eventQueue.add(notifyEvent);
					
				}
				// This is recorded even when the condition suppressed the crossing event.
				previousZoneArea = currentArea;
			}

		}	    
		
	}
	
}
