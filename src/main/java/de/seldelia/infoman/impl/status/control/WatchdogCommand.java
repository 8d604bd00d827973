/*
 * Triggers the watchdog of the shared power service when the first parameter is exactly "trigger".
 * Any other word does nothing and prints nothing, although the service is still looked up first.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

/**
 * DCP command which performs commands on the watchdog
 */
public class WatchdogCommand implements CommandHandler {

	/**
	 * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
	 *      java.io.PrintWriter)
	 */
	public void execute(String[] parameters, PrintWriter out) throws Exception {

      PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
		
		String cmd = parameters[0];
		if ("trigger".equals(cmd)) {
			powerManagement.triggerWatchdog();
		}
	}	
}
