/*
 * Decodes a response datagram: parse reads an 8-byte big-endian event id at the front, then copies
 * the remaining bytes up to length into a new response array for the getters. Each step returns
 * the next position for the following one.
 */
package de.seldelia.infoman.handler.wwt.udp;

public class ASCIIResponsePayloadFormat implements ResponsePayloadFormat {
	private byte[] response;
	private long eventId;

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.handler.wwt.udp.ResponsePayloadFormat#getEventId()
	 */
	public long getEventId() {
		return this.eventId;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.handler.wwt.udp.ResponsePayloadFormat#getResponse()
	 */
	public byte[] getResponse() {
		return this.response;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.handler.wwt.udp.ResponsePayloadFormat#parse(byte[], int)
	 */
	public void parse(final byte[] payload, final int length) {
		int currentPosition = 0;

		currentPosition = this.parseEventId(payload, length, currentPosition);
		currentPosition = this.parseResponse(payload, length, currentPosition);
	}

	protected int parseEventId(final byte[] payload, final int length, final int currentPosition) {
		// Fewer than 8 bytes cannot hold the event id, so the payload is rejected.
		if (length - 8 < 0) {
			throw new IllegalArgumentException("unexpected length");
		}

		this.eventId = payload[currentPosition + 0] << 56;

		// Masking with 0xff keeps a negative byte to its 8 unsigned bits.
		this.eventId += ((long) payload[currentPosition + 1] & 0xff) << 48;
		this.eventId += ((long) payload[currentPosition + 2] & 0xff) << 40;
		this.eventId += ((long) payload[currentPosition + 3] & 0xff) << 32;

		this.eventId += ((long) payload[currentPosition + 4] & 0xff) << 24;
		this.eventId += ((long) payload[currentPosition + 5] & 0xff) << 16;
		this.eventId += ((long) payload[currentPosition + 6] & 0xff) << 8;
		this.eventId += ((long) payload[currentPosition + 7] & 0xff) << 0;

		return currentPosition + 8;
	}

	protected int parseResponse(final byte[] payload, final int length, final int currentPosition) {
		// For length 20 the id fills bytes 0 to 7, leaving 12 response bytes, 8 to 19.
		final int arrayLength = length - currentPosition;

		// With nothing after the id, response is null, not an empty array.
		if (arrayLength <= 0) {
			this.response = null;
			return length;
		}

		this.response = new byte[arrayLength];

		System.arraycopy(payload, currentPosition, this.response, 0, this.response.length);

		return currentPosition + this.response.length;
	}
}
