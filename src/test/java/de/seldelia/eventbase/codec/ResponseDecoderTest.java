/*
 * Checks ResponseDecoder.encode and decode against each other. The first byte carries the flags,
 * and payloads follow in the form name:length:content, which decode makes available by name.
 * Answers built by encode are also joined and split by WwtMultiEventSender and UDPEventSender, and
 * the split must return the same byte arrays. Decoding a reply that ends in a malformed payload
 * must keep the flags and the payloads before it. Reusing one decoder shows that each decode
 * replaces the state of the previous answer.
 */
package de.seldelia.eventbase.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.handler.wwt.WwtMultiEventSender;
import de.seldelia.infoman.handler.wwt.udp.UDPEventSender;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The backend answer's byte form: flags and named payloads there and back, several answers in one reply as the
 * multi-event and UDP senders split them, and a broken payload.
 */
public class ResponseDecoderTest {

    /** content with the separator ':' , a line feed, 0x00 and 0xFF in it */
    private static final byte[] BINARY = new byte[] { 'a', ':', '3', ':', 0x00, (byte) 0xff, '\n', 'z' };

    /**
     * The separator 0x0A 0x1B goes before every part, or only between parts when leadingSeparator
     * is false; for example, two parts with false give p0 0A 1B p1.
     */
    private static byte[] join(byte[][] parts, boolean leadingSeparator) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            if (leadingSeparator || i > 0) {
                b.write(0x0a);
                b.write(0x1b);
            }
            b.write(parts[i], 0, parts[i].length);
        }
        return b.toByteArray();
    }

    @Test
    public void flagsAndNamedPayloadsComeBackAsEncoded() {
        byte[] answer = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.VPN
                | ResponseDecoder.USER_ACL_CHANGED, new EventPayload[] {
                new EventPayload("ACLUpdate", "42".getBytes()), new EventPayload("SCL", BINARY),
                new EventPayload("Empty", null) });
        // EVENT_RESPONSE, VPN and USER_ACL_CHANGED combine to 0x0b. "ACLUpdate:2:42" is 14 bytes:
        // 9 for the name, a colon, the length 2, a colon and the 2 content bytes.
        assertEquals(0x0b, answer[0]);
        assertEquals("ACLUpdate:2:42", new String(answer, 1, 14));

        ResponseDecoder d = new ResponseDecoder();
        d.decode(answer);
        assertTrue(d.isEventResponse());
        assertTrue(d.isVPN());
        assertTrue(d.isUserACLChanged());
        assertFalse(d.isReset());
        assertFalse(d.isGeoAreasChanged());
        assertFalse(d.isSlowDownEvents());
        assertEquals("42", new String(d.getPayload("ACLUpdate").getPayload()));
        assertArrayEquals(BINARY, d.getPayload("SCL").getPayload());
        // A payload encoded from null decodes as an empty array, not as null.
        assertEquals(0, d.getPayload("Empty").getPayload().length);
        // Asking for a name that is not in the answer gives null.
        assertNull(d.getPayload("GeofUpdate"));

        // the decoder forgets the former answer; a bare flag byte, and nothing at all
        d.decode(new byte[] { ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.RESET | ResponseDecoder.GEO_AREAS_CHANGED
                | ResponseDecoder.SLOW_DOWN_EVENTS });
        assertTrue(d.isReset() && d.isGeoAreasChanged() && d.isSlowDownEvents() && !d.isVPN());
        assertNull(d.getPayload("ACLUpdate"));
        // Empty input leaves every flag unset.
        d.decode(new byte[0]);
        assertFalse(d.isEventResponse());
        // encode with flags 0 and no payloads gives an answer that decodes as no event response.
        d.decode(ResponseDecoder.encode(0, null));
        assertFalse("flags 0x00: the event was not taken", d.isEventResponse());
    }

    @Test
    public void multiAnswersSplitAsTheSendersSplitThem() {
        byte[][] answers = new byte[][] {
                ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE, new EventPayload[] { new EventPayload("SCL", BINARY) }),
                ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE, null),
                ResponseDecoder.encode(0, null) };

        // HTTP multi reply: each answer after 0x0A 0x1B; UDP reply (after the event id): separators between
        byte[][] multi = new WwtMultiEventSender().splitMultiEventResponse(join(answers, true));
        byte[][] udp = UDPEventSender.getSharedInstance().splitMultiEventResponse(join(answers, false));
        for (int form = 0; form < 2; form++) {
            byte[][] split = form == 0 ? multi : udp;
            // Each form must split into three answers that are byte-for-byte equal to what encode
            // produced, including the two without payloads.
            assertEquals(3, split.length);
            for (int i = 0; i < 3; i++) {
                assertArrayEquals("form " + form + " answer " + i, answers[i], split[i]);
            }
            ResponseDecoder d = new ResponseDecoder();
            d.decode(split[0]);
            assertArrayEquals(BINARY, d.getPayload("SCL").getPayload());
            // The third answer has flags 0 and decodes as no event response, even though the
            // decoder has just read one that was.
            d.decode(split[2]);
            assertFalse(d.isEventResponse());
        }

        // a UDP reply with one answer has no separator at all
        byte[][] single = UDPEventSender.getSharedInstance().splitMultiEventResponse(answers[0]);
        assertEquals(1, single.length);
        assertArrayEquals(answers[0], single[0]);
    }

    @Test
    public void brokenPayloadEndsDecodingKeepingThePayloadsBefore() {
        byte[] good = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.GEO_AREAS_CHANGED,
                new EventPayload[] { new EventPayload("GeofUpdate", "7".getBytes()) });
        // The malformed tails are: a length larger than the remaining bytes, a length that is not
        // a number, an empty length, a name with no separators, and an empty name. Each one
        // follows a valid GeofUpdate payload.
        String[] broken = { "SCL:99:short", "SCL:x1:a", "SCL::", "SCL", ":1:a" };
        for (int i = 0; i < broken.length; i++) {
            ResponseDecoder d = new ResponseDecoder();
            d.decode(concat(good, broken[i].getBytes()));
            // The flags and the GeofUpdate payload before the bad tail survive, while the
            // malformed SCL entry is not listed.
            assertTrue(broken[i], d.isEventResponse() && d.isGeoAreasChanged());
            assertEquals(broken[i], "7", new String(d.getPayload("GeofUpdate").getPayload()));
            assertNull(broken[i], d.getPayload("SCL"));
        }
    }

    /**
     * This appends b to a to build a reply with a bad tail.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
