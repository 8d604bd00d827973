/*
 * Holds the settings for one digital output: address, alias and a negation flag. The setters store
 * values without checks. equals and hashCode both use all three fields. getMap exports only the
 * negation flag, and toString lists all three fields.
 */
package de.seldelia.infoman.io;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DigitalOutputConfiguration {
	
	private String alias;
	
	private boolean negated=false;
	private int address;
	
	/**
	 * Returns false for null or for any other type before casting. The alias is compared
	 * null-safely by EqualsBuilder.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DigitalOutputConfiguration)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		DigitalOutputConfiguration that = (DigitalOutputConfiguration) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.address, that.address);
		eqBuilder.append(this.alias, that.alias);
		eqBuilder.append(this.negated, that.negated);
		return eqBuilder.isEquals();
	}
	
	public int getAddress() {
		return address;
	}
	
	public String getAlias() {
		return alias;
	}
	/**
	 * Returns a new map holding only the key "negated"; address and alias are not included.
	 */
	public Map getMap() {
		Map params = new HashMap();
		params.put("negated", new Boolean(isNegated()));
		return params;
	}
	
	
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(address);
		hc.append(alias);
		hc.append(negated);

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
	
	
	public void setNegated(boolean negated) {
		this.negated = negated;
	}
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("address", address);
		toStringBuilder.append("alias", alias);
		toStringBuilder.append("negated", negated);
		return toStringBuilder.toString();
	}
}
