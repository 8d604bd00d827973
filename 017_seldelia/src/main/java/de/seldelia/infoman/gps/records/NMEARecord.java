package de.seldelia.infoman.gps.records;

/**
 * This is the skeleton for an accpeted NMEA record from the GPS receiver.
 */
public interface NMEARecord
{
	public String getChecksum();
	
	public String getRecord();
	
	public String getRecordName();
	
	//constants
	public static final String RMC = "RMC";
	public static final String GGA = "GGA";
}
