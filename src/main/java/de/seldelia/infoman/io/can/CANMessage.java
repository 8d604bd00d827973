package de.seldelia.infoman.io.can;

import de.seldelia.util.io.ByteUtils;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * represents CAN message.
 */
public class CANMessage implements CANBusEvent {
	private static final Log log = LogFactory.getLog(CANMessage.class);
	protected static final int CAN_MSG_LENGTH = 8;
	// flag identifiers
	public static final int MSG_RTR = 0x01;
	public static final int MSG_OVR = 0x02;
	public static final int MSG_EXT = 0x04;
	public static final int MSG_SELF = 0x08;
	public static final int MSG_PASSIVE = 0x10;
	public static final int MSG_BUSOFF = 0x20;
	public static final int MSG_ = 0x40;
	public static final int MSG_BOVR = 0x80;
	/**
	 * Groups the overrun, bus overrun, error-passive and bus-off bits (0x02|0x80|0x10|0x20 =
	 * 0xB2). A non-zero result of flags & MSG_ERR_MASK means at least one of them is set.
	 */
	public static final int MSG_ERR_MASK = CANMessage.MSG_OVR | CANMessage.MSG_BOVR | CANMessage.MSG_PASSIVE | CANMessage.MSG_BUSOFF;

	/**
	 * The no-arg constructor keeps these 8 zero bytes, so getLength() returns 8 until setData
	 * replaces the array.
	 */
	private byte[] data = new byte[CAN_MSG_LENGTH];
	private int cob;
	private int flags;
	private int id;
	private long mikroseconds;
	private long seconds;

	public CANMessage() {
	}

	/**
	 * convenience constructor.
	 *
	 * @param id	Id of the message to send.
	 * @param data 	Data to send with the message.
	 */
	public CANMessage(int id, byte[] data) {
		setId(id);
		setData(data);
	}

	/**
	 * conveneience constructor.
	 *
	 * @param id	Id of the message to send.
	 * @param data	Data to send with the message.
	 */
	public CANMessage(int id, int[] data) {
		setId(id);
		setData(ByteUtils.int2byte(data));
	}


	public boolean equals(Object obj) {
		// Matching on the exact class name means a subclass instance is never equal to a plain
		// CANMessage.
		if (obj == null || !obj.getClass().getName().equals(CANMessage.class.getName())) {
			return false;
		}

		if (this == obj) return true;
		CANMessage that = (CANMessage) obj;

		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(cob, that.cob);
		// EqualsBuilder compares arrays element by element, so two messages with equal bytes in
		// different arrays are equal. hashCode appends the same fields, which keeps the two
		// consistent.
		eqBuilder.append(data, that.data);
		eqBuilder.append(flags, that.flags);
		eqBuilder.append(id, that.id);
		eqBuilder.append(mikroseconds, that.mikroseconds);
		eqBuilder.append(seconds, that.seconds);

		return eqBuilder.isEquals();
	}

	/**
	 * returns the Net Position of the message
	 *
	 * @return int  net position.
	 */
	public int getCob() {
		return cob;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * returns flags associated with this object. associated flags supported on receiving, if CAN device supports it.
	 * @return the associated flags.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * returns CAN bus id associated with this object.
	 *
	 * @return id of CAN bus message.
	 */
	public int getId() {
		return id;
	}

	/**
	 * returns length of CAN message data frame.
	 *
	 * @return maximum of 8 byte.
	 */
	public int getLength() {
		return data.length;
	}

	/**
	 * returns timestamp of the message. <i>timestamp in microseconds and seconds since 0:00, Jan 1 1970</i>.
	 *
	 * @see #getSeconds
	 * @see #getTimestamp
	 * @return long
	 */
	public long getMikroseconds() {
		return mikroseconds;
	}

	/**
	 * returns timestamp of the message. <i>timestamp in microseconds and seconds since 0:00, Jan 1 1970</i>.
	 *
	 * @see #getMikroseconds
	 * @see #getTimestamp
	 * @return long
	 */
	public long getSeconds() {
		return seconds;
	}

	/**
	 * returns timestamp of the message.
	 *
	 * @return Date
	 */
	public Date getTime() {
		// Sub-millisecond digits are truncated. For example, seconds=2 and mikroseconds=500999
		// give 2500 ms.
		return new Date((seconds * 1000) + (mikroseconds / 1000));
	}

	/**
	 * returns timestamp of the message. <i>timestamp in seconds and microseconds since 0:00, Jan 1 1970</i>.
	 *
	 * @see #getTime
	 * @return CANTimestamp
	 */
	public CANTimestamp getTimestamp() {
		return new CANTimestamp(seconds, mikroseconds);
	}

	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder();

		hq.append(cob);
		hq.append(data);
		hq.append(flags);
		hq.append(id);
		hq.append(mikroseconds);
		hq.append(seconds);

		return hq.toHashCode();
	}

	/**
	 * sets Net position of the message.
	 * 	@param cob
	 */
	public void setCob(int cob) {
		this.cob = cob;
	}

	/**
	 * sets data to transfer on CAN bus.
	 *
	 * @param data
	 */
	public void setData(byte[] data) {
		if (data == null) throw new IllegalArgumentException("parameter data cannot be null");
		if (data.length > CAN_MSG_LENGTH) throw new IllegalArgumentException("can message frame must be less or equal " + CAN_MSG_LENGTH);

		// The caller's array is stored as is, and getData returns this same array. Later changes
		// to it alter this message. An empty array is accepted and gives length 0.
		this.data = data;
	}

	/**
	 * sets flags of the message.
	 * @param  flags   flags to set.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * sets CAN bus id associated with this object.
	 *
	 * @param  id   Id of CAN bus message.
	 */
	public void setId(int id) {
		// Zero is accepted. There is no upper bound, so 29-bit extended ids pass as well.
		if (id < 0) throw new IllegalArgumentException("CAN messages ID must be more then 0");
		this.id = id;
	}

	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("flags", flags);
		toStringBuilder.append("cob", cob);
		toStringBuilder.append("id", "0x" + Long.toString(id, 16).toUpperCase());
		// Microseconds are appended without zero padding, so 1 s plus 5 µs prints as "1.5".
		toStringBuilder.append("timestamp", seconds + "." + mikroseconds + " (" + getTime() + ")");
		toStringBuilder.append("length", data.length);
		toStringBuilder.append("data", ByteUtils.toString(data));

		return toStringBuilder.toString();
	}


	/**
	 * Call it once to initialise internal constants. native program must find the values of this constants
	 */
	protected static native void initNativeIds();
}
