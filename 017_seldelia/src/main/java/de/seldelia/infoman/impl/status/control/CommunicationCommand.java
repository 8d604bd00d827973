/*
 * Runs a control command against one communication channel. parameters[0] names the channel, which
 * is fetched from the communication manager. parameters[1] picks the action: connect, disconnect,
 * reconnect, isConnected or infos, matched without regard to case. Any other action throws
 * IllegalArgumentException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunicationCommand implements CommandHandler {
	
	private static final Log log = 
		LogFactory.getLog(CommunicationCommand.class);
	
	public void execute(String[] parameters, PrintWriter out)
			throws Exception {
		CommunicationChannel channel = 
			InfomanMain.getCommunicationManager().getChannel(parameters[0]);
		if(parameters[1].equalsIgnoreCase("connect")) {
			channel.connect();
		} else if (parameters[1].equalsIgnoreCase("disconnect")) {
			channel.disconnect();
		} else if (parameters[1].equalsIgnoreCase("reconnect")) {
			// Reconnect keeps the shared event queue stopped while the channel is cycled. The
			// finally block restarts the queue even when disconnect or connect throws.
			Main.eventQueue.stop();
			out.println("event queue stopped");
			boolean setOnDemmandToFalse = false;
			// A channel that is not on-demand is switched to on-demand for the reconnect, and the
			// flag records that it must be switched back afterwards. A channel that was already
			// on-demand is left unchanged.
			if(channel.isOnDemand() == false) {
				log.trace("setOnDemand()");
				channel.setOnDemand(true);
				setOnDemmandToFalse = true;
			}
			try {
				channel.disconnect();
				out.println("disconnected");
				channel.connect();
				out.println("connected");
			} finally {
				Main.eventQueue.start();
				out.println("event queue started");
				if(setOnDemmandToFalse == true) {
					log.trace("reset setOnDemand()");
					channel.setOnDemand(false);
				}
			}
		} else if (parameters[1].equalsIgnoreCase("isConnected")) {
			out.println("isConnected: " + channel.isConnected());
		} else if (parameters[1].equalsIgnoreCase("infos")) {
			// Each status entry is printed as "key: value", in the map's iteration order.
			Map infos = channel.getStatusInformation();
			Iterator it = infos.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next().toString();
				out.println(key + ": " + infos.get(key));
			}
		} else {
			throw new IllegalArgumentException("unknown command: '" +
					parameters[1] + "'");
		}
	}
	
}
