/*
 * Builds a map of named network channels from a Properties configuration, then runs a background
 * daemon loop that supervises them. Each pass runs any queued workaround and any error-driven
 * recovery, connects channels, and makes the default channel the active route. If the default is
 * down, the GPRS fallback takes its place when available. The pass then sets a shared allowed flag
 * that senders block on, and waits `retryTimeout`. Channel callbacks,
 * `reportCommunicationProblem`, `executeWorkaround` and `stop` all notify the monitor on `this` to
 * end that wait early. `configure` fills the channel map and the default/fallback references that
 * the loop started by `start` works on.
 */
package de.seldelia.infoman.io.linux.comm2.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.comm2.ChannelWorkaround;
import de.seldelia.infoman.io.linux.comm2.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerSender;
import de.seldelia.infoman.io.linux.comm2.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.comm2.channel.EthernetChannel;
import de.seldelia.infoman.io.linux.comm2.channel.IPsecChannel;
import de.seldelia.infoman.io.linux.comm2.channel.NoneChannel;
import de.seldelia.infoman.io.linux.comm2.channel.OpenVPNChannel;
import de.seldelia.infoman.io.linux.comm2.channel.gprs.GPRSChannel;
import de.seldelia.infoman.io.linux.comm2.channel.gprs.GPSEnableException;
import de.seldelia.infoman.io.linux.comm2.channel.gprs.GPSException;
import de.seldelia.infoman.io.linux.comm2.channel.wifi.WifiChannel;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager for infoman communication utils.
 * 
 *
 */
