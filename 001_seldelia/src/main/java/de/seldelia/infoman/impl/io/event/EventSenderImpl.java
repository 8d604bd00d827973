/*
 * Sends batches of events to the server and turns the server's replies into one status code per
 * event. Each attempt runs an EventSenderRunner on a pooled worker thread while send() waits on
 * that runner's monitor. The wait ends when the runner signals, when the timeout passes, or when
 * notifyAboutChangedRouting() reports a routing change; a routing change makes the same batch be
 * sent again. Decoded responses can start a VPN connection or apply ACL, SCL, geofencing, setup
 * and data-sync updates. Failures and recoveries are tracked in fields and on Main.blackboard, and
 * notices about them are queued on Main.eventQueue.
 */
package de.seldelia.infoman.impl.io.event;

import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.eventbase.EventPayload;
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
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.VPNConnectionHandler;
import de.seldelia.infoman.impl.io.comm.DatavolumeMeasurementTask;
import de.seldelia.infoman.impl.update.InfomanUpdateUtil;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerSender;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.ThresholdProperty;
import de.seldelia.util.io.ByteUtils;
import de.seldelia.util.thread.ThreadPool;
import de.seldelia.util.thread.WorkerThread;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class <code>EventSender</code> sends scanmaueEvents to the server.
 * <p>
 *
 */
public class EventSenderImpl implements EventSender {
    static final Log log = LogFactory.getLog(EventSenderImpl.class);
    private static final String LAST_FAILED_REASON_KEY = "EventLastSendSuccessfulReason";
    
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, which still fits in an int. It is the default for
     * io.vpn.disconnectAfter, which establishVPNconnection parses as a long.
     */
    private static final int MAX_VPN_CONNECT_DURATION = 3 /* h */* 60 /* min */* 60 /* s */* 1000 /* ms */;
    
    /**
     * Fallback of 30,000 ms, used only when network.event.retryInterval cannot be parsed.
     */
    private static final long DEFAULT_RETRY_INTERVAL = 30 * 1000; 
    
    
    private CommunicationManagerSender communicationManager;
    private EventSenderListener eventSenderListener;
    private InfomanIO infomanIO;
    private Properties properties;
    private String eventTransmissionDurationItem;
    private ThresholdProperty retryIntervals;
    /**
     * Failure seen in the previous call of sendCommunicationErrorDebugMessage. It is compared with
     * the next failure to detect a different error, and clearLastCommunicationError resets it to
     * null.
     */
    private Throwable oldReason;
    TimerTask stopVPNtask;
    VPNConnectionHandler vpnConnectionHandler;
        
    private boolean acceptACLUpdates;

    private boolean acceptGeofUpdates;    
            
    private boolean communicationErrorReport;
    
    // remember if communication problems have been reported to the server
    private boolean communicationProblemsReported;
    
    private final boolean eventsEnabled;

    /**
     * When true, getSendRetryInterval returns 0 whatever the failure count is. A successful send
     * resets it to false.
     */
    volatile private boolean immediateRetry;

    private boolean includedDebugInfo;
    
    private boolean reportEachDiffrentCommunicationError;
    
    private boolean separatedDebugInfo;
    
    
    /**
     * Compared with unsuccessfulCounter. Its default of 0 lets the first failure qualify for a
     * report when reporting is enabled.
     */
    private int communicationErrorReportThreshold;
    
    /**
     * Count of consecutive failed sends. Each failure adds one, each success resets it to 0, and
     * the count also picks the retry interval.
     */
    private int unsuccessfulCounter;
    
    /**
     * Zero means no communication problem is in progress. The first failure of a run of failures
     * sets it, and the end-of-problem message measures its duration from it.
     */
    private long communicationProblemBeginTimestamp;

    
    /**
     * Volatile because notifyAboutChangedRouting reads it on another thread to lock and notify the
     * runner that send is waiting on.
     */
    volatile private EventSenderRunner currentEvent;
    
