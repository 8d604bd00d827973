/*
 * Holds a GGA fix's antenna altitude, satellite count and HDOP on top of the position data kept by
 * the superclass. Equality first demands the exact same runtime class, then defers to the
 * superclass, while the hash is built from getRecord() alone.
 */
package de.seldelia.infoman.gps.records;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class GGA extends AbstractPositionRecord {
    	private double antennaAltitude;
    	private int antennaAltitudeIntegerPart, antennaAltitudeDecimalPart;
    	private int numberOfSatellites;
	private float hdop;
	
	public boolean equals(Object obj) {
		// Compares class names, so a subclass of GGA never equals a GGA. The Class object is
		// looked up once and cached in ggaClass. A null argument throws NullPointerException here.
		if (!(obj.getClass().getName().equals((ggaClass == null ? (ggaClass = classForName("de.seldelia.infoman.gps.records.GGA")) : ggaClass).getName()))) {
			return(false);
		}
		if (this == obj) {
			return(true);
		}
		return(super.equals(obj));
	}
	public double getAntennaAltitude() { 
		return(this.antennaAltitude); 
	}	
	public float getHDOP() { return(this.hdop); }
	public int getNumberOfSatellites() { return(this.numberOfSatellites); }

	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder(95, 159);
		hq.append(this.getRecord());
		return(hq.toHashCode());
	}

	protected void setAntennaAltitude(double antennaAltitude) { this.antennaAltitude = antennaAltitude; }
	protected void setHDOP(float hdop) { this.hdop = hdop; }
	protected void setNumberOfSatellites(int numberOfSatellites) { this.numberOfSatellites = numberOfSatellites;; }

	public static native void initNativeIDs();
	
	static Class ggaClass;
	/**
	 * Rethrows the checked ClassNotFoundException as an unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	static Class classForName(String className) { 
		try { 
			return Class.forName(className); 
		} catch (ClassNotFoundException e) { 
			throw new NoClassDefFoundError(e.getMessage());
		} 
	} 
}
