package de.seldelia.infoman.io.linux.comm.gprs;

import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PPP based GPRS connection service.
 *
 */
public class GprsPPPService extends AbstractCommunicationService implements Singleton {

	private static final Log log = LogFactory.getLog(GprsPPPService.class);

	/**
	 * Contains different connection informations which have
	 * been collected while establishing
	 * the current connection.
	 */
	private Map infos;

	/**
	 * Util to connect to and disconnect from GPRS.
	 */
	private NetworkUtil networkUtil;

	/**
	 * Constructor.
	 */
	public GprsPPPService() {
		super(log);
	}

	/**
	 * Configure the connection.
	 * <p/>
	 * This method is to be called before calling <code>connect</code>.
	 *
	 * @param connectionConfiguration The connection configuration parameters.
	 */
	public synchronized void configureConnection(Map connectionConfiguration) throws Exception {
		super.configureConnection(connectionConfiguration);
		Properties properties = new Properties();
		properties.putAll(connectionConfiguration);
		this.networkUtil = new NetworkUtil(properties);
	}

	/**
	 * Establishes the connection. In case of an error
	 * an IOException is thrown.
	 */
	public synchronized void connect() throws IOException {
		log.trace("connect()");
		if (isConnected()) {
			log.debug("already connected");
			return;
		}
		try {
			disconnect();
		} catch (Exception ex) {
			log.error("connect() runs during save disconnect into", ex);
		}
		if (this.networkUtil == null) {
			throw new IllegalStateException("call configureConnection() first");
		}
		try {
			this.infos = this.networkUtil.connectGPRS();
		} catch (IOException ex) {
			log.error("runs during connect into", ex);
			fireConnectionError(ex);
			throw ex;
		}
		log.trace("connect() - done");

		dumpConnectionInfos();
		// Poll until ppp0 has been assigned an address.
		InetAddress inetAddress = null;
		int tryCounter = 0;
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
		}
		long ipTestSleep = 300;
		do {
			try {
				inetAddress = this.networkUtil.getInetAddress("ppp0");
			} catch (Exception ex) {
				log.error("runs into", ex);
				throw new IOException("cannot get inet address");
			}
			if (inetAddress == null) {
				if(tryCounter>1) {
					ipTestSleep = 1000;
				}
				try {
					Thread.sleep(ipTestSleep);
				} catch (InterruptedException ex) {
				}
				tryCounter++;
			}
		} while (inetAddress == null && tryCounter < 5);

		if (inetAddress != null) {
			try {
				fireConnect(inetAddress);
			} catch (Exception ex) {
				log.error("connect() runs during get InetAddress into", ex);
			}
		} else {
			throw new IOException("IP Address timeout");
		}
	}

	/**
	 * Stops the connection.
	 *
	 * @throws IOException If anything goes wrong
	 */
	public synchronized void disconnect() throws IOException {
		log.trace("disconnect()");
		fireBeforeDisconnect();
		if (this.networkUtil == null) {
			log.debug("disconnect() called but no connection found");
			return;
		}
		this.networkUtil.disconnectGPRS();
		log.trace("disconnect() - done");
		fireDisconnect();
	}

	/**
	 * Returns an unmodifiable Map of different connection informations which have
	 * been collected during establising
	 * the current connection.
	 *
	 * @return The connection informations.
	 */
	public Map getInfos() {
		if (this.infos == null) {
			// Return an empty Map.
			return Collections.unmodifiableMap(new HashMap());
		}
		return Collections.unmodifiableMap(this.infos);
	}

	/**
	 * Returns "gprs"
	 *
	 * @return The value "gprs"
	 */
	public String getType() {
		return "gprs";
	}

	/**
	 * Returns true iff the connection is established.
	 *
	 * @return iff the connection is established
	 */
	public boolean isConnected() throws IOException {
		if (this.networkUtil == null) {
			return false;
		}
		return this.networkUtil.isPPPconnected();
	}

	/**
	 * Shutdown the software modem.
	 */
	public synchronized void softwareModemShutdown() throws IOException {
		if (this.networkUtil == null) {
			throw new IllegalStateException("call configureConnection() first");
		}
		this.networkUtil.softwareModemShutdown();
	}

	/**
	 * If trace logging is enabled all connection infos 
	 * will be printed out through the logging API.
	 */
	protected void dumpConnectionInfos() {
		if (log.isTraceEnabled() && this.infos != null) {
			Iterator it = this.infos.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				log.trace("dumpConnectionInfos() " + entry.getKey() + ":" + entry.getValue());
			}
		}
	}
}
