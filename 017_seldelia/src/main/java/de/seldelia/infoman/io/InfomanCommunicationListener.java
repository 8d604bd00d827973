/*
 * Callbacks for connection lifecycle (connected, before disconnect, disconnected), connection and
 * communication errors, informational text and each successful transmission.
 */
package de.seldelia.infoman.io;

import java.io.IOException;
import java.net.InetAddress;

public interface InfomanCommunicationListener {
	public void beforeDisconnect();
	public void communicationError(Throwable t);
	public void communicationInformation (String info);
	public void connected (InetAddress address);
	public void connectionError(IOException e);
	public void disconnected();
	public void successfulTransmission();
}
