/*
 * Runs an IPsec VPN link through a NetworkUtil built from the connection configuration, so
 * configureConnection must run before connect, disconnect or isConnected. connect brings the VPN
 * up, optionally pings a host in a fixed number of rounds, schedules periodic pings on this
 * instance's timer, then reports the ppp0 address to listeners. disconnect notifies listeners,
 * cancels the periodic ping task, tears the VPN down and notifies again.
 */
package de.seldelia.infoman.io.linux.comm.ipsec;

import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;
import de.seldelia.infoman.io.linux.comm.Ping;
import de.seldelia.infoman.io.linux.comm.gprs.NetworkUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPsecService extends AbstractCommunicationService implements Singleton {

	
    static final Log log = LogFactory.getLog(IPsecService.class);
	
    private NetworkUtil networkUtil;
    private Properties properties;

    /**
     * One Timer serves every reconnect; only its individual tasks are cancelled, through
     * continouesPingTask.
     */
    private final Timer timer = new Timer();
    
    private TimerTask continouesPingTask;

	public IPsecService() {
		super(log);

		log.debug("IPsecService()");
	}

	public void configureConnection(Map connectionConfiguration)	throws Exception {
		super.configureConnection(connectionConfiguration);

		properties = new Properties();
		properties.putAll(connectionConfiguration);

		networkUtil = new NetworkUtil(properties);
    }

	public void connect() throws IOException {

		networkUtil.connectVPN();
		
		executeConnectPing();
		
		startContinuousPing();
		
		try {
			// A failed address lookup is only logged, so connect still returns normally after the
			// VPN is up.
			fireConnect(networkUtil.getInetAddress("ppp0"));
		} catch (Exception ex) {
			log.error("connect() runs into", ex);
		}

	}

	public void disconnect() throws IOException {
		
		fireBeforeDisconnect();
		
		if (continouesPingTask != null)
			continouesPingTask.cancel();
		
		networkUtil.disconnectVPN();
		
		fireDisconnect();
	}

	public String getType() {
		return "ipsec";
	}

	public boolean isConnected() throws IOException {
		return networkUtil.isVPNconnected();
	}
	
	protected void executeConnectPing() {
		
		// Example: cycle 3 and interval 1000 give three ping rounds, each followed by a one-second
		// sleep, about three seconds plus ping time.
		if (!ConfigParserUtil.parseBoolean(properties.getProperty("network.ipsec.ping.connect"))) {
			log.trace("connect ping disabled");
			return;
		}
			
		try {
			InetAddress host = InetAddress.getByName(properties.getProperty("network.ipsec.ping.connect.host"));
			int count = ConfigParserUtil.parseInteger(properties.getProperty("network.ipsec.ping.connect.count"));
			int interval = ConfigParserUtil.parseInteger(properties.getProperty("network.ipsec.ping.connect.interval"));
			int cycle = ConfigParserUtil.parseInteger(properties.getProperty("network.ipsec.ping.connect.cycle"));
			
			for(int index = 0 ; index < cycle ; index++) {
				
				try {
					Ping.ping(host, count);
				} catch (Exception ex) {
					log.error("connectPing runs into", ex);
				}
				Thread.sleep(interval);
			}
			
		} catch (Exception ex) {
			log.error("executeConnectPing() runs into", ex);
		}
		
	}
	
	protected void startContinuousPing() {
		
		if (!ConfigParserUtil.parseBoolean(properties.getProperty("network.ipsec.ping.continuous"))) {
			log.trace("continuous ping disabled");
			return;
		}

		// Cancelling the old task keeps a repeated connect from leaving two tasks pinging at once.
		if (continouesPingTask != null)
			continouesPingTask.cancel();
		
		try {
			final InetAddress host = InetAddress.getByName(properties.getProperty("network.ipsec.ping.continuous.host"));
			final int count = ConfigParserUtil.parseInteger(properties.getProperty("network.ipsec.ping.continuous.count"));
			int interval = ConfigParserUtil.parseInteger(properties.getProperty("network.ipsec.ping.continuous.interval"));
			
			continouesPingTask = new TimerTask() {

				public void run() {
						try {
							Ping.ping(host, count);
						} catch (Exception ex) {
							log.error("connectPing runs into", ex);
						}
				}
			};
			
			// The first ping runs after interval milliseconds, then one runs every interval
			// milliseconds; a negative delay or non-positive period makes Timer throw
			// IllegalArgumentException, which the catch below logs.
			timer.schedule(continouesPingTask, interval, interval);
			
			
		} catch (Exception ex) {
			log.error("startContinuousPing() runs into", ex);
		}
		
	}	
}
