/*
 * Declares what channels may call on their manager: listener registration, queued or blocking
 * workaround execution, configuration, and lookup of the active channel or a channel by device. It
 * also covers start, stop, standby and wakeup (each with an options variant) and a check whose
 * last run time is exposed.
 */
package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.util.Map;
import java.util.Properties;

/**
 * internfestgelegts I/F zwischen CommunicationManager und CommChannels
 */
public interface CommunicationManagerControl {

	void addInfomanCommunicationListener(InfomanCommunicationListener listener);

	void executeWorkaround(ChannelWorkaround workaround);

	void executeWorkaroundBlocking(ChannelWorkaround workaround);

	void initStandby();

	void initStandby(Map options);

	void removeInfomanCommunicationListener(InfomanCommunicationListener listener);

	void configure(Properties configuration) throws Exception;

	CommunicationChannel getActiveChannel();

	CommunicationChannel getChannel(String device);

	CommunicationManagerSender getSender();

	void start();

	void stop();

	void stop(Map options);

	void wakeupAfterStandby();

	void wakeupAfterStandby(Map options);

	/**
	 * 
	 * @return letzter Durchlauf der Compliance prüfung
	 */
	long getLastTestLoopTime();

	/**
	 * pruefung durchführen
	 * 
	 */
	void check();
}
