/*
 * Brings the unit from a bare start into operation by reading one Properties configuration and
 * wiring up sensors, time sync, power management, network services and blackboard rules.
 * setupHandlers is the driver: it resolves the unit ids and schedules keep-alive, then calls the
 * individual setup methods in a fixed order. It finally parses blackboard Schmitt triggers,
 * delayers, notifications and links, and sets up the firewall last. All steps share the static
 * timer, eventQueue and blackboard; many setup methods catch their own failures, log them and
 * queue a message event so startup continues, while malformed time service, Schmitt trigger or
 * delayer settings throw IllegalStateException out of setupHandlers. setupStateModels and setupVGA
 * are separate entry points that setupHandlers does not call.
 */
package de.seldelia.infoman;

import com.dalsemi.onewire.OneWireException;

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
import de.seldelia.infoman.impl.io.ImpactSensorCANAdapter;
import de.seldelia.infoman.impl.io.ImpactSensorUSBAdapter;
import de.seldelia.infoman.impl.io.MifareAdapter;
import de.seldelia.infoman.impl.io.MifareCANAdapter;
import de.seldelia.infoman.impl.io.MifareUSBAdapter;
import de.seldelia.infoman.impl.io.PowerSupplyAdapter;
import de.seldelia.infoman.impl.io.WifiNotificationHandler;
import de.seldelia.infoman.impl.io.canio.InfomanCANIOAdapter;
import de.seldelia.infoman.impl.io.comm.TrafficQuotaHandler;
import de.seldelia.infoman.impl.io.ibutton.IButtonHandler;
import de.seldelia.infoman.impl.io.serialtag.WherenetTagIOAdapter;
import de.seldelia.infoman.impl.statemodel.StateModelBuilder;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.comm.firewall.FirewallRule;
import de.seldelia.infoman.io.linux.comm.firewall.FirewallUtil;
import de.seldelia.infoman.io.linux.comm.ipsec.VPNCUtil;
import de.seldelia.infoman.io.linux.comm2.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm2.channel.wifi.WifiChannel;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.linux.time.GPSTimeService;
import de.seldelia.infoman.io.linux.time.NTPUtil;
import de.seldelia.infoman.io.linux.time.TimeService;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Main is responsible for initialize all important component at startup to
 * get the system from not running into a operation mode.
 * 
 */
public final class Main {
    private static final Log log = LogFactory.getLog(Main.class);

    /**
     * Timer for all time depending activities.
     */
    public final static Timer timer = new Timer();

    /**
     * EventQueue to queue event for network transfer by multiple producer.
     */
    public final static EventQueue eventQueue = new EventQueueImpl();

    /**
     * EventSender to send events to WWT.
     */
    public static EventSender eventSender;

    /**
     * Blackboard for all global shared things.
     */
    public static ObservableBlackboard blackboard;

    /**
     * NotifyHandler holding the configured blackboard notifications.
     */
    private final static NotifyHandler notifyHandler = new NotifyHandler();

    /**
     * Alias for current position in blackboard.
     */
    private final static String BLACKBOARD_ITEM_CURRENT_POS = "currentPosition";

    /**
     * Error message for GPS Properties read up.
     */
    private final static String ERROR_GPS_CONFIG_MESSAGE = "Error reading GPS Properties";

    /**
     * Default WLAN monitoring interval.
     */
    private static final long DEFAULT_WLAN_MONITORING_INTERVAL = 60000;

    /**
     * Alias of SCL Controller Item in Blackboard.
     */
    private static final String SCL_CONTROLLER = "sclController";

    private Main() {
        // hidden constructor to avoid instance creation.
    }

    /**
     * Get all configured unit ids to use it in GEO event propagation or keep
     * alive.
     * 
     * Must separate the unit names: wwt.unitIds alias list contain the unit
     * names wwt.unitId.X the alias for each unit name
     * 
     * @return unit id array.
     */
    public static long[] getAllUnitIds(Properties p) {
        // Reads wwt.unitIds as a whitespace-separated list of aliases and resolves each alias
        // through the property wwt.unitId.<alias>. wwt.unitIds must be present, since
        // StringTokenizer throws NullPointerException on a null string. Example: wwt.unitIds="a
        // b", wwt.unitId.a=" 17 " and no wwt.unitId.b gives [17] plus one logged error for b.
        Collection unitIds = new ArrayList();
        StringTokenizer mySt = new StringTokenizer(p.getProperty("wwt.unitIds"));

        while (mySt.hasMoreTokens()) {
            String aid = "wwt.unitId." + mySt.nextToken();

            if (p.getProperty(aid) != null) {
                // The value is trimmed before parsing; a non-numeric value throws
                // NumberFormatException out of this method, and setupHandlers does not catch it.
                unitIds.add(new Long(p.getProperty(aid).trim()));
            } else {
                if (log.isErrorEnabled()) {
                    log.error("getAllUnitIds() configured alias not found '" + aid + "'");
                }
            }
        }

        // Copies the collected Longs into a primitive array in the order the aliases were listed;
        // duplicate ids are kept.
        long[] return_index = new long[unitIds.size()];
        int index = 0;

        for (Iterator it = unitIds.iterator(); it.hasNext(); index++) {
            return_index[index] = ((Long) it.next()).longValue();
        }

        return return_index;
    }

