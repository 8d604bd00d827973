package de.seldelia.infoman.gps.geofencing;

import java.io.Serializable;

/**
 * Area Points class specifies the latitudes and longitudes of an area with
 * available number of points and next points. This class has all the details
 * like area,latitude,longitude,number of points.
 * 
 */
public class AreaPoints implements Serializable,Cloneable {
	
	/**
	 * Constructor
	 */
	public AreaPoints() {
		super();
		// make the primary key
		this.primaryKey = new AreaPointsPK();
	}
	
	/**
	 * Constructor with parameters
	 */
	public AreaPoints(String area, int latMsec, int longMsec,
			int nextPoint, int point) {
		super();
		// make the primary key
		this.primaryKey = new AreaPointsPK(this.getArea(),this.getPoint());
		// initialize attributes
		setArea(area);
		setLatMsec(latMsec);
		setLongMsec(longMsec);
		setNextPoint(nextPoint);
		setPoint(point);
	}
	
	/**
	 * Constructor that makes a copy of otherValue
	 */
	public AreaPoints(AreaPoints otherValue) {
		super();
		
		this.area = otherValue.area;
		this.areaHasBeenSet = true;
		
		this.latMsec = otherValue.latMsec;
		this.latMsecHasBeenSet = true;
		
		this.longMsec = otherValue.longMsec;
		this.longMsecHasBeenSet = true;
		
		this.nextPoint = otherValue.nextPoint;
		this.nextPointHasBeenSet = true;
		
		this.point = otherValue.point;
		this.pointHasBeenSet = true;
		
		
		// make the primary key
		this.primaryKey = new AreaPointsPK(this.getArea(),this.getPoint());
	}
	
	/**
	 * Returns if the attribute area has been set by a call to setArea
	 * @return boolean true if the attribute has been set
	 */
	public boolean areaHasBeenSet() {
		return areaHasBeenSet;
	}
	
	/**
	 * Returns a shallow copy of the current value object
	 * @return Object - copy of AreaPoints
	 */
	public Object clone() throws CloneNotSupportedException {
		AreaPoints other = (AreaPoints) super.clone();
		return other;
	}
	
	/**
	 * Returns if this value object equals to the other object
	 */
	public boolean equals(Object other) {
		if (!(other instanceof AreaPoints)) {
			return false;
		}
		return equals((AreaPoints) other);
	}
	
