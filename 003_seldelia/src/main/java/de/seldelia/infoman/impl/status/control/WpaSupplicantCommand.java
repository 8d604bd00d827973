/*
 * Joins the parameters into one text command, sends it to the wpa_supplicant control interface of
 * the wifi channel and prints the reply.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm2.channel.wifi.WifiChannel;
import de.seldelia.util.control.Controlled;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

public class WpaSupplicantCommand implements Controlled {

	/**
	 * Joins with single spaces, so {"SET_NETWORK","0","ssid"} becomes "SET_NETWORK 0 ssid"; an
	 * empty array yields an empty string.
	 */
	public String buildCommand(String[] parameters) {
		String cmd = StringUtils.join(parameters, ' ');

		return cmd;
	}

	public void execute(String parameters[], PrintWriter out) throws Exception {
		WifiChannel wifi = (WifiChannel) InfomanMain.getCommunicationManager()
				.getChannel("wifi");

		ControlInterface controlInterface = wifi.getControlInterface();
		// A null interface means there is no wpa_supplicant connection, so the request is skipped.
		if (controlInterface == null) {
			out.println("no wpa_supplicant running");
			return;
		}
		String cmd = buildCommand(parameters);
		String response = controlInterface.request(cmd);

		out.println(response);
	}

}
