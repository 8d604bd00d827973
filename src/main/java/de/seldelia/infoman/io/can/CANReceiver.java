package de.seldelia.infoman.io.can;

import java.io.IOException;

public interface CANReceiver {

	/**
	* runs into this method on any error sent from CANBus.<br>
	* contains the specific exceptions. this is always runnning into a thread, that has nothing to do with
	* the thread that instanciate the canBus.
	*/
	public void canBusOnError(IOException ex);

	/**
	 * runs into this method if can message frame was received by associated CAN bus.
	 */
	public void canBusOnMessage(CANMessage msg);
}