    private final ThreadPool threadPool = new ThreadPool("EventSender", DefaultThreadGroup.getSharedInstance(), 4, 20);
    
    
    /**
     * Maximum time send waits for one runner, computed once in the constructor.
     */
    private final int eventTransmissionTimeout;
    
    /**
     * Set under the current runner's lock by notifyAboutChangedRouting. send keeps looping and
     * resending the batch while it is true.
     */
    volatile private boolean routingChanged;

    /**
     * Constructor.
     *
     * @param properties the InfoMan properties
     *
     * @throws Exception if an Exception occurs
     */
    public EventSenderImpl(Properties properties) throws Exception {
        log.trace("EventSenderImpl()");

        // Rejects null before any field is set. All later configuration reads depend on these
        // properties.
        if (properties == null) throw new IllegalArgumentException("parameter properties cannot be null");
        // Assigned first because the final flag decides whether send transmits at all.
        eventsEnabled = isConfigEventsEnabled(properties);
        communicationManager = InfomanMain.getCommunicationManager().getSender();
        this.properties = properties;
        infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

        // create and start the datavolume measurement
        boolean isActivateTrafficQuota = ConfigParserUtil.parseBoolean(this.properties.getProperty("trafficquota", "true"));
        // The property defaults to true when absent. The measurement task is constructed here and
        // is not kept in any field of this class.
        if (isActivateTrafficQuota) {
            new DatavolumeMeasurementTask(InfomanMain.getCommunicationManager(), properties);
        } else {
            log.trace("DatavolumeMeasurementTaks not started");
        }
        this.eventTransmissionDurationItem = properties.getProperty("network.event.transmissionDuration");

        try {
            // If creating or initialising the VPN handler fails, the field is left null.
            // parseResponses checks for null before it schedules a VPN connection.
            vpnConnectionHandler = new VPNConnectionHandler();
            vpnConnectionHandler.init(properties);
        } catch (Exception ex) {
            vpnConnectionHandler = null;
            log.error("runs during init vpn into", ex);
        }
        
        setReportEachDiffrentCommunicationError(ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportEachError")));
        try {
            // A missing threshold defaults to "0". A malformed value is only logged, so the field
            // keeps its default of 0.
            setCommunicationErrorReportThreshold(Integer.parseInt(
                    this.properties.getProperty("network.event.reportErrorThreshold", "0").trim()));
        } catch (NumberFormatException ex) {
            log.error("runs during parse network.event.reportErrorThreshold into", ex);
        }
        setCommunicationErrorReport(ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError")));
        
        includedDebugInfo = ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError.includedDebugInfo"));
        separatedDebugInfo = ConfigParserUtil.parseBoolean(this.properties.getProperty("network.event.reportError.separatedDebugInfo"));
        
        // initialize property retryIntervals
        try {
            // Maps the failure count to a retry interval of type Long. If parsing fails, a single
            // 30-second value is used instead, so the cast in getSendRetryInterval still holds.
            retryIntervals = new ThresholdProperty(
                this.properties,
                "network.event.retryInterval",
                Long.class
            );
        } catch (NumberFormatException ex) {
        	log.error("runs during configure retryInterval into", ex);
            retryIntervals = new ThresholdProperty("network.event.retryInterval", new Long(DEFAULT_RETRY_INTERVAL));
        }
        
        // ACL and geofencing updates from the server are accepted unless the properties are set to
        // something false.
        setAcceptACLUpdates(ConfigParserUtil.parseBoolean(
                this.properties.getProperty("auth.acl.acceptUpdates", Boolean.TRUE.toString())));
        setAcceptGeofUpdates(ConfigParserUtil.parseBoolean(
                this.properties.getProperty("gps.geofencing.acceptUpdates", Boolean.TRUE.toString())));

      	int connectionTimeout = ConfigParserUtil.parseInteger(properties.getProperty("network.event.connectionTimeout"));
      	int socketTimeout = ConfigParserUtil.parseInteger(properties.getProperty("network.event.socketTimeout"));
      	
      	// For example, a connection timeout of 10,000 and a socket timeout of 2,000 give 10,000 +
      	// 50 * 2,000 = 110,000 ms as the wait for one attempt.
      	eventTransmissionTimeout = connectionTimeout + 50 * socketTimeout;
      	
        log.trace("EventSenderImpl() - created");
        
    }


    public int getCommunicationErrorReportThreshold() {
        return communicationErrorReportThreshold;
    }

    
    public EventSenderListener getEventSenderListener() {
        return this.eventSenderListener;
    }

    
    /** 
     * 
     * @return time in ms for sleep before retry an event send
     */
    public long getSendRetryInterval() {
    	if (immediateRetry) return 0;
    	// Looks up the interval configured for the current number of consecutive failures. After a
    	// success the count is 0, so the entry for 0 is used.
    	return ((Long)retryIntervals.getProperty(this.unsuccessfulCounter)).longValue();
   }
    
    
    
    public int getUnsuccessfulCounter() {
    	return this.unsuccessfulCounter;
    }
    
    
    
    public boolean isAcceptACLUpdates() {
        return acceptACLUpdates;
    }

    
    public boolean isAcceptGeofUpdates() {
        return acceptGeofUpdates;
    }

    
    public boolean isCommunicationErrorReport() {
        return communicationErrorReport;
    }

    
    public boolean isReportEachDiffrentCommunicationError() {
        return reportEachDiffrentCommunicationError;
    }

    
    /**
     * Synchronized, so only one batch is in flight at a time. On success the reply holds one entry
     * per server response, not per event. On failure it holds one entry per event: 2 if the server
     * rejected the batch, 1 otherwise.
     */
    synchronized public int[] send(List events) {
    	WorkerThread th;
        // The listing is built only when debug logging is on.
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("try to send:\n");
            Iterator it = events.iterator();
            int i = 0;
            while (it.hasNext()) {
                sb.append(i);
                sb.append(": ");
                sb.append(it.next());
                sb.append('\n');
                i++;
            }
            log.debug(sb.toString());
        }
        
        // The attempt time is recorded before any step that can fail.
        Main.blackboard.put("EventLastSendTry", new Date());
        
        // With events disabled nothing is transmitted. The reply is all 1 when network.dev is
        // store and all 0 otherwise, and LED 1 is switched off.
        if (!eventsEnabled) {
            log.debug("network disabled");
            infomanIO.getLEDControl().setLED(1, false);
            final int [] reply = new int [events.size()];
            String networkDev = properties.getProperty("network.dev", "none"); 
            if (networkDev.equals("store")) {
                Arrays.fill(reply, 1);
            } else {
                Arrays.fill(reply, 0);
            }
            return reply;
        }
        
        try {
            infomanIO.getLEDControl().setLED(1, true);

            log.trace("start");
            do {
            	// A new runner is created on each pass, so a routing notification always targets
            	// the attempt that is currently waiting.
            	currentEvent = new EventSenderRunner();
                log.trace("before sync");
                // The lock is held while submitting and waiting. wait() releases it, which lets
                // notifyAboutChangedRouting take it and call notifyAll. A timeout of 0 would make
                // Object.wait wait with no limit.
                synchronized (currentEvent) {
                	// add the jobs to the instance of the runner
                	currentEvent.setEvents(events);
                	
                	// update the wwt event handler before sending
                	// if the routing has changed
                	if (routingChanged) {
                		// The flag is checked and cleared before the attempt starts. A change
                		// signalled during the wait sets it again and causes another pass.
                		InfomanMain.initWwtEventBuilder();
                	}
                	routingChanged = false;
                	
                	// and start the parallel transfer of the jobs
                	log.trace("start send");
                    th = threadPool.run(currentEvent);
                    log.trace("wait");

                    // wait for the completion of all jobs
                    currentEvent.wait(eventTransmissionTimeout);
                }
                if (log.isTraceEnabled()) log.trace(new StringBuffer().append("wakedup routingChanged:").append(routingChanged).toString());
                // The worker is returned to the pool whether or not the runner finished.
                threadPool.returnToPool(th);
                // After a routing change, completion and success are not checked, and the loop
                // resends the same list with a new runner.
                if (!routingChanged) {
                    // A runner that has not finished when the wait ends is treated as a timeout.
                    // Its IOException, or the runner's own exception, is handled by the catch
                    // below.
                    if (!currentEvent.isFinished()) throw new IOException("timeout during event sending");
                    if (!currentEvent.isSuccesful()) throw currentEvent.getException();
                }
            } while (routingChanged);
            log.trace("check response");
            byte [][] responses = currentEvent.getResponses();
            // Holds the first byte of the last response, or null.
            Main.blackboard.put("LastEventResponseCode", parseLastEventResponse(responses));
            int [] reply = parseResponses(responses);
            // Only the first entry is checked. For example, an empty response set makes
            // parseResponses return {1}, which is thrown as a rejection, so the caller gets 2 for
            // every event.
            if (reply != null && reply.length > 0) {
                if (reply[0] == 1) throw new EventRejectedException("event rejected by server");
            }
            // Recovery after a failed send. The end message is sent before
            // clearLastCommunicationError because it reads the start timestamp and the failure
            // counter, which that method resets.
            Boolean eventLastSendSuccessful = (Boolean)Main.blackboard.get("EventLastSendSuccessful");
            if (eventLastSendSuccessful != null) {
	            if (eventLastSendSuccessful.equals(Boolean.FALSE)) {
					if (communicationProblemsReported) {
						sendCommuncationProblemEndMessage();
						communicationProblemsReported = false;
					}
	                Main.blackboard.remove(LAST_FAILED_REASON_KEY);
	            }
            }
            clearLastCommunicationError();
            infomanIO.getLEDControl().setLED(1, false);
            communicationManager.reportCommunicationSuccesful(events.size());
            // Duration and delay are published only when an item name for the duration is
            // configured.
            if (eventTransmissionDurationItem != null) {
                Main.blackboard.put(eventTransmissionDurationItem, new Long(currentEvent.getDuration()));
                Main.blackboard.put("healthreport.eventDelay", new Long(currentEvent.getEventDelay()));
            }
            immediateRetry = false;
            return reply;
        } catch (Throwable ex) {
            log.error("runs during send event into", ex);
            Main.blackboard.put("EventLastSendSuccessful", Boolean.FALSE);
            infomanIO.getLEDControl().setLEDBlink(1);

            // remember the begin of the communication problems
			if (communicationProblemBeginTimestamp == 0L) {
				communicationProblemBeginTimestamp = System.currentTimeMillis();
			}
			communicationManager.reportCommunicationProblem(ex);
			
			// send the error message to the server
			sendCommunicationErrorDebugMessage(ex);

            // eval what to return to the caller:
            // all events possibly failed for communication problems
            // or for the server rejected the events
            
            // return failed for every event
            Main.blackboard.put("LastCommunicationErrorMessage", ex.getMessage());
            final int [] reply = new int [events.size()];
            if (ex instanceof EventRejectedException) {
                Arrays.fill(reply, 2);
            } else {
                Arrays.fill(reply, 1);
            }
			return reply;
        }        
    }
    

    public void setAcceptACLUpdates(boolean acceptACLUpdates) {
    	this.acceptACLUpdates = acceptACLUpdates;
    }

    
    public void setAcceptGeofUpdates(boolean acceptGeofUpdates) {
    	this.acceptGeofUpdates = acceptGeofUpdates;
    }

    
    public void setCommunicationErrorReport(boolean communicationErrorReport) {
        this.communicationErrorReport = communicationErrorReport;
    }

    
    public void setCommunicationErrorReportThreshold(int communicationErrorReportThreshold) {
        this.communicationErrorReportThreshold = communicationErrorReportThreshold;
    }
    
    
    public void setEventSenderListener(EventSenderListener eventSenderListener) {
        this.eventSenderListener = eventSenderListener;
    }


    public void setReportEachDiffrentCommunicationError(boolean reportEachDiffrentCommunicationError) {
        this.reportEachDiffrentCommunicationError = reportEachDiffrentCommunicationError;
    }

    
    public void successfulTransmission() {}
    
    //******************************************************************************************************************
    //******************************************************************************************************************
    
    protected static boolean isConfigEventsEnabled(Properties properties) {
        // Events are enabled only when network.event is true and network.dev names a device other
        // than none or store. A missing network.dev counts as none.
        if (ConfigParserUtil.parseBoolean(properties.getProperty("network.event"))) {
            String networkDev = properties.getProperty("network.dev", "none");
            return !(networkDev.equals("none") || networkDev.equals("store"));
        } else {
            return false;
        }
    }
    
    
    /**
     * Clear the history about a communication error
     */
    protected void clearLastCommunicationError() {
    	// Resets all failure tracking and marks the last send as successful with the current time.
    	oldReason = null;
    	communicationProblemBeginTimestamp = 0L;
		unsuccessfulCounter = 0;
		
        Main.blackboard.put("EventLastSendSuccessful", Boolean.TRUE);
        Main.blackboard.put("EventLastSendSuccessfulTime", new Date());
    }

    
    /**
     * Perform necessary steps to establish the VPN connection
     */
    protected void establishVPNconnection() {
        try {
            // Reached only through EstablishVPNConnectionTask, which parseResponses schedules only
            // when the handler is not null.
            vpnConnectionHandler.connect();
            // Cancelling the pending disconnect gives each new connection its own full time limit,
            // measured from this connect.
            if (stopVPNtask != null) stopVPNtask.cancel();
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
            // A missing value uses the 3-hour default. A non-numeric value throws, and the
            // exception is logged by the catch below.
            long maxConnectionDuration = Long.parseLong(properties.getProperty("io.vpn.disconnectAfter", Integer.toString(MAX_VPN_CONNECT_DURATION)));
            Main.timer.schedule(stopVPNtask, maxConnectionDuration);
        } catch (Exception ex) {
            log.error("parseResponse() runs during start VPN connection into", ex);
        }
    }

    
    /**
     * @param responses
     * @return Reponse of the last event or null if no response
     */
    protected Integer parseLastEventResponse(byte [][] responses) {
        // Returns null when there is no response or the last one is empty. Otherwise it returns
        // the last response's first byte as a signed Java byte widened to an Integer.
        if (responses == null || responses.length == 0) {
            return null;
        } else {
            if (responses[responses.length - 1].length > 0) {
                return new Integer(responses[responses.length - 1][0]);
            } else {
                return null;
            }
        }
    }
    
    
    
    /**
     * @param responses byte buffer with server responses
     * @return array of server event responses
     */
    protected int [] parseResponses(byte [][] responses) {
        int [] result = null;
        // No responses give {1}, which send treats as a rejection of the batch.
        if (responses == null || responses.length == 0) {
        	result = new int[1];
        	result[0] = 1;
            return result;
        }
        result = new int[responses.length];
        // Entries start at 1, so responses that are never reached because of an early return stay
        // 1.
        Arrays.fill(result, 1);
        
        for (int n = 0; n < responses.length; n++) {
            // The trace shows the raw bytes and, in brackets, the bytes after the first one read
            // as text.
            if (log.isTraceEnabled()) {
                if (responses[n].length > 0) {
                    log.trace(new StringBuffer()
                            .append(n)
                            .append(": ")
                            .append(ByteUtils.toString(responses[n]))
                            .append("\t[")
                            .append(new String(responses[n], 1, responses[n].length - 1))
                            .append("]")
                            .toString());
                } else {
                    log.trace(new StringBuffer()
                            .append(n)
                            .append(": <empty>")
                            .toString());
                }
            }

            // decode response
            ResponseDecoder decoder = new ResponseDecoder();
            decoder.decode(responses[n]);

            // The first response that is not an event response stops all processing. For example,
            // with three responses where the second is not an event response, the result is {0, 1,
            // 1} and the third is never decoded.
            if (!decoder.isEventResponse()) {
                log.error("eventResponse: false");
                return result;
            }
            result[n] = 0;
            
            if (decoder.isVPN()) {
                if (vpnConnectionHandler != null) {
                    log.debug("parseResponse() VPN triggerd by server");
                    // exec the connecting in a new thread and not in this thread
                    TimerTask task = new EstablishVPNConnectionTask(this);
                    // The connect runs on Main.timer with no delay, so it does not block this
                    // thread, which still holds send's monitor.
                    Main.timer.schedule(task, 0);
                } else {
                    log.error("parseResponse() VPN triggerd but no vpnConnectionHandler found");
                }
            }
            
            if (decoder.isReset()) {
                // A reset request from the server is only logged and never acted on.
                log.warn("reset triggered by server disabled due to INF-1366");
            }
            
            // When ACL updates are not accepted, the change flag is ignored without a log entry. A
            // failed update is reported to the server as a message event of type 5.
            if (decoder.isUserACLChanged() && isAcceptACLUpdates()) {
                log.debug("parseResponse() ACL changed");
                AuthenticationHandler ah = (AuthenticationHandler)Main.blackboard.get("authenticationHandler");

				String[] msg = null;
				try {
                    ACLUpdateUtil.updateACL(ah, decoder);
				} catch (Throwable ex) {
					log.error("runs during handle ACLUpdate into", ex);
					// create a error message for the server
					msg = new String [] {
						"ACL", "error", ex.getMessage()
					};
				}
				if (msg != null) {
					Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msg);
                    Main.eventQueue.add(event);
				}
            }
            
            // does the response contain a SCL request
            EventPayload payload = decoder.getPayload("SCL");            
            // An SCL payload goes to the controller stored on the blackboard. A missing controller
            // or a handler exception is reported back as a message event of type 5.
            if (payload != null) {
				String[] msg = null;
            	SCLController sclController = (SCLController)Main.blackboard.get("sclController");
            	if (sclController != null) {
            		try {
            			sclController.handlePayload(payload);
            		} catch (Exception ex) {
            			log.error("parseResponses() sclController.handlePayload", ex);
						// create a error message for the server
						msg = new String [] {
							"SCL", ex.getClass().getName(), ex.getMessage()
						};
            		}
            	} else {
					// create a error message for the server
					msg = new String [] {
						"SCL", "notConfigured"
					};
            	}
				if (msg != null) {
					Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msg);
                    Main.eventQueue.add(event);
				}
            }

            if (decoder.isGeoAreasChanged()) {
                log.debug("parseResponse() GeoFencing Areas changed");
                GeoFencingHandler gfh = (GeoFencingHandler)Main.blackboard.get("geofencingHandler");
                // Geofencing changes are applied only when a handler exists and updates are
                // accepted. Otherwise a warning is logged, and failures inside the update are only
                // logged.
                if (gfh != null) {
                    if (isAcceptGeofUpdates()) {
                        try {
                            // update areas
                            GeoFencingUpdateUtil.updateGeoFencingAreas(gfh, decoder);
                        } catch (Throwable ex) {
                            log.error("runs during handle GeofAreasUpdate into", ex);
                        }
                    } else {
                        log.warn("GeofAreas Update received, but not accepted, disabled by infoman configuration");
                    }
                } else {
                    log.warn("GeofAreas Changed response received but no geofencing Handler configured");
                }
            }
            
            // The payload is fetched a second time for the call. A failure in it is only logged.
            if (decoder.getPayload("InfomanSetup") != null) {
            	try {
                    InfomanUpdateUtil.handlePayload(decoder.getPayload("InfomanSetup"));
            	} catch (Throwable ex) {
                    log.error("runs during handle InfomanSetup Payload into", ex);
                }
            }
            
            try {
                // Data-sync errors are passed to InfomanMain.reportError and do not change the
                // result entry, which is already 0.
                DataSyncUtil.handleResponse(decoder);
            } catch (Exception e) {
                InfomanMain.reportError("datasync", e);
            }
        }
        return result;
    }
    
    
    /**
     * Queue the message about the end of the communication problems.
     */
    protected void sendCommuncationProblemEndMessage() {
    	
		// For example, a problem that began at 1,000,000 ms and ends at 1,045,000 ms gives
		// "duration:45000". The counter still holds the number of failures because clearing
		// happens afterwards.
		long duration = System.currentTimeMillis() - communicationProblemBeginTimestamp;
		int eventSize = Main.eventQueue.size();
		int retryCounter = getUnsuccessfulCounter();
		final String[] debugInfoMsg = {
				"duration:" + duration,
				"eventQSize:" + eventSize,
				"retry:" + retryCounter
			};
		String[] msg = null;
		// The end message (type 8) carries the debug details only when includedDebugInfo is set;
		// otherwise its text is null.
		if (includedDebugInfo) {
			msg = debugInfoMsg;
		}
		// send communication problem end message
		Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(8, msg);
        Main.eventQueue.add(eventScm);

        // send communication problem end message
        // with complete debug info in separated event message
        if (separatedDebugInfo) {
        	// A second copy of the debug details can be queued as a separate message event of type
        	// 5.
        	eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
            Main.eventQueue.add(eventScm);        	
        }

    }

    
    /**
     * Called once per failed send. It counts the failure and decides whether to queue an error
     * event of type 9 naming the exception class and message.
     */
    protected void sendCommunicationErrorDebugMessage(Throwable ex) {
        // fetch the current number of unsuccessful sent events
        unsuccessfulCounter++;

        boolean protocol = false;
		// Reports once per problem period, when the count reaches the threshold. For example, with
		// a threshold of 3, failures 1 and 2 send nothing and failure 3 sends the event and sets
		// communicationProblemsReported.
		if (isCommunicationErrorReport()
		     && !communicationProblemsReported
		     && unsuccessfulCounter >= getCommunicationErrorReportThreshold()) {
			protocol = true;
		} else if (isCommunicationErrorReport() && isReportEachDiffrentCommunicationError() && oldReason != null) {
			// if report each differnt error is enabled and the new reason
			// differs from the last one then send the message
			protocol = true;
			if (ex.getClass().getName().equals(oldReason.getClass().getName())
			 	   && ex.getMessage() != null
			 	   && oldReason.getMessage() != null
			 	   && ex.getMessage().equals(oldReason.getMessage())) {
				log.trace("sendCommunicationErrorDebugMessage() no new reason");
				protocol = false;
			}
		} 
		if (protocol) {
			Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
								9,
								new String [] {ex.getClass().getName(), ex.getMessage()}
							);
            Main.eventQueue.add(eventScm);
            communicationProblemsReported = true;
		}
		// Updated on every failure, so each comparison is with the failure just before it.
		oldReason = ex;
    }
    
    
	public void notifyAboutChangedRouting() {
		log.trace("notifyAboutChangedRouting()");
		// If no send has started yet there is no runner, and the call does nothing. If send is not
		// waiting at that moment, the flag stays set, and the next pass reinitialises the event
		// builder before it sends.
		if (currentEvent != null) {
			synchronized (currentEvent) {
				routingChanged = true;
				currentEvent.notifyAll();
			}
		}
		log.trace("notifyAboutChangedRouting() - done");
	}
    
    
    
    
    /**
     * Class <code>EstablishVPNConnectionTask</code>.
     * <p>
     *
     */
    static class EstablishVPNConnectionTask extends TimerTask {
        
        /**
         * The sender whose establishVPNconnection is run. The task lets parseResponses hand the
         * possibly slow connect to Main.timer.
         */
        private final EventSenderImpl eventSender;
        
        /**
         * @param eventSender the sender whose VPN connection is established
         */
        EstablishVPNConnectionTask(EventSenderImpl eventSender) {

            this.eventSender = eventSender;
        
        }
        

        public void run() {
            try {
                // The exception is caught here so that a failed connect is logged and does not end
                // the timer's thread.
                eventSender.establishVPNconnection();
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }
    }
}
