/*
 * Contract for parsed NMEA sentences: raw text, checksum, sentence name and event time.
 */
package de.seldelia.infoman.gps.records;

public interface NMEARecord {
	public static final String RMC = "RMC";
	public static final String GGA = "GGA";
	
	public String getChecksum();
	public long getEventTime();
	public String getRecord();
	public String getRecordName();
}
