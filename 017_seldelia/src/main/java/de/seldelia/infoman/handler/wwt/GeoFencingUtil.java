/*
 * Turns a payload's bytes into an ordered list of its text lines; the payload overload wraps the
 * bytes in a stream and hands it to the stream overload.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.eventbase.codec.EventPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GeoFencingUtil {
    private final static Log log = LogFactory.getLog(GeoFencingUtil.class);

    private GeoFencingUtil() {
    }

    public static List getGeofAreasList(EventPayload payload) {
        return getGeofAreasList(new ByteArrayInputStream(payload.getPayload()));
    }
    
    public static List getGeofAreasList(InputStream geofContent) {
        log.trace("getGeoFencingContentSet(InputStream)");
        List aList;
        try {
            // Unlike the access-list set, an ArrayList keeps line order and duplicates, so lines
            // a, b, a give size 3.
            aList = new ArrayList(IOUtils.readLines(geofContent));
        } catch (IOException ex) {
            log.error("runs during parse geof event payload into", ex);
            // A read failure yields the shared immutable empty list, so callers must not add to
            // the result.
            aList = Collections.EMPTY_LIST;
        }
        if (log.isTraceEnabled()) 
            log.trace("getGeoFencingContentSet(InputStream) - done, keys: "
                    + aList.size());
        return aList;
    }
}
