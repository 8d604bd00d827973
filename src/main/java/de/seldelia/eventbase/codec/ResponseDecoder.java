package de.seldelia.eventbase.codec;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decodes the backend's answer to one event.
 * <p>
 * Byte form of an answer:
 * <pre>
 *   flags  { name ':' length ':' bytes }
 * </pre>
 * <ul>
 * <li><b>flags</b>: one byte, bit 0 (least significant) first:
 *   <ul>
 *   <li>{@link #EVENT_RESPONSE} (0x01): this is an answer to an event, i.e. the
 *       event was taken; set in every answer of the backend</li>
 *   <li>{@link #VPN} (0x02): the unit shall open its VPN connection</li>
 *   <li>{@link #RESET} (0x04): the unit shall reset itself</li>
 *   <li>{@link #USER_ACL_CHANGED} (0x08): the access control lists changed
 *       (payloads <code>ACLUpdate</code> = update token, <code>ACL-u&lt;unit id&gt;</code>
 *       = the unit's new list, one entry a line)</li>
 *   <li>{@link #GEO_AREAS_CHANGED} (0x10): the geofencing areas changed
 *       (payload <code>GeofUpdate</code> = update token)</li>
 *   <li>{@link #SLOW_DOWN_EVENTS} (0x20): the unit shall send one event per
 *       transmission only</li>
 *   <li>bits 6 and 7 are not used (0)</li>
 *   </ul></li>
 * <li>then any number of named payloads ({@link EventPayload}), one after the other
 *   up to the end of the answer: <b>name</b> in ISO-8859-1 characters other than
 *   ':' (e.g. <code>SCL</code>, <code>InfomanSetup</code>, <code>DSYNC0</code>),
 *   ':', <b>length</b> = the number of content bytes as decimal ASCII digits,
 *   ':', then exactly that many content <b>bytes</b>.</li>
 * </ul>
 * Example: flags 0x09 with an ACL update token "42" is
 * <code>0x09 "ACLUpdate:2:42"</code>. An answer may be just the flag byte
 * (as stored under the blackboard key <code>LastEventResponseCode</code>).
 * An empty answer has no flag set, so {@link #isEventResponse()} is false.
 * <p>
 * Several answers in one reply (multi event HTTP reply, UDP reply) are each
 * preceded by the separator 0x0A 0x1B. The flag byte is never 0x0A (bit 0 is set)
 * and the payload headers hold neither 0x0A nor 0x1B; payload content in such a
 * reply must not hold 0x0A directly followed by 0x1B.
 * <p>
 * A decoder can be used again: each {@link #decode(byte[])} forgets the former answer.
 */
public class ResponseDecoder {

    /** logger */
    private static final Log log = LogFactory.getLog(ResponseDecoder.class);

    /** flag bit: the answer is an event response (event taken) */
    public static final int EVENT_RESPONSE = 0x01;

    /** flag bit: open the VPN connection */
    public static final int VPN = 0x02;

    /** flag bit: reset the unit */
    public static final int RESET = 0x04;

    /** flag bit: the access control lists changed */
    public static final int USER_ACL_CHANGED = 0x08;

    /** flag bit: the geofencing areas changed */
    public static final int GEO_AREAS_CHANGED = 0x10;

    /** flag bit: send only one event per transmission */
    public static final int SLOW_DOWN_EVENTS = 0x20;

    /** separator between name, length and content of a payload */
    private static final byte SEPARATOR = ':';

    /** flags of the last decoded answer */
    private int flags;

    /** payloads of the last decoded answer, by name */
    private final Map payloads = new HashMap();

    /**
     * Decodes an answer; the flags and payloads are then read with the getters.
     * A payload that does not fit the byte form ends the decoding: the payloads
     * before it are kept, the rest is logged and ignored.
     *
     * @param response the answer, first byte the flags; <code>null</code> or empty means no flags
     */
    public void decode(byte[] response) {
        flags = 0;
        payloads.clear();
        if (response == null || response.length == 0) {
            log.trace("decode() empty response");
            return;
        }
        flags = response[0] & 0xff;

        int pos = 1;
        while (pos < response.length) {
            final int nameEnd = indexOf(response, SEPARATOR, pos);
            final int lengthEnd = nameEnd < 0 ? -1 : indexOf(response, SEPARATOR, nameEnd + 1);
            final int length = lengthEnd < 0 ? -1 : parseLength(response, nameEnd + 1, lengthEnd);
            if (nameEnd == pos || length < 0 || length > response.length - lengthEnd - 1) {
                log.warn("decode() malformed payload at byte " + pos + ", " + (response.length - pos)
                        + " bytes ignored");
                return;
            }
            final StringBuffer name = new StringBuffer(nameEnd - pos);
            for (int i = pos; i < nameEnd; i++) {
                name.append((char) (response[i] & 0xff));
            }
            final byte[] content = new byte[length];
            System.arraycopy(response, lengthEnd + 1, content, 0, length);
            payloads.put(name.toString(), new EventPayload(name.toString(), content));
            pos = lengthEnd + 1 + length;
        }
        if (log.isTraceEnabled()) {
            log.trace("decode() flags: 0x" + Integer.toHexString(flags) + ", payloads: " + payloads.keySet());
        }
    }

    /**
     * Encodes an answer in the byte form described above (the backend's side).
     *
     * @param flags the flag bits, 0 to 255, e.g. <code>EVENT_RESPONSE | VPN</code>
     * @param eventPayloads the payloads in the order to write, may be <code>null</code>
     * @return the answer
     * @throws IllegalArgumentException if the flags do not fit a byte or a name is empty or holds
     *         ':' or a character above 0xFF
     */
    public static byte[] encode(int flags, de.seldelia.eventbase.EventPayload[] eventPayloads) {
        if (flags < 0 || flags > 0xff) {
            throw new IllegalArgumentException("flags must fit a byte: " + flags);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(flags);
        for (int i = 0; eventPayloads != null && i < eventPayloads.length; i++) {
            final String name = eventPayloads[i].getName();
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException("payload name must not be empty");
            }
            for (int c = 0; c < name.length(); c++) {
                if (name.charAt(c) == SEPARATOR || name.charAt(c) > 0xff) {
                    throw new IllegalArgumentException("invalid character in payload name: " + name);
                }
                out.write(name.charAt(c));
            }
            out.write(SEPARATOR);
            final byte[] content = eventPayloads[i].getPayload();
            final String length = Integer.toString(content.length);
            for (int c = 0; c < length.length(); c++) {
                out.write(length.charAt(c));
            }
            out.write(SEPARATOR);
            out.write(content, 0, content.length);
        }
        return out.toByteArray();
    }

    /**
     * @param name the name of the payload, e.g. <code>SCL</code>
     * @return the payload of that name in the last decoded answer, or <code>null</code> if it has none
     */
    public EventPayload getPayload(String name) {
        return (EventPayload) payloads.get(name);
    }

    /** @return true if the last decoded answer is an event response (the event was taken) */
    public boolean isEventResponse() {
        return (flags & EVENT_RESPONSE) != 0;
    }

    /** @return true if the backend asks the unit to open its VPN connection */
    public boolean isVPN() {
        return (flags & VPN) != 0;
    }

    /** @return true if the backend asks the unit to reset */
    public boolean isReset() {
        return (flags & RESET) != 0;
    }

    /** @return true if the access control lists changed */
    public boolean isUserACLChanged() {
        return (flags & USER_ACL_CHANGED) != 0;
    }

    /** @return true if the geofencing areas changed */
    public boolean isGeoAreasChanged() {
        return (flags & GEO_AREAS_CHANGED) != 0;
    }

    /** @return true if the backend asks for one event per transmission */
    public boolean isSlowDownEvents() {
        return (flags & SLOW_DOWN_EVENTS) != 0;
    }

    /**
     * @return index of the first <code>b</code> in <code>bytes</code> from <code>from</code> on, or -1
     */
    private static int indexOf(byte[] bytes, byte b, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the decimal number written in ASCII digits from <code>start</code> to <code>end</code>
     *         (exclusive), or -1 if there are no digits, other characters or it is too large
     */
    private static int parseLength(byte[] bytes, int start, int end) {
        if (start == end || end - start > 9) {
            return -1;
        }
        int length = 0;
        for (int i = start; i < end; i++) {
            if (bytes[i] < '0' || bytes[i] > '9') {
                return -1;
            }
            length = length * 10 + (bytes[i] - '0');
        }
        return length;
    }
}
