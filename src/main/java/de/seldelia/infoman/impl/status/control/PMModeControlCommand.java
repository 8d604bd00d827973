/*
 * Looks up the shared power service and, when the first parameter is "standby" in any letter case,
 * puts it into sleep mode 0. Any other first word only prints a notice to the caller, after the
 * service has already been looked up.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementModeControl;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

public class PMModeControlCommand implements CommandHandler {

	public void execute(String[] parameters, PrintWriter out) throws Exception {

		PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
		PowerManagementModeControl modeControl = powerManagement.getPowerManagementModeControl();
			
		if (parameters[0].equalsIgnoreCase("standby")) {
			modeControl.setSleepMode(0);
		} else {
			out.println("parameter unkown");
		}
		
	}
	

}
