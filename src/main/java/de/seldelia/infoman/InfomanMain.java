/*
 * Starts the application: main loads native libraries and the configuration, then builds the
 * communication manager, RTS endpoint, hardware watchdog, blackboard, rule manager and IO adapters
 * in a fixed order. After that it starts handlers, plugins, the status server, network services,
 * control sockets and the event queue, and finally queues boot and integrity messages. Shared
 * state lives in static fields here and in Main (eventQueue, blackboard, eventSender), so each
 * step relies on earlier steps having set what it reads. A failure in the first block is logged as
 * fatal and rethrown, ending startup, while most later steps go through reportError, which logs
 * the failure and queues an error event so boot continues.
 */
package de.seldelia.infoman;

import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.BlackboardDataModelUpdater;
import de.seldelia.infoman.handler.GeoFencingHandler;
import de.seldelia.infoman.handler.rts.RTSEndpoint;
import de.seldelia.infoman.handler.rts.RTSEndpointDNSCacheDecorator;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.ProcessWatchdog;
import de.seldelia.infoman.impl.SWWatchdogTask;
import de.seldelia.infoman.impl.VersionUtil;
import de.seldelia.infoman.impl.io.EventSenderImpl;
import de.seldelia.infoman.impl.io.EventStore;
import de.seldelia.infoman.impl.io.GPRSFallbackConnectionSwitcher;
import de.seldelia.infoman.impl.io.HotspotCommunicationSwitch;
import de.seldelia.infoman.impl.io.InfomanIOAdapter;
import de.seldelia.infoman.impl.io.WatchdogTimerTask;
import de.seldelia.infoman.impl.status.StatusServer;
import de.seldelia.infoman.impl.update.InfomanUpdateUtil;
import de.seldelia.infoman.impl.util.statemodel.StateModelListenerUtil;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSSettingsFactory;
import de.seldelia.infoman.io.linux.comm.dhcp.DHCPServerConfig;
import de.seldelia.infoman.io.linux.comm.dns.DNSHost;
import de.seldelia.infoman.io.linux.comm.dns.DNSHostsUtil;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.dns.forwarder.DNSForwarderServer;
import de.seldelia.infoman.io.linux.comm.impl.CommunicationManagerImpl;
import de.seldelia.infoman.io.linux.comm.route.RoutingUtil;
import de.seldelia.infoman.io.linux.time.KernelTimeImpl;
import de.seldelia.infoman.io.linux.time.SystemTime;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.plugin.PluginManager;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.infoman.util.blackboard.rule.impl.DefaultRuleManager;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.BlackboardUtil;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.LoggingBlackboardDecorator;
import de.seldelia.util.blackboard.impl.PersistentBlackboardDecorator;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.ControlSocket;
import de.seldelia.util.control.impl.DefaultCommandSessionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main class.
 * Responsible for application startup
 *
 */
public class InfomanMain {

	/**
	 * Cached by getVersionStr; null means the string has not been built yet, or the last attempt
	 * failed.
	 */
	private static  String versionStr = null;

	/**
	 * Assigned as the first statement of main; every other method here logs through it.
	 */
	private static Log log;

	/**
	 * Configuration loaded in main and read by nearly every setup step; null until main has loaded
	 * it.
	 */
	private static Properties properties;

	/**
	 * Hardware watchdog period in milliseconds (30 s), used when io.watchdog.interval is absent or
	 * not a number.
	 */
	protected static final long DEFAULT_WATCHDOG_INTERVAL = 30000L;

	/**
	 * A daemon timer (constructor argument true), so it does not keep the JVM alive by itself.
	 */
	public static final Timer watchdogTimer = new Timer(true);

	/**
	 * Set only when io.watchdog is enabled; otherwise it stays null, and main checks for that
	 * before linking the software watchdog.
	 */
	public static WatchdogTimerTask watchdogTimerTask;

	public static SWWatchdogTask swWatchdogTask;

	
	private static RuleManager ruleManager;

	private static final PluginManager pluginManager = new PluginManager();
	
	/**
	 * Set by buildRTSEndpoint; it may be the DNS cache decorator wrapping the plain endpoint
	 * rather than the endpoint itself.
	 */
	private static RTSEndpoint rtsEndpoint; 
	
