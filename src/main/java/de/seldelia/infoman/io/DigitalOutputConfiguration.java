/*
 * A mutable value bean for one digital output, holding its address, an alias and whether the
 * output is negated. equals, hashCode and toString all use the same three fields, so instances
 * that are equal also hash alike. Changing a field after an instance is stored in a hash-based
 * collection changes its hash code. getMap exposes only the negation flag.
 */
package de.seldelia.infoman.io;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DigitalOutputConfiguration {
	private int address;
	private String alias;
	/**
	 * Defaults to false, so a new configuration is not negated until setNegated(true) is called.
	 */
	private boolean negated = false;

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object obj) {
		// Also returns false for null, because instanceof is false for null, so the identity check
		// below never sees null.
		if (!(obj instanceof DigitalOutputConfiguration)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final DigitalOutputConfiguration that = (DigitalOutputConfiguration) obj;
		final EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.address, that.address);
		eqBuilder.append(this.alias, that.alias);
		eqBuilder.append(this.negated, that.negated);
		return eqBuilder.isEquals();
	}
	
	/**
	 * @return the address
	 */
	public int getAddress() {
		return this.address;
	}
	
	/**
	 * @return the alias
	 */
	public String getAlias() {
		return this.alias;
	}
	
	/**
	 * Builds a new raw map on each call with the single key "negated"; address and alias are left
	 * out.
	 */
	public Map getMap() {
		final Map params = new HashMap();
		// The ternary picks a shared Boolean constant because the raw Map holds objects, not
		// primitives.
		params.put("negated", isNegated() ? Boolean.TRUE : Boolean.FALSE);
		return params;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.address);
		hc.append(this.alias);
		hc.append(this.negated);
		return hc.toHashCode();
	}
	
	/**
	 * @return the negated
	 */
	public boolean isNegated() {
		return this.negated;
	}
	
	/**
	 * @param address the address to set
	 */
	public void setAddress(final int address) {
		this.address = address;
	}
	
	/**
	 * @param alias the alias to set
	 */
	public void setAlias(final String alias) {
		this.alias = alias;
	}
	
	/**
	 * @param negated the negated to set
	 */
	public void setNegated(final boolean negated) {
		this.negated = negated;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("address", this.address);
		toStringBuilder.append("alias", this.alias);
		toStringBuilder.append("negated", this.negated);
		return toStringBuilder.toString();
	}
}
