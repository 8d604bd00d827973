package de.seldelia.infoman.handler.gps;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.GPSGeofencingException;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSPositionListener;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.gps.GPSTimeoutException;
import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSException;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GPSAdapter deliver the bridge connection between the GPS receiver
 * and the infoman blackboard.
 */
public class GPSAdapter implements GPSPositionListener
{
	private static final Log					log														= LogFactory.getLog(GPSAdapter.class);

	/**
	 * Blackboard key under which application's {@link GPSReceiver GPSReceiver}
	 * is stored.
	 */
	public static final String		RECEIVER_BLACKBOARD_KEY		= "GPSReceiver";

	/**
	 * Blackboard key under which application's {@link GPSPositionListener
	 * GPSPositionListener} is stored.
	 */
	protected static final String	LISTENER_BLACKBOARD_KEY		= "GPSPositionListener";

	/**
	 * Key under which the {@link CurrentPosition current position} is stored in
	 * the blackboard.
	 */
	protected static final String	CURRENT_POS_BLACKBOARD_ITEM	= "currentPosition";

	private static final int			DEFAULT_STOPRULE_SPEED_TRIGGER_INDEX	= 0;

	/**
	 * Delay in milliseconds for the stop rule.
	 * 
	 * @see #DEFAULT_STOPRULE_SPEED_TRIGGER_INDEX
	 */
	private static final long			DEFAULT_STOPRULE_DELAY					= 10000;

	/**
	 * Reason code for the first record.
	 */
	public static final String		REASON_FIRST_RECORD										= "f";

	/**
	 * Reason code that indicates that the time trigger event had
	 * triggered the event.
	 */
	public static final String		TIME_TRIGGER											= "t";

	/**
	 * Reason code that indicates that the valid notification event
	 * had triggered the event.
	 */
	public static final String		REASON_VALID_NOTIFICATION								= "v";

	/**
	 * Reason code that indicates that the distance trigger event had
	 * triggered the event.
	 */
	public static final String		REASON_DISTANCE_TRIGGER									= "d";

	/**
	 * Prefix for the reason code that indicates that a speed trigger
	 * event with the given index had triggered the event.
	 */
	public static final String		REASON_SPEED_TRIGGER									= "s";

	/**
	 * Reason code that indicates that reading the GPS Receiver failed. This
	 * will be set as the {@link CurrentPosition#getReason() reason} string of
	 * the current position.
	 * 
	 * @see de.seldelia.infoman.blackboard.CurrentPosition#getReason()
	 */
	public static final String		REASON_ERROR											= "e";

	/**
	 * Reason code for area change events.
	 */
	public static final String		TYPE_AREA_CHANGE										= "a";

	/**
	 * Key under which the {@link Area Area} object of the last trusted area
	 * change event is stored in the blackboard.
	 */
	public static final String		CURRENT_AREA_OBJ_BLACKBOARD_KEY			= "currentAreaObj";

	/**
	 * Key under which the name of the last trusted {@link Area Area} is stored
	 * in the blackboard.
	 */
	public static final String		CURRENT_AREA_BLACKBOARD_KEY							= "currentArea";

	/**
	 * Key under which the current {@link Area Area} is stored in the blackboard
	 * if its zone is {@link #ZONE_EAST} or {@link #ZONE_WEST}.
	 */
	public static final String		CURRENT_ZONE_BLACKBOARD_KEY							= "currentZone";

	/**
	 * Reason code for an area entry notification.
	 */
	public static final String		REASON_AREA_ENTRY_NOTIFICATION						= "entry";

	/**
	 * Reason code for an area exit notification.
	 */
	public static final String		REASON_AREA_EXIT_NOTIFICATION							= "exit";

	/**
	 * Zone WEST.
	 */
	public static final String		ZONE_WEST													= "WEST";

	/**
	 * Zone EAST.
	 */
	public static final String		ZONE_EAST													= "EAST";

	/**
	 * Delay in milliseconds before the GPS reset timer task runs.
	 */
	private static final long			DEFAULT_GPS_RESET_TIMEOUT							= 900000L; // 15 minutes

	/**
	 *	Configuration key naming the blackboard item that stores the trusted state of the current position 
	 */
	public static final String		TRUSTED_BLACKBOARD_ITEM_KEY						= "infoman.geo.trustedItem";
	
