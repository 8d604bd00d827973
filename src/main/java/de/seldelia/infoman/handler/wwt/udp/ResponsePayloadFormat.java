/*
 * Parses a received payload, then exposes its event id and response bytes.
 */
package de.seldelia.infoman.handler.wwt.udp;

public interface ResponsePayloadFormat {

	public long getEventId();

	public byte[] getResponse();

	public void parse(byte[] payload, int length);
}
