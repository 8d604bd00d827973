/*
 * Wires the system together at startup: static fields hold a shared blackboard, timer, event
 * queue, emergency shutdown handler and notify handler, and setupHandlers reads one Properties
 * object and calls one setup method per feature in a fixed order. A typical setup method checks a
 * configuration flag or a null result, builds its adapter or handler, and registers it with the
 * blackboard, the rule manager, a communication channel or the timer. Most failures are passed to
 * InfomanMain.reportError, so one bad feature does not stop the setups after it. Blackboard
 * components such as Schmitt triggers, delayers, links and notifications are parsed from
 * space-separated configuration strings, and their conditions go to the rule manager through
 * linkCondition. The blackboard field must be assigned before any method that dereferences it
 * runs; setupStateModels and setupHealthReport are not called from setupHandlers.
 */
package de.seldelia.infoman;

import com.dalsemi.onewire.OneWireException;

import de.seldelia.infoman.blackboard.AnalogValueMonitor;
import de.seldelia.infoman.blackboard.BooleanDelayer;
import de.seldelia.infoman.blackboard.SchmittTrigger;
import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.event.EventQueueImpl;
import de.seldelia.infoman.event.EventSender;
import de.seldelia.infoman.handler.EmergencyShutdownHandler;
import de.seldelia.infoman.handler.EmergencyShutdownHandlerImpl;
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
import de.seldelia.infoman.impl.io.GPRSNotificationHandler;
import de.seldelia.infoman.impl.io.ImpactSensorCANAdapter;
import de.seldelia.infoman.impl.io.ImpactSensorUSBAdapter;
import de.seldelia.infoman.impl.io.PowerSupplyAdapter;
import de.seldelia.infoman.impl.io.WifiNotificationHandler;
import de.seldelia.infoman.impl.io.canio.InfomanCANIOAdapter;
import de.seldelia.infoman.impl.io.comm.HealthReport;
import de.seldelia.infoman.impl.io.comm.TrafficQuotaHandler;
import de.seldelia.infoman.impl.io.ibutton.IButtonHandler;
import de.seldelia.infoman.impl.io.mifare.MifareAdapter;
import de.seldelia.infoman.impl.io.mifare.MifareAdapterFactory;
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

/*
* Main entry point for the system.
*/
public final class Main {

   /**
    * Commons logging logger.
    */
   private static final Log log = LogFactory.getLog (Main.class); 
   /**
    * Blackboard key holding the current position; the GEO event handler and the Wherenet position
    * tag handler both observe this item, and the GEO handler can also be told to read it.
    */
   private static final String BLACKBOARD_ITEM_CURRENT_POS = "currentPosition";

   /**
    * Blackboard.
    */
   public static ObservableBlackboard blackboard;

   /**
    * Default timer.
    */
   public static final Timer timer = new Timer();
   /**
    * Event queue.
    */
   public static final EventQueue eventQueue = new EventQueueImpl();
   /**
    * Event sender.
    */
   public static EventSender eventSender;
   /**
    * Emergency shutdown handler.
    */
   public static final EmergencyShutdownHandler emergencyShutdownHandler = new EmergencyShutdownHandlerImpl();
   /**
    * NotifyHandler.
    */
   private static final NotifyHandler notifyHandler = new NotifyHandler();
   /**
    * Blackboard key of the SCL controller.
    */
   private static final String SCL_CONTROLLER = "sclController";

   /**
    * Every member is static, so the private constructor keeps the class from being instantiated.
    */
   private Main () {
   }

   /**
    * Creates a long[] array with all
    * configured unit ids. this is usefull at startup
    * since the full unit id definition part has not been
    * flushed the blackboard. so some event handler dont't find
    * the unit ids when calling WwtEventBuilder#getSharedInstance().getAllUnitIds()
    * !!!
    * @param p properties
    * @return all types configured unit ids
    */
   public static long[] getAllUnitIds (final Properties p) {
      // Reads the unit ids straight from the properties rather than from the blackboard, and keeps
      // them in configuration order.
      final Collection unitIds = new ArrayList();
      // wwt.unitIds is a space-separated list of aliases; if the property is missing, getProperty
      // returns null and the StringTokenizer constructor throws a NullPointerException.
      final StringTokenizer st = new StringTokenizer (p.getProperty ("wwt.unitIds"));
      while (st.hasMoreTokens ()) {
         // Each alias is resolved through its own key. For example, wwt.unitIds=a b with
         // wwt.unitId.a=17 and no wwt.unitId.b gives the result [17] and logs an error for b.
         final String key = "wwt.unitId." + st.nextToken ();
         // An alias without a value is skipped rather than failing, so the result can be shorter
         // than the alias list, or empty.
         if (null != p.getProperty (key)) {
            // The value is trimmed before parsing; text that is not a number makes the Long
            // constructor throw NumberFormatException, which ends the whole call.
            unitIds.add (new Long (p.getProperty (key).trim ()));
         } else {
            if (log.isErrorEnabled ()) {
               log.error ("getAllUnitIds() configured alias not found '" + key + "'");
            }
         }
      }
      // Copies the boxed Longs into a primitive array of exactly the collected size, keeping the
      // iteration order of the list.
      final long[] res = new long[unitIds.size ()];
      final Iterator iter = unitIds.iterator ();
      int j = 0;
      while (iter.hasNext ()) {
         res[j] = ((Long) iter.next ()).longValue ();
         j++;
      }      
      return res;
   }

