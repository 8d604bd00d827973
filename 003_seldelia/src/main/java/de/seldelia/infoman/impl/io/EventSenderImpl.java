/*
 * Sends a batch of events to the server on a separate thread with a time limit, and returns one
 * code per event: 0 for accepted and 1 for failed. The constructor reads the Properties once to
 * decide whether sending is enabled, the timeouts, the retry intervals and how failures are
 * reported. Each failure updates the shared blackboard, LED 1, the communication manager and a
 * count of consecutive failures, and that count picks the next timeout and retry interval. Past a
 * threshold a problem report event is queued, and the first success after a report queues an
 * end-of-problem event. Each decoded server response can schedule a VPN connection on the shared
 * timer, apply ACL or geofencing updates, or pass SCL and setup payloads to their handlers.
 */
package de.seldelia.infoman.impl.io;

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
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.comm.DatavolumeMeasurementTask;
import de.seldelia.infoman.impl.update.InfomanUpdateUtil;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerSender;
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

public class EventSenderImpl implements EventSender
{
    static final Log log = LogFactory.getLog(EventSenderImpl.class);

    /**
     * Key String used to identify the reason why last event sending failed.
     */
    private static final String LAST_FAILED_REASON_KEY = "EventLastSendSuccessfulReason";

    /**
     * 3 * 3600 * 1000 = 10,800,000 ms, which is three hours. It is the default for
     * io.vpn.disconnectAfter, the delay before the VPN stop task scheduled in
     * establishVPNconnection runs.
     */
    private static final int MAX_VPN_CONNECT_DURATION = 3*3600*1000;

    /**
     * 30,000 ms. It is used only when network.event.retryInterval cannot be parsed, and then as
     * the single value for every failure count.
     */
    private static final long DEFAULT_RETRY_INTERVAL = 30*1000;
    /**
     * 20,000 ms, the fallback wait for one transmission when network.event.transmissionTimeout
     * cannot be parsed. send passes this value to runner.wait, so it bounds how long the caller is
     * blocked.
     */
    protected static final long DEFAULT_TRANSMISSION_TIMEOUT = 20*1000;

    /**
     * CommunicationManager used to report communication latus also detected
     * during message sending.
     */
    private CommunicationManagerSender communicationManager;

    /**
     * Only stored and returned by its accessors here; send does not notify it.
     */
    private EventSenderListener eventSenderListener;

    private InfomanIO infomanIO;

    private Properties properties;
    
    /**
     * Timeout values for eventtransmission durations.
     */
    private RangedProperty transmissionTimeout;

    /**
     * Name of the blackboard key under which send stores the duration in milliseconds of each
     * successful transmission. If the property is absent the value is null and nothing is stored.
     */
    private String eventTransmissionDurationItem;

    /**
     * The retry interbvals used to trigger next retrys, depending on
     * unsuccessfulCounter.
     */
    private ThresholdProperty retryIntervals;

    /**
     * The Throwable of the most recent failed send, or null after a success.
     * sendCommunicationErrorDebugMessage compares a new failure against it to decide whether the
     * reason has changed.
     */
    private Throwable oldReason;

    /**
     * Holds the VPN stop task scheduled last, so a new connection can cancel it before scheduling
     * its replacement.
     */
    TimerTask stopVPNtask;

    /**
     * Null when construction or init failed. parseResponses checks for null before scheduling a
     * VPN connection.
     */
    VPNConnectionHandler vpnConnectionHandler;

    private boolean acceptACLUpdates;

    private boolean acceptGeofUpdates;

    /**
     * Indicates wether communication error should be reported to server or not.
     */
    private boolean communicationErrorReport;
    
    /**
     * Indicates wether communication error was already reported to server or
     * not.
     * 
     */
    private boolean communicationProblemsReported;

    /**
     * Transient flag. Indicates a repeated transmission should be done immediately.
     */
    private volatile boolean immediateRetry;

