package de.seldelia.infoman.gps.records;

/**
 * This is the abstract skeleton for Records, which contains Position.
 */
public class AbstractPositionRecord extends BaseNMEARecord implements PositionRecord
{
	private GPSAngle latitude;
	private GPSAngle longitude;

	public GPSAngle getLatitude()
	{
		return latitude;
	}
	
	public GPSAngle getLongitude()
	{
		return longitude;
	}
	
	/**
	 * First we need to initialize the NativeId's.
	 */
	public native static void initNativeIDs();

	
	/**
	 * Setter for both Angles.
	 * 
	 * @param pLatitude
	 * @param pLongitude
	 */
	protected void setAngles(GPSAngle pLatitude, GPSAngle pLongitude)
	{
		latitude = pLatitude;
		longitude = pLongitude;
	}
	
	/**
	 * 
	 * @param pLatitude
	 */
	protected void setLatitude(final GPSAngle pLatitude)
	{
		latitude = pLatitude;
	}
	
	/**
	 * 
	 * @param pLongitude
	 */
	protected void setLongitude(final GPSAngle pLongitude)
	{
		longitude = pLongitude;
	}
	
}
