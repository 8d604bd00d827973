package de.seldelia.infoman.impl.io;

import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.event.EventSender;
import de.seldelia.infoman.event.EventSenderListener;
import de.seldelia.infoman.handler.ACLUpdateUtil;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.GeoFencingHandler;
import de.seldelia.infoman.handler.GeoFencingUpdateUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.comm.DatavolumeMeasurementTask;
import de.seldelia.infoman.impl.update.InfomanUpdateUtil;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerSender;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.RangedProperty;
import de.seldelia.util.config.ThresholdProperty;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** implementation of the EventSender interface.
 * 
 * 
 */
public class EventSenderImpl implements EventSender {

	static final Log log = LogFactory.getLog(EventSenderImpl.class);

	/**
	 * Blackboard key of the failure reason. It is removed at the first success after a failed
	 * send.
	 */
	private static final String LAST_FAILED_REASON_KEY = "EventLastSendSuccessfulReason"; 
	
	/** default maximum time in millis to keep a connection is 3h */
	private static final int MAX_VPN_CONNECT_DURATION = 3 * 60 * 60 * 1000;

	/** in case no RetryIntervals, default retry interval is 30 seconds */
	private static final long DEFAULT_RETRY_INTERVAL = 30 * 1000; 
	
	/** in case no transmissionTimeout property, default for the event send timeout is 20 sec */
	protected static final long DEFAULT_TRANSMISSION_TIMEOUT = 20 * 1000; 
	
	/** communicationManager */
	private CommunicationManagerSender communicationManager;

	/** event sender listener */
	private EventSenderListener eventSenderListener;

	/** InfomanIO instance */
	private InfomanIO infomanIO;

	/** system properties */
	private Properties properties;

	/** configured transmission timeout */
	private RangedProperty transmissionTimeout;

	/** event transmission duration item */
	private String eventTransmissionDurationItem;

	/** retry intervals, selected by the unsuccessful counter */
	private ThresholdProperty retryIntervals;

	/** old reason for communication problems */
	private Throwable oldReason;

	/**
	 * Pending timed VPN disconnect. Each connect replaces it, so only the latest timer runs.
	 */
	TimerTask stopVPNtask;

	VPNConnectionHandler vpnConnectionHandler;

	/** accept ACL update from server */ 
	private boolean acceptACLUpdates;

	/** accept Geoficing Area updates from server */ 
	private boolean acceptGeofUpdates;

	/** communication Error report ? */
	private boolean communicationErrorReport;

	/** 
	 * Set when a communication problem ScanMan event has been sent,
	 * so that a "communication problem end event" can be created 
	 * during a later successfull communication 
	 */ 
	private boolean communicationProblemsReported;

	/**
	 * Fixed at construction. When false, send() gives every event code 0 without using the
	 * network.
	 */
	private final boolean eventsEnabled;

	/** immediate retry: the retry interval is zero while set */
	private volatile boolean immediateRetry;

	/** include debug info in the communication problem end event */
	private boolean includedDebugInfo;

	/** report eacg Diffrent Communication Error ? */
	private boolean reportEachDiffrentCommunicationError;

	/** separated Debug Info ? */
	private boolean separatedDebugInfo;

	/** communication Error Report threshold */
	private int communicationErrorReportThreshold;

	/** Counter for unsuccessfull sends */
	private int unsuccessfulCounter;
	
	/** beginn timestamp millis for the current communication problem if any, else 0 */
	private long communicationProblemBeginTimestamp;

