package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command to retrieve communication information.
 * <p>
 * syntax: comm $param1 $param2
 * </p><p>
 * $param1 := name of the communication channel<br>
 * $param2 := command {isConnected, connect, disconnect, infos}
 * </p>
 */
public class CommunicationCommand
	implements CommandHandler {

    /**
     * Logging instance.
     */
	private static final Log log = LogFactory.getLog(CommunicationCommand.class);

    /**
     * Execute this command.
     * @param parameters The command line parameters.
     * @param out The ouput stream.
     */
	public void execute(String[] parameters, PrintWriter out)
		throws Exception {
    	CommunicationChannel channel =
    		InfomanMain.getCommunicationManager().getChannel(parameters[0]);

    	if(parameters[1].equalsIgnoreCase("connect")) {
    		channel.connect();
    	} else if(parameters[1].equalsIgnoreCase("disconnect")) {
    		channel.disconnect();
    	} else if(parameters[1].equalsIgnoreCase("isConnected")) {
    		out.println("isConnected: " +channel.isConnected());
    	} else if(parameters[1].equalsIgnoreCase("infos")) {
    		Map map = channel.getStatusInformation();

    		for(Iterator it = map.keySet().iterator(); it.hasNext(); ) {
    			String key = it.next().toString();
    			out.println(key+": "+map.get(key));
    		}
    	} else {
    		throw new IllegalArgumentException("unknown command: '"
    				+parameters[1]+"'");
    	}
	}
}
