package de.seldelia.infoman.gps;

/**
 * used by the GPS receiver to notify the event listener that a
 * position event has occured.
 */
public interface GPSPositionListener{
	/**
	 * delivers position notifications independent of
	 * they are trusted or not.
	 *
	 * @see GPSPositionEvent
     * @see GPSPositionEvent#isTrusted
	 */
	public void gpsPositionEvent(GPSPositionEvent event);
}
