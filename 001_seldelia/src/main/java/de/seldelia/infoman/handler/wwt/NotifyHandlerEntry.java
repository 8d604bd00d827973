/*
 * Holds one notification rule and uses it to enrich outgoing event properties with values read
 * from the shared Main.blackboard. setOptions fills the optional settings from a Properties
 * object, and addOptions later reads them to add area, remark text, a current or earlier GPS
 * position, a user id and a binary payload through the shared WwtEventBuilder. Until setOptions or
 * the setters run, the entry adds nothing to an event beyond the defaults: no area, empty remarks,
 * no position, no user, no payload. equals and hashCode cover the same fields, leaving out
 * lastPositionIndex and the remark items.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyHandlerEntry {

    private static final Log log = LogFactory.getLog(NotifyHandlerEntry.class);

    private static final String AREA = "area";

    private static final String REMARK = "remark";

    private static final String POSITION = "position";

    private static final String LAST_POSITION = "lastPosition";

    private static final String LAST_POSITION_INDEX = "lastPositionIndex";

    private static final String USER = "user";

    private static final String PAYLOAD = "payload";

    private static final String REFIRE = "refire";

    /**
     * Used when no lastPositionIndex option is given; it is handed to GPSReceiver.getLastPosition.
     */
    private static final int DEFAULT_LAST_POSITION_INDEX = 2;

    public NotificationRefireTask notifyRefireTask;

    /**
     * Read only in addOptions, and only when the current position is disabled and the last
     * position is enabled.
     */
    int lastPositionIndex = DEFAULT_LAST_POSITION_INDEX;

    private boolean addLastPositionEnabled;

    private boolean addPositionEnabled;

    private long unitId;

    private String listenOnItem;

    private long notifyId;

    private String geoTrustedItem;

    private String areaItem;

    /**
     * Starts as the shared empty list so that addOptions can call isEmpty without a null check;
     * setting it to null would make that call fail.
     */
    private List remarkBlackBoardItems = ListUtils.EMPTY_LIST;

    private String userItem;

    private String payloadItem;

    /**
     * -1 is also the value setOptions stores when the refire option is absent.
     */
    private int refireInterval = -1;

    /**
     * Sets only the three identifying values; every optional setting stays at its default until
     * setOptions or a setter runs.
     */
    public NotifyHandlerEntry(long unitId, String listenOnItem, long notifyId) {

        this.unitId = unitId;
        this.listenOnItem = listenOnItem;
        this.notifyId = notifyId;
    }

    /**
     * Each section below runs independently and is skipped when its item name is null or its
     * setting is disabled, so an entry with no options leaves the event unchanged.
     */
    public void addOptions(Properties event) {

        if (getAreaItem() != null) {
            String area = (String) Main.blackboard.get(getAreaItem());
            if (area != null) {
                WwtEventBuilder.getSharedInstance().addArea(event, area);
            }
        }

        // Builds "name:value" pairs joined by commas; for items speed and door, with speed=12 on
        // the blackboard and door absent, the remark is "speed:12,door:null".
        if (!getRemarkBlackBoardItem().isEmpty()) {
            Iterator it = getRemarkBlackBoardItem().iterator();
            StringBuffer buffer = new StringBuffer();

            while (it.hasNext()) {
                String itemName = (String) it.next();
                Object item = Main.blackboard.get(itemName);

                buffer.append(itemName + ":" + item + (it.hasNext() ? "," : ""));
            }
            WwtEventBuilder.getSharedInstance().addRemark(event, "" + buffer.toString());
        }

        // The current position takes precedence, so when both flags are set only the current
        // position is added and lastPositionIndex is ignored.
        if (isAddPositionEnabled()) {

            GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard.get("GPSReceiver");
            if (gpsReceiver != null) {
                GPSPositionEvent posEvent = null;
                try {
                    posEvent = gpsReceiver.getCurrentPosition();
                    WwtEventBuilder.getSharedInstance().addPosition(event, posEvent, posEvent.isTrusted());
                } catch (IOException ex) {
                    // After an IOException posEvent is still null, so the check below still runs
                    // and flags the next position.
                    log.error("runs during fetch position during state change into", ex);
                }

                // A missing or untrusted fix leaves Boolean.TRUE under "sendNextPosition" in the
                // blackboard; the last-position branch never sets this flag.
                if (posEvent == null || !posEvent.isTrusted()) {
                    Main.blackboard.put("sendNextPosition", Boolean.TRUE);
                }

            }
        } else if (isAddLastPositionEnabled()) {

            GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard.get("GPSReceiver");
            if (gpsReceiver != null) {
                GPSPositionEvent posEvent;
                try {
                    posEvent = gpsReceiver.getLastPosition(lastPositionIndex);
                    WwtEventBuilder.getSharedInstance().addPosition(event, posEvent, posEvent.isTrusted());
                } catch (IOException ex) {
                    log.error("runs during fetch last position during state change into", ex);
                }
            }
        }

        if (getUserItem() != null) {
            InfomanUser currentUser = (InfomanUser) Main.blackboard.get(getUserItem());
            // A missing user falls back to the not-authenticated user, so an id is added whenever
            // a user item is configured.
            if (currentUser == null) {
                currentUser = AuthenticationHandler.getNotAuthenticatedUser();
            }
            WwtEventBuilder.getSharedInstance().addUserInformation(event, currentUser.getId(), true);
        }

        if (getPayloadItem() != null) {
            Object payload = Main.blackboard.get(getPayloadItem());
            if (payload != null) {
                BinaryEventPayload payloadWrapper = new BinaryEventPayload();
                // The payload is sent as the bytes of its toString value, encoded with the
                // platform default charset because getBytes takes no argument.
                payloadWrapper.setPayload(payload.toString().getBytes());
                payloadWrapper.attach(event);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {

        // The instanceof test also returns false for null.
        if (!(obj instanceof NotifyHandlerEntry))
            return false;

        if (this == obj)
            return true;

        NotifyHandlerEntry that = (NotifyHandlerEntry) obj;
        EqualsBuilder eqBuilder = new EqualsBuilder();
        // lastPositionIndex and the remark items are not compared, so entries that differ only in
        // those count as equal.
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
    public List getRemarkBlackBoardItem() {
        return remarkBlackBoardItems;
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

    @Override
    public int hashCode() {

        // Uses the same fields as equals, which keeps equal entries on equal hash codes.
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

    public boolean isAddLastPositionEnabled() {

        return addLastPositionEnabled;
    }

    public boolean isAddPositionEnabled() {

        return addPositionEnabled;
    }

    /**
     * @param addLastPositionEnabled
     *            the addLastPositionEnabled to set
     */
    public void setAddLastPositionEnabled(boolean addLastPositionEnabled) {

        this.addLastPositionEnabled = addLastPositionEnabled;
    }

    /**
     * @param lastPositionIndex
     *            the lastPositionIndex to set
     */
    public void setAddLastPositionIndex(int lastPositionIndex) {

        this.lastPositionIndex = lastPositionIndex;
    }

    /**
     * @param addPositionEnabled
     *            the addPositionEnabled to set
     */
    public void setAddPositionEnabled(boolean addPositionEnabled) {

        this.addPositionEnabled = addPositionEnabled;
    }

    /**
     * @param areaItem
     *            the areaItem to set
     */
    public void setAreaItem(String areaItem) {

        this.areaItem = areaItem;
    }

    /**
     * @param geoTrustedItem
     *            the geoTrustedItem to set
     */
    public void setGeoTrustedItem(String geoTrustedItem) {

        this.geoTrustedItem = geoTrustedItem;
    }

    public void setOptions(Properties options) {

        // The refire value is parsed without trimming, so a non-numeric or padded value throws
        // NumberFormatException; an absent value gives -1.
        setRefireInterval(Integer.parseInt(options.getProperty(REFIRE, "-1")));

        setAreaItem(options.getProperty(AREA));

        setRemarkBlackBoardItems(parseRemarkToArrayList(options.getProperty(REMARK)));

        setAddPositionEnabled(ConfigParserUtil.parseBoolean(options.getProperty(POSITION)));
        // The index is read and trimmed only when lastPosition parses as true, so
        // lastPosition=true with lastPositionIndex=" 5 " stores 5; otherwise the previous index is
        // kept.
        if (ConfigParserUtil.parseBoolean(options.getProperty(LAST_POSITION))) {
            setAddLastPositionEnabled(true);
            setAddLastPositionIndex(Integer.parseInt(options.getProperty(LAST_POSITION_INDEX,
                    Integer.toString(DEFAULT_LAST_POSITION_INDEX)).trim()));
        }
        // Stores the same parsed flag again, so the final state of addLastPositionEnabled always
        // matches the lastPosition option, whatever the branch above did.
        setAddLastPositionEnabled(ConfigParserUtil.parseBoolean(options.getProperty(LAST_POSITION)));
        // Absent user or payload options store null, which turns those sections of addOptions off.
        setUserItem(options.getProperty(USER));
        setPayloadItem(options.getProperty(PAYLOAD));
    }

    /**
     * @param payloadItem
     *            the payloadItem to set
     */
    public void setPayloadItem(String payloadItem) {

        this.payloadItem = payloadItem;
    }

    /**
     * @param refireInterval
     *            the refireInterval to set
     */
    public void setRefireInterval(int refireInterval) {

        this.refireInterval = refireInterval;
    }

    /**
     * @param remarkBlackBoardItem
     *            the remarkBlackBoardItem to set
     */
    public void setRemarkBlackBoardItems(List remarkBlackBoardItem) {

        this.remarkBlackBoardItems = remarkBlackBoardItem;
    }

    /**
     * @param userItem
     *            the userItem to set
     */
    public void setUserItem(String userItem) {

        this.userItem = userItem;
    }

    @Override
    public String toString() {

        // Unlike equals, the text includes lastPositionIndex, but it leaves out the remark items.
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

    /**
     * @return the comma separated remark string as a list of item names
     */
    private List parseRemarkToArrayList(String remark) {

        // A null or whitespace-only remark returns the shared empty list, so addOptions adds no
        // remark.
        if ((remark != null) && (StringUtils.trimToNull(remark) != null)) {
            // Without a comma the whole remark string, untrimmed, becomes the single item name in
            // a growable list.
            if (remark.indexOf(",") == -1) {
                List remarks = new ArrayList();
                remarks.add(remark);
                return remarks;
            }
            // commons-lang split treats adjacent commas as one separator and does not trim, so "a,
            // b,,c" gives "a", " b" and "c". At most 15 names are produced, and the 15th holds the
            // rest of the string, commas included. The list returned here has a fixed size.
            return Arrays.asList(StringUtils.split(remark, ",", 15));
        }
        return ListUtils.EMPTY_LIST;
    }
}
