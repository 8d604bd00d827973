/*
 * Starts the application in a fixed order: it loads native libraries and configuration, then
 * brings up I/O, the watchdog, communication, DNS and a clock check, then builds the shared
 * blackboard and the managers that need it, and finally sets up handlers, state models, plugins,
 * servers and timers before queueing boot and integrity messages. Components built here are kept
 * in static fields and reached by other classes through the getters. A failure in the mandatory
 * first block is logged as fatal and rethrown, which ends startup. Later optional steps only log a
 * failure and queue a message event, so startup continues.
 */
package de.seldelia.infoman;

import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.BlackboardDataModelUpdater;
import de.seldelia.infoman.handler.GeoFencingHandler;
import de.seldelia.infoman.handler.rts.RTSEndpoint;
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
import de.seldelia.infoman.io.linux.comm.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.gprs.GPRSSettingsFactory;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm2.impl.CommunicationManagerImpl;
import de.seldelia.infoman.io.linux.time.CmdLineSystemTimeImpl;
import de.seldelia.infoman.io.linux.time.SystemTime;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.plugin.PluginManager;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.infoman.util.blackboard.rule.impl.DefaultRuleManager;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.LoggingBlackboardDecorator;
import de.seldelia.util.blackboard.impl.PersistentBlackboardDecorator;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.ControlSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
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
 * Eine Klasse als zentraler Startpunkt der Anwendung.
 */
public class InfomanMain {

	  /**
	   * Built on the first call to getVersionStr and reused on every later call.
	   */
	  private static String versionStr;
	  /**
	   * Set at the very start of main; welcomeMsg and every setup method log through it, so they
	   * must not run before that assignment.
	   */
	  private static Log log;

	  /** global application properties */
	  private static Properties properties;
	  /** gps resp. geo fencing properties */
	  private static Properties gpsProperties;

	  /**
	   * 1000 * 30 = 30000 ms. Used when io.watchdog.interval is absent or not a number.
	   */
	  protected static final long DEFAULT_WATCHDOG_INTERVAL = 1000*30; // in ms
	  /**
	   * Timer(true) runs on a daemon thread, so this timer alone does not keep the JVM alive; it
	   * drives the hardware watchdog task.
	   */
	  public static final Timer watchdogTimer = new Timer(true);
	  /** Timertask wenn eingerichtet */
	  public static WatchdogTimerTask watchdogTimerTask;
	  /** SW-Watchdog Timertask wenn eingerichtet */
	  public static SWWatchdogTask swWatchdogTask;
	  /** the one and only rule manager */
	  private static RuleManager ruleManager;

	  /**
	   * Unlike the other components it is created when the class loads, so getPluginManager never
	   * returns null; main gives it the blackboard and event queue before calling init.
	   */
	  private static final PluginManager pluginManager = new PluginManager();

	  /** the one and only endpoint for RTS (Operations) */
	  private static RTSEndpoint rtsEndpoint;

	  /** the StateModelListenerUtil */
	  private static StateModelListenerUtil stateModelListenerUtil;

	  /** communication manager control interface. */
	  private static CommunicationManagerControl communicationManager;

	  /**
	   * Returns null until main has created, configured and started the communication manager.
	   */
	  public static CommunicationManagerControl getCommunicationManager() {
	    return communicationManager;
	  }

	  /**
	   * Returns null until main has loaded the configuration; sendIntegriyCheckMessages reads the
	   * backup flag through this getter.
	   */
	  public static Properties getConfiguration() {
	    return properties;
	  }

	  public static PluginManager getPluginManager() {
	    return pluginManager;
	  }

	  /**
	   * Unlike the other getters, this one fails fast with IllegalStateException instead of
	   * returning null before main has created the endpoint.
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
	   * Eine Versionsstring raussuchen und zurückgeben.
	   * @return String "implVers., build., revision."
	   * @throws IOException
	   */
	  public static String getVersionStr() throws IOException {
	    // If VersionUtil.load throws IOException, the exception leaves before versionStr is
	    // assigned, so the next call tries again.
	    if (versionStr == null) {
	      final VersionUtil versionUtil = new VersionUtil();
	      // The class object is resolved once through classForName, cached in infomanMainClass,
	      // and handed to VersionUtil.load.
	      versionUtil.load(infomanMainClass == null ? infomanMainClass = classForName("de.seldelia.infoman.InfomanMain") : InfomanMain.infomanMainClass);

	      // Each part is trimmed before joining, so parts "A ", " B" and "C" give "A - B - C".
	      final StringBuffer buffer = new StringBuffer();
	      buffer.append(versionUtil.getImplVersion().trim());
	      buffer.append(" - ");
	      buffer.append(versionUtil.getBuildDate().trim());
	      buffer.append(" - ");
	      buffer.append(versionUtil.getRepositoryVersion().trim());
	      versionStr = buffer.toString();
	    }
	    return versionStr;
	  }