	/**
	 * Quality notification reason for a bad HDOP.
	 * 
	 * @see #REASON_QUALITY_HDOP_OK_NOTIFICATION
	 */
	protected static final String	REASON_QUALITY_HDOP_BAD_NOTIFICATION			= "HDOP-";

	/**
	 * Quality notification reason for a good HDOP.
	 * 
	 * @see #REASON_QUALITY_HDOP_BAD_NOTIFICATION
	 */
	protected static final String	REASON_QUALITY_HDOP_OK_NOTIFICATION				= "HDOP+";

	/**
	 * Quality notification reason in case enough satellites are caught.
	 * 
	 * @see #REASON_QUALITY_SATELLITES_LOST_NOTIFICATION
	 */
	protected static final String	REASON_QUALITY_SATELLITES_CAUGHT_NOTIFICATION	= "SATS+";

	/**
	 * Quality notification reason in case satellites are lost.
	 * 
	 * @see #REASON_QUALITY_SATELLITES_CAUGHT_NOTIFICATION
	 */
	protected static final String	REASON_QUALITY_SATELLITES_LOST_NOTIFICATION		= "SATS-";

	/**
	 * Infoman configuration parameter key that maps speed triggers to
	 * blackboard entries. The pattern for this property is a key with numerical
	 * suffix beginning with 0 for the first speed trigger of the GPS receiver.
	 * The value of this property is the string for the blackboard
	 * key where the trigger state is to be set. If the string starts with an '!'
	 * character, the semantic of the boolean value set in the blackboard is
	 * negated, e.g. the property entry
	 * <code>infoman.geo.speedTrigger.2=IGNITION_ON</code> means that whenever
	 * speed trigger #2 is raising edge, the boolean TRUE value is set for key
	 * <code>IGNITION_ON</code> in the infoman blackboard. If the configuration
	 * property is <code>infoman.geo.speedTrigger.2=!IGNITION_ON</code>, the
	 * boolean TRUE value is set for key <code>IGNITION_ON</code> in the infoman
	 * blackboard whenever the speed is below the speed limit of that
	 * trigger. On speed events, this mapping is maintained appropriately.
	 */
	private static final String	SPEED_TRIGGER_MAPPING_CONFIGURATION_KEY	= "infoman.geo.speedTrigger.";

	private final Timer				timer																			= new Timer();
	
	private GPSReceiver				gpsReceiver;
	
	private GPSResetTimerTask gpsResetTimerTask;

	/**
	 * @see #TRUSTED_BLACKBOARD_ITEM_KEY
	 */
	private String							trustedBlackBoardItem;
	
	private boolean							disconnectBeforeGPSReset;
	
	private boolean							gpsWlanWorkAround													=false;
	
	private boolean							gpsWorkaroundAfterInvalid;
	
	private boolean							gpsWorkaroundAfterNoRecords;
	
	private int									gpsTimeOutErrorCounter;

	private int									maxGPSTimeOutErrorsBeforeGpsWlanWorkAround;

	/**
	 * key: Integer index of the speed trigger in the GPSReceiver, value: the blackboard item and whether its boolean semantic is negated
	 * 
	 * @see #SPEED_TRIGGER_MAPPING_CONFIGURATION_KEY
	 */
	private Map<Integer, SpeedTriggerMapping> speedTriggerMapping = new HashMap<Integer, SpeedTriggerMapping>();

	private StopRuleTimerTask	stopRuleTimerTask;
	
	/**
	 * Stop criteria: all trigger which are less or equal the stopRuleSpeedTriggerIndex must be deactivated
	 */
	private int											stopRuleSpeedTriggerIndex	= DEFAULT_STOPRULE_SPEED_TRIGGER_INDEX;
	
	/**
	 * Delay in milliseconds of the GPS reset timer.
	 */
	private long										gpsResetTimeout						= DEFAULT_GPS_RESET_TIMEOUT;
	private long										stopRuleDelay							= DEFAULT_STOPRULE_DELAY;
	
	/**
	 * Instances are created only through configureGPS.
	 */
	private GPSAdapter()
	{
		super();
	}
	