public class CommunicationManagerImpl
		implements CommunicationManagerSender, CommunicationManagerControl, Runnable, InfomanCommunicationListener {
	
	private static final Log log = LogFactory.getLog(CommunicationManagerImpl.class);
	
	/**
	 * Default time in ms (60,000) that `waitUntilCommunicationIsAllowed` blocks a sender.
	 */
	static final int DEFAULT_COMM_WAIT_TIMEOUT = 60 * 1000;
	
	/** Instance counter. */
	private static int instanceCount = 0;
	
	/** Retry interval in msc. */
	private static final int DEFAULT_RETRY_INTERVAL_IF_PROBLEM = 30 * 1000;
	
	/** Retry interval in msc. */
	private static final int DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK = 5 * 60 * 1000;
	
	/**
	 * `stop()` waits at most 60,000 ms for the loop thread to end.
	 */
	private static final int DEFAULT_STOP_JOIN_TIMEOUT = 60 * 1000;
	
	/**
	 * Separate monitor from `this`, guarding writes to `communicationIsAllowed` and
	 * `retryTimeout`; senders wait on it and `allowCommunication` notifies it.
	 */
	final Object communicationIsAllowedSync = new Object();
	
	/** Current active channel. */
	CommunicationChannel activeChannel;
	
	/** Default network connection. */
	CommunicationChannel defaultChannel;
	
	/** Slow back up communication channel. */
	CommunicationChannel fallbackChannel;
	
	/** My own thread. */
	Thread thread;
	
	/** We are allowed to communicate. Set by controller thread. */
	volatile boolean communicationIsAllowed = false;
	
	/**
	 * Set by `specialCommunicationExceptionHandling` on a `GPSException`; read and cleared once by
	 * `resetDisconnectWorkaround` on the loop thread.
	 */
	volatile boolean executeGPSreset;
	
	/** Thread should stop. */
	volatile boolean stop;
	
	/**
	 * Set on a `GPSEnableException`; consumed once by `resetDisconnectWorkaround`, which then
	 * tries to power the gprs hardware on.
	 */
	volatile boolean switchOnGPSModule;
	
	/** Wait before communication. */
	int communicationWaitTimeout = DEFAULT_COMM_WAIT_TIMEOUT;
	
	/** Error counter. */
	int errorCounter;
	
	/** Communication retries interva. */
	int retryIntervalIfEverthingOk = DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK;
	
	/** Communication retries interva. */
	int retryIntervalIfProblem = DEFAULT_RETRY_INTERVAL_IF_PROBLEM;
	
	/**
	 * Raw map from key ("none", "wifi", "eth", "gprs", "ipsec", "openvpn") to channel, rebuilt by
	 * `configureChannels`.
	 */
	private final Map channels = new HashMap();
	
	/**
	 * Single slot guarded by `this`: a newer `executeWorkaround` replaces one that has not yet
	 * run.
	 */
	private ChannelWorkaround pendingWorkaorund;
	
	/**
	 * Time the loop waits between passes; `allowCommunication` and `forbidCommunication` switch it
	 * between the ok and problem intervals.
	 */
	private int retryTimeout = DEFAULT_RETRY_INTERVAL_IF_PROBLEM;
	
	/**
	 * Registers the listener on the channels present now; channels created by a later `configure`
	 * do not get it.
	 */
	public void addInfomanCommunicationListener(InfomanCommunicationListener listener) {
		Iterator it = channels.values().iterator();
		while (it.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) it.next();
			channel.addInfomanCommunicationListener(listener);
		}
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#beforeDisconnect()
	 */
	public void beforeDisconnect() {
		
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationError(java.lang.Throwable)
	 */
	public void communicationError(Throwable ex) {
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationInformation(java.lang.String)
	 */
	public void communicationInformation(String msg) {
	}
	
	/**
	 * @see de.seldelia.infoman.io.linux.comm2.CommunicationManager#configure(java.util.Properties)
	 */
	public void configure(	Properties configuration) {
		log.trace("configure()");

		// Channels are built first; if that throws `IllegalArgumentException`, the timeout fields
		// keep their earlier values.
		configureChannels(configuration);
		
		communicationWaitTimeout = ConfigParserUtil.getInteger(	configuration,
																"network.comm.waitForCommunication",
																DEFAULT_COMM_WAIT_TIMEOUT);
		retryIntervalIfEverthingOk = ConfigParserUtil.getInteger(	configuration,
																	"network.comm.retryTimeoutIfOk",
																	DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK);
		retryIntervalIfProblem = ConfigParserUtil.getInteger(	configuration,
																"network.comm.retryTimeoutIfProblem",
																DEFAULT_RETRY_INTERVAL_IF_PROBLEM);
		
		log.trace("configure() - done");
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#connected(java.net.InetAddress)
	 */
	public void connected(	InetAddress inetAddress) {
		// Wakes the loop's `wait(retryTimeout)` so routing is re-evaluated at once after a channel
		// connects.
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#connectionError(java.io.IOException)
	 */
	public void connectionError(	IOException ex) {
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#disconnected()
	 */
	public void disconnected() {
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * Queues the workaround and wakes the loop, which runs it at the start of its next pass.
	 */
	public synchronized void executeWorkaround(	ChannelWorkaround workaround) {
		pendingWorkaorund = workaround;
		notifyAll();
	}

	public void executeWorkaroundBlocking(	ChannelWorkaround workaround) {
		// Locks the workaround before queuing it. `executePendingWorkaround` synchronizes on the
		// same object to run it and notify it, so that notify cannot come before this wait begins;
		// `wait` releases the lock. An interrupt is swallowed and the method returns early.
		synchronized (workaround) {
			executeWorkaround(workaround);
			try {
				workaround.wait();
			} catch (InterruptedException ex) {
			}
		}
	}
	
	public CommunicationChannel getActiveChannel() {
		return activeChannel;
	}
	
	/**
	 * @see de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl#getChannel(java.lang.String)
	 */
	public CommunicationChannel getChannel(	String channelName) {
		CommunicationChannel channel = (CommunicationChannel) channels.get(channelName);
		// The wifi channel is always stored under "wifi", so "wlan" falls back to it: with
		// dev="wlan", `get("wlan")` is null and `get("wifi")` is returned.
		if (channel == null
				&& channelName.equals("wlan")) {
			channel = (CommunicationChannel) channels.get("wifi");
		}
		return channel;
	}
	
	/**
	 * @see de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl#getSender()
	 */
	public CommunicationManagerSender getSender() {
		return this;
	}
	
	public boolean isCommunicationAllowed() {
		// Read without locking; the field is volatile.
		return communicationIsAllowed;
	}
	
	public void removeInfomanCommunicationListener(	InfomanCommunicationListener listener) {
		Iterator it = channels.values().iterator();
		while (it.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) it.next();
			channel.removeInfomanCommunicationListener(listener);
		}
	}
	
	public synchronized void reportCommunicationProblem(	Throwable ex) {
		// Counts consecutive problems; `resetDisconnectWorkaround` compares this count with the
		// active channel's thresholds on the next pass.
		errorCounter = errorCounter+1;
		forbidCommunication();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer()
					.append("reportCommunicationProblem() errorCounter: ")
					.append(errorCounter)
						.toString());
		}
		specialCommunicationExceptionHandling(ex);
		// Wakes the loop so recovery runs right away instead of after `retryTimeout`.
		notifyAll();
	}
	
	public synchronized void reportCommunicationSuccesful() {
		// A success restarts the threshold counting from zero.
		errorCounter = 0;
	}
	
	public void run() {
		log.debug("started");
		do {
			log.trace("test loop");
			try{
				// Recovery runs before connecting, so a reset or reconnect done here is followed
				// by a fresh connect in the same pass.
				resetDisconnectWorkaround();

				// Connect channels:
				connectAllChannels();
				// check channels: if default is not active try to activate fallback
				boolean defaultAvailable = isChannelAvailable(	defaultChannel);
				boolean fallbackAvailable = false;
				boolean channelChanged = false;
				// The fallback is considered only when the default is unavailable; a usable
				// default always wins, even while the fallback is active.
				if (!defaultAvailable) {
					fallbackAvailable = isChannelAvailable(	fallbackChannel);
					if (fallbackAvailable) {
						channelChanged = setActiveChannel(	fallbackChannel,
															true);
					}
				} else {
					channelChanged = setActiveChannel(	defaultChannel,
														true);
				}
				
				if (channelChanged) {
					log.trace("channel/routing changed");
				}
				
				// Example: default down and no fallback configured (null) means both flags are
				// false, so senders are blocked.
				if (!defaultAvailable
						&& !fallbackAvailable) {
					forbidCommunication();
				} else {
					allowCommunication();
				}
				
				// A workaround queued during this pass skips the wait; `continue` goes to the
				// `while (!stop)` check and starts a new pass at once.
				if (getPendingWorkaround() != null) {
					continue;
				}

				try {
					synchronized (this) {
						// `stop` is read under the same lock that `stop()` notifies on, so a stop
						// request is seen either here or by the waiting thread.
						if (!stop) {
							// Woken early by `connected`, `disconnected`, a problem report, a
							// workaround or `stop`; otherwise it sleeps `retryTimeout` ms
							// (defaults: 5 min ok, 30 s problem).
							this.wait(retryTimeout);
							
						} else {
							shutdownAllChannels();
							return;
						}
					}
				} catch (InterruptedException ex) {
					log.error("runs into",
								ex);
				}
			}catch(Throwable ex){
				// Catching `Throwable` keeps the thread alive; the next pass then begins
				// immediately without a wait.
				log.error("test loop runs into",
							ex);
			}
		} while (!stop);
		
		// Reached when `stop` is seen at the loop condition, for example after an interrupted wait
		// or a caught error.
		shutdownAllChannels();
		
		log.trace("leave");
	}
	
	public void start() {
		log.trace("start()");
		// Cleared so a manager stopped earlier can be started again. The daemon thread does not
		// keep the JVM running, and the first instance is named "CommunicationManager-0".
		stop = false;
		this.thread = new Thread(	DefaultThreadGroup.getSharedInstance(),
												this,
												new StringBuffer()
														.append("CommunicationManager-")
														.append(getInstanceCount())
															.toString());
		this.thread.setDaemon(true);
		this.thread.start();
		log.trace("start() done");
	}
	
	public void stop() {
		log.trace("stop()");
		// Set before notifying, so the woken loop sees it when it rechecks under the lock.
		stop = true;
		synchronized (this) {
			notifyAll();
		}
		try {
			// Returns after 60 s even if the loop is still shutting channels down.
			thread.join(DEFAULT_STOP_JOIN_TIMEOUT);
		} catch (InterruptedException ex) {
			log.error("runs into",
						ex);
		}
		log.trace("stop() done");
	}
	
	/**
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#successfulTransmission()
	 */
	public void successfulTransmission() {
		
	}
	
	public void waitUntilCommunicationIsAllowed() {
		log.trace("waitUntilCommunicationIsAllowed()");
		long startWait = 0;
		try {
			synchronized (communicationIsAllowedSync) {
				// Checked once, not in a loop: the method returns after the timeout or any notify,
				// even if communication is still not allowed, so callers cannot assume permission
				// on return.
				if (!communicationIsAllowed) {
					log.trace("waitUntilCommunicationIsAllowed() - wait");
					if (log.isTraceEnabled()) {
						// The start time is taken only for trace output; the logged duration stays
						// 0 when no wait happened.
						startWait = System.currentTimeMillis();
					}
					this.communicationIsAllowedSync.wait(communicationWaitTimeout);
				}
			}
		} catch (InterruptedException ex) {
			log.error("waitUntilCommunicationIsAllowed()",
						ex);
		}
		if (log.isTraceEnabled()) {
			long duration = 0;
			if (startWait > 0) {
				duration = System.currentTimeMillis() - startWait;
			}
			log.trace(new StringBuffer()
					.append("waitUntilCommunicationIsAllowed() - done; duration: ")
					.append(duration)
						.toString());
		}
	}
	
	/**
	 * @see de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl#wakeupAfterStandby()
	 */
	public void wakeupAfterStandby() {
		Iterator it = channels.values().iterator();
		while (it.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) it.next();
			try {
				// Each channel is handled on its own; one failing channel does not stop the others
				// from waking.
				channel.wakeupAfterStandby();
			} catch (Exception ex) {
				log.error("wakeupAfterStandby()",
							ex);
		}
	}
	}
	
	protected void addChannel(	String key,
									CommunicationChannel channel) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer()
					.append("addChannel() '")
					.append(key)
					.append("' ")
					.append(channel)
						.toString());
		}
		// A later call with the same key replaces the earlier channel.
		channels.put(key,
						channel);
	}
	
	protected void allowCommunication() {
		synchronized (communicationIsAllowedSync) {
			log.trace("communication is allowed");
			communicationIsAllowed = true;
			// Releases senders blocked in `waitUntilCommunicationIsAllowed`; the loop then waits
			// the longer ok interval.
			communicationIsAllowedSync.notifyAll();
			retryTimeout = retryIntervalIfEverthingOk;
		}
	}
	
	protected void configureChannels(	Properties configuration) {
		log.trace("configureChannels");
		
		// Cleared so reconfiguration starts fresh; listeners added earlier through
		// `addInfomanCommunicationListener` are not carried over to the new instances.
		channels.clear();

		// `network.dev` is required; an absent value makes `dev.equals` throw
		// `NullPointerException`.
		String dev = configuration.getProperty("network.dev");
		
		if (dev.equals("none")) {
			addChannel(	"none",
						new NoneChannel(this));
		}

		if (isWifiConfigured(dev)) {
			addChannel(	"wifi",
						new WifiChannel(this));
		} else {
			try {
				// When wifi is not the device, a WifiChannel is still configured but not stored in
				// the map.
				new WifiChannel(this).configure(configuration);
			} catch (IOException ex) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer()
							.append("configure() runs during init wifi into")
								.toString(),
							ex);
				}
			}
		}
		addChannel(	"eth",
					new EthernetChannel(this));

		boolean gpsConfigured = ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.geo"));

		// Example: dev="eth" with `infoman.geo` true adds gprs on demand, while dev="wifi" with
		// gprsFallback set adds it not on demand. Gprs is on demand only when GPS alone requires
		// it.
		if (dev.equals("gprs")
				|| isFallbackConfigured(	dev,
											configuration)
				|| gpsConfigured) {
			GPRSChannel gprsChannel = new GPRSChannel(this);
			gprsChannel.setOnDemand(!dev.equals("gprs")
					&& !isFallbackConfigured(	dev,
												configuration)
					&& gpsConfigured);
			addChannel(	"gprs",
						gprsChannel);
		}

		addChannel(	"ipsec",
					new IPsecChannel(this));
		
		addChannel(	"openvpn",
					new OpenVPNChannel(this));
		
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer()
					.append("configureChannels() channels: ")
					.append(channels.size())
						.toString());
		}
		
		// Each channel is configured on its own; a failure is logged, and that channel stays in
		// the map without this manager as its listener.
		Iterator it = channels.values().iterator();
		while (it.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) it.next();
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer()
						.append("try to configure ")
						.append(channel)
							.toString());
			}
			try {
				channel.configure(configuration);
				channel.addInfomanCommunicationListener(this);
				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer()
							.append("configured ")
							.append(channel)
								.toString());
				}
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer()
							.append("configure() runs during init ")
							.append(channel)
							.append(" into")
								.toString(),
							ex);
		}
	}
		}
		
		// Looked up through `getChannel` so "wlan" resolves to wifi; an unknown device name
		// throws.
		defaultChannel = getChannel(dev);
		if (defaultChannel == null) {
			throw new IllegalArgumentException(new StringBuffer()
					.append("unkown default communication channel '")
					.append(dev)
					.append("'")
						.toString());
		}
		// The fallback is always gprs, and only when wifi is the default and
		// `infoman.network.gprsFallback` is configured.
		if (isFallbackConfigured(	dev,
									configuration)) {
			fallbackChannel = (CommunicationChannel) channels.get("gprs");
		} else {
			fallbackChannel = null;
		}
		
		log.trace("configureChannels() - done");
	}
	
	protected void connectAllChannels() {
		log.trace("connectAllChannels()");

		// Default and fallback connect first; the loop below skips them and any on-demand channel.
		connectChannel(defaultChannel);
		connectChannel(fallbackChannel);

		Iterator it = channels.values().iterator();
		while (it.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) it.next();
			if (channel == defaultChannel
					|| channel == fallbackChannel) {
				continue;
			}
			if (channel.isOnDemand()) {
				continue;
			}
			connectChannel(channel);
		}
		log.trace("connectAllChannels() - done");
	}
	
	protected void connectChannel(	CommunicationChannel channel) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer()
					.append("connectChannel() ")
					.append(channel)
						.toString());
		}
		try {
		// Already connected channels are left alone; a null channel (no fallback) is skipped.
		if (channel != null
					&& !channel.isConnected()) {
			channel.connect();
		}
		} catch (IOException ex) {
			log.error("connectChannel()",
						ex);
		}
	}
	
	protected void executePendingWorkaround() {
		ChannelWorkaround workaround = getPendingWorkaround();
		if (workaround != null) {
			// Senders are blocked while the workaround works on the active channel.
			if (activeChannel != null
						&& activeChannel == workaround.getChannel()) {
				forbidCommunication();
			}
			synchronized (workaround) {
			try {
				workaround.run();
			} catch (Exception ex) {
				log.error("resetDisconnectWorkaround() peding workaorund runs into",
							ex);
			} finally {
						synchronized (this) {
							// Cleared only if no newer workaround replaced this one, so the newer
							// one stays queued for the next pass.
							if (pendingWorkaorund == workaround) {
								pendingWorkaorund = null;
							}
						}
						// Releases a caller blocked in `executeWorkaroundBlocking`; this runs even
						// if the workaround threw.
						workaround.notifyAll();
			}
			}
		}
	}
	
	protected void forbidCommunication() {
		synchronized (communicationIsAllowedSync) {
			log.trace("communication is not allowed");
			communicationIsAllowed = false;
			// The loop now retries after the shorter problem interval (default 30 s).
			retryTimeout = retryIntervalIfProblem;
		}
	}
	
	protected synchronized ChannelWorkaround getPendingWorkaround() {
		return pendingWorkaorund;
	}
	
	protected boolean isChannelAvailable(	CommunicationChannel channel) {
		if (channel == null) {
			return false;
		}
		try {
			// Link quality must be strictly greater than the channel's minimum; an `IOException`
			// counts as unavailable.
			return channel.isConnected() && channel.getLinkQuality() > channel.getMinimalLinkQuality();
		} catch (IOException ex) {
			log.error("runs into",
						ex);
			return false;
		}
	}
	
	protected boolean isFallbackConfigured(	String dev,
																Properties configuration) {
		// A fallback exists only for a wifi default ("wifi" or "wlan").
		return isWifiConfigured(dev)
				&& ConfigParserUtil.isConfigurationAvailable(	configuration,
																"infoman.network.gprsFallback");
	}
	
	protected boolean isWifiConfigured(	String dev) {
		return dev.equals("wifi")
				|| dev.equals("wlan");
	}
	
	protected void removeActiveChannel() {
		activeChannel = null;
	}
	
	protected void resetDisconnectWorkaround() {
						executePendingWorkaround();
		
		// Test error counter: execute workaround;
		if (activeChannel != null) {
		try {
				// The reset threshold is checked first, then the reconnect threshold; below both,
				// the channel gets its own handling with the current count.
				if (ChannelUtil.isWorkaroundNecessary(	errorCounter,
														activeChannel.getErrorCountBeforeReset())) {
				activeChannel.resetWorkaround();
				} else if (ChannelUtil.isWorkaroundNecessary(	errorCounter,
																activeChannel.getErrorCountBeforeReconnect())) {
					activeChannel.disconnectWorkaround();
			} else {
					activeChannel.executeWorkaround(errorCounter);
			}
		} catch (IOException ex) {
				log.error("runs during disconnect/reset workaround into",
						ex);
			}
		}
		
		// The flag is cleared in `finally`, so each reported `GPSEnableException` leads to one
		// enable attempt.
		if (switchOnGPSModule) {
			log.trace("switchOnGPSModule");
			try {
				CommunicationChannel channel = getChannel("gprs");
				if (!channel.isConnected()) {
					channel.setEnableHardware(true);
				}
			} catch (Exception ex) {
				log.error("runs during enable GPS module into",
							ex);
		} finally {
				switchOnGPSModule = false;
		}
		}

		// Disconnects gprs and then powers it off; a later `connectAllChannels` pass can connect
		// it again.
		if (executeGPSreset) {
			log.trace("execute GPS module reset workaround");
			CommunicationChannel channel = getChannel("gprs");
				try {
				channel.disconnect();
						} catch (IOException ex) {
				log.error("resetDisconnectWorkaround() runs during gps problem handling into",
							ex);
			} finally {
				executeGPSreset = false;
					try {
				channel.setEnableHardware(false);
					} catch (IOException ex) {
						log.error("resetDisconnectWorkaround() runs during switch of gps into",
									ex);
					}
				log.trace("execute GPS module reset workaround - done");	
			}
		}
	}
	
	protected boolean setActiveChannel(	CommunicationChannel channel,
														boolean disconnectOnError) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer()
					.append("setActiveChannel() ")
					.append(channel)
						.toString());
		}

		// Returning false for an unchanged channel avoids resetting the route on every pass.
		if (activeChannel != null
				&& activeChannel == channel) {
			return false;
		}

		boolean result = false;
		try {
			// `activeChannel` changes only if `setDefaultRoute` does not throw; the result reports
			// what the channel returned.
			result = channel.setDefaultRoute();
			activeChannel = channel;
		} catch (IOException ex) {
			log.error("runs during channel switch into",
						ex);
			
			// On a routing failure the fallback is disconnected, even when the channel being
			// activated was the default.
			if (disconnectOnError && fallbackChannel != null) {
			try {
				fallbackChannel.disconnect();
			} catch (IOException ex2) {
				log.error("runs during disconnect after routing problem into",
								ex2);
				}
			}
		}
		return result;
	}
	
	protected void shutdownAllChannels() {
		// Default and fallback are shut down first; the loop skips them so none is handled twice.
		shutdownChannel(defaultChannel);
		shutdownChannel(fallbackChannel);
		Iterator it = channels.values().iterator();
		while (it.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) it.next();
			if (channel == defaultChannel || channel == fallbackChannel) {
				continue;
			}
			shutdownChannel(channel);
		}
	}
	
	protected void shutdownChannel(	CommunicationChannel channel) {
		if (channel == null) {
			return;
		}
		try {
		// Nested so the hardware is switched off even if `disconnect` throws something other than
		// `IOException`.
		try {
			channel.disconnect();
		} catch (IOException ex) {
			log.error("shutdownChannel()",
						ex);
		}
		} finally {
			try {
				channel.setEnableHardware(false);
			} catch (Exception ex) {
				log.error("shutdownChannel()",
							ex);
		}
	}
	}
	
	protected void specialCommunicationExceptionHandling(	Throwable ex) {
		// Only these two exception types set a flag; any other throwable only counts toward
		// `errorCounter`.
		if (ex instanceof GPSEnableException) {
			this.switchOnGPSModule = true;
		} else if (ex instanceof GPSException) {
			this.executeGPSreset = true;
		}
		}
		
	private static synchronized int getInstanceCount() {
		// Post-increment gives 0, 1, 2 and so on; it is synchronized so two managers started
		// together get different numbers.
		return instanceCount++;
	}
	
}
