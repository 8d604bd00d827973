/*
 * Serves as a serializable composite key of an area string and an integer point; equality and hash
 * code combine both fields, and a null area is allowed. The no-argument constructor leaves area
 * null and point 0 until the setters fill them.
 */
package de.seldelia.infoman.gps.geofencing;

import java.io.Serializable;

public class AreaPointsPK implements Serializable {
	public String area;
	public int point;
	
	public AreaPointsPK(String area, int point) {
		super();
		this.area = area;
		this.point = point;
	}
	
	public AreaPointsPK() {
		super();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AreaPointsPK)) {
			return false;
		}
		AreaPointsPK pk = (AreaPointsPK) obj;
		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else {
			// The areas must match (both null or String-equal) before the points are compared.
			if (this.area != null) {
				eq = eq && this.area.equals(pk.getArea());
			} else {
				eq = eq && (pk.getArea() == null);
			}
			eq = eq && (this.point == pk.point);
		}
		return eq;
	}
	
	/**
	 * @return the area
	 */
	public String getArea() {
        return this.area;
	}

	/**
	 * @return the point
	 */
	public int getPoint() {
		return this.point;
}
	
	public int hashCode() {
		int _hashCode = 0;
		if (this.area != null) {
			_hashCode += this.area.hashCode();
		}
		// Adding the point to the area hash can wrap in int arithmetic and lets different pairs
		// collide, so equals still decides key identity.
		_hashCode += this.point;
		return _hashCode;
	}

	/**
	 * @param area the area to set
	 */
	public void setArea(String area) {
	    this.area = area;
	}
	/**
	 * @param point the point to set
	 */
	public void setPoint(int point){
		this.point = point;
	}

	public String toString() {
		StringBuffer toStringValue = new StringBuffer("[");
		toStringValue.append('.').append(this.area).append('.');
		// Area "north" with point 3 renders as "[.north.3.]".
		toStringValue.append(this.point).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}
	
}
