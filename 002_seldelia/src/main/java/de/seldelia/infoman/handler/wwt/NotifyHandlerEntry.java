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

/**
 * Helper class to represent a state change listener.
 * <p>
 * Each state change listener consist of two parts: 
 * <ol>
 * <li>The conditions when the event shall be triggered (mandatory) </li>   
 * <li>The content (payload) of the event created (optional)</li>   
 * </ol>
 * 
 * </p>
 */
public class NotifyHandlerEntry {
	/**
	 * Keys read by setOptions from the option properties. A missing key leaves the matching option
	 * unset.
	 */
	private static final String AREA = "area";

	private boolean addLastPositionEnabled;

	private static final String POSITION = "position";

	private static final String LAST_POSITION = "lastPosition";

	private static final String LAST_POSITION_INDEX = "lastPositionIndex";

	private static final String USER = "user";

	private static final String PAYLOAD = "payload";

	/**
	 * Used as lastPositionIndex when lastPosition is enabled but no lastPositionIndex key is
	 * given.
	 */
	private static final int DEFAULT_LAST_POSITION_INDEX = 2;

	/**
	 * Only read by addOptions in the last-position branch. It takes no part in equals or hashCode.
	 */
	int lastPositionIndex = DEFAULT_LAST_POSITION_INDEX;

	private static final Log log = LogFactory.getLog(NotifyHandlerEntry.class);

	/**
	 * The name of the (blackboard) item which shall be listened on.
	 */
	private String listenOnItem;

	/**
	 * The name of the (blackboard) item which contains the flag if the values of
	 * the {@link #listenOnItem} are geo-trusted. In general every value stored in
	 * <code>InfoMan</code>'s blackboard may be trusted or geo-trusted.
	 * <p>
	 * If this value is not set, no separate check is done if the value in the
	 * {@link #listenOnItem} is geo-trusted or just trusted.
	 * </p>
	 * 
	 *
	 */
	private String geoTrustedItem;

	/**
	 * The name of the (blackboard) item which contains the name of an area. The
	 * area found in this item is added to the event.
	 * <p>
	 * If this value is not set or the item holds no area, no area is added to
	 * the event.
	 * </p>
	 * 
	 *
	 */
	private String areaItem;

	/**
	 * <code>true</code> if the current on this system received position should
	 * be added to a listener registration notification.
	 * <p>
	 * The position will be the position of the system when the notification gets
	 * inserted to the notification message. Changes in the position received in
	 * the meantime will not be reflected.
	 * </p>
	 * 
	 */
	private boolean addPositionEnabled;

	/**
	 * The notify identifier received from the WhereworX system when this
	 * listener was registered.
	 * <p>
	 * This {@link #notifyId} is used to identify the
	 * listener which received a state-change or has to be unregistered.
	 * </p>
	 * 
	 */
	private long notifyId;

	/**
	 * The name of the (blackboard) item which contains the payload for the
	 * event. <code>null</code> if no payload is defined. A
	 * {@link BinaryEventPayload} is combined with the whole
	 * event.
	 * <p>
	 * If this value is not set, no payload added to the event.
	 * </p>
	 * 
	 *
	 */
	private String payloadItem;

	/**
	 * The unit identifier this listener is defined for.
	 * 
	 */
	private long unitId;

	/**
	 * The name of the (blackboard) item which contains the user in "current
	 * user" context. <code>null</code> means no user context.
	 * <p>
	 * If this value is not set, no user information is added to the message.
	 * If the item holds no user, the not authenticated user is added.
	 * </p>
	 * 
	 *
	 */
	private String userItem;

	/**
	 * Creates a new event notification entry.
	 * 
	 * @param newUnitId
	 *          The unitId this registration is registered to.
	 * @param newListenOnItem
	 *          The item name which should be listened on.
	 * @param newNotifyId
	 *          The notifyId of the registration.
	 */
	public NotifyHandlerEntry(long newUnitId, String newListenOnItem,
			long newNotifyId) {
		unitId = newUnitId;
		listenOnItem = newListenOnItem;
		notifyId = newNotifyId;
	}

