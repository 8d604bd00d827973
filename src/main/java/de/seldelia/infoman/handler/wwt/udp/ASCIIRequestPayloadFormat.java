/*
 * Packs a batch of events into one binary request for the UDP sender: an 8-byte big-endian event
 * id from the first event's "t", an 8-byte unit id from its "u" or "u1", one flag byte, then the
 * text of all events. The text is gzip-compressed only when that makes it strictly shorter, and
 * the flag's lowest bit records which form follows. extractEventId reads the leading 8 bytes back
 * so the sender can match acknowledgements.
 */
package de.seldelia.infoman.handler.wwt.udp;

import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.EventUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

public class ASCIIRequestPayloadFormat implements RequestPayloadFormat {
	/**
	 * Flag bit set when the body after the flag byte is gzip data.
	 */
	private static final int EVENT_TYPE_GZIP_COMPRESSION = 0x01;

	public long extractEventId(final byte[] formatedPayload) {
		long eventId;

		eventId = formatedPayload[0] << 56;

		// Masking with 0xff after widening to long stops a negative byte from sign-extending over
		// the higher bits already added.
		eventId += ((long) formatedPayload[1] & 0xff) << 48;
		eventId += ((long) formatedPayload[2] & 0xff) << 40;
		eventId += ((long) formatedPayload[3] & 0xff) << 32;

		eventId += ((long) formatedPayload[4] & 0xff) << 24;
		eventId += ((long) formatedPayload[5] & 0xff) << 16;
		eventId += ((long) formatedPayload[6] & 0xff) << 8;
		eventId += ((long) formatedPayload[7] & 0xff) << 0;

		return eventId;
	}

	public byte[] format(final List payloads) throws IOException {
		byte eventType = 0;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The first event supplies both header ids; an empty list fails here with an exception.
		Properties firstEvent = (Properties) payloads.get(0);

		// A missing "t" makes Long.parseLong throw NumberFormatException.
		final long eventId = this.getEventId(firstEvent);
		final long unitId = this.getFirstUnitId(firstEvent);

		this.addLong(out, eventId);
		this.addLong(out, unitId);

		byte[] payload = this.getPayload(payloads);

		// compress payload, if smaller
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		final GZIPOutputStream gzip = new GZIPOutputStream(buffer);
		gzip.write(payload);
		gzip.close();

		// Example: a 300-byte body that compresses to 120 bytes sets the flag and gives 8+8+1+120
		// = 137 bytes; very short bodies stay raw because gzip's fixed header and trailer outweigh
		// any saving.
		if (buffer.toByteArray().length < payload.length) {
			eventType = (byte) (eventType | EVENT_TYPE_GZIP_COMPRESSION);

			payload = buffer.toByteArray();
		}

		out.write(eventType);

		out.write(payload);

		return out.toByteArray();
	}

	protected void addEvent(final ByteArrayOutputStream out, final Properties event, final boolean firstEvent) throws IOException {
		boolean firstKey = true;
		for (final Enumeration en = event.keys(); en
				.hasMoreElements();) {
			boolean skip = false;
			final String key = (String) en.nextElement();

			// The first event's t, u and u1 are left out of the text because the binary header
			// already carries them; later events keep theirs.
			if (firstEvent && (key.equals("t") || key.equals("u") || key.equals("u1"))) {
				skip = true;
			}

			if (!skip && !EventUtil.isInternalNoTransmitableEventKey(key)) {
				if (!firstKey) {
					out.write(";".getBytes());
				}
				firstKey = false;
				out.write(key.getBytes());
				out.write("=".getBytes());

				String value = event.getProperty(key);
				if (value != null) {
					// replace line feeds with spaces
					value = value.replace('\n', ' ');
				}

				out.write(value.getBytes());
			}
		}

		final BinaryEventPayload binaryPayload = BinaryEventPayload.getBinaryPayload(event);

		if (binaryPayload != null && !binaryPayload.isEmpty()) {
			// Binary block layout: two newlines, "length=" with the decimal byte count, a newline,
			// then the raw bytes.
			out.write("\n\n".getBytes());
			out.write("length=".getBytes());
			out.write(Integer.toString(binaryPayload.getPayload().length).getBytes());
			out.write('\n');

			out.write(binaryPayload.getPayload());
		}
	}

	protected void addLong(final ByteArrayOutputStream out, final long value) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift emits one
		// byte, most significant first; 258 becomes 00 00 00 00 00 00 01 02.
		out.write((int) (value >>> 56));
		out.write((int) (value >>> 48));
		out.write((int) (value >>> 40));
		out.write((int) (value >>> 32));
		out.write((int) (value >>> 24));
		out.write((int) (value >>> 16));
		out.write((int) (value >>> 8));
		out.write((int) (value >>> 0));
	}

	protected long getEventId(final Properties properties) {
		return Long.parseLong(properties.getProperty("t"));
	}

	protected long getFirstUnitId(final Properties properties) {
		// "u" wins when both keys exist; when neither exists parseLong(null) throws.
		if (properties.containsKey("u")) {
			return Long.parseLong(properties.getProperty("u"));
		} else {
			return Long.parseLong(properties.getProperty("u1"));
		}
	}

	protected byte[] getPayload(final List payloads) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		boolean firstEvent = true;
		// Events are joined by one newline with none after the last, and only the first call gets
		// firstEvent true.
		for (final Iterator it = payloads.iterator(); it.hasNext();) {
			this.addEvent(buffer, (Properties) it.next(), firstEvent);
			firstEvent = false;

			if (it.hasNext()) {
				buffer.write('\n');
			}
		}

		return buffer.toByteArray();
	}
}
