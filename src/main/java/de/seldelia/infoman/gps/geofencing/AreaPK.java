/*
 * Serves as a serializable key that identifies an entry by a single area string; equality and hash
 * code depend only on that string, and a null area is allowed.
 */
package de.seldelia.infoman.gps.geofencing;

import java.io.Serializable;

public class AreaPK implements Serializable {
	public String area;

	public AreaPK(String area) {
		super();
		this.area = area;
	}

	public AreaPK() {
		super();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AreaPK)) {
			return false;
		}
		AreaPK pk = (AreaPK) obj;
		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else {
			// Two null areas count as equal, while a non-null area is compared with String.equals.
			if (this.area != null) {
				eq = eq && this.area.equals(pk.getArea());
			} else {
				eq = eq && (pk.getArea() == null);
			}
		}
		return eq;
	}
	
	/**
	 * @return the area
	 */
	public String getArea() {
	    return area;
	}

	@Override
	public int hashCode() {
		int _hashCode = 0;
		if (this.area != null) {
			_hashCode += this.area.hashCode();
		}
		return _hashCode;
	}

	/**
	 * @param area the area to set
	 */
	public void setArea(String area) {
	    this.area = area;
	}
	
	public String toString() {
		StringBuffer toStringValue = new StringBuffer("[");
		// An area of "north" renders as "[.north.]", and a null area renders as "[.null.]".
		toStringValue.append('.').append(this.area).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}
	
}
