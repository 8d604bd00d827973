package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * State of a unit in a state model; sends a state event on entry.
 */
public class WwtState extends AbstractState implements State {
    /** Logger */
    private static final Log log = LogFactory.getLog(WwtState.class);

    /** Name of the state */
    private String name;
    /** id of the unit for which the states are targeted */
    private long unitId;
    /** The id of the state model managing the states */
    private long stateModelId;
    /** The id of the state */
    private long stateId;
    /** The name of the path to the item containing the current user id */
    private String currentUser;
    /** Add current user to the event */
    private boolean addCurrentUser;
    /** Add the current position to the event */
    private boolean addPositionEnabled;
    /** True not report the state change to the message receiving units (collect units) */
    private boolean onlyUserNotification;
    /** name of the item containing the position trusted flag */
    private String geoTrustedItem;
    /** no events at all no state changes, no userid, no positions ... */
    private boolean noEvents;

    /**
     * Create empty state.
     */
    public WwtState() {
	super();
    }

    /**
     * Create state.
     * 
     * @param unitId
     * @param stateModelId
     * @param stateId
     */
    public WwtState(final long unitId, final long stateModelId, final long stateId) {
	this();

	setUnitId(unitId);
	setStateModelId(stateModelId);
	setStateId(stateId);
    }

    /**
     * States are equal if stateModelId, stateId and unitId are equal.
     */
    @Override
    public boolean equals(final Object obj) {
	if (obj != null && getClass().getName().equals(obj.getClass().getName())) {
	    WwtState wwtState = (WwtState) obj;

	    return (stateModelId == wwtState.stateModelId) && (stateId == wwtState.stateId)
		    && (unitId == wwtState.unitId);
	} else {
	    return false;
	}
    }

    /**
     * Name of the blackboard item containing the current user.
     * 
     * @return the name of the path to the item containing the current user id
     */
    public String getCurrentUser() {
	return currentUser;
    }

    /**
     * Get the name of the blackboard item containing the position trusted flag.
     * 
     * @return the name of the path to the item containing the trusted information
     */
    public String getGeoTrustedItem() {
	return geoTrustedItem;
    }

    /**
     * @see de.seldelia.infoman.util.state.State#getName()
     */
    public String getName() {
	return name;
    }

    /**
     * @see de.seldelia.infoman.util.state.State#getStateId()
     */
    public long getStateId() {
	return stateId;
    }

    /**
     * @see de.seldelia.infoman.util.state.State#getStateModelId()
     */
    public long getStateModelId() {
	return stateModelId;
    }

    /**
     * The id of the unit in this state.
     */
    public long getUnitId() {
	return unitId;
    }

    /**
     * Hash over stateModelId and stateId.
     */
    @Override
    public int hashCode() {
	final String idString = stateModelId + "" + stateId;

	return idString.hashCode();
    }

    /**
     * Add userid on state entry.
     * 
     * @return the current usr is going to be send with the event
     */
    public boolean isAddCurrentUser() {
	return addCurrentUser;
    }

    /**
     * Add trusted position with the event.
     * 
     * @return true: position with the event, false state change event without position
     */
    public boolean isAddPositionEnabled() {
	return addPositionEnabled;
    }

    /** No events at all no state changes, no userid, no positions ... */
    public boolean isNoEvents() {
	return noEvents;
    }

    /**
     * Report this state only to the user not the message collections units.
     * 
     * @return true when only the user is notified
     */
    public boolean isOnlyUserNotification() {
	return onlyUserNotification;
    }

