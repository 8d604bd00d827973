/*
 * Boots the application. main loads native libraries and the configuration, then builds the core
 * services in a fixed order, because later steps read static fields that earlier steps set. For
 * example, buildRTSEndpoint needs communicationManager, initWwtEventBuilder needs rtsEndpoint and
 * hwsn, and setupRuleManager needs Main.blackboard. An exception in that first block is logged as
 * fatal and rethrown, which aborts startup. Most optional steps that follow go through
 * reportError, which logs the failure and queues an error event so boot continues. After the event
 * queue and the watchdogs are started, boot, downtime and integrity-check messages are sent.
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
import de.seldelia.infoman.impl.io.HotspotCommunicationSwitch;
import de.seldelia.infoman.impl.io.InfomanIOAdapter;
import de.seldelia.infoman.impl.io.WatchdogTimerTask;
import de.seldelia.infoman.impl.io.event.EventSenderImpl;
import de.seldelia.infoman.impl.io.event.EventStore;
import de.seldelia.infoman.impl.status.StatusServer;
import de.seldelia.infoman.impl.update.InfomanUpdateUtil;
import de.seldelia.infoman.impl.util.statemodel.StateModelListenerUtil;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSSettingsFactory;
import de.seldelia.infoman.io.linux.comm.dhcp.DHCPServerConfig;
import de.seldelia.infoman.io.linux.comm.dns.forwarder.DnsMasqConfig;
import de.seldelia.infoman.io.linux.comm.impl.CommunicationManagerImpl;
import de.seldelia.infoman.io.linux.comm.route.RoutingUtil;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main class.
 */
public class InfomanMain {

    /**
     * Fallback hardware watchdog period in milliseconds (30000 ms = 30 s), used when
     * io.watchdog.interval is missing or not a number.
     */
    protected static final long DEFAULT_WATCHDOG_INTERVAL = 30000;

    /**
     * Created as a daemon timer (constructor argument true), so it does not keep the JVM alive on
     * its own; only the hardware watchdog task is scheduled on it here.
     */
    public static final Timer watchdogTimer = new Timer(true);

    /**
     * Stays null when io.watchdog is disabled; main checks for null before linking it to the
     * software watchdog.
     */
    public static WatchdogTimerTask watchdogTimerTask;

    /**
     * Created near the end of main and scheduled on its own, separate Timer.
     */
    public static SWWatchdogTask swWatchdogTask;

    /**
     * Cached result of getVersionStr; null until the first call.
     */
    private static String versionStr;

    /**
     * Assigned first in main; every method here logs through it, so all of them must run after
     * that assignment.
     */
    private static Log log;

    /**
     * Loaded in main; null before that, so the getters and setup methods depend on main having
     * run.
     */
    private static Properties properties;

    /**
     * Set by setupRuleManager, which must run after setupBlackboard because it wraps
     * Main.blackboard.
     */
    private static RuleManager ruleManager;

    /**
     * Created eagerly; main injects the blackboard and event queue before calling init on it.
     */
    private static final PluginManager pluginManager = new PluginManager();

    /**
     * Null until buildRTSEndpoint runs; getRTSEndpoint refuses to return it before then.
     */
    private static RTSEndpoint rtsEndpoint;

    /**
     * Created in main before buildRTSEndpoint, because the DNS cache decorator registers itself as
     * a listener on it.
     */
    private static CommunicationManagerControl communicationManager;

    /**
     * Raw list of ControlSocket objects. setupControlSocket adds each socket before its init, so
     * shutdownAllControlSockets also reaches sockets whose init failed.
     */
    private static final List controlSockets = new ArrayList();

    /**
     * Address of interface eth0 obtained through NetUtil; passed to WwtEventBuilder as its third
     * init argument.
     */
    private static String hwsn;
    /**
     * Returns the CommunicationManager.
     * 
     * @return CommunicationManager
     */
    public static CommunicationManagerControl getCommunicationManager() {
        // Returns null if called before main has created the manager.
        return communicationManager;
    }