	/**
	 * C'tor for EventSenderImpl
	 * @param properties {@link Properties}
	 * @throws Exception 
	 */
	public EventSenderImpl(Properties properties) throws Exception {
		log.trace("EventSenderImpl()");
		if (properties == null) {
			throw new IllegalArgumentException("parameter properties cannot be null");
		}

		eventsEnabled = isConfigEventsEnabled(properties);

		communicationManager = InfomanMain.getCommunicationManager().getSender();
		this.properties = properties;
		infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

		// Traffic measurement is on unless "trafficquota" is false. The created task is not
		// referenced afterwards.
		if (ConfigParserUtil.parseBoolean(this.properties.getProperty("trafficquota", "true"))) {
			// trafficquota enabled
			new DatavolumeMeasurementTask(InfomanMain.getCommunicationManager(), properties);
		} else {
			log.trace("DatavolumeMeasurementTaks not started");
		}

		eventTransmissionDurationItem = properties.getProperty("network.event.transmissionDuration");

		// init vpn
		try {
			// After a failed VPN setup the handler stays null, and server requests for a VPN are
			// only logged.
			vpnConnectionHandler = new VPNConnectionHandler ();
			vpnConnectionHandler.init ( properties );
		} catch ( Exception ex ) {
			vpnConnectionHandler = null;
			log.error( "runs during init vpn into", ex );
		}

		setReportEachDiffrentCommunicationError ( ConfigParserUtil.parseBoolean ( this.properties.getProperty( "network.event.reportEachError") ) );

		try {
			// On a parse error the threshold stays 0, so reporting may start at the first failure.
			setCommunicationErrorReportThreshold ( Integer.parseInt( this.properties.getProperty( "network.event.reportErrorThreshold", "0").trim()));
		}
		catch ( NumberFormatException ex ) {
			log.error ( "runs during parse network.event.reportErrorThreshold into" , ex );
		}

		setCommunicationErrorReport ( ConfigParserUtil.parseBoolean ( this.properties.getProperty( "network.event.reportError", "true" ).trim() ) );
		
		includedDebugInfo = ConfigParserUtil.parseBoolean ( this.properties.getProperty( "network.event.reportError.includedDebugInfo") );
	
		separatedDebugInfo = ConfigParserUtil.parseBoolean ( this.properties.getProperty( "network.event.reportError.separatedDebugInfo") );

		try {
			// Retry intervals and transmission timeouts are picked by the number of failed sends.
			// An unparsable value falls back to the default constant.
			retryIntervals = new ThresholdProperty(this.properties,
					"network.event.retryInterval", Long.class);
		} catch (NumberFormatException ex) {
			log.error("runs during configure retryInterval into", ex);
			retryIntervals = new ThresholdProperty(
					"network.event.retryInterval", new Long(
							DEFAULT_RETRY_INTERVAL));
		}
		try {
			transmissionTimeout = new ThresholdProperty(this.properties,
					"network.event.transmissionTimeout", Long.class);
		} catch (NumberFormatException ex) {
			log.error("runs during configure transmissionTimeout into", ex);
			transmissionTimeout = new ThresholdProperty(
					"network.event.transmissionTimeout",
					new Long(DEFAULT_TRANSMISSION_TIMEOUT));
		}


		setAcceptACLUpdates ( ConfigParserUtil.parseBoolean( this.properties.getProperty( "auth.acl.acceptUpdates", Boolean.TRUE.toString() ) ) );
		setAcceptGeofUpdates ( ConfigParserUtil.parseBoolean( this.properties.getProperty( "gps.geofencing.acceptUpdates", Boolean.TRUE.toString() ) ) );

		log.trace("EventSenderImpl() - created");
	}

	public int getCommunicationErrorReportThreshold () 
	{
		return communicationErrorReportThreshold;
	}

	public EventSenderListener getEventSenderListener () 
	{
		return eventSenderListener;
	}	

	/** getter for retry interval based on the unsuccessful counter 
	 * @see #unsuccessfulCounter */
	public long getSendRetryInterval() {
		if (immediateRetry) {
			// immediate retry is active
			return 0;
		} else {
			return ((Long) retryIntervals.getProperty(unsuccessfulCounter)).longValue();
		}
	}

	public int getUnsuccessfulCounter() 
	{
		return unsuccessfulCounter;
	}

	public boolean isAcceptACLUpdates () 
	{
		return acceptACLUpdates;
	}

	public boolean isAcceptGeofUpdates ()
	{
		return acceptGeofUpdates;
	}

	public boolean isCommunicationErrorReport ()
	{
		return communicationErrorReport;
	}

	public boolean isReportEachDiffrentCommunicationError () {
		return reportEachDiffrentCommunicationError;
	}	

