package de.seldelia.infoman.io.linux.comm2.channel.gprs;

import java.io.IOException;

public class SIMPUKException extends IOException
	/*
	 * If a SIM card signals a problem.
	 */
{
	public SIMPUKException()
	{
		super("SIM PUK requested");
	}
}
