package de.seldelia.infoman.handler.wwt;

import de.seldelia.eventbase.EventPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility class for support GeoFencing informations.
 * <br>
 * Liest geofencing informationen als eine liste
 * von strings (eine Zeile je Eintrag).
 * 
 */
public final class GeoFencingUtil {
	/**
	 * Log instance, base on the commons-logging abstraction.
	 */
	private static final Log     log = LogFactory.getLog(GeoFencingUtil.class);

	/**
	 * Private constructor.
	 */
	private GeoFencingUtil() {
	}

	/**
	 * Liest aus dem event payload die liste der polygonen.
	 * <br>
	 * Jede Zeile des payloads ist ein Eintrag der Liste.
	 * 
	 * @param aEventPayload the event payload
	 * 
	 * @return the area contents
	 */
	public static List getGeofAreasList(EventPayload aEventPayload) {
		final InputStream aACLContentStream = new ByteArrayInputStream(aEventPayload.getPayload());
	    return getGeofAreasList(aACLContentStream);
	}
	
	/**
     * <br>
     * Liest aus dem Inputstream die liste der polygonen.
     * Bei einem Lesefehler wird eine leere Liste geliefert.
     * <br>
     * 
     * 
     * @param aGeofContentStream the event payload
     * 
     * @return the area contents
     */
	public static List getGeofAreasList(InputStream aGeofContentStream) {
		log.trace("getGeoFencingContentSet(InputStream)");
		List aGeofFencingKeyList;
		
		try {
			aGeofFencingKeyList = new ArrayList(IOUtils.readLines(aGeofContentStream));
		} catch(IOException aIOException) {
		    log.error("runs during parse geof event payload into", aIOException);
		    aGeofFencingKeyList = Collections.EMPTY_LIST;
		}

		if (log.isTraceEnabled()) {
			log.trace("getGeoFencingContentSet(InputStream) - done" + ", keys: " + aGeofFencingKeyList.size());
		}
			
		return aGeofFencingKeyList;
	}
}
