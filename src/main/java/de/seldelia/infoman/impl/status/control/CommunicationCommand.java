/*
 * Handles the communication console command in two forms. A single parameter is taken as the name
 * of a no-argument method on the communication manager, which is called by reflection and its
 * result printed. Two or more parameters pick a channel by the first name and an action by the
 * second: connect, disconnect, reconnect, isConnected or infos. Any other action raises
 * IllegalArgumentException. Reconnect pauses the shared event queue and may switch the channel to
 * on-demand for its duration, restoring both in a finally block.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunicationCommand implements CommandHandler {

  private static final Log log = LogFactory.getLog(CommunicationCommand.class);

  public void execute(String[] parameters, PrintWriter out) throws Exception {
    // trivial case
    if (parameters.length == 1) {
      // execute CommunicationManager command
      executeCommunicationManagerCmd(parameters, out);
      return;
    }

    // channel command
    CommunicationChannel channel = InfomanMain.getCommunicationManager()
        .getChannel(parameters[0]);

    if (parameters[1].equalsIgnoreCase("connect")) { // connect
      channel.connect();
    } else if (parameters[1].equalsIgnoreCase("disconnect")) { // disconnect
      channel.disconnect();
    } else if (parameters[1].equalsIgnoreCase("reconnect")) { // reconnect
      // The event queue is stopped before the channel is cycled; the finally block below restarts
      // it even if disconnect or connect throws.
      Main.eventQueue.stop(); // stop event queue
      out.println("event queue stopped");

      // Records whether on-demand was switched on here, so that only a state this method changed
      // is reset afterwards; a channel already on demand stays that way.
      boolean setOnDemandToFalse = false;
      if (!channel.isOnDemand()) {
        log.trace("setOnDemand()");
        channel.setOnDemand(true);
        setOnDemandToFalse = true;
      }

      try {
        channel.disconnect();
        out.println("disconnected");
        channel.connect();
        out.println("connected");
      } finally {
        Main.eventQueue.start(); // start event queue
        out.println("event queue started");

        if (setOnDemandToFalse) {
          log.trace("reset setOnDemand()");
          channel.setOnDemand(false);
        }
      }
    } else if (parameters[1].equalsIgnoreCase("isConnected")) { // isConnected
      out.println("isConnected: " + channel.isConnected());
    } else if (parameters[1].equalsIgnoreCase("infos")) { // status
      Map infos = channel.getStatusInformation();
      // Each entry is printed as key and value on one line, in the map's iteration order.
      Iterator ite = infos.keySet().iterator();
      while (ite.hasNext()) {
        String key = ite.next().toString();
        out.println(key + ": " + infos.get(key));
      }
    } else {
      throw new IllegalArgumentException("unknown command: '" + parameters[1]
          + "'");
    }
  }

  protected void executeCommunicationManagerCmd(String[] parameters,
      PrintWriter out) throws Exception {
    // get method
    Method m = InfomanMain.getCommunicationManager().getClass().getMethod(parameters[0], null);

    // execute mehthod and print result
    Object o = m.invoke(InfomanMain.getCommunicationManager(), null);

    // The returned object is printed in its string form, so a void method prints null.
    out.println(o);
  }
}
