/*
 * Value object for one unsolicited control interface message: the text plus the time this object
 * was created. Equality, hashing and the string form are all built from both fields with
 * commons-lang builders, so they stay consistent with each other.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.impl;

import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceEvent;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ControlInterfaceEventImpl implements ControlInterfaceEvent {
  /**
   * Set at construction, so it records when the message was wrapped on this side, not when it was
   * sent.
   */
  private final Date date = new Date();
  private String message;

  public ControlInterfaceEventImpl(String message) {
    this.message = message;
  }

  @Override
  public boolean equals(Object obj) {
    // A null argument fails this check, so equals(null) returns false.
    if (!(obj instanceof ControlInterfaceEventImpl)) {
      return false;
    }
    if (this == obj) {
      return true; // same object
    }
    ControlInterfaceEventImpl that = (ControlInterfaceEventImpl) obj;
    EqualsBuilder eqBuilder = new EqualsBuilder();
    // The date is part of equality, so two events with the same text created in different
    // milliseconds are not equal.
    eqBuilder.append(date, that.date);
    eqBuilder.append(message, that.message);
    return eqBuilder.isEquals();
  }

  public Date getDate() {
    return this.date;
  }

  public String getMessage() {
    return this.message;
  }

  @Override
  public int hashCode() {
    HashCodeBuilder hc = new HashCodeBuilder();
    hc.append(date);
    hc.append(message);
    return hc.toHashCode();
  }

  @Override
  public String toString() {
    ToStringBuilder builder =
        new ToStringBuilder(this);
    builder.append("date", this.date);
    builder.append("message", message);
    return builder.toString();
  }
}
