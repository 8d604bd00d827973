package de.seldelia.eventbase;

/**
 * A named block of bytes that the backend hands to the unit together with its
 * answer to an event (for instance the <code>SCL</code>, <code>InfomanSetup</code>,
 * <code>ACLUpdate</code>, <code>ACL-u&lt;unit&gt;</code>, <code>GeofUpdate</code>
 * or <code>DSYNC&lt;n&gt;</code> payloads).
 * <p>
 * The name tells which part of the unit the payload is meant for; the bytes are
 * that part's own content (mostly a properties file or a list of lines). How a
 * payload is carried inside the backend answer is described in
 * {@link de.seldelia.eventbase.codec.ResponseDecoder}.
 */
public class EventPayload {

    /** name of the payload */
    private final String name;

    /** content of the payload */
    private final byte[] payload;

    /**
     * Creates a payload.
     *
     * @param name the name of the payload, e.g. <code>SCL</code>
     * @param payload the content; <code>null</code> is taken as no bytes
     */
    public EventPayload(String name, byte[] payload) {
        this.name = name;
        this.payload = payload == null ? new byte[0] : payload;
    }

    /**
     * @return the name of the payload, e.g. <code>InfomanSetup</code>
     */
    public String getName() {
        return name;
    }

    /**
     * @return the content of the payload (never <code>null</code>)
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @return name and length of the payload, for logging
     */
    public String toString() {
        return new StringBuffer("EventPayload[name=").append(name)
                .append(", length=").append(payload.length).append(']').toString();
    }
}
