package de.seldelia.infoman.io.can;

import de.seldelia.util.io.ByteUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * controlls reception of CAN messages.
 * This is setup before opening the CAN bus.<br>
 * Changes on the filter setup whill take effect after leave the bus and join it again.
 *
 */
public class CANMessageFilter {
	public static final int TRIGGER_TYPE_EQUAL = 0;
	public static final int TRIGGER_TYPE_OVERSTEPPING = 1;
	public static final int TRIGGER_TYPE_UNDERSHOOTING = -1;

	public static final int TRIGGER_DISABLED = -2;


	// short id
	private int id = -1;

	/*
	 filter entity for signal types
	 suppress the same value in*/
	private byte[] mask;
	/*
	 filter entity for signal types. suppress value frames with a difference between two value samples less the spezified value
	 triggered indicator is raised if this filter is full filled, after store new value in signal  */
	private byte[] delta;
	private byte[] trigger;
	private int triggerType = TRIGGER_DISABLED;


	/*
	 if no data changes since the spezified time interval a ,
	 triggered indicator is raised if this filter is full filled, after store new value in signal  */
	private long interval = -1;

	public CANMessageFilter() {
	}

	public CANMessageFilter(int id) {
		setId(id);
	}

	public boolean equals(Object obj) {
		if (!obj.getClass().getName().equals(CANMessageFilter.class.getName())) {
			return false;
		}

		if (this == obj) return true;
		CANMessageFilter that = (CANMessageFilter) obj;

		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(id, that.id);
		eqBuilder.append(interval, that.interval);
		eqBuilder.append(mask, that.mask);
		eqBuilder.append(delta, that.delta);
		eqBuilder.append(trigger, that.trigger);
		eqBuilder.append(triggerType, that.triggerType);

		return eqBuilder.isEquals();
	}

	/**
	 * filter entity for signal types.
	 * suppress value frames with a difference between two value samples less the spezified value.
	 * triggered indicator is raised if this filter is full filled, after store new value in signal.
	 * @return filter value.
	 */
	public byte[] getDelta() {
		return delta;
	}

	public int getId() {
		return id;
	}

	/**
	 * if no data changes since the spezified time interval a ,
	 * triggered indicator is raised if this filter is full filled, after store new value in signal.
	 * @return filter value.
	 */
	public long getInterval() {
		return interval;
	}

	public byte[] getMask() {
		return mask;
	}

	public byte[] getTrigger() {
		return trigger;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder();

		hq.append(id);
		hq.append(interval);
		hq.append(mask);
		hq.append(delta);
		hq.append(trigger);
		hq.append(triggerType);

		return hq.toHashCode();
	}

	/**
	 * filter entity for signal types.
	 * suppress value frames with a difference between two value samples less the spezified value.
	 * triggered indicator is raised if this filter is full filled, after store new value in signal.
	 * @param delta
	 */
	public void setDelta(byte[] delta) {
		if (delta == null) throw new IllegalArgumentException("parameter delta cannot be null");

		this.delta = delta;
	}

	/**
	 * sets the CAN bus id for which filter will be applied.
	 */
	public void setId(int id) {
		if (id < 0) throw new IllegalArgumentException("CAN messages ID must be more then 0");

		this.id = id;
	}

	/**
	 * if no data changes since the spezified time interval a ,
	 * triggered indicator is raised if this filter is full filled.
	 * after store new value in signal.
	 * @param interval
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * filter entity for signal types. suppress the same value in.
	 * @param mask
	 */
	public void setMask(byte[] mask) {
		if (mask == null) throw new IllegalArgumentException("parameter mask cannot be null");

		this.mask = mask;
	}

	/**
	 * sets the trigger value for triggering or suppressing value notification.
	 * read {@link #setTriggerType} for details.
	 *
	 * @see #setTriggerType
	 * @param trigger
	 */
	public void setTrigger(byte[] trigger) {
		this.trigger = trigger;
	}

	/**
	 * sets the type of the trigger (if set). the value for triggering or suppressing value notification.
	 * the supplied typs are compared with the old value, if set. in case of Equal only new value's that are {@link #TRIGGER_TYPE_EQUAL} to the specified {@link #getTrigger trigger value} will we notified.
	 * in case of {@link #TRIGGER_TYPE_OVERSTEPPING} only new value's that are bigger than last value and newValue > {@link #getTrigger trigger value}.
	 * in case of {@link #TRIGGER_TYPE_UNDERSHOOTING} only new value's that are less than last value and newValue < {@link #getTrigger trigger value}.
	 * @see #setTrigger
	 * @param triggerType
	 */
	public void setTriggerType(int triggerType) {
		switch (triggerType) {
			case TRIGGER_TYPE_UNDERSHOOTING:
			case TRIGGER_TYPE_EQUAL:
			case TRIGGER_TYPE_OVERSTEPPING:
				this.triggerType = triggerType;
				break;
			default:
				throw new IllegalArgumentException("unkown trigger type " + triggerType);
		}
	}

	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		if (id > 0) {
			toStringBuilder.append("id", "0x" + Integer.toString(id, 16).toUpperCase());
		}

		if (interval > 0) {
			toStringBuilder.append("interval", interval);
		} else {
			if (mask != null) {
				toStringBuilder.append("mask", ByteUtils.toString(mask));
			}
			if (delta != null) {
				toStringBuilder.append("delta", ByteUtils.toString(delta));
			}


			if (trigger != null) {
				toStringBuilder.append("trigger", ByteUtils.toString(trigger));
				toStringBuilder.append("triggerType", triggerType);
			}
		}

		return toStringBuilder.toString();
	}


	/**
	 * Call it once to initialise internal constants. native program must find the values of this constants
	 */
	protected static native void initNativeIds();
}