	public static void configureGPS(Properties infomanProperties) throws Exception {

		log.debug("configureGPS()");
		
		// The old receiver is unregistered and closed first, so a reconfiguration never leaves two
		// receivers feeding the blackboard.
		stopOldGPSReceiver();

		GPSAdapter gpsAdapter = new GPSAdapter();
		
		String networkDev = infomanProperties.getProperty("network.dev", "none");
		// Only a "ppp" network device makes the reset task disconnect first.
		gpsAdapter.disconnectBeforeGPSReset = networkDev.equals("ppp");
		
		gpsAdapter.trustedBlackBoardItem = infomanProperties.getProperty(TRUSTED_BLACKBOARD_ITEM_KEY);
		
		// A blank item name counts as unset, so no trusted flag is written.
		if(gpsAdapter.trustedBlackBoardItem!=null && gpsAdapter.trustedBlackBoardItem.trim().equals(""))
			gpsAdapter.trustedBlackBoardItem = null;

		// The wlan workaround requires network.dev "wlan" (case-insensitive) and the key to be
		// present. Zero, negative or non-numeric values leave it disabled.
		if( "wlan".equalsIgnoreCase(infomanProperties.getProperty("network.dev", "none") )
				&& infomanProperties.containsKey("infoman.geo.maxGPSTimeOutErrorsBeforeGpsWlanWorkAround")){
			// value must be an integer > 0 
			try {
				gpsAdapter.maxGPSTimeOutErrorsBeforeGpsWlanWorkAround= Integer.parseInt( 
						infomanProperties.getProperty("infoman.geo.maxGPSTimeOutErrorsBeforeGpsWlanWorkAround").trim());
				
				if(gpsAdapter.maxGPSTimeOutErrorsBeforeGpsWlanWorkAround>0){
					gpsAdapter.gpsWlanWorkAround=true;
					if (log.isTraceEnabled() ) log.trace("configureGPS() GpsWlanWorkAround enabled");
				}
				
			}
			catch(NumberFormatException ex)
			{
				log.error("configureGPS() infoman.geo.maxGPSTimeOutErrorsBeforeGpsWlanWorkAround is not a number: gpsWlanWorkAround disabled", ex);
			}
		}

		String value;
		value = infomanProperties.getProperty("infoman.geo.gps.reset.afterInvalid", Boolean.FALSE.toString());
		gpsAdapter.gpsWorkaroundAfterInvalid = ConfigParserUtil.parseBoolean(value);

		value = infomanProperties.getProperty("infoman.geo.gps.reset.afterNoRecords", Boolean.FALSE.toString());
		gpsAdapter.gpsWorkaroundAfterNoRecords = ConfigParserUtil.parseBoolean(value);
		
		try
		{
			gpsAdapter.stopRuleDelay = Long.parseLong(infomanProperties.getProperty("infoman.geo.stopRuleDelay",
					Long.toString(DEFAULT_STOPRULE_DELAY))); // milli seconds

		}
		catch(NumberFormatException ex)
		{
			log.error("configureGPS() infoman.geo.stopRuleDelay is not a number", ex);
			gpsAdapter.stopRuleDelay = DEFAULT_STOPRULE_DELAY;
		}

		try
		{
			gpsAdapter.stopRuleSpeedTriggerIndex = Integer.parseInt(infomanProperties.getProperty(
					"infoman.geo.stopRuleSpeedTriggerIndex", Integer.toString(DEFAULT_STOPRULE_SPEED_TRIGGER_INDEX) ).trim());
		}
		catch(NumberFormatException ex)
		{
			log.error("configureGPS() infoman.geo.stopRuleSpeedTriggerIndex is not a number", ex);
			gpsAdapter.stopRuleSpeedTriggerIndex = DEFAULT_STOPRULE_SPEED_TRIGGER_INDEX;
		}

		GPSService gpsService=(GPSService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
		GPSReceiver gpsReceiver=gpsService.createGPSReceiver();
		
		//create GPS Receiver, and add application GPS Position Listener that handles the events from the reader
		gpsReceiver.addGPSPositionListener(gpsAdapter);
		gpsAdapter.setGPSReceiver(gpsReceiver);
		
		//get stored baudrate to save auto baud search time
		if(Main.blackboard.contains("gps.Baudrate")) {
			infomanProperties.put("gps.Baudrate", Main.blackboard.get("gps.Baudrate"));
		}
		
		// If configuring fails, the module is enabled over the gprs channel and configuring is
		// retried once. A second failure is only logged, and the receiver is still registered
		// below.
		try
		{
			gpsService.configure(gpsReceiver, infomanProperties);
		}
		catch(IOException ex)
		{
			try
			{
				gpsAdapter.enableGPSmodule();
			}
			catch(Exception e1)
			{
				log.error("configure() enable GPS Receiver Module runs into:", e1);
			}

			try
			{
				gpsService.configure(gpsReceiver, infomanProperties);
			}
			catch(IOException e)
			{
				log.error("configureGPS runs into: ",e);
			}
		}

		//remember successful autobaudrate to save time during next startup
		if( GPSReceiver.isAutobaudSuccessful() ) {
			Main.blackboard.put("gps.Baudrate",String.valueOf( gpsReceiver.getRS232speed() ));
		}
		// This runs after the receiver is configured because the mapping is sized by the
		// receiver's current speed triggers. Keys with an index beyond that count are ignored.
		configureSpeedTriggerMapping(gpsAdapter, infomanProperties);

		// These entries are what stopOldGPSReceiver looks up on the next configureGPS call.
		Main.blackboard.put(RECEIVER_BLACKBOARD_KEY, gpsReceiver);
		Main.blackboard.put(LISTENER_BLACKBOARD_KEY, gpsAdapter);

		if (log.isDebugEnabled()) {
			log.debug("configureGPS() end");
		}

	}

	/**
	 * Maps the GPS position events of the receiver to the current position in the blackboard.
	 */
	public void gpsPositionEvent(GPSPositionEvent evt)
	{
		if (log.isDebugEnabled()) {
			log.debug("gpsPositionEvent() "+evt);
		}

		String reason = null;
		
		/*
		 * map the GPS position events of Receiver interface to current position
		 */
		switch(evt.getType())
		{
			case 99:
			{
				log.error("gpsPositionEvent() "+evt, evt.getThrowable());
				if (evt.getThrowable() instanceof GPSGeofencingException) {
					String[] params = new String[] { "GPSGeofencingError", evt.getThrowable().getMessage() };
					Properties debugEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, params);
					if(debugEvent != null)
					{
						Main.eventQueue.add(debugEvent);
					}
					// Geofencing errors stop here: they don't enable the module, touch the timeout
					// counter or send the reader error message.
					return;
				}
				boolean sendDebugScanManMessageEvent = true;
				if(evt.getThrowable() instanceof GPSTimeoutException){
					CurrentPosition oldCurrentPosition = (CurrentPosition)Main.blackboard.get(CURRENT_POS_BLACKBOARD_ITEM);
					CurrentPosition newCurrentPosition = null;
					if ( oldCurrentPosition != null ){
						// There was at least one valid record since last error
						if ( !oldCurrentPosition.getReason().equals(REASON_ERROR) ){
							// Set a new current position only if the reason is not the error reason yet
							newCurrentPosition = new CurrentPosition(oldCurrentPosition.getGeoEvent(), false, REASON_ERROR);					
							if ( gpsWorkaroundAfterNoRecords )
								startGPSResetTimer();
							else 
								log.trace("reset workaround disabled");
						}
						else {
							sendDebugScanManMessageEvent = false;
						}
					}
					else{
						// No valid record since last start
						newCurrentPosition = new CurrentPosition(evt, false, REASON_ERROR);					
						if ( gpsWorkaroundAfterNoRecords )
							startGPSResetTimer();
						else {
							log.trace("reset workaround disabled");
						}
					}
					// This increment comes after startGPSResetTimer, which zeroes the counter, so
					// the first timeout after a fresh start counts as 1. Repeated timeouts that
					// don't restart the timer keep counting up.
					gpsTimeOutErrorCounter++;
					if(newCurrentPosition != null){
						Main.blackboard.put(CURRENT_POS_BLACKBOARD_ITEM, newCurrentPosition);
					}
					else {
						log.trace("no new reason");
					}
				}
				if(sendDebugScanManMessageEvent){
					String[] params = new String[] { "GPSReaderError", evt.getThrowable().getMessage(), evt.getThrowable().getClass().getName() };
					Properties debugEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, params);
					Main.eventQueue.add(debugEvent);
				}				
				enableGPSmodule();
				// The counter counts timeouts since the reset timer was last stopped, and the wlan
				// workaround fires on every N-th one. With a maximum of 3, the GSM module is reset
				// at counts 3, 6, 9 and so on. The flag is only true when the maximum is above
				// zero, so the short-circuit keeps the modulo from dividing by zero.
				if ( gpsWlanWorkAround && gpsTimeOutErrorCounter>0 && ( (gpsTimeOutErrorCounter%maxGPSTimeOutErrorsBeforeGpsWlanWorkAround)==0 ) ){
					resetGSMModule();
				}
				return;
			}
			case 4:
				reason = REASON_DISTANCE_TRIGGER;
				cancelStopRule();
				break;
			case 1:
				reason = REASON_VALID_NOTIFICATION;
				cancelStopRule();
				break;
			case 10:
				reason = TIME_TRIGGER;
				cancelStopRule();
				break;
			case 3:
			{
				// Speed trigger events don't write the current position directly. Only the
				// stop-rule task stores one, after the delay.
				handleSpeedTriggerEvent(evt);
				stopGPSResetTimer();
				return;
			}
			case 7:
				reason = REASON_QUALITY_HDOP_BAD_NOTIFICATION;
				cancelStopRule();
				break;
			case 8:
				reason = REASON_QUALITY_HDOP_OK_NOTIFICATION;
				cancelStopRule();
				break;
			case 5:
				reason = REASON_QUALITY_SATELLITES_LOST_NOTIFICATION;
				cancelStopRule();
				break;
			case 6:
				reason = REASON_QUALITY_SATELLITES_CAUGHT_NOTIFICATION;
				cancelStopRule();
				break;
			case 9:
			{
				handleAreaChange(evt);
				return;
			}
			// Event types not listed are ignored.
			default:
				return;
		} // switch
		
