/*
 * Collects communication health statistics as counters on a shared blackboard and sends them to
 * the server at a fixed interval as a queued message event. Listener callbacks for connects,
 * disconnects, errors and successful transmissions, plus a blackboard observer for transmission
 * durations, add or update keys under the "healthreport." prefix. init reads the configuration,
 * starts the companion GPS report and schedules run on the timer. Each run removes every prefixed
 * key except the last-report date, turns them into key=value text and a colon-separated parameter
 * list, and queues one event that carries the text as a binary payload.
 */
package de.seldelia.infoman.impl.io.comm;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.event.EventRejectedException;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.HealthReportImpl;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verwaltet ein Health-Report das zyklisch an den Server gesendet wird.
 */
public class HealthReport extends TimerTask implements InfomanCommunicationListener,BlackboardItemObserver,HealthReportImpl{
	

	private static final Log log = LogFactory.getLog(HealthReport.class);
	
	/**
	 * Blackboard keys; each starts with the "healthreport." prefix that resetAll collects at
	 * report time.
	 */
	private static final String EVENT_TRANSMISSION_COUNTER      = "healthreport.eventTransmissionCounter";
	private static final String COMMUNICATION_PROBLEM_COUNTER   = "healthreport.commProblemCounter";
	private static final String EVENT_REJECTED_COUNTER          = "healthreport.eventRejectedCounter";
	private static final String SOCKET_TIMEOUT_COUNTER          = "healthreport.socketTimeout";
	private static final String CONNECT_TIMEOUT_COUNTER         = "healthreport.connectTimeout";
	private static final String UNKOWN_HOST_COUNTER             = "healthreport.unkownHostCounter";
	private static final String CONNECT_COUNTER                 = "healthreport.connectCounter";
	private static final String CONNECTION_ERROR_COUNTER        = "healthreport.connectionErrorCounter";
	private static final String DISCONNECT_COUNTER              = "healthreport.disconnectCounter";
	private static final String LAST_REPORT_ITEM                = "healthreport.lastReport";
	private static final String NO_HTTP_RESPONSE_COUNTER        = "healthreport.noHttpResponseCounter";
	private static final String EVENT_RETRY_PER_CONNECTION_COUNTER = "healthreport.eventRetryPerConnection";
	
	final EventQueue          eventQueue;
	final ObservableBlackboard blackboard;
	
	/**
	 * Interval between timer runs, also used to work out the delay before the first run.
	 */
	private int period;
	private boolean reportSuccesfulRetries;
	private int reportSuccesfulRetriesThreshold;

