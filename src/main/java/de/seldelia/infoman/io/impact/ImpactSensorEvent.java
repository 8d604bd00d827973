package de.seldelia.infoman.io.impact;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An impact sensor event holds a number of crash values on the two axis
 */
public class ImpactSensorEvent {
	private int[][] crashValues;

	/**
	 * Create a new event with empty crash values for both axis
	 */
	public ImpactSensorEvent() {
		this(new int[2][0]);
	}

	/**
	 * Create a new event with the supplied crash values values
	 * 
	 * @param crashValues crash values for the two axis
	 */
	public ImpactSensorEvent(int[][] crashValues) {
		this.crashValues = crashValues;
	}

	/**
	 * Return the stored crash values
	 * 
	 * @return the crashValues
	 */
	public int[][] getCrashValues() {
		return crashValues;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// build the string
		// if the sizes are equal the output can be given as a data table
		if (crashValues[0].length == crashValues[1].length) {
			StringBuffer buff = new StringBuffer("#,x,y");
			for (int i = 0; i < crashValues[0].length; i++) {
				buff.append("\n").append(i).append(",").append(crashValues[0][i]).append(",").append(
						crashValues[1][i]);
			}
			return buff.toString();
			
		// sizes differ, so each axis is printed on its own
		} else {
			ToStringBuilder toStringBuilder = new ToStringBuilder(this);
			toStringBuilder.append("x", crashValues[0]);
			toStringBuilder.append("y", crashValues[1]);
			return toStringBuilder.toString();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if ( !(obj instanceof ImpactSensorEvent) )
			return false;

		if (this == obj)
			return true;

		ImpactSensorEvent other = (ImpactSensorEvent) obj;

		int[][] otherCrashValues = other.getCrashValues();

		EqualsBuilder eqBuilder = new EqualsBuilder();

		// Compare the values
		eqBuilder.append(crashValues[0], otherCrashValues[0]);
		eqBuilder.append(crashValues[1], otherCrashValues[1]);

		return eqBuilder.isEquals();
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder(31, 67);
		hc.append(crashValues[0]);
		hc.append(crashValues[1]);
		return hc.toHashCode();
	}
}
