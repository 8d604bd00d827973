/*
 * Represents one input change reported to Java: a digital, analog, temperature, counter or
 * counter-frequency reading at an address, marked either as a rise or fall or as an initial value.
 * The static factories set the address, the numeric type code and the one value field that type
 * uses, leaving the other value fields at their defaults. The timestamps are filled only through
 * the private setters, which turn seconds plus microseconds into milliseconds via calculateTime.
 * equals, hashCode and toString read the same fields, and toString prints only the value field
 * matching the type.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.io.InfomanIOEvent;

import java.text.MessageFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 
 * This class is responsible for reporting an event back to Java.
 *  
 *  
 */


public class InfomanIOEventImpl implements InfomanIOEvent {
	
	/**
	 * Milliseconds per second, used by calculateTime to scale the seconds part.
	 */
	private static final long TIME_FACTOR_SECONDS = 1000L;
	
	/**
	 * Temperature format with at least one integer digit and one decimal, so 21.46 prints as 21.5,
	 * using the default locale's decimal separator.
	 */
	private static final MessageFormat oneDigit = new MessageFormat("{0,number,#0.0}");
	/**
	 * Counter-frequency format with three decimals, so 0.5 prints as 0.500.
	 */
	private static final MessageFormat threeDigit = new MessageFormat("{0,number,#0.000}");
	
	/**
	 * Both timestamps are in milliseconds and stay 0 until their setter runs.
	 */
	private long eventTime;
	private long notifyTime;
	private int address;
	private int sequenceNumber;
	
	// 0 = digital, 1 = analog, 2 = temperature, 3 = counter, 4 = counter frequency
	private int type;
	
	/**
	 * Only the field matching type carries a reading; the others keep their default 0 or false.
	 */
	private boolean booleanValue;
	private int analogValue;
	private float tempValue;
	private int counterValue;
	private float counterFrequency;
	
	/**
	 * raise is true for a rising change and false for a falling one; init factories leave it false
	 * and set init instead.
	 */
	private boolean raise;
	private boolean init;

	/**
	 * Builds a digital event (type 0); unlike the other factories it is public, and init and both
	 * timestamps stay at their defaults.
	 */
	public static InfomanIOEvent createEvent(int address, boolean value, boolean raise) {
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 0;
		event.booleanValue = value;
		event.raise = raise;
		return event;
	}
	
	/**
	 * The instanceof test also rejects null; init is not compared, so two events differing only in
	 * init are equal, matching the field set hashed in hashCode.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof InfomanIOEventImpl))
			return false;
		if (this == obj)
			return true;
		InfomanIOEventImpl that = (InfomanIOEventImpl) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.address, that.address);
		eqBuilder.append(this.analogValue, that.analogValue);
		eqBuilder.append(this.booleanValue, that.booleanValue);
		eqBuilder.append(this.eventTime, that.eventTime);
		eqBuilder.append(this.notifyTime, that.notifyTime);
		eqBuilder.append(this.sequenceNumber, that.sequenceNumber);
		eqBuilder.append(this.tempValue, that.tempValue);
		eqBuilder.append(this.counterValue, that.counterValue);
		eqBuilder.append(this.counterFrequency, that.counterFrequency);
		eqBuilder.append(this.type, that.type);
		eqBuilder.append(this.raise, that.raise);
		return eqBuilder.isEquals();
	}
	
	public int getAddress() {
		return address;
	}

	public int getAnalogValue() {
		return analogValue;
	}
	
	public float getCounterFrequency() {
		return counterFrequency;
	}

	public int getCounterValue() {
		return counterValue;
	}

	public long getEventTime() {
		return eventTime;
	}

	public long getNotifyTime() {
		return notifyTime;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public float getTempValue() {
		return tempValue;
	}

	public int getType() {
		return type;
	}
	
	public int hashCode() {
		// Appends the same fields as equals, so equal events always get equal hash codes.
		HashCodeBuilder hc = new HashCodeBuilder(83, 97);
		hc.append(this.address);
		hc.append(this.analogValue);
		hc.append(this.booleanValue);
		hc.append(this.eventTime);
		hc.append(this.notifyTime);
		hc.append(this.sequenceNumber);
		hc.append(this.tempValue);
		hc.append(this.counterValue);
		hc.append(this.counterFrequency);
		hc.append(this.type);
		hc.append(this.raise);
		return hc.toHashCode();
	}

	public boolean isBooleanValue() {
		return booleanValue;
	}

	/**
	 * @see de.seldelia.infoman.io.InfomanIOEvent#isInit()
	 */
	public boolean isInit() {
		return init;
	}

