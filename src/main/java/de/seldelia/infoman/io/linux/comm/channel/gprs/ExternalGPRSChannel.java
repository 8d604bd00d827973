/*
 * GPRS channel variant for an external modem. configure lets GPRSChannel read its settings first
 * and then keeps the value of "network.gsm.gprs.external.enable" in hardwareEnableItem.
 * setEnableHardware is where the base channel's hardware switch is overridden, and in this class
 * it changes nothing.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;

import java.io.IOException;
import java.util.Properties;

public class ExternalGPRSChannel extends GPRSChannel {

	// attributes
	String	hardwareEnableItem;

	/*
	 * ********************************************************************
	 * constructors
	 **********************************************************************/

	public ExternalGPRSChannel(CommunicationManagerControl communicationManager) {
		super(communicationManager);

	}

	/* ********************************************************************
	 * configuration
	 **********************************************************************/
	public void configure(Properties configuration) throws IOException {
		super.configure(configuration);

		// Stays null when the key is missing from the configuration.
		hardwareEnableItem = configuration.getProperty("network.gsm.gprs.external.enable");
	}

	/* ********************************************************************
	 * helpers
	 **********************************************************************/
	public void setEnableHardware(boolean enable) throws IOException {
		// FIXME do something with gpio for an external modem, default no action
	}

}
