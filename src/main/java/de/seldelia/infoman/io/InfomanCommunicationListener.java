/*
 * Callbacks for connection events: connecting, disconnecting, errors, informational messages and
 * byte counts of successful transmissions, keyed by address strings.
 */
package de.seldelia.infoman.io;

import java.io.IOException;
import java.net.InetAddress;

public interface InfomanCommunicationListener {
	public void beforeDisconnect(String address);
	/**
	 * Returns an ocoured communication error.
	 * 
	 * @param thr occoured communication error.
	 */
	public void communicationError(Throwable thr);
	
	public void communicationInformation(String addr, String message);

	public void connected(String infomanName, InetAddress address);

	public void connectionError(String address, IOException thr);

	public void disconnected(String address);
	
	public void successfulTransmission(int bytesTransmitted);
}