	/**
	 * Returns if this value object equals to the other value object
	 */
	public boolean equals(AreaPoints that) {
		if (this == that) {
			return true;
		}
		if (null == that) {
			return false;
		}
		
		if (this.area != that.area) {
			if (this.area == null || that.area == null) {
				return false;
			}
			if (!this.area.equals(that.area)) {
				return false;
			}
		}
		if (this.latMsec != that.latMsec) {
			return false;
		}
		if (this.longMsec != that.longMsec) {
			return false;
		}
		if (this.nextPoint != that.nextPoint) {
			return false;
		}
		if (this.point != that.point) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Get the area attribute.
	 * @return String with attribute value.
	 */
	public String getArea() {
		return this.area;
	}
	
	/**
	 * Get the latMsec attribute.
	 * @return int with attribute value.
	 */
	public int getLatMsec() {
		return this.latMsec;
	}
	
	/**
	 * Get the longMsec attribute.
	 * @return int with attribute value.
	 */
	public int getLongMsec() {
		return this.longMsec;
	}
	
	/**
	 * Get the nextPoint attribute.
	 * @return int with attribute value.
	 */
	public int getNextPoint() {
		return this.nextPoint;
	}
	
	/**
	 * Get the point attribute.
	 * @return int with attribute value.
	 */
	public int getPoint() {
		return this.point;
	}
	
	public AreaPointsPK getPrimaryKey() {
		return primaryKey;
	}
	
	/**
	 * Returns the value object's hash code
	 */
	public int hashCode() {
		int result = 17;
		result = (37 * result) + ((this.area != null) ? this.area.hashCode() : 0);
		result = (37 * result) + (int) (this.latMsec);
		result = (37 * result) + (int) (this.longMsec);
		result = (37 * result) + (int) (this.nextPoint);
		result = (37 * result) + (int) (this.point);
		return result;
	}
	
	/**
	 * Returns if the attribute latMsec has been set by a call to setLatMsec
	 * @return boolean true if the attribute has been set
	 */
	public boolean latMsecHasBeenSet() {
		return latMsecHasBeenSet;
	}
	
	/**
	 * Returns if the attribute longMsec has been set by a call to setLongMsec
	 * @return boolean true if the attribute has been set
	 */
	public boolean longMsecHasBeenSet() {
		return longMsecHasBeenSet;
	}
	
	/**
	 * Returns if the attribute nextPoint has been set by a call to setNextPoint
	 * @return boolean true if the attribute has been set
	 */
	public boolean nextPointHasBeenSet() {
		return nextPointHasBeenSet;
	}
	
	/**
	 * Returns if the attribute point has been set by a call to setPoint
	 * @return boolean true if the attribute has been set
	 */
	public boolean pointHasBeenSet() {
		return pointHasBeenSet;
	}
	
	/**
	 * Set the area attribute.
	 * @param area value to set.
	 */
	public void setArea(String area) {
		this.area = area;
		this.areaHasBeenSet = true;
		
		if (this.primaryKey != null) {
	        this.primaryKey.setArea(area);
	    }
	}
	
	/**
	 * Set the latMsec attribute.
	 * @param latMsec value to set.
	 */
	public void setLatMsec(int latMsec) {
		this.latMsec = latMsec;
		this.latMsecHasBeenSet = true;
	}
	
	/**
	 * Set the longMsec attribute.
	 * @param longMsec value to set.
	 */
	public void setLongMsec(int longMsec) {
		this.longMsec = longMsec;
		this.longMsecHasBeenSet = true;
	}
	
	/**
	 * Set the nextPoint attribute.
	 * @param nextPoint value to set.
	 */
	public void setNextPoint(int nextPoint) {
		this.nextPoint = nextPoint;
		this.nextPointHasBeenSet = true;
	}
	
	/**
	 * Set the point attribute.
	 * @param point value to set.
	 */
	public void setPoint(int point) {
		this.point = point;
		this.pointHasBeenSet = true;
		
		if (this.primaryKey != null) {
	        this.primaryKey.setPoint(point);
	    }
	}
	
	public void setPrimaryKey(AreaPointsPK primaryKey) {
		this.primaryKey = primaryKey;
		setArea(primaryKey.area);
		setPoint(primaryKey.point);
	}
	
	/**
	 * Get a string representation of the value.
	 * @return String string representation of the value.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer("{");
		str.append("area=" + getArea() + " " +
				"latMsec=" + getLatMsec() + " " +
				"longMsec=" + getLongMsec() + " " +
				"nextPoint=" + getNextPoint() + " " +
				"point=" + getPoint());
		str.append('}');
		return(str.toString());
	}
	
	/**
	 * Returns if the value object has its identity set (area and point).
	 * @return boolean
	 */
	protected boolean hasIdentity() {
		boolean ret = true;

		ret = ret && this.areaHasBeenSet;
		ret = ret && this.pointHasBeenSet;

		return ret;
	}
	    
	/**
	 * Area the area tag all the latitude & longitude points belong to.
	 */
	private String area;
	
	/**
	 * Flag that indicates if the attribute has been set
	 */
	private boolean areaHasBeenSet = false;
	
	/**
	 * <code>latMsec</code> - this value maps to the latitude values of the point in an area.
	 */
	private int latMsec;
	
	/**
	 * Flag that indicates if the attribute has been set
	 */
	private boolean latMsecHasBeenSet = false;
	
	/**
	 * <code>longMsec</code> - this value maps to the longitude value of the point in a area.
	 */
	private int longMsec;
	
	/**
	 * Flag that indicates if the attribute has been set
	 */
	private boolean longMsecHasBeenSet = false;
	
	/**
	 * <code>nextPoint</code> - holds the next point in an area.
	 */
	private int nextPoint;
	
	/**
	 * Flag that indicates if the attribute has been set
	 */
	private boolean nextPointHasBeenSet = false;
	
	/**
	 * <code>point</code> - number of this point in the area.
	 */
	private int point;
	
	/**
	 * Flag that indicates if the attribute has been set
	 */
	private boolean pointHasBeenSet = false;
	
	/**
	 * Primary key of this area point (area and point)
	 */
	private AreaPointsPK primaryKey;
	
	private boolean priorityHasBeenSet = false;
	
}