	/**
	 * Created in main before buildRTSEndpoint, because the DNS cache decorator registers itself as
	 * a listener on it.
	 */
	private static CommunicationManagerControl communicationManager;

	/** The control sockets set up by {@link #setupControlSocket()}. */
	private static final List controlSockets = new ArrayList();

	public static CommunicationManagerControl getCommunicationManager() {
		return communicationManager;
	}
	
	public static Properties getConfiguration() {
		return properties;
	}
	
	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Unlike the other getters, this one fails fast instead of returning null when called before
	 * buildRTSEndpoint.
	 */
	public static RTSEndpoint getRTSEndpoint() {
		if (rtsEndpoint == null) {
			throw new IllegalStateException("rtsEndpoint not yet initialized");
		}
		return rtsEndpoint; 
	}
	
	public static RuleManager getRuleManager() {
		return ruleManager;
	}
	
	/**
	 * Builds "implVersion - buildDate - repositoryVersion" from the trimmed parts and caches it.
	 * If loading throws, nothing is cached and the next call tries again.
	 */
	public static String getVersionStr() throws IOException {
		if (versionStr == null) {
			VersionUtil versionUtil = new VersionUtil();
			versionUtil.load(InfomanMain.class);
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(versionUtil.getImplVersion().trim());
			buffer.append(" - ");
			buffer.append(versionUtil.getBuildDate().trim());
			buffer.append(" - ");
			buffer.append(versionUtil.getRepositoryVersion().trim());
			
			versionStr = buffer.toString(); 
		}
		return versionStr;
	}
	
