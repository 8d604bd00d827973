package de.seldelia.infoman.event;

import java.util.List;

/**
 * Sends a list of events to the host.
 */
public interface EventSender {

    /** All transmitted events can be marked as succseful transmitted and can be removed **/
    public static final int SUCCESFUL = 0;

    /** All transmitted events where not successfull and needs to be retransmitted */
    public static final int RETRY = 1;

    /**
     *  retrieves the number of failed transsmission attemps in a row.
     * 
     * @return number of failed transmission attemps in a row
     */
    public int getUnsuccessfulCounter();

    /**
     * Gets the event sender listener.
     * 
     * @return the event sender listener
     */
    public EventSenderListener getEventSenderListener();

    /**
     * Send.
     * 
     * @param events the events
     * 
     * @return an int array containing the return values per event
     */
    public int[] send(List events);

    /**
     * Gets the send retry interval.
     * 
     * @return the send retry interval in ms (negative means not retry, 0 immediat retry, >0 timeout between retries)
     */
    public long getSendRetryInterval();

    /**
     * Sets the event sender listener.
     * 
     * @param listener the listener
     */
    public void setEventSenderListener(EventSenderListener listener);
}
