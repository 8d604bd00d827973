/*
 * Turns a payload's bytes into a set of its text lines; the payload overload wraps the bytes in a
 * stream and hands it to the stream overload, which does the reading.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.eventbase.codec.EventPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ACLUtil {
    private final static Log log = LogFactory.getLog(ACLUtil.class);

    private ACLUtil() {
    }
    
    public static Set getACLSet(EventPayload payload) {
        return getACLSet(new ByteArrayInputStream(payload.getPayload()));
    }
    
    public static Set getACLSet(InputStream aclContent) {
        log.trace("getACLSet(InputStream)");
        Set set;
        try {
            // Duplicate lines collapse into one element, so the logged size counts distinct lines:
            // lines a, b, a give 2.
            set = new HashSet(IOUtils.readLines(aclContent));
        } catch (IOException ex) {
            log.error("runs during parse acl event payload into", ex);
            set = Collections.EMPTY_SET;
        }
        if (log.isTraceEnabled()) 
            log.trace("getACLSet(InputStream) - done, keys: " + set.size());
        return set;
    }
}