	public static void main(String args[]) throws Exception {
		log = LogFactory.getLog(InfomanMain.class);
		
		InfomanIO infomanIo = null;
		
		try {
			welcomeMsg();

			// initialize native libraries before first use
			NativeInitUtil.loadLibraries();
			
			// Loads the configuration, passing the default GPRS settings to the loader.
			properties = ConfigParserUtil.loadConfiguration(GPRSSettingsFactory.getDefaultSettings());

			// The event queue is initialised here but only started near the end of main; events
			// added before then are added to a queue that is not yet running.
			Main.eventQueue.init(properties);

			// Requests the power service with the configuration before setupWatchdog looks it up
			// again without it.
			InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power", properties);
			
			communicationManager = new CommunicationManagerImpl();

			// Must run after the communication manager exists and before WwtEventBuilder.init,
			// which receives rtsEndpoint.
			buildRTSEndpoint();
	
			WwtEventBuilder.getSharedInstance().init(rtsEndpoint, properties);// rtsEndpoint has to be set before
			
			// LEDs 0 and 1 blink with a 300 ms value during setup; LED 0 is switched to 500 ms
			// once setup is done.
			infomanIo = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
			// blink red-green LEDs when setup started
			infomanIo.getLEDControl().setLEDBlink(0, 300L);			
			infomanIo.getLEDControl().setLEDBlink(1, 300L);			
			
			// Starts the hardware watchdog task at once (zero delay), before networking is
			// configured.
			setupWatchdog();
			
			// configure networking
			communicationManager.configure(properties);

			// Main.blackboard must exist before setupRuleManager and setupStateModelListenerUtil
			// below, which both pass it in.
			setupBlackboard();
			
			Main.setupHealthReport(properties);
			
			// start communication manager
			communicationManager.start();
			
			Main.eventSender = new EventSenderImpl(properties);
			
			checkTime();

			setupRuleManager();
			
			setupStateModelListenerUtil();
			
			// InfomanIO
			InfomanIOAdapter infomanIOAdapter = new InfomanIOAdapter();
			infomanIOAdapter.init();
			
			GPRSFallbackConnectionSwitcher.init(properties);
			
			HotspotCommunicationSwitch.init(properties);
			
			// init event store
			EventStore.getSharedInstance().initialize();

		}
		catch (Exception e) {
			// Any exception in this core block is logged as fatal and rethrown, so main ends here
			// and none of the later steps run.
			log.fatal("runs into", e);
			throw e;
		}

		// write boot time into blackboard
		Main.blackboard.put("InfomanBootTime", new Date());

		// From here on, most optional steps catch Throwable and report it, so one failing
		// subsystem does not stop the rest of startup.
		try {
			Main.setupHandlers(properties);
		} catch (Throwable e) {
			reportError("setupHandlers", e);
		}
		
		// Disabled unless auth is true; the handler is stored in the blackboard under
		// "authenticationHandler".
		if (ConfigParserUtil.parseBoolean(properties.getProperty("auth","false"))) {
			AuthenticationHandler authenticationHandler = new AuthenticationHandler();
			authenticationHandler.init(properties);
			Main.blackboard.put("authenticationHandler", authenticationHandler);
		}
		else {
			log.debug("AuthenticationHandler disabled");
		}
		
		if (ConfigParserUtil.parseBoolean(properties.getProperty("gps.geofencing.isEnabled", "false"))) {
			GeoFencingHandler geofencingHandler = new GeoFencingHandler();
			// The configuration is passed as both arguments.
			geofencingHandler.init(properties, properties);
			Main.blackboard.put("geofencingHandler", geofencingHandler);
		}
		else {
			log.debug("GeofencingHandler disabled");
		}
		
		try {
			Main.setupStateModels(properties);
		} catch (Throwable e) {
			reportError("stateModels", e);
		}
		
		// Blackboard and event queue are handed over before init, so they are already set while
		// plugins initialise.
		pluginManager.setBlackboard(Main.blackboard);
		pluginManager.setEventQueue(Main.eventQueue);
		try {
			pluginManager.init(properties);
		}
		catch (Throwable e) {
			reportError("pluginInit", e);
		}
		
		try {
			StatusServer.init(properties);
		} catch (Throwable e) {
			reportError("statusServer", e);
		}

		// Routing, DNS and DHCP are configured only after plugins and the status server have been
		// set up.
		setupRouting();
		
		setupDNSServers();
		setupDHCPserver();

		// start control socket
		setupControlSocket();

		setupConnector3Watchguard();

		setupDataSync();

		// start the queue ...
		log.debug("start event queue");
		
		// Started only after all producers above are set up.
		Main.eventQueue.start();
		
		log.debug("setup Software Watchdog");
		swWatchdogTask = new SWWatchdogTask();
		swWatchdogTask.init(properties);
		// A new Timer created with the no-argument constructor runs on a non-daemon thread, so it
		// keeps the JVM running after main returns. The first check runs immediately, then repeats
		// every getCheckInterval() milliseconds.
		new java.util.Timer().schedule(swWatchdogTask, 0, swWatchdogTask.getCheckInterval());
		// the hardware watchdog task only exists when io.watchdog is enabled
		if (watchdogTimerTask != null) {
			// Hands the software watchdog to the hardware watchdog task; skipped when io.watchdog
			// is false, because the task is then null.
			watchdogTimerTask.setSwWatchdog(swWatchdogTask);
		}

		// setup Watchdog
		try {
			new ProcessWatchdog().init(properties);
		} catch (Throwable e) {
			reportError("ProcessWatchdog", e);
		}
		
		log.info("setup done");
		System.out.println("setup done");
		
		// Defaults to false, which sends the boot message built locally by createBootMessage
		// (message code 25).
		boolean infomanUpdateEnabled = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.update.newStyleBootMessage", Boolean.FALSE.toString()));
		if (infomanUpdateEnabled) {
			InfomanUpdateUtil.createBootMessage(properties);
		}
		else {
			createBootMessage();
		}
		
		BootAnalyzer.createAnalyzeDowntimeMessage(properties);
		
		// LED 0 changes from 300 ms to 500 ms at the end of startup, while LED 1 keeps 300 ms.
		infomanIo.getLEDControl().setLEDBlink(0, 500L);
		
		sendIntegriyCheckMessages();
		
			// Runs last, after the boot, downtime and integrity messages have been queued.
			InfomanUpdateUtil.removeOldVersions();
	}
	
	/**
	 * Creates the RTS endpoint from the configuration and, when network.event.useDNSCache is true,
	 * wraps it in a DNS cache decorator that is fed DNS updates from the communication manager.
	 */
	protected static void buildRTSEndpoint() {
		// create endpoint
		RTSEndpoint endpoint = RTSEndpointUtil.create(properties);

		// check if dns cache has to be activated
		if (ConfigParserUtil.parseBoolean(properties.getProperty("network.event.useDNSCache"))) {
			RTSEndpointDNSCacheDecorator dnsCacheDecortor = new RTSEndpointDNSCacheDecorator(endpoint);
			
			// The decorator is initialised before it is registered, so it is configured by the
			// time the communication manager can notify it.
			dnsCacheDecortor.init(properties);
	
			// register as network listener for DNS updates
			communicationManager.addInfomanCommunicationListener(dnsCacheDecortor);

			// replace endpoint
			endpoint = dnsCacheDecortor;
		}
		// Stored only after the optional wrapping, so every caller of getRTSEndpoint sees the
		// decorated endpoint when caching is on.
		rtsEndpoint = endpoint;
	}
	