   /**
    * sets up the linux firewall.
    */
   public static void setupFirewall (final Properties p) {
      // All steps share one try block, so an error in loading the rules, in the minit dependency
      // update or in the flush skips the rest and is reported under the tag "firewall".
      try {
         final FirewallUtil firewallUtil = FirewallUtil.loadFromConfiguration (p);
         // handle ntp rule
         final String timeSynkMode = StringUtils.trimToEmpty (p.getProperty ("infoman.timesync"));
         if ("ntp".equalsIgnoreCase (timeSynkMode)) {
            final FirewallRule rule = NTPUtil.getNtpFirewallRule ();
            // The NTP rule is passed to addRule with the position argument 0, ahead of the rules
            // loaded from configuration.
            firewallUtil.addRule (0, rule);
            if (log.isTraceEnabled ()) {
               log.trace ("setUpFirewall ntp rule added: 0" + rule);
            }
         }
         // setup dependence
         final MinitUtil mu = new MinitUtil ();
         // Fetches the minit service named "services" and adds the firewall service name to its
         // dependency list, so the firewall becomes a dependency of that service.
         final MinitService ms = mu.get ("services");
         final DependsBuilder db = new DependsBuilder (ms.getDepends ());
         db.add (firewallUtil.getServiceName ());
         ms.setDepends (db.getDepends ());
         // flush firewall
         final NotResetableBoolean dependsModified = new NotResetableBoolean ();
         dependsModified.setValue (mu.create (ms));
         dependsModified.setValue (firewallUtil.flush ());
         // The firewall service is started once only if isValue reports a change after both
         // results have been fed in; when nothing changed, the service is left alone.
         if (dependsModified.isValue ()) {
            log.trace ("setupFirewall() changed, restart firewall");
            MSVC.startOnce (firewallUtil.getServiceName ());
         }
      } catch (final Exception ex) {
         InfomanMain.reportError ("firewall", ex);
      }
   }
   
