package de.seldelia.infoman.io.phytec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls one of the analog inputs of the board (ad0, ad1). The first poll sends
 * an init event; later a rise by more than the raise delta or a fall by more
 * than the fall delta (each if enabled) sends an analog event, and the value
 * becomes the reference for the next change.
 */
class AnalogPollingTask extends AbstractPollingTask {

	private static final Log log = LogFactory.getLog(AnalogPollingTask.class);

	/**
	 * Stays true until a read succeeds, because a read that throws leaves the method before the
	 * flag is cleared. The init event is therefore always sent for the first value actually read.
	 */
	private boolean firstPoll = true;

	/**
	 * Value of the last event.
	 */
	private int oldValue;

	/**
	 * Both deltas default to 0, and the comparisons are strict, so with 0 any change of at least 1
	 * fires.
	 */
	private int fallDelta;

	private int raiseDelta;

	/**
	 * Creates the task.
	 */
	public AnalogPollingTask() {
		super(log);
	}

	/**
	 * @param fallDelta
	 *            fall of the raw value that fires an event
	 */
	public void setFallDelta(int fallDelta) {
		this.fallDelta = fallDelta;
	}

	/**
	 * @param raiseDelta
	 *            rise of the raw value that fires an event
	 */
	public void setRaiseDelta(int raiseDelta) {
		this.raiseDelta = raiseDelta;
	}

	/**
	 * @param address
	 *            address of an analog input
	 * @return true for the board's own analog inputs 0 and 1
	 */
	protected boolean checkAddress(int address) {
		return address == 0 || address == 1;
	}

	/**
	 * Reads the analog input and adds an event if it changed enough.
	 * 
	 * @throws Exception
	 *             if the input cannot be read
	 */
	protected void poll() throws Exception {
		int newValue = infomanIO.getAnalogInput(address);
		if (firstPoll) {
			oldValue = newValue;
			firstPoll = false;
			log.debug("poll() first Poll");
			infomanIO.addEvent(InfomanIOEventImpl.createInitAnalogEvent(address, newValue));
			return;
		}

		// The reference moves only when an event fires, so slow drift adds up. Example: oldValue
		// 100 and raiseDelta 5; reads of 103 and 105 fire nothing, 106 fires and becomes the new
		// reference.
		int delta = newValue - oldValue;
		// The guard keeps the message from being built when trace is off.
		if (log.isTraceEnabled()) {
			log.trace("poll() address: " + address + " oldValue: " + oldValue
					+ " newValue: " + newValue + " delta: " + delta
					+ " fireDelta: " + raiseDelta + "/" + fallDelta);
		}
		if (delta > 0 && isRaiseEventsEnabled() && delta > raiseDelta) {
			oldValue = newValue;
			infomanIO.addEvent(InfomanIOEventImpl.createAnalogEvent(address, newValue, true));
		} else if (delta < 0 && isFallEventsEnabled() && -delta > fallDelta) {
			oldValue = newValue;
			infomanIO.addEvent(InfomanIOEventImpl.createAnalogEvent(address, newValue, false));
		}
	}
}
