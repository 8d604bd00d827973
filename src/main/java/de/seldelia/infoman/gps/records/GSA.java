package de.seldelia.infoman.gps.records;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This represent one GPGSA sentence
 * 
 * "$GPGSA,A,1,29,16,24,26,08,10,,,,,,,10.9,4.4,10.0*08"
 * 
 * Selection mode, e.g. A = automatic
 * 
 * 1 = NOT available, 2 = 2D, 3 = 3D
 * 
 * PRNs of the used satellites (up to 12 channels)
 * 
 * 10.9	PDOP (dilution of precision)
 * 4.4	Horizontal dilution of precision (HDOP)
 * 10.0	Vertical dilution of precision (VDOP)
 *
 */
public class GSA extends BaseNMEARecord {

	/**
	 * Selection mode, e.g. A = automatic
	 */
	private char selectionMode;
	
	/**
	 * Mode: 1 = NOT available, 2 = 2D, 3 = 3D
	 */
	private char mode;
	
	/**
	 * Used satellites
	 */
	private int[] usedSatellites;
	
	/**
	 * PDOP (dilution of precision)
	 */
	private float pdop;
	
	/**
	 * Horizontal dilution of precision (HDOP)
	 */
	private float hdop;
	
	/**
	 * Vertical dilution of precision (VDOP)
	 */
	private float vdop;

	public static native void initNativeIDs();

	@Override
	public boolean equals(Object arg0) {
		if (arg0 != null && arg0.getClass().getName().equals(GSA.class.getName())) {
			if (this == arg0) {
				return true;
			} else {
				return super.equals(arg0);
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder();
		hq.append(this.getRecord());
		return hq.toHashCode();
	}

	/**
	 * @return the selectionMode
	 */
	public char getSelectionMode() {
		return selectionMode;
	}

	/**
	 * @param selectionMode the selectionMode to set
	 */
	public void setSelectionMode(char selectionMode) {
		this.selectionMode = selectionMode;
	}

	/**
	 * @return the mode
	 */
	public char getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(char mode) {
		this.mode = mode;
	}

	/**
	 * @return the usedSatellites
	 */
	public int[] getUsedSatellites() {
		return usedSatellites;
	}

	/**
	 * @param usedSatellites the usedSatellites to set
	 */
	public void setUsedSatellites(int[] usedSatellites) {
		this.usedSatellites = usedSatellites;
	}

	/**
	 * @return the pdop
	 */
	public float getPDOP() {
		return pdop;
	}

	/**
	 * @param pdop the pdop to set
	 */
	public void setPDOP(float pdop) {
		this.pdop = pdop;
	}

	/**
	 * @return the hdop
	 */
	public float getHDOP() {
		return hdop;
	}

	/**
	 * @param hdop the hdop to set
	 */
	public void setHDOP(float hdop) {
		this.hdop = hdop;
	}

	/**
	 * @return the vdop
	 */
	public float getVDOP() {
		return vdop;
	}

	/**
	 * @param vdop the vdop to set
	 */
	public void setVDOP(float vdop) {
		this.vdop = vdop;
	}
}
