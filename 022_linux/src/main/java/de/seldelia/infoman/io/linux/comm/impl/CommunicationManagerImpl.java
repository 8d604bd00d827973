package de.seldelia.infoman.io.linux.comm.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.HealthReportUtil;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.comm.ChannelWorkaround;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerSender;
import de.seldelia.infoman.io.linux.comm.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.comm.channel.EthernetChannel;
import de.seldelia.infoman.io.linux.comm.channel.IPsecChannel;
import de.seldelia.infoman.io.linux.comm.channel.NoneChannel;
import de.seldelia.infoman.io.linux.comm.channel.OpenVPNChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSEnableException;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSException;
import de.seldelia.infoman.io.linux.comm.channel.wifi.WifiChannel;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * current communication stuff for linux based infoman devices
 */
public class CommunicationManagerImpl implements CommunicationManagerSender, CommunicationManagerControl, Runnable, InfomanCommunicationListener {

	/** the logger */
	private final static Log log = LogFactory.getLog(CommunicationManagerImpl.class);
	
	/** default communication wait timeout: 1 min */
	final static int DEFAULT_COMM_WAIT_TIMEOUT = 60000;
	
	/** thread instance counter */
	private static int instanceCount;
	
	/** retry timeout if we have trouble */
	private final static int DEFAULT_RETRY_INTERVAL_IF_PROBLEM = 30 * 1000;
	
	/** retry timeout if we everything works fine */
	private final static int DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK = 5 * 60 * 1000;
	
	/** default stop join timeout */
	private final static int DEFAULT_STOP_JOIN_TIMEOUT = 60000;
	
	/** monitor guarding the communication allowed state */
	final Object communicationIsAllowedSync = new Object();
	
	/** the main thread  */
	Thread thread;

	/** is communication currently allowed */
	volatile boolean communicationIsAllowed = false;
	
	/** remember if we must enable the module */
	volatile boolean switchOnGPSModule;

	/** remember if we must try to reset the GPS module */
	volatile boolean executeGPSreset;
	
	/** remember stop action */
	volatile boolean stop;

	/** the used active channel, may be null */
	CommunicationChannel activeChannel;

	/** the global communication configured default channel */
	CommunicationChannel defaultChannel;
	
	/** optional the fallback */
	CommunicationChannel fallbackChannel;
	
	/** timeout of infoman blocks until communication is allowed */
	int communicationWaitTimeout = DEFAULT_COMM_WAIT_TIMEOUT;

	/** remember the error counter */
	int errorCounter;
	
	/** waiting intervall to retry the channels, if all is ok  */
	int retryIntervalIfEverthingOk = DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK;
	
	/** waiting intervall to retry the channels, if trouble */
	int retryIntervalIfProblem = DEFAULT_RETRY_INTERVAL_IF_PROBLEM;
	
	/** the managed communication channels */
	private final Map channels = new HashMap();
	
	/** the pending workaround to run in the main loop */
	private ChannelWorkaround pendingWorkaorund;
	
	/** current wait interval of the main loop */
	private int retryTimeout = DEFAULT_RETRY_INTERVAL_IF_PROBLEM;
	
	/** the infoman communication listeners */
	private final Set listeners = new HashSet();
	