    /**
     * Loads firewall rules from the configuration and adds an NTP rule when time sync uses NTP. It
     * makes the minit 'services' entry depend on the firewall service and starts that service once
     * if the flag below is set. Any exception is logged and reported as a 'firewall' message event
     * instead of being thrown.
     */
    public static void setupFirewall(Properties props) {
        try {
            FirewallUtil firewallUtil = FirewallUtil.loadFromConfiguration(props);

            // trimToEmpty turns a missing property into an empty string, so the comparison is
            // simply false rather than failing; setupOpenNtpdTimeService uses the same test, so
            // the NTP rule and the ntpd setup go together.
            String timesync = StringUtils.trimToEmpty(props.getProperty("infoman.timesync"));

            if ("ntp".equalsIgnoreCase(timesync)) {
                FirewallRule ntpRule = NTPUtil.getNtpFirewallRule();

                // The NTP rule is inserted at position 0, ahead of the rules loaded from the
                // configuration.
                firewallUtil.addRule(0, ntpRule);

                if (log.isTraceEnabled()) {
                    log.trace("setUpFirewall ntp rule added: 0" + ntpRule);
                }
            }

            MinitUtil minitUtil = new MinitUtil();
            MinitService firewallMinit = minitUtil.get("services");

            // Appends the firewall service name to the existing dependencies of the 'services'
            // entry before writing that entry back.
            DependsBuilder depends = new DependsBuilder(firewallMinit.getDepends());
            depends.add(firewallUtil.getServiceName());

            firewallMinit.setDepends(depends.getDepends());

            // The result of writing the minit service and the result of flushing the rules both go
            // into the same flag; the firewall start below happens only if isValue() is true
            // afterwards.
            NotResetableBoolean minitServiceSave = new NotResetableBoolean();
            minitServiceSave.setValue(minitUtil.create(firewallMinit));
            minitServiceSave.setValue(firewallUtil.flush());

            if (minitServiceSave.isValue()) {
                log.trace("setupFirewall() changed, restart firewall");
                MSVC.startOnce(firewallUtil.getServiceName());
            }
        }
        catch (Exception ignore) {
            log.error("setupFirewall()", ignore);

            // The message uses code 5 with 'firewall' and the exception message; the other setup
            // methods report their failures over the event queue in the same way.
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "firewall", ignore.getMessage() });
            eventQueue.add(event);
        }
    }

    /**
     * Setup all event handler.
     * 
     * @throws IllegalStateException
     */
    public static void setupHandlers(Properties p) throws IllegalStateException {
        // Expects blackboard to be assigned before this runs, since several steps put items into
        // it or register observers on it.
        log.debug("setupHandlers()");

        // MUST prescript for GeoEventHandler and KeepAlive
        long[] unitIds = getAllUnitIds(p);

        // The keep-alive task receives the same unit id array that is later handed to the GEO
        // event handler.
        KeepAliveTask keepAliveTask = new KeepAliveTask();
        keepAliveTask.setUnitIds(unitIds);

        // The interval defaults to one hour (3600000 ms); a non-numeric value throws
        // NumberFormatException out of setupHandlers before anything is scheduled.
        long keepAliveInterval = Long.parseLong(p.getProperty("infoman.keepalive.interval", Long.toString(DateUtils.MILLIS_PER_HOUR)));

        // A delay of 0 runs the first keep-alive immediately on the shared timer thread, then
        // repeats it at every interval.
        timer.schedule(keepAliveTask, 0, keepAliveInterval);

        // Geo can be deactivated with the infoman.geo property. If it is
        // disabled, only the dummy position generator is set up.

        boolean geoEnabled = ConfigParserUtil.parseBoolean(p.getProperty("infoman.geo", "false"));

        // With infoman.geo true, both the GEO event handler and the GPS adapter are set up;
        // otherwise only the dummy position generator, which does nothing unless
        // gps.dummyGenerator is set.
        if (geoEnabled) {
            setupGEOEventHandler(unitIds, p);
            setupGPSHandler(p);
        } else {
            setupDummyPositionGenerator(p);
            log.warn("GPSStreamHandler disabled");
        }

        // setupTimeSerivce can throw IllegalStateException; it is not caught here and stops all
        // remaining setup steps.
        setupTimeSerivce(p);
        setupOpenNtpdTimeService(p);
        setupPowerManagement(p);
        setupIButtonHandler(p);
        // For the impact sensor and the Mifare reader, the CAN variant takes precedence over the
        // USB variant inside their setup methods.
        setupImpactSensorHandler(p);
        setupCANIOHandler(p);
        setupMifareHandler(p);
        setup2730Handler(p);
        setupSCL(p);

        // Measurement events are parsed into the shared rule manager, the same one linkCondition
        // uses later for blackboard.links.
        setupMeasurementEvents(p);

        setupProcessExecutionHandler(p);

        setupTrafficQuotaHandler(p);

        setupVPNCHandler(p);

        // setupWLANHandler already catches its own exceptions; this outer catch keeps any
        // remaining failure from stopping the setup.
        try {
            setupWLANHandler(p);
        }
        catch (Exception ignore) {
            log.error("setupHandlers() cannot execute setupWLANHandler()", ignore);
        }

        try {
            // A failing power supply adapter is only logged, without a message event.
            PowerSupplyAdapter psa = new PowerSupplyAdapter();
            psa.init(p);
        }
        catch (Exception ignore) {
            log.error("setupHandlers() cannot init PowerSupplyAdapter", ignore);
        }

        // Each blackboard.schmittTriger entry creates one trigger. A malformed entry throws
        // IllegalStateException from setupSchmittTrigger, which is not caught here, so the entries
        // after it and every later step are skipped.
        String[] stValues = ConfigParserUtil.getStringArray(p, "blackboard.schmittTriger");

        for (int i = 0; i < stValues.length; i++) {
            setupSchmittTrigger(stValues[i]);
        }

        // Delayers follow the same rule: a malformed blackboard.delay entry ends setupHandlers
        // with IllegalStateException.
        stValues = ConfigParserUtil.getStringArray(p, "blackboard.delay");

        for (int i = 0; i < stValues.length; i++) {
            setupDelayer(stValues[i]);
        }

        // Default options are prepended to each notification's own options. Example:
        // blackboard.notify.options="a=1" and blackboard.notify.0.options="b=2 a=3" give "a=1 b=2
        // a=3"; parseConfig stores the keys in order, so the entry's a=3 overrides the default.
        String notifyDefaultOptions = p.getProperty("blackboard.notify.options");

        int inotify = 0;

        // Notifications are read from blackboard.notify.0 upward, and the loop stops at the first
        // missing index, so with entries 0, 1 and 3 only 0 and 1 are used.
        while (p.getProperty("blackboard.notify." + inotify) != null) {
            String nValue = p.getProperty("blackboard.notify." + inotify);

            String notifyOptions = p.getProperty("blackboard.notify." + inotify + ".options");

            // A blank default leaves notifyOptions as the entry's own value, which may be null;
            // setupNotify then skips the options entirely.
            if ((notifyDefaultOptions != null) && !notifyDefaultOptions.trim().equals("")) {
                if ((notifyOptions != null) && !notifyOptions.trim().equals("")) {
                    notifyOptions = notifyDefaultOptions + " " + notifyOptions;
                } else {
                    notifyOptions = notifyDefaultOptions;
                }
            }

            // Errors in one notification, including the IllegalStateException setupNotify throws,
            // are reported as a 'configError' event naming the property key, and the loop
            // continues with the next index.
            try {
                setupNotify(p, nValue, notifyOptions);
            }
            catch (Exception e) {
                log.error("runs during create notifcaiotn into", e);

                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "configError", "blackboard.notify." + inotify, nValue, e.getMessage() });
                eventQueue.add(event);
            }

            inotify++;
        }

        // Each blackboard.links entry has the form '<targetItem> <rule...>': the first token names
        // the item to write, and the rest of the tokenizer is handed to the rule parser.
        stValues = ConfigParserUtil.getStringArray(p, "blackboard.links");

        for (int i = 0; i < stValues.length; i++) {
            if (log.isTraceEnabled()) {
                log.trace("blackboard.links value: " + stValues[i]);
            }

            StringTokenizer st = new StringTokenizer(stValues[i]);
            String writeToItem = st.nextToken();

            // A failing link is reported as a 'configError' event with its array index and raw
            // value, and the remaining links are still processed.
            try {
                linkCondition(writeToItem, st);
            }
            catch (Exception e) {
                log.error("runs during linkCondition() into", e);

                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "configError", "blackboard.links." + i, stValues[i], e.getMessage() });
                eventQueue.add(event);
            }

            log.trace("blackboard.links done");
        }

        // The blackboard debug handler is initialized only after all triggers, delayers,
        // notifications and links have been created.
        BlackboardDebugEventHandler bbev = new BlackboardDebugEventHandler();

        bbev.init(p);

        setupFirewall(p);

        log.trace("setupHandlers() end");
    }

    /* * Setup the configured measurement events. */
    public static void setupMeasurementEvents(Properties p) {
        // Each properties block under measurementEvents is handed to MeasurementEventHandler.parse
        // together with the shared rule manager; an exception from parse is not caught here and
        // propagates to setupHandlers.
        log.trace("setupMeasurementEvents()");

        Properties[] pArray = ConfigParserUtil.getPropertiesArray(p, "measurementEvents");

        for (int i = 0; i < pArray.length; i++) {
            MeasurementEventHandler.parse(pArray[i], InfomanMain.getRuleManager());
        }

        log.trace("setupMeasurementEvents() end");
    }

    /**
     * Creates a ProcessExecutionHandler and initializes it from the configuration; no reference is
     * kept here, and exceptions from init propagate to the caller.
     */
    public static void setupProcessExecutionHandler(Properties p) {
        log.trace("setupProcessExecutionHandler()");

        ProcessExecutionHandler peh = new ProcessExecutionHandler();
        peh.init(p);
    }

    /**
     * Configures the singleton SCL controller with the first unit id known to the event builder,
     * plus the blackboard, event queue, rule manager and RTS endpoint. Any exception, including an
     * empty unit id array, is logged and sent as an 'scl' message event.
     */
    public static void setupSCL(Properties p) {
        log.trace("setupSCL()");

        try {
            // the SCL controller uses the first configured unit id
            SCLController.getInstance().setUnitId(WwtEventBuilder.getSharedInstance().getAllUnitIds()[0]);

            SCLController.getInstance().init(p, blackboard, eventQueue, InfomanMain.getRuleManager());
            SCLController.getInstance().setRTSEndpoint(InfomanMain.getRTSEndpoint());

            // The controller is published only after init and setRTSEndpoint succeed, so a failed
            // setup does not put it into the blackboard.
            blackboard.put(SCL_CONTROLLER, SCLController.getInstance());
        }
        catch (Exception ignore) {
            log.error("setupSCL runs into", ignore);

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "scl", ignore.getMessage() });
            eventQueue.add(event);
        }

    }

    /**
     * Builds the state models described by the configuration, evaluates each one's default state,
     * and stores them in a map keyed by model name under the blackboard item 'stateModels'. If two
     * models share a name, only the later one stays in the map, although evaluateDefaultState was
     * called on both.
     */
    public static void setupStateModels(Properties config) {
        log.trace("setupStateModels()");

        StateModelBuilder builder = new StateModelBuilder();

        builder.setConfig(config);

        Map stateModelMap = new HashMap();

        for (Iterator it = builder.buildStateModels().iterator(); it.hasNext();) {
            StateModel sm = (StateModel) it.next();
            stateModelMap.put(sm.getName(), sm);
            sm.evaluateDefaultState();
        }

        Main.blackboard.put("stateModels", stateModelMap);
    }

    /**
     * Create a linked condition from the given value in blackboard.
     * 
     * @param writeToItem
     *            the destination item name.
     * @param condition
     *            this is a tokenizer which contains the equal condition Example
     *            for a linked condition <code>
     *             bb.link=test = $(bb.filter1 *) increase(bb.filter2, 5) $bb.value1  
     *            </code> the tokenizer
     *            starts with "test" equalsCondition = $(bb.filter1 *)
     *            increase(bb.filter2, 5) $bb.value1
     */
    protected static void linkCondition(String writeToItem, StringTokenizer condition) throws Exception {
        // Parses the remaining tokens into a rule with the shared rule manager and registers it
        // for listening. It then binds the rule's result to writeToItem and calls evaluate once.
        // Parse errors propagate to the caller.
        if (log.isTraceEnabled()) {
            log.trace("linkCondition() writeToItem: " + writeToItem);
        }

        RuleManager rm = InfomanMain.getRuleManager();

        Rule r = rm.parse(condition);
        // addListening runs before the mapping is created, so the rule stays registered even when
        // the mapping is rejected below.
        rm.addListening(r);

        try {
            RuleBlackboardMapping rbm = RuleBlackboardMapping.create(Main.blackboard, r, writeToItem);
            rbm.evaluate();
        }
        catch (AliasLinkToItsselfException e) {
            // A rule whose target is the same item it reads is not mapped; this only logs a
            // warning and does not fail the configuration.
            log.warn("alias link to it's self, optimized, rule ignored. writeToItem: '" + writeToItem + "' condition: " + r);
        }
    }

    /**
     * Turns a whitespace-separated list of key=value tokens into Properties, splitting each token
     * at its first '='. Example: "a=1 b=x=y" gives a→1 and b→x=y, and a repeated key keeps the
     * later value. A token without '=' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    protected static Properties parseConfig(String sourceConfig) {
        Properties result = new Properties();
        StringTokenizer mySt = new StringTokenizer(sourceConfig);

        while (mySt.hasMoreTokens()) {
            String element = mySt.nextToken();

            int iEqual = element.indexOf('=');

            String proKey = element.substring(0, iEqual);
            String proValue = element.substring(iEqual + 1);

            result.setProperty(proKey, proValue);
        }

        return result;
    }

    /**
     * Parse and convert the given string into a number.
     * 
     * @param number
     *            the given number value as string.
     * @return the number depends on '.' character says the number is a Float or
     *         not.
     */
    protected static Number parseNumber(String number) {
        // A dot selects Float, otherwise Integer: "75.5" gives Float 75.5 and "80" gives Integer
        // 80. Forms such as "1e3" or "3000000000" throw NumberFormatException, which
        // setupSchmittTrigger turns into IllegalStateException.
        if (number.indexOf('.') > -1) {
            return Float.valueOf(number);
        }

        return Integer.valueOf(number);
    }

    /**
     * Does nothing unless io.24730 is true. If the serial tag adapter fails to initialize, a
     * 'configError' event is queued and no position handler is created. Otherwise the handler is
     * bound to the adapter, initialized, and registered to observe the current position item.
     */
    protected static void setup2730Handler(Properties p) {
        if (!ConfigParserUtil.parseBoolean(p.getProperty("io.24730"))) {
            return;
        }

        WherenetTagIOAdapter myIOAdapter = new WherenetTagIOAdapter();

        try {
            myIOAdapter.init(p);
        }
        catch (Exception e) {
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "configError", "WherenetTagIOAdapter", e.getMessage() });
            eventQueue.add(event);

            return;
        }

        PositionSerialTagEventHandler myHandler = new PositionSerialTagEventHandler();
        myHandler.setIoAdapter(myIOAdapter);
        myHandler.init(p);

        blackboard.addObserver(myHandler, BLACKBOARD_ITEM_CURRENT_POS);
    }

    /**
     * Initializes the CAN IO adapter when its isEnabled check accepts the configuration. Any
     * failure, including one in isEnabled, is logged and sent as a 'CANIOErr' event.
     */
    protected static void setupCANIOHandler(Properties p) {
        try {
            if (InfomanCANIOAdapter.isEnabled(p)) {
                InfomanCANIOAdapter iioa = new InfomanCANIOAdapter();

                iioa.init(p);
            } else {
                log.trace("CAN IO disabled");
            }
        }
        catch (Exception e) {
            log.error("setupCANIOHandler() runs into", e);

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "CANIOErr", e.getMessage() });
            eventQueue.add(event);
        }
    }

    /**
     * Create and setup the Delayer from the value in the tokenizer.
     * 
     * Format:
     * 
     * <pre>
     *   from to raisedelay falledge [resetitem]   
     * </pre>
     * 
     * @param delayerConfig
     *            Delayer configuration.
     */
    protected static void setupDelayer(String delayerConfig) {
        // Expects at least four whitespace-separated tokens. The first two are read before the
        // try, and a missing token anywhere raises NoSuchElementException, which is not caught
        // here. Example: "in out 5000 1000 rst" listens on in and writes out, with raise delay
        // 5000, fall delay 1000 and reset item rst.
        StringTokenizer st = new StringTokenizer(delayerConfig);

        String listenOnItem = st.nextToken();
        String writeOnItem = st.nextToken();

        try {
            long raisEdgeDelay = Long.parseLong(st.nextToken());
            long fallEdgeDelay = Long.parseLong(st.nextToken());
            String resetItem = null;

            // The fifth token is optional; without it no reset item is set on the delayer.
            if (st.hasMoreTokens()) {
                resetItem = st.nextToken();
            }

            if (log.isTraceEnabled()) {
                StringBuffer myTrace = new StringBuffer("setup delayer: ");
                myTrace.append(" listenOnItem: ");
                myTrace.append(listenOnItem);
                myTrace.append(" writeOnItem: ");
                myTrace.append(writeOnItem);
                myTrace.append(" raisEdgeDelay: ");
                myTrace.append(raisEdgeDelay);
                myTrace.append(" fallEdgeDelay: ");
                myTrace.append(fallEdgeDelay);

                log.trace(myTrace.toString());
            }

            // init() is called only after every setter, so the delayer starts with its full
            // configuration in place.
            BooleanDelayer delay = new BooleanDelayer();
            delay.setListenOnItem(listenOnItem);
            delay.setWriteItem(writeOnItem);
            delay.setRaiseDelay(raisEdgeDelay);
            delay.setFallDelay(fallEdgeDelay);

            if (resetItem != null) {
                delay.setResetItem(resetItem);
            }

            delay.init();
        }
        catch (NumberFormatException ignore) {
            log.error("setupDelayer() runs into", ignore);

            // Only non-numeric delays are converted into IllegalStateException; setupHandlers lets
            // it propagate, which ends the setup.
            throw new IllegalStateException("misconfigured delayer configuration");
        }
    }

    /**
     * Setup the dummy position generator.
     * 
     * @param p
     *            the global properties.
     */
    protected static void setupDummyPositionGenerator(Properties p) {
        // Starts the dummy position generator only when gps.dummyGenerator holds a non-blank
        // value. The trimmed value must be an integer interval; an invalid number is only logged,
        // and no generator runs.
        String dummyGeneratorIntervall = StringUtils.trimToNull(p.getProperty("gps.dummyGenerator"));

        if (dummyGeneratorIntervall != null) {
            try {
                int intervall = Integer.parseInt(dummyGeneratorIntervall);

                DummyEventGenerator deg = new DummyEventGenerator();
                deg.init(intervall);
            }
            catch (NumberFormatException e) {
                log.error("setupDummyPositionGenerator() runs into", e);
            }
        }
    }

    /* * Setup GEOEventHandler. */
    protected static void setupGEOEventHandler(long[] unitIds, Properties p) {

        // do not enable GEO-Events if it's explicitily disabled by
        // setting infoman.geo.sendEvent to false!
        if (ConfigParserUtil.parseBoolean(p.getProperty("infoman.geo.sendEvent", "true"))) {
            // Reached only when infoman.geo.sendEvent is true, which is its default.
            log.trace("setupGEOEventHandler()");

            GeoEventHandler gh = new GeoEventHandler();
            gh.setUnitIds(unitIds);

            // If infoman.geo.ismoving names a blackboard item, it becomes the handler's fire
            // condition, and the handler is also given the current position item; a blank or
            // missing value leaves both unset.
            String movingLink = p.getProperty("infoman.geo.ismoving");

            if ((movingLink != null) && !movingLink.trim().equals("")) {
                if (log.isTraceEnabled()) {
                    log.trace("setupGEOEventHandler() movingLink: " + movingLink);
                }

                gh.setFireConditionKey(movingLink);
                gh.setCurrentPositionKey(BLACKBOARD_ITEM_CURRENT_POS);
            }

            // The handler observes currentPosition whether or not a fire condition was configured.
            Main.blackboard.addObserver(gh, BLACKBOARD_ITEM_CURRENT_POS);
        } else {
            log.trace("setupGEOEventHandler() disabled");
        }
    }

    /* * Setup the gps stream observer and start the observer. */
    protected static void setupGPSHandler(Properties p) {
        // GPS configuration failures do not stop startup; they are logged and reported with a
        // fixed error message event.
        try {
            GPSAdapter.configureGPS(p);
        }
        catch (Exception e) {
            log.error("setupGPSHandler runs into", e);

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { ERROR_GPS_CONFIG_MESSAGE });
            eventQueue.add(event);
        }
    }

    /**
     * Initializes the iButton handler when it is enabled and publishes it as 'ibuttonHandler'. If
     * the first init fails with OneWireException, an 'initError' event is queued and a background
     * thread retries until init succeeds. Other exceptions from init are not caught here.
     */
    protected static void setupIButtonHandler(Properties p) {
        if (!IButtonHandler.isEnabled(p)) {
            log.debug("iButton disabled");

            return;
        }

        // setup ibutton
        IButtonHandler ibutton = new IButtonHandler();
        ibutton.setProperties(p);

        try {
            ibutton.init();

            log.debug("iButton enabled");

            // The handler is put into the blackboard only after init returns, both here and in the
            // retry thread.
            Main.blackboard.put("ibuttonHandler", ibutton);
        }
        catch (OneWireException e) {
            log.error("setupIButtonHandler() runs during setup ibutton into", e);

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "IButton", "initError" });
            eventQueue.add(event);

            // retry the init in the background until it succeeds
            Runnable ibuttonInitRunner = new Runnable() {
                // Reads io.ibutton.initRetry when the thread starts; a missing value gives the
                // one-minute default (60000 ms), and a non-numeric value falls back to the same.
                public void run() {
                    long initRetry;

                    try {
                        initRetry = Long.parseLong(p.getProperty("io.ibutton.initRetry", Long.toString(DateUtils.MILLIS_PER_MINUTE)));
                    }
                    catch (NumberFormatException nfe) {
                        initRetry = DateUtils.MILLIS_PER_MINUTE;
                    }

                    // Each attempt sleeps first, so the first retry comes one interval after the
                    // failure. Any Throwable, including another OneWireException or an
                    // interruption, is logged and the loop tries again; only a successful init
                    // ends the thread, after an 'initOk' event is queued.
                    while (true) {
                        try {
                            Thread.sleep(initRetry);

                            ibutton.init();

                            log.debug("iButton enabled");

                            Main.blackboard.put("ibuttonHandler", ibutton);

                            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "IButton", "initOk" });
                            eventQueue.add(event);

                            return;
                        }
                        catch (Throwable t) {
                            log.error("setupIButtonHandler() init thread runs into", t);
                        }
                    }
                }
            };

            // Runs as a daemon thread in the shared thread group, so a retry that never succeeds
            // does not keep the JVM from exiting.
            Thread ibuttonInitThread = new Thread(DefaultThreadGroup.getSharedInstance(), ibuttonInitRunner, "IButton-Init-Thread");
            ibuttonInitThread.setDaemon(true);
            ibuttonInitThread.start();
        }
    }

    /* * Setup the impact adapter and start the adapter. */
    protected static void setupImpactSensorHandler(Properties p) {
        // The CAN sensor is chosen when both are enabled. Only the USB adapter is published in the
        // blackboard, as 'impactSensorAdapter'. Any failure is logged and queued as an
        // 'ImpactSensorErr' event.
        try {
            if (ImpactSensorCANAdapter.isEnabled(p)) {
                ImpactSensorCANAdapter isca = new ImpactSensorCANAdapter();
                isca.init(p);
            } else if (ImpactSensorUSBAdapter.isEnabled(p)) {
                ImpactSensorUSBAdapter isa = new ImpactSensorUSBAdapter();

                isa.init(p);

                Main.blackboard.put("impactSensorAdapter", isa);
            } else {
                log.trace("impact sensor disabled");
            }
        }
        catch (Exception ignore) {
            log.error("setupImpactSensorHandler() runs into", ignore);

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "ImpactSensorErr", ignore.getMessage() });
            eventQueue.add(event);
        }
    }

    /**
     * Setup Mifare reader.
     * 
     * @param p
     *            the global properties.
     */
    protected static void setupMifareHandler(Properties p) {
        // Chooses the CAN reader over the USB reader when both are enabled, and returns early when
        // neither is. A failed init is only logged, without an event, and the adapter is then not
        // published as 'mifareAdapter'.
        MifareAdapter ma = null;

        if (MifareCANAdapter.isEnabled(p)) {
            ma = new MifareCANAdapter();
        } else if (MifareUSBAdapter.isEnabled(p)) {
            ma = new MifareUSBAdapter();
        } else {
            log.trace("mifare adapter disabled");

            return;
        }

        try {
            ma.init(p);

            Main.blackboard.put("mifareAdapter", ma);
        }
        catch (Exception e) {
            log.error("setupMifareHandler() runs into", e);
        }
    }

    /**
     * Setup the NotifyHandler. For notify documentation, please see
     * NotifHandler.java.
     * 
     * @param p
     *            the global properties.
     * @param notifyConfig
     *            the notify configuration.
     * @param notifyOptions
     *            the notify options, may be null.
     */
    protected static void setupNotify(Properties p, String notifyConfig, String notifyOptions) {
        // notify config format:
        // 1: pttStatusItem
        // 2: infomanAliasForUnitId
        // 3: notifyId
        // 4: optional link condition for pttStatusItem
        if (log.isTraceEnabled()) {
            // Tokens: status item, unit id alias, numeric notify id, then an optional rule whose
            // tokens are linked onto the status item. Example: "ptt unitA 12 $bb.x" resolves unitA
            // to a unit id, uses notify id 12, and links ptt to the rule over $bb.x.
            log.trace("setupNotify()");
        }

        StringTokenizer myStNotif = new StringTokenizer(notifyConfig);

        // The first two tokens are read outside the try, so a missing one throws
        // NoSuchElementException directly; setupHandlers catches it like any other notification
        // error.
        String pttStatusItem = myStNotif.nextToken();
        long unitId;
        long notifyId;

        NotifyHandlerEntry nhe = null;

        String unitIdAlias = myStNotif.nextToken();

        try {
            unitId = ConfigParserUtil.getUnitId(p, unitIdAlias);
            notifyId = Long.parseLong(myStNotif.nextToken());

            // The link is created before the entry, so a failing link condition aborts this
            // notification and no entry is added.
            if (myStNotif.hasMoreTokens()) {
                linkCondition(pttStatusItem, myStNotif);
            }

            nhe = new NotifyHandlerEntry(unitId, pttStatusItem, notifyId);

            // The options and the geo trusted item from infoman.geo.trustedItem are applied only
            // when options were given.
            if (notifyOptions != null) {
                nhe.setGeoTrustedItem(p.getProperty("infoman.geo.trustedItem"));
                nhe.setOptions(parseConfig(notifyOptions));
            }
        }
        catch (Exception e) {
            log.error("setupNotify() runs into", e);

            // Each failure inside the try is rewrapped as IllegalStateException carrying the
            // original message.
            throw new IllegalStateException("misconfigured notify configuration. " + e.getMessage());
        }

        // Reached only after the entry was built, so nhe is non-null here; entries accumulate in
        // the shared notifyHandler.
        notifyHandler.addNotifyHandler(nhe);

        if (log.isTraceEnabled()) {
            log.trace("setupNotify() end");
        }
    }

    /**
     * Setup the openntpd time sync if infoman.timesync is set to ntp.
     * 
     * @param p
     *            the global properties.
     */
    protected static void setupOpenNtpdTimeService(Properties p) {
        // Uses the same trimmed, case-insensitive 'ntp' test as setupFirewall. On a match, NTPUtil
        // is initialized with the fixed file /etc/ntpd.conf, and a failure is queued as an
        // 'openntpd' event.
        String timesync = StringUtils.trimToEmpty(p.getProperty("infoman.timesync"));

        if ("ntp".equalsIgnoreCase(timesync)) {
            log.trace("setupOpenNtpdTimeService()");

            try {
                NTPUtil.init(p, new File("/etc/ntpd.conf"));
            }
            catch (Exception ignore) {
                log.error("setupOpenNtpdTimeService() runs into", ignore);

                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "openntpd", ignore.getMessage() });
                eventQueue.add(event);
            }
        }

    }

    /**
     * Setup powermanagement for given infoman with a linked property of
     * powermanagement state which should be power on / power off the infoman.
     * 
     * @param p
     *            the global properties.
     */
    protected static void setupPowerManagement(Properties p) {
        // Sets up three independent parts, each in its own try, so a failure in one is reported as
        // a 'setupPM' event and the others still run: an optional shutdown handler, an optional
        // Ethernet handler, and a stand-by handler.
        String powerShutdownValue = p.getProperty("powermanagement.shutdown");

        // powermanagement.shutdown names the blackboard item the shutdown handler observes; the
        // value is trimmed before use.
        if (powerShutdownValue != null && !powerShutdownValue.trim().equals("")) {
            powerShutdownValue = powerShutdownValue.trim();

            try {
                ShutdownHandler sh = new ShutdownHandler();
                // The unit id alias, the state model id and the sleeping state id are all
                // required. A missing id property makes trim() throw NullPointerException, which
                // is caught below like a parse error, and no observer is registered.
                long powerManagerUnitId = ConfigParserUtil.getUnitId(p, p.getProperty("powermanagement.shutdown.unitId"));

                long shutdownInfomanStateModelId = Long.parseLong(p.getProperty("powermanagement.shutdown.stateModel").trim());
                long shutdownInfomanStateId = Long.parseLong(p.getProperty("powermanagement.shutdown.sleepingStateId").trim());

                sh.setUnitId(powerManagerUnitId);
                sh.setStateModelId(shutdownInfomanStateModelId);
                sh.setStateId(shutdownInfomanStateId);

                sh.configure(p);

                // Observation is registered last, so the handler listens only after all ids were
                // set and configure() succeeded.
                Main.blackboard.addObserver(sh, powerShutdownValue);
            }
            catch (Exception e) {
                log.error("setupPowerManagement() runs into", e);

                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "setupPM", e.getMessage() });
                eventQueue.add(event);
            }
        }

        String ethernetValue = p.getProperty("powermanagement.ethernet");

        // powermanagement.ethernet names the item the Ethernet handler observes; without it, no
        // Ethernet handler is created.
        if (ethernetValue != null && !ethernetValue.trim().equals("")) {
            ethernetValue = ethernetValue.trim();

            try {
                EthernetHandler eh = new EthernetHandler();

                Main.blackboard.addObserver(eh, ethernetValue);
            }
            catch (Exception e) {
                log.error("setupPowerManagement() runs into", e);

                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "setupPM", e.getMessage() });
                eventQueue.add(event);
            }
        }

        try {
            // The stand-by handler is configured regardless of the two properties above.
            StandByHandler sbh = new StandByHandler();
            sbh.configure(p);
        }
        catch (Exception e) {
            log.error("setupPowerManagement() runs into", e);

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "setupPM", e.getMessage() });
            eventQueue.add(event);
        }
    }

    /**
     * Create and setup the SchmittTrigger from the tokenizer.
     * 
     * Format:
     * 
     * <pre>
     *   from to raiseValue fallValue evaluateEnabled
     * </pre>
     * 
     * @param schmittTriggerConfig
     *            SchmittTrigger configuration.
     */
    protected static void setupSchmittTrigger(String schmittTriggerConfig) {
        // Format: listen item, write item, raise and fall thresholds, optional enable item.
        // Example: "temp temp.high 80 75.5 temp.check" gives raise Integer 80 and fall Float 75.5
        // through parseNumber. Missing tokens raise NoSuchElementException, which is not caught
        // here.
        StringTokenizer st = new StringTokenizer(schmittTriggerConfig);

        String listenOnItem = st.nextToken();
        String writeOnItem = st.nextToken();

        try {
            Number raiseValue = parseNumber(st.nextToken());
            Number fallValue = parseNumber(st.nextToken());
            String evaluateEnabled = null;

            if (st.hasMoreTokens()) {
                evaluateEnabled = st.nextToken();
            }

            if (log.isTraceEnabled()) {
                StringBuffer myTrace = new StringBuffer("setup schmittTrigger: ");
                myTrace.append(" listenOnItem: ");
                myTrace.append(listenOnItem);
                myTrace.append(" writeOnItem: ");
                myTrace.append(writeOnItem);
                myTrace.append(" raiseValue: ");
                myTrace.append(raiseValue);
                myTrace.append(" fallValue: ");
                myTrace.append(fallValue);
                myTrace.append(" evaluateEnabled: ");
                myTrace.append(evaluateEnabled);

                log.trace(myTrace.toString());
            }

            SchmittTrigger schmitt = new SchmittTrigger();
            schmitt.setListenOnItem(listenOnItem);
            schmitt.setWriteItem(writeOnItem);
            schmitt.setRaiseValue(raiseValue);
            schmitt.setFallValue(fallValue);

            // Without a fifth token, no evaluate-enabled item is set on the trigger.
            if (evaluateEnabled != null) {
                schmitt.setEvaluateEnabledItem(evaluateEnabled);
            }

            schmitt.init();
        }
        catch (NumberFormatException ignore) {
            log.error("setupSchmittTrigger() runs into", ignore);

            // Only number parse errors become IllegalStateException; it escapes setupHandlers and
            // ends the setup.
            throw new IllegalStateException("misconfigured schmittTrigger configuration");
        }
    }

    /**
     * Chooses one of two clock modes. With io.rtc.timeService, the platform time service is
     * configured; otherwise, with io.rtc.hwclockSync, a timer task writes the system time to the
     * hardware clock. The first mode wins if both are set, and neither runs if both are false.
     */
    protected static void setupTimeSerivce(Properties p) {
        if (ConfigParserUtil.parseBoolean(p.getProperty("io.rtc.timeService"))) {
            boolean geoEnabled = ConfigParserUtil.parseBoolean(p.getProperty("infoman.geo", "false"));

            TimeService ts = null;

            try {
                // Failure to obtain the time service is rethrown as IllegalStateException, which
                // setupHandlers does not catch.
                ts = (TimeService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.time");
            }
            catch (Exception e) {
                log.error("setupTimeService() runs into", e);

                throw new IllegalStateException(e.getMessage());
            }

            // A GPS-based time service is skipped when infoman.geo is false; in that case
            // setupHandlers sets up no GPS handler either.
            if ((ts instanceof GPSTimeService) && (!geoEnabled)) {
                log.warn("infoman.geo in infoman.properties set to false, GPS-TimeSyncService deactivated");

                return;
            }

            try {
                log.trace("setupTimeSerivce() use infoman platform dependend time service");

                Map config = new HashMap();
                Long interval;

                try {
                    // Defaults to 3600000 ms (one hour), and a non-numeric value also falls back
                    // to one hour, so only an explicit zero or negative number disables the
                    // service.
                    interval = new Long(p.getProperty("io.rtc.timeService.interval", "3600000"));
                }
                catch (NumberFormatException e1) {
                    log.error("setupTimeSerivce() runs into", e1);

                    interval = new Long(DateUtils.MILLIS_PER_HOUR);
                }

                if (interval > 0) {
                    // The interval is passed under the key 'syncInterval' in a fresh map;
                    // configure errors are rethrown as IllegalStateException.
                    config.put("syncInterval", interval);
                    ts.configure(config);
                } else {
                    log.warn("TimeService disabled due to misconfigured sync interval");
                }
            }
            catch (Exception e) {
                log.error("setupTimeSerivce() runs into", e);

                throw new IllegalStateException(e.getMessage());
            }
        } else if (ConfigParserUtil.parseBoolean(p.getProperty("io.rtc.hwclockSync"))) {
            log.trace("setupTimeSerivce() use env time service, sync only hwclock periodically");

            long interval;

            try {
                // A missing io.rtc.hwclockSync.interval makes Long.parseLong(null) throw
                // NumberFormatException, so the interval becomes one hour (3600000 ms).
                interval = Long.parseLong(p.getProperty("io.rtc.hwclockSync.interval"));
            }
            catch (NumberFormatException e1) {
                log.error("runs into", e1);

                interval = DateUtils.MILLIS_PER_HOUR;
            }

            // Each run looks up the exec service again and runs 'hwclock -w' as a blocking call;
            // failures are logged, and the next run still happens.
            TimerTask syncTask = new TimerTask() {
                public void run() {
                    try {
                        ExecService es = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
                        es.executeBlocking(new String[] { "hwclock", "-w" });
                    }
                    catch (Exception e) {
                        log.error("runs during sync hardware clock into", e);
                    }
                }
            };

            if (interval > 0) {
                // Unlike the keep-alive task, the first sync runs after one full interval, not at
                // once. java.util.Timer runs all its tasks on one thread, so a slow hwclock call
                // delays the other timer tasks.
                timer.schedule(syncTask, interval, interval);
            } else {
                log.warn("hwclock sync disabled due to non-positive sync interval");
            }
        }
    }

    /**
     * Delegates to TrafficQuotaHandler; failures are only logged, without an event.
     */
    protected static void setupTrafficQuotaHandler(Properties p) {
        try {
            TrafficQuotaHandler.setupTrafficQuotaHandler(p);
        }
        catch (Exception e) {
            log.error("setupTrafficQuotaHandler() runs into", e);
        }
    }

    /**
     * Switches the FRAMEBUFFER module of the power management service on or off according to
     * infoman.io.lcd.vga; failures are only logged.
     */
    protected static void setupVGA(Properties p) {
        boolean state = ConfigParserUtil.parseBoolean(p.getProperty("infoman.io.lcd.vga"));

        try {
            PowerManagement pm = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            pm.setModuleState("FRAMEBUFFER", state);
        }
        catch (Exception e) {
            log.error("setupVGA() runs into", e);
        }
    }

    /**
     * Acts only when the key infoman.vpnc exists; VPNC is restarted only when VPNCUtil.update
     * returns true. Failures are logged without an event.
     */
    protected static void setupVPNCHandler(Properties p) {
        try {
            if (p.containsKey("infoman.vpnc")) {
                if (VPNCUtil.update(p)) {
                    MinitUtil minit = new MinitUtil();

                    log.trace("Config for VPNC was changed. Restart VPNC.");
                    MSVC.restart(minit.get("services/vpnc"));
                }
            }
        }
        catch (Exception e) {
            log.error("setupVPNCHandler() runs into", e);
        }
    }

    /**
     * Create and setup the WLAN handler for reporting on the wifi channel, if
     * wlan.report is enabled.
     */
    protected static void setupWLANHandler(Properties p) {
        log.trace("setupWLANHandler(Properties p)");

        // Nothing happens unless wlan.report is true; the handler is added as a listener only
        // after its init succeeds.
        if (ConfigParserUtil.parseBoolean(p.getProperty("wlan.report"))) {
            try {
                CommunicationChannel wifi = InfomanMain.getCommunicationManager().getChannel("wifi");

                // A null channel means the communication manager has no 'wifi' channel; this case
                // is only traced.
                if (wifi != null) {
                    WifiNotificationHandler wnh = new WifiNotificationHandler();

                    wnh.init(p);

                    wifi.addInfomanCommunicationListener(wnh);

                    // Only a WifiChannel is asked to fire its initial communication information,
                    // and only after the new listener has been attached.
                    if (wifi instanceof WifiChannel) {
                        WifiChannel wifiChannel = (WifiChannel) wifi;
                        wifiChannel.fireInitialCommunicationInformation();
                    }
                } else {
                    log.trace("setupWLANHandler(Properties) wifi not activated");
                }
            }
            catch (Exception e) {
                log.error("setupWLANHandler()", e);

                // Failures are reported as a 'setupWLANHandler' message event.
                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "setupWLANHandler", e.getMessage() });
                eventQueue.add(event);
            }
        }
    }

}