    /**
     * Indicates the infoman debug data should be appended to network problem scanman messages.
     */
    private boolean includedDebugInfo;

    /**
     * Indicates that each different reason for a communication error should be reported 
     * by a separate scanman message.
     */
    private boolean reportEachDiffrentCommunicationError;

    /**
     * Indicates the infoman debug data should be sent in a separate scanman message.
     */
    private boolean separatedDebugInfo;

    /**
     * Indicates the number of transmission failures after which a message should be generated.
     */
    private int communicationErrorReportThreshold;
    
    /**
     * Count the number of unsuccessful transmissions.
     */
    private int unsuccessfulCounter;

    /**
     * Time in milliseconds at which the current run of failures began, with 0 meaning no failure
     * is pending. It is set only on the first failure of a run, so later failures keep the
     * original start for the duration reported in sendCommuncationProblemEndMessage.
     */
    private long communicationProblemBeginTimestamp;

    /**
     * Fixed at construction, so changing the properties afterwards does not turn sending on or
     * off.
     */
    private final boolean eventsEnabled;
    
    /**
     * Both conditions must hold: network.event must parse as true, and network.dev must be present
     * and not "none". A missing network.dev falls back to "none" and so disables events.
     */
    protected static boolean isConfigEventsEnabled(Properties properties) {
        return ConfigParserUtil.parseBoolean(properties.getProperty("network.event"))
        && !properties.getProperty("network.dev","none").equals("none");
    }
    
