package de.seldelia.infoman.handler.wwt;

import de.seldelia.eventbase.EventPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility class for support ACL's.
 * <br>
 * Dieses utility hat die Aufgabe ACL-Informationen aus
 * einem Input-Stream zeilenweise zu 
 * lesen und als HashSet zur Verfügung zu stellen.
 * 
 */
public final class ACLUtil {
	/**
	 * Log instance, base on the commons-logging abstraction.
	 */
	private static final Log     log = LogFactory.getLog(ACLUtil.class);

	/**
	 * Private constructor.
	 */
	private ACLUtil() {
	}

	/**
	 * Read a set of acl informations from the event payload.
	 * Each line is an entry of the set. This set is implemented with a HashSet.
	 * 
	 * @param aEventPayload the event payload
	 * 
	 * @return the acl set
	 */
	public static Set getACLSet(EventPayload aEventPayload) {
		final InputStream aACLContentStream = new ByteArrayInputStream(aEventPayload.getPayload());
	    return getACLSet(aACLContentStream);
	}
	
	/**
	 * Read a set of acl informations from stream, one entry per line.
	 * On a read error an empty set is returned.
	 * 
	 * @param aACLContentStream the event payload
	 * 
	 * @return the acl set
	 */
	public static Set getACLSet(InputStream aACLContentStream) {
		log.trace("getACLSet(InputStream)");
		Set aACLSet;
		
		try {
			aACLSet = new HashSet(IOUtils.readLines(aACLContentStream));
		} catch(IOException aIOException) {
		    log.error("runs during parse acl event payload into", aIOException);
		    aACLSet = Collections.EMPTY_SET;
		}

		if (log.isTraceEnabled()) {
			log.trace("getACLSet(InputStream) - done" + ", keys: " + aACLSet.size());
		}
			
		return aACLSet;
	}
}
