/*
 * Polls one temperature input and turns changes larger than configured thresholds into events. The
 * first poll only records the reading as a baseline and posts an init event. Each later poll
 * compares the new reading with that baseline, posting a rising event when the increase exceeds
 * raiseDelta and rising events are enabled, or a falling event when the decrease exceeds fallDelta
 * and falling events are enabled. The baseline moves only when an event is posted, so slow drift
 * builds up until it crosses a threshold.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.util.text.TextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TemperaturePollingTask extends AbstractPollingTask {
	
	private static final Log log = LogFactory.getLog(TemperaturePollingTask.class);
	
	/**
	 * Cleared only after a reading succeeds; if getTemperature throws, it stays true and the next
	 * poll again posts an init event.
	 */
	private boolean firstPoll = true;
	
	private float oldValue;
	/**
	 * Compared against the magnitude of a drop, so it is meant as a positive amount.
	 */
	private float fallDelta;
	private float raiseDelta;

	public TemperaturePollingTask() {
		super(log);
	}

	/**
	 * @return Returns the fallDelta.
	 */
	public float getFallDelta() {
		return this.fallDelta;
	}

	/**
	 * @return Returns the raiseDelta.
	 */
	public float getRaiseDelta() {
		return this.raiseDelta;
	}

	/**
	 * @param fallDelta The fallDelta to set.
	 */
	public void setFallDelta(float fallDelta) {
		this.fallDelta = fallDelta;
	}

	/**
	 * @param raiseDelta The raiseDelta to set.
	 */
	public void setRaiseDelta(float raiseDelta) {
		this.raiseDelta = raiseDelta;
	}

	/**
	 * @param address The temp. addresses aren't numbered, so everything else must be 0.
	 * @return True if address is 0.
	 * @see de.seldelia.infoman.io.phytec.AbstractPollingTask#checkAddress(int)
	 */
	protected boolean checkAddress(int address) {
		return address == 0;
	}

	/**
	 * @see de.seldelia.infoman.io.phytec.AbstractPollingTask#poll()
	 */
	protected void poll() throws Exception {
		float newValue = infomanIO.getTemperature(address);
		if (firstPoll) {
			oldValue = newValue;
			firstPoll = false;
			log.debug("poll() first Poll");
			infomanIO.addEvent(InfomanIOEventImpl.createInitTempEvent(address, newValue));
			return;
		}
		
		float delta = newValue - oldValue;
		// The comparison is strict: with raiseDelta 0.5 and baseline 20.0, a reading of 20.5 posts
		// nothing, while 20.6 posts a raise event and becomes the new baseline.
		if (delta > 0 && isRaiseEventsEnabled() && delta > raiseDelta) {
			infomanIO.addEvent(InfomanIOEventImpl.createTempEvent(address, newValue, true));
			oldValue = newValue;
		} else if (delta < 0 && isFallEventsEnabled() && Math.abs(delta) > fallDelta) {
			infomanIO.addEvent(InfomanIOEventImpl.createTempEvent(address, newValue, false));
			oldValue = newValue;
		}
		
		if (log.isDebugEnabled()) {
			log.trace(new StringBuffer().append("poll() oldValue: ")
										.append(TextUtil.toString(oldValue))
										.append(" newValue ")
										.append(TextUtil.toString(newValue))
										.append(" delta: ")
										.append(TextUtil.toString(delta))
										.append(" fireDelta: ")
										.append(TextUtil.toString(new Float(raiseDelta)))
										.append("/")
										.append(TextUtil.toString(new Float(fallDelta))).toString());
		}
	}

}
