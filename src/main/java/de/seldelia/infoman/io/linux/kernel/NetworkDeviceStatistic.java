package de.seldelia.infoman.io.linux.kernel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 
 * Holds the network statistic for network device.
 * <p>
 * 
 */
public class NetworkDeviceStatistic {
	private String deviceName;
	private long receivedBytes;
	private int receivedCompressed;
	private int receivedDrop;
	private int receivedErros;
	private int receivedFifo;
	private int receivedFrames;
	private int receivedMulticast;
	private int receivedPackets;
	private long transmitBytes;
	private int transmitCarrier;
	private int transmitColls;
	private int transmitCompressed;
	private int transmitDrop;
	private int transmitErros;
	private int transmitFifo;
	private int transmitPackets;

	/**
	 * Constructor.
	 * 
	 * @param device
	 *            device name
	 */
	public NetworkDeviceStatistic(String device) {
		this.deviceName = device;
	}

	/**
	 * Adding explicit bytes for received bytes.
	 * 
	 * @param value
	 *            additional received bytes
	 */
	public void addReceivedBytes(long value) {
		receivedBytes += value;
	}

	/**
	 * Adding explicit bytes for received compressed.
	 * 
	 * @param value
	 *            additional value for received compressed
	 */
	public void addReceivedCompressed(int value) {
		receivedCompressed += value;
	}

	/**
	 * Adding explicit bytes for received drop.
	 * 
	 * @param value
	 *            additional value for received drop
	 */
	public void addReceivedDrop(int value) {
		receivedDrop += value;
	}

	/**
	 * Adding value for differencing of received errors.
	 * 
	 * @param value
	 *            additional value for received errors
	 */
	public void addReceivedErros(int value) {
		receivedErros += value;
	}

	/**
	 * Adding value for differencing of received fifo.
	 * 
	 * @param value
	 *            additional value for received fifo
	 */
	public void addReceivedFifo(int value) {
		receivedFifo += value;
	}

	/**
	 * Adding value for differencing of received frames.
	 * 
	 * @param value
	 *            additional value for received frames
	 */
	public void addReceivedFrames(int value) {
		receivedFrames += value;
	}

	/**
	 * Adding value for differencing of received multicast.
	 * 
	 * @param value
	 *            additional value for received multicast
	 */
	public void addReceivedMulticast(int value) {
		receivedMulticast += value;
	}

	/**
	 * Adding explicit bytes for received packets.
	 * 
	 * @param value
	 *            additional received packets
	 */
	public void addReceivedPackets(int value) {
		receivedPackets += value;
	}

	/**
	 * Adding explicit bytes for transmitted bytes.
	 * 
	 * @param value
	 *            additional transmitted bytes
	 */
	public void addTransmitBytes(long value) {
		transmitBytes += value;
	}

	/**
	 * Adding explicit bytes for transmit carrier.
	 * 
	 * @param value
	 *            additional transmitted carrier
	 */
	public void addTransmitCarrier(int value) {
		transmitCarrier += value;
	}

	/**
	 * Adding explicit bytes for transmit colls.
	 * 
	 * @param value
	 *            additional transmitted colls
	 */
	public void addTransmitColls(int value) {
		transmitColls += value;
	}

	/**
	 * Adding explicit bytes for transmit compressed.
	 * 
	 * @param value
	 *            additional transmited compressed value
	 */
	public void addTransmitCompressed(int value) {
		transmitCompressed += value;
	}

	/**
	 * Adding explicit bytes for transmit drop.
	 * 
	 * @param value
	 *            additional transmitted drop
	 */
	public void addTransmitDrop(int value) {
		transmitDrop += value;
	}

	/**
	 * Adding value for differencing of transmit errors.
	 * 
	 * @param value
	 *            additional value for transmit errors
	 */
	public void addTransmitErros(int value) {
		transmitErros += value;
	}

	/**
	 * Adding value for differencing of transmit fifo.
	 * 
	 * @param value
	 *            additional value for transmit fifo
	 */
	public void addTransmitFifo(int value) {
		transmitFifo += value;
	}

	/**
	 * Adding explicit bytes for transmit packets.
	 * 
	 * @param value
	 *            additional transmitted packets
	 */
	public void addTransmitPackets(int value) {
		transmitPackets += value;
	}

