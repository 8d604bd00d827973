/*
 * Holds one GPS position event with a trust flag, a reason text and its creation time in
 * milliseconds. Equality, hashing and the text form all use these four fields.
 */
package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.gps.GPSPositionEvent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class CurrentPosition {

  private GPSPositionEvent geoEvent;
  private String reason;
  private boolean trusted;

  /**
   * Set when the object is built, so two positions with the same event, reason and flag but made
   * in different milliseconds are not equal.
   */
  private long timestamp = System.currentTimeMillis();

  public CurrentPosition() {
  }

  public CurrentPosition(GPSPositionEvent event, boolean trusted, String reason) {
    this.geoEvent = event;
    this.trusted = trusted;
    this.reason = reason;
  }

  @Override
  public boolean equals(Object obj) {
    // Null is rejected first, then any object whose class name differs, before the cast below.
    if (obj == null || !obj.getClass().getName().equals(CurrentPosition.class.getName())) {
      return false;
    } else if (this == obj) {
      return true;
    } else {
      CurrentPosition that = (CurrentPosition) obj;
      EqualsBuilder eqBuilder = new EqualsBuilder();
      eqBuilder.append(this.geoEvent, that.geoEvent);
      eqBuilder.append(this.reason, that.reason);
      eqBuilder.append(this.timestamp, that.timestamp);
      eqBuilder.append(this.trusted, that.trusted);
      return eqBuilder.isEquals();
    }
  }

  public GPSPositionEvent getGeoEvent() {
    return geoEvent;
  }

  public String getReason() {
    return reason;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public int hashCode() {
    // Commons-lang needs both builder numbers odd and non-zero, which 43 and 201 are; the fields
    // match those in equals, so equal objects hash alike.
    final int PRIME = 201;
    final int INITIAL = 43;
    HashCodeBuilder hq = new HashCodeBuilder(INITIAL, PRIME);
    hq.append(geoEvent);
    hq.append(reason);
    hq.append(timestamp);
    hq.append(trusted);
    return hq.toHashCode();
  }

  public boolean isTrusted() {
    return trusted;
  }

  @Override
  public String toString() {
    ToStringBuilder toStringBuilder = new ToStringBuilder(this);
    toStringBuilder.append("event", geoEvent);
    toStringBuilder.append("reason", reason);
    toStringBuilder.append("timestamp", timestamp);
    toStringBuilder.append("trusted", trusted);
    return toStringBuilder.toString();
  }
}
