/*
 * Helpers for events held as Properties, where four reserved keys carry internal data: a file
 * name, a hash code, a binary payload object and the endpoint name. Methods read and set the
 * endpoint key, test whether an event holds only reserved keys, strip two of them, cut a batch at
 * the first endpoint-bound event, and render an event as text for logging.
 */
package de.seldelia.infoman.handler.wwt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class EventUtil {
    private final static Log log = LogFactory.getLog(EventUtil.class);
    
    public final static String EVENT_FILENAME_KEY = "internal.filename";
    public final static String EVENT_HASHCODE = "internal.hashCode";

    public final static String BINARY_PAYLOAD = "internal.binaryPayload";
    private final static String ENDPOINT_NAME = "internal.uri";

    private EventUtil() {
    }
    
    public static String getEndpointName(Properties event) {
        return event.getProperty(ENDPOINT_NAME);
    }
    
    /**
     * Keeps the leading run of events without an endpoint name and stops at the first event that
     * has one, keeping that event only when it comes first. Example: [plain, plain, named, plain]
     * gives the two plain ones; [named, plain] gives [named].
     */
    public static List grepEvents(List events) {
        // Empty or single-element lists come back as the same list object, not a copy.
        if (events.size() <= 1) return events;

        List filteredEvents = new ArrayList(events.size());
        for (Iterator it = events.iterator(); it.hasNext(); ) {
            Properties event = (Properties)it.next();
            if (!isEndpointNameUsed(event)) {
                filteredEvents.add(event);
            } else if (filteredEvents.size() == 0) {
                filteredEvents.add(event);
                break;
            } else {
                break;
            }
        }

        return filteredEvents;
    }
    
    public static boolean isEndpointNameUsed(Properties event) {
        return getEndpointName(event) != null;
    }

    /**
     * True when every key is reserved, so an event with no keys at all also counts as internal.
     */
    public static boolean isInternalEvent(Properties event) {
        for (Iterator it = ((Properties)event).keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            if (!isInternalNoTransmitableEventKey(key)) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isInternalNoTransmitableEventKey(String key) {
        return EVENT_FILENAME_KEY.equals(key) ||
                EVENT_HASHCODE.equals(key) || 
                BINARY_PAYLOAD.equals(key) ||
                ENDPOINT_NAME.equals(key);
    }

    /**
     * The hash code and endpoint name stay in the event; only the file name and binary payload are
     * dropped.
     */
    public static void removeAllNonePersistentInternalKeys(Properties event) {
        event.remove(EVENT_FILENAME_KEY);
        event.remove(BINARY_PAYLOAD);
    }
    
    public static void setEndpointName(Properties event, String endpointName) {
        event.setProperty(ENDPOINT_NAME, endpointName);
    }

    public static String toString(Properties event) {
        StringBuffer buffer = new StringBuffer("\n");
        try {
            for (Iterator it = event.keySet().iterator(); it.hasNext();) {
                String key = (String)it.next();
                buffer.append(key);
                buffer.append(": ");
                buffer.append(event.get(key));
                buffer.append("\n");
            }
            // A value of another type makes this cast fail; the catch below then appends the stack
            // trace instead of throwing.
            BinaryEventPayload binary = (BinaryEventPayload)event.get(BINARY_PAYLOAD);
            if (binary != null) {
                buffer.append("--binary--\n");
                buffer.append(new String(binary.getPayload()));
            }
        } catch (Exception ex) {
            log.error("toString() runs into", ex);
            buffer.append("\n----Exception------\n");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream printOut = new PrintStream(out);
            ex.printStackTrace(printOut);
            printOut.flush();
            buffer.append(out.toString());
        }
        return buffer.toString();
    }
}