    /**
     * Access the configuration.
     * 
     * @return the configuration
     */
    public static Properties getConfiguration() {
        // Returns null until main has loaded the configuration.
        return properties;
    }

    /**
     * Returns PluginManager.
     * 
     * @return the plugin manager
     */
    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Returns the RTSEndpoint.
     * 
     * @return RTSEndpoint
     */
    public static RTSEndpoint getRTSEndpoint() {
        // Unlike the other getters, this one fails fast instead of returning null before
        // initialization.
        if (rtsEndpoint == null) {
            throw new IllegalStateException("rtsEndpoint not yet initialized");
        }
        return rtsEndpoint;
    }

    /**
     * Get the RuleManager.
     * 
     * @return the ruleManager
     */
    public static RuleManager getRuleManager() {
        return ruleManager;
    }

    /**
     * Get the string representation of the version. Format: "(implVersion) - (builddate) -
     * (repositoryVersion)"
     * 
     * @return string representation of the version
     */
    public static String getVersionStr() throws IOException {
        // Builds the string once and returns the cached value on later calls.
        if (versionStr == null) {
            VersionUtil versionUtil = new VersionUtil();
            // Resolves this class lazily through classForName, caches it in infomanMainClass, and
            // passes it to VersionUtil.load.
            versionUtil.load((infomanMainClass == null) ? (infomanMainClass = classForName("de.seldelia.infoman.InfomanMain")) : infomanMainClass);
            StringBuffer buffer = new StringBuffer();
            // Each of the three parts is trimmed and joined with " - ", giving "<impl> - <build
            // date> - <repository>".
            buffer.append(versionUtil.getImplVersion().trim());
            buffer.append(" - ");
            buffer.append(versionUtil.getBuildDate().trim());
            buffer.append(" - ");
            buffer.append(versionUtil.getRepositoryVersion().trim());
            versionStr = buffer.toString();
        }
        return versionStr;
    }

    public static void initWwtEventBuilder() {
        // Needs rtsEndpoint, properties and hwsn already set; main calls it right after
        // buildRTSEndpoint and the eth0 lookup.
        WwtEventBuilder.getSharedInstance().init(rtsEndpoint, properties, hwsn);
    }

