package de.seldelia.infoman.event;

import java.util.List;

/** Interface which defines a service provider to send an event to a server.
 *
 */
public interface EventSender {

	/** Event was sent succesful.
	 *
	 */
	public static final int SUCCESFUL = 0;

	/** The sender was not able to transmit this event, it has to be sent again later.
	 *
	 */
	public static final int RETRY = 1;

	/** The event was rejected as a result of validation or something.
	 *
	 */
	public static final int REJECTED = 2;

	/** Send an event to the server.
	 * The event sender has to implement the behaviour that <BR>
	 * <UL>
	 * <LI> it does not send the same event over an over again,</LI>
	 * <LI> it sends events dependent on order and receiving by event creation</LI>
	 * </UL>
	 *
	 * @param events	the list of {@link java.util.Properties} events to send.
	 * @return 			an int array representing the return value for each event
	 * 					(communication problem, event rejected, sending was successful).
	 * 					Values index must be equal to given events where the array index
	 *  				is the list index of events.
	 */
	public int[] send(List events);

	/** Returns the current EventSenderListener
	 */
	public EventSenderListener getEventSenderListener();

	/** Sets the EventSenderListener, intended to notify when the events must be retransmitted
	 * @param eslistener the EventSenderListener to call back
	 */
	public void setEventSenderListener(EventSenderListener eslistener);

	/** Get the currently send retry interval.
	 * The Event queue implementation tries to send pending events to the server
	 * dependent on this property.
	 * @return retry interval in ms for next sending
	 */
	public long getSendRetryInterval();

	/** Returns the number of unsuccessful send tries.
	 * @return the number of unsuccessful send tries.
	 */
	public int getUnsuccessfulCounter();
}
