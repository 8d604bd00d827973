package de.seldelia.infoman.impl.io.canio;

import java.io.IOException;

/**
 * Defines an API for sending and receiving digital input and output signals
 * as well as analog signals.
 */
public interface InfomanCANIO
{
	/**
	 * Adds one listener.
	 */
	public void addListener(InfomanCANIOListener listener);
	/**
	 * Starts the controller.
	 * @throws IOException if CAN message cannot sent.
	 */
	public void start() throws IOException;

	/**
	 * Stops the controller.
	 * @throws IOException if CAN message cannot sent.
	 */
	public void stop() throws IOException;
}
