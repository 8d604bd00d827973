/*
 * Starts external commands through Runtime.exec and, if asked, runs them to completion and
 * collects their output. execute only starts the process and hands it back to the caller.
 * executeResponse and executeBlocking both pass the started process to getResponse. getResponse
 * reads stdout and stderr on two threads in the shared DefaultThreadGroup, waits for exit and
 * packs exit code and text into a Response. executeBlocking also turns a non-zero exit into an
 * IOException and destroys the process. Log output around each step depends on the log level.
 */
package de.seldelia.infoman.io.linux.exec;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecService implements InfomanPlattformService, Singleton
{
	/**
	 * Non-static inner class whose fields are filled only by getResponse, so callers can read them
	 * but not set them.
	 */
	public class Response
	{
	    private String err;
		private int exitCode;
	    private String std;

		public String getErr()
		{
			return err;
		}
		public int getExitCode()
		{
			return exitCode;
		}
		public String getStd()
		{
			return std;
		}
		public String toString()
		{
			ToStringBuilder builder = new ToStringBuilder( this );
			builder.append( "exitCode", exitCode );
			builder.append( "std", std );
			builder.append( "err", err );
			return builder.toString();
		}
	}
	private static final Log log = LogFactory.getLog( ExecService.class );
	public Process execute( String[] cmdarray ) throws IOException
	{
		return execute( cmdarray, null, null );
	}

	/**
	 * The single-argument exec is chosen when both envp and dir are null. Otherwise the
	 * three-argument form is used, where a null envp inherits the current environment and a null
	 * dir uses the current working directory.
	 */
	public Process execute( String[] cmdarray, String[] envp, File dir ) throws IOException
	{
		if ( log.isDebugEnabled() )
		{
			StringBuffer buffer = new StringBuffer( "execute " );
			argumentsToString( buffer, cmdarray, envp, dir );
			log.debug( buffer.toString() );
		}
		Process process;
		if ( envp == null && dir == null )
		{
			process = java.lang.Runtime.getRuntime().exec( cmdarray );
		}
		else
		{
			process = java.lang.Runtime.getRuntime().exec( cmdarray, envp, dir );
		}
		if ( log.isTraceEnabled() )
		{
			StringBuffer buffer = new StringBuffer( "started " );
			argumentsToString( buffer, cmdarray, envp, dir );
			log.trace( buffer.toString() );
		}
		return process;
	}
	/**
	 * getResponse already waits for exit and collects both streams, so the waitFor here returns at
	 * once. Reaching the debug block implies exit value 0, which is why 0 is written as a literal.
	 */
	public void executeBlocking( String[] arguments ) throws IOException
	{
		Process process = null;
		// Stays 0 unless debug is enabled, and the elapsed time is only computed under the same
		// condition.
		long startTime = 0;
		if ( log.isDebugEnabled() )
		{
			startTime = System.currentTimeMillis();
		}
		try
		{
			process = execute( arguments );
			Response response = getResponse( process );
			try
			{
				process.waitFor();
			}
			catch ( InterruptedException ex )
			{
				log.error( "executeBlocking() runs into", ex );
				throw new IllegalStateException( "executeBlocking() runs into an InterruptedException" );
			}
			// A non-zero exit becomes an IOException whose message carries the exit value and the
			// collected error text. For example, exit 2 gives "unexpected exit value: 2 err: ..."
			// followed by the stderr text.
			if ( process.exitValue() != 0 )
			{
			    String err = response.getErr();
			    try
			    {
			        err += IOUtils.toString( process.getErrorStream() );
			    }
			    catch ( IOException ex )
			    {
			        // the error output is optional for the message
			    }
			    throw new IOException( new StringBuffer().append( "unexpected exit value: " ).append( process.exitValue() ).append( " err: " ).append( err ).toString() );
			}
			if ( log.isDebugEnabled() )
			{
				StringBuffer buffer = new StringBuffer( "executed " );
				argumentsToString( buffer, arguments, null, null );
				buffer.append( " exit:" );
				buffer.append( 0 );
				buffer.append( " t:" );
				buffer.append( System.currentTimeMillis() - startTime );
				log.debug( buffer.toString() );
			}
		}
		catch ( IOException e )
		{
			throw e;
		}
		finally
		{
			// Runs on every path once the process was started, including the thrown IOException,
			// so no child process is left behind by this method.
			if ( process != null )
			{
				process.destroy();
			}
		}
		log.debug( "executeBlocking() done" );
	}

	public Response executeResponse( String[] arguments ) throws IOException
	{
		return executeResponse( arguments, null, null );
	}

	public Response executeResponse( String[] cmdarray, String[] envp, File dir ) throws IOException
	{
		long startTime = 0;
		if ( log.isDebugEnabled() )
		{
			startTime = System.currentTimeMillis();
		}
		Process process;
		// With both envp and dir null this goes through the one-argument overload, which reaches
		// the same three-argument execute with nulls.
		if ( envp == null && dir == null )
		{
			process = execute( cmdarray );
		}
		else
		{
			process = execute( cmdarray, envp, dir );
		}
		Response response = getResponse( process );
		if ( log.isDebugEnabled() )
		{
			StringBuffer buffer = new StringBuffer( "executed " );
			argumentsToString( buffer, cmdarray, envp, dir );
			buffer.append( " exit:" );
			buffer.append( response.exitCode );
			buffer.append( " t:" );
			buffer.append( System.currentTimeMillis() - startTime );
			log.debug( buffer.toString() );
		}
		return response;
	}

	public void initService( Properties properties )
	{
	}

	/**
	 * Quotes each argument and joins them with commas, then adds the working directory. For
	 * example, ls and -l with dir /tmp give 'ls','-l' dir:/tmp. envp is accepted but not written.
	 */
	protected void argumentsToString( StringBuffer buffer, String[] arguments, String[] envp, File dir )
	{
		for ( int i = 0; i < arguments.length; i++ )
		{
			buffer.append( "'" );
			buffer.append( arguments[i] );
			buffer.append( "'" );
			if ( i + 1 < arguments.length )
			{
				buffer.append( "," );
			}
		}
		if ( dir != null )
		{
			buffer.append( " dir:" );
			buffer.append( dir );
		}
	}

	protected Response getResponse( Process process ) throws IOException
	{
		// Both streams are read on separate threads while this thread blocks in waitFor, so the
		// child cannot stall on a full output pipe.
		StreamReaderRunnable errReader = new StreamReaderRunnable( process.getErrorStream() );
		Thread errReaderThread = new Thread( DefaultThreadGroup.getSharedInstance(), errReader );
		errReaderThread.start();
		StreamReaderRunnable stdReader = new StreamReaderRunnable( process.getInputStream() );
		Thread stdReaderThread = new Thread( DefaultThreadGroup.getSharedInstance(), stdReader );
		stdReaderThread.start();
		log.trace( "getResponse() read threads started wait for process exit" );
		int exitCode;
		try
		{
			exitCode = process.waitFor();
			if ( log.isDebugEnabled() )
			{
				log.debug( new StringBuffer().append( "getResponse() exitCode: " ).append( exitCode ).toString() );
			}
		}
		catch ( InterruptedException ex )
		{
			log.error( "getResponse() runs into", ex );
			throw new IllegalStateException( "executeResponse() runs into an InterruptedException" );
		}

		if ( log.isTraceEnabled() )
		{
			log.trace( new StringBuffer().append( "getResponse() process terminated with " ).append( exitCode ).toString() );
		}
		try
		{
			// An interrupt during either join is only logged, and the method carries on to build
			// the Response.
			errReaderThread.join();
			log.trace( "getResponse() error reader thread joined" );
		}
		catch ( InterruptedException ex )
		{
			log.error( "getResponse() runs during join errReaderThread into", ex );
		}
		try
		{
			stdReaderThread.join();
			log.trace( "getResponse() std reader thread joined" );
		}
		catch ( InterruptedException ex )
		{
			log.error( "getResponse() runs during join stdReaderThread into", ex );
		}
		Response response = new Response();
		response.exitCode = exitCode;
		// The bytes are turned into text with the platform default charset.
		response.std = new String( stdReader.getByteArray() );
		response.err = new String( errReader.getByteArray() );
		return response;
	}
}
