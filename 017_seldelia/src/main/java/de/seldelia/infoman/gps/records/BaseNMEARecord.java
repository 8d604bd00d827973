package de.seldelia.infoman.gps.records;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This is the record base implementation for an accpeted NMEA record from the GPS receiver.
 */
public class BaseNMEARecord implements NMEARecord
{
	//instances
	private String recordName;
	private String record;
	private String checksum;
		
	/**
	 * First we need to initialize the NativeId's.
	 */
	public native static void initNativeIDs();

	public boolean equals(Object o)
	{
		if(o instanceof BaseNMEARecord	)
		{
			BaseNMEARecord cast = (BaseNMEARecord)o;
			return record.equals(cast.record);
		}
		return false;
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	public String getRecord() {
		return record;
	}
	
	public String getRecordName() {
		return recordName;
	}
	
	public int hashCode()
	{
		HashCodeBuilder hq = new HashCodeBuilder(33,201);
		hq.append(record);
		return hq.toHashCode();
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public void setRecord(String record) {
		this.record = record;
	}
	
	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}
	
	public String toString()
	{
		return getRecord();
	}
}
