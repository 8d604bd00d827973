/*
 * Declares a queue of events, each given as a Properties object, with configuration through init,
 * a start and stop lifecycle, size and emptiness queries, a mode and a flag for whether
 * communication is available.
 */
package de.seldelia.infoman.event;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public interface EventQueue {

	public List getEvents(int listLength);

	public void init(Properties properties);

	public void add(Properties eventProperties);

	public void start();

	public int size();

	public boolean isStarted();

	public boolean isEmpty();

	public int getMode();

	public void setPersistenceMode();

	public boolean isCommunicationAvailable();

	public void setCommunicationAvailable(boolean communicationAvailable);

	public void stopJoin();

	/**
	 * Adds an event with a maximum storage time and, unlike the one-argument add, may throw
	 * IOException.
	 */
	public void add(Properties eventProperties, long maxTimeToStore)
			throws IOException;

	public void stop();

	public boolean isStoped();

}
