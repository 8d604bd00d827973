/*
 * Wraps another RTSEndpoint and hands out its host and URLs with hostnames swapped for resolved
 * IPv4 addresses, caching each result until a configured time to live runs out. getHost and getURL
 * both go through lookupFromCacheOrServer, which tries the JVM resolver first and then an external
 * lookup program run through ExecService, whose output parseDNSLookupIPResponse reads. Two maps
 * hold the state: one per hostname and one per URL type, and a URL entry expires when its host
 * entry does. Of the listener callbacks, only communicationError has an effect: it empties both
 * caches.
 */
package de.seldelia.infoman.handler.rts;

import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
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
 * Decorator and communication listener in one; the synchronized methods guard both HashMaps, which
 * are not thread-safe themselves.
 */
public class RTSEndpointDNSCacheDecorator
implements RTSEndpoint, InfomanCommunicationListener {

	private static final Log log = LogFactory.getLog(RTSEndpointDNSCacheDecorator.class);

	private static final String DNS_LOOKUP_PROG = "/bin/dnslookup";

	/**
	 * Hostname to resolved address; only successful lookups are stored here.
	 */
	private final Map<String, DNSCacheEntry> dnsCache = new HashMap<String, DNSCacheEntry>();

	/**
	 * URL type to the URL with its host already replaced by an address.
	 */
	private final Map<String, DNSCacheEntry> urlCache = new HashMap<String, DNSCacheEntry>();

	private final RTSEndpoint rtsEndpoint;

	/**
	 * Added to System.currentTimeMillis(), so it is in milliseconds; it stays 0 until init runs,
	 * and then every hostname entry is already expired when it is next read.
	 */
	private long maximumCacheTTL;

	public RTSEndpointDNSCacheDecorator(RTSEndpoint rtsEndpoint) {
		if (rtsEndpoint == null) {
			throw new IllegalArgumentException("cannot decorate null object");
		}
		this.rtsEndpoint = rtsEndpoint;
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#beforeDisconnect(java.lang.String)
	 */
	@Override
	public void beforeDisconnect(String channelName) {
		// DO NOTHING
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationError(java.lang.Throwable)
	 */
	@Override
	public void communicationError(Throwable ex) {
		// Clearing both caches forces the next getHost or getURL to resolve again, in case the
		// cached address caused the error.
		invalidate();
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationInformation(java.lang.String, java.lang.String)
	 */
	@Override
	public void communicationInformation(String channelName, String msg) {
		// DO NOTHING
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#connected(java.lang.String, java.net.InetAddress)
	 */
	@Override
	public void connected(String channelName, InetAddress inetAddress) {
		// DO NOTHING
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#connectionError(java.lang.String, java.io.IOException)
	 */
	@Override
	public void connectionError(String channelName, IOException ex) {
		// DO NOTHING
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#disconnected(java.lang.String)
	 */
	@Override
	public void disconnected(String channelName) {
		// DO NOTHING
	}

	@Override
	public synchronized String getHost() {
		final String hostname = rtsEndpoint.getHost();
		// Falls back to the unresolved hostname if both lookups fail.
		return lookupFromCacheOrServer(hostname).resolved;
	}

	@Override
	public synchronized String getURL(String type) {
		if (urlCache.containsKey(type)) {
			final DNSCacheEntry cacheEntry = urlCache.get(type);
			// A URL entry whose host could not be resolved keeps invalidateTime 0, so it is
			// rebuilt on every call.
			if (System.currentTimeMillis() < cacheEntry.invalidateTime) {
				return cacheEntry.resolved;
			}
		}
		final DNSCacheEntry cacheEntry = new DNSCacheEntry();
		String url = rtsEndpoint.getURL(type);
		try {
			URL urlObject = new URL(url);
			String urlHost = urlObject.getHost();
			if (! isIPAddress(urlHost)) {
				DNSCacheEntry hostCache = lookupFromCacheOrServer(urlHost);
				// Copying the host's expiry keeps the URL from outliving the address inside it.
				cacheEntry.invalidateTime = hostCache.invalidateTime;
				// Rebuilt from protocol, resolved address, port and path.
				url = RTSEndpointImpl.buildURL(urlObject.getProtocol(), hostCache.resolved,
						urlObject.getPort(), urlObject.getPath());
			}
			else {
				// fixed IP address, the entry never expires
				cacheEntry.invalidateTime = Long.MAX_VALUE;
			}
			cacheEntry.resolved = url;
			urlCache.put(type, cacheEntry);
			return cacheEntry.resolved;
		} catch (MalformedURLException ex) {
			// The unparsable URL is returned as delegated and is not cached.
			log.error("getURL() runs into", ex);
		}
		// default: use original return value
		return url;
	}

	@Override
	public int getUdpDestinationPort() {
		return rtsEndpoint.getUdpDestinationPort();
	}

	@Override
	public void init(Properties properties) {
		// Must be called before lookups, or the TTL stays 0.
		maximumCacheTTL = ConfigParserUtil.getLong(properties, "network.event.dnsCache.ttl");
	}

	public synchronized void invalidate() {
		dnsCache.clear();
		urlCache.clear();
	}

	protected static String externalDNSlookup(String hostname) throws UnknownHostException {
		try {
			final ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
			final ExecService.Response response = execService.executeResponse(new String[] { DNS_LOOKUP_PROG, hostname });
			// A non-zero exit code or unparsable output ends up as an UnknownHostException for the
			// caller.
			return parseDNSLookupIPResponse(response.getStd(), response.getExitCode(), hostname);
		} catch (UnknownHostException ex) {
			// rethrow this exception
			throw ex;
		}
		catch (Exception ex) {
			log.error("externalDNSlookup runs into", ex);
		}
		// Any other failure, such as the exec service being unavailable, is logged and reported as
		// an unknown host.
		throw new UnknownHostException(hostname);
	}

	/*
	 * (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#successfulTransmission(int)
	 */
	@Override
	public void successfulTransmission(int size) {
		// DO NOTHING
	}

	protected static boolean isIPAddress(String host) {
		final String[] octets = StringUtils.split(host, '.');
		if (octets.length == 4) {
			// the string has 4 octets, so maybe a legal IP address
			for (int i = 0; i < 4; i++) {
				// we need an integer between 0 and 255
				try {
					final int octet = Integer.parseInt(octets[i]);
					if (octet < 0 || octet > 255) {
						return false;
					}
				} catch (NumberFormatException ex) {
					return false;
				}
			}
			// if we reach this place, we have an IP address
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param hostname
	 * @return cache entry; holds the hostname itself if it cannot be resolved
	 */
	protected DNSCacheEntry lookupFromCacheOrServer(String hostname) {
		if (dnsCache.containsKey(hostname)) {
			// cache hit, but question if still valid
			final DNSCacheEntry cacheEntry = dnsCache.get(hostname);
			// A still-valid entry is returned as is; an expired one falls through and is replaced
			// by the put below.
			if (System.currentTimeMillis() < cacheEntry.invalidateTime) {
				return cacheEntry;
			}
			// entry is invalid, re-fetch (see below)
		}
		final DNSCacheEntry cacheEntry = new DNSCacheEntry();
		try {
			// Literal addresses never expire and need no resolver call.
			if (isIPAddress(hostname)) {
				// we have an IP address, no lookup needed
				cacheEntry.invalidateTime = Long.MAX_VALUE;
				cacheEntry.resolved = hostname;
			}
			else {
				// not cached or expired, resolve the hostname
				if (log.isTraceEnabled()) {
					log.trace("lookup hostname '" + hostname + "'");
				}
				try {
					cacheEntry.resolved = InetAddress.getByName(hostname).getHostAddress();
				} catch (UnknownHostException ex) {
					log.error("getHost() first try runs into", ex);
					// Second chance through the external program; if it also fails, the outer
					// catch handles it.
					cacheEntry.resolved = externalDNSlookup(hostname);
				}
				cacheEntry.invalidateTime = System.currentTimeMillis() + maximumCacheTTL;
				if (log.isTraceEnabled()) {
					log.trace("lookup hostname '" + hostname + "' (" + cacheEntry.resolved + ") done");
				}
			}
			// Reached only on success, so failed lookups are retried on every later call.
			dnsCache.put(hostname, cacheEntry);
		} catch (UnknownHostException ex) {
			log.error("getHost() runs into", ex);
			// fall back to the unresolved hostname, not cached
			cacheEntry.resolved = hostname;
		}
		// On failure the entry has invalidateTime 0, which getURL copies so its URL entry also
		// expires immediately.
		return cacheEntry;
	}

	protected static String parseDNSLookupIPResponse(String response, int exitCode, String hostname)
	throws IOException {
		if (exitCode != 0) {
			throw new UnknownHostException(hostname);
		}

		final String delm = "has address ";
		int index = response.indexOf(delm);
		if (index > 0) {
			response = response.substring(index + delm.length()).trim();
			if (isIPAddress(response)) {
				// so far so good
				return response;
			}
			throw new UnknownHostException(hostname);
		}
		// No marker found at a positive index means the output format is not understood.
		throw new IOException("dnslookup: unexpected response '" +response + "'");
	}

	protected class DNSCacheEntry {
		/**
		 * Resolved address, or the original hostname when resolution failed.
		 */
		String resolved;
		/**
		 * Expiry as epoch milliseconds; Long.MAX_VALUE for literal addresses.
		 */
		long invalidateTime;
	}
}