	/** options for shutdown */
	private volatile Map options;

	
	/**   
	 * {@inheritDoc}
	 */
	public void addInfomanCommunicationListener(final InfomanCommunicationListener listener) {
		// Only the channels present now get the listener. Channels created by a later configure()
		// register only this manager.
		final Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) iterator.next();
			channel.addInfomanCommunicationListener(listener);
		}

		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**   
	 * {@inheritDoc}
	 */
	public void beforeDisconnect(String channelName) {
		
	}
	
	/**   
	 * {@inheritDoc}
	 */
	public void communicationError(Throwable throwable) {

	}
	
	/**   
	 * {@inheritDoc}
	 */
	public void communicationInformation(String channelName, String value) {

	}

	
	/**   
	 * {@inheritDoc}
	 */
	public void configure(Properties configuration) {
		log.trace("configure()");
		communicationWaitTimeout = ConfigParserUtil.getInteger(configuration,
				"network.comm.waitForCommunication", DEFAULT_COMM_WAIT_TIMEOUT);
		retryIntervalIfEverthingOk = ConfigParserUtil.getInteger(configuration,
				"network.comm.retryTimeoutIfOk", DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK);
		retryIntervalIfProblem = ConfigParserUtil.getInteger(configuration,
				"network.comm.retryTimeoutIfProblem", DEFAULT_RETRY_INTERVAL_IF_PROBLEM);
		
		configureChannels(configuration);
		
		log.trace("configure() - done");
	}

	/**   
	 * {@inheritDoc}
	 */
	public void connected(final String channelName, final InetAddress address) {
		// This wakes the main loop early so routing and the allowed state are reevaluated right
		// after a link change.
		synchronized (this) {
			notifyAll();
		}
	}

	/**   
	 * {@inheritDoc}
	 */
	public void connectionError(String channelName, IOException exception) {

	}

	/**   
	 * {@inheritDoc}
	 */
	public void disconnected(String channelName) {
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * runs the given workaround in the main loop thread
	 * @param workaround the workaround to run
	 */
	public synchronized void executeWorkaround(final ChannelWorkaround workaround) {
		pendingWorkaorund = workaround;
		notifyAll();
	}
	
	/**
	 * blocking variant of {@link #executeWorkaround(ChannelWorkaround)}
	 * @param workaround the workaround to run
	 */
	public void executeWorkaroundBlocking(final ChannelWorkaround workaround) {
		// The lock on the workaround is taken before it is queued, so the main loop, which must
		// take the same lock to run it, cannot finish and call notifyAll before this thread is
		// waiting. An interrupt returns early without waiting for the workaround to finish. Lock
		// order here is workaround, then this manager's monitor.
		synchronized (workaround) {
			executeWorkaround(workaround);	
			try {
				workaround.wait();	
			} catch (InterruptedException ex) {
				//-- ignore it
			}
		}
	}
	
	/**   
	 * {@inheritDoc}
	 */
	public CommunicationChannel getActiveChannel() {
		return activeChannel;
	}
	
	/**   
	 * {@inheritDoc}
	 */
	public CommunicationChannel getChannel(String name) {
		CommunicationChannel channel = (CommunicationChannel) channels.get(name);
		if (channel == null) {
			// "wlan" is an alias of the wifi channel
			if(name.equals("wlan")) {
				channel = (CommunicationChannel) channels.get("wifi");
			}
		}
		return channel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CommunicationManagerSender getSender() {
		return this;
	}

	/**   
	 * {@inheritDoc}
	 */
	public boolean isCommunicationAllowed() {
		return communicationIsAllowed;
	}

	/**   
	 * {@inheritDoc}
	 */
	public void removeInfomanCommunicationListener(final InfomanCommunicationListener listener) {
		final Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) iterator.next();
			channel.removeInfomanCommunicationListener(listener);
		}
		
		synchronized (listeners) {
			listeners.remove(listener);	
		}
	}

	/**   
	 * {@inheritDoc}
	 */
	public synchronized void reportCommunicationProblem(final Throwable throwable) {
		// The increased count feeds the reset and disconnect thresholds checked by the main loop.
		// The GPS flags are set before notifyAll so the woken loop sees them in the same pass.
		errorCounter++;
		forbidCommunication();
		if (log.isTraceEnabled()) {
			log.trace("reportCommunicationProblem() errorCounter: " + errorCounter);
		}
		specialCommunicationExceptionHandling(throwable);
		notifyAll();
		// Listeners are called while this manager's monitor is still held.
		fireCommunicationProblem(throwable);
	}

	/**   
	 * {@inheritDoc}
	 */
	public synchronized void reportCommunicationSuccesful(final int count) {
		// This only resets the counter. Communication becomes allowed again only in the next pass
		// of the main loop.
		errorCounter = 0;
		fireSuccessfulTransmission(count);
	}
	
	/**   
	 * {@inheritDoc}
	 */
	public void run() {		
		log.debug("started");

		// Order of one pass: run queued and error-driven workarounds, connect the channels, choose
		// the default route (the default channel if available, else the fallback), then publish
		// the allowed state. The published state also sets how long the loop waits before the next
		// pass.
		do {
			log.trace("test loop");
		
			try {
				resetDisconnectWorkaround();
			
				//-- now try to establish a connection, so in theory we can
				//-- inject a workaround in between
				connectAllChannels();
				
				final boolean defaultAvailable = isChannelAvailable(defaultChannel);
				boolean fallbackAvailable = false;
				boolean channelChanged = false;
				if (!defaultAvailable) {
					fallbackAvailable = isChannelAvailable(fallbackChannel);
					if (fallbackAvailable) {
						channelChanged = setActiveChannel(fallbackChannel, true); 
					}
				}
				else {
					channelChanged = setActiveChannel(defaultChannel, true);
				}
				if(channelChanged) {
					log.trace("channel/routing changed");
				}
				
				//-- and notify the waiters
				if (!defaultAvailable && !fallbackAvailable) {
					forbidCommunication();
				}
				else {
					allowCommunication();
				}

				// With a workaround queued, the loop does not wait and goes straight into the next
				// pass, where it runs first.
				if (getPendingWorkaround() == null) {
					try {
						synchronized (this) {
							// The stop flag is read under the same monitor that stop() notifies
							// on. A stop request that arrives just before the wait is therefore
							// seen here rather than lost until the next retry timeout.
							if (!stop) {
								wait(retryTimeout);
							}
							else {
								shutdownAllChannels(options);
								return;
							}
						}
					} catch (InterruptedException ex) {
						log.error("runs into", ex);
					}
				}
			} catch (Throwable ex) {
				log.error("test loop runs into", ex);
			}				
		} while (!stop);

		shutdownAllChannels(options);			
		
		log.trace("leave");
	}
	
	/**
	 * start thread
	 */
	public void start() {
		log.trace("start()");
		// Both are reset so a restart after stop(options) does not shut down with stale options.
		stop = false;
		options = null;
		thread = new Thread(DefaultThreadGroup.getSharedInstance(), this,
				"CommunicationManager-" + getInstanceCount());
		thread.setDaemon(true);
		thread.start();
		log.trace("start() done");
	}
	
	/**
	 * stop thread
	 */
	public void stop() {
		stop(null);
	}
	
	/**
	 * stop thread
	 * @param options the shutdown options, may be null
	 */
	public void stop(final Map options) {
		log.trace("stop()");
		// options is written before the stop flag, so the loop reads the matching options once it
		// sees stop.
		this.options = options;
		stop = true;
		synchronized (this) {
			notifyAll();
		}

		try {
			// The wait is bounded to 60 s. The thread is a daemon, so a channel that hangs during
			// shutdown does not keep the JVM alive.
			thread.join(DEFAULT_STOP_JOIN_TIMEOUT);
		} catch (InterruptedException ex) {
			log.error("runs into", ex);
		}
		log.trace("stop() done");
	}

	/**   
	 * {@inheritDoc}
	 */
	public void successfulTransmission(final int count) {
		
	}
	
	/**   
	 * {@inheritDoc}
	 */
	public void waitUntilCommunicationIsAllowed() {
		log.trace("waitUntilCommunicationIsAllowed()");

		long startWait = 0;
		try {
			synchronized (communicationIsAllowedSync) {
				if(!communicationIsAllowed) {
					log.trace("waitUntilCommunicationIsAllowed() - wait");
					if (log.isTraceEnabled()) {
						// The start time is only taken when tracing is on. Otherwise the logged
						// duration stays 0.
						startWait = System.currentTimeMillis();
					}
					// This waits once, for at most communicationWaitTimeout ms (default 60000),
					// and does not loop. The method returns when the time runs out whether or not
					// communication became allowed, so callers have to check
					// isCommunicationAllowed().
					communicationIsAllowedSync.wait(communicationWaitTimeout);
				}
			}
		} catch (InterruptedException ex) {
			log.error("waitUntilCommunicationIsAllowed()", ex);
		}

		if(log.isTraceEnabled()) {
			long duration = 0;
			if (startWait > 0) {
				duration = System.currentTimeMillis() - startWait;
			}
			log.trace("waitUntilCommunicationIsAllowed() - done; duration: " + duration);
		}		
	}
	
	/**   
	 * {@inheritDoc}
	 */
	public void wakeupAfterStandby() {
		final Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) iterator.next();
			try {
				channel.wakeupAfterStandby();
			} catch (Exception ex) {
				log.error("wakeupAfterStandby()", ex);
			}
		}
	}
	
	/**
	 * add a managed channel
	 * @param key the configuration key
	 * @param channel the channel
	 */
	protected void addChannel(final String key, final CommunicationChannel channel) {
		if(log.isTraceEnabled()) {
			log.trace("addChannel() '" + key + "' " + channel);
		}
		channels.put(key, channel);
	}

	/**
	 * allow communication
	 */
	protected void allowCommunication() {
		synchronized (communicationIsAllowedSync) {
			log.trace("communication is allowed");
			communicationIsAllowed = true;
			communicationIsAllowedSync.notifyAll();
			// The loop waits the long interval (default 5 min) while communication is allowed;
			// forbidCommunication sets the short one (default 30 s).
			retryTimeout = retryIntervalIfEverthingOk;
		}
	}
	
	/**
	 * configure the managed channels
	 * @param configuration the infoman configuration
	 */
	protected void configureChannels(final Properties configuration) {
		log.trace("configureChannels");
		channels.clear();
		
		// network.dev must be set. A missing value makes the equals calls below throw
		// NullPointerException.
		final String dev = configuration.getProperty("network.dev");

		//-- check if it none
		if(dev.equals("none")) {
			addChannel("none", new NoneChannel(this));
		}

		//-- wlan
		if (WifiChannel.isWifiConfigured(configuration)) {
			addChannel("wifi", new WifiChannel(this));
		}
		else {
			//-- configure wifi anyway, even if it is not used as a channel
			try {
				// Wifi is configured even when it is not registered as a channel. An IOException
				// here is logged and does not stop configuration.
				new WifiChannel(this).configure(configuration); 				
			} catch (IOException ex) {
				if (log.isErrorEnabled()) {
					log.error("configure() runs during init wifi into", ex);
				}
			}
		}		

		//-- the default eth channel 
		addChannel("eth", new EthernetChannel(this));
		
		//-- check if we have a gps gprs configuration in the sense no default/fallback
		final boolean gpsConfigured = ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.geo"));
		
		//-- gprs
		if (dev.equals("gprs") || isFallbackConfigured(configuration) || gpsConfigured) {
			//-- but check it for a on demand mode
			GPRSChannel gprsChannel = new GPRSChannel(this);
			// gprs is on demand only when GPS is the sole reason to create it. For example, with
			// network.dev=eth, no fallback and infoman.geo true, it is on demand. On-demand
			// channels are skipped by connectAllChannels unless they are the default or fallback
			// channel.
			gprsChannel.setOnDemand(!dev.equals("gprs") && !isFallbackConfigured(configuration) && gpsConfigured);
			addChannel("gprs", gprsChannel);
		}

		//-- the default ipsec channel 
		addChannel("ipsec", new IPsecChannel(this));

		//-- the default openvpn channel 
		addChannel("openvpn", new OpenVPNChannel(this));		

		if (log.isTraceEnabled()) {
			log.trace("configureChannels() channels: " + channels.size());
		}
			
	    //configure and register listeners
		final Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) iterator.next();
			if (log.isTraceEnabled()) {
				log.trace("try to configure " + channel);
			}
			try {
				channel.configure(configuration);
				channel.addInfomanCommunicationListener(this);				
				if (log.isTraceEnabled()) {
					log.trace("configured " + channel);
				}

			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("configure() runs during init " + channel + " into", ex);
				}
			}
		}

		// The default channel is looked up after all channels are configured, so a "wlan" value
		// resolves to the wifi channel. An unknown name aborts with IllegalArgumentException.
		defaultChannel = getChannel(dev);
		if (defaultChannel == null) {
			throw new IllegalArgumentException("unkown default communication channel '" + dev + "'");
		}

		if(isFallbackConfigured(configuration)) {
			// isFallbackConfigured being true guarantees the gprs channel was created above.
			fallbackChannel = (CommunicationChannel) channels.get("gprs");
		}
		else {
			fallbackChannel = null;
		}
		log.trace("configureChannels() - done");
	}
	
	/**
	 * connect all managed channels
	 */
	protected void connectAllChannels() {
		log.trace("connectAllChannels()");
		connectChannel(defaultChannel);
		connectChannel(fallbackChannel);

		final Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) iterator.next();
			// Default and fallback were already handled above, and on-demand channels are left to
			// connect when they are used.
			if (channel != defaultChannel && channel != fallbackChannel && !channel.isOnDemand()) {
				connectChannel(channel);
			}
		}
		log.trace("connectAllChannels() - done");
	}
	
	/**
	 * connect one channel, may be null
	 * @param channel the channel
	 */
	protected void connectChannel(final CommunicationChannel channel) {
		if (log.isTraceEnabled()) {
			log.trace("connectChannel() " + channel);
		}

		try {
			// A null channel, such as an unset fallback, is skipped.
			if (channel != null) {
				if (!channel.isConnected()) {

					channel.connect();
				}
			}
		} catch (IOException ex) {
			log.error("connectChannel()", ex);
			fireConnectionError(channel.getName(), ex);
		}
	}
	
	/**
	 * execute a pending workaround
	 */
	protected void executePendingWorkaround() {
		final ChannelWorkaround workaround = getPendingWorkaround();
		if (workaround != null) {
			//-- block communication, if the workaround affects the active channel
			if (activeChannel != null) {
				if (activeChannel == workaround.getChannel()) {
					forbidCommunication();	
				}
			}
			// Holding the workaround's lock while it runs keeps a blocking caller waiting. The
			// finally block always clears the pending slot and wakes that caller, even if run()
			// throws.
			synchronized (workaround) {
				try {
					pendingWorkaorund.run();
				} catch (Exception ex) {
					log.error("resetDisconnectWorkaround() peding workaorund runs into", ex);
				} 
				finally {
					pendingWorkaorund = null;
					workaround.notifyAll();
				}
			}
		}
	}

	/**
	 * forbid communication
	 */
	protected void forbidCommunication() {
		synchronized (communicationIsAllowedSync) {
			log.trace("communication is not allowed");
			// Unlike allowCommunication, this does not notify, because no waiter can proceed on a
			// forbidden state.
			communicationIsAllowed = false;
			retryTimeout = retryIntervalIfProblem;
		}
	}
	
	/**
	 * peek a workaround manipulator
	 * @return the optional workaround, may be null
	 */
	protected synchronized ChannelWorkaround getPendingWorkaround() {
		return pendingWorkaorund;
	}	

	/**
	 * check if the channel is connected and has a good quality level
	 * @param channel the channel to check, may be null
	 * @return true if a valid link quality is present
	 */
	protected boolean isChannelAvailable(final CommunicationChannel channel) {
		if (channel == null) {
			return false;
		}

		try {
			// The link quality must be strictly above the minimum; equal counts as unavailable. An
			// IOException also counts as unavailable.
			return channel.isConnected() &&
			channel.getLinkQuality() > channel.getMinimalLinkQuality();
		} catch (IOException ex) {
			log.error("runs into", ex);
		}
		return false;
	}
	
	/**
	 * check if we have a gprs fallback configured
	 * @param configuration the infoman configuration to check
	 * @return true if we have a fallback configured
	 */
	protected boolean isFallbackConfigured(final Properties configuration) {
		// Only the presence of the gprsFallback key is tested, not its value. Wifi must also be
		// configured.
		return WifiChannel.isWifiConfigured(configuration) &&
		ConfigParserUtil.isConfigurationAvailable(configuration, "infoman.network.gprsFallback");
	}
	
	/**
	 * remove the active channel instance
	 */
	protected void removeActiveChannel() {
		activeChannel = null;
	}

	/**
	 * check if we must execute workarounds for the active channel
	 */
	protected void resetDisconnectWorkaround() {
		//-- check if there is a user registered disconnect action pending
		executePendingWorkaround();
	
		if (activeChannel != null) {
			try {
				//-- first check if active channel must be reset
				if (ChannelUtil.isWorkaroundNecessary(errorCounter, activeChannel.getErrorCountBeforeReset())) {
					HealthReportUtil.increaseCounter("healthreport." + activeChannel.getName() + ".resetWorkaround", 1);
					activeChannel.resetWorkaround();
				}
				else {
					//-- and now check if we must only disconnect
					if (ChannelUtil.isWorkaroundNecessary(errorCounter, activeChannel.getErrorCountBeforeReconnect())) {
						HealthReportUtil.increaseCounter("healthreport." + activeChannel.getName() + ".disconnectWorkaround", 1);

						activeChannel.disconnectWorkaround();
					} else {
						//-- ok, so now check if the channel has some internal workarounds
						final boolean executed = activeChannel.executeWorkaround(errorCounter);
						if (executed) {
							HealthReportUtil.increaseCounter("healthreport." + activeChannel.getName() + ".executeWorkaround", 1);
						}
					}
				}
			} catch (IOException ex) {
				log.error("runs during disconnect/reset workaround into", ex);
			}
		}

		//-- now handle the gps specific stuff
		if(switchOnGPSModule) {
			log.trace("switchOnGPSModule");
			HealthReportUtil.increaseCounter("healthreport.gps.switchOnGPSModule", 1);
			try {
				final CommunicationChannel channel = getChannel("gprs");
				// The hardware is only switched on if the gprs channel is not already connected.
				if(!channel.isConnected()) {
					HealthReportUtil.increaseCounter("healthreport.gps.setEnableHardware", 1);
					channel.setEnableHardware(true);
				}
				HealthReportUtil.increaseCounter("healthreport.gps.switchOnGPSModule.successful", 1);
			} catch (Exception ex) {
				HealthReportUtil.increaseCounter("healthreport.gps.switchOnGPSModule.failed", 1);
				log.error("runs during enable GPS module into", ex);
			}
			finally {
				// The flag is cleared whatever the outcome, so each request from
				// reportCommunicationProblem is handled once.
				switchOnGPSModule = false;
			}
		}
		if(executeGPSreset) {
			log.trace("execute GPS module reset workaround");
			HealthReportUtil.increaseCounter("healthreport.gps.executeGPSreset", 1);
			final CommunicationChannel channel = getChannel("gprs");
			try {
				channel.disconnect();
				HealthReportUtil.increaseCounter("healthreport.gps.gprsDisconnect", 1);
			} catch (IOException ex) {
				HealthReportUtil.increaseCounter("healthreport.gps.gprsDisconnect.failed", 1);
				log.error("resetDisconnectWorkaround() runs during gps problem handling into", ex);
			}
			finally {
				// The hardware is switched off in finally, so it also runs after a failed
				// disconnect.
				executeGPSreset = false;
				try {
					HealthReportUtil.increaseCounter("healthreport.gps.reset.HWfalse", 1);
					channel.setEnableHardware(false);
				} catch (IOException ex) {
					HealthReportUtil.increaseCounter("healthreport.gps.reset.HWfalse.failed", 1);
					log.error("resetDisconnectWorkaround() runs during switch of gps into", ex);
				}
				log.trace("execute GPS module reset workaround - done");
			}
		}		
	}
	
	
	/**
	 * switch the active channel
	 * @param channel the new active channel
	 * @param disconnectOnError disconnect the fallback channel on error
	 * @return the result of setting the default route, false if the channel is already active
	 */
	protected boolean setActiveChannel(final CommunicationChannel channel, final boolean disconnectOnError) {
		if (log.isTraceEnabled()) {
			log.trace("setActiveChannel() " + channel);
		}
		
		// Selecting the already active channel leaves the route alone and reports no change.
		if(activeChannel != null && activeChannel == channel) {
			return false;
		}
		
		boolean result = false;
		try {
			// activeChannel only changes when setDefaultRoute does not throw.
			result = channel.setDefaultRoute();
			activeChannel = channel;	
		} catch (IOException ex) {
			log.error("runs during channel switch into", ex);
			
			// The fallback is disconnected after any routing failure, even when the channel being
			// activated was the default.
			if (disconnectOnError && fallbackChannel != null) {
				try {
					fallbackChannel.disconnect();
				} catch (IOException ex2) {
					log.error("runs during disconnect after routing problem into", ex2);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * shutdown all channels during stop service
	 * @param options the shutdown options, may be null
	 */
	protected void shutdownAllChannels(final Map options) {
		//-- first shutdown the primary
		shutdownChannel(defaultChannel, options);

		//-- and now the secondary
		shutdownChannel(fallbackChannel, options);

		//-- brute force and do the rest
		final Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			CommunicationChannel channel = (CommunicationChannel) iterator.next();
			if (channel != defaultChannel && channel != fallbackChannel) {
				shutdownChannel(channel, options);	
			}
		}			
	}
	
	/**
	 * extract the options for a channel  
	 * @param channel the channel
	 * @param options the infoman options, may be null
	 * @return the channel options map or null
	 */
	protected Map getChannelOptions(final CommunicationChannel channel, final Map options) {
		if(options == null) {
			return null;
		}

		// The options are keyed by channel name, and each value is itself a map of option name to
		// value.
		return (Map) options.get(channel.getName());
	}
	
	/**
	 * test the channel options key
	 * @param channelOptions the channel option key
	 * @param optionName the option name
	 * @param expectedValue the expected value
	 * @return true if set
	 */
	protected boolean isChannelOptionSet(final Map channelOptions, final String optionName, final Object expectedValue) {
		if(channelOptions == null) {
			return false;
		}
		
		final Object value = channelOptions.get(optionName);
		// Only an equal value counts, so for a Boolean.TRUE expectation the string "true" does not
		// match. A missing option yields false.
		return expectedValue.equals(value);
	}	
		
	/**
	 * shutdown the given channel
	 * @param channel the channel to shutdown
	 * @param options the options, may be null
	 */
	protected void shutdownChannel(final CommunicationChannel channel, final Map options) {
		if (channel == null) {
			return;
		}

		final Map channelOptions = getChannelOptions(channel, options);
		try {
			if (isChannelOptionSet(channelOptions, "ignoreDisconnect", Boolean.TRUE)) {
				log.trace("ignore disconnect " + channel.toString());
			} else {
				channel.disconnect();
			}
		} catch (IOException ex) {
			log.error("shutdownChannel()", ex);
		} finally {
			try {
				// Disabling the hardware sits in finally so it is also tried after a failed
				// disconnect.
				if (isChannelOptionSet(channelOptions, "ignoreHardwareDisable", Boolean.TRUE)) {
					log.trace("ignore disable " + channel.toString());
				} else {
					channel.setEnableHardware(false);
				}
			} catch (Exception ex) {
				log.error("shutdownChannel()", ex);
			}
		}
	}	
	
	/**
	 * handle the exception, that may have. they are for special communication handling
	 * @param throwable the throwable to check, may be null
	 */
	protected void specialCommunicationExceptionHandling(final Throwable throwable) {
		if (throwable instanceof GPSEnableException) {
			switchOnGPSModule = true;
		}
		else if (throwable instanceof GPSException) {
			executeGPSreset = true;
		}
	}
	
	/**
	 * create a thread instance counter
	 * @return the thread instance counter
	 */
	private static synchronized int getInstanceCount() {
		// Counting starts at 0, so the first thread is named "CommunicationManager-0".
		return instanceCount++;
	}
	
	/**
	 * thread safe copy of the registered event listeners
	 * @return the copy of the listeners
	 */
	private Set copyListeners() {
		// The copy lets listeners unregister while an event is being fired. With no listeners, the
		// shared empty set avoids an allocation.
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				return new HashSet(listeners);	
			}
		}
		
		return Collections.EMPTY_SET;
	}
	
	/**
	 * helper to notify the listeners
	 * @param throwable the problem to fire
	 */
	private void fireCommunicationProblem(final Throwable throwable) {
		final Set listenersToNotify = copyListeners();
		
		final Iterator iterator = listenersToNotify.iterator();
		while (iterator.hasNext()) {
			InfomanCommunicationListener item = (InfomanCommunicationListener) iterator.next();
			
			// A throwing listener is logged and does not stop the remaining ones from being
			// notified.
			try {
				item.communicationError(throwable);
			} catch (Throwable ex) {
				log.error("runs into", ex);
			}
		}
	}
	
	/**
	 * helper to notify the listeners
	 * @param name the channel name
	 * @param exception the problem to fire
	 */
	private void fireConnectionError(final String name, final IOException exception) {
		final Set listenersToNotify = copyListeners();
		
		final Iterator iterator = listenersToNotify.iterator();
		while (iterator.hasNext()) {
			InfomanCommunicationListener item = (InfomanCommunicationListener) iterator.next();
			
			try {
				item.connectionError(name, exception);
			} catch (Throwable ex) {
				log.error("runs into", ex);
			}
		}
	}
	
	/**
	 * helper to notify the listeners
	 * @param count the transmission count
	 */
	private void fireSuccessfulTransmission(final int count) {
	   final Set listenersToNotify = copyListeners();
		
	   final Iterator iterator = listenersToNotify.iterator();
	   while (iterator.hasNext()) {
			InfomanCommunicationListener item = (InfomanCommunicationListener) iterator.next();
			
			try {
			   item.successfulTransmission(count);
			} catch (Throwable ex) {
				log.error("runs into", ex);
			}
	   }
	}
	
}
