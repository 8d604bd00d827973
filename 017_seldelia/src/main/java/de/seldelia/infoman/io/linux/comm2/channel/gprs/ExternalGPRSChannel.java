/*
 * Extends the GPRS channel so that configuring it first applies the parent settings, then stores
 * the external-enable property value in a field.
 */
package de.seldelia.infoman.io.linux.comm2.channel.gprs;

import de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl;

import java.io.IOException;
import java.util.Properties;

public class ExternalGPRSChannel extends GPRSChannel
	/*
	 * To enable the GPRS or GPS hardware engine.
	 */
{
	String hardwareEnableItem;

	public ExternalGPRSChannel(CommunicationManagerControl communicationManager)
	{
		super(communicationManager);
	}

	@Override
	public void configure(Properties configuration) throws IOException
	{
		super.configure(configuration);
		// getProperty without a default returns null when the key is absent, so the field can stay
		// null.
		this.hardwareEnableItem = configuration.getProperty("network.gsm.gprs.external.enable");
	}

	@Override
	public void setEnableHardware(boolean enable) throws IOException
	{
	}
}
