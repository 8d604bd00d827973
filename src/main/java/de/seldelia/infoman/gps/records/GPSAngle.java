/*
 * Adds a type flag (longitude by default, or latitude) to the millisecond-based Angle. The flag
 * and the sign of the value together choose the hemisphere letter. gpsToString renders the value
 * as ddmm.mmm text, and toString appends the hemisphere letter to the degree/minute/second form.
 */
package de.seldelia.infoman.gps.records;

public class GPSAngle extends Angle
{
	private int typ = LONGITUDE;
	
	/**
	 * Standard Constructor for Imlicit usage.
	 */
	public GPSAngle()
	{
	}
	
	/**
	 * Standard Constructor for GPS.
	 * @param pRadMilliseconds
	 * @param pTyp
	 */
	public GPSAngle(int pRadMilliseconds, int pTyp)
	{
		super(pRadMilliseconds);
		typ = pTyp;
	}
	
	/**
	 * Gives back the hemisphere as char.
	 * 
	 * @return
	 */
	public char getHemisphere()
	{
		// A value of zero counts as N or E, and any type value other than LATITUDE is treated as
		// longitude.
		switch(typ)
		{
			case LATITUDE:
				return getRadMilliseconds() >= 0 ? N : S;
				
			case LONGITUDE:
			default:
				return getRadMilliseconds() >= 0 ? E : W;
		}
	}
	
	public int getTyp()
	{
		return typ;
	}
	
	/**
	 * Gives back the Degree in the Format ddmm.mmm.
	 * 
	 * @return
	 */
	public String gpsToString()
	{
		StringBuffer buffer = new StringBuffer();
		int degree = getDegree();
		if(degree < 10)
		{
			buffer.append('0');
		}
		buffer.append(degree);
		
		int minute = getMinute();
		if(minute < 10)
		{
			buffer.append('0');
		}
		buffer.append(minute);
		buffer.append('.');
		
		// Holds thousandths of a minute, not seconds. For 181,830,000 the result is 30.0 seconds,
		// so (30/60)*1000 = 500, and the full string is "5030.500".
		int seconds = (int)((getSeconds()/60.0)*1000.0);
		// Pads to three digits, so 5 becomes "005".
		if(seconds < 100)
		{
			buffer.append('0');
		}
		if(seconds < 10)
		{
			buffer.append('0');
		}
		buffer.append(seconds);
		
		return  buffer.toString();		
	}
	
	public void setTyp(int pTyp)
	{
		typ = pTyp;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(toStringComponents());
		buffer.append(' ');
		buffer.append(getHemisphere());
		return buffer.toString();		
	}
	
	public static final int LONGITUDE = 0;
	public static final int LATITUDE = 1;
	
	public static final char N = 'N';
	public static final char E = 'E';
	public static final char S = 'S';
	public static final char W = 'W';
}
