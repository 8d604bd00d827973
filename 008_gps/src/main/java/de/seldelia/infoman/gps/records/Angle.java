/*
 * Holds an angle as one int counted in thousandths of an arc second and derives whole degrees,
 * minutes and fractional seconds from it. equals and hashCode depend only on that int. toString
 * gives decimal degrees, while toStringComponents formats degrees, minutes and seconds through a
 * shared MessageFormat.
 */
package de.seldelia.infoman.gps.records;

import java.io.Serializable;
import java.text.MessageFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Angle implements Serializable {
	/**
	 * In MessageFormat a doubled single quote prints one apostrophe, and seconds print with up to
	 * two decimals.
	 */
	private static final MessageFormat componentFormat = new MessageFormat("{0}\ufffd {1}'' {2,number,0.##}\"");
	private int radMilliseconds;
	
	public Angle() {
	}
	
	public Angle(int radMilliseconds) {
		this.radMilliseconds = radMilliseconds;
	}
	
	public boolean equals(Object obj) {
		// The instanceof test also returns false for null.
		if (!(obj instanceof Angle)) { 
			return false; 
		}
		if (this == obj) {
			return true;
		}
		Angle that = (Angle) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.radMilliseconds, that.radMilliseconds);
		return(eqBuilder.isEquals());
	}

	/**
	 * Integer division truncates toward zero, so 12345678 gives 3 degrees, and -12345678 gives -3.
	 */
	public int getDegree() { return(this.radMilliseconds / 3600 / 1000); }
	public float getDegreeAsFloat() {
		return ((float)this.radMilliseconds / 3600 / 1000); 
	}
	/**
	 * For 12345678, 12345678 / 1000 / 60 = 205 whole minutes, minus 3 * 60 gives 25.
	 */
	public int getMinute() { return((this.radMilliseconds / 1000 / 60) - (this.getDegree() * 60)); }
	public int getRadMilliseconds() { return(this.radMilliseconds); }
	public double getSeconds() { 
		// Floating-point division keeps the millisecond fraction: 12345.678 - 10800 - 1500 =
		// 45.678 for 12345678.
		return ((double)((this.radMilliseconds / 1000.0) - (this.getDegree() * 3600.0) - (double)(this.getMinute() * 60.0))); 
	}
	
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.radMilliseconds);
		return(hc.toHashCode());
	}
	
	public void setRadMilliseconds(int radMilliseconds) { this.radMilliseconds = radMilliseconds; }

	public String toString() {
		return(String.valueOf(this.getDegreeAsFloat()));
	}

	public String toStringComponents() {
		Object[] args = { 
				new Integer(this.getDegree()), 
				new Integer(this.getMinute()), 
				new Double(this.getSeconds()) 
				};
		return(componentFormat.format(args));
	}
}
