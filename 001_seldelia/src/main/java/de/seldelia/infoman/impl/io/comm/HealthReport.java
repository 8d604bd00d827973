/*
 * Collects communication statistics as counters on a shared blackboard under keys starting with
 * "healthreport." and periodically queues them as a message event. Listener callbacks such as
 * connect, disconnect, errors and successful transmissions raise counters through increaseCounter.
 * A blackboard observer turns each reported transmission duration into min, max, sum, average and
 * bucket counts. init must be called once: it reads the configuration, schedules this task on the
 * shared timer and registers the observer. On each later timer run, all counters except the
 * last-report timestamp are removed, filtered and renamed through classpath property files, and
 * queued as one event with a text payload.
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
 * Sendet die HealthReports in regelmäßigen Zeitabständen an den Server. 
 * 
 * 
 */
public class HealthReport extends TimerTask implements InfomanCommunicationListener, BlackboardItemObserver,HealthReportImpl {

	private static final Log log = LogFactory.getLog(HealthReport.class);

	/**
	 * Every counter key starts with "healthreport.", so resetAll picks it up and clears it with
	 * the next report.
	 */
	private static final String EVENT_TRANSMISSION_COUNTER = "healthreport.eventTransmissionCounter";
	private static final String COMMUNICATION_PROBLEM_COUNTER = "healthreport.commProblemCounter";
	private static final String EVENT_REJECTED_COUNTER = "healthreport.eventRejectedCounter";
	private static final String SOCKET_TIMEOUT_COUNTER = "healthreport.socketTimeout";
	private static final String CONNECT_TIMEOUT_COUNTER = "healthreport.connectTimeout";
	private static final String UNKOWN_HOST_COUNTER = "healthreport.unkownHostCounter";	
	private static final String CONNECT_COUNTER = "healthreport.connectCounter";
	private static final String CONNECTION_ERROR_COUNTER = "healthreport.connectionErrorCounter";
	private static final String DISCONNECT_COUNTER = "healthreport.disconnectCounter";
	
	/**
	 * Holds a Date rather than a counter; resetAll skips it, so it survives each report and
	 * getDelayForNextRun can measure time since the last one.
	 */
	private static final String LAST_REPORT_ITEM = "healthreport.lastReport";

	private static final String NO_HTTP_RESPONSE_COUNTER = "healthreport.noHttpResponseCounter";
	/**
	 * Counts errors on the current connection; disconnected and successfulTransmission clear it.
	 */
	private static final String EVENT_RETRY_PER_CONNECTION_COUNTER = "healthreport.eventRetryPerConnection";

	final EventQueue eventQueue;

	final ObservableBlackboard blackboard;
	
	private boolean reportSuccesfulRetries;
	
	/**
	 * Report interval in milliseconds, since getDelayForNextRun compares it with differences of
	 * System.currentTimeMillis.
	 */
	private int period;
	
	private int reportSuccesfulRetriesThreshold;
	
	public HealthReport(final ObservableBlackboard blackboard,final EventQueue eventQueue) {
		super();

		if (blackboard == null) {
			throw new IllegalArgumentException("blackboard cannot be null");
		}

		if (eventQueue == null) {
			throw new IllegalArgumentException("eventQueue cannot be null");
		}

		this.blackboard = blackboard;
		this.eventQueue = eventQueue;
	}

	/*
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#beforeDisconnect(java.lang.String)
	 */
	public void beforeDisconnect(final String channelName) {
	}

