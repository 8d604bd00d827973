package de.seldelia.infoman.io.impact;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The event for the MotionSensor<br>
 * This class wraps the motion status and the acclivity value from the Impactsensor.
 */
public class MotionSensorEvent {
	private boolean motion;
	private int acclivityValue;

	/**
	 * Private constructor to enforce the creation of a object with status and value.
	 */
	private MotionSensorEvent() {
	}
	
	/**
	 * Creates a new motionsensorEvent with the given values.
	 * @param motionStatus the status of the motion like in the impactsensor.
	 * @param acclivtyValue the acclivity value
	 */
	public MotionSensorEvent(boolean motionStatus, int acclivtyValue) {
		super();
		this.motion = motionStatus;
		this.acclivityValue = acclivtyValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof MotionSensorEvent)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		MotionSensorEvent that = (MotionSensorEvent) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(motion, that.motion);
		eqBuilder.append(acclivityValue, that.acclivityValue);

		return eqBuilder.isEquals();
	}

	/**
	 * Returns the acclivitValue
	 * 
	 * @return the acclivityValue
	 */
	public int getAcclivityValue() {
		return acclivityValue;
	}

	/**
	 * Returns the motion status
	 * 
	 * @return the motion status
	 */
	public boolean getMotionStatus() {
		return motion;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(motion);
		hc.append(acclivityValue);
		return hc.toHashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("motion", motion);
		toStringBuilder.append("acclivtyValue", acclivityValue);
		return toStringBuilder.toString();
	}
}