	/**
	 * Send a list of events and returns return codes.
	 * @param events {@link List}
	 * @return {@link int[]}
	 */
	public synchronized int[] send(List events) {
		if (log.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer("try to send:\n");
			Iterator it = events.iterator();
			for (int i = 0; it.hasNext(); i++) {
				buffer.append(i).append(": ").append(it.next()).append('\n');
			}
			log.debug(buffer.toString());
		}

		// send events without network connection 
		if ( !eventsEnabled ) 
		{
			// Every event gets code 0, the same code a successful send gives.
			log.debug( "network disabled" );

			infomanIO.getLEDControl().setLED( 1, false );

			int[] result = new int [ events.size() ]; 

			Arrays.fill( result, 0 );

			return result;
		}

		// store last send try timestamp
		Main.blackboard.put ( "EventLastSendTry", new Date() );

		EventSenderRunner runner = new EventSenderRunner();
		runner.setEvents(events);

		long timeOut = ((Long) transmissionTimeout.getProperty(unsuccessfulCounter)).longValue();
		if (log.isTraceEnabled()) {
			log.trace("transmissionTimeout: "+timeOut+" unsuccessfulCounter: "+unsuccessfulCounter);
		}

		try {
			infomanIO.getLEDControl().setLED(1, true);

			// run in the current thread
			runner.run();

			// run() executes in this thread. A runner that has not finished counts as a timeout.
			if (runner.isFinished()) {
				if (runner.isSuccesful()) {
					// events has been send successfull
					byte[][] responses = runner.getResponses();
					Main.blackboard.put("LastSentEventReturnCodes", 
							parseAllResponsesToString(responses));
					int[] result = parseResponses(responses);

					// Code 1 for the first event means the reply was missing or its first response
					// was not an event response. The whole batch then takes the failure path, and
					// every event gets code 1.
					if ( result!=null && result.length > 0 && result[ 0 ] == 1 )
					{
						throw new Exception( "event rejected by server" );
					}

					// report a communication problem end event after earlier failures
					{
						// The end event is queued only if the failure series was reported as a
						// problem event. The stored reason is removed after any recovery.
						Boolean lastSuccessfull = (Boolean) Main.blackboard.get("EventLastSendSuccessful");
						if ( lastSuccessfull!=null && lastSuccessfull.equals( Boolean.FALSE ) ) {
							if (communicationProblemsReported) {
								sendCommuncationProblemEndMessage ();
								communicationProblemsReported = false;
							}
							Main.blackboard.remove(LAST_FAILED_REASON_KEY);
						}
					}
					// Must follow sendCommuncationProblemEndMessage, which reads the failure
					// counter and the problem start time that are cleared here.
					clearLastCommunicationError();

					infomanIO.getLEDControl().setLED(1, false);

					// communication successful, info about send events
					communicationManager.reportCommunicationSuccesful(events.size());

					if (log.isDebugEnabled()) {
						log.debug("successful send, duration: " + runner.getDuration() + " ms");
					}
					// store the transmission duration
					if (eventTransmissionDurationItem != null) {
						Main.blackboard.put(eventTransmissionDurationItem, new Long(runner.getDuration()));
					}
					// An immediate retry set by notifyAboutChangedRouting ends at the first
					// success.
					immediateRetry = false;

					return result;
				} else {
					throw runner.getException();
				}
			} else {
				throw new IOException("timeout during event sending");
			}

		} catch (Throwable ex) {
			log.error ( "runs during send event into" , ex );

			Main.blackboard.put("EventLastSendSuccessful", Boolean.FALSE);

			infomanIO.getLEDControl().setLEDBlink(1);

			// Only the first failure of a series sets the start time. It stays until a success
			// clears it.
			if ( communicationProblemBeginTimestamp==0 ) 
			{
				communicationProblemBeginTimestamp = System.currentTimeMillis();	
			}

			communicationManager.reportCommunicationProblem( ex );

			// This increments unsuccessfulCounter, so the next retry interval and timeout are
			// looked up with the higher count.
			sendCommunicationErrorDebugMessage ( ex );

			Main.blackboard.put("LastCommunicationErrorMessage", ex.getMessage());

			int[] result = new int[events.size()];

			// On any failure every event of the batch gets code 1.
			Arrays.fill(result, 1);

			return result;
		}
	}

	/** @see #acceptACLUpdates */
	public void setAcceptACLUpdates ( boolean accecptACLUpdates ) {
		this.acceptACLUpdates = accecptACLUpdates;
	}	