	/**
	 * @see de.seldelia.infoman.io.InfomanIOEvent#isRaise()
	 */
	public boolean isRaise() {
		return raise;
	}

	/**
	 * This method is helpfull for logging the whole event informations.
	 */
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		
		toStringBuilder.append("eventTime", eventTime);
		toStringBuilder.append("notifyTime", notifyTime);
		toStringBuilder.append("sequenceNumber", sequenceNumber);

		toStringBuilder.append("type", typeToString(type));
		toStringBuilder.append("address", address);

		// An unknown type code matches no case, so no value field is printed for it.
		switch (type) {
			case 0:
				toStringBuilder.append("booleanValue", booleanValue);
				break;
			case 1:
				toStringBuilder.append("analogValue", analogValue);
				break;
			case 2:
				// The float is boxed because MessageFormat formats from an Object array.
				toStringBuilder.append("tempValue", oneDigit.format(new Object[] {new Float(tempValue)}));
				break;
			case 3:
				toStringBuilder.append("counterValue", counterValue);
				break;
			case 4:
				toStringBuilder.append("counterFrequency", threeDigit.format(new Object[] {new Float(counterFrequency)}));
				break;
		}
		toStringBuilder.append("raise", raise);
		
		return toStringBuilder.toString();
	}

	/** 
	 * This method creates an analog event. 
	 */
	protected static InfomanIOEvent createAnalogEvent(int address, int value, boolean raise) {
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 1;
		event.analogValue = value;
		event.raise = raise;
		return event;
	}
	
	/** 
	 * This method creates a counter event.
	 */
	protected static InfomanIOEvent createCounterEvent(int address, int value, boolean raise) {
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 3;
		event.counterValue = value;
		event.raise = raise;
		return event;
	}
	
	/**
	 * Frequency events (type 4) carry a float, unlike plain counter events, which carry an int
	 * count.
	 */
	protected static InfomanIOEvent createCounterFrequencyEvent(int address, float value, boolean raise) {
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 4;
		event.counterFrequency = value;
		event.raise = raise;
		return event;
	}

	/**
	 * Creates an init event for an analog input value.
	 */
	protected static InfomanIOEvent createInitAnalogEvent(int address, int value) {
		// Init events report a starting value rather than a change, so raise stays false.
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 1;
		event.analogValue = value;
		event.init = true;
		return event;
	}

	/**
	 * Creates an init event for an temp input value.
	 */
	protected static InfomanIOEvent createInitTempEvent(int address, float value) {
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 2;
		event.tempValue = value;
		event.init = true;
		return event;
	}

	/** 
	 * This method creates an temp event.
	 */
	protected static InfomanIOEvent createTempEvent(int address, float value, boolean raise) {
		InfomanIOEventImpl event = new InfomanIOEventImpl();
		event.address = address;
		event.type = 2;
		event.tempValue = value;
		event.raise = raise;
		return event;
	}

	protected static native void nativeInit();

	/**
	 * Converts seconds and microseconds into milliseconds.
	 */
	protected long calculateTime(int seconds, int usec) {
		// Casting to long before multiplying keeps large second counts from overflowing int; for
		// seconds 5 and usec 250000 this gives 5000 + 250 = 5250, while any usec below 1000 adds
		// nothing because the division truncates.
		return (((long) seconds) * TIME_FACTOR_SECONDS) + (usec / 1000L);
	}

	/**
	 * Helper for toString method. 
	 */
	protected String typeToString(int type) {
		switch (type) {
			case 0:
				return "DIGITAL_INPUT";
			case 1:
				return "ANALOG_INPUT";
			case 2:
				return "TEMP_INPUT";
			case 3:
				return "COUNTER_INPUT";
			case 4:
				// Types 3 and 4 share this label; toString tells them apart by the value field it
				// prints.
				return "COUNTER_INPUT";
			default:
				// For type 7 this yields "[unkown: 7]".
				return new StringBuffer().append("[unkown: ").append(type).append("]").toString();
		}
	}

	// Not called from Java; the timestamps are set by the native side.
	private void setEventTime(int seconds, int usec) {
		eventTime = calculateTime(seconds, usec);
	}

	private void setNotifyTime(int seconds, int usec) {
		notifyTime = calculateTime(seconds, usec);
	}

}