    /** On each state change it creates an state event with the given parameters */
    @Override
    public void onStateEntry(StateChange stateChange, final Map metainfo) {
	if (log.isDebugEnabled()) {
	    log.debug("onStateEntry() " + this.toString());
	}

	if (noEvents) return;
	Long timestamp = null;
	if (metainfo != null) {
	    timestamp = (Long) metainfo.get("t");
	}
	if (timestamp == null) {
	    timestamp = new Long(System.currentTimeMillis());
	}
	final Properties event = WwtEventBuilder.getSharedInstance().createStateEvent(unitId, timestamp.longValue(),
		stateModelId, stateId);
	if (stateChange instanceof RemarkStateChange) {
	    RemarkStateChange remarkStateChange = (RemarkStateChange) stateChange;
	    if (remarkStateChange.isRemarkEnabled()) {
		WwtEventBuilder.getSharedInstance().addRemark(event, remarkStateChange.getRemark());
	    }
	}

	if (isAddPositionEnabled()) {

	    GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard.get("GPSReceiver");
	    if (gpsReceiver != null) {
		try {
		    GPSPositionEvent posEvent = gpsReceiver.getCurrentPosition();
		    WwtEventBuilder.getSharedInstance().addPosition(event, posEvent, posEvent.isTrusted());
		} catch (IOException ex) {
		    log.error("runs during fetch position during state change into", ex);
		}
	    }
	}

	if (isAddCurrentUser()) {
	    InfomanUser user = (InfomanUser) Main.blackboard.get(getCurrentUser());

	    if (user == null) {
		user = AuthenticationHandler.getNotAuthenticatedUser();
	    }
	    WwtEventBuilder.getSharedInstance().addUserInformation(event, user.getId(), onlyUserNotification);
	}
	Main.eventQueue.add(event);
    }

    /** Only logs the exit. */
    public void onStateExit(StateChange stateChange, final Map metainfo) {
	if (log.isDebugEnabled()) {
	    log.debug("onStateExit() " + this.toString());
	}
    }

    /**
     * Add the current user with the event.
     * 
     * @param addCurrentUser
     *            true: current user with the event
     */
    public void setAddCurrentUser(boolean addCurrentUser) {
	this.addCurrentUser = addCurrentUser;
    }

    /**
     * Add trusted position with the event.
     * 
     * @param addPositionEnabled
     *            true: position with the event, false state change event without position
     */
    public void setAddPositionEnabled(boolean addPositionEnabled) {
	this.addPositionEnabled = addPositionEnabled;
    }

    /**
     * Set the name of the blackboard item containing the current user.
     * 
     * @param currentUser
     *            the name of the path to the item containing the current user id
     */
    public void setCurrentUser(final String currentUser) {
	this.currentUser = currentUser;
    }

    /**
     * Set the name of the blackboard item containing the position trusted flag.
     * 
     * @param geoTrustedItem
     *            the name of the path to the item containing the trusted information
     */
    public void setGeoTrustedItem(final String geoTrustedItem) {
	this.geoTrustedItem = geoTrustedItem;
    }

    /**
     * Set the name of the state.
     */
    public void setName(final String name) {
	this.name = name;
    }

    /** No events at all no state changes, no userid, no positions ... */
    public void setNoEvents(boolean noEvents) {
	this.noEvents = noEvents;
    }

    /**
     * Only report to user.
     * 
     * @param onlyUserNotification
     */
    public void setOnlyUserNotification(boolean onlyUserNotification) {
	this.onlyUserNotification = onlyUserNotification;
    }

    /**
     * Set the id of the state.
     */
    public void setStateId(final long stateId) {
	this.stateId = stateId;
    }

    /**
     * Set the id of the state model.
     */
    public void setStateModelId(final long stateModelId) {
	this.stateModelId = stateModelId;
    }

    /**
     * Set the id of the unit.
     */
    public void setUnitId(final long unitId) {
	this.unitId = unitId;
    }

    /** Name and ids of the state. */
    @Override
    public String toString() {
	StringBuffer buffer = new StringBuffer(super.toString());
	buffer.append('[');
	buffer.append("name=");
	buffer.append(getName());
	buffer.append(",unitId=");
	buffer.append(getUnitId());
	buffer.append(",stateModelId=");
	buffer.append(getStateModelId());
	buffer.append(",stateId=");
	buffer.append(getStateId());
	buffer.append(']');
	return buffer.toString();
    }
}
