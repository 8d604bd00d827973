/*
 * Turns a payload list into request bytes and reads their event id back.
 */
package de.seldelia.infoman.handler.wwt.udp;

import java.io.IOException;
import java.util.List;

public interface RequestPayloadFormat {

	public long extractEventId(byte[] formatedPayload);

	public byte[] format(List payloads) throws IOException;
}
