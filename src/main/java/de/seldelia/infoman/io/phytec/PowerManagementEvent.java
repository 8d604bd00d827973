package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.io.PowerMangementStatus;
import de.seldelia.infoman.io.phytec.pm.SerialPowerManagementIOAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Status of the power management coprocessor as reported by its status
 * message (code 100): time code, the two analog inputs, the two counters and
 * their frequencies, and the four ports P0 to P3.
 * <p>
 * The same object serves as current status and, cloned, as event sent to the
 * {@link PowerManagementListener}s. The fire mask tells which values caused
 * the event, the flanks tell which of them increased:
 * </p>
 * <ul>
 * <li>bit 0, 1: analog input 0, 1</li>
 * <li>bit 2, 3: counter 0, 1</li>
 * <li>bit 4, 5: frequency of counter 0, 1</li>
 * <li>bit 6 to 9: port P0 to P3</li>
 * </ul>
 */
public class PowerManagementEvent implements PowerMangementStatus, Cloneable {

	/**
	 * fireMask and flanks share this bit layout. Only bits 0 to 5 have a constant here, so the
	 * port bits 6 to 9 are read from the masks by callers.
	 */
	private static final int AD0_MASK = 1;

	private static final int AD1_MASK = 2;

	private static final int CNT0_MASK = 4;

	private static final int CNT1_MASK = 8;

	private static final int CNT0_FREQ_MASK = 16;

	private static final int CNT1_FREQ_MASK = 32;

	/**
	 * Time code of the coprocessor.
	 */
	private int time;

	/**
	 * Raw values of the analog inputs.
	 */
	private int[] ad = new int[2];

	/**
	 * Counter values.
	 */
	private int[] counter = new int[2];

	/**
	 * Counter frequencies.
	 */
	private int[] counterFreq = new int[2];

	/**
	 * Register values of the ports P0 to P3.
	 */
	private int[] port = new int[4];

	/**
	 * Per port: the firing pins that changed with the latest status.
	 */
	private int[] portChangeMask = new int[4];

	/**
	 * Values which caused this event (see class comment).
	 */
	private int fireMask;

	/**
	 * Values which increased (see class comment).
	 */
	private int flanks;

	/**
	 * Describes the pins of a port register value.
	 * 
	 * @param port
	 *            port number 0 to 3
	 * @param value
	 *            register value of the port
	 * @return the pins of the port as <code>name=state</code>, separated by
	 *         blanks; pins without an alias are named <code>Pport.pin</code>
	 */
	public static String portToString(int port, int value) {
		// Only the low 8 bits of value are read, bit n giving the state of pin n. Example without
		// aliases: port 1, value 0x05 gives "P1.0=1 P1.1=0 P1.2=1 P1.3=0 ... P1.7=0".
		StringBuffer buffer = new StringBuffer();
		for (int pin = 0; pin < 8; pin++) {
			String name = SerialPowerManagementIOAdapter.getPinAlias(port, pin);
			if (name == null) {
				name = "P" + port + "." + pin;
			}
			if (buffer.length() > 0) {
				buffer.append(' ');
			}
			buffer.append(name);
			buffer.append('=');
			buffer.append((value >> pin) & 1);
		}
		return buffer.toString();
	}

	/**
	 * Creates a deep copy.
	 * 
	 * @return the copy
	 * @throws CloneNotSupportedException
	 *             never, the class is cloneable
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies the array references only. Each array is cloned so an event handed
		// to listeners keeps its values while the current status object is updated by later
		// messages.
		PowerManagementEvent copy = (PowerManagementEvent) super.clone();
		copy.ad = (int[]) ad.clone();
		copy.counter = (int[]) counter.clone();
		copy.counterFreq = (int[]) counterFreq.clone();
		copy.port = (int[]) port.clone();
		copy.portChangeMask = (int[]) portChangeMask.clone();
		return copy;
	}

	/**
	 * @param index
	 *            analog input 0 or 1
	 * @return raw value of the analog input
	 */
	public int getAd(int index) {
		return ad[index];
	}

	/**
	 * @return the counter values (the internal array)
	 */
	public int[] getCounter() {
		return counter;
	}

	/**
	 * @param index
	 *            counter 0 or 1
	 * @return value of the counter
	 */
	public int getCounter(int index) {
		return counter[index];
	}

	/**
	 * @param index
	 *            counter 0 or 1
	 * @return frequency of the counter
	 */
	public int getCounterFreq(int index) {
		return counterFreq[index];
	}

	/**
	 * @return the register values of the ports P0 to P3 (the internal array)
	 */
	public int[] getPort() {
		return port;
	}

	/**
	 * @param index
	 *            port 0 to 3
	 * @return register value of the port
	 */
	public int getPort(int index) {
		return port[index];
	}

	/**
	 * @return per port the firing pins that changed with the latest status
	 *         (the internal array)
	 */
	public int[] getPortChangeMask() {
		return portChangeMask;
	}

	/**
	 * @return the time code of the coprocessor
	 */
	public int getTime() {
		return time;
	}

	/**
	 * @return true if analog input 0 caused this event
	 */
	public boolean isAd0Changed() {
		return (fireMask & AD0_MASK) != 0;
	}