	/** @see #acceptGeofUpdates */
	public void setAcceptGeofUpdates ( boolean acceptGeofUpdates ) {
		this.acceptGeofUpdates = acceptGeofUpdates;
	}	

	public void setCommunicationErrorReport ( boolean enabled )
	{
		communicationErrorReport = enabled;
	}

	public void setCommunicationErrorReportThreshold ( int threshold ) 
	{
		communicationErrorReportThreshold = threshold;
	}

	/** sets the event sender listener */
	public void setEventSenderListener ( EventSenderListener eventSenderListener )
	{
		this.eventSenderListener = eventSenderListener;
	}	

	public void setReportEachDiffrentCommunicationError ( boolean enable ) 
	{
		reportEachDiffrentCommunicationError = enable;
	}	

	public void successfulTransmission () 
	{
		// do nothing here	
	}

	/** @return true if network events are configured to be enabled */
	protected static boolean isConfigEventsEnabled(Properties properties) {
		// events also need a configured network device
		return ConfigParserUtil.parseBoolean(properties.getProperty("network.event"))
		&& !properties.getProperty("network.dev", "none").equals("none");
	}


	/** reset last communication error related stuff */
	protected void clearLastCommunicationError()
	{
		oldReason = null;
		communicationProblemBeginTimestamp = 0;
		unsuccessfulCounter = 0;
		Main.blackboard.put("EventLastSendSuccessful", Boolean.TRUE);
		Main.blackboard.put("EventLastSendSuccessfulTime", new Date());
	}

	/** establish a vpn connection */
	protected void establishVPNconnection() {
		// Each connect reschedules the disconnect: the old timer is cancelled and a new one fires
		// after io.vpn.disconnectAfter ms (default 3 h = 10,800,000 ms). A failing connect skips
		// this and leaves any earlier timer in place.
		try {
			vpnConnectionHandler.connect();
			if ( stopVPNtask != null )
			{
				stopVPNtask.cancel();
			}
			stopVPNtask = new TimerTask() {
				public void run() {
					try {
						vpnConnectionHandler.disconnect();
						stopVPNtask = null;
					} catch (IOException ex) {
						log.error("runs during timed VPN disconnect into", ex);
					}
				}
			};
			long maxConnectDuration = Long.parseLong ( properties.getProperty( "io.vpn.disconnectAfter", Integer.toString( MAX_VPN_CONNECT_DURATION ) ) );
			Main.timer.schedule(stopVPNtask, maxConnectDuration);
		} catch ( final Exception ex ) {
			log.error( "parseResponse() runs during start VPN connection into" , ex );
		}
	}

