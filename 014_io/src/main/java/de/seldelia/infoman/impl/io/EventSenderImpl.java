/*
 * Sends batches of events through a communication manager, turns the server's byte responses into
 * per-event return codes and keeps shared send status on the global blackboard. send runs an
 * EventSenderRunner and passes its responses to parseResponses. On failure it records the problem,
 * counts it and may queue a communication-error event. A later success queues a problem-end event
 * when one is due and resets the failure state. parseResponses also acts on directives carried in
 * each response, such as VPN start, ACL, SCL, geofencing, setup and data-sync payloads, and queues
 * error events on Main.eventQueue where handling fails. Configuration is read once in the
 * constructor from the given Properties.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.event.EventRejectedException;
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

public class EventSenderImpl implements EventSender {
    static final Log log = LogFactory.getLog(EventSenderImpl.class);
    
    /**
     * Blackboard key that is cleared once sending succeeds again after a failure.
     */
    private static final String LAST_FAILED_REASON_KEY = "EventLastSendSuccessfulReason";
    
    /*
     * 3 hours.
     */
    private static final int MAX_VPN_CONNECT_DURATION = 10800000;
    
    /**
     * Fallback retry interval, used as the single value when network.event.retryInterval cannot be
     * parsed.
     */
    private static final long DEFAULT_RETRY_INTERVAL = 30000;
    
    private CommunicationManagerSender communicationManager;
    
    private EventSenderListener eventSenderListener;
    
    private InfomanIO infomanIO;
    
    private Properties properties;
    
    /**
     * Blackboard key under which the duration of the last successful send is stored; null disables
     * storing it.
     */
    private String eventTransmissionDurationItem;
    
    /**
     * Retry intervals looked up by the current unsuccessfulCounter in getSendRetryInterval.
     */
    private ThresholdProperty retryIntervals;
    
    /**
     * Failure from the previous unsuccessful send, compared by class name and message to detect a
     * new kind of error; reset to null after a success.
     */
    private Throwable oldReason;
    
    /**
     * Pending task scheduled by establishVPNconnection; it is cancelled and replaced on each new
     * connect.
     */
    TimerTask stopVPNtask;
    
    /**
     * Null when init failed in the constructor; parseResponses then logs an error instead of
     * scheduling a VPN connect.
     */
    VPNConnectionHandler vpnConnectionHandler;
    
    private boolean acceptACLUpdates;
    
    private boolean acceptGeofUpdates;
    
    private boolean communicationErrorReport;
    
    /**
     * Set once a communication-error event has been queued; cleared only after a later success has
     * queued the problem-end event.
     */
    private boolean communicationProblemsReported;
    
    /**
     * Fixed at construction; when false, send never contacts the server.
     */
    private final boolean eventsEnabled;
    
    /**
     * Volatile because the unsynchronized getSendRetryInterval reads it while the synchronized
     * send clears it; while true, the retry interval is zero.
     */
    private volatile boolean immediateRetry;
    
    private boolean includedDebugInfo;
    
    private boolean reportEachDiffrentCommunicationError;
    
    private boolean separatedDebugInfo;
    
    private int communicationErrorReportThreshold;
    
    /**
     * Consecutive failed sends; incremented by sendCommunicationErrorDebugMessage and reset to
     * zero on success.
     */
    private int unsuccessfulCounter;
    
    /**
     * Start of the current failure streak in epoch milliseconds; zero means no streak, so only the
     * first failure of a streak sets it.
     */
    private long communicationProblemBeginTimestamp;
    
    /**
     * create a new instance.
     * 
     * @param properties
     *            configuation properties
     */
    public EventSenderImpl(final Properties properties) throws Exception {
        log.trace("EventSenderImpl()");
        
        // Every later step reads from properties, so a missing configuration is refused at once.
        if (properties == null) {
            throw new IllegalArgumentException("parameter properties cannot be null");
        }
        
        eventsEnabled = isConfigEventsEnabled(properties);
        
        communicationManager = InfomanMain.getCommunicationManager().getSender();
        this.properties = properties;
        
        infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
        
        // Traffic quota measurement is on unless trafficquota is set false; the created instance
        // is not stored in a field.
        if (ConfigParserUtil.parseBoolean(this.properties.getProperty("trafficquota", "true"))) {
            new DatavolumeMeasurementTask(InfomanMain.getCommunicationManager(), properties);
        } else {
            log.trace("DatavolumeMeasurementTaks not started");
        }
        
        eventTransmissionDurationItem = properties.getProperty("network.event.transmissionDuration");
        
        // A failing VPN init is logged and leaves the handler null instead of aborting
        // construction.
        try {
            vpnConnectionHandler = new VPNConnectionHandler();
            vpnConnectionHandler.init(properties);
        } catch (Exception e) {
            vpnConnectionHandler = null;
            log.error("runs during init vpn into", e);
        }
        
        setReportEachDiffrentCommunicationError(ConfigParserUtil.parseBoolean(this.properties
                .getProperty("network.event.reportEachError")));
        
        // The threshold defaults to 0, so the first failure already qualifies for a report; an
        // unparsable value is logged and leaves the field at its initial 0.
        try {
            setCommunicationErrorReportThreshold(
                    Integer.parseInt(this.properties.getProperty("network.event.reportErrorThreshold", "0")
                            .trim()));
        } catch (NumberFormatException nf) {
            log.error("runs during parse network.event.reportErrorThreshold into", nf);
        }
        
        setCommunicationErrorReport(
                ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError")));
        
        includedDebugInfo = ConfigParserUtil
                .parseBoolean(this.properties.getProperty("network.event.reportError.includedDebugInfo"));
        
        separatedDebugInfo = ConfigParserUtil
                .parseBoolean(this.properties.getProperty("network.event.reportError.separatedDebugInfo"));
        
        // If the configured thresholds cannot be parsed, a single fixed DEFAULT_RETRY_INTERVAL is
        // used instead.
        try {
            retryIntervals = new ThresholdProperty(this.properties, "network.event.retryInterval",
                    Long.class);
        } catch (NumberFormatException nf) {
            log.error("runs during configure retryInterval into", nf);
            retryIntervals = new ThresholdProperty("network.event.retryInterval",
                    new Long(DEFAULT_RETRY_INTERVAL));
        }
        
        // ACL and geofencing updates sent by the server are accepted unless configured false.
        setAcceptACLUpdates(ConfigParserUtil.parseBoolean(this.properties.getProperty("auth.acl.acceptUpdates",
                Boolean.TRUE.toString())));
        
        setAcceptGeofUpdates(
                ConfigParserUtil.parseBoolean(this.properties.getProperty("gps.geofencing.acceptUpdates",
                        Boolean.TRUE.toString())));
            
        log.trace("EventSenderImpl() - created");
    }
    
    @Override
    public int getCommunicationErrorReportThreshold() {
        return communicationErrorReportThreshold;
    }
    
    @Override
    public EventSenderListener getEventSenderListener() {
        return eventSenderListener;
    }
    
    @Override
    public long getSendRetryInterval() {
        // Otherwise the interval is picked for the current failure count, so the delay can change
        // as consecutive failures accumulate.
        if (immediateRetry) {
            return 0l;
        }
        
        return ((Long)retryIntervals.getProperty(unsuccessfulCounter)).longValue();
    }
    
    @Override
    public int getUnsuccessfulCounter() {
        return unsuccessfulCounter;
    }
    
    @Override
    public boolean isAcceptACLUpdates() {
        return acceptACLUpdates;
    }
    
    @Override
    public boolean isAcceptGeofUpdates() {
        return acceptGeofUpdates;
    }
    
    /**
     * @return the communicationErrorReport
     */
    @Override
    public boolean isCommunicationErrorReport() {
        return communicationErrorReport;
    }
    
    @Override
    public boolean isReportEachDiffrentCommunicationError() {
        return reportEachDiffrentCommunicationError;
    }
    
    /**
     * Synchronized so that one batch is sent at a time and the failure counters, timestamps and
     * flags are updated by one caller at a time. A successful send returns the codes from
     * parseResponses, one per response with 0 for an accepted event; every failure path fills one
     * code per event.
     */
    @Override
    public synchronized int[] send(List events) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("try to send:\n");
            int count = 0;
            for (Iterator it = events.iterator(); it.hasNext();) {
                sb.append(count);
                sb.append(": ");
                sb.append(it.next());
                sb.append('\n');
                count++;
            }
            
            log.debug(sb.toString());
        }
        
        // Recorded before the enabled check, so a disabled sender still updates the last try time.
        Main.blackboard.put("EventLastSendTry", new Date());
        
        // With events disabled nothing is sent and the LED is switched off; with network.dev set
        // to store every event gets code 1, otherwise 0.
        if (eventsEnabled == false) {
            log.debug("network disabled");
            infomanIO.getLEDControl().setLED(1, false);
            
            int[] eventReturnCodes = new int[events.size()];
            String networkDev = properties.getProperty("network.dev", "none");
            
            if (networkDev.equals("store")) {
                Arrays.fill(eventReturnCodes, 1);
            } else {
                Arrays.fill(eventReturnCodes, 0);
            }
            
            return eventReturnCodes;
        }
        
        EventSenderRunner esr = new EventSenderRunner();
        esr.setEvents(events);
        
        try {
            infomanIO.getLEDControl().setLED(1, true);
            // run is called directly; an unfinished runner is treated as a timeout and an
            // unsuccessful one rethrows its own exception, and both land in the catch below.
            esr.run();
            if (esr.isFinished() == false) {
                throw new IOException("timeout during event sending");
            }
            
            if (esr.isSuccesful() == false) {
                throw esr.getException();
            }
            
            byte[][] responses = esr.getResponses();
            Main.blackboard.put("LastSentEventReturnCodes", parseAllResponsesToString(responses));
            
            int[] eventReturnCodes = parseResponses(responses);
            
            // A first code of 1 means the responses were null or empty or the first response was
            // not an event response, as parseResponses fills 1 for those cases; the whole batch is
            // then treated as rejected and every event gets 2.
            if (eventReturnCodes != null && eventReturnCodes.length > 0 && eventReturnCodes[0] == 1) {
                throw new EventRejectedException("event rejected by server");
                
            }
            
            // Recovery path: the problem-end event is queued only when the previous send failed
            // and a problem was reported; it must run before clearLastCommunicationError, which
            // resets the streak start time and unsuccessfulCounter that it reads.
            Boolean lastSuccess = (Boolean) Main.blackboard.get("EventLastSendSuccessful");
            if (lastSuccess != null && lastSuccess.equals(Boolean.FALSE)) {
                if (communicationProblemsReported) {
                    sendCommuncationProblemEndMessage();
                    communicationProblemsReported = false;
                }
                
                Main.blackboard.remove(LAST_FAILED_REASON_KEY);
            }
            
            clearLastCommunicationError();
            
            infomanIO.getLEDControl().setLED(1, false);
            
            communicationManager.reportCommunicationSuccesful(events.size());
            
            if (eventTransmissionDurationItem != null) {
                Main.blackboard.put(eventTransmissionDurationItem, new Long(esr.getDuration()));
            }
            
            // A success ends any forced immediate retry, so later intervals come from
            // retryIntervals again.
            immediateRetry = false;
            
            return eventReturnCodes;
        } catch (Throwable t) {
            log.error("runs during send event into", t);
            Main.blackboard.put("EventLastSendSuccessful", Boolean.FALSE);
            infomanIO.getLEDControl().setLEDBlink(1);
            
            if (communicationProblemBeginTimestamp == 0) {
                communicationProblemBeginTimestamp = System.currentTimeMillis();
            }
            communicationManager.reportCommunicationProblem(t);
            
            // Increments unsuccessfulCounter, so the next getSendRetryInterval looks up the
            // following threshold.
            sendCommunicationErrorDebugMessage(t);
            Main.blackboard.put("LastCommunicationErrorMessage", t.getMessage());
            
            // Failure codes cover every event of the batch: 2 for a server rejection, 1 for any
            // other error.
            int[] eventReturnCodes = new int[events.size()];
            
            if (t instanceof EventRejectedException) {
                Arrays.fill(eventReturnCodes, 2);
            } else {
                Arrays.fill(eventReturnCodes, 1);
            }
            
            return eventReturnCodes;
        }
    }
    
    @Override
    public void setAcceptACLUpdates(final boolean acceptACLUpdates) {
        this.acceptACLUpdates = acceptACLUpdates;
    }
    
    @Override
    public void setAcceptGeofUpdates(final boolean acceptGeofUpdates) {
        this.acceptGeofUpdates = acceptGeofUpdates;
    }
    
    @Override
    public void setCommunicationErrorReport(final boolean communicationErrorReport) {
        this.communicationErrorReport = communicationErrorReport;
    }
    
    @Override
    public void setCommunicationErrorReportThreshold(final int communicationErrorReportThreshold) {
        this.communicationErrorReportThreshold = communicationErrorReportThreshold;
    }
    
    @Override
    public void setEventSenderListener(EventSenderListener listener) {
        this.eventSenderListener = listener;
    }
    
    @Override
    public void setReportEachDiffrentCommunicationError(final boolean reportEachDiffrentCommunicationError) {
        this.reportEachDiffrentCommunicationError = reportEachDiffrentCommunicationError;
    }
    
    /**
     * Intentionally empty; success bookkeeping happens inside send.
     */
    @Override
    public void successfulTransmission() {
        // nothing to do
    }
    
    /**
     * Example: network.event=true with network.dev unset falls back to none and gives false;
     * network.dev=store also gives false; any other device name gives true.
     */
    protected static boolean isConfigEventsEnabled(Properties props) {
        if (ConfigParserUtil.parseBoolean(props.getProperty("network.event"))) {
            String networkDev = props.getProperty("network.dev", "none");
            
            return (networkDev.equals("none") == false
                    && networkDev.equals("store") == false);
        }
        
        return false;
    }
    
    /**
     * Resets the failure-streak state and records a success and its time on the blackboard; send
     * calls it after each successful batch.
     */
    protected void clearLastCommunicationError() {
        oldReason = null;
        communicationProblemBeginTimestamp = 0;
        unsuccessfulCounter = 0;
        Main.blackboard.put("EventLastSendSuccessful", Boolean.TRUE);
        Main.blackboard.put("EventLastSendSuccessfulTime", new Date());
    }
    
    /**
     * Runs on the timer via EstablishVPNConnectionTask. Each connect cancels the earlier pending
     * task and schedules a new one after io.vpn.disconnectAfter, defaulting to
     * MAX_VPN_CONNECT_DURATION, so the delay restarts from the latest connect; any exception,
     * including an unparsable delay, is only logged.
     */
    protected void establishVPNconnection() {
        try {
            vpnConnectionHandler.connect();
            
            if (stopVPNtask != null) {
                stopVPNtask.cancel();
            }
            
            stopVPNtask = new EventSenderImplClosure(this);
            
            long discAfter = Long.parseLong(properties.getProperty("io.vpn.disconnectAfter",
                    Integer.toString(MAX_VPN_CONNECT_DURATION)));
            Main.timer.schedule(stopVPNtask, discAfter);
        } catch (Exception e) {
            log.error("parseResponse() runs during start VPN connection into", e);
        }
    }
    
    /**
     * Builds one string for the blackboard: per response its index, the ByteUtils rendering and
     * the bytes after the first one read with the platform default charset, or a note that it is
     * empty.
     */
    protected String parseAllResponsesToString(byte[][] responses) {
        if (responses == null)
            return "responses are null";
        if (responses.length == 0)
            return "responses length is zero";
        
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < responses.length; i++) {
            if (responses[i].length > 0) {
                sb.append(new StringBuffer().append("EventIndex:").append(i).append(" response: ")
                        .append(ByteUtils.toString(responses[i])).append("\t[")
                        .append(new String(responses[i], 1, responses[i].length - 1)).append("] ").toString());
            } else {
                sb.append(new StringBuffer().append("EventIndex:").append(i).append(" response: empty").toString());
            }
        }
        return sb.toString();
    }
    
    /**
     * parse responses from wwt/scanman.
     * 
     * @param responses
     *            responses from wwt/scanman.
     * @return array of return codes
     */
    protected int[] parseResponses(byte[][] responses) {
        // Null or empty responses yield the single code 1, which send turns into a rejection of
        // the whole batch.
        if (responses == null || responses.length == 0) {
            return new int[] { 1 };
        }
        
        // Each code starts at 1 and is set to 0 only once its response decodes as an event
        // response.
        int[] eventReturnCodes = new int[responses.length];
        Arrays.fill(eventReturnCodes, 1);
        
        for (int responseIndex = 0; responseIndex < responses.length; responseIndex++) {
            if (log.isTraceEnabled()) {
                if (responses[responseIndex].length > 0) {
                    log.trace(new StringBuffer().append(responseIndex).append(": ")
                            .append(ByteUtils.toString(responses[responseIndex])).append("\t[")
                            .append(new String(responses[responseIndex], 1, responses[responseIndex].length - 1))
                            .append("]").toString());
                } else {
                    log.trace(new StringBuffer().append(responseIndex).append(": <empty>").toString());
                }
            }
            
            ResponseDecoder decoder = new ResponseDecoder();
            decoder.decode(responses[responseIndex]);
            
            // The first non-event response stops parsing: it and all later responses keep code 1
            // and their directives are not handled. Example: three responses where the second is
            // not an event response give {0, 1, 1}.
            if (decoder.isEventResponse() == false) {
                log.error("eventResponse: false");
                return eventReturnCodes;
            }
            
            eventReturnCodes[responseIndex] = 0;
            
            // The VPN connect is handed to the timer with zero delay, so it runs outside this
            // parsing loop.
            if (decoder.isVPN()) {
                if (vpnConnectionHandler != null) {
                    log.debug("parseResponse() VPN triggerd by server");
                    
                    TimerTask vpnConTask = new EstablishVPNConnectionTask(this);
                    Main.timer.schedule(vpnConTask, 0);
                } else {
                    log.error("parseResponse() VPN triggerd but no vpnConnectionHandler found");
                }
            }
            
            if (decoder.isReset()) {
                /*
                 * Resetting is not implemented, only a warning is logged.
                 */
                log.warn("reset triggered by server disabled due to INF-1366");
            }
            
            // ACL updates need both the server flag and acceptance by configuration; a failed
            // update queues an error event instead of aborting the batch.
            if (decoder.isUserACLChanged() && isAcceptACLUpdates()) {
                log.debug("parseResponse() ACL changed");
                AuthenticationHandler authenticationHandler = null;
                authenticationHandler = (AuthenticationHandler) Main.blackboard.get("authenticationHandler");
                String[] ev = null;
                try {
                    ACLUpdateUtil.updateACL(authenticationHandler, decoder);
                } catch (Throwable e) {
                    log.error("runs during handle ACLUpdate into", e);
                    ev = new String[] { "ACL", "error",
                            e.getMessage(), };
                    
                }
                
                if (ev != null) {
                    Properties event = WwtEventBuilder.getSharedInstance()
                            .createScanmanMsgEvent(5, ev);
                    Main.eventQueue.add(event);
                }
            }
            
            // An SCL payload goes to the sclController on the blackboard; a missing controller or
            // a handling exception is reported back as a queued event.
            EventPayload esclpl = decoder.getPayload("SCL");
            if (esclpl != null) {
                SCLController scl = null;
                String[] ev = null;
                scl = (SCLController) Main.blackboard.get("sclController");
                if (scl != null) {
                    try {
                        scl.handlePayload(esclpl);
                    } catch (Exception gce) {
                        log.error("parseResponses() sclController.handlePayload", gce);
                        ev = new String[] { "SCL", gce.getClass().getName(),
                                gce.getMessage() };
                    }
                } else {
                    ev = new String[] { "SCL", "notConfigured", };
                }
                
                if (ev != null) {
                    Properties event = WwtEventBuilder.getSharedInstance()
                            .createScanmanMsgEvent(5, ev);
                    Main.eventQueue.add(event);
                }
                
            }
            
            // Geofencing updates are applied only when a handler is registered on the blackboard
            // and acceptance is enabled; otherwise, or on error, only a log entry is written.
            if (decoder.isGeoAreasChanged()) {
                log.debug("parseResponse() GeoFencing Areas changed");
                
                GeoFencingHandler geofencingHandler = null;
                geofencingHandler = (GeoFencingHandler) Main.blackboard.get("geofencingHandler");
                
                if (geofencingHandler != null) {
                    if (isAcceptGeofUpdates()) {
                        try {
                            GeoFencingUpdateUtil.updateGeoFencingAreas(geofencingHandler, decoder);
                        } catch (Throwable geofT) {
                            log.error("runs during handle GeofAreasUpdate into", geofT);
                        }
                        
                    } else {
                        log.warn("GeofAreas Update received, but not accepted, disabled by infoman configuration");
                    }
                } else {
                    log.warn("GeofAreas Changed response received but no geofencing Handler configured");
                }
            }
            
            // Setup payload failures are logged and leave the event's code at 0.
            if (decoder.getPayload("InfomanSetup") != null) {
                try {
                    InfomanUpdateUtil.handlePayload(decoder.getPayload("InfomanSetup"));
                } catch (Throwable t) {
                    log.error("runs during handle InfomanSetup Payload into", t);
                }
                
            }
            
            // Data-sync handling runs for every event response; its failures go to
            // InfomanMain.reportError and do not change the return code.
            try {
                DataSyncUtil.handleResponse(decoder);
            } catch (Exception e) {
                InfomanMain.reportError("datasync", e);
            }
            
        }
        
        return eventReturnCodes;
    }
    
    /**
     * Reads the streak start, the queue size and the retry count, so it must run before
     * clearLastCommunicationError resets them. The debug values go into the main event only with
     * includedDebugInfo, and into a separate event when separatedDebugInfo is set; both can be on
     * at once.
     */
    protected void sendCommuncationProblemEndMessage() {
        long duration = System.currentTimeMillis() - communicationProblemBeginTimestamp;
        int eventSize = Main.eventQueue.size();
        int retry = getUnsuccessfulCounter();
        
        String[] debugInfoMsg = new String[] { new StringBuffer().append("duration:").append(duration).toString(),
                new StringBuffer().append("eventQSize:").append(eventSize).toString(),
                new StringBuffer().append("retry:").append(retry).toString() };
        
        String[] msg = null;
        if (includedDebugInfo) {
            msg = debugInfoMsg;
        }
        
        Properties event = WwtEventBuilder.getSharedInstance()
                .createScanmanMsgEvent(8, msg);
        Main.eventQueue.add(event);
        
        if (separatedDebugInfo) {
            event = WwtEventBuilder.getSharedInstance()
                    .createScanmanMsgEvent(5, debugInfoMsg);
            Main.eventQueue.add(event);
        }
    }
    
    /**
     * Called once per failed send. Example with reporting on and threshold 3: failures one and two
     * only count, and the third queues an error event and sets communicationProblemsReported.
     * After that, with reportEachDiffrentCommunicationError on, a failure is reported again only
     * if its class name or message differs from the previous one; a null message on either side
     * always counts as different.
     */
    protected void sendCommunicationErrorDebugMessage(Throwable t) {
        boolean found;
        found = false;
        unsuccessfulCounter++;
        if (isCommunicationErrorReport() && !communicationProblemsReported
                && unsuccessfulCounter >= getCommunicationErrorReportThreshold()) {
            found = true;
        } else if (isCommunicationErrorReport() && isReportEachDiffrentCommunicationError() && oldReason != null) {
            /*
             * check for new type of error message
             */
            found = true;
            if (t.getClass().getName().equals(((Throwable) oldReason).getClass().getName()) && t.getMessage() != null
                    && ((Throwable) oldReason).getMessage() != null && t.getMessage().equals(oldReason.getMessage())) {
                /*
                 * old known error. Skip
                 */
                log.trace("sendCommunicationErrorDebugMessage() no new reason");
                found = false;
            }
        }
        
        if (found) {
            String[] ev = new String[] { t.getClass().getName(), t.getMessage() };
            Properties event = WwtEventBuilder.getSharedInstance()
                    .createScanmanMsgEvent(9, ev);
            Main.eventQueue.add(event);
            communicationProblemsReported = true;
        }
        // The current failure becomes the reference for the next comparison, whether or not it was
        // reported.
        oldReason = t;
    }
    
    /**
     * task to run vpn connect.
     */
    static class EstablishVPNConnectionTask extends TimerTask {
        /**
         * Sender whose establishVPNconnection is called each time the task runs.
         */
        private final EventSenderImpl eventSenderImpl;
        
        /**
         * Default constructor.
         * 
         * @param ev
         *            event sender instance to call
         */
        EstablishVPNConnectionTask(final EventSenderImpl ev) {
            eventSenderImpl = ev;
        }
        
        @Override
        public void run() {
            // Exceptions are logged rather than propagated out of the timer task.
            try {
                eventSenderImpl.establishVPNconnection();
            } catch (Exception e) {
                log.error("runs into", e);
                
            }
        }
    }
}
