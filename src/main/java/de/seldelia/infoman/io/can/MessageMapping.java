/*
 * Describes how a CAN message with a given id maps to a blackboard item, through a byte mask, a
 * negation flag and either a formatter or a type. Equality and hashing use all six fields through
 * the commons-lang builders, so instances can serve as set members or map keys. The text form
 * shows the formatter when one is set and the type otherwise.
 */
package de.seldelia.infoman.io.can;

import de.seldelia.util.io.ByteUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class MessageMapping {
	private BlackboardFormatter format;
	private Class type;

	private String item;
	private byte[] mask;
	private boolean negated;

	private int id;

	public boolean equals(Object obj) {
		// The exact class name is compared, so a subclass instance is never equal even when its
		// fields match.
		if (!obj.getClass().getName().equals(MessageMapping.class.getName())) {
			return false;
		}

		if (this == obj) return true;
		MessageMapping that = (MessageMapping) obj;

		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(id, that.id);
		eqBuilder.append(item, that.item);
		eqBuilder.append(type, that.type);
		// EqualsBuilder compares arrays element by element, so separately created masks with the
		// same bytes count as equal.
		eqBuilder.append(mask, that.mask);
		eqBuilder.append(format, that.format);
		eqBuilder.append(negated, that.negated);

		return eqBuilder.isEquals();
	}

	public BlackboardFormatter getFormat() {
		return format;
	}

	public int getId() {
		return id;
	}

	public String getItem() {
		return item;
	}

	public byte[] getMask() {
		return mask;
	}

	public boolean getNegated() {
		return negated;
	}

	public Class getType() {
		return type;
	}

	/**
	 * Hashes the same six fields as equals, including the mask by content, so equal mappings get
	 * equal hash codes.
	 */
	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder();

		hq.append(id);
		hq.append(item);
		hq.append(type);
		hq.append(mask);
		hq.append(format);
		hq.append(negated);

		return hq.toHashCode();
	}

	public void setFormat(BlackboardFormatter format) {
		this.format = format;
	}

	/**
	 * sets the CAN bus id of the mapped message.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setItem(java.lang.String item) {
		this.item = item;
	}

	/**
	 * used to mask signal value. Allows incomplete mapping value.
	 * @param mask
	 */
	public void setMask(byte[] mask) {
		// The array is stored as given, so later changes to the caller's array change this
		// mapping's equality and hash code.
		this.mask = mask;
	}

	/**
	 * apply negated of modifed mask to signal value.
	 *
	 * @param value
	 */
	public void setNegated(boolean value) {
		negated = value;
	}

	public void setType(java.lang.Class type) {
		this.type = type;
	}

	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("id", id);
		toStringBuilder.append("item", item);
		toStringBuilder.append("mask", ByteUtils.toString(mask));
		toStringBuilder.append("negated", Boolean.toString(negated));

		// Type is left out of the text whenever a formatter is set, although equals still compares
		// it.
		if (format != null) {
			toStringBuilder.append("format", format);
		} else {
			toStringBuilder.append("type", type);
		}

		return toStringBuilder.toString();
	}
}
