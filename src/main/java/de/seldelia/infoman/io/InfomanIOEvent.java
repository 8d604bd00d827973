/*
 * Read-only view of one I/O event. getType returns one of the five int codes declared here, and
 * separate getters expose the address, the readings for each input kind, timestamps, a sequence
 * number and flags.
 */
package de.seldelia.infoman.io;

public interface InfomanIOEvent {
	
	public final static int DIGITAL_INPUT =0;
	public final static int ANALOG_INPUT =1;
	public final static int TEMP_INPUT=2;
	public final static int COUNTER_INPUT=3;
	public final static int COUNTER_FREQUENCY=4;

	public int getAddress();
	public int getAnalogValue();
	public float getCounterFrequency();
	public int getCounterValue();
	public long getEventTime();
	public long getNotifyTime();
	public int getSequenceNumber();
	public float getTempValue();

	
	public int getType();
	public boolean isBooleanValue();
	public boolean isInit();
	public boolean isRaise();

}