	/*
	 * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver#blackboardItemChanged(java.lang.String,
	 * java.lang.Object)
	 */
	public void blackboardItemChanged(final String key, final Object item) {
		// Only this key is handled, the one init registers the observer for.
		if ("healthreport.eventTransmissionDuration".equals(key)) {
			// The item must be a Long, otherwise the cast throws ClassCastException.
			final Long duration = (Long) item;

			// calculate min and max
			Long value = getLong("healthreport.eventTransmission.min");
			// A null min or max means no duration has been seen since the last reset, so the first
			// duration becomes both.
			if (value == null || duration.longValue() < value.longValue()) {
				blackboard.put("healthreport.eventTransmission.min", duration);
			}

			value = getLong("healthreport.eventTransmission.max");
			if (value == null || duration.longValue() > value.longValue()) {
				blackboard.put("healthreport.eventTransmission.max", duration);
			}

			// calculate sum and avg
			Long sum = getLong("healthreport.eventTransmission.sum");
			if (sum == null) {
				sum = duration;
			} else {
				sum = new Long(sum.longValue() + duration.longValue());
			}
			blackboard.put("healthreport.eventTransmission.sum", sum);

			// The average divides by the transmission counter, which successfulTransmission raises
			// by event size, not by one per duration; e.g. sum 3000 and counter 6 give avg 500.
			final Integer events = getInteger(EVENT_TRANSMISSION_COUNTER);
			if (events == null) {
				HealthReport.log.warn("update EVT duration: EVT counter null");
			} else {
				final Long avg = new Long(sum.longValue() / events.intValue());
				blackboard.put("healthreport.eventTransmission.avg", avg);
			}

			// increase coverage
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

	/*
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationError(java.lang.Throwable)
	 */
	public void communicationError(final Throwable ex) {
		// Every error raises the overall and per-connection counters, then at most one type
		// counter, where the first matching instanceof wins.
		increaseCounter(COMMUNICATION_PROBLEM_COUNTER, 1);
		increaseCounter(EVENT_RETRY_PER_CONNECTION_COUNTER, 1);

		if (ex instanceof EventRejectedException) {
			increaseCounter(EVENT_REJECTED_COUNTER, 1);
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

	/*
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationInformation(java.lang.String, java.lang.String)
	 */
	public void communicationInformation(final String channelName, final String msg) {
	}

	/*
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#connected(java.lang.String, java.net.InetAddress)
	 */
	public void connected(final String channelName, final InetAddress inetAddress) {
		// Counters are kept per channel, as "healthreport.connectCounter.<channel>".
		increaseCounter(new StringBuffer().append(CONNECT_COUNTER).append('.').append(channelName).toString(), 1);
	}

	/*
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#connectionError(java.lang.String, java.io.IOException)
	 */
	public void connectionError(final String channelName, final IOException ex) {
		increaseCounter(new StringBuffer().append(CONNECTION_ERROR_COUNTER).append('.').append(channelName).toString(), 1);
	}

	/*
	 * @see de.seldelia.infoman.io.InfomanCommunicationListener#disconnected(java.lang.String)
	 */
	public void disconnected(final String channelName) {
		increaseCounter(new StringBuffer().append(DISCONNECT_COUNTER).append('.').append(channelName).toString(), 1);

		// The key ends up absent, so the next communication error on a new connection starts the
		// retry count at 1 again.
		blackboard.put(EVENT_RETRY_PER_CONNECTION_COUNTER, new Integer(0));
		blackboard.remove(EVENT_RETRY_PER_CONNECTION_COUNTER);
	}

	/**
	 * Erhöht einen Zähler im Blackboard
	 * 
	 * @param counter
	 * @param incValue
	 */
	public synchronized void increaseCounter(final String counter, final int incValue) {
		// A missing counter starts at incValue; an existing one must be an Integer.
		Integer value = (Integer) blackboard.get(counter);
		if (value == null) {
			value = new Integer(incValue);
		} else {
			value = new Integer(value.intValue() + incValue);
		}

		blackboard.put(counter, value);
	}

	public void init(final Properties configuration) {
		// A GPS health report is set up with the same blackboard and event queue.
		final GPSHealthReport gps = new GPSHealthReport(blackboard, eventQueue);
		gps.init(configuration);

		reportSuccesfulRetries = ConfigParserUtil.parseBoolean(configuration.getProperty("network.event.reportSuccesfulRetries"));
		
		reportSuccesfulRetriesThreshold = ConfigParserUtil.getInteger(configuration, "network.event.reportSuccesfulRetries.threshold");
		
		// A missing or non-numeric rate makes parseInt throw NumberFormatException.
		period = Integer.parseInt(configuration.getProperty("network.healthreport.measurerate"));
		
		// This must follow the parsing of period, because getDelayForNextRun reads it; the first
		// run comes after that delay, later runs every period.
		Main.timer.schedule(this, getDelayForNextRun(), period);
		
		blackboard.addObserver(this, "healthreport.eventTransmissionDuration");
	}

	/*
	 * @see java.util.TimerTask#run()
	 */
	@SuppressWarnings("boxing")
	public void run() {
		try {
			final Date lastReport = (Date) blackboard.get(LAST_REPORT_ITEM);
			// The first run without a timestamp only sets one and clears counters collected so
			// far; nothing is sent.
			if (lastReport == null) {
				initLastReport();
			} else {
				final Map counters = resetAll();

				sendReport(counters);
			}
		} catch (final Throwable ex) {
			// Catching Throwable keeps any failure from escaping run.
			HealthReport.log.error("runs into", ex);
		} finally {
			// The timestamp is written even after a failure, so the next interval is measured from
			// this run.
			blackboard.put(LAST_REPORT_ITEM, new Date());
		}
	}

	public void successfulTransmission(final int size) {
		increaseCounter(EVENT_TRANSMISSION_COUNTER, size);
		
		final Integer value = (Integer) blackboard.get(EVENT_RETRY_PER_CONNECTION_COUNTER);
		// A non-null retry count means this transmission succeeded after errors on the current
		// connection; the count is cleared either way.
		if(value != null) {
			blackboard.put(EVENT_RETRY_PER_CONNECTION_COUNTER, new Integer(0));
			blackboard.remove(EVENT_RETRY_PER_CONNECTION_COUNTER);
			
			if(reportSuccesfulRetries && value.intValue() > reportSuccesfulRetriesThreshold) {
				// value+1 counts the successful attempt too; e.g. three errors and then a success
				// report "4" when the threshold is below 3.
				final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] {"evtRetry", Integer.toString(value.intValue()+1)});
				
				eventQueue.add(event);
			}
		}
	}

	/**
	 * Erstellt das HealthReport
	 * 
	 * @param counters
	 * @param keyValuesBuffer
	 * @param colonSeparated
	 */
	@SuppressWarnings("boxing")
	protected void buildReport(final Map counters, final StringBuffer keyValuesBuffer, final List colonSeparated) {
		// Both files are loaded for every report, relative to this class's package; an unreadable
		// file yields empty Properties, so nothing is excluded or renamed.
		final Properties replace = loadResource("healthreport.keyReplace.properties");
		final Properties exclude = loadResource("healthreport.exclude.properties");

		final Iterator it = counters.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry entry = (Map.Entry) it.next();

			final Object value = entry.getValue();
			String key = (String) entry.getKey();

			// Exclusion is checked against the original key; a replaced key is used in both
			// outputs.
			if (!exclude.containsKey(key)) {
				if (replace.containsKey(key)) {
					key = replace.getProperty(key);
				}

				keyValuesBuffer.append(key);
				keyValuesBuffer.append('=');
				keyValuesBuffer.append(value.toString());
				keyValuesBuffer.append('\n');

				// Each entry becomes a key:value string, one message parameter per counter.
				colonSeparated.add(new StringBuffer().append(key).append(":").append(value.toString()).toString());
			}
		}
	}

	/**
	 * Berechnet die Verzögerung bis zum nächsten Healthreport
	 * 
	 * @return
	 */
	@SuppressWarnings("boxing")	
	protected long getDelayForNextRun() {
		final Date lastReport = (Date) blackboard.get(LAST_REPORT_ITEM);
		long delay;
		if (lastReport == null) {
			// Without a timestamp, one is written and counters are cleared, so the first report
			// waits a full period.
			initLastReport();

			delay = period;
		} else {
			// E.g. period 60000 and last report 45000 ms ago give delay 15000; anything older than
			// one period gives 0.
			final long elapsedTime = System.currentTimeMillis() - lastReport.getTime();
			delay = period - elapsedTime;
			if (delay < 0) {
				delay = 0;
			}
		}
		return delay;
	}

	/**
	 * Liefert einen Integer Wert aus dem Blackboard
	 * 
	 * @param key
	 * 
	 * @return
	 */
	protected Integer getInteger(final String key) {
		return (Integer) blackboard.get(key);
	}

	/**
	 * Liefert einen Long Wert aus dem Blackboard
	 * 
	 * @param key
	 * 
	 * @return
	 */
	protected Long getLong(final String key) {
		return (Long) blackboard.get(key);
	}

	/**
	 * Initialisiere Healthreport
	 */
	protected void initLastReport() {
		final Date lastReport = new Date();
		blackboard.put(LAST_REPORT_ITEM, lastReport);

		resetAll();
	}

	/**
	 * Lädt eine Ressource in ein Property
	 * 
	 * @param name
	 * @return
	 */
	protected Properties loadResource(final String name) {
		final InputStream in = getClass().getResourceAsStream(name);

		final Properties replace = new Properties();
		try {
			replace.load(in);
		} catch (final Exception ex) {
			HealthReport.log.error("buildReport", ex);
		}
		return replace;
	}

	/**
	 * Setzt alle Counter im Blackboard zurück
	 * 
	 * @return
	 */
	protected Map resetAll() {
		final Map counters = new HashMap();

		final Enumeration en = blackboard.getKeys();
		while (en.hasMoreElements()) {
			final String key = (String) en.nextElement();
			// Each matching entry is removed from the blackboard and returned, so counters start
			// again from absent after a report.
			if (key.startsWith("healthreport.") && !key.equals(LAST_REPORT_ITEM)) {
				counters.put(key, blackboard.remove(key));
			}
		}

		return counters;
	}

	/**
	 * Erstelle healthreport Event
	 * 
	 * @param counters
	 */
	protected void sendReport(final Map counters) {
		final StringBuffer payloadContent = new StringBuffer();
		final List colonSeparated = new ArrayList();
		// The first parameter is the literal "healthreport"; counter entries follow in HashMap
		// order, which is unspecified.
		colonSeparated.add("healthreport");

		buildReport(counters, payloadContent, colonSeparated);

		final Object[] arr = colonSeparated.toArray();
		final String[] msgParams = new String[arr.length];
		// toArray() returns Object[], so the entries are copied into a String[] for the event
		// builder.
		System.arraycopy(arr, 0, msgParams, 0, arr.length);

		final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, msgParams);

		final BinaryEventPayload payload = new BinaryEventPayload();
		// getBytes uses the platform default charset.
		payload.setPayload(payloadContent.toString().getBytes());
		// The payload is attached to the event before it is queued.
		payload.attach(event);

		eventQueue.add(event);
	}
}
