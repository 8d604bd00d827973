package de.seldelia.infoman.handler.rts;

import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link RTSEndpoint} implementation which decorates a given, existing
 * RTSEndpoint with a DNS cache mechanism. It is a simple caching
 * proxy, that resolves the host names, while the first call to {@link #getHost()},
 * or the first call to {@link #getURL(String)} with a certain type. Resolved
 * entries expire after the configured TTL, or when a communication error occurs.
 *
 * @see InfomanCommunicationListener
 */
public class RTSEndpointDNSCacheDecorator implements RTSEndpoint, InfomanCommunicationListener {
    /** logging */
    private static final Log log = LogFactory.getLog(RTSEndpointDNSCacheDecorator.class);

    /** our DNS cache */
    private final Map dnsCache = new HashMap();

    /** our URL cache */
    private final Map urlCache = new HashMap();

    /** the decorated endpoint */
    private final RTSEndpoint rtsEndpoint;

    /** the default maximum TTL */
    private long maximumCacheTTL;

    /**
     * Creates a new {@link RTSEndpointDNSCacheDecorator} instance, which decorates
     * the given {@link RTSEndpoint}.
     *
     * @param rtsEndpoint the rtsEndpoint to decorate
     */
    public RTSEndpointDNSCacheDecorator(final RTSEndpoint rtsEndpoint) {
        if (rtsEndpoint == null)
            throw new IllegalArgumentException("cannot decorate null object");

        this.rtsEndpoint = rtsEndpoint;
    }

    /*
     * @see RTSEndpoint
     */

    /** @see RTSEndpoint#getHost() */
    public synchronized String getHost() {
        String hostname = rtsEndpoint.getHost();
        return lookupFromCacheOrServer(hostname).resolved;
    }

    /** @see RTSEndpoint#getURL(String) */
    public synchronized String getURL(final String type) {
        if (urlCache.containsKey(type)) {
            DNSCacheEntry cacheEntry = (DNSCacheEntry) urlCache.get(type);
            if (System.currentTimeMillis() < cacheEntry.invalidateTime)
                return cacheEntry.resolved;
        }

        // something else is invalid, so we need to re-resolve
        DNSCacheEntry cacheEntry = new DNSCacheEntry();
        final String urlStr = rtsEndpoint.getURL(type);

        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            if (!isIPAddress(host)) {
                DNSCacheEntry hostCache = lookupFromCacheOrServer(host);
                cacheEntry.invalidateTime = hostCache.invalidateTime;
                cacheEntry.resolved = RTSEndpointImpl.buildURL(
                        url.getProtocol(), hostCache.resolved, url.getPort(), url.getPath());

            } else {
                cacheEntry.invalidateTime = Long.MAX_VALUE;
                cacheEntry.resolved = urlStr;
            }

            urlCache.put(type, cacheEntry);
            return cacheEntry.resolved;

        } catch (MalformedURLException ex) {
            log.error("getURL() runs into", ex);
            return urlStr;
        }
    }

    /** @see RTSEndpoint#getUdpDestinationPort() */
    public int getUdpDestinationPort() {
        return rtsEndpoint.getUdpDestinationPort();
    }

    /** @see RTSEndpoint#init(java.util.Properties) */
    public void init(final Properties properties) {
        maximumCacheTTL = ConfigParserUtil.getLong(properties, "network.event.dnsCache.ttl");
    }

    /** @see RTSEndpoint#invalidate() */
    public synchronized void invalidate() {
        dnsCache.clear();
        urlCache.clear();
    }

    /*
     * @see InfomanCommunicationListener
     */

    /** @see InfomanCommunicationListener#beforeDisconnect(String) */
    public void beforeDisconnect(final String channelName) {
        // not used
    }

    /** @see InfomanCommunicationListener#communicationError(java.lang.Throwable) */
    public void communicationError(Throwable ex) {
        invalidate();
    }

    /** @see InfomanCommunicationListener#communicationInformation(String, String) */
    public void communicationInformation(String channelName, String msg) {
        // not used
    }

    /** @see InfomanCommunicationListener#connected(String, InetAddress) */
    public void connected(final String channelName, final InetAddress inetAddress) {
        // not used
    }

    /** @see InfomanCommunicationListener#connectionError(String, java.io.IOException) */
    public void connectionError(final String channelName, final IOException ex) {
        // not used
    }

    /** @see InfomanCommunicationListener#disconnected(String) */
    public void disconnected(String channelName) {
        // not used
    }

    /** @see InfomanCommunicationListener#successfulTransmission(int) */
    public void successfulTransmission(final int size) {
        // not used
    }

    /*
     * Our stuff
     */

    /**
     * Returns <code>true</code> if host is an IP address (v4); in this case,
     * we shouldn't try any lookup.
     *
     * @param host the host.
     * @return <code>true</code> if host is an IP address; <code>false</code> otherwise.
     */
    protected boolean isIPAddress(final String host) {
        String[] octets = StringUtils.split(host, '.');
        if (octets.length == 4) {
            for (int index = 0; index < 4; index++) {
                try {
                    int octet = Integer.parseInt(octets[index]);
                    if (octet < 0 || octet > 255)
                        return false;
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * This method does the actual DNS lookup, in case the host isn't already
     * in our DNS cache. Hostnames which are already IPv4 address notations
     * will immediately be copied into our DNS cache.
     *
     * @param hostname the hostname
     * @return the DNSCacheEntry for the given hostname.
     */
    protected DNSCacheEntry lookupFromCacheOrServer(final String hostname) {
        if (dnsCache.containsKey(hostname)) {
            DNSCacheEntry cacheEntry = (DNSCacheEntry) dnsCache.get(hostname);
            if (System.currentTimeMillis() < cacheEntry.invalidateTime)
                return cacheEntry;
        }

        // something is invalid, so we need to re-resolve
        DNSCacheEntry cacheEntry = new DNSCacheEntry();

        try {
            if (isIPAddress(hostname)) {
                cacheEntry.invalidateTime = Long.MAX_VALUE;
                cacheEntry.resolved = hostname;

            } else {
                if (log.isTraceEnabled())
                    log.trace("lookup hostname '" + hostname + "'");

                cacheEntry.resolved = InetAddress.getByName(hostname).getHostAddress();
                cacheEntry.invalidateTime = System.currentTimeMillis() + maximumCacheTTL;

                if (log.isTraceEnabled())
                    log.trace("lookup hostname '" + hostname + "' (" + cacheEntry.resolved + ") done");
            }

            dnsCache.put(hostname, cacheEntry);

        } catch (UnknownHostException ex) {
            log.error("getHost() runs into", ex);
            cacheEntry.resolved = hostname;
        }

        return cacheEntry;
    }

    /*
     * Internal classes
     */

    /** Helper class for storing resolved hosts & invalidation times */
    protected class DNSCacheEntry {
        /** resolved address or URL */
        String resolved;

        /** invalidation time */
        long invalidateTime;
    }
}
