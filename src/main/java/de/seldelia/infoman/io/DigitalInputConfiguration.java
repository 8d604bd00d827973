package de.seldelia.infoman.io;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DigitalInputConfiguration {
	/**
	 * triggerEdge = {@code both}
	 */
	public static final String BOTH = "both";
	/**
	 * triggerEdge = {@code falling}
	 */
	public static final String FALLING = "falling";
	/**
	 * triggerEdge = {@code rising}
	 */
	public static final String RISING = "rising";
	/**
	 * triggerEdge = {@code disabled}
	 */
	public static final String DISABLED = "disabled"; 

	private int address;
	private String alias;
	private long debounce;
	private boolean negated = false;
	private String triggerEdge = BOTH;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object obj) {
		if (!(obj instanceof DigitalInputConfiguration)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final DigitalInputConfiguration that = (DigitalInputConfiguration) obj;
		final EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.address, that.address);
		eqBuilder.append(this.alias, that.alias);
		eqBuilder.append(this.debounce, that.debounce);
		eqBuilder.append(this.negated, that.negated);
		eqBuilder.append(this.triggerEdge, that.triggerEdge);
		return eqBuilder.isEquals();
	}
	
	public String formatToString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("debounce=");
		buffer.append(getDebounce());
		buffer.append(" ms, ");
		if (isNegated()) {
			buffer.append("negated, ");
		}
		buffer.append("triggerEdge=");
		buffer.append(getTriggerEdge());
		buffer.append("]");
		return buffer.toString();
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
	 * Gets the debounce
	 * @return the debounce
	 */
	public long getDebounce() {
		return this.debounce;
	}
	
	public Map getMap() {
		final Map params = new HashMap();
		params.put("negated", isNegated() ? Boolean.TRUE : Boolean.FALSE);
		params.put("edge", getTriggerEdge());
		params.put("debounce", new Long(getDebounce()));
		return params;
	}
	
	/**
	 * Gets trigger edge
	 * @return 	trigger edge ({@code rising} or {@code falling} or 
	 * 			{@code both} or {@code disabled}). Default is {@code both}
	 */
	public String getTriggerEdge() {
		return this.triggerEdge;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.address);
		hc.append(this.alias);
		hc.append(this.debounce);
		hc.append(this.negated);
		hc.append(this.triggerEdge);
		return hc.toHashCode();
	}
	
	/**
	 * Tells this input is negated
	 * 
	 * @return 	true if binary input values actives this input ist logically false
	 * 			(defaul = false)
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
	 * Sets the deboune time of the input.
	 * Default: 0.
	 * @param debounce the debounce to set
	 */
	public void setDebounce(final long debounce) {
		this.debounce = debounce;
	}
	
	/**
	 * Set negation flag.
	 * @param negated if true then the logical state of the input is negated
	 * 				(default: false)
	 */
	public void setNegated(final boolean negated) {
		this.negated = negated;
	}
	
	/**
	 * Sets edge to trigger DigitalInputEvent
	 * @param triggerEdge Acceptable values are ({@code DISABLED}, {@code RISING}, {@code FALLING}, {@code BOTH})
	 */
	public void setTriggerEdge(final String triggerEdge) {
		if (triggerEdge == null) {
			throw new IllegalArgumentException("parameter triggerEdge cannot be null");
		}
		if (!triggerEdge.equals(BOTH) && !triggerEdge.equals(FALLING) && !triggerEdge.equals(RISING) && !triggerEdge.equals(DISABLED)) {
			throw new IllegalArgumentException(new StringBuffer().
					append("unkown argument '").
					append(triggerEdge).
					append("'").toString());
		}
		this.triggerEdge = triggerEdge;
	}

	public String toString() {
		final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("address", this.address);
		toStringBuilder.append("alias", this.alias);
		toStringBuilder.append("debounce", this.debounce);
		toStringBuilder.append("negated", this.negated);
		toStringBuilder.append("triggerEdge", this.triggerEdge);
		return toStringBuilder.toString();
	}
}