    /**
     * Starts InfomanMain.
     * 
     * @param args
     *            the parameters
     */
    public static void main(String[] args) throws Exception {
        // Must come first, because welcomeMsg and every later step log through this field.
        log = LogFactory.getLog((infomanMainClass == null) ? (infomanMainClass = classForName("de.seldelia.infoman.InfomanMain")) : infomanMainClass);
        InfomanIO infomanIO;
        // Core setup: any exception here is logged as fatal and rethrown, so main stops.
        try {
            welcomeMsg();
            NativeInitUtil.loadLibraries();
            // The default GPRS settings are passed into configuration loading.
            properties = ConfigParserUtil.loadConfiguration(GPRSSettingsFactory
                    .getDefaultSettings());
            // The event queue is initialized here but started only near the end of main; checkTime
            // and reportError add events to it before then.
            Main.eventQueue.init(properties);
            // Creates the power service with the configuration; setupWatchdog later fetches the
            // same service by name without properties.
            InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power", properties);
            communicationManager = new CommunicationManagerImpl();

            // Must follow creation of communicationManager, because the optional DNS cache
            // decorator registers with it.
            buildRTSEndpoint();
            hwsn = new NetUtil().getAddress("eth0");
            initWwtEventBuilder();
            infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
            // LEDs 0 and 1 both blink with value 300 during startup; LED 0 is switched to 500 once
            // setup is done.
            infomanIO.getLEDControl().setLEDBlink(0, 300);
            infomanIO.getLEDControl().setLEDBlink(1, 300);
            // The hardware watchdog task is scheduled here, before the rest of setup, and runs
            // from this point on.
            setupWatchdog();
            communicationManager.configure(properties);
            // Main.blackboard must exist before the health report, the rule manager and the state
            // model listener are set up below.
            setupBlackboard();
            Main.setupHealthReport(properties);
            communicationManager.start();
            Main.eventSender = new EventSenderImpl(properties);
            checkTime();
            setupRuleManager();
            setupStateModelListenerUtil();
            InfomanIOAdapter ioAdapter = new InfomanIOAdapter();
            ioAdapter.init();
            HotspotCommunicationSwitch.init(properties);
            EventStore.getSharedInstance().initialize();
        } catch (Exception ex) {
            log.fatal("runs into", ex);
            throw ex;
        }
        // Boot time is recorded once core setup has succeeded; the steps that follow no longer
        // abort main on failure.
        Main.blackboard.put("InfomanBootTime", new Date());

        // Each optional step below catches Throwable and passes it to reportError, so a broken
        // handler does not stop the remaining setup.
        try {
            Main.setupHandlers(properties);
        } catch (Throwable ex) {
            reportError("setupHandlers", ex);
        }
        // Authentication is off unless auth is set to a true value; when enabled, the handler is
        // published on the blackboard.
        if (ConfigParserUtil.parseBoolean(properties.getProperty("auth", "false"))) {
            AuthenticationHandler authenticationHandler = new AuthenticationHandler();
            authenticationHandler.init(properties);
            Main.blackboard.put("authenticationHandler", authenticationHandler);
        } else {
            log.debug("AuthenticationHandler disabled");
        }
        if (ConfigParserUtil.parseBoolean(properties
                .getProperty("gps.geofencing.isEnabled", "false"))) {
            GeoFencingHandler geofencingHandler = new GeoFencingHandler();
            // The same Properties object is passed for both init arguments.
            geofencingHandler.init(properties, properties);
            Main.blackboard.put("geofencingHandler", geofencingHandler);
        } else {
            log.debug("GeofencingHandler disabled");
        }

        try {
            Main.setupStateModels(properties);
        } catch (Throwable ex) {
            reportError("stateModels", ex);
        }

        // Plugins receive the blackboard and event queue before init, so they can use both during
        // initialization.
        pluginManager.setBlackboard(Main.blackboard);
        pluginManager.setEventQueue(Main.eventQueue);
        try {
            pluginManager.init(properties);
        } catch (Throwable ex) {
            reportError("pluginInit", ex);
        }
        try {
            StatusServer.init(properties);
        } catch (Throwable ex) {
            reportError("statusServer", ex);
        }
        // These four setup methods handle their own failures through reportError.
        setupRouting();
        setupDNSServer();
        setupDHCPserver();
        setupControlSocket();

        setupConnector3Watchguard();

        setupDataSync();

        log.debug("start event queue");
        // Started only after handlers, plugins and sockets are in place.
        Main.eventQueue.start();

        log.debug("setup Software Watchdog");
        // The software watchdog gets its own Timer, with its first run at delay 0 and its period
        // from getCheckInterval.
        swWatchdogTask = new SWWatchdogTask();
        swWatchdogTask.init(properties);
        new Timer().schedule(swWatchdogTask, 0, swWatchdogTask.getCheckInterval());
        // the hardware watchdog task only exists when io.watchdog is enabled
        if (watchdogTimerTask != null) {
            // Links the hardware watchdog task to the software watchdog; skipped when io.watchdog
            // is disabled.
            watchdogTimerTask.setSwWatchdog(swWatchdogTask);
        }

        try {
            new ProcessWatchdog().init(properties);
        } catch (Throwable ex) {
            reportError("ProcessWatchdog", ex);
        }
        log.info("setup done");
        System.out.println("setup done");
        InfomanUpdateUtil.createBootMessage(properties);
        BootAnalyzer.createAnalyzeDowntimeMessage(properties);

        // LED 0 changes to 500 to mark the end of setup, while LED 1 keeps 300.
        infomanIO.getLEDControl().setLEDBlink(0, 500);
        sendIntegriyCheckMessages();

        InfomanUpdateUtil.removeOldVersions();
    }