	protected static void setupConnector3Watchguard() {
		try {
			// The returned service is not kept; only requesting it with the configuration happens
			// here. Exceptions are reported, not rethrown.
			InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.connector3Watchguard", properties);
		}
		catch (Exception e) {
			reportError("connector3Watchguard", e);
		}
	}

	/**
	 * Shuts down all control sockets set up by {@link #setupControlSocket()}.
	 */
	public static void shutdownAllControlSockets() {
		// Includes sockets whose init failed, because setupControlSocket adds each socket to the
		// list before initialising it.
		Iterator it = controlSockets.iterator();
		while (it.hasNext()) {
			ControlSocket socket = (ControlSocket) it.next();
			socket.shutdown();
		}
	}

	/**
	 * Layers the blackboard from inside out: the default store, then optional logging (default
	 * true), then optional persistence (default true), with the async observable decorator always
	 * outermost. With both flags true the result is Async(Persistent(Logging(Default))), and that
	 * object is published as Main.blackboard and through BlackboardUtil.
	 */
	public static void setupBlackboard() {
		log.debug("setupBlackboard()");
		
		// init blackboard
		Blackboard blk = new DefaultBlackboard();

		// check if blackboard logger is configured
		boolean blackboardLogging = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.blackboard.logging", Boolean.TRUE.toString()).trim());
		if (blackboardLogging) {
			blk = new LoggingBlackboardDecorator(blk);
		}
		
		// check if blackboard has to be made persistent
		boolean persistentBlackboard = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.blackboard.persistent", Boolean.TRUE.toString()));
		if (persistentBlackboard) {
			// setup persistent blackboard
			PersistentBlackboardDecorator persistBlackboard = new PersistentBlackboardDecorator(blk);
			blk = persistBlackboard;
			// If the filename key is missing, null is passed on.
			persistBlackboard.setFilename(properties.getProperty("infoman.blackboard.persistent.filename"));

			// parse entries that should be persisted
			String[] values = ConfigParserUtil.getStringArray(properties, "infoman.blackboard.persistent.key");
			// Only the keys listed under infoman.blackboard.persistent.key are registered as
			// persistent.
			for (int i = 0; i < values.length; ++i) {
				persistBlackboard.addPersistentKey(values[i]);
			}
			try {
				// A failed load is only logged, not reported as an event, and startup continues
				// with the blackboard as it is.
				persistBlackboard.load();
			}
			catch (Exception e) {
				log.error("runs during load persistent blackboard into", e);
			}
			
			// Runs on the persistent layer after loading and before the async wrapper is added,
			// and only when persistence is on.
			BlackboardDataModelUpdater.update(properties, blk);

		}
		
		// add asyncronous blackboard
		Main.blackboard =  new AsyncObservableBlackboardDecorator(blk);
		
		// set into utility
		BlackboardUtil.setBlackboard(Main.blackboard);

	}
	
	/**
	 * Tells the power service whether the hardware watchdog is on (default true) and, when it is,
	 * schedules WatchdogTimerTask on the daemon watchdogTimer.
	 */
	public static void setupWatchdog() throws Exception {
		log .trace("setupWatchdog()");
		boolean watchdogEnabled = ConfigParserUtil.parseBoolean(properties.getProperty("io.watchdog", Boolean.TRUE.toString()));
		
		PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power"); 
		// Called with the flag even when it is false, so the power service is told in both cases.
		powerManagement.setWatchdog(watchdogEnabled);
		
		// check if watchdog is enabled
		if (watchdogEnabled) {
			log.trace("setupWatchdog() watchdog enabled");
			long interval = DEFAULT_WATCHDOG_INTERVAL;
			try {
				// A value that is not a number, such as "abc", logs an error and keeps 30000. A
				// value of zero or less makes Timer.schedule throw IllegalArgumentException, which
				// ends startup through main's fatal handler.
				interval = Long.parseLong(properties.getProperty("io.watchdog.interval", Long.toString(InfomanMain.DEFAULT_WATCHDOG_INTERVAL)));
			}
			catch (NumberFormatException e) {
				log.error("setupWatchdog() runs during parse 'io.watchdog.interval' into", e);
			}
			
			watchdogTimerTask = new WatchdogTimerTask();
			// First run with no delay, then every interval milliseconds.
			watchdogTimer.schedule(watchdogTimerTask, 0L, interval);
			log.trace("setupWatchdog() timetask scheduled");
		}
		else {
			log.trace("setupWatchdog() watchdog disabled");
		}
	}
	
