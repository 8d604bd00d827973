package de.seldelia.infoman.gps.records;

/**
 * This is the skeleton for Records, which contains Position.
 */
public interface PositionRecord
{
	/**
	 * Contains the latitude.
	 * @return
	 */
	public GPSAngle getLatitude();
	/**
	 * Contains the longitude.
	 * @return
	 */
	public GPSAngle getLongitude();
}