	/**
	 * Default equals.
	 * 
	 * @param obj
	 *            Object, which could be equal to this NetworkDeviceStatistic
	 * @return <code>true</code> if this objects are equal and
	 *         <code>false</code> if not
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof NetworkDeviceStatistic)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		NetworkDeviceStatistic that = (NetworkDeviceStatistic) obj;

		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(deviceName, that.deviceName);
		eqBuilder.append(receivedBytes, that.receivedBytes);
		eqBuilder.append(receivedCompressed, that.receivedCompressed);
		eqBuilder.append(receivedDrop, that.receivedDrop);
		eqBuilder.append(receivedErros, that.receivedErros);
		eqBuilder.append(receivedFifo, that.receivedFifo);
		eqBuilder.append(receivedFrames, that.receivedFrames);
		eqBuilder.append(receivedMulticast, that.receivedMulticast);
		eqBuilder.append(receivedPackets, that.receivedPackets);
		eqBuilder.append(transmitBytes, that.transmitBytes);
		eqBuilder.append(transmitCarrier, that.transmitCarrier);
		eqBuilder.append(transmitColls, that.transmitColls);
		eqBuilder.append(transmitCompressed, that.transmitCompressed);
		eqBuilder.append(transmitDrop, that.transmitDrop);
		eqBuilder.append(transmitErros, that.transmitErros);
		eqBuilder.append(transmitFifo, that.transmitFifo);
		eqBuilder.append(transmitPackets, that.transmitPackets);

		return eqBuilder.isEquals();
	}

	/**
	 * Getter for device name.
	 * 
	 * @return device name
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Getter for received bytes over this device (stands for 8 bits at SI
	 * systems) since system boot.
	 * 
	 * @return received bytes over this device since system boot
	 */
	public long getReceivedBytes() {
		return receivedBytes;
	}

	/**
	 * Getter for received compressed packets over this device since system
	 * boot.
	 * 
	 * @return received compressed packets over this device since system boot
	 */
	public int getReceivedCompressed() {
		return receivedCompressed;
	}

	/**
	 * Getter for the number of dropped packets at received in this device.
	 * 
	 * @return the number of dropped packets at received in this device
	 */
	public int getReceivedDrop() {
		return receivedDrop;
	}

	/**
	 * Getter for the number of errors at received in this device.
	 * 
	 * @return the number of errors at received in this device
	 */
	public int getReceivedErrors() {
		return receivedErros;
	}

	/**
	 * Getter for received fifo.
	 * 
	 * @return received fifo
	 */
	public int getReceivedFifo() {
		return receivedFifo;
	}

	/**
	 * Getter for received frames over this device (stands for
	 * protocol-specified data) since system boot.
	 * 
	 * @return received frames over this device since system boot
	 */
	public int getReceivedFrames() {
		return receivedFrames;
	}

	/**
	 * Getter for received received multicast over this device (stands for data,
	 * which is multicasted to this device) since system boot.
	 * 
	 * @return received multicast over this device since system boot
	 */
	public int getReceivedMulticast() {
		return receivedMulticast;
	}

	/**
	 * Getter for received packets over this device (stands for snippets of
	 * data) since system boot.
	 * 
	 * @return received packets over this device through system boot
	 */
	public int getReceivedPackets() {
		return receivedPackets;
	}

	/**
	 * Getter for transmitted bytes over this device (stands for 8 bits at SI
	 * systems) since system boot.
	 * 
	 * @return transmitted bytes over this device since system boot
	 */
	public long getTransmitBytes() {
		return transmitBytes;
	}

	/**
	 * Getter for transmit carrier.
	 * 
	 * @return transmit carrier
	 */
	public int getTransmitCarrier() {
		return transmitCarrier;
	}

	/**
	 * Getter for transmit collisions.
	 * 
	 * @return transmit collisions
	 */
	public int getTransmitColls() {
		return transmitColls;
	}

	/**
	 * Getter for transmitted compressed packets over this device (stands for
	 * information, which was transmited compressed) since system boot.
	 * 
	 * @return transmitted compressed packets over this device since system boot
	 */
	public int getTransmitCompressed() {
		return transmitCompressed;
	}

	/**
	 * Getter for the number of dropped packets at transmitted in this device.
	 * 
	 * @return the number of dropped packets at transmitted in this device
	 */
	public int getTransmitDrop() {
		return transmitDrop;
	}

	/**
	 * Getter for the number of errors at transmitted in this device.
	 * 
	 * @return the number of errors at transmitted in this device
	 */
	public int getTransmitErrors() {
		return transmitErros;
	}

	/**
	 * Getter for transmitting fifo.
	 * 
	 * @return transmitting fifo
	 */
	public int getTransmitFifo() {
		return transmitFifo;
	}

	/**
	 * Getter for transmitted packets on this device since system boot.
	 * 
	 * @return transmitted packets on this device since system boot
	 */
	public int getTransmitPackets() {
		return transmitPackets;
	}

