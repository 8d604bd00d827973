/*
 * Holds the settings for one digital input: address, alias, debounce time, negation flag and
 * trigger edge. Only setTriggerEdge validates its argument, limiting the edge to the four string
 * constants; the other setters store any value. equals and hashCode use the same five fields, so
 * they stay consistent with each other. getMap and formatToString expose only negated, edge and
 * debounce, leaving address and alias out, while toString prints all five fields.
 */
package de.seldelia.infoman.io;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DigitalInputConfiguration {
	public final static String BOTH="both";
	public final static String FALLING="falling";
	public final static String RISING="rising";
	public final static String DISABLED="disabled";
	
	private String alias;
	
	/**
	 * Starts as BOTH without passing through setTriggerEdge, but BOTH is one of the values that
	 * setter accepts, so the field always holds an allowed edge.
	 */
	private String triggerEdge=BOTH;
	private boolean negated=false;
	private int address;
	
	/**
	 * formatToString labels this value in milliseconds. No range check is made, so zero or
	 * negative values are stored as given.
	 */
	private long debounce;
	
	
	/**
	 * The instanceof test runs first, so a null argument returns false before any field is read;
	 * alias and triggerEdge are compared null-safely by EqualsBuilder.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DigitalInputConfiguration)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		DigitalInputConfiguration that = (DigitalInputConfiguration) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.address, that.address);
		eqBuilder.append(this.alias, that.alias);
		eqBuilder.append(this.debounce, that.debounce);
		eqBuilder.append(this.negated, that.negated);
		eqBuilder.append(this.triggerEdge, that.triggerEdge);
		return eqBuilder.isEquals();
	}
	
	/**
	 * A short summary without address or alias. For example, debounce 50, negated true and edge
	 * rising gives "[debounce=50 ms, negated, triggerEdge=rising]"; when not negated, the word is
	 * left out entirely.
	 */
	public String formatToString()
	{

		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("debounce=");
		buffer.append(getDebounce());
		buffer.append(" ms, ");
		if (isNegated ()) {
			buffer.append("negated, ");
		}
		buffer.append("triggerEdge=");
		buffer.append(getTriggerEdge());
		buffer.append("]");
		return buffer.toString();
	}
	
	public int getAddress() {
		return address;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public long getDebounce() {
		return debounce;
	}
	/**
	 * Builds a new HashMap on every call with boxed values. The edge is stored under the key
	 * "edge", not "triggerEdge", so callers must read that key.
	 */
	public Map getMap() {
		Map params = new HashMap();
		params.put("negated", new Boolean(isNegated()));
		params.put("edge", getTriggerEdge());
		params.put("debounce", new Long(getDebounce()));
		return params;
	}
	
	public String getTriggerEdge() {
		return triggerEdge;
	}
	
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(address);
		hc.append(alias);
		hc.append(debounce);
		hc.append(negated);
		hc.append(triggerEdge);

		return hc.toHashCode();
	}
	
	public boolean isNegated() {
		return negated;
	}
	
	public void setAddress(int address) {
		this.address = address;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	
	public void setDebounce(long debounce) {
		this.debounce = debounce;
	}
	
	public void setNegated(boolean negated) {
		this.negated = negated;
	}
	
	/**
	 * The match is case-sensitive through String.equals: "rising" is accepted, while "Rising"
	 * throws IllegalArgumentException and leaves the current edge unchanged.
	 */
	public void setTriggerEdge(String triggerEdge) {
		if (triggerEdge == null) {
			throw new IllegalArgumentException("parameter triggerEdge cannot be null");	
		}
		if (triggerEdge.equals(BOTH) || 
		    triggerEdge.equals(FALLING) ||
		    triggerEdge.equals(RISING) || 
		    triggerEdge.equals(DISABLED)) {
			this.triggerEdge = triggerEdge;
		} else {
			throw new IllegalArgumentException("unkown argument '"+triggerEdge+"'");
		}
	}
	
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("address", address);
		toStringBuilder.append("alias", alias);
		toStringBuilder.append("debounce", debounce);
		toStringBuilder.append("negated", negated);
		toStringBuilder.append("triggerEdge", triggerEdge);
		return toStringBuilder.toString();
	}
	
	
}
