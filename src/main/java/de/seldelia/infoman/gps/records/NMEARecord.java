package de.seldelia.infoman.gps.records;

/**
 * Every NMEARecord should be identifyable
 *
 */
public interface NMEARecord {

	String RMC = "RMC";
	String GGA = "GGA";
	String GSA = "GSA";

	/**
	 * @return the current timestamp of this event.
	 */
	public abstract long getEventTime();

	/**
	 * Record name
	 */
	String getRecordName();

	/**
	 * The raw record
	 */
	String getRecord();

	/**
	 * XOR calculation of all bytes
	 */
	String getChecksum();

}
