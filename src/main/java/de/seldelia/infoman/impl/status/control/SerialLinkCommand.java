/*
 * Starts and stops serial-to-serial links through static calls on Serial2SerialLink, printing a
 * confirmation for each, and can also trigger modem-update preparation. The first parameter
 * selects the action, and any other word throws IllegalArgumentException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.linux.io.Serial2SerialLink;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * infoman command plugin for test the serial link
 */
public class SerialLinkCommand implements CommandHandler
{
	public void execute( String[] parameters, PrintWriter out) throws Exception
	{
		String cmd = parameters[0];
		if( "start".equals( cmd ))
		{
			// start needs two further parameters, passed to the link constructor in order.
			Serial2SerialLink link = new Serial2SerialLink(parameters[1] ,parameters[2]);
			Serial2SerialLink.start( link );
			out.print( link.toString() );
			out.println(" started");
		}else if( "stop".equals( cmd ))
		{
			Serial2SerialLink.stop( parameters[1] );
			out.print( parameters[1] );
			out.println(" stopped");
		}else if( "stopAll".equals( cmd ))
		{
			// Each registered link name is stopped and reported in turn.
			for( Iterator<String> it=Serial2SerialLink.getAllLinkNames().iterator(); it.hasNext(); )
			{
				String linkName = it.next();
				Serial2SerialLink.stop( linkName );
				out.print( linkName );
				out.println(" stopped");				
			}
		}else if( "prepareModemUpdate".equals( cmd ))
		{
			Serial2SerialLink.prepareModemUpdate();
		}else
		{
			throw new IllegalArgumentException();
		}
		
		
	}
}
