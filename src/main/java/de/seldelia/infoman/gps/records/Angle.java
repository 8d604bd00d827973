package de.seldelia.infoman.gps.records;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Represents an Angle, e.g. for latitude or longitude.
 * 
 * Is used indepedently from physical unit (e.g. degree/minute/second)
 */
public class Angle implements Serializable
{
	/**
	 * The angle is stored in thousandths of an arc second, so 3,600,000 units make one degree.
	 */
	private int radMilliseconds;
	private static final MessageFormat componentFormat = new MessageFormat("{0}\ufffd {1}'' {2,number,0.##}\"");

	/**
	 * Dummy Constructor.
	 */
	public Angle()
	{
	}
	
	/**
	 * Standard Constructor.
	 */
	public Angle(int pRadMilliseconds)
	{
		radMilliseconds = pRadMilliseconds;
	}

	/**
	 * Gives back the degree.
	 * 
	 * @return
	 */
	public int getDegree()
	{
		// Integer division truncates. For example, 45,500,000 gives 12 degrees.
		return radMilliseconds/3600/1000;
	}
	
	/**
	 * Gives back the degree as a float.
	 * @return
	 */
	public float getDegreeAsFloat()
	{
		return radMilliseconds / 3600.0f / 1000.0f;
	}

	/**
	 * Gives back the minuts.
	 * @return
	 */
	public int getMinute()
	{
		// These are the whole minutes left after the degrees. For example, 45,500,000 / 60,000 =
		// 758, and 758 - 12*60 = 38.
		return radMilliseconds/1000/60 - getDegree()*60;
	}

	/**
	 * Get the rad milliseconds.
	 * 
	 * @return
	 */
	public int getRadMilliseconds() {
		return radMilliseconds;
	}

	/**
	 * Gives back the seconds.
	 * 
	 * @return
	 */
	public double getSeconds()
	{
		// The fraction is kept. For example, 45,500.0 - 43,200 - 2,280 = 20.0 seconds.
		return radMilliseconds/1000.0 - getDegree()*3600.0 - getMinute()*60.0;
	}
	
	/**
	 * 
	 * @param pRadMilliseconds
	 */
	public void setRadMilliseconds(int pRadMilliseconds)
	{
		radMilliseconds = pRadMilliseconds;
	}
	
	public String toString()
	{
		return String.valueOf(getDegreeAsFloat());
	}

	/**
	 * Gives back a String which contains the Angle split in his components.
	 * @return
	 */
	public String toStringComponents()
	{
		Object[] args = {new Integer(getDegree()), new Integer(getMinute()), new Double(getSeconds())};
		return componentFormat.format(args);
	}
}
