/*
 * Holds the settings for one NMEA record: its name, its output interval and whether a checksum is
 * sent. It is a mutable bean. equals, hashCode and toString all use the same three fields, so two
 * instances compare equal when their values match, and that holds only while none of the fields
 * changes.
 */
package de.seldelia.infoman.gps.impl;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * configuration properties of a nmea record
 * 
 */
public class NMEARecordConfiguration {

    /**
     * record name (GGA, GSV ...)
     */
    private String recordName;

    /**
     * interval in seconds in which a response will be generated
     */
    private int interval;

    /**
     * send checksum for this response messages?
     */
    private boolean checksum = true;

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false, so no separate null check
        // is needed.
        if (!(obj instanceof NMEARecordConfiguration)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        NMEARecordConfiguration that = (NMEARecordConfiguration) obj;
        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(recordName, that.recordName);
        eqBuilder.append(interval, that.interval);
        eqBuilder.append(checksum, that.checksum);
        return eqBuilder.isEquals();
    }

    public int getInterval() {
        return interval;
    }

    public String getRecordName() {
        return recordName;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires a non-zero odd initial value and multiplier, and the fields are
        // appended in the same order as in equals so that equal objects produce equal hashes.
        HashCodeBuilder hc = new HashCodeBuilder(77, 83);
        hc.append(recordName);
        hc.append(interval);
        hc.append(checksum);
        return hc.toHashCode();
    }

    public boolean isChecksum() {
        return checksum;
    }

    /**
     * @param checksum - is checksum activated
     */
    public void setChecksum(boolean checksum) {
        this.checksum = checksum;
    }

    /**
     * SiRFMessageFactory encodes only the low byte of this value, so an interval of 300 goes out
     * as 44.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("recordName", recordName);
        toStringBuilder.append("interval", interval);
        toStringBuilder.append("checksum", checksum);
        return toStringBuilder.toString();
    }
}