	/**
	 * Adds the options defined in the {@link NotifyHandlerEntry} to the event.
	 * 
	 * @param properties
	 *          The event properties the options are added to.
	 */
	public void addOptions(Properties properties) {

		// Each option below is independent. A missing item name or an empty blackboard value
		// leaves that part out of the event without affecting the others.
		if (getAreaItem() != null) {
			// The blackboard value must be a String. Any other type throws ClassCastException
			// here.
			String area = (String) Main.blackboard.get(getAreaItem());
			if (area != null) {
				WwtEventBuilder.getSharedInstance().addArea(properties, area);
			}
		}

		// The current position takes precedence. When it is enabled the last-position setting is
		// ignored, so at most one position is added.
		if (isAddPositionEnabled()) {
			// Without a receiver registered under "GPSReceiver" no position is added and nothing
			// is logged.
			GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard
					.get("GPSReceiver");
			if (gpsReceiver != null) {
				try {
					GPSPositionEvent positionEvent = gpsReceiver
							.getCurrentPosition();
					WwtEventBuilder.getSharedInstance().addPosition(properties,
							positionEvent, positionEvent.isTrusted());

				} catch (IOException ex) {
					// A failed read is only logged. The event is still built, just without a
					// position.
					log.error("runs during fetch position during state change into", ex);
				}
			}
		} else {
			if (isAddLastPositionEnabled()) {
				GPSReceiver gpsReceiver = (GPSReceiver) Main.blackboard
						.get("GPSReceiver");
				if (gpsReceiver != null) {
					try {
						GPSPositionEvent positionEvent = gpsReceiver
								.getLastPosition(lastPositionIndex);
						WwtEventBuilder.getSharedInstance().addPosition(properties,
								positionEvent, positionEvent.isTrusted());
					} catch (IOException ex) {
						log.error("runs during fetch last position during state change into", ex);
					}

				}
			}
		}

		if (getUserItem() != null) {
			// An empty user item falls back to the not-authenticated user. Once a user item is
			// configured, user information is always added.
			InfomanUser currentUser = (InfomanUser) Main.blackboard.get(getUserItem());
			if (currentUser == null)
				currentUser = AuthenticationHandler.getNotAuthenticatedUser(); 
			WwtEventBuilder.getSharedInstance().addUserInformation(properties,
					currentUser.getId(), true);
		}

		if (getPayloadItem() != null) {
			Object payload = (Main.blackboard.get(getPayloadItem()));

			if (payload != null) {
				BinaryEventPayload binaryEventPayload = new BinaryEventPayload();
				// The payload is sent as the bytes of its toString() in the platform default
				// charset. How non-ASCII text is encoded therefore depends on the platform.
				binaryEventPayload.setPayload(payload.toString().getBytes());
				binaryEventPayload.attach(properties);
			}
		}

	}

	/**
	 * Compares this {@link NotifyHandlerEntry} to the given object and returns
	 * <code>true</code> if the object is equal to this one.
	 * 
	 * @param obj
	 *          The object to compare to.
	 * @return <code>true</code> if the object is equal to this
	 *         {@link NotifyHandlerEntry}.
	 */
	public boolean equals(Object obj) {

		// instanceof also rejects null, so null needs no separate check.
		if (!(obj instanceof NotifyHandlerEntry)) {
			return false;
		}
		if (this == obj) {
			return true;
		}

		// lastPositionIndex is left out here and in hashCode, so entries that differ only in it
		// compare equal. Any field added here must also go into hashCode to keep the two
		// consistent.
		NotifyHandlerEntry that = (NotifyHandlerEntry) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(unitId, that.unitId);
		eqBuilder.append(notifyId, that.notifyId);
		eqBuilder.append(listenOnItem, that.listenOnItem);
		eqBuilder.append(geoTrustedItem, that.geoTrustedItem);
		eqBuilder.append(areaItem, that.areaItem);
		eqBuilder.append(addPositionEnabled, that.addPositionEnabled);
		eqBuilder.append(addLastPositionEnabled, that.addLastPositionEnabled);
		eqBuilder.append(userItem, that.userItem);
		eqBuilder.append(payloadItem, that.payloadItem);
		return eqBuilder.isEquals();
	}

	/**
	 * Returns the {@link #areaItem} of this listener.
	 * 
	 * @return The {@link #areaItem} of this listener or <code>null</code> if
	 *         there is no defined item.
	 */
	public String getAreaItem() {
		return areaItem;
	}

	/**
	 * Returns the {@link #geoTrustedItem} of this listener.
	 * 
	 * @return The {@link #geoTrustedItem} of this listener or <code>null</code>
	 *         if there is no defined item.
	 */
	public String getGeoTrustedItem() {
		return geoTrustedItem;
	}

	/**
	 * Returns the {@link #listenOnItem} of this listener.
	 * 
	 * @return The {@link #listenOnItem} of this listener.
	 */
	public String getListenOnItem() {
		return listenOnItem;
	}

	/**
	 * Returns the WhereworX assigned {@link #notifyId} of this listener.
	 * 
	 * @return The WhereworX assigned {@link #notifyId} of this listener.
	 */
	public long getNotifyId() {
		return notifyId;
	}

