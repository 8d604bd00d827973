package de.seldelia.infoman.handler.rts;

import de.seldelia.util.config.ConfigParserUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves endpoint URLs by type. The URI paths come from the "network.event.protocol.http.uri"
 * properties. Full URLs are cached in urlCache, which also holds URLs taken verbatim from the
 * legacy wwt.url.* keys.
 */
public class RTSEndpointImpl
implements RTSEndpoint {

	/**
	 * This is the value java.net.URL.getPort() returns when the URL has no explicit port, so
	 * buildURL then leaves the port out.
	 */
	private static final int NOT_SET = -1;

	private static final Log log = LogFactory.getLog(RTSEndpointImpl.class);

	protected final Map<String, String> uris = new HashMap<String, String>();

	/**
	 * Entries placed here directly win over built URLs, because getURL only builds on a cache
	 * miss.
	 */
	protected final Map<String, String> urlCache = new HashMap<String, String>();

	private Properties configuration;

	private String host;

	private String protocol;

	private int destinationPort = NOT_SET;

	private int udpDestinationPort;

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public synchronized String getURL(String type) {
		String url = urlCache.get(type);
		if (url != null) {
			// cache hit
			return url;
		}
		// Throws IllegalArgumentException when the type has no configured URI, and nothing is
		// cached then.
		url = buildURL(protocol, host, destinationPort, getURI(type));
		urlCache.put(type, url);
		return url;
	}

	@Override
	public int getUdpDestinationPort() {
		return udpDestinationPort;
	}

	/**
	 * Rebuilds all state from the configuration. If "network.rts.server" is blank, protocol, host
	 * and port keep their previous values. A missing or non-numeric UDP port fails the whole init
	 * with IllegalArgumentException.
	 */
	@Override
	public synchronized void init(Properties configuration) {
		uris.clear();
		urlCache.clear();
		this.configuration = configuration;
		// The legacy step runs after this block, so a wwt.url.uncompressed URL overrides the
		// protocol, host and port from network.rts.server. completeURLCache then only fills the
		// types still missing.
		try {
			String serverStr = StringUtils.trimToNull(configuration.getProperty("network.rts.server"));
			if (serverStr != null) {
				URL server = new URL(serverStr);
				this.host = server.getHost();
				this.protocol = server.getProtocol();
				this.destinationPort = server.getPort();
			}
			this.udpDestinationPort = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.destinationPort"));
			loadURIsFromConfiguration();
		} catch (Exception ex) {
			log.error("runs during init() into", ex);
			throw new IllegalArgumentException(ex.getMessage());
		}
		// legacy configuration keys
		addURLsByDeprecatedConfiguraion();
		// fill the toBeDefined URLs (that are not found in the original configuration)
		completeURLCache();
	}

	/**
	 * Requires init to have run, because the legacy step reads the stored configuration.
	 */
	public synchronized void setHost(String host) {
		host = StringUtils.trimToNull(host);
		if (host == null) {
			throw new IllegalArgumentException("parameter host cannot be null or empty");
		}
		this.host = host;
		urlCache.clear();
		addURLsByDeprecatedConfiguraion();
		// The legacy step can reset host from wwt.url.uncompressed, so the given host is applied
		// again. The cache is cleared so URLs are rebuilt lazily with this host.
		this.host = host;
		urlCache.clear();
	}

	public void setUdpDestinationPort(int udpDestinationPort) {
		this.udpDestinationPort = udpDestinationPort;
	}

	protected static String buildURL(String protocol, String host, int port, String path) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(protocol);
		buffer.append("://");
		buffer.append(host);
		if (port != NOT_SET) {
			buffer.append(":");
			buffer.append(port);
		}
		buffer.append(path);
		return buffer.toString();
	}

	/**
	 * Add an URL to the internal cache using the given type as key.
	 * @param type cache key
	 * @param url URL string
	 */
	protected void addURL(String type, String url) {
		urlCache.put(type, url);
	}

	/**
	 * Add an URL to the internal cache using the given type as key.
	 * <p>
	 * The URL string value is retrieved from the Properties object.
	 *
	 * @param type cache key
	 * @param key key in Properties object
	 * @return <code>true</code>, if a value was found, otherwise <code>false</code>
	 */
	protected boolean addURLFromConfiguraiton(String type, String key) {
		// Blank values count as absent.
		String value = StringUtils.trimToNull(configuration.getProperty(key));
		if (value != null) {
			urlCache.put(type, value);
			return true;
		}
		return false;
	}

	/**
	 * Reads the URLs from the legacy wwt.url.* configuration keys; URLs
	 * missing there are built from the protocol, host and port of the
	 * uncompressed URL.
	 */
	protected void addURLsByDeprecatedConfiguraion() {
		// Only runs when the legacy uncompressed key exists. If its URL cannot be parsed, the
		// error is logged and the previous protocol, host and port stay in use, while the raw
		// string is still cached.
		if (configuration.containsKey("wwt.url.uncompressed")) {
			String urlStr = configuration.getProperty("wwt.url.uncompressed");
			URL url = null;
			try {
				url = new URL(urlStr);
				this.protocol = url.getProtocol();
				this.host = url.getHost();
				this.destinationPort = url.getPort();
			}
			catch (Exception ex) {
				log.error("runs into", ex);
			}
			addURLFromConfiguraiton("uncompressed", "wwt.url.uncompressed");
			addURLFromConfiguraiton("compressed", "wwt.url.compressed");
			// Building needs a matching URI type; if it is missing, getURL throws
			// IllegalArgumentException out of init or setHost.
			if (! addURLFromConfiguraiton("multi", "wwt.url.multi")) {
				// no multi URL in the configuration, so compile it
				getURL("multi");
			}
			if (! addURLFromConfiguraiton("acl", "wwt.url.acl")) {
				// no acl URL in the configuration, so compile it
				getURL("acl");
			}
			if (! addURLFromConfiguraiton("update", "wwt.url.update")) {
				// no update URL in the configuration, so compile it
				getURL("update");
			}
			if (! addURLFromConfiguraiton("geofencing", "wwt.url.geof")) {
				// no geofencing URL in the configuration, so compile it
				getURL("geofencing");
			}
		}
	}

	/**
	 * Builds a URL for every configured type; types already cached keep their value.
	 */
	protected void completeURLCache() {
		for (String key : uris.keySet()) {
			getURL(key);
		}
	}

	protected String getURI(String type) {
		String uri = uris.get(type);
		if (uri == null) {
			throw new IllegalArgumentException("no URI of type " + type + " found");
		}
		return uri;
	}

	protected void loadURIsFromConfiguration() {
		// Raw cast: the values must be Strings, or reading them through getURI fails with
		// ClassCastException.
		uris.putAll((Map) ConfigParserUtil.getAllPropertiesByPrefix(configuration, "network.event.protocol.http.uri"));
	}

}
