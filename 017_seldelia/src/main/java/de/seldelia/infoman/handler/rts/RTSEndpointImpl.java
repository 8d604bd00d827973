package de.seldelia.infoman.handler.rts;

import de.seldelia.util.config.ConfigParserUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This implementation of {@link RTSEndpoint} expects a configuration object during init()
 * that may contain the property <code>network.rts.server</code> (e.g.
 * <code>http(s)://rtsserver:3000</code>). The uris are read from all properties with the
 * prefix <code>network.event.protocol.http.uri</code> (see
 * {@link ConfigParserUtil#getAllPropertiesByPrefix(Properties, String)}).
 * </p>
 * <p>
 * The host of the RTS server can be changed using setHost(HOST). After calling setHost(),
 * all URLs returned by getURL() are built with the new host.
 * </p>
 * <p>
 * To support backward compatibility the old properties are still read during init()
 * and setHost(): <code><ul>
 *   <li>wwt.url.uncompressed</li>
 *   <li>wwt.url.compressed</li>
 *   <li>wwt.url.multi</li>
 *   <li>wwt.url.acl</li>
 *   <li>wwt.url.update</li>
 *   <li>wwt.url.geof</li>
 * </ul></code>
 * The values of these properties contain the complete URLs to the RTS server.
 * If <code>wwt.url.uncompressed</code> is set, its protocol, host and port replace the
 * configured ones.
 * </p>
 * Beside the protocol, host, port and path it is also possible to determine the
 * destination port where the udp datagrams must be sent, read from
 * <code>network.event.protocol.udp.destinationPort</code>.
 *
 */
public class RTSEndpointImpl implements RTSEndpoint {
    private final static int NOT_SET = -1;
    private final static Log log = LogFactory.getLog(RTSEndpointImpl.class);
    
    protected final Map uris = new HashMap();
    protected final Map urlCache = new HashMap();

    private Properties configuration;
    private String host;
    private String protocol;
    private int destinationPort = NOT_SET;
    private int udpDestinationPort;
    
    /**
     * Returns the host of the RTSServer.
     * 
     */
    public String getHost() {
        return host;
    }
    
    /**
     * Return the complete url (protocol, host, port, uri) for the given
     * type, but only if the type has a uri.<br>
     *
     */
    public synchronized String getURL(String type) {
        // A cached URL is returned as is, so any change of protocol, host or port must clear
        // urlCache first or old URLs keep being served.
        String url = (String)urlCache.get(type);
        if (url != null) return url;
        StringBuffer buffer = new StringBuffer();
        buffer.append(protocol);
        buffer.append("://");
        buffer.append(host);
        if (destinationPort != NOT_SET) {
            buffer.append(":");
            buffer.append(destinationPort);
        }
        // Throws IllegalArgumentException for a type without a URI, before anything is cached.
        buffer.append(getURI(type));
        url = buffer.toString();
        urlCache.put(type, url);
        return url;
    }
    
    public int getUdpDestinationPort() {
        return udpDestinationPort;
    }
    
    /**
     *
     * @see RTSEndpointImpl for details
     */
    public synchronized void init(Properties configuration) {
        uris.clear();
        urlCache.clear();
        this.configuration = configuration;
        try {
            String serverStr = StringUtils.trimToNull(configuration.getProperty("network.rts.server"));
            if (serverStr != null) {
                URL server = new URL(serverStr);
                host = server.getHost();
                protocol = server.getProtocol();
                destinationPort = server.getPort();
            }
            // A missing or non-numeric UDP port fails parseInt and surfaces as
            // IllegalArgumentException.
            udpDestinationPort = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.destinationPort"));         
            loadURIsFromConfiguration();
        } catch (Exception ex) {
            log.error("runs during init() into", ex);
            throw new IllegalArgumentException(ex.getMessage());
        }
        
        // This runs after the URIs are loaded, because its fallbacks call getURL, which needs
        // them.
        addURLsByDeprecatedConfiguraion();
        // This runs last, so full URLs already cached from the deprecated keys are kept and only
        // the remaining types are built.
        completeURLCache();                
    }
    
    /**
     * Replaces the configured host with a new value and clears the URL cache.<br>
     * If the deprecated <code>wwt.url.*</code> properties are configured, they are
     * applied again afterwards {@link #addURLsByDeprecatedConfiguraion()}.
     *
     */    
    public synchronized void setHost(String host) {
        host = StringUtils.trimToNull(host);
        if (host == null) {
            throw new IllegalArgumentException(
                    "parameter host cannot be null or empty");
        }
        this.host = host;
        urlCache.clear();
        // The deprecated pass may take host, protocol and port from wwt.url.uncompressed and cache
        // URLs with them.
        addURLsByDeprecatedConfiguraion();
        // Setting the host again makes the given host win over the one from wwt.url.uncompressed;
        // the protocol and port from that pass remain.
        this.host = host;
        // Dropping the cache again makes later getURL calls rebuild with the final host.
        urlCache.clear();
    }
    
    public void setUdpDestinationPort(int udpDestinationPort) {
        this.udpDestinationPort = udpDestinationPort;
    }
    
    protected void addURL(String type, String value) {
        urlCache.put(type, value);
    }
    
    protected boolean addURLFromConfiguraiton(String type, String key) {
        String value = StringUtils.trimToNull(configuration.getProperty(key));
        if (value != null) {
            urlCache.put(type, value);
            return true;
        } else {
            return false;
        }

    }
    
    protected void addURLsByDeprecatedConfiguraion() {
        // Protocol, host and port are taken first, so the getURL fallbacks below are built from
        // them. A malformed URL only logs an error and keeps the previous values.
        if (configuration.containsKey("wwt.url.uncompressed")) {
            String urlStr = configuration.getProperty("wwt.url.uncompressed");
            URL url = null;
            try {
                url = new URL(urlStr);
                protocol = url.getProtocol();
                host = url.getHost();
                destinationPort = url.getPort();
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
            // The uncompressed and compressed types have no fallback when their key is empty.
            addURLFromConfiguraiton(UNCOMPRESSED_EVENT, "wwt.url.uncompressed");
            addURLFromConfiguraiton(COMPRESSED_EVENT, "wwt.url.compressed");
            if (!addURLFromConfiguraiton(MULTI_EVENT, "wwt.url.multi")) getURL(MULTI_EVENT);
            if (!addURLFromConfiguraiton(ACL, "wwt.url.acl")) getURL(ACL);
            if (!addURLFromConfiguraiton(UPDATE, "wwt.url.update")) getURL(UPDATE);
            if (!addURLFromConfiguraiton(GEOFENCING, "wwt.url.geof")) getURL(GEOFENCING);
        }
    }

    protected void completeURLCache() {
        for (Iterator it = uris.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            getURL(key);
        }
    }
                
    protected String getURI(String type) {
        String uri = (String)uris.get(type);
        if (uri == null) {
            throw new IllegalArgumentException("no URI of type " + type + " found");
        } else {
            return uri;
        }
    }
    
    protected void loadURIsFromConfiguration() {
        uris.putAll(ConfigParserUtil.getAllPropertiesByPrefix(configuration, "network.event.protocol.http.uri"));
    }
}