		boolean trusted = false;
		if(evt.getNMEARecord("RMC")==null){
			fetchRecord(evt,"RMC");
		}
		// If the RMC record could not be fetched, the cast gives null, the NullPointerException is
		// caught and trusted stays false.
		try {
			trusted = ((RMC)evt.getNMEARecord("RMC")).isTrusted();
		}
		catch (NullPointerException ex) {
			log.error("runs during fetch missing RMC record into", ex);
		}
		
		/*
		 * Update speed trigger mapping in blackboard if required
		 */
		switch(evt.getType())
		{
			// Lost satellites or a bad HDOP make the position untrusted whatever the RMC says, and
			// they clear every mapped speed trigger item.
			case 5:
			case 7:
				trusted = false;
				resetSpeedTriggerMapping(evt);
				break;
		}
		// A trusted fix stops the reset timer and zeroes the timeout counter. An untrusted one
		// restarts the timer only when afterInvalid is configured.
		if ( trusted ){
			stopGPSResetTimer();
		}
		else if ( gpsWorkaroundAfterInvalid ){
			startGPSResetTimer();
		}
		else {
			log.trace("reset workaround disabled");
		}
		
		// GGA is fetched before the CurrentPosition is built from this event.
		if(evt.getNMEARecord("GGA") == null)
			fetchRecord(evt, "GGA");
		