    /**
     * Logs the failure, then queues a type-5 message event with "ERROR:" plus the step name and
     * the exception message. Any failure while building or queuing that event is only logged, so
     * the caller always continues.
     */
    public static void reportError(String type, Throwable ex) {
        log.error("runs during " + type + " into", ex);
        try {
            String[] params = { "ERROR:" + type, ex.getMessage() };
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                    5, params);
            Main.eventQueue.add(event);
        } catch (Throwable ex2) {
            log.error("runs during reportError '" + type + "' into", ex2);
        }
    }

    /**
     * Configure the blackboard.
     */
    public static void setupBlackboard() {
        log.debug("setupBlackboard()");
        // Decorators are stacked in order: logging (default on), then persistence (default on),
        // and the async observable wrapper is always outermost. With both enabled, the result is
        // Async(Persistent(Logging(Default))).
        Blackboard blk = new DefaultBlackboard();
        boolean blackboardLogging = ConfigParserUtil.parseBoolean(properties.getProperty(
                "infoman.blackboard.logging", Boolean.TRUE.toString()).trim());
        if (blackboardLogging) {
            blk = new LoggingBlackboardDecorator(blk);
        }
        boolean persistentBlackboard = ConfigParserUtil.parseBoolean(properties.getProperty(
                "infoman.blackboard.persistent", Boolean.TRUE.toString()));
        if (persistentBlackboard) {
            PersistentBlackboardDecorator persistBlackboard = new PersistentBlackboardDecorator(blk);
            blk = persistBlackboard;
            persistBlackboard.setFilename(properties
                    .getProperty("infoman.blackboard.persistent.filename"));
            // Every configured infoman.blackboard.persistent.key value is registered, so those
            // keys are the ones handled by the persistent decorator.
            String[] values = ConfigParserUtil.getStringArray(properties,
                    "infoman.blackboard.persistent.key");
            for (int index = 0; index < values.length; index++) {
                persistBlackboard.addPersistentKey(values[index]);
            }
            try {
                // A failed load is only logged, and setup continues with the blackboard.
                persistBlackboard.load();
            } catch (Exception ex) {
                log.error("runs during load persistent blackboard into", ex);
            }
            // The data model update runs only when persistence is enabled, and always after the
            // load attempt.
            BlackboardDataModelUpdater.update(properties, blk);
        }
        Main.blackboard = new AsyncObservableBlackboardDecorator(blk);
        // Registers the final decorated blackboard globally, so code using BlackboardUtil sees the
        // same instance as Main.blackboard.
        BlackboardUtil.setBlackboard(Main.blackboard);
    }

    /**
     * Configure watchdog support. Enables or disables the watchdog in the power management and,
     * if enabled, schedules a timer task that triggers it periodically.
     * 
     * @throws Exception
     *             if something goes wrong with the power management service
     */
    public static void setupWatchdog() throws Exception {
        log.trace("setupWatchdog()");
        // Defaults to enabled.
        boolean watchdogEnabled = ConfigParserUtil.parseBoolean(properties.getProperty(
                "io.watchdog", Boolean.TRUE.toString()));
        PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance()
                .getServiceImpl("infoman.service.power");
        // Called in both cases, so setting io.watchdog to false actively disables the watchdog in
        // power management.
        powerManagement.setWatchdog(watchdogEnabled);
        if (watchdogEnabled) {
            log.trace("setupWatchdog() watchdog enabled");
            long interval;
            try {
                // A non-numeric value such as "abc" falls back to 30000 ms. A period of zero or
                // less makes Timer.schedule throw IllegalArgumentException, which is not caught
                // here and reaches main's fatal handler.
                interval = Long.parseLong(properties.getProperty("io.watchdog.interval", Long
                        .toString(DEFAULT_WATCHDOG_INTERVAL)));
            } catch (NumberFormatException ex) {
                log.error("setupWatchdog() runs during parse 'io.watchdog.interval' into", ex);
                interval = DEFAULT_WATCHDOG_INTERVAL;
            }
            watchdogTimerTask = new WatchdogTimerTask();
            // First run is immediate (delay 0), then the task repeats every interval milliseconds
            // on the daemon timer.
            watchdogTimer.schedule(watchdogTimerTask, 0, interval);
            log.trace("setupWatchdog() timetask scheduled");
        } else {
            log.trace("setupWatchdog() watchdog disabled");
        }
    }

    public static void shutdownAllControlSockets() {
        Iterator it = controlSockets.iterator();
        while (it.hasNext()) {
            ControlSocket socket = (ControlSocket) it.next();
            socket.shutdown();
        }
    }

    protected static void buildRTSEndpoint() {
        // The endpoint is created from the configuration and, when network.event.useDNSCache is
        // true, wrapped in a DNS cache decorator.
        RTSEndpoint endpoint = RTSEndpointUtil.create(properties);
        // set DNSCacheDecorator
        boolean useDNSCache = ConfigParserUtil.parseBoolean(properties
                .getProperty("network.event.useDNSCache"));

        if (useDNSCache) {
            RTSEndpointDNSCacheDecorator dnsCacheDecortor = new RTSEndpointDNSCacheDecorator(
                    endpoint);
            dnsCacheDecortor.init(properties);
            // Registered as a communication listener before it replaces endpoint, so the decorator
            // receives the manager's events.
            communicationManager.addInfomanCommunicationListener(dnsCacheDecortor);
            endpoint = dnsCacheDecortor;
        }
        rtsEndpoint = endpoint;
    }

    /**
     * Check current system time for plausibility.
     */
    protected static void checkTime() {
        // Defaults to enabled.
        boolean enableBatteryLowCheck = ConfigParserUtil.parseBoolean(properties.getProperty(
                "io.rtc.batteryLowCheck", "true"));
        if (enableBatteryLowCheck) {
            VersionUtil versionUtil = new VersionUtil();
            try {
                versionUtil.load((infomanMainClass == null) ? (infomanMainClass = classForName("de.seldelia.infoman.InfomanMain")) : infomanMainClass);
            } catch (Exception ex) {
                log.error("checkTime runs into:", ex);
            }

            Date triggerTime;
            try {
                // The build date is parsed as "dd.MM.yyyy HH:mm:ss". The threshold is one day
                // earlier: if the build time parses to T ms, triggerTime is T − 86 400 000 ms.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                triggerTime = dateFormat.parse(versionUtil.getBuildDate());
                triggerTime = new Date(triggerTime.getTime() - (60 * 60 * 24 * 1000));
            } catch (ParseException ex) {
                log.error("checkTime() Error Parsing Build Date", ex);
                // With a threshold of epoch 0, any non-negative current time passes, so the clock
                // is left unchanged.
                triggerTime = new Date(0);
            } catch (NumberFormatException ex) {
                // Handled the same way as a parse failure: the threshold falls back to epoch 0.
                log.error("configuration problem. io.rtc.batteryLowCheck.timestamp is not a number",
                        ex);
                triggerTime = new Date(0);
            }

            long currentTime = System.currentTimeMillis();
            // A clock earlier than the threshold is set to the threshold, and a type-5 event
            // reports the old millisecond value.
            if (currentTime < triggerTime.getTime()) {
                log.warn("System (RTC) time is in the past. Battery low?");
                try {
                    SystemTime systemTime = new KernelTimeImpl();
                    systemTime.setSystemTime(triggerTime);
                    String[] params = { "rtc: " + currentTime + " set to build time" };
                    Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                            5, params);
                    Main.eventQueue.add(event);
                } catch (Exception ex) {
                    log.fatal("runs during fix time into", ex);
                }
            } else {
                log.trace("checkTime() RTC-Battery seems to be ok");
            }
        } else {
            log.warn("RTC-Battery empty check is disabled");
        }
    }

    /**
     * Does nothing if the log file is missing. Otherwise it reads the log without its "OK" lines
     * and checks that the last remaining line ends with "[DONE]". For example, the lines "a OK"
     * and "b FAIL" leave ["b FAIL"], which triggers an event containing the file name, "b FAIL"
     * and the joined lines. If the filtered list is empty, result is "" and an event is still
     * sent.
     */
    protected static void evaluateFileIntegrityCheck(File logFile) {
        if (logFile.exists()) {
            try {
                InputStream in = new FileInputStream(logFile);
                List lines;
                try {
                    lines = parseIntegrityCheckLog(in);
                } finally {
                    // Closes the stream even when reading fails.
                    IOUtils.closeQuietly(in);
                }

                String result = lines.isEmpty() ? "" : (String) lines.get(lines.size() - 1);
                if (!result.endsWith("[DONE]")) {
                    StringBuffer buffer = new StringBuffer();
                    for (Iterator it = lines.iterator(); it.hasNext();) {
                        buffer.append(it.next());
                        buffer.append(" ");
                    }
                    Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                            5,
                            new String[] { logFile.getName(), result, buffer.toString() });
                    // The event fields are the file name, the last remaining line, and all
                    // remaining lines joined with single spaces.
                    Main.eventQueue.add(event);
                }
            } catch (IOException ex) {
                reportError("sendIntegriyCheckMessages", ex);
            }
        }
    }

    /**
     * Removes every line ending in "OK" through the iterator, which avoids
     * ConcurrentModificationException. IOUtils.readLines without an encoding decodes with the
     * platform default charset.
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
     * Reports a restored mika binary and, if update backups are enabled, failed integrity
     * checks.
     */
    protected static void sendIntegriyCheckMessages() {
        // A marker file that is reported once as "mikaRestored" and then deleted, so the next boot
        // does not report it again unless the file reappears.
        File file = new File("/var/log/infoman.bin.mika.restored");
        if (file.exists()) {
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                    5, new String[] { "mikaRestored" });
            Main.eventQueue.add(event);
            FileUtils.deleteQuietly(file);
        }
        // Both integrity logs are evaluated only when infoman.update.backup is true.
        if (ConfigParserUtil.parseBoolean(getConfiguration().getProperty("infoman.update.backup"))) {
            evaluateFileIntegrityCheck(new File("/var/log/infoman.integrityCheck.infoman.log"));
            evaluateFileIntegrityCheck(new File("/var/log/infoman.integrityCheck.mika.log"));
        }
    }

    protected static void setupConnector3Watchguard() {
        try {
            // Creates the service by name; the returned instance is not kept.
            InfomanIOUtil.getSharedInstance().getServiceImpl(
                    "infoman.service.connector3Watchguard", properties);
        } catch (Exception ex) {
            reportError("connector3Watchguard", ex);
        }
    }

    protected static void setupControlSocket() {
        // The first socket uses the default configuration; the second uses the "notifysocket"
        // prefix, a DefaultCommandSessionFactory and the "controlsocket.cmd" handler key. Each
        // init is guarded separately, so one failure does not prevent the other socket.
        ControlSocket controlSocket = new ControlSocket();
        controlSockets.add(controlSocket);
        try {
            controlSocket.init(properties);
        } catch (Throwable ex) {
            reportError("controlSocketInit", ex);
        }
        controlSocket = new ControlSocket();
        controlSockets.add(controlSocket);
        controlSocket.setConfigurationPrefix("notifysocket");
        controlSocket.setCommandSessionFactory(new DefaultCommandSessionFactory());
        controlSocket.setHandlerConfigurationKey("controlsocket.cmd");
        try {
            controlSocket.init(properties);
        } catch (Throwable ex) {
            reportError("notifySocketInit", ex);
        }
    }

    protected static void setupDataSync() {
        // Data sync is off unless infoman.datasync is true.
        if (ConfigParserUtil.parseBoolean(properties.getProperty("infoman.datasync", Boolean.FALSE
                .toString()))) {
            try {
                // Uses rtsEndpoint, the event queue, the blackboard and communicationManager, so
                // it must run after all of them are set up.
                DataSyncUtil.configure(properties, rtsEndpoint, Main.eventQueue, Main.blackboard,
                        communicationManager);
            } catch (Exception ex) {
                reportError("datasync", ex);
            }
        }
    }

    /**
     * Print welcome message.
     */
    protected static void welcomeMsg() {
        // The banner is built and printed to stdout, stderr and the log only when info logging is
        // enabled. If getVersionStr fails, the banner is still printed without the version.
        if (log.isInfoEnabled()) {
            StringBuffer welcomeMsg = new StringBuffer("Infoman Application ");
            try {
                welcomeMsg.append(getVersionStr());
            } catch (IOException ex) {
                log.error("runs during getVersionStr() into", ex);
            }
            welcomeMsg.append(" - (c) 2006-2012 by Example Systems Ltd, Exampleland");
            String str = welcomeMsg.toString();
            System.out.println(str);
            System.err.println(str);
            log.info(str);
        }

        // At trace level, logs total and free heap memory plus every system property, captured
        // with Properties.list into an in-memory stream.
        if (log.isTraceEnabled()) {
            log.trace("totalMem: " + Runtime.getRuntime().totalMemory() + " freeMem: "
                    + Runtime.getRuntime().freeMemory());
            Properties systemProperties = System.getProperties();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream printOut = new PrintStream(out);
            systemProperties.list(printOut);
            StringBuffer buffer = new StringBuffer("system properties:\n");
            buffer.append(new String(out.toByteArray()));
            log.trace(buffer.toString());
        }
    }

    /**
     * Configure DHCP-Server according to configuration.
     */
    private static void setupDHCPserver() {
        DHCPServerConfig config = new DHCPServerConfig();
        try {
            // Only IOException is caught here; any other exception from init propagates out of
            // this method into main.
            config.init(properties);
        } catch (IOException ex) {
            reportError("dhcpServer", ex);
        }
    }

    /**
     * Configure DNS-Server.
     */
    private static void setupDNSServer() {
        try {
            File binary = new File("/sbin/dnsmasq");
            boolean isEnabled = ConfigParserUtil.parseBoolean(properties
                    .getProperty("network.dns.forwarder"));
            // When enabled but /sbin/dnsmasq is missing, this only warns; when disabled, nothing
            // is configured.
            if (isEnabled && !binary.exists()) {
                log.warn("dnsmasq not found");
            } else if (isEnabled) {
                DnsMasqConfig dnsmasq = new DnsMasqConfig();
                dnsmasq.init(properties);
            }
        } catch (Exception ex) {
            reportError("dnsserver", ex);
        }
    }

    /**
     * Set up routing.
     */
    private static void setupRouting() {
        RoutingUtil routing = new RoutingUtil();
        try {
            // Any exception from routing init is passed to reportError, and setup continues.
            routing.init(properties);
        } catch (Exception ex) {
            reportError("routing", ex);
        }
    }

    /**
     * Set up the rule manager.
     */
    private static void setupRuleManager() {
        // Must run after setupBlackboard, because it reads Main.blackboard.
        ruleManager = new DefaultRuleManager(Main.blackboard);
    }

    /**
     * Initiates the {@link StateModelListenerUtil}.
     */
    private static void setupStateModelListenerUtil() {
        // The created instance is not stored in any field.
        new StateModelListenerUtil(Main.blackboard);
    }

    /** To handle reference in a static context. */
    static Class infomanMainClass;

    /**
     * Obtain a class reference for a class with the specified name.
     * 
     * @param className
     *            the name of the class
     * @return the corresponding class
     * @throws NoClassDefFoundError
     *             if the class could not be found
     */
    static Class classForName(String className) {
        try {
            // A ClassNotFoundException is turned into NoClassDefFoundError, an Error, so callers
            // such as getVersionStr and checkTime need not handle a checked exception, and catch
            // (Exception) blocks do not intercept it.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