    public EventSenderImpl(Properties properties)
    throws Exception
    {
        log.trace("EventSenderImpl()");
        // Rejected at once, because every later step reads from properties.
        if ( properties == null ) throw new IllegalArgumentException("parameter properties cannot be null");
        this.eventsEnabled = isConfigEventsEnabled(properties);
        // Fetched once here. Every success and failure in send is reported to this sender.
        this.communicationManager = InfomanMain.getCommunicationManager().getSender();
        this.properties = properties;
        this.infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
        // trafficquota defaults to true, so the measurement task is created unless it is
        // explicitly disabled. The created object is not kept in a field.
        if ( ConfigParserUtil.parseBoolean(this.properties.getProperty("trafficquota","true")) ) {
            new DatavolumeMeasurementTask(InfomanMain.getCommunicationManager(),properties);
        } else {
            log.trace("DatavolumeMeasurementTaks not started");
        }
        eventTransmissionDurationItem = properties.getProperty("network.event.transmissionDuration");

        // A VPN setup failure is logged and does not stop construction. The handler is left null,
        // and VPN requests from the server are then only logged.
        try {
            this.vpnConnectionHandler = new VPNConnectionHandler();
            this.vpnConnectionHandler.init(properties);
        } catch (Exception ex) {
            this.vpnConnectionHandler = null;
            log.error("runs during init vpn into", ex);
        }
        
        this.setReportEachDiffrentCommunicationError(
                ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportEachError")));

        // Defaults to "0" and is trimmed before parsing. If parsing fails the setter is skipped
        // and the field keeps its initial 0. A threshold of 0 means the first failure, which
        // raises the counter to 1, already meets it.
        try {
            this.setCommunicationErrorReportThreshold(
                    Integer.parseInt(
                            this.properties.getProperty("network.event.reportErrorThreshold","0").trim()));
        }
        catch (NumberFormatException ex) {
            log.error("runs during parse network.event.reportErrorThreshold into", ex);
        }
        // Error reporting defaults to true, unlike the two debug-info flags below, which are off
        // when their properties are absent.
        this.setCommunicationErrorReport(
                ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError","true").trim()));

        this.includedDebugInfo = 
            ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError.includedDebugInfo"));

        this.separatedDebugInfo =
            ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError.separatedDebugInfo"));

        // The retry intervals are looked up by unsuccessfulCounter. If parsing fails, a single
        // 30-second value replaces the configured list.
        try {
            this.retryIntervals = 
                new ThresholdProperty(this.properties, "network.event.retryInterval", Long.class);
        }
        catch ( NumberFormatException ex) {
            log.error("runs during configure retryInterval into", ex);
            /*
             * In case of configuration issue, configure a default retry interval
             */
            this.retryIntervals = 
                new ThresholdProperty("network.event.retryInterval", new Long(DEFAULT_RETRY_INTERVAL));
        }//catch

        // A ThresholdProperty is assigned to the RangedProperty field, so it is a subtype of it.
        // send casts its result to Long, which the Long.class argument and the Long fallback both
        // provide.
        try {
            this.transmissionTimeout = 
                new ThresholdProperty(
                        this.properties, "network.event.transmissionTimeout", Long.class);
        }
        catch ( NumberFormatException ex) {
            log.error("runs during configure transmissionTimeout into", ex);
            /*
             * In case of configuration issue, configure a default timeout value
             */
            this.transmissionTimeout = 
                new ThresholdProperty("network.event.transmissionTimeout", new Long(DEFAULT_TRANSMISSION_TIMEOUT));
        }//catch

        // Both kinds of server-pushed updates are accepted by default. Setting either property to
        // false makes parseResponses log and drop that kind of update.
        setAcceptACLUpdates(ConfigParserUtil.parseBoolean(this.properties.getProperty("auth.acl.acceptUpdates",Boolean.TRUE.toString())));
        
        setAcceptGeofUpdates(ConfigParserUtil.parseBoolean(this.properties.getProperty("gps.geofencing.acceptUpdates",Boolean.TRUE.toString())));
        log.trace("EventSenderImpl() - created");
    }

    public int getCommunicationErrorReportThreshold() {
        return this.communicationErrorReportThreshold;
    }

    public EventSenderListener getEventSenderListener() {
        return this.eventSenderListener;
    }

    /**
     * An immediate retry returns 0 regardless of the failure count. Otherwise the interval is
     * looked up by unsuccessfulCounter, which clearLastCommunicationError resets to 0 and each
     * failed send raises by one, so the interval can change as failures go on.
     */
    public long getSendRetryInterval() {
        if ( this.immediateRetry ) return 0;
        /*
         * Based on unsuccessfulCounter choose interval between retrys from
         * retryIntervals property.
         */
        Long interval = (Long) this.retryIntervals.getProperty(this.unsuccessfulCounter);
        return interval.longValue();
    }

    public int getUnsuccessfulCounter() {
        return this.unsuccessfulCounter;
    }

    public boolean isAcceptACLUpdates() {
        return this.acceptACLUpdates;
    }

    public boolean isAcceptGeofUpdates()
    {
        return this.acceptGeofUpdates;
    }

    public boolean isCommunicationErrorReport() {
        return this.communicationErrorReport;
    }
    
    public boolean isReportEachDiffrentCommunicationError() {
        return this.reportEachDiffrentCommunicationError;
    }

    /**
     * Synchronized, so only one batch is in flight per sender, and unsuccessfulCounter, oldReason
     * and the report flags are changed by one call at a time. The returned array has one entry per
     * event on every path except the successful one, whose length comes from the number of
     * responses.
     */
    public synchronized int[] send(List events) {
        if (log.isTraceEnabled()) {
            StringBuffer buf = new StringBuffer("try to send:\n");
            Iterator it = events.iterator();
            for (int i=0; it.hasNext(); i++) {
                buf.append(i);
                buf.append(": ");
                buf.append(it.next());
                buf.append('\n');
            }
            log.trace(buf.toString());
        }
        // With events disabled nothing is transmitted, yet every event gets 0 and the error state
        // is cleared. The caller therefore treats the batch as delivered and no failures pile up.
        if ( !this.eventsEnabled ) {
            log.debug("network disabled");
            try {
                this.infomanIO.setLED(1, false);
            } catch (IOException ex) {
                log.error("send() runs into", ex);
            }
            int result[] = new int[events.size()];
            Arrays.fill(result, 0);
            this.clearLastCommunicationError();
            return result;
        }
        //Now run the sending itself in an separate thread and wait with the
        //given timeout.
        Main.blackboard.put("EventLastSendTry", new Date());
        // A new runner and thread are created for each call, so an earlier run that timed out
        // cannot affect this one.
        EventSenderRunner runner = new EventSenderRunner();
        //Pass the events to be the EventSenderRunner.
        runner.setEvents(events);
        //Compute the appropriate timeout.
        long timeout =
            ((Long) this.transmissionTimeout.getProperty(this.unsuccessfulCounter)).longValue();
        // The timeout is chosen from the same failure count as the retry interval, so a different
        // timeout can apply after repeated failures.
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("transmissionTimeout: ").append(timeout).append(" unsuccessfulCounter: ").append(this.unsuccessfulCounter).toString());
        }
        /*
         * All the communication should be done inside the EventSenderRunner
         */
        Thread eventRunnerThread = new Thread(DefaultThreadGroup.getSharedInstance(), runner);
        try {
            this.infomanIO.setLED(1, true);
            // The thread is started while this thread holds the runner's monitor. A notify issued
            // under that monitor therefore cannot happen before wait has released it and begun
            // waiting.
            synchronized (runner) {
                eventRunnerThread.start();
                // wait can return when the timeout expires, on notify or spuriously, so the
                // outcome is decided by isFinished and not by how wait returned.
                runner.wait(timeout);
            }
            //Did the communication run into timeout?
            if ( runner.isFinished() ) {
                //Was the communication succesful?
                if ( runner.isSuccesful() ) {
                    //Parse response
                    byte[][] responses = runner.getResponses();
                    int[] eventReturnCodes = this.parseResponses(responses);
                    // A first code of 1 means the first response was not an event response, or
                    // that there was no response at all. The batch then counts as failed, and
                    // every event gets 1 in the catch block.
                    if ( eventReturnCodes != null && eventReturnCodes.length > 0 && eventReturnCodes[0] == 1 ) {
                        throw new Exception("event rejected by server");
                    }
                    Boolean eventLastSendSuccessful = (Boolean)Main.blackboard.get("EventLastSendSuccessful");
                    if ( eventLastSendSuccessful != null
                         && eventLastSendSuccessful.equals(Boolean.FALSE) ) {
                        // The end message is queued before clearLastCommunicationError, so its
                        // duration and retry count still describe the failure period that is
                        // ending. The reported flag is reset only here, so the next run of
                        // failures can be reported again.
                        if ( this.communicationProblemsReported ) {
                            this.sendCommuncationProblemEndMessage();
                            this.communicationProblemsReported = false;
                        }
                        Main.blackboard.remove(LAST_FAILED_REASON_KEY);
                    }
                    this.clearLastCommunicationError();
                    this.infomanIO.setLED(1, false);
                    //Now tell the communicationManager the outcome
                    this.communicationManager.reportCommunicationSuccesful();
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuffer().append("successful send, duration: ").append(runner.getDuration()).append(" ms").toString());
                    }
                    if (this.eventTransmissionDurationItem != null) {
                        Main.blackboard.put(this.eventTransmissionDurationItem, new Long(runner.getDuration()));
                    }
                    //Reset
                    this.immediateRetry = false;
                    return eventReturnCodes;
                }//if
                else {
                    //Rethrow exception
                    throw runner.getException();
                }
            }//if
            else {
                throw new IOException("timeout during event sending");
            }//else
        } catch (Throwable ex) {
            // Every Throwable ends up here, including a server rejection, a timeout and an
            // exception from the runner. The batch always gets 1 for every event.
            log.error("runs during send event into", ex);
            Main.blackboard.put("EventLastSendSuccessful",Boolean.FALSE);
            this.setLEDBlink(1);
            // Only the first failure of a run sets the start time. For example, failures at 1000
            // and 31000 keep 1000 until a success resets it to 0.
            if ( 0 == this.communicationProblemBeginTimestamp ) {
                this.communicationProblemBeginTimestamp = System.currentTimeMillis();
            }
            //mark a communication error for reporting
            this.communicationManager.reportCommunicationProblem(ex);
            // This call raises unsuccessfulCounter, so the next send and getSendRetryInterval use
            // the next higher failure count.
            this.sendCommunicationErrorDebugMessage(ex);
            int result[] = new int[events.size()];
            Arrays.fill(result, 1);
            return result;
        }//catch
    }

    public void setAcceptACLUpdates(boolean b) {
        this.acceptACLUpdates = b;
    }

    public void setAcceptGeofUpdates(boolean b)
    {
        this.acceptGeofUpdates = b;
    }

    public void setCommunicationErrorReport(boolean b) {
        this.communicationErrorReport = b;
    }

    public void setCommunicationErrorReportThreshold(int n) {
        this.communicationErrorReportThreshold = n;
    }

    public void setEventSenderListener(EventSenderListener listener) {
        this.eventSenderListener = listener;
    }
    
    public void setReportEachDiffrentCommunicationError(boolean reportEachDiffrentCommunicationError) {
        this.reportEachDiffrentCommunicationError = reportEachDiffrentCommunicationError;
    }

    public void successfulTransmission() {
    }

    /**
     * Called on every success and when sending is disabled. communicationProblemsReported is left
     * as it is, so a reported problem still gets its end message on the next successful send.
     */
    protected void clearLastCommunicationError() {
        this.oldReason = null;
        this.communicationProblemBeginTimestamp = 0L;
        this.unsuccessfulCounter = 0;  //reset counter, used to access retryInterval
        Main.blackboard.put("EventLastSendSuccessful", Boolean.TRUE);
        Main.blackboard.put("EventLastSendSuccessfulTime", new Date());
    }

    /**
     * Runs on the shared timer thread, not inside send. Any earlier stop task is cancelled so that
     * only the newest one is scheduled to run after io.vpn.disconnectAfter, which defaults to
     * three hours. A non-numeric delay throws after connect has already run, and the exception is
     * caught and logged with no stop task scheduled.
     */
    protected void establishVPNconnection() {
        try {
            vpnConnectionHandler.connect();
            if ( stopVPNtask != null ) stopVPNtask.cancel();
            stopVPNtask = new EventSenderImplClosure(this);
            long delay = Long.parseLong(properties.getProperty("io.vpn.disconnectAfter", Integer.toString(MAX_VPN_CONNECT_DURATION)));
            Main.timer.schedule(stopVPNtask, delay);
        }
        catch (Exception ex) {
            log.error("parseResponse() runs during start VPN connection into", ex);
        }
    }
    
    /**
     * Returns {1} for a null or empty response array. Otherwise each index starts at 1 and becomes
     * 0 once its response decodes as an event response. Decoding stops at the first response that
     * is not an event response, so with three responses where the second is invalid the result is
     * {0, 1, 1}.
     */
    protected int[] parseResponses(byte[][] responses)
    {
        if ( responses == null || responses.length == 0 ) {
            return new int[] { 1 };
        }
        int eventResultCode[] = new int[responses.length];
        Arrays.fill(eventResultCode, 1);
        for ( int i=0; i<responses.length; i++ ) {
            //Log out the servers response for debugging purpose
            if (log.isTraceEnabled()) {
                //Log all responses, even empty responses (length 0)
                if ( responses[i].length > 0 ) {
                    // The bracketed text is the response without its first byte, which is why only
                    // non-empty responses take this branch.
                    log.trace(new StringBuffer().append(i).append(": ").append(ByteUtils.toString(responses[i])).append("\t[").append(new String(responses[i], 1, responses[i].length-1)).append("]").toString());
                } else {
                    //Log empty responses in another manner
                    log.trace(new StringBuffer().append(i).append(": <empty>").toString());
                }
            }
            // A new decoder is used for each response, so flags from one response cannot carry
            // over to the next.
            ResponseDecoder decoder = new ResponseDecoder();
            decoder.decode(responses[i]);
            if ( !decoder.isEventResponse() ) {
                log.error("eventResponse: false");
                return eventResultCode;
            }//if
            //as we received a valid response, that's okay
            eventResultCode[i] = 0;
            
            if ( decoder.isVPN() ) {
                if ( this.vpnConnectionHandler != null ) {
                    log.debug("parseResponse() VPN triggerd by server");
                    // Scheduled with delay 0 on the timer rather than called directly. The VPN
                    // connect then runs on the timer thread and is not counted in this send's time
                    // limit.
                    TimerTask code = new EstablishVPNConnectionTask(this);
                    Main.timer.schedule(code, 0L);
                }
                else {
                    log.error("parseResponse() VPN triggerd but no vpnConnectionHandler found");
                }
            }//if
            
            // A server reset request is only logged, and the response is still counted as
            // accepted.
            if (decoder.isReset()) {
                /*
                 * Reset triggered by server is disabled.
                 */
                log.warn("reset triggered by server disabled due to INF-1366");
            }//if 
            
            // A failure while applying the ACL queues an error event with code 5 carrying "ACL",
            // "error" and the message. An update refused by configuration is only logged, and no
            // event is queued.
            if ( decoder.isUserACLChanged() ) {
                log.debug("parseResponse() ACL changed");
                AuthenticationHandler authenticationHandler = (AuthenticationHandler)Main.blackboard.get("authenticationHandler");
                String[] msg = null;
                try {
                    if ( this.isAcceptACLUpdates() ) {
                        ACLUpdateUtil.updateACL(authenticationHandler, decoder);
                    } else {
                        log.warn("ACL Update received, but not accepted, disabled by infoman configuration");
                    }
                } catch (Throwable ex) {
                    log.error("runs during handle ACLUpdate into", ex);
                    msg = new String[] { "ACL", "error", ex.getMessage() };
                }
                if ( msg != null ) {
                    // The event is added to the event queue, so it goes out in a later send, not
                    // in this one.
                    Properties e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msg);
                    Main.eventQueue.add(e);
                }
            }//if
            
            // Any Exception thrown while handling the SCL payload is logged and queued as a code 5
            // event naming "SCL" and the exception class, and the response still counts as
            // accepted.
            EventPayload payload = decoder.getPayload("SCL");
            if ( payload != null ) {
                SCLController sclController = (SCLController)Main.blackboard.get("sclController");
                try {
                    sclController.handlePayload(payload);
                } catch (Exception ex) {
                    log.error("parseResponses() sclController.handlePayload", ex);
                    String[] msg = new String[] { "SCL", ex.getClass().getName(), ex.getMessage() };
                    Properties e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msg);
                    Main.eventQueue.add(e);
                }
            }//if
            
            // Geofencing updates need a handler on the blackboard and the accept flag. Errors
            // during the update are only logged, and unlike ACL errors no event is queued for
            // them.
            if (decoder.isGeoAreasChanged())
            {
                log.debug("parseResponse() GeoFencing Areas changed");
                GeoFencingHandler geoFencingHandler = (GeoFencingHandler)Main.blackboard.get("geofencingHandler");
                
                if (geoFencingHandler != null)
                {
                    if (this.isAcceptGeofUpdates())
                    {
                        try
                        {
                            GeoFencingUpdateUtil.updateGeoFencingAreas(geoFencingHandler, decoder);
                        }
                        catch (Throwable t)
                        {
                            log.error("runs during handle GeofAreasUpdate into", t);
                        }                        
                    }
                    else
                    {
                        log.warn("GeofAreas Update received, but not accepted, disabled by infoman configuration");
                    }
                }
                else
                {
                    log.warn("GeofAreas Changed response received but no geofencing Handler configured");
                }
            }

            // Setup payload errors are only logged, so a faulty payload does not change this
            // response's code.
            if (decoder.getPayload("InfomanSetup") != null)
            {
            	try
            	{
            		InfomanUpdateUtil.handlePayload(decoder.getPayload("InfomanSetup"));
            	}
            	catch (Throwable t)
            	{
            		log.error("runs during handle InfomanSetup Payload into", t);
            	}
            }
        }//for
        return eventResultCode;        
    }

    /**
     * If there exists a pending and possible reported communication problem a
     * communication end message should be send.
     */
    protected void sendCommuncationProblemEndMessage() {
        // Computed before clearLastCommunicationError resets the start time. For example, a start
        // of 1000 and a current time of 61000 give "duration:60000".
        long duration = System.currentTimeMillis() - this.communicationProblemBeginTimestamp;
        int eventQSize = Main.eventQueue.size();
        int retry = this.getUnsuccessfulCounter();
        String[] debugInfoMsg = new String[] {
                new StringBuffer().append("duration:").append(duration).toString(),
                new StringBuffer().append("eventQSize:").append(eventQSize).toString(),
                new StringBuffer().append("retry:").append(retry).toString()
        };
        // The code 8 event carries the debug details only when includedDebugInfo is set, and
        // otherwise null. With separatedDebugInfo the same details also go out as a second event
        // with code 5.
        String[] msg = null;
        if ( this.includedDebugInfo ) {
            msg = debugInfoMsg;
        }
        Properties e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(8, msg);
        Main.eventQueue.add(e);
        if ( this.separatedDebugInfo ) {
            e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
            Main.eventQueue.add(e);
        }
    }

    /**
     * If so configured do a connection problem error reporting.
     * 
     * @param ex
     *            the exception to be reported
     */
    protected void sendCommunicationErrorDebugMessage(Throwable ex) {
        // The counter is raised first, so the threshold check includes this failure. With a
        // threshold of 3 the first two failures are not reported and the third is, if nothing was
        // reported yet.
        boolean protocol = false;
        //Mark number of retries first
        this.unsuccessfulCounter++;
        
        if ( this.isCommunicationErrorReport() && !this.communicationProblemsReported && this.unsuccessfulCounter >= this.getCommunicationErrorReportThreshold() ) {
            protocol = true;
        }
        else if ( this.isCommunicationErrorReport() && this.isReportEachDiffrentCommunicationError() && null != this.oldReason ) {
            protocol = true;
            if (ex.getClass().getName().equals(oldReason.getClass().getName())
             && null != ex.getMessage() && null != oldReason.getMessage()
             && ex.getMessage().equals(oldReason.getMessage())) {
                 log.trace("sendCommunicationErrorDebugMessage() no new reason");
                 protocol = false;
            }//if
        }//else
        // The code 9 event carries the exception class name and message. Setting the flag blocks
        // the threshold branch until a success clears it.
        if ( protocol ) {
            Properties e = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(9, new String[] { ex.getClass().getName(), ex.getMessage() });
            Main.eventQueue.add(e);
            /*
             * Remember that communication problems are reportetd
             */
            this.communicationProblemsReported = true;
        }//if
        /*
         * Remember the last communication error
         */
        this.oldReason = ex;
    }

    /**
     * Set LEDs to indicate error.
     */
    protected void setLEDBlink(int LEDID) {
        // Blinks LED 1, the same LED that send switches on during a transmission and off after a
        // success.
        try {
            this.infomanIO.setLEDBlink(1);
        } catch (IOException ex) {
            log.error("setLEDBlink() runs into", ex);
        }
    }
    
    /**
     * Runs establishVPNconnection on the timer thread and logs any exception it lets through, so
     * one failure does not escape into the shared timer.
     */
    static class EstablishVPNConnectionTask extends TimerTask {
        private final EventSenderImpl sender;
        EstablishVPNConnectionTask(EventSenderImpl sender) {
            this.sender = sender;
        }
        public void run() {
            try {
                this.sender.establishVPNconnection();
            } catch (Exception ex) {
                EventSenderImpl.log.error("runs into", ex);
            }
        }
    }

}
