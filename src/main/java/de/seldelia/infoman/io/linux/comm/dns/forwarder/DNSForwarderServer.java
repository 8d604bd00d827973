package de.seldelia.infoman.io.linux.comm.dns.forwarder;

import de.seldelia.infoman.io.linux.comm.dns.forwarder.impl.NSAddressManagerImpl;
import de.seldelia.util.config.ConfigParserUtil;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * <string>Usage:</string><br>
 * This is the main class of the DNS forwarder. The server runs on an own port and forwards the queries to the external name servers<br>
 * provided by the {@link NSAddressManager}.
 * </p>
 * <p>
 * <strong>Attention:</strong><br>
 * Important note on this class, neither this class nor the DNSDispatcher class checks if the packet which is received matches the pattern
 * </p>
 * 
 */
public class DNSForwarderServer {
	/**
	 * Logger for this class.
	 */
	private static final Log log = LogFactory.getLog(DNSForwarderServer.class);

	/**
	 * This field stores the buffer size that is set when the thread run method creates a new DatagramSocket
	 */
	private static int bufferSize = 512;

	/**
	 * This field contains the IDs or references of all running dispatcher thread
	 */
	private ArrayList dispatcherThreads = new ArrayList();

	/**
	 * This field contains the instance of the local port on which the name server listens<br>
	 * The default value is port 53
	 */
	private DatagramSocket localSocket;

	/**
	 * This field stores a reference to an external DNS server or a object which implements the interface NSAddressManager
	 * 
	 * @see NSAddressManager#getNSAddresses() for more information
	 */
	private NSAddressManager externalDNS;

	/**
	 * Set to true when {@link DNSForwarderServer#initialize(Properties)} has started the server
	 */
	private boolean isInitialized = false;

	private int timeout;

	/**
	 * Instances are created by {@link DNSForwarderServer#initialize(Properties)}
	 */
	private DNSForwarderServer() { /* nothing */
	}

	public static int getBufferSize() {
		return DNSForwarderServer.bufferSize;
	}

	public DatagramSocket getDatagramSocket() {
		return this.localSocket;
	}

	/**
	 * Returns no copy.
	 * 
	 * @return returns a reference to the NSAddressManager
	 * @see NSAddressManager#getNSAddresses() for more information
	 */
	public NSAddressManager getExternalDNS() {
		return this.externalDNS;
	}

	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * Creates and starts the server if it is enabled in the configuration.
	 * 
	 * @param configuration
	 *            configuration
	 * @return the started server, or null if it is disabled or the port cannot be bound
	 * @throws NullPointerException
	 *             if the configuration is null
	 * @throws IllegalStateException
	 *             if the configuration is empty
	 * @throws IllegalArgumentException
	 *             if the port is invalid
	 */
	public static DNSForwarderServer initialize(final Properties configuration) throws NullPointerException, IllegalStateException, IllegalArgumentException {
		if (configuration == null) {
			throw new NullPointerException("Configuration cannot be null!");
		} else if (configuration.isEmpty()) {
			throw new IllegalStateException("Configuration is empty!");
		} else {
			final String keyDNSfwEnabled = "network.dns.forwarder"; //$NON-NLS-1$
			final boolean enabled = ConfigParserUtil.parseBoolean(configuration.getProperty(keyDNSfwEnabled, Boolean.FALSE.toString()));
			if (enabled) {
				final DNSForwarderServer instance = new DNSForwarderServer();
				int port = -1;
				try {
					final String keyPort = "network.dns.forwarder.socket"; //$NON-NLS-1$
					port = ConfigParserUtil.parseInteger(configuration.getProperty(keyPort, "53")); //$NON-NLS-1$

					if (port < 0 || port > 65535) {
						throw new IllegalArgumentException("Invalid port " + port);
					}

					instance.localSocket = new DatagramSocket(port);
					if (instance.externalDNS == null) {
						instance.externalDNS = new NSAddressManagerImpl();
					}
					final String keyTimeout = "network.dns.forwarder.timeout"; //$NON-NLS-1$
					instance.timeout = ConfigParserUtil.parseInteger(configuration.getProperty(keyTimeout, "60000")); //$NON-NLS-1$			                           

					DNSDispatcher.setTimeout(instance.timeout);

					final String keyBufferSize = "network.dns.forwarder.bufferSize"; //$NON-NLS-1$

					DNSForwarderServer.bufferSize = ConfigParserUtil.parseInteger(configuration.getProperty(keyBufferSize, "512")); //$NON-NLS-1$

					final String keyRetryCount = "network.dns.forwarder.retryCount"; //$NON-NLS-1$

					DNSDispatcher.setRetryCount(ConfigParserUtil.parseInteger(configuration.getProperty(keyRetryCount, "3"))); //$NON-NLS-1$			                        

					final String keyTheadCount = "network.dns.forwarder.dispatcherThreads"; //$NON-NLS-1$
					final int threads = ConfigParserUtil.parseInteger(configuration.getProperty(keyTheadCount, "10")); //$NON-NLS-1$			                        

					for (int i = 0; i < threads; i++) {
						final DNSDispatcher resolver = new DNSDispatcher(instance.localSocket, instance);
						resolver.start();
						instance.dispatcherThreads.add(resolver);
					}
					instance.isInitialized = true;
					if (DNSForwarderServer.log.isTraceEnabled()) {
						DNSForwarderServer.log.trace("DNSForwarder server has started on port " + port);
						DNSForwarderServer.log.trace("Used packet size " + DNSForwarderServer.bufferSize);
						DNSForwarderServer.log.trace("Timeout " + instance.timeout);
						DNSForwarderServer.log.trace("Dispatcher threads running " + instance.dispatcherThreads.size());
						DNSForwarderServer.log.trace("Maximum retry attempts " + DNSDispatcher.getMaxRetry());
					}
					return instance;
				} catch (SocketException ex) {
					DNSForwarderServer.log.error("Unable to bind with port " + port, ex);
					return null;
				}
			} else {
				if (DNSForwarderServer.log.isDebugEnabled()) {
					DNSForwarderServer.log.debug("Server is disabled");
				}
				return null;
			}
		}
	}

	/**
	 * Set a reference to a class (NSAddressManager or external DNS)<br>
	 * which returns the address of the external name server
	 * 
	 * @param manager
	 *            - an instance to a class which has {@link NSAddressManager NSAdressManager} implemented
	 */
	public void setNSManager(final NSAddressManager manager) {
		this.externalDNS = manager;
	}

	/**
	 * Sets the timeout of all dispatchers. Calls {@link DNSDispatcher#setTimeout(int)}
	 * 
	 * @param millis
	 *            - timeout in milliseconds
	 * @see DNSDispatcher#setTimeout(int) for more information
	 */
	public void setTimeout(final int millis) {
		DNSDispatcher.setTimeout(millis);
	}

	/**
	 * Shuts the dns server down
	 */
	public void shutdown() {
		if (this.isInitialized) {
			for (final Iterator i = this.dispatcherThreads.iterator(); i.hasNext();) {
				((DNSDispatcher) i.next()).halt();
			}
			this.localSocket.close();
			this.isInitialized = false;
		}
	}
}
