package de.seldelia.infoman.handler.wwt;

import java.io.Serializable;
import java.util.Properties;

/**
 * Payload {@link Serializable} class to forward a binary payload to the
 * EventHandler together with a standard Properties Object.
 *
 */
public class BinaryEventPayload implements Serializable {
    private byte[] payload;

    public void attach(Properties event) {
        event.put(EventUtil.BINARY_PAYLOAD, this);
    }

    public static BinaryEventPayload getBinaryPayload(Properties event) {
        return (BinaryEventPayload)event.get(EventUtil.BINARY_PAYLOAD);
    }

    public static boolean isBinaryPayloadAttached(Properties event) {
        return event.containsKey(EventUtil.BINARY_PAYLOAD);
    }
    
    public byte[] getPayload() {
        return payload;
    }

    public boolean isEmpty() {
        return payload == null || payload.length == 0;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

}