	/**
	 * Returns the {@link #payloadItem} of this listener.
	 * 
	 * @return The {@link #payloadItem} of this listener or <code>null</code>
	 *         if there is no defined item.
	 */
	public String getPayloadItem() {
		return payloadItem;
	}

	/**
	 * Returns the unit identifier of this listener.
	 * 
	 * @return The unit identifier of this listener.
	 */
	public long getUnitId() {
		return unitId;
	}

	/**
	 * Returns the {@link #userItem} of this listener.
	 * 
	 * @return The {@link #userItem} of this listener or <code>null</code> if
	 *         there is no defined item.
	 */
	public String getUserItem() {
		return userItem;
	}

	/**
	 * Creates the hash-code value for this {@link NotifyHandlerEntry} based
	 * on the properties which take part in the equals comparison.
	 * 
	 * @return The hash-code for this {@link NotifyHandlerEntry}.
	 */
	public int hashCode() {

		// Must append exactly the fields compared in equals so that equal entries hash alike.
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
		return hc.toHashCode();
	}

	/**
	 * Returns <code>true</code> if that last position of this unit is added to
	 * this state change listener, this flag will be ignored if the
	 * {@link #isAddPositionEnabled()} is set to <code>true</code>.
	 * 
	 * @return <code>true</code> if that last position is added to this state
	 *         change listener.
	 */
	public boolean isAddLastPositionEnabled() {
		return addLastPositionEnabled;
	}

	/**
	 * Returns <code>true</code> if that current position is added to this
	 * state change listener.
	 * 
	 * @return <code>true</code> if that current position is added to this
	 *         state change listener.
	 */
	public boolean isAddPositionEnabled() {
		return addPositionEnabled;
	}

	public void setAddLastPositionEnabled(boolean addLastPositionEnabled) {
		this.addLastPositionEnabled = addLastPositionEnabled;
	}

	public void setAddLastPositionIndex(int lastPositionIndex) {
		this.lastPositionIndex = lastPositionIndex;
	}

	public void setAddPositionEnabled(boolean addPositionEnabled) {
		this.addPositionEnabled = addPositionEnabled;
	}

	/**
	 * Sets the {@link #areaItem} of this listener.
	 * 
	 * @param areaItem
	 *          The areaItem to set for this listener.
	 */
	public void setAreaItem(String areaItem) {
		this.areaItem = areaItem;
	}

	/**
	 * Sets the {@link #geoTrustedItem} of this listener.
	 * 
	 * @param geoTrustedItem
	 *          The geoTrustedItem to set for this listener.
	 */
	public void setGeoTrustedItem(String geoTrustedItem) {
		this.geoTrustedItem = geoTrustedItem;
	}

	/**
	 * Overwrites the options from the given properties. Absent keys reset the area, user and
	 * payload items to null, which disables those parts.
	 */
	public void setOptions(Properties options) {
		setAreaItem(options.getProperty(AREA));
		setAddPositionEnabled(ConfigParserUtil.parseBoolean(options
				.getProperty(POSITION)));
		// The index is only parsed when lastPosition is enabled, otherwise lastPositionIndex keeps
		// its previous value. Surrounding spaces are trimmed. A non-numeric index throws
		// NumberFormatException out of this method after area and position have already been set.
		if (ConfigParserUtil.parseBoolean(options.getProperty(LAST_POSITION))) {
			setAddLastPositionEnabled(true);
			setAddLastPositionIndex(Integer.parseInt(options.getProperty(
					LAST_POSITION_INDEX, Integer.toString(DEFAULT_LAST_POSITION_INDEX)).trim()));
		}
		setAddLastPositionEnabled(ConfigParserUtil.parseBoolean(options.getProperty(LAST_POSITION)));

		setUserItem(options.getProperty(USER));
		setPayloadItem(options.getProperty(PAYLOAD));
	}

	/**
	 * Sets the {@link #payloadItem} of this listener.
	 * 
	 * @param payloadItem
	 *          The payloadItem to set for this listener.
	 */
	public void setPayloadItem(String payloadItem) {
		this.payloadItem = payloadItem;
	}

	/**
	 * Sets the {@link #userItem} of this listener.
	 * 
	 * @param userItem
	 *          The userItem to set for this listener.
	 */
	public void setUserItem(String userItem) {
		this.userItem = userItem;
	}

	/**
	 * Returns a <code>String</code> based representation for this
	 * {@link NotifyHandlerEntry} instance.
	 * 
	 * @return A <code>String</code> based representation for this
	 *         {@link NotifyHandlerEntry} instance.
	 */
	public String toString() {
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
		return toStringBuilder.toString();
	}
}
