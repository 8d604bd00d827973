/*
 * Holds one input event as a value object: a static factory fills the address, a numeric type code
 * and the one value field that type uses, plus either the raise flag or the init flag. The type
 * codes are 0 digital, 1 analog, 2 temperature, 3 counter and 4 counter frequency, and the same
 * mapping drives typeToString and the per-type branch in toString. Time stamps come in as seconds
 * plus microseconds and pass through calculateTime into millisecond fields. equals and hashCode
 * cover the same eleven fields, so a change to one must be mirrored in the other.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.io.InfomanIOEvent;

import java.text.MessageFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The shown Java code assigns fields only inside this class, in the factory methods and the two
 * private time setters, and offers no setters to other classes.
 */
public class InfomanIOEventImpl implements InfomanIOEvent {

    /**
     * Used twice in calculateTime: as milliseconds per second when scaling seconds up, and as
     * microseconds per millisecond when scaling microseconds down.
     */
    private static final long TIME_FACTOR_SECONDS = 1000L;

    /**
     * The pattern #0.0 gives one decimal and keeps a leading zero, so a temperature of 21.46
     * prints as 21.5 and 3 prints as 3.0; toString uses it only for temperature events.
     */
    private static final MessageFormat oneDigit = new MessageFormat("{0,number,#0.0}");
    /**
     * Three-decimal variant used only for counter frequency, so 12.5 prints as 12.500.
     */
    private static final MessageFormat threeDigit = new MessageFormat("{0,number,#0.000}");

    // ----------------------------------------------------------------------
    private int address;

    // ----------------------------------------------------------------------
    /**
     * only used for events of type ANALOG_INPUT
     */
    private int analogValue;

    // ----------------------------------------------------------------------
    /**
     * only used for digital input events
     */
    private boolean booleanValue;

    // ----------------------------------------------------------------------
    /**
     * only used for counter frequency events
     */
    private float counterFrequency;
    /**
     * only used for events of type COUNTER_INPUT
     */
    private int counterValue;

    // ----------------------------------------------------------------------
    /**
     * time of I/O event in milliseconds (1ms = 1/1000s) (UTC)
     */
    private long eventTime;
    /**
     * set for init events
     */
    private boolean init;
    // ----------------------------------------------------------------------
    /**
     * reference time for event in milliseconds (1ms = 1/1000s) (UTC)
     */
    private long notifyTime;

    /**
     * for input changed from low to high
     */
    private boolean raise;

    // ----------------------------------------------------------------------
    private int sequenceNumber;

    // ----------------------------------------------------------------------
    /**
     * only used for events of type TEMP_INPUT
     */
    private float tempValue;

    // ----------------------------------------------------------------------
    /**
     * type of the event
     */
    private int type;