   /**
    * Sets up all configured handlers.
    */
   public static void setupHandlers (final Properties p) throws IllegalStateException {
      // The order of the calls below matters in places; the handler setups that follow the unit id
      // lookup, for example, use ids read from the properties, not from the blackboard.
      log.debug ("setupHandlers()");
      // Unit ids come from the properties here, not from WwtEventBuilder, so the keep-alive and
      // location handlers receive them before the blackboard holds the unit id definitions.
      final long[] unitIds = getAllUnitIds (p);
      // keep alive events
      setupKeepAliveTask (unitIds, p);
      //GEO Location Handler 
      setupLocationHandler (p, unitIds);
      //power management
      setupPowerManagement (p);
      // iButton adapter
      setupIButtonHandler (p);
      // impact sensor adapter
      setupImpactSensorHandler (p);
      // CAN IO adapter
      setupCANIOHandler (p);
      // Mifare adapter
      setupMifareHandler (p);
      // Wherenet 24730 tag adapter
      setup2730Handler (p);
      // SCL
      setupSCL (p);
      // Measurement Events simple handler
      setupMeasurementEvents (p);
      // TimeService
      setupTimeSerivce (p);
      // enable process execution handler
      setupProcessExecutionHandler (p);
      // traffic quota handler
      setupTrafficQuotaHandler (p);
      // VPNC ipsec
      setupVPNCHandler (p);
      // WLAN
      setupWLANHandler (p);
      // GPRS
      setupGPRSHandler (p);
      // Power Supply
      try {
         // The power supply adapter is created and initialised inline; it is not stored anywhere
         // in this class.
         new PowerSupplyAdapter ().init (p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("PowerSupplyAdapter", ex);
      }
      // blackboard based handler
      setupThresholdSwitch (p);
      // Analog value monitors are set up after the threshold switches and before the delayers and
      // notifications; each entry gets its own try, so one bad entry does not stop the rest.
      setupAnalogValueMonitors (p);
      setupDelayers (p);
      // blackboard notifications
      setupNotifications (p);
      // blackboard linkers
      setupBlackboardLinks (p);
      // blackboard debug event handler
      try {
         // The blackboard debug handler is initialised after the notifications and links, so by
         // then those blackboard components are already configured.
         new BlackboardDebugEventHandler ().init (p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("BlackboardDebug", ex);
      }
      // setup firewall
      setupFirewall (p);
      // VGA
      setupVGA (p);
      // setup2730Handler runs without a surrounding try for its tag handler init, so an exception
      // thrown there can leave setupHandlers before this point.
      log.trace ("setupHandlers() end");
   }
   
   /**
    * Each properties group under "measurementEvents" is parsed into the rule manager on its own; a
    * failing group is reported with its index, for example "setupMeasurementEvents:2", and the
    * loop continues.
    */
   public static void setupMeasurementEvents (final Properties p) {
      log.trace ("setupMeasurementEvents()");
      final Properties[] cfgArray = ConfigParserUtil.getPropertiesArray (p, "measurementEvents");
      for (int i = 0; i < cfgArray.length; i++) {
         try { 
            MeasurementEventHandler.parse (cfgArray [i],
                                           InfomanMain.getRuleManager ());
         } catch (final Exception ex) {
             InfomanMain.reportError ("setupMeasurementEvents:" + i, ex);
         }
      }
      log.trace ("setupMeasurementEvents() end");
   }
   
   /**
    * Builds a process execution handler and initialises it from the configuration; the instance is
    * not kept in this class, and any init failure is reported under
    * "setupProcessExecutionHandler".
    */
   public static void setupProcessExecutionHandler(final Properties p) {
      log.trace ("setupProcessExecutionHandler()");
      try {
         final ProcessExecutionHandler ch = new ProcessExecutionHandler ();
         ch.init (p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("setupProcessExecutionHandler", ex);
      }
   }

   /**
    * SCL
    * @param p configuration
    */
   public static void setupSCL (final Properties p) {
      log.trace ("setupSCL()");
      // Runs only when SCLController.isEnabled accepts the configuration; otherwise nothing is set
      // up and nothing is logged beyond the trace above.
      if (SCLController.isEnabled (p)) {
         try {
            // The SCL controller gets the first unit id of the shared WwtEventBuilder; an empty id
            // array throws ArrayIndexOutOfBoundsException, which the catch below reports under
            // "scl".
            SCLController.getInstance ().setUnitId (WwtEventBuilder.getSharedInstance ().getAllUnitIds ()[0]);
            // The unit id is set before init, and the RTS endpoint after it. The controller is put
            // on the blackboard only after all these calls succeed, so a failed init leaves no
            // "sclController" item.
            SCLController.getInstance ().init (p, 
                                               blackboard, 
                                               Main.eventQueue, 
                                               InfomanMain.getRuleManager ());
            SCLController.getInstance ().setRTSEndpoint (InfomanMain.getRTSEndpoint ());
            blackboard.put (SCL_CONTROLLER, SCLController.getInstance ());
         } catch (final Exception ex) {
            InfomanMain.reportError ("scl", ex);
         }
      }
   }
    
   /**
    * state
    * @param p configuration
    */
   public static void setupStateModels (final Properties p) {
      // Builds every configured state model, lets each one take its default state, and publishes
      // them together on the blackboard as a map from name to model.
      log.trace ("setupStateModels()");
      final StateModelBuilder smbi = new  StateModelBuilder ();
      smbi.setConfig (p);
      final Map stateModels = new HashMap ();
      final Iterator iter = smbi.buildStateModels ().iterator ();
      while (iter.hasNext ()) {
         final StateModel sm = (StateModel) iter.next ();
         // Models are keyed by getName; two models with the same name leave only the later one in
         // the map.
         stateModels.put (sm.getName (), sm);
         sm.evaluateDefaultState ();
      }
      // The map is put on the blackboard only after the loop, so observers of "stateModels" see
      // the complete set in one update.
      blackboard.put ("stateModels", stateModels);
   }
    
   /**
    * Configuration parser util to ensure all blackboard configuration
    * boxes are parsed the same way.
    * @param writeToItem
    * @param st holding the condition
    * @throws Exception if an configuration exception occurs.
    */
   protected static void  linkCondition (final String writeToItem, final StringTokenizer st) throws Exception {
      // The caller has already consumed the target item token; st still holds the condition tokens
      // that the rule manager parses.
      if (log.isTraceEnabled ()) {
         final StringBuffer sb = new StringBuffer ("linkCondition() writeToItem: ");
         sb.append (writeToItem);
         log.trace (sb.toString ());
      }
      final RuleManager rm = InfomanMain.getRuleManager ();
      // The rule is parsed from the remaining tokens and registered with addListening before the
      // mapping is built, so the rule manager tracks the rule even when the mapping step below
      // rejects it.
      final Rule rule = rm.parse (st);
      // register rule
      rm.addListening (rule);
      try {
         final RuleBlackboardMapping rbm = RuleBlackboardMapping.create (blackboard, rule, writeToItem);
         // evaluate is called once right after the mapping is created, so the target item gets a
         // value from the current blackboard state without waiting for the next change.
         rbm.evaluate ();
      } catch (final AliasLinkToItsselfException alliti) {
         // A rule that would write an alias onto itself is logged as a warning and not mapped; the
         // exception is not passed on to the caller.
         log.warn ("alias link to it's self, optimized, rule ignored. writeToItem: '" + writeToItem
                    + "' condition: " + rule);
      }
   }

  
   /** 
    * Helper method to parse 'msg=hello io=a setting=1 p=5'
    * and returns the result as Properties object.
    * @param cfg configuration string in format 'key=value key=value'
    * @return the configuration string as Properties object
    */
   protected static Properties parseConfig (final String cfg) {
      // Tokens are split on whitespace and then at the first '='. For example, "msg=hello io=a
      // p=5" gives msg→hello, io→a and p→5.
      final Properties res = new Properties ();
      final StringTokenizer st = new StringTokenizer (cfg);
      while (st.hasMoreTokens ()) {
         final String kv = st.nextToken ();
         // A token with no '=' makes indexOf return -1, so substring(0, -1) throws
         // StringIndexOutOfBoundsException; an empty cfg returns empty Properties.
         final int p = kv.indexOf ('=');
         final String k = kv.substring (0, p);
         final String v = kv.substring (p + 1);
         // A repeated key keeps its last value, so in "p=1 p=5" p ends up as 5; setupNotifications
         // relies on this when instance options follow the default options.
         res.setProperty (k, v);
      }
      return res;
   }

   
   
   /**
    * Helper to parse a number
    * @param n number as string
    * @return number as Number object
    */
   protected static Number parseNumber (final String n) {
      // A decimal point selects Float, for example "12.5" → 12.5F; anything else must parse as an
      // int, for example "12" → 12, while "1e3" or "abc" throws NumberFormatException.
      if (n.indexOf ('.') > -1) {
         return Float.valueOf (n);
      }
      return Integer.valueOf (n);
   }

   /**
    * Wherenet tag adapter.
    */
   protected static void setup2730Handler (final Properties p) {
      // The tag adapter is set up only when io.24730 parses as true.
      if (! ConfigParserUtil.parseBoolean (p.getProperty ("io.24730"))) {
         return;
      }
      final WherenetTagIOAdapter ta = new WherenetTagIOAdapter ();
      try {
         // If the adapter fails to initialise, the error is reported and the position handler is
         // never created, so nothing observes the current position for this adapter.
         ta.init (p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("WherenetTagIOAdapter", ex);
         return;
      }
      final PositionSerialTagEventHandler esteh = 
         new PositionSerialTagEventHandler ();
      esteh.setIoAdapter (ta);
      // The adapter is handed to the handler before init, and the handler is registered as a
      // currentPosition observer only after init returns. An exception from this init is not
      // caught here.
      esteh.init (p);
      blackboard.addObserver (esteh, BLACKBOARD_ITEM_CURRENT_POS);
   }
   
   protected static void setupAnalogValueMonitors (final Properties p) {
      // Each properties group under "analogValueMonitor" configures one new monitor against the
      // blackboard and the rule manager; a failing group is reported with its index.
      final Properties[] pa = ConfigParserUtil.getPropertiesArray (p, "analogValueMonitor");
      for (int i = 0; i < pa.length; i ++) {
         final AnalogValueMonitor avm = new AnalogValueMonitor ();
         try {
            avm.configure (pa [i], blackboard, InfomanMain.getRuleManager ());
         } catch (final Exception ex) {
            InfomanMain.reportError ("setupAnalogValueMonitors:" + i, ex);
         }
      }
   }
   
   /**
    * setup blackboard linkers
    */
   protected static void setupBlackboardLinks (final Properties p) {
      // Each blackboard.links entry has the form "writeItem condition...": the first token names
      // the blackboard item to write, and the rest is the rule condition.
      final String[] stringArray = ConfigParserUtil.getStringArray(p,"blackboard.links");
      for (int i = 0; i < stringArray.length; i ++) {
         if (log.isTraceEnabled ()) {
            log.trace ("blackboard.links value: " + stringArray [i]);
         }
         final StringTokenizer st = new StringTokenizer (stringArray [i]);
         try {
            // An empty entry makes nextToken throw NoSuchElementException, which is reported
            // together with the entry index and text, and the loop continues with the next entry.
            final String writeOnItem = st.nextToken ();
            linkCondition (writeOnItem, st);
         } catch (Exception ex) {
            InfomanMain.reportError (
                  "configError:blackboard.links..".concat (String.valueOf (i))
                        .concat (":").concat (stringArray [i]), ex);
         }
         log.trace ("blackboard.links done");
      }
   }
  
   /**
   * setup CAN IO
    * @param p
    */
   protected static void setupCANIOHandler (final Properties p) {
      try {
         // InfomanCANIOAdapter.isEnabled decides whether the CAN IO adapter is built; the adapter
         // is initialised but not stored in this class.
         if (InfomanCANIOAdapter.isEnabled (p)) {
            final InfomanCANIOAdapter ia = new InfomanCANIOAdapter ();
            ia.init (p);
         } else {
            log.trace ("CAN IO disabled");
         }
      } catch (final Exception ex) {
         InfomanMain.reportError ("CANIOErr", ex);
      }
   }

   /**
    * setup delayer
    * @param stringValue
    */
   protected static void setupDelayer(final String stringValue)
         throws Exception {
      // Entry format is "listenOnItem writeOnItem raiseDelay fallDelay [resetOnItem]". For
      // example, "in out 500 1000 rst" gives raise delay 500, fall delay 1000 and reset item rst.
      final StringTokenizer st = new StringTokenizer(stringValue);
      final String listenOnItem = st.nextToken();
      final String writeOnItem = st.nextToken();
      // Missing tokens throw NoSuchElementException, and non-numeric delays throw
      // NumberFormatException; both reach setupDelayers, which reports them with the entry index.
      final long raisEdgeDelay = Long.parseLong(st.nextToken());
      final long fallEdgeDelay = Long.parseLong(st.nextToken());
      // optional arguments
      String resetOnItem = null; 
      if (st.hasMoreTokens ()) {
         resetOnItem = st.nextToken ();
      }
      if (log.isTraceEnabled()) {
         final StringBuffer sb = new StringBuffer("setup delayer: ");
         sb.append(" listenOnItem: ");
         sb.append(listenOnItem);
         sb.append(" writeOnItem: ");
         sb.append(writeOnItem);
         sb.append(" raisEdgeDelay: ");
         sb.append(raisEdgeDelay);
         sb.append(" fallEdgeDelay: ");
         sb.append(fallEdgeDelay);
         log.trace(sb.toString());
      }
      final BooleanDelayer is = new BooleanDelayer();
      is.setListenOnItem(listenOnItem);
      is.setWriteItem(writeOnItem);
      is.setRaiseDelay(raisEdgeDelay);
      is.setFallDelay(fallEdgeDelay);
      // The reset item is set only when a fifth token exists; without it, the delayer keeps
      // whatever default BooleanDelayer has.
      if (null != resetOnItem) {
         is.setResetItem(resetOnItem);
      }
      // init is called last, after every setter, so the delayer starts with its full
      // configuration.
      is.init();
   }

   /**
    * setup delayers
    * @param p
    */
   protected static void setupDelayers(final Properties p) {
      // Each blackboard.delay string becomes one delayer, and a failing entry is reported as
      // "setupDelayers:<index>" without stopping the others.
      final String[] stringArray = ConfigParserUtil.getStringArray(p, "blackboard.delay");
      for (int i = 0; i < stringArray.length; i++) {
         try {
            setupDelayer(stringArray[i]);
         } catch (final Exception ex) {
            InfomanMain.reportError("setupDelayers:" + i, ex);
         }
      }
   }
   
   /**
    * dummy GPS position generator configuration
    * @param p
    */
   protected static void setupDummyPositionGenerator(final Properties p) {
      // gps.dummyGenerator holds the generator interval; a missing or blank value means no
      // generator is started.
      final String s = StringUtils.trimToNull(p.getProperty("gps.dummyGenerator"));
      if (null != s) {
         try {
            // Only a NumberFormatException is caught here; it is logged and no generator is
            // started. Other exceptions go to setupLocationHandler's catch.
            final int dummyGPSDataGeneratorIntervall = Integer.parseInt (s);
            final DummyEventGenerator degh = new DummyEventGenerator();
            degh.init (dummyGPSDataGeneratorIntervall);
         } catch (final NumberFormatException ex) {
            log.error ("setupDummyPositionGenerator() runs into", ex);
         }
      }
   }

   /**
    * GEOEvent
    * @param p configuration
    */
   protected static void setupGEOEventHandler (final long[] unitIds, final Properties p) {
      // infoman.geo.sendEvent defaults to "true", so GEO events are sent unless this is set
      // otherwise.
      if (ConfigParserUtil.parseBoolean (p.getProperty ("infoman.geo.sendEvent", "true"))) {
         log.trace ("setupGEOEventHandler()");
         final GeoEventHandler geoHandler = new GeoEventHandler ();
         geoHandler.setUnitIds (unitIds);
         final String movingLink =
            p.getProperty ("infoman.geo.ismoving");
         // The moving condition and the current position key are set only when
         // infoman.geo.ismoving is non-blank; without it, the handler keeps its own defaults for
         // both.
         if (null != movingLink
             && !movingLink.trim ().equals ("")) {
            if (log.isTraceEnabled ()) {
               final StringBuffer sb = new StringBuffer ();
               sb.append ("setupGEOEventHandler() movingLink: ");
               sb.append (movingLink);
               log.trace (sb.toString ());
            }
            geoHandler.setFireConditionKey (movingLink);
            geoHandler.setCurrentPositionKey (BLACKBOARD_ITEM_CURRENT_POS);
         }
         // The handler observes currentPosition whether or not a moving condition is configured.
         blackboard.addObserver (geoHandler, BLACKBOARD_ITEM_CURRENT_POS);
      } else {
         log.trace ("setupGEOEventHandler() disabled");
      }
   }

   /**
    * GPRS handler
    * @param p configuration
    */
   protected static void setupGPRSHandler (final Properties p) {
      log.trace ("setupGPRSHandler(Properties p)");
      // network.gsm.debug.report defaults to "true"; the GPRS listener is attached only when the
      // communication manager has a "gprs" channel.
      if (ConfigParserUtil.parseBoolean (p.getProperty ("network.gsm.debug.report", "true"))) {
         final CommunicationChannel ccs = InfomanMain.getCommunicationManager ().getChannel ("gprs");
         if (null == ccs) {
            log.trace ("setupGPRSHandler(Properties) gprs not activated");
            return;
         }
         final GPRSNotificationHandler dnh = new GPRSNotificationHandler ();
         ccs.addInfomanCommunicationListener (dnh);
      }
   }

   /**
    * Configures the GPS device
    * @param p
    */
   protected static void setupGPSHandler (final Properties p) {
      // gps device
      try {
         // GPS configuration is delegated to GPSAdapter, and failures are reported under
         // "setupGPSHandler".
         GPSAdapter.configureGPS (p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("setupGPSHandler", ex);
      }
   }

   /**
    * iButton-Auth
    * @param p
    */
   protected static void setupIButtonHandler (final Properties p) {
      // IButtonHandler.isEnabled decides whether iButton support is set up; the handler gets the
      // full properties before init.
      if (IButtonHandler.isEnabled(p)) {
         // iButton handler init settings
         final IButtonHandler ibh = new IButtonHandler ();
         ibh.setProperties (p);
         try {
            // On success, the handler is published on the blackboard as "ibuttonHandler". Only a
            // OneWireException starts the background retry below; any other exception leaves this
            // method.
            ibh.init ();
            log.debug ("iButton enabled");
            blackboard.put ("ibuttonHandler", ibh);
         } catch (final OneWireException e) {
           // The first failure is reported at once, and then a daemon thread keeps retrying so
           // that startup is not blocked.
           InfomanMain.reportError ("setupIButtonHandler", e);
            // retry
            final Runnable r = new Runnable () {
               public void run () {
                  // try to start the IButton handler
                  long retryTimeout = 60000;
                  try {
                     // io.ibutton.initRetry sets the wait in milliseconds between attempts; a
                     // non-numeric value keeps the default of 60000 ms, one minute.
                     retryTimeout = Long.parseLong (p.getProperty ("io.ibutton.initRetry", Long.toString (60000)));
                  } catch (final NumberFormatException ex2) {
                     // set to default
                  }
                  // The loop sleeps before each attempt, so the first retry happens one full
                  // interval after the failure, and it ends only when init, publishing and queuing
                  // the event all succeed.
                  while (true) {
                     try {
                        Thread.sleep (retryTimeout);
                        ibh.init ();
                        log.debug ("iButton enabled");
                        blackboard.put ("ibuttonHandler", ibh);
                        // A successful late init puts the handler on the blackboard and queues a
                        // scanman message event built with code 5 and the strings "IButton" and
                        // "initOk".
                        final Properties event =
                           WwtEventBuilder.getSharedInstance ().createScanmanMsgEvent (5, new String[] { "IButton", "initOk" });
                        Main.eventQueue.add (event);
                        
                        // init ok
                        return;
                     } catch (final Throwable ex2) {
                        // Throwable is caught, so any error, including an interrupted sleep, is
                        // logged and the loop tries again after the next interval.
                        log.error ("setupIButtonHandler() init thread runs into", ex2);
                     }
                  }
               }
            };
            // The thread is created in the shared default thread group and marked as a daemon, so
            // an endless retry does not keep the JVM from exiting.
            final Thread t = new Thread (DefaultThreadGroup.getSharedInstance (), r, "IButton-Init-Thread");
            t.setDaemon (true);
            t.start ();
         }
      } else {
         log.debug ("iButton disabled");
      }
   }

   /**
    * impact sensor
    * @param p
    */
   protected static void setupImpactSensorHandler (final  Properties p) {
      try {
         // The CAN sensor takes precedence: the USB adapter is considered only when the CAN
         // adapter is not enabled.
         if (ImpactSensorCANAdapter.isEnabled (p)) {
            final ImpactSensorCANAdapter isa = new ImpactSensorCANAdapter ();
            isa.init (p);
         } else if (ImpactSensorUSBAdapter.isEnabled (p)) {
            final ImpactSensorUSBAdapter isa = new ImpactSensorUSBAdapter ();
            // Only the USB adapter is put on the blackboard, as "impactSensorAdapter"; the CAN
            // adapter is not stored.
            isa.init (p);
            // make sensor available for others
            blackboard.put ("impactSensorAdapter", isa);
         } else {
            log.trace ("impact sensor disabled");
         }
      } catch (final Exception ex) {
         InfomanMain.reportError ("ImpactSensorErr", ex);
      }
   }

   /**
    * Keep alive
    * @param unitIds unit Ids
    * @param p Properties
    */
   protected static void setupKeepAliveTask (final long[] unitIds, 
                                       final Properties p) {
      try {
         final KeepAliveTask kat = new KeepAliveTask ();
         kat.setUnitIds (unitIds);
         // infoman.keepalive.interval is in milliseconds and defaults to 60 * 60 * 1000 = 3600000,
         // one hour.
         final long keepAliveInterval =
            Long.parseLong (p.getProperty ("infoman.keepalive.interval",
                                             Long.toString (60 * 60 * 1000)));
         // The first keep-alive runs immediately (delay 0) and then repeats with fixed delay on
         // the shared timer; a non-numeric or non-positive interval throws and is reported.
         timer.schedule (kat, 0, keepAliveInterval);
      } catch (final Exception ex) {
         InfomanMain.reportError ("setupKeepAliveTask", ex);
      }
   }

   /**
    * Handles location
    * @param p
    */
   protected static void setupLocationHandler (final Properties p,
                                               final long[] unitIds) {
      try {
         // infoman.geo defaults to "false"; when it is enabled, both the GEO event handler and the
         // GPS device are set up.
         final boolean geoEnabled = ConfigParserUtil.parseBoolean (p.getProperty ("infoman.geo", "false"));
         if (geoEnabled) {
            setupGEOEventHandler (unitIds, p);
            setupGPSHandler (p);
         } else {
            // With geo disabled, only the optional dummy position generator runs, and a warning is
            // logged.
            setupDummyPositionGenerator (p);
            log.warn ("GPSStreamHandler disabled");
         }
      } catch (final Exception ex) {
         InfomanMain.reportError ("setupLocationHandler", ex);
      }
   }

   /**
    * Mifare
    * @param p configuration
    */
   protected static void setupMifareHandler (final Properties p) {
      // The factory returns null when no Mifare adapter is configured; that case is traced and
      // skipped.
      final MifareAdapter ma = MifareAdapterFactory.createAdapter (p);
      if (null == ma) {
         log.trace ("mifare adapter disabled");
         return;
      }
      try {
         // The adapter is put on the blackboard as "mifareAdapter" only after init succeeds.
         ma.init (p);
         blackboard.put ("mifareAdapter", ma);
      } catch (final Exception ex) {
         InfomanMain.reportError ("mifare", ex);
      }
   }

   /**
    * note: This handler registers directy on the blackboard.
    *       after each blackboard operation the event will
    *       be triggered.
    * 
    * setupNotify from property
    * 
    * @param p
    */
   protected static void setupNotifications (final Properties p) {
      // default
      final String defaultNotiyConfig = p.getProperty ("blackboard.notify.options");
      // get main configuration entry.
      for (int i = 0; null != p.getProperty ("blackboard.notify." + i); i ++) {
         // The loop reads blackboard.notify.0, 1, 2 and so on, and stops at the first missing
         // index. With entries 0, 1 and 3, only 0 and 1 are set up.
         final String mainConfig = p.getProperty ("blackboard.notify." + i);
         // get main options string.
         String setupOptions = p.getProperty ("blackboard.notify." + i + ".options");
         // check default options present? 
         if (null != defaultNotiyConfig 
               && ! defaultNotiyConfig.trim ().equals ("")) {
            // check instance options.
            if (null != setupOptions 
                  && ! setupOptions.trim ().equals ("")) {
               // Non-blank default options are placed before the instance options. For default
               // "a=1 p=2" and instance "p=5", the result is "a=1 p=2 p=5", which parseConfig
               // turns into a=1 and p=5.
               setupOptions = defaultNotiyConfig + " " + setupOptions;
            } else {
               setupOptions = defaultNotiyConfig;
            }
         }
         try {
            // A failing entry is reported with its index and main configuration text, and the
            // remaining entries are still processed.
            setupNotify (p, mainConfig, setupOptions);
         } catch (Exception ex) {
            InfomanMain.reportError ("configError:blackboard.notify." + i + ":" + mainConfig, ex);
         }
      }
   }
   
   /**
    * Helper method to create a NotifyHandlerEntry.
    * @param notifyConfig notifyOnItem unitId notifyId (condition)
    * @param options options
    */
   protected static void setupNotify 
                           (final Properties p, 
                            final String notifyConfig, 
                            final String options) {
      log.trace ("setupNotify()");
      // notifyConfig has the form "notifyOnItem unitIdAlias notifyId [condition...]"; any tokens
      // after the notify id form a rule that drives notifyOnItem.
      final StringTokenizer st = new StringTokenizer (notifyConfig);
      // notifyOnItem
      final String notifyOnItem = st.nextToken ();
      NotifyHandlerEntry nhe = null;
      // unitId
      final String unitIdAlias = st.nextToken ();
      try {
         final long unitId = 
           ConfigParserUtil.getUnitId (p, unitIdAlias);
         // notifyId (must be a known id)
         final long notifyId = Long.parseLong (st.nextToken ());
         // When a condition is present, it is linked to notifyOnItem before the entry is created,
         // so the item gets its first value from the rule right away.
         if (st.hasMoreTokens ()) {
            linkCondition (notifyOnItem, st);
         }
         nhe = new NotifyHandlerEntry (unitId, notifyOnItem, notifyId);
         // options
         if (null != options) {
            // geo trusted item
            nhe.setGeoTrustedItem (p.getProperty ("infoman.geo.trustedItem"));
            nhe.setOptions (parseConfig (options));
         }
      } catch (final Exception ex) {
         log.error ("setupNotify() runs into", ex);
         // Every failure inside the try is logged and rethrown as IllegalStateException. Because
         // of this, addNotifyHandler below only ever receives a fully built, non-null entry.
         throw new IllegalStateException ("misconfigured notify configuration. "
               + ex.getMessage ());
      }
      notifyHandler.addNotifyHandler (nhe);
      log.trace ("setupNotify() end");
   }

   /**
    * Power-Management
    * @param p
    */
   protected static void setupPowerManagement (final Properties p) {
    // Shutdown mode needs three properties: a unit id alias, a state model id and a sleeping state
    // id. A missing id makes trim throw NullPointerException, which is reported as
    // "setupPMshutdown".
    if (ShutdownHandler.isEnabled(p)) {
       // setup Shutdown-Mode
       try {
          final ShutdownHandler sh = new ShutdownHandler ();
          sh.setUnitId (ConfigParserUtil.getUnitId (p, 
                                                    p.getProperty ("powermanagement.shutdown.unitId")));
          final long shutdownStatemodelId =
             Long.parseLong (p.getProperty ("powermanagement.shutdown.stateModel").trim ());
          final long sleepingStateId =
             Long.parseLong (p.getProperty ("powermanagement.shutdown.sleepingStateId").trim ());
          sh.setStateModelId (shutdownStatemodelId);
          sh.setStateId (sleepingStateId);
          sh.configure(p);
       } catch (final Exception ex) {
           InfomanMain.reportError ("setupPMshutdown", ex);
       }
    } else {
       log.trace("shutdown not configured");
    }
    // setup Ethernet-Mode
    if (EthernetHandler.isEnabled(p)) {
       // Ethernet mode is configured independently of shutdown mode; a failure in one does not
       // prevent the other.
       try {
          final EthernetHandler eh = new EthernetHandler();
          eh.configure (p);
       } catch (final Exception ex) {
         InfomanMain.reportError ("setupPMethernet", ex);
       }
    }
    // setup Standby-Mode
    if (StandByHandler.isEnabled(p)) {
       // Standby mode is configured only when StandByHandler.isEnabled accepts the configuration;
       // errors are reported as "setupPMstandby".
       try{
          final StandByHandler sh = new StandByHandler();
          sh.configure(p);
       } catch (final Exception ex) {
           InfomanMain.reportError ("setupPMstandby", ex);
       }
    } else {
       log.trace("standby not configured");
    }
   }

   /**
    * Helper method to create a SchmittTrigger.
    * @param stringValue schmittTrigger
    *                    listenOnItem writeOnItem raiseValue fallValue (evaluateEnabled)
    *                    if (null != evaluateEnabled) evaluate only if it's not null
    */
   protected static void setupSchmittTrigger (final String stringValue) {
      // Entry format is "listenOnItem writeOnItem raiseValue fallValue [evaluateEnabledItem]". For
      // example, "temp hot 80.5 75" gives raise 80.5F and fall 75 as an Integer.
      final StringTokenizer st = new StringTokenizer (stringValue);
      final String listenOnItem = st.nextToken ();
      final String writeOnItem = st.nextToken ();
      try {
         // Thresholds go through parseNumber, so a value with a decimal point becomes a Float and
         // one without becomes an Integer.
         final Number raiseValue = parseNumber (st.nextToken ());
         final Number fallValue = parseNumber (st.nextToken ());
         String evaluateEnabled = null;
         if (st.hasMoreTokens ()) {
            evaluateEnabled = st.nextToken ();
         }
         if (log.isTraceEnabled ()) {
            final StringBuffer sb = new StringBuffer ("setup schmittTrigger: ");
            sb.append (" listenOnItem: ");
            sb.append (listenOnItem);
            sb.append (" writeOnItem: ");
            sb.append (writeOnItem);
            sb.append (" raiseValue: ");
            sb.append (raiseValue);
            sb.append (" fallValue: ");
            sb.append (fallValue);
            sb.append (" evaluateEnabled: ");
            sb.append (evaluateEnabled);
            log.trace (sb.toString ());
         }
         final SchmittTrigger st2 = new SchmittTrigger ();
         st2.setListenOnItem (listenOnItem);
         st2.setWriteItem (writeOnItem);
         st2.setRaiseValue (raiseValue);
         st2.setFallValue (fallValue);
         // The evaluate-enabled item is set only when a fifth token exists.
         if (null != evaluateEnabled) {
            st2.setEvaluateEnabledItem(evaluateEnabled);
         }
         st2.init ();
      } catch (final NumberFormatException ex) {
         log.error ("setupSchmittTrigger() runs into", ex);
         throw new IllegalStateException ("misconfigured schmittTrigger configuration");
      }
   }

   /**
    * setup threshold switches
    * @param p
    */
   protected static void setupThresholdSwitch (final Properties p) {
      // The configuration key is read exactly as "blackboard.schmittTriger"; each string in it
      // becomes one Schmitt trigger.
      final String[] stringArray = ConfigParserUtil.getStringArray(p,"blackboard.schmittTriger");
      for (int i = 0; i < stringArray.length; i ++) {
         try {
            setupSchmittTrigger (stringArray [i]);
         } catch (final Exception ex) {
           InfomanMain.reportError ("setupThresholdSwitch:" + i, ex);
         }
      }
   }
   
   /**
    * Asks InfomanIOUtil for the "infoman.service.time" implementation with the configuration; the
    * returned object is not kept, and failures are reported as "timeSync".
    */
   protected static void setupTimeSerivce (final Properties p) {
      try {
         InfomanIOUtil.getSharedInstance ().getServiceImpl 
               ("infoman.service.time", p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("timeSync", ex);
      }
   }
   
   /**
    * Traffic quota setup is delegated entirely to TrafficQuotaHandler; errors are reported as
    * "traffic".
    */
   protected static void setupTrafficQuotaHandler (final Properties p) {
      try {
         TrafficQuotaHandler.setupTrafficQuotaHandler (p);
      } catch (final Exception ex) {
         InfomanMain.reportError ("traffic", ex);
      }
   }

   /**
    * Reads infoman.io.lcd.vga as a boolean and switches the "VGA_GPIO" module of the power service
    * to that state.
    */
   protected static void setupVGA (final Properties p) {
      try {
          final boolean state = 
             ConfigParserUtil.parseBoolean (p.getProperty ("infoman.io.lcd.vga"));
          final PowerManagement m = 
             (PowerManagement) InfomanIOUtil.getSharedInstance ()
                                            .getServiceImpl ("infoman.service.power");
             m.setModuleState ("VGA_GPIO", state);
      } catch (final Exception ex) {
          InfomanMain.reportError ("vga", ex);
      }
  }
   /**
    * setup VPNC
    * @param p
    */
   protected static void setupVPNCHandler (final Properties p) {
      try {
         // VPNCUtil.update runs only when infoman.vpnc is present, and the vpnc service is
         // restarted only when update returns true.
         if (p.containsKey("infoman.vpnc") &&
               VPNCUtil.update(p)) {
                   // Only if some values have changed.
                   // Restart VPNCD
            final MinitUtil mu = new MinitUtil();
            log.trace("Config for VPNC was changed. Restart VPNC.");
            MSVC.restart(mu.get("services/vpnc"));
         }
      } catch (final Exception ex) {
        InfomanMain.reportError ("vpnc", ex);
      }
   }

   /**
    * WLAN
    * @param p configuration
    */
   protected static void setupWLANHandler (final Properties p) {
      log.trace ("setupWLANHandler(Properties p)");
      try {
         // WLAN reporting is off unless wlan.report parses as true.
         if (! ConfigParserUtil.parseBoolean (p.getProperty ("wlan.report"))) {
            return;
         }
         final CommunicationChannel ccs = InfomanMain.getCommunicationManager ().getChannel ("wifi");
         if (null != ccs) {
            final WifiNotificationHandler wnh = new WifiNotificationHandler ();
            wnh.init (p);
            ccs.addInfomanCommunicationListener (wnh);
            // fireInitialCommunicationInformation is called after the listener is added, so
            // whatever it fires can reach the new WifiNotificationHandler; other channel types
            // skip this step.
            if (ccs instanceof WifiChannel) {
               final WifiChannel wc = (WifiChannel) ccs;
               wc.fireInitialCommunicationInformation ();
            }
         } else {
            log.trace ("setupWLANHandler(Properties) wifi not activated");
         }
      } catch (final Exception ex) {
         InfomanMain.reportError ("setupWLANHandler", ex);
      }
   }
   
   /**
    * Loads the implementation and registers the communication listener.
    */
   static void setupHealthReport (final Properties p) {
      // create the impl
      final HealthReport hri = 
            new HealthReport (blackboard, 
                              eventQueue);
      // configure
      hri.init (p);
      // HealthReportUtil register at floating communication layer.
      HealthReportUtil.setHealthReportImpl (hri);
      // register communication listener
      InfomanMain.getCommunicationManager ().addInfomanCommunicationListener (hri);
   }
}
