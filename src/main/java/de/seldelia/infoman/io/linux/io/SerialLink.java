/*
 * Contract for links that AbstractSerialLink starts, stops and registers.
 */
package de.seldelia.infoman.io.linux.io;

public interface SerialLink {
	public void start() throws Exception;

	public void stop();
}