	/**
	 * HashCode generator for this NetworkDeviceStatistic.
	 * <p>
	 * Uses all fields for hash code.
	 * 
	 * @return hash code for this NetworkDeviceStatistic
	 */
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(deviceName);
		hc.append(receivedBytes);
		hc.append(receivedCompressed);
		hc.append(receivedDrop);
		hc.append(receivedErros);
		hc.append(receivedFifo);
		hc.append(receivedFrames);
		hc.append(receivedMulticast);
		hc.append(receivedPackets);
		hc.append(transmitBytes);
		hc.append(transmitCarrier);
		hc.append(transmitColls);
		hc.append(transmitCompressed);
		hc.append(transmitDrop);
		hc.append(transmitErros);
		hc.append(transmitFifo);
		hc.append(transmitPackets);
		return hc.toHashCode();
	}

	/**
	 * Resets all counters back. Device name will be not changed.
	 */
	public void reset() {
		receivedBytes = 0;
		receivedCompressed = 0;
		receivedDrop = 0;
		receivedErros = 0;
		receivedFifo = 0;
		receivedFrames = 0;
		receivedMulticast = 0;
		receivedPackets = 0;
		transmitBytes = 0;
		transmitCarrier = 0;
		transmitColls = 0;
		transmitCompressed = 0;
		transmitDrop = 0;
		transmitErros = 0;
		transmitFifo = 0;
		transmitPackets = 0;
	}

	/**
	 * Setter for received bytes.
	 * 
	 * @param bytes
	 *            received bytes
	 */
	public void setReceivedBytes(long bytes) {
		this.receivedBytes = bytes;
	}

	/**
	 * Setter for received compressed bytes.
	 * 
	 * @param value
	 *            compressed bytes.
	 */
	public void setReceivedCompressed(int value) {
		this.receivedCompressed = value;
	}

	/**
	 * Setter for the number of dropped packets at received in this device.
	 * 
	 * @param value
	 *            the number of dropped packets at received in this device
	 */
	public void setReceivedDrop(int value) {
		this.receivedDrop = value;
	}

	/**
	 * Setter for the number of error packets at received in this device.
	 * 
	 * @param value
	 *            the number of error packets at received in this device
	 */
	public void setReceivedErrors(int value) {
		this.receivedErros = value;
	}

	/**
	 * Setter for received fifo.
	 * 
	 * @param value
	 *            received fifo
	 */
	public void setReceivedFifo(int value) {
		this.receivedFifo = value;
	}

	/**
	 * Setter for received frames over this device (stands for
	 * protocol-specified data) through system boot.
	 * 
	 * @param value
	 *            received frames over this device through system boot
	 */
	public void setReceivedFrames(int value) {
		this.receivedFrames = value;
	}

	/**
	 * Setter for received multicast packets.
	 * 
	 * @param value
	 *            received multicast packets
	 */
	public void setReceivedMulticast(int value) {
		this.receivedMulticast = value;
	}

	/**
	 * Setter for received packets.
	 * 
	 * @param value
	 *            received packets
	 */
	public void setReceivedPackets(int value) {
		this.receivedPackets = value;
	}

	/**
	 * Setter for transmitted bytes.
	 * 
	 * @param bytes
	 *            transmitted bytes
	 */
	public void setTransmitBytes(long bytes) {
		this.transmitBytes = bytes;
	}

	/**
	 * Setter for transmit carrier.
	 * 
	 * @param value
	 *            transmit carrier
	 */
	public void setTransmitCarrier(int value) {
		this.transmitCarrier = value;
	}

	/**
	 * Setter for transmit collisons (this normally informs about other network
	 * participants).
	 * 
	 * @param value
	 *            transmitted collisions
	 */
	public void setTransmitColls(int value) {
		this.transmitColls = value;
	}

	/**
	 * Setter for transmitted compressed packets.
	 * 
	 * @param value
	 *            transmitted compressed packets
	 */
	public void setTransmitCompressed(int value) {
		this.transmitCompressed = value;
	}

	/**
	 * Setter for the number of dropped packets at transmitted in this device.
	 * 
	 * @param value
	 *            the number of dropped packets at transmitted in this device
	 */
	public void setTransmitDrop(int value) {
		this.transmitDrop = value;
	}

	/**
	 * Setter for the number of error packets at transmitted in this device.
	 * 
	 * @param value
	 *            the number of error packets at transmitted in this device
	 */
	public void setTransmitErrors(int value) {
		this.transmitErros = value;
	}

	/**
	 * Setter for transmit fifo.
	 * 
	 * @param value
	 *            transmit fifo
	 */
	public void setTransmitFifo(int value) {
		this.transmitFifo = value;
	}

	/**
	 * Setter for transmitted packets on this device through system boot.
	 * 
	 * @param value
	 *            transmitted packets on this device through system boot
	 */
	public void setTransmitPackets(int value) {
		this.transmitPackets = value;
	}

	/**
	 * Placing this instance string representation.
	 * 
	 * @return String representation of NetworkDeviceStatistic
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(deviceName).append(":");
		buffer.append("RX:").append(receivedBytes);
		buffer.append(" RXcomp:").append(receivedCompressed);
		buffer.append(" RXDrop:").append(receivedDrop);
		buffer.append(" RXErros:").append(receivedErros);
		buffer.append(" RXFifo:").append(receivedFifo);
		buffer.append(" RXFrames:").append(receivedFrames);
		buffer.append(" RXMulticast:").append(receivedMulticast);
		buffer.append(" RXPackets:").append(receivedPackets);
		buffer.append(" TX:").append(transmitBytes);
		buffer.append(" TXCarrier:").append(transmitCarrier);
		buffer.append(" TXColls:").append(transmitColls);
		buffer.append(" TXCompressed:").append(transmitCompressed);
		buffer.append(" TXDrop:").append(transmitDrop);
		buffer.append(" TXErros:").append(transmitErros);
		buffer.append(" TXFifo:").append(transmitFifo);
		buffer.append(" TXPackets:").append(transmitPackets);
		return buffer.toString();
	}
}
