/*
 * Checked GPS exception subtype, constructible with or without a message.
 */
package de.seldelia.infoman.io.linux.comm2.channel.gprs;

public class GPSEnableException extends GPSException
{
	public GPSEnableException()
	{
	}

	public GPSEnableException(String msg)
	{
		super(msg);
	}
}
