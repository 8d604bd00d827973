package de.seldelia.util.lang;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 *  Reset operation is not alowed. 
 */
public final class NotResetableBoolean implements Serializable {

  private final boolean startValue;

  private boolean value;

  /**
   *  Constructor.
   *@param  startValue  start value of this not resetable boolean
   */
  public NotResetableBoolean(boolean startValue) {
    this.startValue = startValue;
    this.value = startValue;
  }

  /**
   *  Constructor.
   */
  public NotResetableBoolean() {
    this(false);
  }

  /**
   *  @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof NotResetableBoolean)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    NotResetableBoolean that = (NotResetableBoolean)obj;
    EqualsBuilder eqBuilder = new EqualsBuilder();
    eqBuilder.append(this.startValue, that.startValue);
    eqBuilder.append(this.value, that.value);
    return eqBuilder.isEquals();
  }


  /**
   *  @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    HashCodeBuilder hc = new HashCodeBuilder();
    hc.append(startValue);
    hc.append(value);
    return hc.toHashCode();
  }

  /**
   *  Accessor-Method
   *@return    Wert der Property value.
   */
  public boolean isValue() {
    return value;
  }


  /**
   *  Sets the value of the value property. If the value currently set is equals to 
   *  start value, the value property is set to <code>value</code>
   *@param  value  the new value of the property value.
   */
  public synchronized void setValue(boolean value) {
    if (this.value == startValue) {
      this.value = value;
    }
  }


  /**
   *  @see java.lang.Object#toString()
   */
  public String toString() {
    ToStringBuilder toStringBuilder = new ToStringBuilder(this);
    toStringBuilder.append("startValue", startValue);
    toStringBuilder.append("value", value);
    return toStringBuilder.toString();
  }

}
