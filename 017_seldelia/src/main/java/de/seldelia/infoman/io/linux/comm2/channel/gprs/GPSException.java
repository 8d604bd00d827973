/*
 * Checked exception base with an optional detail message, extended by GPSEnableException.
 */
package de.seldelia.infoman.io.linux.comm2.channel.gprs;

public class GPSException extends Exception
{
	public GPSException()
	{
	}

	public GPSException(String msg)
	{
		super(msg);
	}
}