	  /**
	   * Die main()-Methode zum Start der Infoman Anwendung.
	   * @param args
	   * @throws Exception
	   */
	  public static void main(final String[] args) throws Exception {
	    // Must come first, because welcomeMsg and every later step log through this field.
	    log = LogFactory.getLog(infomanMainClass == null ? infomanMainClass = classForName("de.seldelia.infoman.InfomanMain") : InfomanMain.infomanMainClass);

	    // Declared without a value and assigned inside the try; because the catch always rethrows,
	    // the compiler accepts its use at the end of main to change LED 0's blink.
	    final InfomanIO infomanIO; // wird am Ende gebraucht, um Wiga LED zu ändern

	    // Every step in this block is mandatory: any exception is logged as fatal and rethrown, so
	    // main stops here.
	    try {
	      welcomeMsg();

	      NativeInitUtil.loadLibraries();

	      // The default GPRS settings are handed to the configuration loader; the GPS and
	      // geofencing settings are loaded separately into gpsProperties.
	      properties = ConfigParserUtil.loadConfiguration(GPRSSettingsFactory.getDefaultSettings());
	      gpsProperties = ConfigParserUtil.loadGPSConfiguration();

	      // The queue is initialised here but only started once setup is done; checkTime and the
	      // error paths add events to it before that start.
	      Main.eventQueue.init(properties);

	      // eagerly load the power service
	      InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power", properties);

	      // The endpoint must exist before WwtEventBuilder.init, because the builder is
	      // initialised with it, and every later message event is created through that builder.
	      rtsEndpoint = RTSEndpointUtil.create(properties);
	      WwtEventBuilder.getSharedInstance().init(rtsEndpoint,properties);

	      infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
	      // Both LEDs blink with argument 300 during startup; only LED 0 is switched to 500 once
	      // setup has finished.
	      infomanIO.setLEDBlink(0, 300);
	      infomanIO.setLEDBlink(1, 300);

	      // setupWatchdog fetches the power service, which the eager load above has already
	      // created.
	      setupWatchdog();

	      // The manager is configured from the properties and started before the DNS servers and
	      // the event sender are set up.
	      communicationManager = new CommunicationManagerImpl();
	      communicationManager.configure(properties);
	      communicationManager.start();

	      setupDnsServers(properties);

	      Main.eventSender = new EventSenderImpl(properties);

	      // Runs after the event queue and event builder are initialised, because a corrected
	      // clock is reported as a queued event.
	      checkTime();

	      // Order matters: setupBlackboard assigns Main.blackboard, which the rule manager and the
	      // state model listener take in their constructors; calling them first would hand them
	      // null.
	      setupBlackboard();
	      setupRuleManager();
	      setupStateModelListenerUtil();

	      final InfomanIOAdapter infomanIOAdapter = new InfomanIOAdapter();
	      infomanIOAdapter.init();

	      GPRSFallbackConnectionSwitcher.init(properties);
	      HotspotCommunicationSwitch.init(properties);

	      EventStore.getSharedInstance().initialize();
	      
	    } 
	    catch (final Exception e) {
	      log.fatal("runs into", e);
	      throw e;
	    }

	    // The boot time is recorded only once all mandatory setup has succeeded.
	    Main.blackboard.put("InfomanBootTime", new Date());

	    // From here on, each optional step catches Throwable, including Errors. It logs the
	    // failure and queues a message event holding a tag and the throwable's message, so the
	    // remaining steps still run.
	    try {
	      Main.setupHandlers(properties);
	    } catch (final Throwable t) {
	      log.error("runs during setupHandlers into",t);
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"ERROR:setupHandlers",t.getMessage()});
	      Main.eventQueue.add(event);
	    }

	    // Authentication is off unless the "auth" property parses as true; the default is "false".
	    if (ConfigParserUtil.parseBoolean(properties.getProperty("auth", "false"))) {
	      final AuthenticationHandler authenticationHandler = new AuthenticationHandler();
	      authenticationHandler.init(properties);
	      Main.blackboard.put("authenticationHandler", authenticationHandler);
	    } else
	      log.debug("AuthenticationHandler disabled");


	    // The switch is read from the GPS configuration, while the handler is initialised with
	    // both property sets.
	    if (ConfigParserUtil.parseBoolean(gpsProperties.getProperty("gps.geofencing.isEnabled", "false"))) {
	      final GeoFencingHandler geofencingHandler = new GeoFencingHandler();
	      geofencingHandler.init(properties, gpsProperties);

	      Main.blackboard.put("geofencingHandler", geofencingHandler);
	    } else
	      log.debug("GeofencingHandler disabled");


	    try {
	      Main.setupStateModels(properties);
	    } catch (final Throwable t) {
	      log.error("runs during init statemodels into",t);
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"ERROR:stateModels",t.getMessage()});
	      Main.eventQueue.add(event);
	    }

	    // The plugin manager is given the blackboard and event queue before init, so plugins can
	    // use them.
	    pluginManager.setBlackboard(Main.blackboard);
	    pluginManager.setEventQueue(Main.eventQueue);
	    try {
	      pluginManager.init(properties);
	    } catch (final Throwable t) {
	      log.error("runs during init plugins into",t);
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"ERROR:pluginInit",t.getMessage()});
	      Main.eventQueue.add(event);
	    }

	    try {
	      StatusServer.init(properties);
	    } catch (final Throwable t) {
	      log.error("runs during init status server into",t);
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"ERROR:statusServer",t.getMessage()});
	      Main.eventQueue.add(event);
	    }

	    final ControlSocket controlSocket = new ControlSocket();
	    try {
	      controlSocket.init(properties);
	    } catch (final Throwable t) {
	      log.error("runs during init control socket into", t);
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "ERROR:controlSocketInit",
	          t.getMessage() });
	      Main.eventQueue.add(event);
	    }

	    // --- setup done => start threads ---

	    log.debug("start event queue");
	    // The event queue and the timers start only after every setup step has run.
	    Main.eventQueue.start();

	    log.debug("setup Software Watchdog");
	    swWatchdogTask = new SWWatchdogTask();
	    swWatchdogTask.init(properties);
	    // This Timer is not a daemon, so its thread keeps the JVM running after main returns; the
	    // task first runs at once, then every getCheckInterval ms.
	    final Timer timer = new Timer();
	    timer.schedule(swWatchdogTask, 0, swWatchdogTask.getCheckInterval());
	    // the HW watchdog task only exists if the watchdog is enabled
	    if (watchdogTimerTask != null) {
	      // watchdogTimerTask is null when io.watchdog is false, and then the software watchdog is
	      // not linked to a hardware task.
	      watchdogTimerTask.setSwWatchdog(swWatchdogTask);
	    }

	    try {
	      final ProcessWatchdog processWatchdog = new ProcessWatchdog();
	      processWatchdog.init(properties);
	    } catch (final Throwable t) {
	      log.error("runs during init ProcessWatchdog into", t);
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "ERROR:ProcessWatchdog",
	          t.getMessage() });
	      Main.eventQueue.add(event);
	    }
	    
	    // okay, all done, now make some "status"

	    log.info("setup done");

	    // The new-style boot message is used only when this property parses as true; by default
	    // createBootMessage below is used.
	    if (ConfigParserUtil.parseBoolean(properties
	      .getProperty("infoman.update.newStyleBootMessage", Boolean.FALSE.toString()))) {
	      InfomanUpdateUtil.createBootMessage(properties);
	    } else {
	      createBootMessage();
	    }
	    BootAnalyzer.createAnalyzeDowntimeMessage(properties);
	    // okay, all done, now slow down the LED blinking
	    infomanIO.setLEDBlink(0, 500);

	    // Integrity reports and removal of old versions come last, after the boot and downtime
	    // messages are queued.
	    sendIntegriyCheckMessages();
	    InfomanUpdateUtil.removeOldVersions();
	  }

	  /**
	   * Erzeugt ein Blackboard-Objekt.
	   */
	  public static void setupBlackboard() {
	    log.debug("setupBlackboard()");
	    // The decorators wrap one another. With both flags at their default, the result is
	    // AsyncObservable(Persistent(Logging(Default))), and only the outermost wrapper is
	    // published.
	    Blackboard blk = new DefaultBlackboard();

	    // add optional blackboard decorators
	    final boolean blackboardLogging = ConfigParserUtil.parseBoolean(properties.getProperty(
	      "infoman.blackboard.logging", Boolean.TRUE.toString()).trim());
	    // Logging and persistence are both on unless their property says otherwise.
	    if (blackboardLogging) {
	      blk = new LoggingBlackboardDecorator(blk);
	    }

	    final boolean persistentBlackboard = ConfigParserUtil.parseBoolean(properties.getProperty(
	      "infoman.blackboard.persistent", Boolean.TRUE.toString()));
	    if (persistentBlackboard) {
	      final PersistentBlackboardDecorator persistBlackboard = new PersistentBlackboardDecorator(blk);
	      blk = persistBlackboard;

	      persistBlackboard.setFilename(properties.getProperty("infoman.blackboard.persistent.filename"));

	      // Every key listed under infoman.blackboard.persistent.key is registered on the
	      // decorator before load is called.
	      final String[] values = ConfigParserUtil.getStringArray(properties, "infoman.blackboard.persistent.key");
	      for (int i = 0; i < values.length; i++) {
	        persistBlackboard.addPersistentKey(values[i]);
	      }

	      // A failed load is only logged, and startup continues with the blackboard as it stands.
	      try {
	        persistBlackboard.load();
	      } catch (final Exception e) {
	        log.error("runs during load persistent blackboard into",e);
	      }

	      // The data model update runs only on the persistent branch, after the stored values are
	      // loaded.
	      BlackboardDataModelUpdater.update(properties,blk);
	    }

	    // Only this outermost decorator is stored in Main.blackboard, which setupRuleManager and
	    // setupStateModelListenerUtil then read.
	    Main.blackboard = new AsyncObservableBlackboardDecorator(blk);
	  }
	  /**
	   * Einrichten des (HW-)Watchdogs, je nach SW-Konfiguration.
	   * @throws Exception
	   */
	  public static void setupWatchdog() throws Exception {
	    log.debug("setupWatchdog()");

	    // The watchdog is enabled unless io.watchdog parses as false.
	    final boolean watchdogEnabled = ConfigParserUtil.parseBoolean(properties.getProperty("io.watchdog",
	      Boolean.TRUE.toString()));

	    final PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl(
	      "infoman.service.power");
	    // The power service is told the flag in both cases, so a disabled watchdog is passed on as
	    // well.
	    powerManagement.setWatchdog(watchdogEnabled);

	    if (watchdogEnabled) {
	      log.debug("setupWatchdog() watchdog enabled");
	      long interval;
	      try {
	        // For example, "15000" schedules every 15 s, while "abc" logs an error and falls back
	        // to 30000. A value of zero or less makes Timer.schedule throw
	        // IllegalArgumentException, which main logs as fatal and rethrows.
	        interval = Long.parseLong(properties.getProperty("io.watchdog.interval", Long
	          .toString(DEFAULT_WATCHDOG_INTERVAL)));
	      } catch (final NumberFormatException e) {
	        log.error("setupWatchdog() runs during parse 'io.watchdog.interval' into", e);
	        interval = DEFAULT_WATCHDOG_INTERVAL;
	      }
	      watchdogTimerTask = new WatchdogTimerTask();
	      watchdogTimer.schedule(watchdogTimerTask, 0, interval);
	      log.debug("setupWatchdog() timetask scheduled");

	    } else {
	      log.debug("setupWatchdog() watchdog disabled");
	    }
	  }

	  /**
	   * CheckTime liest die letzte bekannte systemTime (System Laufzeit) aus der Config aus,
	   * vergleicht sie mit der aktuellen Zeit und bei wenn notwendig wird die neue Systemzeit gesetzt.
	   */
	  protected static void checkTime() {
	    // The check is on by default and is skipped only when io.rtc.batteryLowCheck parses as
	    // false.
	    if (ConfigParserUtil.parseBoolean(properties.getProperty("io.rtc.batteryLowCheck", "true"))) {
	      Date sysTimeInConf;
	      try {
	        // The value is read as milliseconds since the epoch. A missing value gives 0, and a
	        // clock is never before 0, so nothing is changed.
	        final long confTime = Long.parseLong(properties.getProperty("io.rtc.batteryLowCheck.timestamp", "0"));
	        sysTimeInConf = new Date(confTime);
	      } catch (final NumberFormatException e) {
	        log.error("configuration problem. io.rtc.batteryLowCheck.timestamp is not a number", e);
	        sysTimeInConf = new Date(0);
	      }
	      // The clock is moved only forward, to the stored value. For example, a stored 2000000
	      // against a current 500 sets the time to 2000000.
	      if (System.currentTimeMillis() < sysTimeInConf.getTime()) {
	        log.warn("System (RTC) time is in the past. Battery low?");

	        SystemTime systemTime;
	        // A failure to set the clock or queue the event is logged but not rethrown, so startup
	        // goes on.
	        try {
	          systemTime = new CmdLineSystemTimeImpl();
	          systemTime.setSystemTime(sysTimeInConf);
	          final String[] params = new String[] { "System (RTC) time was set." };
	          final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
	            5, params);
	          Main.eventQueue.add(event);
	        } catch (final Exception ex) {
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
	   * Erzeugt die Boot-Nachricht mit Seriennummer, Software-Version und Hardware-Typ.
	   */
	  protected static void createBootMessage() {
	    log.trace("createBootMessage()");

	    // Holds three values in this order: serial number, version string and hardware type.
	    final String[] params = new String[3];
	    // SN, softwareversion, hardware type
	    params[0] = properties.getProperty("wwt.unitData.infomanSN", "");
	    try {
	      params[1] = InfomanMain.getVersionStr();
	    } catch (final IOException e) {
	      log.error("createBootMessage() runs during getVersionStr() into", e);
	      params[1] = "notKown";
	    }
	    try {
	      final InfomanEnvInformation envInfo = (InfomanEnvInformation) InfomanIOUtil.getSharedInstance()
	        .getServiceImpl("infoman.service.envinfo");
	      final String hw = envInfo.getCPUinfo().getProperty("Hardware", "[n/a]");
	      // Three known Hardware strings map to the short codes "P", "P2" and "T". Any other
	      // value, including "[n/a]" when the key is missing, is sent unchanged.
	      if (hw.equals("Phytec PCM-022 phyCORE-PXA255"))
	        params[2] = "P";
	      else if (hw.equals("Phytec PCM-027 phyCORE-PXA270"))
	        params[2] = "P2";
	      else if (hw.equals("Toradex Colibri Module"))
	        params[2] = "T";
	      else
	        params[2] = hw;
	    } catch (final IOException e) {
	      log.error("createBootMessage() runs into", e);
	      params[2] = "[errIO]";
	    } catch (final Exception e) {
	      log.error("createBootMessage() runs into", e);
	      params[2] = "[errEx]";
	    }
	    // A failure while reading the uptime is only logged; params is already complete at this
	    // point.
	    try {
	      final InfomanEnvInformation envInfo = (InfomanEnvInformation) InfomanIOUtil.getSharedInstance()
	        .getServiceImpl("infoman.service.envinfo");
	      envInfo.getUptime().getUptimeStr();
	    } catch (final Exception e) {
	      log.error("runs during get system uptime into", e);
	    }

	    final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
	      25, params);
	    Main.eventQueue.add(event);
	  }

	  /**
	   * An event is queued only if the log exists, still has lines after OK lines are dropped, and
	   * the last remaining line does not end with "[DONE]". For example, "a OK", "b FAIL", "c"
	   * leaves ["b FAIL", "c"], which gives the event (file name, "c", "b FAIL c ").
	   */
	  protected static void evaluateFileIntegrityCheck(final File logFile) {
	    if (logFile.exists()) {
	      try {
	        final List lines = parseIntegrityCheckLog(new FileInputStream(logFile));

	        // An empty file, or one whose lines all end with "OK", sends nothing.
	        if (!lines.isEmpty() && !((String) lines.get(lines.size() - 1)).endsWith("[DONE]")) {
	          final StringBuffer buffer = new StringBuffer();
	          for (final Iterator it = lines.iterator(); it.hasNext();) {
	            buffer.append(it.next());
	            buffer.append(" ");
	          }

	          final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
	            5,
	            new String[] { logFile.getName(), (String) lines.get(lines.size() - 1), buffer.toString() });
	          Main.eventQueue.add(event);
	        }

	      } catch (final IOException e) {
	        log.error("sendIntegriyCheckMessages() runs into", e);
	        final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
	          5, new String[] { e.getMessage() });
	        Main.eventQueue.add(event);
	      }
	    }
	  }

	  /**
	   * Reads every line with commons-io IOUtils.readLines and removes, through the iterator, each
	   * line ending in "OK". Lines such as "[DONE]" are kept, so the caller can check the last
	   * one.
	   */
	  protected static List parseIntegrityCheckLog(final InputStream in) throws IOException {
	    final List lines = IOUtils.readLines(in);

	    // drop all lines reporting a successful check
	    for (final Iterator it = lines.iterator(); it.hasNext();) {
	      if (((String) it.next()).endsWith("OK"))
	        it.remove();
	    }

	    return lines;
	  }

	  protected static void sendIntegriyCheckMessages() {
	    // check if mika was restored
	    final File mikaRestoredFile = new File("/var/log/infoman.bin.mika.restored");
	    // The marker file is deleted after its event is queued, so each marker is reported once;
	    // deleteQuietly ignores a failed delete.
	    if (mikaRestoredFile.exists()) {
	      final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
	        5, new String[] { "mikaRestored" });
	      Main.eventQueue.add(event);

	      FileUtils.deleteQuietly(mikaRestoredFile);
	    }

	    // The two integrity logs are examined only when infoman.update.backup parses as true.
	    if (ConfigParserUtil.parseBoolean(InfomanMain.getConfiguration().getProperty("infoman.update.backup"))) {

	      evaluateFileIntegrityCheck(new File("/var/log/infoman.integrityCheck.infoman.log"));
	      evaluateFileIntegrityCheck(new File("/var/log/infoman.integrityCheck.mika.log"));
	    }

	  }

	  /**
	   * The banner goes to standard out, standard error and the log, but only when info logging is
	   * on. If the version lookup fails, the banner lacks the version part.
	   */
	  protected static void welcomeMsg() {
	    if (log.isInfoEnabled()) {
	      final StringBuffer welcomeMsg = new StringBuffer("Infoman Application ");
	      try {
	        welcomeMsg.append(getVersionStr());
	      } catch (final IOException e) {
	        log.error("runs during getVersionStr() into", e);
	      }
	      welcomeMsg.append(" - (c) 2006-2010 by Acme Devices");
	      final String str = welcomeMsg.toString();
	      System.out.println(str);
	      System.err.println(str);
	      log.info(str);
	    }

	    // At trace level this also logs total and free heap memory and a dump of all system
	    // properties.
	    if (log.isTraceEnabled()) {
	      log.trace(new StringBuffer().append("totalMem: ").append(Runtime.getRuntime().totalMemory()).append(
	        " freeMem: ").append(Runtime.getRuntime().freeMemory()).toString());
	      final Properties systemProperties = System.getProperties();
	      final ByteArrayOutputStream out = new ByteArrayOutputStream();
	      final PrintStream printOut = new PrintStream(out);
	      systemProperties.list(printOut);
	      final StringBuffer buffer = new StringBuffer("system properties:\n");
	      // Both the PrintStream and this String use the platform default charset, so the dump is
	      // decoded as it was written.
	      buffer.append(new String(out.toByteArray()));
	      log.trace(buffer.toString());
	    }
	  }

	  private static void setupDnsServers(final Properties properties) throws Exception {
	    // trimToEmpty turns a missing property into "", so only "static", after trimming, changes
	    // the nameservers; any other type leaves /etc/resolv.conf untouched.
	    final String dnsServerType = StringUtils.trimToEmpty(properties.getProperty("network.dns.type"));

	    if (log.isTraceEnabled())
	      log.trace(new StringBuffer().append("setupDnsServers(): ").append(dnsServerType).toString());

	    if (dnsServerType.equals("static")) {
	      final String[] dnsServers = ConfigParserUtil.getStringArray(properties, "network.dns");
	      final InetAddress[] dnsSeverIps = DNSResolverUtil.convert(dnsServers);

	      // An empty server list only causes a warning; setNameservers is still called with the
	      // empty array.
	      if (dnsSeverIps.length == 0) {
	        log.warn("setupDnsServers() no nameServers read from Properties:");
	      }

	      DNSResolverUtil.setNameservers(dnsSeverIps, new File("/etc/resolv.conf"));
	    }

	    log.trace("setupDnsServers finished");
	  }

	  private static void setupRuleManager() {
	    // Needs Main.blackboard set first, so it must run after setupBlackboard.
	    ruleManager = new DefaultRuleManager(Main.blackboard);
	  }
	  
	  private static void setupStateModelListenerUtil() {
	    // Like setupRuleManager, this must run after setupBlackboard, because it takes
	    // Main.blackboard.
	    stateModelListenerUtil = new StateModelListenerUtil(Main.blackboard);
	  }

	  /**
	   * Null until the first classForName call through getVersionStr or main, and then reused.
	   */
	  static Class infomanMainClass;

	  /**
	   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
	   * throws clause.
	   */
	  static Class classForName(final String name) {
	    try {
	      return Class.forName(name);
	    } catch (final ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
}
