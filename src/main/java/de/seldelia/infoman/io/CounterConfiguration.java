/*
 * Holds the settings for one counter input: address, alias, mode type, fire delta and frequency
 * precision divisor. setType accepts only TYPE_COUNTER or TYPE_FREQUENCY and rejects null.
 * setFrequencyPrecisionDivisor accepts only 1, 10 or 100. The defaults (counter type, divisor 1)
 * already satisfy both checks. equals, hashCode and toString cover all five fields, while
 * formatToString omits address and alias.
 */
package de.seldelia.infoman.io;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class CounterConfiguration {
	public static final String TYPE_COUNTER = "counter";
	public static final String TYPE_FREQUENCY = "frequency";
	
	/**
	 * Matches one of the three values that setFrequencyPrecisionDivisor accepts, so a freshly
	 * built instance is already valid.
	 */
	protected static final int DEFAULT_FREQUENCY_PRECISION_DIVISOR = 1;
	
	private String alias;
	private String type = TYPE_COUNTER;
	private int address;

	private int fireDelta;
	private int frequencyPrecisionDivisor = DEFAULT_FREQUENCY_PRECISION_DIVISOR;
	
	public boolean equals(Object obj) {
		if (!(obj instanceof CounterConfiguration)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		CounterConfiguration that = (CounterConfiguration) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.address, that.address);
		eqBuilder.append(this.alias, that.alias);
		eqBuilder.append(this.type, that.type);
		eqBuilder.append(this.fireDelta, that.fireDelta);
		eqBuilder.append(this.frequencyPrecisionDivisor, that.frequencyPrecisionDivisor);
		return eqBuilder.isEquals();
	}
	
	/**
	 * The parts are appended with no separator between them. For example, type counter, fireDelta
	 * 5 and divisor 10 produce "[type=counterfireDelta=5frequencyPrecisionDivisor=10]".
	 */
	public String formatToString()
	{

		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("type=");
		buffer.append(getType());
		buffer.append("fireDelta=");
		buffer.append(getFireDelta());
		buffer.append("frequencyPrecisionDivisor=");
		buffer.append(getFrequencyPrecisionDivisor());
		buffer.append("]");
		return buffer.toString();
	}
	
	public int getAddress() {
		return address;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public int getFireDelta() {
		return fireDelta;
	}
	
	public int getFrequencyPrecisionDivisor() {
		return frequencyPrecisionDivisor;
	}
	
	public String getType() {
		return type;
	}
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(address);
		hc.append(alias);
		hc.append(type);
		hc.append(fireDelta);
		hc.append(frequencyPrecisionDivisor);

		return hc.toHashCode();
	}
	
	public void setAddress(int address) {
		this.address = address;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setFireDelta(int fireDelta) {
		this.fireDelta = fireDelta;
	}
	
	/**
	 * Any value other than 1, 10 or 100 (for example 0 or 1000) throws IllegalArgumentException
	 * and keeps the previous divisor.
	 */
	public void setFrequencyPrecisionDivisor(int frequencyPrecisionDivisor) {
		switch(frequencyPrecisionDivisor) {
		case 1:
		case 10:
		case 100:
			this.frequencyPrecisionDivisor = frequencyPrecisionDivisor;
			break;
		default:
			throw new IllegalArgumentException("unkown frequency precision divisor (only 1,10 or 100 are valid)");
		}

	}
	/**
	 * The comparison is case-sensitive. A rejected or null value throws IllegalArgumentException,
	 * and the current type stays as it was.
	 */
	public void setType(String type) {
		if (type == null) {
			throw new IllegalArgumentException("parameter type cannot be null");
		}
		if (type.equals (TYPE_COUNTER) || type.equals(TYPE_FREQUENCY)) this.type = type;
		else throw new IllegalArgumentException("unkown type "+type);
	}
	
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("address", address);
		toStringBuilder.append("alias", alias);
		toStringBuilder.append("type", type);
		toStringBuilder.append("fireDelta", fireDelta);
		toStringBuilder.append("frequencyPrecisionDivisor", frequencyPrecisionDivisor);
		return toStringBuilder.toString();
	}
	
	
	
}
