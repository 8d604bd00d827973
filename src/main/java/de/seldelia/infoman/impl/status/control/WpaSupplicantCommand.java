/*
 * Joins its parameters with single spaces, sends the result as one request to the wifi channel's
 * wpa_supplicant control interface, and prints the reply. When that channel has no control
 * interface, it prints a notice instead.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.comm.channel.wifi.WifiChannel;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterface;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

public class WpaSupplicantCommand implements CommandHandler {
	
	public String buildCommand(String[] parameters) {
		// For example {"a", "b", "c"} becomes "a b c".
		return StringUtils.join(parameters, ' ');
	}

	public void execute(String[] parameters, PrintWriter out) throws Exception {
		WifiChannel wifi = (WifiChannel)InfomanMain.getCommunicationManager().getChannel("wifi");
		ControlInterface controlInterface = wifi.getControlInterface();
		if (controlInterface == null) {
			out.println("no wpa_supplicant running");
			return;
		}
		
		String cmd = buildCommand(parameters);
		String response = controlInterface.request(cmd);
		
		out.println(response);
	}
}
