package de.seldelia.infoman.io.can;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * timestamp as fixed point type.<br>
 * consisting of seconds and mikroseconds since 0:00, Jan 1 1970
 *
 */
public class CANTimestamp implements Serializable, Comparable {
	private long mikroseconds;
	private long seconds;


	public CANTimestamp(long seconds, long mikroseconds) {
		this.seconds = seconds;
		this.mikroseconds = mikroseconds;
	}

	public CANTimestamp() {
	}

	/**
	 * takes absolute time in milliseconds. For the calculation of {@link #getTime getTimestamp}
	 *
	 * @param milliseconds
	 */
	public CANTimestamp(long milliseconds) {
		setTime(milliseconds);
	}


	public CANTimestamp(String text) {
		int index = text.indexOf('.');

		seconds = Long.parseLong(text.substring(0, index));
		mikroseconds = Long.parseLong(text.substring(index + 1));
	}


	public static CANTimestamp parseCANTimestamp(final String text) throws NumberFormatException {
		return new CANTimestamp(text);
	}

	public int compareTo(Object obj) throws ClassCastException {
		CANTimestamp that = (CANTimestamp) obj;

		long diff = seconds - that.seconds;
		if (diff < 0) return -1;
		if (diff > 0) return 1;

		diff = mikroseconds - that.mikroseconds;
		if (diff < 0) return -1;
		if (diff > 0) return 1;

		return 0;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CANTimestamp)) {
			return false;
		}

		if (this == obj) return true;
		CANTimestamp that = (CANTimestamp) obj;

		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(seconds, that.seconds);
		eqBuilder.append(mikroseconds, that.mikroseconds);

		return eqBuilder.isEquals();
	}

	/**
	 * get mikroseconds of fixed point timestamp consists of seconds and mikroseconds since 0:00, Jan 1 1970
	 * @return long
	 */
	public long getMicroseconds() {
		return mikroseconds;
	}

	/**
	 * get seconds of fixed point timestamp consists of seconds and mikroseconds since 0:00, Jan 1 1970
	 * @return long
	 */
	public long getSeconds() {
		return seconds;
	}

	/**
	 * returns timestamp as milliseconds since 0:00, Jan 1 1970
	 *
	 * @return long
	 */
	public long getTime() {
		return (seconds * 1000) + (mikroseconds / 1000);
	}

	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(seconds);
		hc.append(mikroseconds);
		return hc.toHashCode();
	}

	/**
	 * sets mikroseconds of fixed point timestamp consists of seconds and mikroseconds since 0:00, Jan 1 1970
	 * @param mikroseconds
	 */
	public void setMicroseconds(long mikroseconds) {
		this.mikroseconds = mikroseconds;
	}

	/**
	 * sets seconds of fixed point timestamp consists of seconds and mikroseconds since 0:00, Jan 1 1970
	 * @param seconds
	 */
	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	/**
	 * set timestamp. takes time as milliseconds since 0:00, Jan 1 1970
	 *
	 * @param milliseconds
	 */
	public void setTime(long milliseconds) {
		this.seconds = (milliseconds / 1000);
		this.mikroseconds = (milliseconds - (this.seconds * 1000)) * 1000;
	}

	/**
	 * returns timestamp as String representation.
	 * The form is: <i>seconds</i>.<i>microseconds</i>
	 *
	 * @return String
	 */
	public String toString() {
		return Long.toString(seconds) + '.' + Long.toString(mikroseconds);
	}
}