	/**
	 * @return true if analog input 0 increased
	 */
	public boolean isAd0Increasing() {
		return (flanks & AD0_MASK) != 0;
	}

	/**
	 * @return true if analog input 1 caused this event
	 */
	public boolean isAd1Changed() {
		return (fireMask & AD1_MASK) != 0;
	}

	/**
	 * @return true if analog input 1 increased
	 */
	public boolean isAd1Increasing() {
		return (flanks & AD1_MASK) != 0;
	}

	/**
	 * @return true if counter 0 caused this event
	 */
	public boolean isCnt0Changed() {
		return (fireMask & CNT0_MASK) != 0;
	}

	/**
	 * @return true if the frequency of counter 0 caused this event
	 */
	public boolean isCnt0FreqChanged() {
		return (fireMask & CNT0_FREQ_MASK) != 0;
	}

	/**
	 * @return true if the frequency of counter 0 increased
	 */
	public boolean isCnt0FreqIncreasing() {
		return (flanks & CNT0_FREQ_MASK) != 0;
	}

	/**
	 * @return true if counter 1 caused this event
	 */
	public boolean isCnt1Changed() {
		return (fireMask & CNT1_MASK) != 0;
	}

	/**
	 * @return true if the frequency of counter 1 caused this event
	 */
	public boolean isCnt1FreqChanged() {
		return (fireMask & CNT1_FREQ_MASK) != 0;
	}

	/**
	 * @return true if the frequency of counter 1 increased
	 */
	public boolean isCnt1FreqIncreasing() {
		return (flanks & CNT1_FREQ_MASK) != 0;
	}

	/**
	 * Sets the raw value of an analog input.
	 * 
	 * @param index
	 *            analog input 0 or 1
	 * @param value
	 *            raw value
	 * @return true if the value changed
	 */
	public boolean setAd(int index, int value) {
		// The old value is compared before it is overwritten so the caller learns of a change. The
		// arrays start at 0, so the first nonzero value always counts as changed.
		boolean changed = ad[index] != value;
		ad[index] = value;
		return changed;
	}

	/**
	 * Sets a counter value.
	 * 
	 * @param index
	 *            counter 0 or 1
	 * @param value
	 *            counter value
	 * @return true if the value changed
	 */
	public boolean setCounter(int index, int value) {
		boolean changed = counter[index] != value;
		counter[index] = value;
		return changed;
	}

	/**
	 * Sets a counter value from the status message.
	 * 
	 * @param index
	 *            counter 0 or 1
	 * @param hexValue
	 *            counter value as hex digits
	 * @return true if the value changed
	 * @throws NumberFormatException
	 *             if <code>hexValue</code> is no hex number
	 */
	public boolean setCounter(int index, String hexValue) {
		// The field is trimmed because the status message may pad it. Parsing is signed: "00FF"
		// gives 255, but anything above "7FFFFFFF", e.g. "FFFFFFFF", throws NumberFormatException.
		return setCounter(index, Integer.parseInt(hexValue.trim(), 16));
	}

	/**
	 * Sets the frequency of a counter.
	 * 
	 * @param index
	 *            counter 0 or 1
	 * @param value
	 *            frequency
	 * @return true if the value changed
	 */
	public boolean setCounterFreq(int index, int value) {
		boolean changed = counterFreq[index] != value;
		counterFreq[index] = value;
		return changed;
	}

	/**
	 * @param fireMask
	 *            the values which caused this event (see class comment)
	 */
	public void setFireMask(int fireMask) {
		this.fireMask = fireMask;
	}

	/**
	 * @param flanks
	 *            the values which increased (see class comment)
	 */
	public void setFlanks(int flanks) {
		this.flanks = flanks;
	}

	/**
	 * Sets the register value of a port and clears its change mask; the
	 * caller sets the change mask when the port changed.
	 * 
	 * @param index
	 *            port 0 to 3
	 * @param value
	 *            register value
	 * @return true if the value changed
	 */
	public boolean setPort(int index, int value) {
		boolean changed = port[index] != value;
		port[index] = value;
		// The mask is reset on every update so a mask from an earlier status never survives.
		// setPortChangeMask must therefore be called after setPort, or it is wiped.
		portChangeMask[index] = 0;
		return changed;
	}

	/**
	 * @param index
	 *            port 0 to 3
	 * @param mask
	 *            the firing pins of the port that changed
	 */
	public void setPortChangeMask(int index, int mask) {
		portChangeMask[index] = mask;
	}

	/**
	 * @param time
	 *            the time code of the coprocessor
	 */
	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("time", time);
		builder.append("ad", ad);
		builder.append("counter", counter);
		builder.append("counterFreq", counterFreq);
		StringBuffer ports = new StringBuffer();
		// Ports are shown in hex and joined by commas, e.g. "ff,0,3,10".
		for (int index = 0; index < port.length; index++) {
			if (index > 0) {
				ports.append(',');
			}
			ports.append(Integer.toHexString(port[index]));
		}
		builder.append("port", ports.toString());
		builder.append("fireMask", Integer.toHexString(fireMask));
		builder.append("flanks", Integer.toHexString(flanks));
		return builder.toString();
	}
}
