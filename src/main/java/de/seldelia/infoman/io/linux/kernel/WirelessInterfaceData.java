/*
 * Holds one wireless device's readings as a mutable value object: a status string, three quality
 * numbers, five discarded-packet counters and a missed-beacon count, all tied to a device name
 * fixed at construction. Callers fill it through the setters. equals, hashCode and toString each
 * cover the same eleven fields through the commons-lang builders, so two instances with identical
 * readings compare equal and hash alike.
 */
package de.seldelia.infoman.io.linux.kernel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class WirelessInterfaceData {
	/**
	 * Set only by the constructor and has no setter, so it cannot change after creation; it still
	 * takes part in equals and hashCode.
	 */
	private String deviceName;
	/**
	 * May stay null until setStatus is called; the builders treat two null statuses as equal and
	 * hash null to a fixed value.
	 */
	private String status;
	/**
	 * The three quality values and the counters below default to 0 until their setters run, so an
	 * unfilled instance equals another unfilled one with the same name.
	 */
	private int linkQuality;
	private int levelQuality;
	private int noiseQuality;
	private int nwidDiscardedPackets;
	private int cryptDiscardedPackets;
	private int fragDiscardedPackets;
	private int retryDiscardedPackets;
	private int miscDiscardedPackets;
	private int missedBeacon;
	
	public WirelessInterfaceData(String deviceName) {
		// The name is stored as given; a null name is not rejected and compares equal to another
		// null name.
		this.deviceName = deviceName;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// The instanceof test also returns false for null, so the cast below never sees null or a
		// foreign type.
		if (! (obj instanceof WirelessInterfaceData)) return false;
		if (this == obj) return true;
		WirelessInterfaceData that = (WirelessInterfaceData)obj;
		// EqualsBuilder compares the ints with == and the Strings null-safely with equals, and
		// skips further comparisons once one pair differs.
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.cryptDiscardedPackets, that.cryptDiscardedPackets);
		eqBuilder.append(this.deviceName, that.deviceName);
		eqBuilder.append(this.fragDiscardedPackets, that.fragDiscardedPackets);
		eqBuilder.append(this.levelQuality, that.levelQuality);
		eqBuilder.append(this.linkQuality, that.linkQuality);
		eqBuilder.append(this.miscDiscardedPackets, that.miscDiscardedPackets);
		eqBuilder.append(this.missedBeacon, that.missedBeacon);
		eqBuilder.append(this.noiseQuality, that.noiseQuality);
		eqBuilder.append(this.nwidDiscardedPackets, that.nwidDiscardedPackets);
		eqBuilder.append(this.retryDiscardedPackets, that.retryDiscardedPackets);
		eqBuilder.append(this.status, that.status);
		return eqBuilder.isEquals();
	}

	
	/**
	 * @return the cryptDiscardedPackets
	 */
	public int getCryptDiscardedPackets() {
		return cryptDiscardedPackets;
	}

	
	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		// Returns the name given to the constructor, possibly null.
		return deviceName;
	}


	
	/**
	 * @return the fragDiscardedPackets
	 */
	public int getFragDiscardedPackets() {
		return fragDiscardedPackets;
	}


	
	/**
	 * @return the levelQuality
	 */
	public int getLevelQuality() {
		return levelQuality;
	}


	
	/**
	 * @return the linkQuality
	 */
	public int getLinkQuality() {
		return linkQuality;
	}


	
	/**
	 * @return the miscDiscardedPackets
	 */
	public int getMiscDiscardedPackets() {
		return miscDiscardedPackets;
	}


	
	/**
	 * @return the missedBeacon
	 */
	public int getMissedBeacon() {
		return missedBeacon;
	}


	
	/**
	 * @return the noiseQuality
	 */
	public int getNoiseQuality() {
		return noiseQuality;
	}


	
	/**
	 * @return the nwidDiscardedPackets
	 */
	public int getNwidDiscardedPackets() {
		return nwidDiscardedPackets;
	}


	
	/**
	 * @return the retryDiscardedPackets
	 */
	public int getRetryDiscardedPackets() {
		return retryDiscardedPackets;
	}


	
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Appends exactly the fields equals compares, so equal instances give equal hash codes;
		// since every setter changes a hashed field, an instance must not be modified while it is
		// a key in a hash-based collection.
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.cryptDiscardedPackets);
		hc.append(this.deviceName);
		hc.append(this.fragDiscardedPackets);
		hc.append(this.levelQuality);
		hc.append(this.linkQuality);
		hc.append(this.miscDiscardedPackets);
		hc.append(this.missedBeacon);
		hc.append(this.noiseQuality);
		hc.append(this.nwidDiscardedPackets);
		hc.append(this.retryDiscardedPackets);
		hc.append(this.status);
		return hc.toHashCode();
	}


	
	/**
	 * @param cryptDiscardedPackets the cryptDiscardedPackets to set
	 */
	public void setCryptDiscardedPackets(int cryptDiscardedPackets) {
		// Setters accept any int, including negatives; no range is checked.
		this.cryptDiscardedPackets = cryptDiscardedPackets;
	}


	
	/**
	 * @param fragDiscardedPackets the fragDiscardedPackets to set
	 */
	public void setFragDiscardedPackets(int fragDiscardedPackets) {
		this.fragDiscardedPackets = fragDiscardedPackets;
	}


	
	/**
	 * @param levelQuality the levelQuality to set
	 */
	public void setLevelQuality(int levelQuality) {
		this.levelQuality = levelQuality;
	}


	
	/**
	 * @param linkQuality the linkQuality to set
	 */
	public void setLinkQuality(int linkQuality) {
		this.linkQuality = linkQuality;
	}


	
	/**
	 * @param miscDiscardedPackets the miscDiscardedPackets to set
	 */
	public void setMiscDiscardedPackets(int miscDiscardedPackets) {
		this.miscDiscardedPackets = miscDiscardedPackets;
	}


	
	/**
	 * @param missedBeacon the missedBeacon to set
	 */
	public void setMissedBeacon(int missedBeacon) {
		this.missedBeacon = missedBeacon;
	}


	
	/**
	 * @param noiseQuality the noiseQuality to set
	 */
	public void setNoiseQuality(int noiseQuality) {
		this.noiseQuality = noiseQuality;
	}


	
	/**
	 * @param nwidDiscardedPackets the nwidDiscardedPackets to set
	 */
	public void setNwidDiscardedPackets(int nwidDiscardedPackets) {
		this.nwidDiscardedPackets = nwidDiscardedPackets;
	}


	
	/**
	 * @param retryDiscardedPackets the retryDiscardedPackets to set
	 */
	public void setRetryDiscardedPackets(int retryDiscardedPackets) {
		this.retryDiscardedPackets = retryDiscardedPackets;
	}


	
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The default style prints the class name and identity hash, followed by name=value pairs
		// in the order appended below.
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("cryptDiscardedPackets", this.cryptDiscardedPackets);
		toStringBuilder.append("deviceName", this.deviceName);
		toStringBuilder.append("fragDiscardedPackets", this.fragDiscardedPackets);
		toStringBuilder.append("levelQuality", this.levelQuality);
		toStringBuilder.append("linkQuality", this.linkQuality);
		toStringBuilder.append("miscDiscardedPackets", this.miscDiscardedPackets);
		toStringBuilder.append("missedBeacon", this.missedBeacon);
		toStringBuilder.append("noiseQuality", this.noiseQuality);
		toStringBuilder.append("nwidDiscardedPackets", this.nwidDiscardedPackets);
		toStringBuilder.append("retryDiscardedPackets", this.retryDiscardedPackets);
		toStringBuilder.append("status", this.status);
		return toStringBuilder.toString();
	}
	
}
