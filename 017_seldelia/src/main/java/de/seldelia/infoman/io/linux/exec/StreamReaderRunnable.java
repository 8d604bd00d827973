/*
 * Reads an input stream to its end into a byte array when run; as a Runnable, the read can happen
 * on a separate thread, and getByteArray or toString then give the collected bytes.
 */
package de.seldelia.infoman.io.linux.exec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamReaderRunnable implements Runnable
{
	private BufferedInputStream in;
	/**
	 * Stays null until run() finishes reading; if an IOException occurs, the error is logged and
	 * the field stays null.
	 */
	private byte[] byteArrayOutput;
	private static final Log log = LogFactory.getLog( StreamReaderRunnable.class );

	public StreamReaderRunnable( InputStream in )
	{
		if ( in == null )
		{
			throw new IllegalArgumentException( "parameter in cannot be null" );
		}
		this.in = new BufferedInputStream( in );
	}

	public byte[] getByteArray()
	{
		return this.byteArrayOutput;
	}

	public void run()
	{
		log.trace( "run()" );
		try
		{
			this.byteArrayOutput = IOUtils.toByteArray( this.in );
		}
		catch ( IOException ex )
		{
			log.error( "runs into", ex );
		}
	}

	public String toString()
	{
		// Decodes the bytes with the platform default charset.
		return new String( this.getByteArray() );
	}
}
