package de.seldelia.eventbase.codec;

/**
 * A named payload as read by the {@link ResponseDecoder} from a backend answer
 * (or handed to {@link ResponseDecoder#encode(int, de.seldelia.eventbase.EventPayload[])}
 * to build one).
 * <p>
 * In the answer a payload stands as
 * <pre>
 *   name ':' length ':' bytes
 * </pre>
 * where <code>name</code> is ISO-8859-1 text without ':' and <code>length</code>
 * is the number of content bytes in decimal ASCII digits, see {@link ResponseDecoder}.
 */
public class EventPayload extends de.seldelia.eventbase.EventPayload {

    /**
     * Creates a payload.
     *
     * @param name the name of the payload, e.g. <code>ACLUpdate</code>
     * @param payload the content; <code>null</code> is taken as no bytes
     */
    public EventPayload(String name, byte[] payload) {
        super(name, payload);
    }
}