    // ----------------------------------------------------------------------
    /**
     * initializes the native part
     */
    protected native static void nativeInit();

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        // Runs before the identity test; a null argument also fails instanceof and returns false
        // here.
        if (!(obj instanceof InfomanIOEventImpl)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        InfomanIOEventImpl that = (InfomanIOEventImpl) obj;

        // Every field except init takes part, so an init event and a non-init event with raise
        // false and otherwise identical contents compare as equal.
        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(address, that.address);
        eqBuilder.append(analogValue, that.analogValue);
        eqBuilder.append(booleanValue, that.booleanValue);
        eqBuilder.append(eventTime, that.eventTime);
        eqBuilder.append(notifyTime, that.notifyTime);
        eqBuilder.append(sequenceNumber, that.sequenceNumber);
        // EqualsBuilder compares floats by their bit patterns, so NaN equals NaN while 0.0 and
        // -0.0 differ; this also holds for counterFrequency below.
        eqBuilder.append(tempValue, that.tempValue);
        eqBuilder.append(counterValue, that.counterValue);
        eqBuilder.append(counterFrequency, that.counterFrequency);
        eqBuilder.append(type, that.type);
        eqBuilder.append(raise, that.raise);
        return eqBuilder.isEquals();
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int getAddress() {
        return address;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int getAnalogValue() {
        return analogValue;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public float getCounterFrequency() {
        return counterFrequency;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int getCounterValue() {
        return counterValue;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public long getEventTime() {
        return eventTime;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public long getNotifyTime() {
        return notifyTime;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public float getTempValue() {
        return tempValue;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int getType() {
        return type;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // 83 is the start value and 97 the multiplier, and HashCodeBuilder requires both to be
        // odd. The appended fields match equals one for one, including leaving out init, which
        // keeps equal events on equal hash codes.
        HashCodeBuilder hc = new HashCodeBuilder(83, 97);
        hc.append(address);
        hc.append(analogValue);
        hc.append(booleanValue);
        hc.append(eventTime);
        hc.append(notifyTime);
        hc.append(sequenceNumber);
        hc.append(tempValue);
        hc.append(counterValue);
        hc.append(counterFrequency);
        hc.append(type);
        hc.append(raise);
        return hc.toHashCode();
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public boolean isBooleanValue() {
        return booleanValue;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public boolean isInit() {
        return init;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public boolean isRaise() {
        return raise;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Time stamps, sequence number, readable type and address are printed for every event,
        // followed only by the value field that the type code selects.
        ToStringBuilder toStringBuilder;
        toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("eventTime", eventTime);
        toStringBuilder.append("notifyTime", notifyTime);
        toStringBuilder.append("sequenceNumber", sequenceNumber);
        toStringBuilder.append("type", typeToString(type));
        toStringBuilder.append("address", address);
        // The case labels follow the type codes set by the factories; an unknown type prints no
        // value field, only the raw code inside the type text.
        switch (type) {
        case 1:
            toStringBuilder.append("analogValue", analogValue);
            break;
        case 0:
            toStringBuilder.append("booleanValue", booleanValue);
            break;
        case 3:
            toStringBuilder.append("counterValue", counterValue);
            break;
        case 4:
            // The float is boxed because MessageFormat.format takes an Object array.
            toStringBuilder.append("counterFrequency", threeDigit.format(new Object[] {new Float(counterFrequency)}));
            break;
        case 2:
            toStringBuilder.append("tempValue", oneDigit.format(new Object[] {new Float(tempValue)}));
            break;
        default:
            break;
        }
        // raise is printed for every type, while init is never printed.
        toStringBuilder.append("raise", raise);
        return toStringBuilder.toString();
    }

    // ----------------------------------------------------------------------
    /**
     * Creates an analog value event.
     */
    protected static InfomanIOEvent createAnalogEvent(int address, int analogValue, boolean raise) {
        // Fields not set here keep their defaults of zero or false, and they still take part in
        // equals and hashCode.
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        // Type code 1 is the code that typeToString reports as ANALOG_INPUT and that toString
        // pairs with analogValue.
        event.type = 1;
        event.analogValue = analogValue;
        event.raise = raise;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a counter value event.
     */
    protected static InfomanIOEvent createCounterEvent(int address, int counterValue, boolean raise) {
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        // Type code 3 makes toString print counterValue.
        event.type = 3;
        event.counterValue = counterValue;
        event.raise = raise;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a counter frequency event.
     */
    protected static InfomanIOEvent createCounterFrequencyEvent(int address, float counterFrequency, boolean raise) {
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        // Type code 4 keeps this event distinct from a plain counter event in equals and in the
        // value field toString prints, even though typeToString gives both the same text.
        event.type = 4;
        event.counterFrequency = counterFrequency;
        event.raise = raise;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a digital input event.
     */
    public static InfomanIOEvent createEvent(int address, boolean booleanValue, boolean raise) {
        // The only public factory; it builds a digital event with type code 0 and stores the input
        // level in booleanValue.
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        event.type = 0;
        event.booleanValue = booleanValue;
        event.raise = raise;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a init analog value event.
     *
     * @param address the address
     * @param analogValue the init value
     *
     * @return the created event
     */
    protected static InfomanIOEvent createInitAnalogEvent(int address, int analogValue) {
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        event.type = 1;
        event.analogValue = analogValue;
        // Sets init instead of raise, so raise stays false; the event keeps type 1 like a normal
        // analog event and is told apart only by isInit.
        event.init = true;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a init TEMP value event.
     *
     * @param address the address
     * @param tempValue the init value
     *
     * @return the created event
     */
    protected static InfomanIOEvent createInitTempEvent(int address, float tempValue) {
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        // Type 2 with init set; tempValue carries the starting temperature.
        event.type = 2;
        event.tempValue = tempValue;
        event.init = true;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a temperature event.
     */
    protected static InfomanIOEvent createTempEvent(int address, float temperature, boolean raise) {
        InfomanIOEventImpl event = new InfomanIOEventImpl();
        event.address = address;
        // Uses the same type code 2 as the init temperature event, so the two differ only in the
        // init and raise flags.
        event.type = 2;
        event.tempValue = temperature;
        event.raise = raise;
        return event;
    }

    // ----------------------------------------------------------------------
    /**
     * converts given seconds and microseconds into milliseconds
     *
     * @param seconds seconds
     * @param microseconds microseconds will divided to deliver milliseconds
     *
     * @return time in milliseconds
     */
    protected long calculateTime(int seconds, int microseconds) {
        // The cast to long comes before the multiply, so large second counts do not overflow int:
        // 3,000,000 seconds would overflow as an int product. Integer division truncates the
        // microseconds, so seconds 5 and microseconds 123999 give 5000 + 123 = 5123 ms. A
        // microsecond value of one million or more adds whole seconds.
        return (((long) seconds) * TIME_FACTOR_SECONDS) + ((long) microseconds) / TIME_FACTOR_SECONDS;
    }

    // ----------------------------------------------------------------------
    /**
     * converts an I/O event type to a readable string
     *
     * @param type type to convert to readable string
     *
     * @return readable string of event type
     */
    protected String typeToString(int type) {
        // Codes 3 and 4 map to the same text, so the printed type alone cannot tell a counter
        // value from a counter frequency; the value field name in toString does.
        switch (type) {
        case 1:
            return "ANALOG_INPUT";
        case 2:
            return "TEMP_INPUT";
        case 0:
            return "DIGITAL_INPUT";
        case 3:
            return "COUNTER_INPUT";
        case 4:
            return "COUNTER_INPUT";
        default:
            // An unknown code such as 7 comes out as [unkown: 7].
            return new StringBuffer().append("[unkown: ").append(type).append("]").toString();
        }
    }

    // ----------------------------------------------------------------------
    /**
     * set event time
     *
     * @param seconds seconds of event
     * @param microseconds microseconds of event
     */
    private void setEventTime(int seconds, int microseconds) {
        // Overwrites eventTime with the millisecond result of calculateTime; being private, it is
        // reachable only from code inside this class.
        eventTime = calculateTime(seconds, microseconds);
    }

    // ----------------------------------------------------------------------
    /**
     * set notify time
     *
     * @param seconds seconds of notify event
     * @param microseconds microseconds of notify event
     */
    private void setNotifyTime(int seconds, int microseconds) {
        // Same conversion as setEventTime, but it writes the reference time into notifyTime, which
        // equals and toString treat separately from eventTime.
        notifyTime = calculateTime(seconds, microseconds);
    }

}