	/**
	 * Parses all responses and return a String only for logging / error reporting
	 * @param responses to parse
	 * @return Stringbuffer with all responses
	 */
	protected String parseAllResponsesToString(byte[][] responses) {
		// The bracketed part shows each response as text from its second byte on.
		if (responses == null) {
			return "responses are null";
		}
		if (responses.length == 0) {
			return "responses length is zero";
		}

		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < responses.length; i++) {
			if (responses[i].length > 0) {
				buffer.append("EventIndex:").append(i).append(
				" response: ").append(
						ByteUtils.toString(responses[i])).append(
						"\t[").append(
								new String (
										responses[i], 1, responses[i].length-1 ) 
				).append(
				"] ");

			} else {
				buffer.append("EventIndex:").append(i).append(
				" response: empty");

			}
		}
		return buffer.toString();
	}

	/**
	 * Parses the server responses regarding the return codes for each event.
	 * @param responses Array of byte for each Event.
	 * @return return codes {@link Integer} events
	 */
	protected int[] parseResponses(byte[][] responses) {

		// A missing reply becomes a single code 1, which send() treats as a rejection.
		if ( responses==null || responses.length==0 ) 
		{
			// error in event list
			return new int[] { 1 }; 
		}

		// insert errors for all events
		int[] eventReturnCodes = new int[responses.length];
		// Codes start at 1, so responses left unprocessed when decoding stops keep the failure
		// code.
		java.util.Arrays.fill(eventReturnCodes, 1);

		for ( int i=0; i<responses.length; i++ ) 
		{
			if (log.isTraceEnabled()) {
				if (responses[i].length > 0) {
					log.trace(i + ": "+ByteUtils.toString(
									responses[i]) + "\t["+new String(
											responses[i], 1, responses[i].length-1)+"]");

				} else {
					log.trace(i + ": <empty>");
				}
			}
			
			final ResponseDecoder decoder = new ResponseDecoder();
			decoder.decode(responses[i]);

			// Processing stops at the first non-event response. Later responses keep code 1 and
			// their actions are not applied.
			if ( !decoder.isEventResponse() ) 
			{
				log.error("eventResponse: false");
				return eventReturnCodes;
			} 

			eventReturnCodes[i] = 0; // parsed successful

			// The VPN connect runs on the shared timer, not inside this synchronized send.
			if (decoder.isVPN()) {
				if (vpnConnectionHandler != null) {

					log.debug("parseResponse() VPN triggerd by server");
					final TimerTask task = new EstablishVPNConnectionTask(this);
					Main.timer.schedule(task, 0);
				} else {
					log.error("parseResponse() VPN triggerd but no vpnConnectionHandler found");
				}
			}
			if ( decoder.isReset () ) 
			{
				log.warn ( "reset triggered by server disabled due to INF-1366" );
			}
			if ( decoder.isUserACLChanged () )
			{
				log.debug("parseResponse() ACL changed");
				final AuthenticationHandler authenticationHandler =  (AuthenticationHandler) Main.blackboard.get ( "authenticationHandler" );
				// msg stays null when the update succeeds or is refused by configuration, so only
				// a failure queues a message event.
				String[] msg = null; // message reported to the server on error
				try {
					// get ACL entries from response and update them in the authenticationHandler
					if ( isAcceptACLUpdates() ) {
						ACLUpdateUtil.updateACL(authenticationHandler, decoder);
					} else {
						log.warn("ACL Update received, but not accepted, disabled by infoman configuration");
					}

				} catch (final Throwable ex) {
					log.error ( "runs during handle ACLUpdate into", ex );
					msg = new String [ 3 ];
					msg[0] = "ACL";
					msg[1] = "error";
					msg[2] = ex.getMessage();
				} 
				if (msg != null) {
					final Properties event =  WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msg);
					Main.eventQueue.add(event);
				}
			}


			EventPayload sclPayload = decoder.getPayload("SCL");
			if (sclPayload != null) {
				SCLController sclController = (SCLController) Main.blackboard.get("sclController");
				try {
					// A missing sclController on the blackboard throws here and is reported like
					// any other failure.
					sclController.handlePayload(sclPayload);
				} catch (Exception ex) {
					log.error ("parseResponses() sclController.handlePayload", ex);
					
					final String[] msg = new String [ 3 ];
					msg[0] = "SCL";
					msg[1] = ex.getClass().getName();
					msg[2] = ex.getMessage();
					final Properties event =  WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msg);
					Main.eventQueue.add(event);
				}
			}
			
			if (decoder.isGeoAreasChanged()) {
				log.debug("parseResponse() GeoFencing Areas changed");
				final GeoFencingHandler geoFencingHandler =  (GeoFencingHandler) Main.blackboard.get("geofencingHandler");
				if ( geoFencingHandler != null ) { 
					if ( isAcceptGeofUpdates() ) {  
						try {
							GeoFencingUpdateUtil.updateGeoFencingAreas (geoFencingHandler, decoder);
						} catch (Throwable ex) {
							log.error("runs during handle GeofAreasUpdate into", ex);
						}
					} 
					else {
						log.warn("GeofAreas Update received, but not accepted, disabled by infoman configuration");
					}	
				} else {
					log.warn("GeofAreas Changed response received but no geofencing Handler configured");
				}
			}



			if (decoder.getPayload("InfomanSetup") != null) {
				try {
					InfomanUpdateUtil.handlePayload(decoder.getPayload("InfomanSetup"));
				} catch (Throwable ex) {
					log.error("runs during handle InfomanSetup Payload into", ex);
				}
			}

			// Data sync errors are reported and do not change the event's return code.
			try {
				DataSyncUtil.handleResponse(decoder);
			} catch (Exception e) {
				InfomanMain.reportError("datasync", e);
			}
		}

		return eventReturnCodes;
	}

	/** add a communication problem end event to the event queue */
	protected void sendCommuncationProblemEndMessage()
	{
		// Must run before clearLastCommunicationError, which zeroes the start time and counter
		// read here. Example: a problem that began 1000 ms ago gives "duration:1000".
		long duration = System.currentTimeMillis () - communicationProblemBeginTimestamp;

		int eventSize = Main.eventQueue.size (); // current event queue size
		
		int retryCounter = getUnsuccessfulCounter (); // ask for number of retries

		String[] debugInfoMsg = new String [ 3 ];
		debugInfoMsg[0] = "duration:" + duration;
		debugInfoMsg[1] = "eventQSize:" + eventSize;
		debugInfoMsg[2] = "retry:" + retryCounter;

		String[] msg = null;
		
		// Without includedDebugInfo the end event carries no text. separatedDebugInfo queues the
		// same figures as an extra event.
		if ( includedDebugInfo ) 
		{
			msg = debugInfoMsg;
		} 


		final Properties event =  WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(8, msg);
		Main.eventQueue.add(event);

		if ( separatedDebugInfo ) {
			final Properties debugInfoEvent =  WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
			Main.eventQueue.add(debugInfoEvent);
		}
	}

	/** create a debug communication problem message and add it to the blackboard event queue */
	protected void sendCommunicationErrorDebugMessage ( Throwable ex ) {


		// Without reportEachError, one problem event is queued per failure series, when the
		// counter reaches the threshold; with threshold 3 that is the third consecutive failure.
		// With reportEachError, any failure whose class or message differs from the previous one
		// is also reported, even below the threshold. A null message never counts as the same.
		boolean protocol = false;

		unsuccessfulCounter += 1;

		// report "communicationProblems" event only in 2 cases:
		//   * "reportError" activated AND "errorTreshold" reached
		//   * "reportError" activated AND "reportEachError" activated AND new "error" found
		if ( isCommunicationErrorReport() && !communicationProblemsReported && unsuccessfulCounter >= getCommunicationErrorReportThreshold () )
		{
			protocol = true;
		} 
		else if ( isCommunicationErrorReport() && isReportEachDiffrentCommunicationError()  )
		{
			protocol = true;

			if ( oldReason != null && ex.getClass().getName().equals( oldReason.getClass().getName() ) && ex.getMessage()!=null && oldReason.getMessage()!=null && ex.getMessage().equals( oldReason.getMessage() ) ) 
			{
				log.trace("sendCommunicationErrorDebugMessage() no new reason");
				protocol = false;
			}

		}	

		if ( protocol ) 
		{
			final Properties event =  WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(9, new String [] { ex.getClass().getName(), ex.getMessage() } );
			Main.eventQueue.add(event);
			communicationProblemsReported = true;
		} 

		// The next comparison uses this failure even when it was not reported.
		oldReason = ex;

	}

	/**
	 * Notify about changed routing table: the retry interval is zero until the next
	 * successful transmission, and the listener is asked to retransmit now.
	 * @see EventSender#notifyAboutChangedRouting()
	 */
	public void notifyAboutChangedRouting() {
		log.trace("notifyAboutChangedRouting()");
		// This method is not synchronized, so it does not wait for a running send(). Only a
		// successful send clears the flag.
		immediateRetry = true;
		if (eventSenderListener != null) {
			eventSenderListener.eventSenderRetransmitAgain();
		}
		log.trace("notifyAboutChangedRouting() - done");
	}

	/** Timertask for vpn connection establishment */
	static class EstablishVPNConnectionTask extends TimerTask {
		/** event sender instance */
		private final EventSenderImpl eventSender;

		/**
		 * C'tor for EstablishVPNConnectionTask
		 * @param eventSender
		 */
		EstablishVPNConnectionTask(EventSenderImpl eventSender) {
			this.eventSender = eventSender;
		}
		/**
		 * Execution
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			// Runs on the timer thread. establishVPNconnection logs its own errors.
			try {
				eventSender.establishVPNconnection();
			} catch (final Exception ex) {
				log.error("runs into", ex);			
			}
		}
	}

}