		if(trustedBlackBoardItem!=null){
			Boolean trustedObj = trusted ? Boolean.TRUE:Boolean.FALSE;
			Main.blackboard.put(trustedBlackBoardItem, trustedObj);
		}

		CurrentPosition newCurrentPosition = new CurrentPosition(evt, trusted, reason);
		Main.blackboard.put(CURRENT_POS_BLACKBOARD_ITEM, newCurrentPosition);
	}

	/**
	 * @see #disconnectBeforeGPSReset
	 * @return
	 */
	public boolean isDisconnectBeforeGPSReset()
	{
		return disconnectBeforeGPSReset;
	}

	/**
	 * @see #disconnectBeforeGPSReset
	 * @param disconnectBeforeGPSReset
	 */
	public void setDisconnectBeforeGPSReset(boolean disconnectBeforeGPSReset)
	{
		this.disconnectBeforeGPSReset = disconnectBeforeGPSReset;
	}

	/**
	 * Cancels the stop rule timer task.
	 */
	protected void cancelStopRule()
	{
		// The field is nulled so that repeated cancels do nothing.
		if(stopRuleTimerTask != null)
		{
			stopRuleTimerTask.cancel();
			stopRuleTimerTask = null;
		}
	}

	/**
	 * Check if the GPS is working.
	 * 
	 * @return (boolean) true : gps is working. ; false: gps is not working.
	 */
	protected boolean checkGps() {
		try {
			// Reading an RMC record serves as the probe. Success also stops the reset timer and
			// zeroes the timeout counter.
			gpsReceiver.getRecord("RMC");
			stopGPSResetTimer();
			if ( log.isTraceEnabled() ) log.trace("checkGps() gps is working");
			return true;
		}
		catch(Exception ex) {
			log.error("checkGps() gps is not working, runs into:", ex);
			return false;
		}
	}
	
	/**
	 * Configures the infoman application objects to manage the blackboard mapping of speed triggers
	 * @param app
	 * @param arg
	 * 
	 * @see #SPEED_TRIGGER_MAPPING_CONFIGURATION_KEY
	 */
	protected static void configureSpeedTriggerMapping(GPSAdapter app, Properties arg)
	{
		app.speedTriggerMapping.clear();

		float speedTriggers[] = app.gpsReceiver.getSpeedTriggers();

		for(int i = 0; i < speedTriggers.length; i++)
		{
			String triggerMappingStr = arg.getProperty(SPEED_TRIGGER_MAPPING_CONFIGURATION_KEY + i);
			// Triggers with a missing or empty property get no mapping and are never written to
			// the blackboard.
			if(triggerMappingStr == null || triggerMappingStr.equals(""))
			{
				continue;
			}
			SpeedTriggerMapping attrib = new SpeedTriggerMapping();
			// "!IGNITION_ON" maps to item IGNITION_ON with negated semantics. Only one leading '!'
			// is stripped.
			attrib.negated = triggerMappingStr.startsWith("!");
			if(attrib.negated)
			{
				triggerMappingStr = triggerMappingStr.substring(1);
			}
			attrib.item = triggerMappingStr;
			
			app.speedTriggerMapping.put(new Integer(i), attrib);
		}
	}

	protected void enableGPSmodule() {
		CommunicationChannel channel=InfomanMain.getCommunicationManager().getChannel("gprs");
		if(channel==null){
			log.error("cannot enable GPS module");
			return;
		}
		try{
			// The channel workaround runs only while the gprs channel is disconnected. Without a
			// gprs channel, nothing is done.
			if(!channel.isConnected()){
				channel.resetWorkaround();
			}
		}catch(IOException ex){
			log.error("cannot enabled GSM/GPS module", ex);
		}
	}

	/**
	 * Fetches an NMEA record and adds it to the GPS position event. Exceptions
	 * that occur during fetching are logged into errorlog.
	 * 
	 * @param evt
	 * @param nmeaRecord
	 */
	protected void fetchRecord(GPSPositionEvent evt, String nmeaRecord)
	{
		if (log.isDebugEnabled()) {
			log.debug("fetchRecord() "+nmeaRecord);
		}

		try
		{
			// On failure, the event simply lacks the record. Callers must handle it missing.
			evt.addNMEARecord(gpsReceiver.getRecord(nmeaRecord));
			if (log.isDebugEnabled()) {
				log.debug("fetchRecord() done: "+evt);
			}
		}
		catch(Exception ex)
		{
			log.error("fetchRecord() runs for "+nmeaRecord+" into", ex);
		}
	}
	
	protected void handleSpeedTriggerEvent(GPSPositionEvent evt)
	{
		/*
		 * Manage Stop rule
		 */
		if(evt.isTriggerSpeedRaisingEdge() && evt.getTriggerSpeedIndex() >= stopRuleSpeedTriggerIndex)
		{
			/*
			 * If a raising edge is fired, the timer for the stop trigger has to be canceled
			 */
			cancelStopRule();
		}
		else if(evt.getTriggerSpeedIndex() == stopRuleSpeedTriggerIndex)
		{
			/*
			 * This branch is required to reconfigure the timer task to store the new
			 * (recent) position
			 */
			cancelStopRule();
			// A TimerTask cannot be scheduled twice, so every countdown needs a fresh instance.
			// This task runs on the adapter's own timer, not Main.timer. Any valid, distance, time
			// or quality event in the meantime cancels it. With the defaults (index 0, 10000 ms),
			// the position is stored with reason "s0" ten seconds after trigger 0 falls.
			stopRuleTimerTask = new StopRuleTimerTask(this);
			stopRuleTimerTask.event = evt;
			timer.schedule(stopRuleTimerTask, stopRuleDelay);
		}

		// update system (blackboard) status according to the current trigger state  
		updateSpeedTriggerMapping(evt);
	}

	protected void resetGSMModule() {
		log.warn("resetGSMModule() started, all GPS Module NMEA configuration will be lost!");
		// The GSM module reset is requested by reporting a GPSException as a communication
		// problem.
		InfomanMain.getCommunicationManager().getSender().reportCommunicationProblem(new GPSException());
	}

	/**
	 * @see #gpsReceiver
	 * @param gpsReceiver
	 */
	protected void setGPSReceiver(GPSReceiver gpsReceiver)
	{
		this.gpsReceiver = gpsReceiver;
	}	
	
	protected void startGPSResetTimer() {
		// Each start cancels the pending task and zeroes the timeout counter, so the reset runs
		// gpsResetTimeout after the latest call, not the first.
		stopGPSResetTimer();
		if ( log.isTraceEnabled())
			log.trace("startGPSResetTimer()");

		Boolean debug = (Boolean)Main.blackboard.get("debug");
		// No reset is scheduled while the blackboard flag "debug" is TRUE.
		if(debug == null || !debug.booleanValue()) {
			try {
				gpsResetTimerTask = new GPSResetTimerTask();
				gpsResetTimerTask.setDisconnectBeforeGPSReset( disconnectBeforeGPSReset );
				Main.timer.schedule(gpsResetTimerTask, gpsResetTimeout );
			}
			catch(Exception ex) {
				// schedule throws if the shared timer was cancelled. The task is then dropped and
				// a debug message is queued instead.
				log.error("runs during create reset timer task into",ex);
				String[] params = new String[] { "GPSResetTimerErr" };
				Properties debugEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, params);
				Main.eventQueue.add(debugEvent);
				gpsResetTimerTask = null;
			}
		}
	}
	
	protected void stopGPSResetTimer() {
		if ( log.isTraceEnabled() ) log.trace("stopGPSResetTimer()");
		if ( gpsResetTimerTask != null ) {
			gpsResetTimerTask.cancel();
			gpsResetTimerTask=null;
		}
		// The counter is zeroed even when no task was pending, so a working GPS read also restarts
		// the wlan workaround count.
		gpsTimeOutErrorCounter=0;
	}

	/**
	 * Stops the old GPS receiver system.
	 */
	protected static void stopOldGPSReceiver()
	{
		log.debug("stopOldGPSReceiver()");

		GPSReceiver oldReceiver = (GPSReceiver) Main.blackboard.remove(RECEIVER_BLACKBOARD_KEY);

		if(oldReceiver != null)
		{
			GPSAdapter oldListener = (GPSAdapter) Main.blackboard.remove(LISTENER_BLACKBOARD_KEY);
			if(oldListener != null)
			{
				// remove infoman listener from old receiver
				oldReceiver.removeGPSPositionListener(oldListener);
			}

			try
			{
				// shutdown old receiver thread if possible
				oldReceiver.close();
			}
			catch(IOException ex){
			    log.error("stopOldGPSReceiver() runs into", ex);
			}
		}
		log.debug("stopOldGPSReceiver() end");
	}

	/**
	 * Sets all speed trigger mappings in the blackboard to false.
	 * 
	 * @param evt
	 */
	protected void resetSpeedTriggerMapping(GPSPositionEvent evt)
	{
		float speedTriggers[] = gpsReceiver.getSpeedTriggers();

		for(int i = 0; i < speedTriggers.length; i++)
		{
			Integer key = new Integer(i);

			if(speedTriggerMapping.containsKey(key))
			{
				// Negation is ignored here, so negated items are set to FALSE too.
				SpeedTriggerMapping attrib = speedTriggerMapping.get(new Integer(i));		
				Main.blackboard.put(attrib.item, Boolean.FALSE);
			}
		}
	}

	/**
	 * Updates the blackboard entry for the boolean state of the speed trigger as configured in
	 * the properties file.
	 * 
	 * @param evt the current position event that fired the trigger
	 * @see #speedTriggerMapping
	 */
	protected void updateSpeedTriggerMapping(GPSPositionEvent evt)
	{
		float speedTriggers[] = gpsReceiver.getSpeedTriggers();

		for(int i = 0; i < speedTriggers.length; i++)
		{
			Integer key = new Integer(i);

			if(speedTriggerMapping.containsKey(key))
			{
				SpeedTriggerMapping attrib = speedTriggerMapping.get(new Integer(i));
			
				if(i == evt.getTriggerSpeedIndex())
				{
					/*
					 * We got the trigger event, which updates the state of exactly this speed trigger.
					 * Taking the semantic of the trigger into account.
					 */
					if(evt.isTriggerSpeedRaisingEdge() && !attrib.negated || !evt.isTriggerSpeedRaisingEdge() && attrib.negated)
					{
						Main.blackboard.put(attrib.item, Boolean.TRUE);
					}
					else
					{
						Main.blackboard.put(attrib.item, Boolean.FALSE);
					}
				}
				else
				{
					/*
					 * We do not have an explicit trigger state now. Lets use the
					 * speed of the RMC record instead.
					 */
					RMC rmcRecord = (RMC) evt.getNMEARecord("RMC");
					// Triggers other than the firing one take their state from the RMC speed. Only
					// a speed strictly above the threshold counts as above, so speed 5.0 against
					// threshold 5.0 gives FALSE, or TRUE when negated.
					if(rmcRecord.getSpeed() > speedTriggers[i])
					{
						if(attrib.negated)
						{
							Main.blackboard.put(attrib.item, Boolean.FALSE);
						}
						else
						{
							Main.blackboard.put(attrib.item, Boolean.TRUE);
						}
					}
					else
					{
						if(attrib.negated)
						{
							Main.blackboard.put(attrib.item, Boolean.TRUE);
						}
						else
						{
							Main.blackboard.put(attrib.item, Boolean.FALSE);
						}
					}
				}
			} // foreach trigger
		}
	}

	/**
	 * handle area change
	 * Checks is trusted verified current position before store as current area in the blackboard
	 * Sets also the current zone if related area is a zone.
	 * 
	 * @param evt Area change event  
	 */
	private void handleAreaChange(GPSPositionEvent evt)
	{
		boolean trusted = false;

		// Only GGA is fetched here. Trust comes from an RMC record already on the event, so an
		// event without one is treated as untrusted.
		if(evt.getNMEARecord("GGA") == null)
			fetchRecord(evt, "GGA");
		
		try {
			trusted = ((RMC)evt.getNMEARecord("RMC")).isTrusted();
		}
		catch (NullPointerException ex) {
			log.error("handleAreaChange() runs during fetch missing RMC record into", ex);
		}

		if(trustedBlackBoardItem!=null){
			Boolean trustedObj = trusted ? Boolean.TRUE:Boolean.FALSE;
			Main.blackboard.put(trustedBlackBoardItem, trustedObj);
		}
		
		try {
			Area area = evt.getArea();

			// Untrusted area changes update only the trusted item. The area, zone and current
			// position keep their earlier values.
			if(trusted)
			{
				Main.blackboard.put(CURRENT_AREA_OBJ_BLACKBOARD_KEY, area);
				Main.blackboard.put(CURRENT_AREA_BLACKBOARD_KEY, area.getAreaName());

				
				CurrentPosition newCurrentPosition = new CurrentPosition(evt, trusted, TYPE_AREA_CHANGE);
				Main.blackboard.put(CURRENT_POS_BLACKBOARD_ITEM, newCurrentPosition);
			
				// entry in case of a zone
				if ( area.getZone().getZoneName()!=null &&
						(area.getZone().getZoneName().equalsIgnoreCase(ZONE_EAST) || area.getZone().getZoneName().equalsIgnoreCase(ZONE_WEST)) )
				{
					// This key stores the Area object itself, not its name.
					Main.blackboard.put(CURRENT_ZONE_BLACKBOARD_KEY, area);
				}
			}
		}
		catch (Exception ex) {
			log.error("handleAreaChangeEvent runs into", ex);
		}
	}


	/**
	 * Timer task for the stop rule that stores the position of the speed trigger
	 * event as current position in the blackboard.
	 */
	static class StopRuleTimerTask extends TimerTask
	{
		private final GPSAdapter gpsAdapter;
		private GPSPositionEvent	event;

		/**
		 * @param gpsAdapter
		 */
		StopRuleTimerTask(GPSAdapter gpsAdapter)
		{
			this.gpsAdapter=gpsAdapter;
		}

		/**
		 * Exceptions are caught here because an uncaught one would end the timer thread and
		 * silently drop all later stop rules.
		 */
		public void run()
		{		
			try
			{
				if(event.getNMEARecord("GGA") == null)
					gpsAdapter.fetchRecord(event, "GGA");
				
				RMC rmcRecord = (RMC)event.getNMEARecord("RMC");
				boolean trusted = false;
				if(rmcRecord!=null){
					trusted = rmcRecord.isTrusted();
				}
				String reason = REASON_SPEED_TRIGGER + event.getTriggerSpeedIndex();
	
				CurrentPosition newCurrentPosition = new CurrentPosition(event, trusted, reason);
				Main.blackboard.put(CURRENT_POS_BLACKBOARD_ITEM, newCurrentPosition);				
			}
			catch(Exception ex){
				log.error("runs into", ex);
			}
		}
	} // StopRuleTimerTask
}
