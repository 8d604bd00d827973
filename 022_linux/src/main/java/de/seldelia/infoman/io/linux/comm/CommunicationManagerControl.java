/*
 * Declares what a communication manager offers callers: listener registration, running channel
 * workarounds, configuration from Properties, channel and sender lookup, and a start, stop and
 * standby-wakeup lifecycle. The interface itself fixes no order of calls.
 */
package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.util.Map;
import java.util.Properties;

public interface CommunicationManagerControl {
	void addInfomanCommunicationListener(InfomanCommunicationListener aCommunicationListener);


	void executeWorkaround(ChannelWorkaround aWorkaround);

	void executeWorkaroundBlocking(ChannelWorkaround aWorkaround);

	void removeInfomanCommunicationListener(InfomanCommunicationListener aCommunicationListener);

	void configure(Properties aProperties);


	CommunicationChannel getActiveChannel();

	CommunicationChannel getChannel(final String aChannelName);

	CommunicationManagerSender getSender();


	void start();

	void stop();

	/**
	 * Options arrive as a raw Map, so the interface fixes no key or value types.
	 */
	void stop(Map someOptions);

	void wakeupAfterStandby();
}
