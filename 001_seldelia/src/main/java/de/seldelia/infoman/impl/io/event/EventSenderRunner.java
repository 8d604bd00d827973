package de.seldelia.infoman.impl.io.event;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;

import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Thread that should proceed wwt event sending inside a separate thread.
 * 
 *
 */
public class EventSenderRunner implements Runnable {
	private static final Log log = LogFactory.getLog(EventSenderRunner.class);
	private Exception exception;
	private List events;
	private byte[][] responses;
	private volatile boolean finished;
	private boolean succesful;
	private long duration;
	private long eventDelay;
	
	/**
	 * @return Returns the eventDelay. When eventDelay wasn't yet
	 * calculated, 0 is returned.
	 */
	public long getEventDelay() {
		return eventDelay;
	}
	/**
	 * @return Returns the duration. When duration wasn't yet
	 * calculated 0 is returned.
	 */
	public long getDuration() {
		return duration;
	}
	/**
	 * @return Returns the exception if one occurs. Otherwise <code>null</code>.
	 */
	public Exception getException() {
		return exception;
	}
	/**
	 * @return Returns the responses array.
	 */
	public byte[][] getResponses() {
		return responses;
	}
	/**
	 * returns true or false depend on is it finished 
	 * @return Returns the finished.
	 */
	public boolean isFinished() {
		return finished;
	}
	/**
	 * @return Returns the succesful.
	 */
	public boolean isSuccesful() {
		return succesful;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		long start = System.currentTimeMillis();
		try {
			if (events==null) {
				throw new IllegalArgumentException("parameter event cannot be null");
			}
			
			responses = WwtEventBuilder.getSharedInstance().send(events,de.seldelia.infoman.Main.eventQueue.size()>1);
			
			succesful = true;
			log.trace("transmission complete");
		} catch (Exception ex) {
			exception = ex;
		} 
		catch (Throwable ex) {
			log.error("runs into unexpected", ex);
			exception = new Exception("unexpected: " + ex.getMessage());
		} finally {
			calculateTransmissionEventDelay( start);
			finished = true;
		}
	}
	
	/**
	 * Calculates the transmission and event delays based on the start timestamp
	 * @param start
	 */
	protected void calculateTransmissionEventDelay(long start) {
		try {
			long currentTime = System.currentTimeMillis();
			this.duration = currentTime - start;

			
			Properties event = (Properties)events.get(0);
			long eventTimestamp = Long.parseLong(event.getProperty("t"));
			this.eventDelay = currentTime - eventTimestamp;

		} catch (Exception ex) {
			log.error("calculateEventDelay() runs into", ex);
		}
	}
	

	/**
	 * @param events The events to set.
	 */
	public void setEvents(List events) {
		if (events==null) {
			throw new IllegalArgumentException("parameter event cannot be null");
		}
		this.events = events;
	}
}
