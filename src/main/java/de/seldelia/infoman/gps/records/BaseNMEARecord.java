/*
 * Holds one NMEA sentence's raw text, checksum, name and capture time. Equality and hashing use
 * only the raw text.
 */
package de.seldelia.infoman.gps.records;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class BaseNMEARecord implements NMEARecord {
	
	private String record, checksum, recordName;
	/**
	 * Capture time is split into seconds and microseconds, and no setter in this class assigns
	 * them.
	 */
	protected long eventTimeSec, eventTimeUSec;
	
	public boolean equals(Object obj) {
		if (obj instanceof BaseNMEARecord) {
			BaseNMEARecord that = (BaseNMEARecord) obj;
			return(this.record.equals(that.record));
		}
		return(false);
	}
	public String getChecksum() { return(this.checksum); }
	/**
	 * Converts to milliseconds: 2 s and 500000 µs give 2000 + 500 = 2500.
	 */
	public long getEventTime() { return(this.eventTimeSec * 1000 + (eventTimeUSec / 1000)); }
	public String getRecord() { return(this.record); }
	public String getRecordName() { return(this.recordName); }
	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder(33, 201);
		hq.append(this.record);
		return(hq.toHashCode());
	}
	public void setChecksum(String checksum) { this.checksum = checksum; }
	public void setRecord(String record) { this.record = record; }
	public void setRecordName(String recordName) { this.recordName = recordName; }
	
	public String toString() {
		return(this.getRecord());
	}

	/**
	 * Implemented natively, and nothing in this class calls it.
	 */
	public static native void initNativeIDs();
}
