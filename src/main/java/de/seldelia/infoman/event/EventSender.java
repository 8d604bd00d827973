package de.seldelia.infoman.event;

import java.util.List;

/**
 * Defines the contract that a EventSender must fulfill.
 */
public interface EventSender {

	/**
	 * Indicates that a request has been successful.
	 */
	int SUCCESFUL = 0;

	/**
	 * Indicates that a request has been rejected due to a temporal lack of ressources.
	 */
	int RETRY = 1;

	/**
	 * Indicates that a request has been rejected and it is not possible to claim a later success
	 * by retransmitting this request again.
	 */
	int REJECTED = 2;

	String LAST_EVENT_RESPONSE_CODE = "LastEventResponseCode";

	/**
	 * @return the currently installed listener or null if no listener has been installed so far.
	 */
	EventSenderListener getEventSenderListener();

	/**
	 * @return milliseconds to wait before next try to transmit events
	 */
	long getSendRetryInterval();

	/**
	 * @return how often send was unsuccessful, started with 0 and increases with every occurred
	 *         IOException.
	 */
	int getUnsuccessfulCounter();

	/**
	 * List contains java.util.Properties per Event.
	 *
	 * @param events the list with Properties objects to send
	 * @return an array with the responses from server corresponding to an entry in the source
	 *         list of events you may specify a hashCode value to identify a certain event. This
	 *         value will be given back to the listener which should be notified when a certain
	 *         event has been received successful by the server.
	 */
	int[] send(List events);

	/**
	 * Installs a particular listener.
	 *
	 * @param listener the desired listener
	 */
	void setEventSenderListener(EventSenderListener listener);

	/**
	 * Notify about changed routing table -> try again immediately.
	 */
	void notifyAboutChangedRouting();
}
