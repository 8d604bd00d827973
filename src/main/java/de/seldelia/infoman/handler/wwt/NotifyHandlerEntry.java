/*
 * Holds the configuration of one notification entry and uses it to add data to outgoing event
 * properties. The entry is identified by a unit id and a notify id and is tied to a blackboard
 * item it listens on. setOptions copies the option keys from a Properties object into fields, most
 * of which name further blackboard items. addOptions later reads those items from the shared
 * Main.blackboard and passes their values, GPS fixes from the blackboard's GPSReceiver, a user id
 * and a binary payload to the shared WwtEventBuilder or a BinaryEventPayload. setOptions must run
 * before addOptions for any option to take effect, and equals, hashCode and toString are built
 * from the configuration fields.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyHandlerEntry {

    /**
     * Used when the lastPositionIndex option is absent; addOptions passes the index to
     * GPSReceiver.getLastPosition to pick a stored fix.
     */
    private static final int DEFAULT_LAST_POSITION_INDEX = 2;
    /**
     * Option keys read by setOptions; area, remark, user and payload hold blackboard item names,
     * while refire, position, lastPosition and lastPositionIndex hold plain values.
     */
    private static final String AREA = "area";
    private static final Log log = LogFactory.getLog(NotifyHandlerEntry.class);
    private static final String REMARK = "remark";
    private static final String POSITION = "position";
    private static final String LAST_POSITION = "lastPosition";
    private static final String LAST_POSITION_INDEX = "lastPositionIndex";
    private static final String USER = "user";
    private static final String PAYLOAD = "payload";
    private static final String REFIRE = "refire";

    /**
     * Both position flags are set from setOptions; addOptions checks addPositionEnabled first, so
     * when both are true only the current fix is added.
     */
    private boolean addLastPositionEnabled;

    private boolean addPositionEnabled;
    /**
     * Names of blackboard items; geoTrustedItem and listenOnItem are only stored, compared and
     * printed in this class.
     */
    private String areaItem;
    private String geoTrustedItem;
    private String listenOnItem;
    private String payloadItem;
    /**
     * Stays -1 when the refire option is absent, and takes part in equals and hashCode.
     */
    private int refireInterval = -1;

    private String remarkBlackBoardItem;

    private String userItem;

    /**
     * Ordinal id of notification handler, identifies this notify task on configuration
     * protocol
     */
    private long notifyId;

    /**
     * Unit id in notification chain
     */
    private long unitId;

    /**
     * Refire timer for this notification entry -- may be null
     */
    public NotificationRefireTask notifyRefireTask;

    /**
     * Index of position backup storage for last position
     */
    int lastPositionIndex = DEFAULT_LAST_POSITION_INDEX;

    /**
     * 
     * @param unitIdIn
     *            Unit id in notification chain
     * 
     * @param listenOnItemIn
     *            Blackboard item to listen on
     * @param notifyIdIn
     *            ProtocolContainer notification entry id, ordinal number
     */
    public NotifyHandlerEntry(final long unitIdIn, final String listenOnItemIn,
            final long notifyIdIn) {
        unitId = unitIdIn;
        listenOnItem = listenOnItemIn;
        notifyId = notifyIdIn;
    }

    /**
     * Add all configured options to the to be send event-properties
     * 
     * 
     * @param event
     */
    public void addOptions(final Properties event) {
        // Area is added only when the item is configured and the blackboard currently holds a
        // value; the value is cast to String, so any other type there throws ClassCastException.
        if (getAreaItem() != null) {
            String currentArea = (String) Main.blackboard.get(getAreaItem());
            if (currentArea != null) {
                WwtEventBuilder.getSharedInstance().addArea(event, currentArea);
            }
        }

        if (getRemarkBlackBoardItem() != null) {
            Object currentRemark = Main.blackboard.get(getRemarkBlackBoardItem());

            // Unlike area, the remark is added even when the blackboard has no value, because
            // string concatenation turns null into the text "null".
            WwtEventBuilder.getSharedInstance().addRemark(event,
                    "" + currentRemark);
        }

        // Add the position options
        if (isAddPositionEnabled()) {
            // Without a GPSReceiver on the blackboard, no position is added and sendNextPosition
            // is not raised.
            GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard.get("GPSReceiver");
            if (gpsReceiver != null) {
                GPSPositionEvent posEvent = null;
                try {
                    posEvent = gpsReceiver.getCurrentPosition();
                    WwtEventBuilder.getSharedInstance().addPosition(event, posEvent,
                            posEvent.isTrusted());
                } catch (IOException ex) {
                    // On IOException posEvent stays null, so no position is added and the check
                    // below asks for the next position.
                    log.error("runs during fetch position during state change into", ex);
                }

                // Raises sendNextPosition on the blackboard when no fix was obtained or the fix is
                // untrusted; this method only sets the flag and never clears it.
                if (posEvent == null || !posEvent.isTrusted()) {
                    Main.blackboard.put("sendNextPosition", Boolean.TRUE);
                }
            }
        } else if (isAddLastPositionEnabled()) {
            GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard.get("GPSReceiver");
            if (gpsReceiver != null) {
                GPSPositionEvent posEvent;
                try {
                    // Reads the stored fix at lastPositionIndex, which is 2 unless configured;
                    // unlike the current-position branch, this one never raises sendNextPosition,
                    // even for an untrusted fix.
                    posEvent = gpsReceiver.getLastPosition(lastPositionIndex);
                    WwtEventBuilder.getSharedInstance().addPosition(event, posEvent,
                            posEvent.isTrusted());
                } catch (IOException ex) {
                    log.error("runs during fetch last position during state change into", ex);
                }
            }
        }

        // Append the user information; only the user-id is sent
        if (getUserItem() != null) {
            InfomanUser currentUser = (InfomanUser) Main.blackboard.get(getUserItem());
            // A missing user falls back to the not-authenticated user, so a user id is sent
            // whenever userItem is configured.
            if (currentUser == null) {
                currentUser = AuthenticationHandler.getNotAuthenticatedUser();
            }

            // Only the id of the user goes into the event, together with the constant flag true.
            WwtEventBuilder.getSharedInstance().addUserInformation(event,
                    currentUser.getId(), true);
        }

        // Add the binary payload object
        if (getPayloadItem() != null) {
            Object payload = Main.blackboard.get(getPayloadItem());
            if (payload != null) {
                BinaryEventPayload payloadWrapper = new BinaryEventPayload();
                // The payload object is sent as the bytes of its toString text in the platform
                // default charset, so non-String objects travel as their text form.
                payloadWrapper.setPayload(payload.toString().getBytes());

                payloadWrapper.attach(event);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object obj) {
        // instanceof is false for null, so a null argument returns false without a separate check.
        if (!(obj instanceof NotifyHandlerEntry)) {
            return false;
        } else {
            if (this == obj) {
                return true;
            }
        }

        NotifyHandlerEntry that = (NotifyHandlerEntry) obj;

        EqualsBuilder eqBuilder = new EqualsBuilder();

        // The remark item, lastPositionIndex and the refire task are not compared; entries that
        // differ only in these count as equal, and hashCode skips the same fields.
        eqBuilder.append(unitId, that.unitId);
        eqBuilder.append(notifyId, that.notifyId);

        eqBuilder.append(listenOnItem, that.listenOnItem);

        eqBuilder.append(geoTrustedItem, that.geoTrustedItem);

        eqBuilder.append(areaItem, that.areaItem);

        eqBuilder.append(addPositionEnabled, that.addPositionEnabled);
        eqBuilder.append(addLastPositionEnabled, that.addLastPositionEnabled);
        eqBuilder.append(userItem, that.userItem);

        eqBuilder.append(payloadItem, that.payloadItem);
        eqBuilder.append(refireInterval, that.refireInterval);

        return eqBuilder.isEquals();
    }

    /**
     * @return the areaItem
     */
    public String getAreaItem() {
        return areaItem;
    }

    /**
     * @return the geoTrustedItem
     */
    public String getGeoTrustedItem() {
        return geoTrustedItem;
    }

    /**
     * @return the listenOnItem
     */
    public String getListenOnItem() {
        return listenOnItem;
    }

    /**
     * @return the notifyId
     */
    public long getNotifyId() {
        return notifyId;
    }

    /**
     * @return the payloadItem
     */
    public String getPayloadItem() {
        return payloadItem;
    }

    /**
     * @return the refireInterval
     */
    public int getRefireInterval() {
        return refireInterval;
    }

    /**
     * @return the remarkBlackBoardItem
     */
    public String getRemarkBlackBoardItem() {
        return remarkBlackBoardItem;
    }

    /**
     * @return the unitId
     */
    public long getUnitId() {
        return unitId;
    }

    /**
     * @return the userItem
     */
    public String getUserItem() {
        return userItem;
    }

    public int hashCode() {
        // Uses the same fields as equals, so equal entries get equal hash codes; calling a setter
        // on one of these fields while the entry sits in a hash collection changes its hash.
        HashCodeBuilder hc = new HashCodeBuilder();

        hc.append(unitId);
        hc.append(notifyId);

        hc.append(listenOnItem);

        hc.append(geoTrustedItem);

        hc.append(areaItem);

        hc.append(addPositionEnabled);
        hc.append(addLastPositionEnabled);

        hc.append(userItem);

        hc.append(payloadItem);
        hc.append(refireInterval);

        return hc.toHashCode();
    }

    /**
     * @return the addLastPositionEnabled
     */
    public boolean isAddLastPositionEnabled() {
        return addLastPositionEnabled;
    }

    /**
     * @return the addPositionEnabled
     */
    public boolean isAddPositionEnabled() {
        return addPositionEnabled;
    }

    /**
     * @param addLastPositionEnabledIn
     *            the addLastPositionEnabled to set
     */
    public void setAddLastPositionEnabled(final boolean addLastPositionEnabledIn) {
        addLastPositionEnabled = addLastPositionEnabledIn;
    }

    /**
     * @param lastPositionIndexIn
     *            the lastPositionIndex to set
     */
    public void setAddLastPositionIndex(final int lastPositionIndexIn) {
        // No range check is made here; the value goes unchanged to GPSReceiver.getLastPosition.
        lastPositionIndex = lastPositionIndexIn;
    }

    /**
     * @param addPositionEnabledIn
     *            the addPositionEnabled to set
     */
    public void setAddPositionEnabled(final boolean addPositionEnabledIn) {
        addPositionEnabled = addPositionEnabledIn;
    }

    /**
     * @param areaItemIn
     *            the areaItem to set
     */
    public void setAreaItem(final String areaItemIn) {
        areaItem = areaItemIn;
    }

    /**
     * @param geoTrustedItemIn
     *            the geoTrustedItem to set
     */
    public void setGeoTrustedItem(final String geoTrustedItemIn) {
        geoTrustedItem = geoTrustedItemIn;
    }

    /**
     * Applies the notification options from the configuration.
     * 
     * @param options
     */
    public void setOptions(final Properties options) {
        // A missing refire key gives -1; a non-numeric value throws NumberFormatException, and
        // because the other options are applied after this line they then stay unchanged.
        setRefireInterval(Integer.parseInt(options.getProperty(REFIRE, "-1")));

        // An absent key sets the item to null, which makes addOptions skip that option.
        setAreaItem(options.getProperty(AREA));
        setRemarkBlackBoardItem(options.getProperty(REMARK));

        setAddPositionEnabled(ConfigParserUtil.parseBoolean(options.getProperty(POSITION)));
        // The index is read only when lastPosition is true; otherwise lastPositionIndex keeps its
        // previous value, 2 for a new entry. Example: lastPosition=true and lastPositionIndex=" 5
        // " trims to 5.
        if (ConfigParserUtil.parseBoolean(options.getProperty(LAST_POSITION))) {
            setAddLastPositionEnabled(true);
            setAddLastPositionIndex(Integer.parseInt(options.getProperty(LAST_POSITION_INDEX,
                    Integer.toString(DEFAULT_LAST_POSITION_INDEX)).trim()));
        }
        // Sets the flag again from the same key, so it ends equal to the parsed lastPosition value
        // in both cases.
        setAddLastPositionEnabled(ConfigParserUtil.parseBoolean(options.getProperty(LAST_POSITION)));
        setUserItem(options.getProperty(USER));
        setPayloadItem(options.getProperty(PAYLOAD));
    }

    /**
     * @param payloadItemIn
     *            the payloadItem to set
     */
    public void setPayloadItem(final String payloadItemIn) {
        payloadItem = payloadItemIn;
    }

    /**
     * @param refireIntervalIn
     *            the refireInterval to set
     */
    public void setRefireInterval(final int refireIntervalIn) {
        refireInterval = refireIntervalIn;
    }

    /**
     * @param remarkBlackBoardItemIn
     *            the remarkBlackBoardItem to set
     */
    public void setRemarkBlackBoardItem(final String remarkBlackBoardItemIn) {
        remarkBlackBoardItem = remarkBlackBoardItemIn;
    }

    /**
     * @param userItemIn
     *            the userItem to set
     */
    public void setUserItem(final String userItemIn) {
        userItem = userItemIn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Unlike equals, the output includes lastPositionIndex, under the label
        // addLastPositionIndex; the remark item is not printed.
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);

        toStringBuilder.append("unitId", unitId);
        toStringBuilder.append("notifyId", notifyId);
        toStringBuilder.append("listenOnItem", listenOnItem);
        toStringBuilder.append("geoTrustedItem", geoTrustedItem);
        toStringBuilder.append("areaItem", areaItem);
        toStringBuilder.append("addPositionEnabled", addPositionEnabled);
        toStringBuilder.append("addLastPositionEnabled", addLastPositionEnabled);
        toStringBuilder.append("addLastPositionIndex", lastPositionIndex);
        toStringBuilder.append("userItem", userItem);
        toStringBuilder.append("payloadItem", payloadItem);
        toStringBuilder.append("refireInterval", refireInterval);

        return toStringBuilder.toString();
    }
}
