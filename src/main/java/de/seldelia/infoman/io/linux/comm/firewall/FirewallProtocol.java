/*
 * Maps IP protocol numbers to lowercase protocol names and back, using one static bidirectional
 * map that is filled lazily from a bundled properties file whose keys are numbers and whose values
 * are names. Both lookups first call initCache, which loads the file only while the map is still
 * empty, so later calls reuse the cached pairs. A failure to read or parse the file is logged and
 * raised as an IllegalStateException.
 */
package de.seldelia.infoman.io.linux.comm.firewall;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents the different protocols for IP packages, numbers are retrieved from IANA
 * <a href="http://www.iana.org/assignments/protocol-numbers">http://www.iana.org/assignments/protocol-numbers</a>
 * and stored in a resource properties file: <code>iana-protocols.properties</code>.
 *
 */
public final class FirewallProtocol {
    private static final Log log = LogFactory.getLog(FirewallProtocol.class);
    /**
     * Holds Integer protocol numbers as keys and lowercase names as values; since a BidiMap keeps
     * values unique as well, a repeated name replaces its earlier pairing.
     */
    private static final BidiMap protocols = new DualHashBidiMap();

    /**
     * No instances please.
     */
    private FirewallProtocol() {
        super();
    }

    /**
     * @param protocolName
     * @return the protocol id for a protocol name
     */
    public static int getProtocolId(String protocolName) {
        initCache();
        // The name is lowercased to match the stored values; an unknown name gives a null key, so
        // the unboxing throws NullPointerException.
        return ((Integer) protocols.getKey(protocolName.toLowerCase())).intValue();
    }

    /**
     * @param protocolId
     * @return the protocolname for an id
     */
    protected static String getProtocolName(int protocolId) {
        initCache();
        // Returns null for a number that the file does not list.
        return (String) protocols.get(new Integer(protocolId));
    }

    /**
     * Load the cache.
     */
    protected synchronized static void initCache() {
        if (protocols.isEmpty()) {
            Properties properties = new Properties();
            InputStream in = FirewallProtocol.class.getResourceAsStream("iana-protocols.properties");
            try {
                properties.load(in);
            } catch (IOException ex) {
                log.error("runs into", ex);
                throw new IllegalStateException(ex.getMessage());
            } finally {
                IOUtils.closeQuietly(in);
            }
            protocols.clear();
            try {
                Iterator it = properties.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();

                    // A non-numeric key makes parseInt throw, which the catch below turns into an
                    // IllegalStateException.
                    int number = Integer.parseInt((String) entry.getKey());
                    String name = ((String) entry.getValue()).toLowerCase();

                    protocols.put(new Integer(number), name);
                }
            } catch (Exception ex) {
                log.error("runs into", ex);
                throw new IllegalStateException(ex.getMessage());
            }
        }
    }
}
