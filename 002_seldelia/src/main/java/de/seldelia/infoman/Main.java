/*
 * Wires up the device's runtime at startup from one configuration Properties object. It creates
 * adapters and handlers, links them to the shared blackboard, rule manager and event queue, and
 * schedules periodic work on a shared timer. setupHandlers is the main entry point: it calls the
 * individual setup methods in a fixed order and then builds blackboard triggers, delayers,
 * notifications and rule links from the configuration. Most hardware and service failures are
 * passed to InfomanMain.reportError so startup continues. Malformed trigger, delayer or link
 * entries can instead throw out of setupHandlers. The static blackboard must be assigned before
 * any setup method that uses it runs.
 */
package de.seldelia.infoman;

import com.dalsemi.onewire.OneWireException;

import de.seldelia.infoman.blackboard.AnalogValueMonitor;
import de.seldelia.infoman.blackboard.BooleanDelayer;
import de.seldelia.infoman.blackboard.SchmittTrigger;
import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.event.EventQueueImpl;
import de.seldelia.infoman.event.EventSender;
import de.seldelia.infoman.handler.EthernetHandler;
import de.seldelia.infoman.handler.ProcessExecutionHandler;
import de.seldelia.infoman.handler.ShutdownHandler;
import de.seldelia.infoman.handler.StandByHandler;
import de.seldelia.infoman.handler.gps.GPSAdapter;
import de.seldelia.infoman.handler.wwt.BlackboardDebugEventHandler;
import de.seldelia.infoman.handler.wwt.GeoEventHandler;
import de.seldelia.infoman.handler.wwt.KeepAliveTask;
import de.seldelia.infoman.handler.wwt.MeasurementEventHandler;
import de.seldelia.infoman.handler.wwt.NotifyHandler;
import de.seldelia.infoman.handler.wwt.NotifyHandlerEntry;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.handler.wwt.serialtag.PositionSerialTagEventHandler;
import de.seldelia.infoman.handler.wwt.serialtag.generator.DummyEventGenerator;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.HealthReportUtil;
import de.seldelia.infoman.impl.io.ImpactSensorCANAdapter;
import de.seldelia.infoman.impl.io.ImpactSensorUSBAdapter;
import de.seldelia.infoman.impl.io.MifareAdapter;
import de.seldelia.infoman.impl.io.MifareCANAdapter;
import de.seldelia.infoman.impl.io.MifareUSBAdapter;
import de.seldelia.infoman.impl.io.PowerSupplyAdapter;
import de.seldelia.infoman.impl.io.WifiNotificationHandler;
import de.seldelia.infoman.impl.io.canio.InfomanCANIOAdapter;
import de.seldelia.infoman.impl.io.comm.HealthReport;
import de.seldelia.infoman.impl.io.comm.TrafficQuotaHandler;
import de.seldelia.infoman.impl.io.ibutton.IButtonHandler;
import de.seldelia.infoman.impl.io.serialtag.WherenetTagIOAdapter;
import de.seldelia.infoman.impl.statemodel.StateModelBuilder;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.channel.wifi.WifiChannel;
import de.seldelia.infoman.io.linux.comm.firewall.FirewallRule;
import de.seldelia.infoman.io.linux.comm.firewall.FirewallUtil;
import de.seldelia.infoman.io.linux.comm.ipsec.VPNCUtil;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.linux.time.NTPUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.infoman.util.blackboard.rule.impl.AliasLinkToItsselfException;
import de.seldelia.infoman.util.blackboard.rule.impl.RuleBlackboardMapping;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Main {
    private static final Log log = LogFactory.getLog(Main.class);
    /**
     * Single timer thread shared by all scheduled tasks; setupHandlers schedules the keep-alive
     * task on it.
     */
    public static final Timer timer = new Timer();
    /**
     * Shared queue that receives the scanman message events built on setup errors and on late
     * iButton initialisation.
     */
    public static final EventQueue eventQueue = new EventQueueImpl();
    public static EventSender eventSender;
    /**
     * Not assigned here; it must be set before setupHandlers, because most setup methods put items
     * on it or register observers.
     */
    public static ObservableBlackboard blackboard;
    /**
     * One instance collects every entry built by setupNotify across all blackboard.notify.N
     * configurations.
     */
    private static final NotifyHandler notifyHandler = new NotifyHandler();
    /**
     * Blackboard key observed by the geo and serial-tag handlers, and handed to the geo handler as
     * its position key.
     */
    private static final String BLACKBOARD_ITEM_CURRENT_POS = "currentPosition";
    private static final String SCL_CONTROLLER = "sclController";

    private Main() {
    }

    /**
     * Reads the whitespace-separated aliases in wwt.unitIds and resolves each through
     * wwt.unitId.<alias>. Example: wwt.unitIds="a b" with only wwt.unitId.a=" 12 " yields [12];
     * alias b is logged and skipped. wwt.unitIds must be present, since StringTokenizer rejects a
     * null string, and a value that is not a long throws NumberFormatException.
     */
    public static long[] getAllUnitIds(Properties p) {
        Collection ids = new ArrayList();
        StringTokenizer st = new StringTokenizer(p.getProperty("wwt.unitIds"));
        while (st.hasMoreTokens()) {
            String alias = "wwt.unitId." + st.nextToken();
            String id = p.getProperty(alias);
            if (id != null) {
                // The value is trimmed before parsing, so surrounding spaces in the configuration
                // are allowed.
                ids.add(new Long(p.getProperty(alias).trim()));
            }
            else {
                if (log.isErrorEnabled()) {
                    log.error("getAllUnitIds() configured alias not found '" +
                              alias + "'");
                }
            }
        }

        // Copies the collected Longs into a primitive array in configuration order; the array is
        // empty when no alias resolves.
        long[] longs = new long[ids.size()];
        Iterator iter = ids.iterator();
        int counter = 0;
        while (iter.hasNext()) {
            longs[counter] = ( (Long) iter.next()).longValue();
            counter++;
        }
        return longs;
    }

    /**
     * Builds the firewall from the configuration, makes the "services" minit service depend on the
     * firewall service, and starts the firewall once if either step reported a change. Any
     * exception is logged and turned into a scanman message event (code 5, "firewall") rather than
     * propagated.
     */
    public static void setupFirewall(Properties conf) {
        try {
            FirewallUtil fwUtil = FirewallUtil.loadFromConfiguration(conf);

            String timesync = StringUtils.trimToEmpty(conf.getProperty(
                "infoman.timesync"));

            // Only the exact value "ntp", in any letter case, adds the NTP rule; it is inserted at
            // position 0 so it comes before all configured rules.
            if ("ntp".equalsIgnoreCase(timesync)) {
                FirewallRule rule = NTPUtil.getNtpFirewallRule();
                fwUtil.addRule(0, rule);
                if (log.isTraceEnabled()) {
                    log.trace("setUpFirewall ntp rule added: " + 0 + rule);
                }
            }

            MinitUtil minitUtil = new MinitUtil();
            MinitService ms = minitUtil.get("services");
            // Appends the firewall service name to the existing dependency list of "services" and
            // writes it back, so the firewall becomes a dependency of that service.
            DependsBuilder db = new DependsBuilder(ms.getDepends());
            db.add(fwUtil.getServiceName());
            ms.setDepends(db.getDepends());

            NotResetableBoolean restartFirewall = new NotResetableBoolean();

            // create returns whether the service definition changed; both this result and the
            // flush result are passed to the same flag, which decides the restart below.
            boolean updated = minitUtil.create(ms);
            restartFirewall.setValue(updated);

            updated = fwUtil.flush();
            restartFirewall.setValue(updated);

            // The firewall service is started only when the flag reports a change, so an unchanged
            // setup does not restart it.
            if (restartFirewall.isValue()) {
                log.trace("setupFirewall() changed, restart firewall");
                MSVC.startOnce(fwUtil.getServiceName());
            }
        } catch (Exception ex) {
            log.error("setupFirewall()", ex);
            Properties messageProps = WwtEventBuilder.getSharedInstance().
                createScanmanMsgEvent(
                    5,
                    new String[] {"firewall", ex.getMessage()});
            eventQueue.add(messageProps);
        }
    }

    /**
     * set up the handlers.
     *
     * @param properties InfomanConfiguration
     * @throws IllegalStateException Big Error handle it.
     */
    public static void setupHandlers(Properties properties) throws
        IllegalStateException {
        log.debug("setupHandlers()");

        // Unit ids are resolved once here and shared by the keep-alive task and the geo handler.
        long ids[] = getAllUnitIds(properties);

        KeepAliveTask keepAliveTask = new KeepAliveTask();
        keepAliveTask.setUnitIds(ids);

        // the default 60 min. intervall
        long intervall = Long.parseLong(
            properties.getProperty("infoman.keepalive.interval",
                                   Long.toString(60 * 60 * 1000L)));
        // The first keep-alive runs immediately (delay 0) and then repeats every interval ms. The
        // default is 60*60*1000 = 3600000 ms; a non-numeric value throws NumberFormatException out
        // of setupHandlers.
        timer.schedule(keepAliveTask, 0L, intervall);

        // GPS or GEO Events
        boolean sendGeoEvents = ConfigParserUtil.parseBoolean(properties.
            getProperty("infoman.geo", "false"));
        // With infoman.geo true, both the geo event handler and the GPS adapter are set up;
        // otherwise only the optional dummy position generator is.
        if (sendGeoEvents) {
            setupGEOEventHandler(ids, properties);
            setupGPSHandler(properties);
        }
        else {
            setupDummyPositionGenerator(properties);
            log.warn("GPSStreamHandler disabled");
        }
        // PowerManagement
        setupPowerManagement(properties);
        // iButtons
        setupIButtonHandler(properties);
        // Impact sensor
        setupImpactSensorHandler(properties);
        // CAN
        setupCANIOHandler(properties);
        // Mifare
        setupMifareHandler(properties);
        // 24 730 (aka Wherenet) Tags
        setup2730Handler(properties);
        // SCL
        setupSCL(properties);
        // Measurement Events
        setupMeasurementEvents(properties);
        // time service
        setupTimeSerivce(properties);
        // Process Execution Handler
        setupProcessExecutionHandler(properties);

        // Traffic Quota Handler
        setupTrafficQuotaHandler(properties);

        setupVPNCHandler(properties);

        // Wlan
        try {
            // WLAN setup is wrapped separately, so an unexpected failure there is only logged and
            // does not stop the remaining setup.
            setupWLANHandler(properties);
        }
        catch (Exception ex) {
            log.error(
                "setupHandlers() cannot execute setupWLANHandler()", ex);
        }

        try {
            // Power supply init failures are logged only; unlike most handlers, they are not sent
            // through reportError.
            PowerSupplyAdapter psa = new PowerSupplyAdapter();
            psa.init(properties);
        } catch (Exception ex) {
            log.error("setupHandlers() cannot init PowerSupplyAdapter", ex);
        }

        // Boolean Handler
        int i = 0;
        // schmittTriggers
        String config[] = ConfigParserUtil.getStringArray(properties,
            "blackboard.schmittTriger");
        // Each blackboard.schmittTriger entry creates one trigger; a bad number throws
        // IllegalStateException, which is not caught here and aborts the rest of setupHandlers.
        for (i = 0; i < config.length; i++) {
            String schmittTriger = config[i];
            setupSchmittTrigger(schmittTriger);
        }

        // Analog value monitors are configured after the Schmitt triggers and before the delayers;
        // their errors are queued as events and do not abort setup.
        setupAnalogValueMonitors(properties);

        // delayers
        config = ConfigParserUtil.getStringArray(
            properties, "blackboard.delay");
        // Each blackboard.delay entry creates one BooleanDelayer; a malformed numeric value aborts
        // setupHandlers with IllegalStateException.
        for (i = 0; i < config.length; i++) {
            String delay = config[i];
            setupDelayer(delay);
        }

        // get default options for the notify configs.
        String notifyDefaultOptions = properties.getProperty(
            "blackboard.notify.options");
        i = 0;
        // Notify entries are read from consecutive indices starting at 0, and the first missing
        // index ends the loop. Example: entries 0, 1 and 3 configure only 0 and 1.
        while (properties.getProperty("blackboard.notify." + i) != null) {
            String notify = properties.getProperty("blackboard.notify." + i);
            // notify options
            String notifyOptions = properties.getProperty("blackboard.notify." +
                i + ".options");
            // set the default options to the item options if set.
            if (notifyDefaultOptions != null &&  !notifyDefaultOptions.trim().equals("")) {
                if (notifyOptions != null &&  !notifyOptions.trim().equals("")) {
                    notifyOptions = notifyDefaultOptions + " " + notifyOptions;
                }
                else {
                    notifyOptions = notifyDefaultOptions;
                }
            }
            try {

                // setupNotify reports a bad entry as IllegalStateException; it is caught here,
                // reported with the entry's index and text, and the loop moves on to the next
                // index.
                setupNotify(properties, notify, notifyOptions);
            }
            catch (Exception ex) {
                InfomanMain.reportError("configError:blackboard.notify." + i +
                                        ":" + notify, ex);
            }

            i++;
        }

        // links
        config = ConfigParserUtil.getStringArray(properties,
            "blackboard.links");
        // Each blackboard.links entry has the form "<targetItem> <rule tokens...>". The first
        // token is read outside the try, so an empty entry throws NoSuchElementException out of
        // setupHandlers.
        for (i = 0; i < config.length; i++) {
            String linkConfig = config[i];
            if (log.isTraceEnabled()) {
                log.trace("blackboard.links value: " + linkConfig);
            }
            StringTokenizer linkConfigTokenizer = new StringTokenizer(
                linkConfig);
            // write on item
            String writeOnItem = linkConfigTokenizer.nextToken();
            // the rule will be writen to the blackboard when the evaluation
            // of the rule yields to true.

            try {
                // The rest of the tokenizer is the rule expression; parse or mapping errors are
                // reported and the next link is processed.
                linkCondition(writeOnItem, linkConfigTokenizer);
            }
            catch (Exception ex) {
                InfomanMain.reportError("configError:blackboard.links.." + i +
                                        ":" + linkConfig, ex);

            }
            log.trace("blackboard.links done");
        }

        // link wwt event
        BlackboardDebugEventHandler wwtEventHandler = new
            BlackboardDebugEventHandler();
        // The debug handler is initialised after all blackboard triggers, delayers, notifications
        // and links have been created.
        wwtEventHandler.init(properties);

        // The firewall and VGA output are configured last, after every handler is in place.
        setupFirewall(properties);
        setupVGA(properties);

        log.trace("setupHandlers() end");
    }

    /**
     * Each indexed "measurementEvents" property group is parsed into rules on the shared rule
     * manager; exceptions from parse are not caught here.
     */
    public static void setupMeasurementEvents(Properties p) {
        log.trace("setupMeasurementEvents()");

        Properties properties[] = ConfigParserUtil.getPropertiesArray(p,
            "measurementEvents");

        for (int i = 0; i < properties.length; i++) {
            MeasurementEventHandler.parse(properties[i], InfomanMain.
                                          getRuleManager());
        }
        log.trace("setupMeasurementEvents() end");

    }


    public static void setupProcessExecutionHandler(Properties p) {
        log.trace("setupProcessExecutionHandler()");
        ProcessExecutionHandler handler = new ProcessExecutionHandler();
        handler.init(p);
    }

    public static void setupSCL(Properties p) {
        log.trace("setupSCL()");

        try {
            // The controller uses the first unit id of the shared event builder; if that list is
            // empty, the index error is caught below and reported as "scl".
            SCLController.getInstance().setUnitId(WwtEventBuilder.getSharedInstance().
                                              getAllUnitIds()[0]);
            SCLController.getInstance().init(p, blackboard, eventQueue,
                                             InfomanMain.getRuleManager());
            SCLController.getInstance().setRTSEndpoint(InfomanMain.
                getRTSEndpoint());
            // The controller is published under "sclController" only after init and endpoint setup
            // succeeded.
            blackboard.put(SCL_CONTROLLER, SCLController.getInstance());
        }
        catch (Exception ex2) {
            InfomanMain.reportError("scl", ex2);
        }

    }

    /**
     * Builds every configured state model, evaluates its default state, and publishes all of them
     * as a name-to-model map under "stateModels". If two models share a name, the later one
     * replaces the earlier in the map, although both have had their default state evaluated.
     */
    public static void setupStateModels(Properties p) {
        log.trace("setupStateModels()");
        StateModelBuilder builder = new StateModelBuilder();
        builder.setConfig(p);

        Map stateModels = new HashMap();

        for (Iterator iter = builder.buildStateModels().iterator();
             iter.hasNext(); ) {
            StateModel sm = (StateModel) iter.next();
            stateModels.put(sm.getName(), sm);
            sm.evaluateDefaultState();
        }

        blackboard.put("stateModels", stateModels);

    }

    /**
     * Parses the remaining tokens into a rule, registers it with the rule manager, and maps its
     * result onto writeOnItem. The initial evaluate gives the item a value right away instead of
     * waiting for the first change. Used by both the links loop and setupNotify.
     */
    protected static void linkCondition(String writeOnItem,
                                        StringTokenizer linkConfigTokenizer) throws
        Exception {
        if (log.isTraceEnabled()) {
            log.trace("linkCondition() writeToItem: " + writeOnItem);
        }
        RuleManager rm = InfomanMain.getRuleManager();
        Rule rule = rm.parse(linkConfigTokenizer);
        // Listening is registered before the mapping is created, so the rule stays registered even
        // when the mapping is rejected below.
        rm.addListening(rule);
        try {
            RuleBlackboardMapping rbm = RuleBlackboardMapping.create(blackboard,
                rule, writeOnItem);
            rbm.evaluate();
        }
        catch (AliasLinkToItsselfException ex) {
            // Ok detected recursive assgignment
            log.warn(
                "alias link to it's self, optimized, rule ignored. writeToItem: '"
                + writeOnItem + "' condition: " + rule);
        }
    }

    /**
     * Turns whitespace-separated "key=value" tokens into Properties, splitting at the first '='.
     * Example: "retry=3 url=a=b" gives retry=3 and url=a=b. A token without '=' makes substring(0,
     * -1) throw StringIndexOutOfBoundsException. A repeated key keeps its last value.
     */
    protected static Properties parseConfig(String optionsAsString) {
        Properties result = new Properties();
        StringTokenizer st = new StringTokenizer(optionsAsString);
        while (st.hasMoreTokens()) {
            String key = st.nextToken();
            int index = key.indexOf('=');
            String val = key.substring(index + 1);
            key = key.substring(0, index);
            result.setProperty(key, val);
        }
        return result;
    }

    /**
     * Any '.' selects Float, otherwise Integer. Example: "2.5" gives Float 2.5 and "40" gives
     * Integer 40; "1e3" or an empty string throws NumberFormatException.
     */
    protected static Number parseNumber(String value) {
        if (value.indexOf('.') > -1) {
            return Float.valueOf(value);
        }
        else {
            return Integer.valueOf(value);
        }
    }

    protected static void setup2730Handler(Properties properties) {
        // The handler is set up only when io.24730 parses as true.
        if (!ConfigParserUtil.parseBoolean(properties.getProperty("io.24730"))) {
            return;
        }
        WherenetTagIOAdapter adapter = new WherenetTagIOAdapter();
        try {
            adapter.init(properties);
        }
        catch (Exception ex) {
            InfomanMain.reportError("WherenetTagIOAdapter", ex);
            // When the adapter fails to initialise, no tag event handler is created, so no
            // position observer is registered for it.
            return;
        }

        PositionSerialTagEventHandler serialTagEventHandler = new
            PositionSerialTagEventHandler();
        serialTagEventHandler.setIoAdapter(adapter);
        serialTagEventHandler.init(properties);
        // The handler reacts to changes of the current position item on the blackboard.
        blackboard.addObserver(serialTagEventHandler, BLACKBOARD_ITEM_CURRENT_POS);

    }


    protected static void setupCANIOHandler(Properties properties) {
        try {
            // The CAN adapter decides from the configuration whether it is enabled; enable check
            // and init failures are both reported as "CANIOErr".
            if (InfomanCANIOAdapter.isEnabled(properties)) {
                InfomanCANIOAdapter canIOAdapter = new InfomanCANIOAdapter();
                canIOAdapter.init(properties);
            }
            else {
                log.trace("CAN IO disabled");
            }
        }
        catch (Exception ex2) {
            InfomanMain.reportError("CANIOErr", ex2);
        }

    }

    /**
     * Expects "<watchItem> <writeItem> <raiseDelay> <fallDelay> [resetItem]", for example "door
     * doorOpenLong 500 0 doorReset". Missing first or second tokens throw NoSuchElementException
     * before the try. A missing delay token throws NoSuchElementException, which the
     * NumberFormatException handler does not catch.
     */
    protected static void setupDelayer(String delayerConfig) {
        StringTokenizer delayerConfigTokenizer = new StringTokenizer(
            delayerConfig);
        // the blackboard item that this delayer listens
        String watchOnItem = delayerConfigTokenizer.nextToken();
        // the public event that gets written when the delayer elapsed.
        String writeOnItem = delayerConfigTokenizer.nextToken();
        try {
            long raiseEdgeDelay = Long.parseLong(delayerConfigTokenizer.
                                                 nextToken());
            long fallEdgeDelay = Long.parseLong(delayerConfigTokenizer.
                                                nextToken());
            String resetItem = null;
            if (delayerConfigTokenizer.hasMoreTokens()) {
                // if the item that can cancel the write
                resetItem = delayerConfigTokenizer.nextToken();
            }
            if (log.isTraceEnabled()) {
                StringBuffer logMsg = new StringBuffer("setup delayer: ");
                logMsg.append(" listenOnItem: ");
                logMsg.append(watchOnItem);
                logMsg.append(" writeOnItem: ");
                logMsg.append(writeOnItem);
                logMsg.append(" raisEdgeDelay: ");
                logMsg.append(raiseEdgeDelay);
                logMsg.append(" fallEdgeDelay: ");
                logMsg.append(fallEdgeDelay);
                log.trace(logMsg.toString());
            }

            // Every setter runs before init, which receives the complete configuration.
            BooleanDelayer delayer = new BooleanDelayer();

            delayer.setListenOnItem(watchOnItem);
            delayer.setWriteItem(writeOnItem);
            delayer.setRaiseDelay(raiseEdgeDelay);
            delayer.setFallDelay(fallEdgeDelay);
            if (resetItem != null) {
                delayer.setResetItem(resetItem);
            }

            delayer.init();

        }
        catch (NumberFormatException ex) {
            log.error("setupDelayer() runs into", ex);
            // Rethrown as unchecked so setupHandlers stops on a misconfigured delayer.
            throw new IllegalStateException("misconfigured delayer configuration");
        }

    }

    /**
     * The generator runs only when gps.dummyGenerator holds a non-blank value; that value is
     * parsed as an int interval. A non-numeric value is only logged.
     */
    protected static void setupDummyPositionGenerator(Properties properties) {
        String value = StringUtils.trimToNull(properties.getProperty(
            "gps.dummyGenerator"));
        if (value != null) {
            try {
                int intervall = Integer.parseInt(value);
                DummyEventGenerator generator = new DummyEventGenerator();
                generator.init(intervall);
            }
            catch (NumberFormatException ex) {
                log.error(
                    "setupDummyPositionGenerator() runs into", ex);
            }
        }
    }

    protected static void setupGEOEventHandler(long[] ids,
                                               Properties properties) {
        // infoman.geo.sendEvent defaults to true, so geo events are sent unless it is explicitly
        // disabled.
        if (ConfigParserUtil.parseBoolean(properties.getProperty(
            "infoman.geo.sendEvent", "true"))) {
            log.trace("setupGEOEventHandler()");
            GeoEventHandler geoEventHandler = new GeoEventHandler();
            geoEventHandler.setUnitIds(ids);
            // optional blackboard item used as fire condition for the geo events
            String linkId = properties.getProperty("infoman.geo.ismoving");

            // The fire condition and position key are set only when infoman.geo.ismoving is
            // non-blank; without it the handler gets neither key.
            if (linkId != null && !linkId.trim().equals("")) {
                if (log.isTraceEnabled()) {
                    log.trace("setupGEOEventHandler() movingLink: " + linkId);
                }
                geoEventHandler.setFireConditionKey(linkId);
                geoEventHandler.setCurrentPositionKey(BLACKBOARD_ITEM_CURRENT_POS);
            }

            // The handler is notified of every change of the current position item.
            blackboard.addObserver(geoEventHandler, BLACKBOARD_ITEM_CURRENT_POS);
        }
        else {
            log.trace("setupGEOEventHandler() disabled");
        }
    }

    protected static void setupGPSHandler(Properties properties) {
        try {
            GPSAdapter.configureGPS(properties);
        }
        catch (Exception ex1) {
            InfomanMain.reportError("setupGPSHandler", ex1);
        }
    }

    /**
     * Initialises the iButton handler when enabled and publishes it as "ibuttonHandler". A
     * OneWireException at init does not stop startup: it is reported, and a daemon thread keeps
     * retrying until init succeeds.
     */
    protected static void setupIButtonHandler(Properties properties) {
        // ibuttons
        if (IButtonHandler.isEnabled(properties)) {
            final IButtonHandler ibutton = new IButtonHandler();
            ibutton.setProperties(properties);
            try {
                ibutton.init();
                log.debug("iButton enabled");
                // The handler is put on the blackboard only after a successful init, so its
                // presence signals a working reader.
                blackboard.put("ibuttonHandler", ibutton);
            }
            catch (OneWireException ex) {
                // error on init, this is an hardware error,
                // but let not stop the infoman because this error.
                InfomanMain.reportError("setupIButtonHandler", ex);
                Runnable r = new Runnable() {
                    public void run() {
                        // The retry interval comes from io.ibutton.initRetry in ms, default
                        // 60*1000 = 60000; a non-numeric value also falls back to 60000.
                        long interval = 0;

                        try {
                            interval = Long.parseLong(properties.getProperty(
                                "io.ibutton.initRetry",
                                Long.toString(60 *
                                              1000L)));
                        }
                        catch (NumberFormatException ignored) {
                            interval = 60 * 1000L;
                        }

                        // Sleeps before each attempt, so the first retry happens one interval
                        // after the failed startup init. The loop ends only on success.
                        while (true) {
                            try {
                                Thread.sleep(interval);
                                ibutton.init();
                                log.debug("iButton enabled");
                                blackboard.put("ibuttonHandler", ibutton);
                                Properties p = WwtEventBuilder.getSharedInstance().
                                    createScanmanMsgEvent(5,
                                    new String[] {"IButton", "initOk"});
                                // A scanman message event (code 5, "IButton", "initOk") announces
                                // the late successful init.
                                eventQueue.add(p);
                                return;
                            }
                            catch (Throwable ex) {
                                log.error(
                                    "setupIButtonHandler() init thread runs into", ex);
                            }
                        }
                    }
                };
                Thread t = new Thread(DefaultThreadGroup.getSharedInstance(), r,
                                      "IButton-Init-Thread");
                // Daemon thread, so a retry loop that never succeeds does not keep the JVM alive.
                t.setDaemon(true);
                t.start();
            }
        }
        else {
            log.debug("iButton disabled");
        }
    }

    protected static void setupImpactSensorHandler(Properties properties) {
        try {
            // The CAN adapter takes precedence; the USB adapter is tried only when CAN is not
            // enabled. Only the USB adapter is published, as "impactSensorAdapter".
            if (ImpactSensorCANAdapter.isEnabled(properties)) {
                ImpactSensorCANAdapter adapter = new ImpactSensorCANAdapter();
                adapter.init(properties);
            }
            else if (ImpactSensorUSBAdapter.isEnabled(properties)) {
                ImpactSensorUSBAdapter adapter = new ImpactSensorUSBAdapter();
                adapter.init(properties);
                blackboard.put("impactSensorAdapter", adapter);
            }
            else {
                log.trace("impact sensor disabled");
            }
        }
        catch (Exception ex2) {
            // don't interrupt the infoman startup for this error
            InfomanMain.reportError("ImpactSensorErr", ex2);
        }
    }

    protected static void setupMifareHandler(Properties properties) {
        MifareAdapter adapter = null;

        // CAN is preferred over USB; when neither is enabled, the method returns before any
        // adapter is created.
        if (MifareCANAdapter.isEnabled(properties)) {
            adapter = new MifareCANAdapter();
        }
        else if (MifareUSBAdapter.isEnabled(properties)) {
            adapter = new MifareUSBAdapter();
        }
        else {
            log.trace("mifare adapter disabled");
            return;
        }

        try {
            adapter.init(properties);
            // The adapter is published as "mifareAdapter" only after init succeeds.
            blackboard.put("mifareAdapter", adapter);

        }
        catch (Exception ex) {
            InfomanMain.reportError("mifare", ex);
        }
    }

    /**
     * Expects "<prefix> <unitAlias> <notifyId> [rule tokens...]". The unit alias is resolved to an
     * id through the configuration. Any trailing rule is linked onto the prefix item, and the
     * entry is added to the shared NotifyHandler. Errors inside the try are rethrown as
     * IllegalStateException; a missing prefix or alias throws NoSuchElementException before it.
     */
    protected static void setupNotify(Properties properties,
                                      String notifyConfig, String options) {
        log.trace("setupNotify()");
        StringTokenizer notifyConfigTokenizer = new StringTokenizer(notifyConfig);
        // event prefix to listen
        String prefix = notifyConfigTokenizer.nextToken();
        NotifyHandlerEntry entry = null;
        // unit alias to identify the unit.
        String unitAlias = notifyConfigTokenizer.nextToken();
        try {
            // lookup unit alias
            long unitId = ConfigParserUtil.getUnitId(properties, unitAlias);
            // id of notification
            long notifyId = Long.parseLong(notifyConfigTokenizer.nextToken());

            // Extra tokens form a rule whose result is written onto the item named by prefix.
            if (notifyConfigTokenizer.hasMoreTokens()) {
                // additional linking
                Main.linkCondition(prefix, notifyConfigTokenizer);
            }
            entry = new NotifyHandlerEntry(unitId, prefix, notifyId);
            // Without options the entry gets neither the geo trusted item nor any notification
            // options.
            if (options != null) {
                // if options not null then set the geo trusted item
                entry.setGeoTrustedItem(properties.getProperty(
                    "infoman.geo.trustedItem"));
                // set notification options
                entry.setOptions(Main.parseConfig(options));

            }
        }
        catch (Exception ex) {
            log.error("setupNotify() runs into", ex);
            throw new IllegalStateException(
                "misconfigured notify configuration. " + ex.getMessage());
        }
        // The entry is registered only after it was built without error, because the catch above
        // always throws.
        notifyHandler.addNotifyHandler(entry);
        log.trace("setupNotify() end");
    }

    /**
     * Sets up shutdown, ethernet and standby handling independently; each enable check and each
     * failure is handled on its own, so one failing part does not skip the others.
     */
    protected static void setupPowerManagement(Properties properties) {
        if (ShutdownHandler.isEnabled(properties)) {
            try {
                // properties for shutdown manager
                ShutdownHandler shutdownHandler = new ShutdownHandler();
                // The unit id is resolved from the alias in powermanagement.shutdown.unitId. The
                // state model and sleeping state ids must be present; a missing key or a
                // non-numeric value is reported as "setupPMshutdown".
                shutdownHandler.setUnitId(ConfigParserUtil.getUnitId(properties,
                    properties.getProperty(
                    "powermanagement.shutdown.unitId")));
                long stateModelId = Long.parseLong(properties.
                    getProperty(
                    "powermanagement.shutdown.stateModel").trim());
                long stateId = Long.parseLong(properties.getProperty(
                    "powermanagement.shutdown.sleepingStateId").trim());
                shutdownHandler.setStateModelId(stateModelId);
                shutdownHandler.setStateId(stateId);
                shutdownHandler.configure(properties);

            }
            catch (Exception ex1) {
                InfomanMain.reportError("setupPMshutdown", ex1);
            }

        }
        else {
            log.trace("shutdown not configured");
        }

        if (EthernetHandler.isEnabled(properties)) {
            try {
                EthernetHandler eth = new EthernetHandler();
                eth.configure(properties);
            }
            catch (Exception ex1) {
                InfomanMain.reportError("setupPMethernet", ex1);
            }
        }

        if (StandByHandler.isEnabled(properties)) {
            try {
                StandByHandler standByHandler = new StandByHandler();
                standByHandler.configure(properties);
            }
            catch (Exception ex1) {
                InfomanMain.reportError("setupPMstandby", ex1);
            }
        }
        else {
            log.trace("standby not configured");
        }
    }

    /**
     * Configures one monitor per indexed "analogValueMonitor" group. A failing monitor is logged
     * and queued as a scanman message event (code 5) carrying its index, and the remaining
     * monitors are still configured.
     */
    protected static void setupAnalogValueMonitors(Properties p) {
        Properties[] analogValueMonitorProps = ConfigParserUtil.getPropertiesArray(
            p,
            "analogValueMonitor");
        for (int i = 0; i < analogValueMonitorProps.length; i++) {
            AnalogValueMonitor monitor = new AnalogValueMonitor();
            try {
                monitor.configure(analogValueMonitorProps[i], blackboard,
                                  InfomanMain.getRuleManager());
            }
            catch (Exception ex) {
                log.error("setupAnalogValueMonitors() runs into", ex);
                Properties messageProps = WwtEventBuilder.getSharedInstance().
                    createScanmanMsgEvent(
                        5,
                        new String[] {"AVM", ex.getMessage(), "index:" + i});
                eventQueue.add(messageProps);
            }
        }
    }

    /**
     * Expects "<listenItem> <writeItem> <raiseValue> <fallValue> [enableItem]", for example "temp
     * tempHigh 80.5 75 tempWatch". Thresholds go through parseNumber, so "80.5" becomes Float and
     * "75" becomes Integer. Only NumberFormatException becomes IllegalStateException; missing
     * tokens throw NoSuchElementException.
     */
    protected static void setupSchmittTrigger(String schmittTriggerConfig) {
        StringTokenizer schmittTriggerConfigTokenizer = new StringTokenizer(
            schmittTriggerConfig);
        // the blackboard item that this trigger listens
        String listenOnItem = schmittTriggerConfigTokenizer.nextToken();
        // the public event that gets written when the trigger switched to 1.
        String writeOnItem = schmittTriggerConfigTokenizer.nextToken();
        try {
            // threshold for the rising edge
            Number raiseValue = parseNumber(schmittTriggerConfigTokenizer.nextToken());
            // threshold for the falling edge
            Number fallValue = parseNumber(schmittTriggerConfigTokenizer.nextToken());
            String evaluateEnabled = null;
            if (schmittTriggerConfigTokenizer.hasMoreTokens()) {
                // if the item that activates or disables the trigger
                evaluateEnabled = schmittTriggerConfigTokenizer.nextToken();
            }
            if (log.isTraceEnabled()) {
                StringBuffer logMsg = new StringBuffer("setup schmittTrigger: ");
                logMsg.append(" listenOnItem: ");
                logMsg.append(listenOnItem);
                logMsg.append(" writeOnItem: ");
                logMsg.append(writeOnItem);
                logMsg.append(" raiseValue: ");
                logMsg.append(raiseValue);
                logMsg.append(" fallValue: ");
                logMsg.append(fallValue);
                logMsg.append(" evaluateEnabled: ");
                logMsg.append(evaluateEnabled);
                log.trace(logMsg.toString());
            }

            SchmittTrigger schmittTrigger = new SchmittTrigger();

            schmittTrigger.setListenOnItem(listenOnItem);
            schmittTrigger.setWriteItem(writeOnItem);
            schmittTrigger.setRaiseValue(raiseValue);
            schmittTrigger.setFallValue(fallValue);
            // The optional item enables or disables evaluation; without it, no enable item is set
            // on the trigger.
            if (evaluateEnabled != null) {
                schmittTrigger.setEvaluateEnabledItem(evaluateEnabled);
            }

            schmittTrigger.init();

        }
        catch (NumberFormatException ex) {
            log.error("setupSchmittTrigger() runs into", ex);
            throw new IllegalStateException(
                "misconfigured schmittTrigger configuration");
        }

    }

    protected static void setupTimeSerivce(Properties properties) {
        try {
            // The service is looked up from infoman.service.time and its result is not kept;
            // lookup failures are reported as "timeSync".
            InfomanIOUtil.getSharedInstance().getServiceImpl(
                "infoman.service.time", properties);
        }
        catch (Exception ex2) {
            InfomanMain.reportError("timeSync", ex2);
        }

    }

    protected static void setupTrafficQuotaHandler(Properties properties) {
        try {
            TrafficQuotaHandler.setupTrafficQuotaHandler(properties);
        }
        catch (Exception ex1) {
            InfomanMain.reportError("traffic", ex1);
        }
    }

    protected static void setupVGA(Properties properties) {
        // infoman.io.lcd.vga decides whether the VGA_GPIO module of the power service is switched
        // on or off.
        boolean state = ConfigParserUtil.parseBoolean(properties.getProperty(
            "infoman.io.lcd.vga"));
        try {
            PowerManagement pm = (PowerManagement)
                InfomanIOUtil.getSharedInstance().getServiceImpl(
                    "infoman.service.power");

            pm.setModuleState("VGA_GPIO", state);
        }
        catch (Exception ex1) {
            InfomanMain.reportError("vga", ex1);
        }

    }

    protected static void setupVPNCHandler(Properties p) {
        try {
            // VPNC is touched only when the infoman.vpnc key exists. The service is restarted only
            // when update reports a changed configuration.
            if(p.containsKey("infoman.vpnc")) {
                if(VPNCUtil.update(p)) {
                    MinitUtil minitUtil = new MinitUtil();
                    log.trace("Config for VPNC was changed. Restart VPNC.");
                    MSVC.restart(minitUtil.get("services/vpnc"));
                }
            }
        }
        catch(Exception ex) {
            InfomanMain.reportError("vpnc", ex);
        }
    }

    protected static void setupWLANHandler(Properties p) {
        log.trace("setupWLANHandler(Properties p)");

        // Nothing is set up unless wlan.report parses as true.
        if (ConfigParserUtil.parseBoolean(p.getProperty("wlan.report"))) {
            try {
                CommunicationChannel channelWLAN = InfomanMain.getCommunicationManager()
                    .getChannel("wifi");

                // A null channel means no wifi channel is registered, which is logged at trace
                // level rather than reported as an error.
                if (channelWLAN != null) {
                    WifiNotificationHandler wifiNotificationHandler = new WifiNotificationHandler();
                    wifiNotificationHandler.init(p);

                    channelWLAN.addInfomanCommunicationListener(wifiNotificationHandler);
                    // Only a WifiChannel is asked to fire its initial information, so the new
                    // listener receives the current state at once.
                    if (channelWLAN instanceof WifiChannel) {
                        ((WifiChannel) channelWLAN).fireInitialCommunicationInformation();
                    }
                }
                else {
                    log.trace("setupWLANHandler(Properties) wifi not activated");
                }

            }
            catch (Exception ex) {
                InfomanMain.reportError("setupWLANHandler", ex);
            }
        }
    }

    /**
     * Creates the health report over the shared blackboard and event queue, installs it as the
     * global implementation, and registers it with the communication manager to receive rx and tx
     * byte reports. setupHandlers does not call it.
     */
    static void setupHealthReport(Properties properties) {
        HealthReport modems = new HealthReport(blackboard, eventQueue);
        modems.init(properties);
        HealthReportUtil.setHealthReportImpl(modems);
        // add listener to the communication manager for
        // rx and tx bytes srv report
        InfomanMain.getCommunicationManager().addInfomanCommunicationListener(modems);
    }
}