	/**
	 * When io.rtc.batteryLowCheck is on (default true), compares the clock with the configured
	 * timestamp. If the clock is earlier, it sets the system time to that timestamp and queues a
	 * code 5 message. For example, with timestamp 1000000 and a current time of 500, the clock is
	 * set to 1000000. The default "0", or an unparsable value that falls back to the epoch, means
	 * any current time after 1970 passes the check.
	 */
	protected static void checkTime() {
		// check RTC Battery
		if (ConfigParserUtil.parseBoolean(properties.getProperty("io.rtc.batteryLowCheck", "true"))) {
			// read last system time from configuration
			Date triggerTime;
			try {
				triggerTime = new Date(Long.parseLong(properties.getProperty("io.rtc.batteryLowCheck.timestamp","0")));
			}
			catch (NumberFormatException e) {
				log.error("configuration problem. io.rtc.batteryLowCheck.timestamp is not a number", e);
				triggerTime = new Date(0L);
			}
			
			if ( System.currentTimeMillis() < triggerTime.getTime() ) {
				log.warn("System (RTC) time is in the past. Battery low?"); 
				
				
				try {
					SystemTime systemTime = new KernelTimeImpl();
					systemTime.setSystemTime(triggerTime);
					
					// create information message
					String params[] = { "System (RTC) time was set." };
					Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, params);
					Main.eventQueue.add(event);
				}
				catch (Exception e) {
					// A failure to set the time is logged as fatal but does not stop startup.
					log.fatal("runs during fix time into", e);
				}
			}
			else {
				log.trace("checkTime() RTC-Battery seems to be ok");
			}
		}
		else {
			log.warn("RTC-Battery empty check is disabled");
		}
	}

	/**
	 * Queues a code 25 event with three parameters: the unit serial number (empty if unset), the
	 * version string (or "notKown" on failure), and a hardware code.
	 */
	protected static void createBootMessage() {
		log.trace("createBootMessage()");
		
		String params[] = new String[3];
		
		// retrieve infoman serial number
		params[0] = properties.getProperty("wwt.unitData.infomanSN", "");
		
		
		try {
			params[1] = getVersionStr();
		} catch (IOException e) {
			log.error("createBootMessage() runs during getVersionStr() into", e);
			params[1] = "notKown";
		}
		
		try {
			InfomanEnvInformation envInfo = (InfomanEnvInformation) 
				InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
			
			// Three known "Hardware" values from the CPU info are mapped to the short codes P, P2
			// and T; any other value is passed through as it is, and "[n/a]" is used when the
			// entry is missing.
			String hw = envInfo.getCPUinfo().getProperty("Hardware", "[n/a]");
			if (hw.equals("Phytec PCM-022 phyCORE-PXA255")) {
				params[2] = "P";
			}
			else if (hw.equals("Phytec PCM-027 phyCORE-PXA270")) {
				params[2] = "P2";
			}
			else if (hw.equals("Toradex Colibri Module")) {
				params[2] = "T";
			}
			else {
				params[2] = hw;
			}
		}
		catch (IOException e) {
			// IO failures produce the marker "[errIO]"; any other exception produces "[errEx]".
			log.error("createBootMessage() runs into", e);
			params[2] = "[errIO]";
		}
		catch (Exception e) {
			log.error("createBootMessage() runs into", e);
			params[2] = "[errEx]";
		}
		
		try {
			InfomanEnvInformation envInfo = (InfomanEnvInformation) 
				InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
			
            @SuppressWarnings("unused")
            String upTime = envInfo.getUptime().getUptimeStr();
		}
		catch(Exception e) {
			log.error("runs during get system uptime into", e);
		}
		
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(25, params);
		
		Main.eventQueue.add(event);
	}
	
	/**
	 * Does nothing if the log file is missing. Otherwise it drops the lines ending in "OK", and if
	 * the last remaining line does not end with "[DONE]" it queues a code 5 event with the file
	 * name, that last line, and all remaining lines joined by spaces. For example, lines "a OK"
	 * and "b FAIL" leave ["b FAIL"], so an event is sent. A log that holds only "OK" lines leaves
	 * an empty result and also sends an event.
	 */
	protected static void evaluateFileIntegrityCheck(File logFile) {
		if (logFile.exists()) {
			try {
				List lines = parseIntegrityCheckLog(new FileInputStream(logFile));
				
				String result = lines.isEmpty() ? "" : (String) lines.get(lines.size() - 1);
				
				if (!result.endsWith("[DONE]")) {
					StringBuffer buffer = new StringBuffer();
					
					Iterator it = lines.iterator();
					while (it.hasNext()) {
						buffer.append(it.next());
						buffer.append(" ");
					}
					
					Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { 
							logFile.getName(),result, buffer.toString() });
					Main.eventQueue.add(event);
				}
				
			}
			catch (IOException e) {
				// Reported under the type name "sendIntegriyCheckMessages", not the name of this
				// method.
				reportError("sendIntegriyCheckMessages", e);
			}
		}
	}
	
	/**
	 * Reads all lines and removes, through the iterator, each one ending in "OK", keeping the
	 * others in file order. This relies on readLines returning a list that can be modified.
	 */
	protected static List parseIntegrityCheckLog(InputStream in) throws IOException {
		List lines = IOUtils.readLines(in);

		Iterator it = lines.iterator();
		while (it.hasNext()) {
			String line = (String) it.next();
			if (line.endsWith("OK")) {
				it.remove();
			}
		}
		
		return lines;
		
	}
	
	/**
	 * Logs the failure and queues a code 5 event whose parameters are "ERROR:" plus the type and
	 * the throwable's message, which may be null.
	 */
	public static void reportError(String type, Throwable e) {
		log.error("runs during " + type + " into", e);

		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "ERROR:" + type, e.getMessage() });
		Main.eventQueue.add(event);
	}
	
	protected static void sendIntegriyCheckMessages() {
		File file = new File("/var/log/infoman.bin.mika.restored");

		// If the marker file exists, one event is queued and the file is deleted, so the same
		// marker is not reported again on the next boot.
		if (file.exists()) {
			Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "mikaRestored" });
			Main.eventQueue.add(event);			
			FileUtils.deleteQuietly(file);
		}
		
		boolean backupEnabled = ConfigParserUtil.parseBoolean( getConfiguration().getProperty("infoman.update.backup"));
		// The integrity logs are only evaluated when infoman.update.backup is enabled.
		if (backupEnabled) {
			evaluateFileIntegrityCheck(new File("/var/log/infoman.integrityCheck.infoman.log"));
			evaluateFileIntegrityCheck(new File("/var/log/infoman.integrityCheck.mika.log"));
		}
	}
	
	protected static void setupDataSync() {
		// Off by default. It needs the RTS endpoint, event queue, blackboard and communication
		// manager, so it must run after all of them are set up.
		if (ConfigParserUtil.parseBoolean(properties.getProperty("infoman.datasync", Boolean.FALSE.toString()))) {
			try {
				DataSyncUtil.configure(properties, rtsEndpoint, Main.eventQueue, Main.blackboard, communicationManager);
			} catch (Exception ex) {
				reportError("datasync", ex);
			}
		}
	}

	/**
	 * Sets up two sockets: one with the default configuration, and a notify socket with the prefix
	 * "notifysocket", a DefaultCommandSessionFactory and the handler key "controlsocket.cmd". Each
	 * socket is added to controlSockets before its init, so shutdownAllControlSockets reaches it
	 * even if init fails.
	 */
	protected static void setupControlSocket() {
		ControlSocket controlSocket = new ControlSocket();
		controlSockets.add(controlSocket);
		try {
			controlSocket.init(properties);
		}
		catch (Throwable e) {
			reportError("controlSocketInit", e);
		}

		// setup notifySocket
		controlSocket = new ControlSocket();
		controlSockets.add(controlSocket);
		controlSocket.setConfigurationPrefix("notifysocket");
		controlSocket.setCommandSessionFactory(new DefaultCommandSessionFactory());
		controlSocket.setHandlerConfigurationKey("controlsocket.cmd");
		try {
			controlSocket.init(properties);
		}
		catch (Throwable e) {
			reportError("notifySocketInit", e);
		}
	}
	
	protected static void welcomeMsg() {
		// The banner is built and printed to stdout, stderr and the log only when info logging is
		// on. If the version cannot be read, it is left out of the banner.
		if (log.isInfoEnabled()) {
			StringBuffer welcomeMsg = new StringBuffer("Infoman Application ");
			
			try {
				welcomeMsg.append(getVersionStr());
			} catch (IOException e) {
				log.error("runs during getVersionStr() into", e);
			}
			
			welcomeMsg.append(" - (c) 2006-2011 by Sample Systems, Germany");
			
			String str = welcomeMsg.toString();
			
			System.out.println(str);
			System.err.println(str);
			log.info(str);
		}

		if (log.isTraceEnabled()) {
			log.trace("totalMem: " + Runtime.getRuntime().totalMemory() + 
					" freeMem: " + Runtime.getRuntime().freeMemory());

			Properties systemProperties = System.getProperties();
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        PrintStream printOut = new PrintStream(out);
			// System properties are printed into an in-memory buffer so they can be logged as one
			// trace entry.
			systemProperties.list(printOut);
			
			StringBuffer buffer = new StringBuffer("system properties:\n");
			// Decoded with the platform's default charset.
			buffer.append(new String(out.toByteArray()));
			
			log.trace(buffer.toString());
		}
	}
	
	private static void setupDHCPserver() {
		DHCPServerConfig dhcpServer = new DHCPServerConfig();
		try {
			dhcpServer.init(properties);
		}
		catch (IOException e) {
			InfomanMain.reportError("dhcpServer",e);
		}
	}

	/**
	 * Always rewrites /etc/hosts from network.dns.hosts, even when that list is empty.
	 * /etc/resolv.conf is written only when network.dns.type is exactly "static" after trimming; a
	 * missing type becomes "" and skips it. The DNS forwarder is initialised in every case.
	 */
	private static void setupDNSServers() {
		String dnsType = StringUtils.trimToEmpty( properties.getProperty("network.dns.type") );
		
		if (log.isTraceEnabled()) {
			log.trace("setupDnsServers(): " + dnsType);
		}
		
		String[] resultArray = null;
		
		String [] hostsEntries = ConfigParserUtil.getStringArray(properties, "network.dns.hosts");
		DNSHost[] dnsHostsEntries = DNSHostsUtil.convert(hostsEntries);
		if (dnsHostsEntries.length == 0) {
			log.trace("setupDnsServers() no dns hosts entries read from Properties:");
		}
		
		try {
			DNSHostsUtil.setDNSHosts(dnsHostsEntries, new File("/etc/hosts"));	
		}
		catch (Exception e) {
			reportError("dnsHosts", e);
		}
		
		// The comparison is exact and case-sensitive.
		if (dnsType.equals("static")) {
			resultArray = ConfigParserUtil.getStringArray(properties, "network.dns");
			InetAddress[] nameServers = DNSResolverUtil.convert(resultArray);
			if (nameServers.length == 0) {
				log.warn("setupDnsServers() no nameServers read from Properties");
			}
			try {
				DNSResolverUtil.setNameservers(nameServers, new File("/etc/resolv.conf"));				
			}
			catch (Exception e) {
				reportError("dnsResolv", e);
			}
		}
		
		DNSForwarderServer.initialize(properties);		
		
		log.trace("setupDnsServers finished");
	}  
	
	private static void setupRouting() {
		RoutingUtil routing = new RoutingUtil();
		try {
			routing.init(properties);
		}
		catch (Exception e) {
			reportError("routing",e);
		}
	}
	
	private static void setupRuleManager() {
		// create rule manager and initialize with blackboard
		ruleManager = new DefaultRuleManager(Main.blackboard);
	}
	
	private static void setupStateModelListenerUtil() {
		// create util service to interact with state models
		new StateModelListenerUtil(Main.blackboard);
	}	
}