	/**
	 * Both collaborators are required; null fails fast here instead of later inside a timer run.
	 */
	public HealthReport(ObservableBlackboard blackboard,EventQueue eventQueue){
		if(blackboard == null){
			throw new IllegalArgumentException("blackboard cannot be null");
		}
		if(eventQueue == null){
			throw new IllegalArgumentException("eventQueue cannot be null");
		}
		this.blackboard = blackboard;
		this.eventQueue = eventQueue;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void beforeDisconnect(String channelName) {}

	/**
	 * {@inheritDoc}
	 */
	public void blackboardItemChanged(String key, Object item) {
		// Only the duration key registered in init is handled; the item must be a Long or the cast
		// fails.
		if("healthreport.eventTransmissionDuration".equals(key)){
			Long duration = (Long)item;
			Long value = getLong("healthreport.eventTransmission.min");
			if(value == null  || duration < value){
				blackboard.put("healthreport.eventTransmission.min", duration);
			}
			value = getLong("healthreport.eventTransmission.max");
			if(value == null  || duration > value){
				blackboard.put("healthreport.eventTransmission.max", duration);
			}
			Long sum = getLong("healthreport.eventTransmission.sum");
			if(sum == null){
				sum = duration;
			}else{
				sum = new Long(sum.longValue() + duration.longValue());
			}
			blackboard.put("healthreport.eventTransmission.sum",sum);
			
			// The average divides the running sum by the event counter that successfulTransmission
			// maintains, so it is only written once that counter exists.
			Integer events = getInteger("healthreport.eventTransmissionCounter");
			if(events == null){
				log.warn("update EVT duration: EVT counter null");
			}else{
				// Integer division, e.g. sum 2000 over 3 events gives 666.
				Long avg = new Long(sum.longValue() / events.intValue());
				blackboard.put("healthreport.eventTransmission.avg",avg);
			}
			// Histogram buckets: e.g. 500 ms goes to .1 and 1500 ms to .2; durations of 10000 ms
			// or more land in no bucket.
			if(duration < 1000){
				increaseCounter("healthreport.eventTransmission.1", 1);
			}else if(duration < 2000){
				increaseCounter("healthreport.eventTransmission.2", 1);
			}else if(duration < 4000){
				increaseCounter("healthreport.eventTransmission.4", 1);
			}else if(duration < 10000){
				increaseCounter("healthreport.eventTransmission.10", 1);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void communicationError(Throwable ex) {
		// Every error raises the general counter and the per-connection retry counter; at most one
		// specific counter follows, chosen by the first matching exception type, and other types
		// are counted only in the general one.
		increaseCounter("healthreport.commProblemCounter", 1);
		increaseCounter("healthreport.eventRetryPerConnection", 1);
		if(ex instanceof EventRejectedException){
			increaseCounter("healthreport.eventRejectedCounter", 1);
		}else if(ex instanceof SocketTimeoutException){
			increaseCounter("healthreport.socketTimeout", 1);
		}else if(ex instanceof ConnectTimeoutException){
			increaseCounter("healthreport.connectTimeout", 1);
		}else if(ex instanceof UnknownHostException){
			increaseCounter("healthreport.unkownHostCounter", 1);
		}else if(ex instanceof NoHttpResponseException){
			increaseCounter("healthreport.noHttpResponseCounter", 1);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void communicationInformation(String channelName, String msg) {}

	/**
	 * {@inheritDoc}
	 */
	public void connected(String channelName, InetAddress inetAddress) {
		// The channel name is appended, so each channel gets its own counter key.
		increaseCounter("healthreport.connectCounter."+channelName, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void connectionError(String channelName, IOException ex) {
		increaseCounter("healthreport.connectionErrorCounter."+channelName, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void disconnected(String channelName) {
		increaseCounter("healthreport.disconnectCounter."+channelName, 1);
		// Storing zero and then removing leaves the retry key absent, so the next connection's
		// first error starts it again at 1.
		blackboard.put(EVENT_RETRY_PER_CONNECTION_COUNTER, new Integer(0));
		
		blackboard.remove(EVENT_RETRY_PER_CONNECTION_COUNTER);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void increaseCounter(String counter, int incValue) {
		Integer value = (Integer)blackboard.get(counter);
		if(value == null){
			value = new Integer(incValue);
		}else{
			value = new Integer(value.intValue() + incValue);
		}
		blackboard.put(counter, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(Properties configuration) {
		// The GPS report shares this blackboard and queue, so its keys are reported and reset by
		// this object's runs as well.
		GPSHealthReport gps = new GPSHealthReport(blackboard, eventQueue);
		gps.init(configuration);
		reportSuccesfulRetries = ConfigParserUtil.parseBoolean(configuration.getProperty("network.event.reportSuccesfulRetries"));
		reportSuccesfulRetriesThreshold= ConfigParserUtil.getInteger(configuration, "network.event.reportSuccesfulRetries.threshold");
		// A missing or non-numeric rate throws here, before anything is scheduled.
		period = Integer.parseInt(configuration.getProperty("network.healthreport.measurerate"));
		// If the blackboard already holds a last-report date, the first run comes once a full
		// period has passed since that date; otherwise after one period.
		Main.timer.schedule(this, getDelayForNextRun(),period);
		
		blackboard.addObserver(this
				,"healthreport.eventTransmissionDuration"
			);
	}


	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// Everything is caught because an exception escaping a TimerTask would stop the timer.
		try{
			Date lastReport = (Date)blackboard.get(LAST_REPORT_ITEM);
			// Without a last-report date the counters are discarded and the date is set instead of
			// sending.
			if(lastReport == null){
				initLastReport();
			}else{
				Map counters = resetAll();
				sendReport(counters);
			}
		}catch(Throwable ex){
			log.error("runs into",ex);
		}finally{
			// The date is updated even when building or sending failed, so counters removed before
			// a failure are not sent later.
			blackboard.put(LAST_REPORT_ITEM,new Date());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void successfulTransmission(int size) {
		// Adds the batch size, so the counter counts events, not transmissions.
		increaseCounter("healthreport.eventTransmissionCounter", size);
		Integer value = (Integer)blackboard.get(EVENT_RETRY_PER_CONNECTION_COUNTER);
		// A present retry counter means errors occurred since the last success or disconnect; it
		// is cleared before the optional retry event is queued.
		if(value != null){
			blackboard.put(EVENT_RETRY_PER_CONNECTION_COUNTER, new Integer(0));
			blackboard.remove(EVENT_RETRY_PER_CONNECTION_COUNTER);
			// E.g. threshold 2 with three recorded errors: 3 > 2, so "evtRetry" with 4 is queued.
			if(reportSuccesfulRetries && value.intValue() > reportSuccesfulRetriesThreshold){
				Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"evtRetry",Integer.toString(value.intValue() + 1)});
				eventQueue.add(event);
			}
		}
	}

	/**
	 * Fills both outputs from the same entries: excluded keys are skipped and listed keys are
	 * renamed; entry order follows the map and is not fixed.
	 */
	protected void buildReport(Map counters, StringBuffer keyValuesBuffer,
			List colonSeparated) {
		// Both resources are read again for every report, relative to this class's package.
		Properties replace = loadResource("healthreport.keyReplace.properties");
		Properties exclude = loadResource("healthreport.exclude.properties");

		Iterator it = counters.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			String key = (String)entry.getKey();
			if(!exclude.containsKey(key)){
				if(replace.containsKey(key)){
					key =replace.getProperty(key);
				}
				keyValuesBuffer.append(key);
				keyValuesBuffer.append('=');
				keyValuesBuffer.append(value.toString());
				keyValuesBuffer.append('\n');
				colonSeparated.add(new StringBuffer().append(key).append(":").append(value.toString()).toString());
			}
		}
	}

	/**
	 * E.g. period 60000 and last report 45000 ms ago gives 15000; 70000 ms ago clamps to 0.
	 */
	protected long getDelayForNextRun() {
		long delay;
		Date lastReport = (Date)blackboard.get(LAST_REPORT_ITEM);
		if(lastReport == null){
			initLastReport();
			delay = period;
		}else{
			long elapsedTime = System.currentTimeMillis() - lastReport.getTime();
			delay = period - (elapsedTime);
			if(delay < 0){
				delay = 0;
			}
		}
		return delay;
	}

	protected Integer getInteger(String key) {
		return (Integer)blackboard.get(key);
	}
	
	protected Long getLong(String key) {
		return (Long)blackboard.get(key);
	}
	
	protected void initLastReport(){
		Date lastReport;
		lastReport = new Date();
		blackboard.put(LAST_REPORT_ITEM,lastReport);
		resetAll();
	}

	protected Properties loadResource(String name) {
		// A missing resource yields null, load then throws, and the empty Properties returned
		// means nothing is excluded or renamed.
		InputStream in = getClass().getResourceAsStream(name);
		Properties replace = new Properties();
		try{
			replace.load(in);
			
		}catch(Exception ex){
			log.error("buildReport",ex);
		}
		return replace;
	}

	/**
	 * Removes all health report counters except the last report date from the blackboard.
	 * @return the removed counters
	 */
	protected Map resetAll() {
		Map counters = new HashMap();
		Enumeration keys =blackboard.getKeys();
		while(keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			if(key.startsWith("healthreport.") && !key.equals(LAST_REPORT_ITEM)){
				counters.put(key, blackboard.remove(key));
			}
		}
		return counters;
	}

	protected void sendReport(Map counters) {
		StringBuffer payloadContent = new StringBuffer();
		List colonSeparated = new ArrayList();

		// The leading "healthreport" parameter comes before the "key:value" entries.
		colonSeparated.add("healthreport");
		buildReport(counters, payloadContent, colonSeparated);
		
		// Copied into a String array because toArray returns Object[] and the event builder takes
		// strings.
		Object[] arr = colonSeparated.toArray();
		String[] msgParams = new String[arr.length];
		System.arraycopy(arr, 0, msgParams, 0, arr.length);
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msgParams);
		
		BinaryEventPayload payload = new BinaryEventPayload();
		// Text is encoded with the platform default charset before being attached to the event.
		payload.setPayload(payloadContent.toString().getBytes());
		payload.attach(event);
		eventQueue.add(event);
	}
}
