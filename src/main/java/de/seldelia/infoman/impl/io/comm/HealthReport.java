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
 * Simple counter based health reporter
 * 
 * TODO clean up, please
 */
public class HealthReport extends TimerTask implements InfomanCommunicationListener, BlackboardItemObserver,
		HealthReportImpl {
	private static final Log log = LogFactory.getLog(HealthReport.class);
	/** blackboard item for counting EVT transmissions */
	private static final String EVENT_TRANSMISSION_COUNTER = "healthreport.eventTransmissionCounter";
	/** blackboard item for communication problems */
	private static final String COMMUNICATION_PROBLEM_COUNTER = "healthreport.commProblemCounter";
	/** blackboard item for event rejection */
	private static final String EVENT_REJECTED_COUNTER = "healthreport.eventRejectedCounter";
	private static final String SOCKET_TIMEOUT_COUNTER = "healthreport.socketTimeout";
	private static final String CONNECT_TIMEOUT_COUNTER = "healthreport.connectTimeout";
	private static final String UNKOWN_HOST_COUNTER = "healthreport.unkownHostCounter";
	/** blackboard item for connect counter */
	private static final String CONNECT_COUNTER = "healthreport.connectCounter";
	/** blackboard item for connection errors */
	private static final String CONNECTION_ERROR_COUNTER = "healthreport.connectionErrorCounter";
	private static final String DISCONNECT_COUNTER = "healthreport.disconnectCounter";
	/** blackboard item for last health report */
	private static final String LAST_REPORT_ITEM = "healthreport.lastReport";

	private static final String NO_HTTP_RESPONSE_COUNTER = "healthreport.noHttpResponseCounter";
	private static final String EVENT_RETRY_PER_CONNECTION_COUNTER = "healthreport.eventRetryPerConnection";

	/** Event queue towards communication engine */
	final EventQueue eventQueue;
	/** shared blackboard */
	final ObservableBlackboard blackboard;
	/** time between health reports */
	private int period;
	private boolean reportSuccesfulRetries;
	private int reportSuccesfulRetriesThreshold;

	/**
	 * Create HealthReport for the passed blackboard.
	 * 
	 * @param blackboard
	 *            shared blackboard
	 * @param eventQueue
	 *            Event queue towards communication engine
	 */
	public HealthReport(final ObservableBlackboard blackboard, final EventQueue eventQueue) {
		super();
		if (blackboard == null) throw new IllegalArgumentException("blackboard cannot be null");
		if (eventQueue == null) throw new IllegalArgumentException("eventQueue cannot be null");

		this.blackboard = blackboard;
		this.eventQueue = eventQueue;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#beforeDisconnect(java.lang.String) */
	@Override
	public void beforeDisconnect(String channelName) {
	// LOG not out
	}

	/**
	 * Gets called by the blackboard when monitored item has been updated.
	 * 
	 * @param key
	 *            name of the item
	 * @param item
	 *            new value of the item
	 */
	@Override
	public void blackboardItemChanged(final String key, final Object item) {
		// FIXME refactor to create and use one way to update these stats
		if ("healthreport.eventTransmissionDuration".equals(key)) {
			Long duration = (Long) item;
			Long value = getLong("healthreport.eventTransmission.min");
			// min
			if (value == null || duration.longValue() < value.longValue()) {
				blackboard.put("healthreport.eventTransmission.min", duration);
			}
			// max
			value = getLong("healthreport.eventTransmission.max");
			if (value == null || duration.longValue() > value.longValue()) {
				blackboard.put("healthreport.eventTransmission.max", duration);
			}
			// sum

			Long sum = getLong("healthreport.eventTransmission.sum");
			if (sum == null) {
				sum = duration;
			} else {
				sum = new Long(sum.longValue() + duration.longValue());
			}
			blackboard.put("healthreport.eventTransmission.sum", sum);

			final Integer events = getInteger("healthreport.eventTransmissionCounter");
			if (events == null) {
				log.warn("update EVT duration: EVT counter null");
			} else {
				final Long avg = new Long(sum.longValue() / events.intValue());
				blackboard.put("healthreport.eventTransmission.avg", avg);
			}
			// increase category counter
			if (duration.longValue() < 1000) {
				increaseCounter("healthreport.eventTransmission.1", 1);
			} else if (duration.longValue() < 2000) {
				increaseCounter("healthreport.eventTransmission.2", 1);
			} else if (duration.longValue() < 4000) {
				increaseCounter("healthreport.eventTransmission.4", 1);
			} else if (duration.longValue() < 10000) {
				increaseCounter("healthreport.eventTransmission.10", 1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationError(java.lang.Throwable) */
	public void communicationError(final Throwable ex) {
		this.increaseCounter(COMMUNICATION_PROBLEM_COUNTER, 1);
		this.increaseCounter(EVENT_RETRY_PER_CONNECTION_COUNTER, 1);
		if (ex instanceof EventRejectedException) {
			this.increaseCounter(EVENT_REJECTED_COUNTER, 1);
		} else if (ex instanceof SocketTimeoutException) {
			increaseCounter(SOCKET_TIMEOUT_COUNTER, 1);
		} else if (ex instanceof ConnectTimeoutException) {
			increaseCounter(CONNECT_TIMEOUT_COUNTER, 1);
		} else if (ex instanceof UnknownHostException) {
			increaseCounter(UNKOWN_HOST_COUNTER, 1);
		} else if (ex instanceof NoHttpResponseException) {
			increaseCounter(NO_HTTP_RESPONSE_COUNTER, 1);
		}
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationInformation(java.lang.String,
	 * java.lang.String) */
	@Override
	public void communicationInformation(String channelName, String msg) {
		// LOG not out
	}

	/** Increase the number of successful connects */
	@Override
	public void connected(final String channelName, final InetAddress inetAddress) {
		this.increaseCounter(CONNECT_COUNTER + '.' + channelName, 1);
	}

	/** Increase the number of failed connects. */
	public void connectionError(final String channelName, final IOException ex) {
		this.increaseCounter(CONNECTION_ERROR_COUNTER + '.' + channelName, 1);
	}

	/** Increase the number of disconnects. */
	public void disconnected(final String channelName) {
		this.increaseCounter(DISCONNECT_COUNTER + '.' + channelName, 1);
		// removing this as healthreport
		blackboard.put(EVENT_RETRY_PER_CONNECTION_COUNTER, new Integer(0));
		blackboard.remove(EVENT_RETRY_PER_CONNECTION_COUNTER);
	}

	/**
	 * Update the counter for the given item on the blackboard.
	 * 
	 * @param counter
	 *            name of the counter
	 * @param incValue
	 *            increase of the counter
	 */
	public synchronized void increaseCounter(final String counter, final int incValue) {
		Integer value = (Integer) blackboard.get(counter);
		if (value == null) {
			value = new Integer(incValue);
		} else {
			value = new Integer(value.intValue() + incValue);
		}
		blackboard.put(counter, value);
	}

	/** Init, reset and register the time - trigger. */
	public void init(final Properties configuration) {
		reportSuccesfulRetries = ConfigParserUtil.parseBoolean(configuration
				.getProperty("network.event.reportSuccesfulRetries"));
		reportSuccesfulRetriesThreshold = ConfigParserUtil.getInteger(configuration, "network.event.reportSuccesfulRetries.threshold");
		period = Integer.parseInt(configuration.getProperty("network.healthreport.measurerate"));
		Main.timer.schedule(this, getDelayForNextRun(), period);
		blackboard.addObserver(this, "healthreport.eventTransmissionDuration");
	}

	/** Sends the health report, or initialises the last report item when there was no report yet. */
	@Override
	public void run() {
		try {
			final Date lastReport = (Date) blackboard.get(LAST_REPORT_ITEM);
			if (lastReport == null) {
				initLastReport();
			} else {
				sendReport(resetAll());
			}
		} catch (Throwable ex) {
			log.error("runs into", ex);
		} finally {
			blackboard.put(LAST_REPORT_ITEM, new Date());
		}
	}

	/** Increase the number of transmitted events */
	public void successfulTransmission(int size) {
		this.increaseCounter(EVENT_TRANSMISSION_COUNTER, size);
		Integer value = (Integer) blackboard.get(EVENT_RETRY_PER_CONNECTION_COUNTER);
		if (value != null) {
			blackboard.put(EVENT_RETRY_PER_CONNECTION_COUNTER, new Integer(0));
			blackboard.remove(EVENT_RETRY_PER_CONNECTION_COUNTER);
			if (reportSuccesfulRetries && value.intValue()>reportSuccesfulRetriesThreshold) {
				Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
						new String[] { "evtRetry", Integer.toString(value.intValue() + 1) });
				eventQueue.add(event);
			}
		}
	}

	/**
	 * Build the report for sending out to the server.
	 * 
	 * @param counters
	 * Map with the item to send, key is the blackboard item key, values are the blackboard item
	 * values
	 * @param keyValuesBuffer
	 *            the response in key-values format
	 * @param colonSeparated
	 *            list receiving each entry as key:value
	 */
	protected void buildReport(final Map counters, final StringBuffer keyValuesBuffer, final List colonSeparated) {
		final Properties replace = loadResource("healthreport.keyReplace.properties");
		final Properties exclude = loadResource("healthreport.exclude.properties");
		String key;
		Object value;
		Iterator it = counters.entrySet().iterator();
		Map.Entry entry;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			value = entry.getValue();
			key = (String) entry.getKey();
			if (!exclude.containsKey(key)) {
				if (replace.containsKey(key)) {
					key = replace.getProperty(key);
				}
				keyValuesBuffer.append(key);
				keyValuesBuffer.append('=');
				keyValuesBuffer.append(value.toString());
				keyValuesBuffer.append('\n');

				colonSeparated.add(key + ':' + value.toString());
			}
		}
	}

	/**
	 * Get the delay to the next run.
	 * 
	 * @return the delay to the next run, 0 when run should be invoked directly.
	 */
	protected long getDelayForNextRun() {
		long delay;
		final Date lastReport = (Date) blackboard.get(LAST_REPORT_ITEM);
		if (lastReport == null) {
			initLastReport();
			delay = period;
		} else {
			final long elapsedTime = System.currentTimeMillis() - lastReport.getTime();
			delay = period - elapsedTime;
			if (delay < 0) {
				delay = 0;
			}
		}
		return delay;
	}

	/**
	 * Get the item by key from the blackboard as Integer.
	 * 
	 * @param key
	 *            Key from the item on the blackboard
	 * 
	 * @return the item as Integer, can be null
	 */
	protected Integer getInteger(final String key) {
		return (Integer) blackboard.get(key);
	}

	/**
	 * Get the item by key from the blackboard as Long.
	 * 
	 * @param key
	 *            Key from the item on the blackboard
	 * 
	 * @return the item as Long, can be null
	 */
	protected Long getLong(final String key) {
		return (Long) blackboard.get(key);
	}

	/**
	 * Init the LastReport item on the blackboard.
	 */
	protected void initLastReport() {
		final Date lastReport = new Date();
		blackboard.put(LAST_REPORT_ITEM, lastReport);
		resetAll();
	}

	/**
	 * Load a resoure with the given name.
	 * 
	 * @param name
	 *            The name of the resource
	 * 
	 * @return Properties from the resource
	 */
	protected Properties loadResource(final String name) {
		final InputStream in = getClass().getResourceAsStream(name);
		final Properties replace = new Properties();
		try {
			replace.load(in);
		} catch (Exception ex) {
			log.error("buildReport", ex);
		}
		return replace;
	}

	/**
	 * Reset all information items on the blackboard and return as Map.
	 * 
	 * @return contents of the items to be reseted
	 */
	protected Map resetAll() {
		final Map counters = new HashMap();
		String key;
		// moving all healthreport items except the last report item into the map
		Enumeration en = blackboard.getKeys();
		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			if (key.startsWith("healthreport.") && !key.equals(LAST_REPORT_ITEM)) {
				counters.put(key, blackboard.remove(key));
			}
		}
		return counters;
	}

	/**
	 * Send a health report with the given information items to the server.
	 * 
	 * @param counters
	 *            Map with the item to send, key is the blackboard item path, values are the blackboard item
	 *            values
	 */
	protected void sendReport(final Map counters) {
		// create payload

		final StringBuffer payloadContent = new StringBuffer();
		final List colonSeparated = new ArrayList();
		
		colonSeparated.add("healthreport");
		buildReport(counters, payloadContent, colonSeparated);

		// create empty msg event
		Object[] arr = colonSeparated.toArray();
		String[] msgParams = new String[arr.length];
		System.arraycopy(arr, 0, msgParams, 0, arr.length);
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msgParams );

		// sending payload as EventPayload attached to the event

		final BinaryEventPayload payload = new BinaryEventPayload();
		payload.setPayload(payloadContent.toString().getBytes());
		payload.attach(event);
		eventQueue.add(event);
	}

}
