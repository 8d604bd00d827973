package de.seldelia.infoman.io.linux.comm2.channel.gprs;

import java.io.IOException;

public class SIMErrorException extends IOException
	/*
	 * If a SIM card signals a problem.
	 */
{
	public SIMErrorException()
	{
	}

	public SIMErrorException(String msg)
	{
		super(msg);
	}
}
