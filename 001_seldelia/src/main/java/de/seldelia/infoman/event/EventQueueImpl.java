/*
 * Buffers outgoing events as Properties and runs one worker thread that sends them in batches.
 * Events are kept either in an in-memory FIFO (transient mode) or in the shared EventStore
 * (persistent mode). add stores an event for the current mode and wakes the worker. run() waits
 * for events and communication, sends a batch and removes acknowledged events, waking any caller
 * blocked in add with timeout through notification objects keyed by the event's hash code. A
 * failed batch moves buffered events into the store, switches to persistent mode and waits the
 * sender's retry interval, and a success that empties the store switches back to transient. init
 * must run before start, and stop or stopJoin set the stop flag and notify every monitor the
 * worker may wait on.
 */
package de.seldelia.infoman.event;

import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.EventUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.event.EventStore;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.RangedProperty;
import de.seldelia.util.config.ThresholdProperty;
import de.seldelia.util.lang.AbstractActiveWait;
import de.seldelia.util.lang.ActiveWaitCancelException;
import de.seldelia.util.lang.ActiveWaitTimeoutException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.UnboundedFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Global EventQueueImpl: transient, persistent.
 */
public final class EventQueueImpl
	implements Runnable, EventQueue, EventTransmissionListener, EventSenderListener {

	private static final Log log =
		LogFactory.getLog(EventQueueImpl.class);

	/**
	 * Fallback batch size, used only when the configured threshold property cannot be built in
	 * init.
	 */
	private static final int DEFAULT_MAX_EVENTS_PER_TRANSMISSION = 1;

	private static final int DEFAULT_MAX_STORED_EVENTS = 10000;

	/**
	 * Value of state while events live in the in-memory eventQueue; PERSISTENT means they live in
	 * the EventStore instead.
	 */
	private static final int TRANSIENT = 1;

	private static final int PERSISTENT = 2;

	private static final String MAX_EVENTS_PER_TRANSMISSION_KEY =
		"network.event.maxEventsPerTransmission";

	/**
	 * In-memory FIFO for transient mode; the predicated wrapper rejects any element that is not a
	 * Properties instance. Its lock is also taken explicitly elsewhere so that checks and mode
	 * switches spanning several calls stay atomic.
	 */
	private final Buffer eventQueue = BufferUtils.synchronizedBuffer(
		BufferUtils.predicatedBuffer(
			new UnboundedFifoBuffer(), PredicateUtils.instanceofPredicate(Properties.class)));

	/**
	 * Maps the Integer hash code of an event to the NotificationWrapper of a caller blocked in
	 * add(Properties, long); guarded by its own monitor.
	 */
	private final Map eventNotificationObjects = new HashMap();

	/**
	 * Monitor the worker waits on while communication is unavailable;
	 * setCommunicationAvailable(true) and the stop methods notify it.
	 */
	private final Object communicationAvailableWaitSync = new Object();

	/**
	 * Monitor for the timed wait between failed send attempts; eventSenderRetransmitAgain and the
	 * stop methods cut that wait short.
	 */
	private final Object retryWaitSync = new Object();

	private RangedProperty maxEventsPerTransmission;

	private Thread eventQueueThread;

	private long[] unitIds;

	private volatile boolean communicationAvailable = true;

	private volatile boolean signalizedEventStoreIsFull;

	private volatile boolean stop = false;

	/**
	 * Limit checked in add; init replaces the default with the parsed config value, and any value
	 * below zero turns the check off.
	 */
	private int maxStoredEvents = DEFAULT_MAX_STORED_EVENTS;

	/**
	 * Current storage mode, TRANSIENT or PERSISTENT; init sets PERSISTENT, and later switches
	 * happen under the eventQueue lock.
	 */
	private int state;

	private final ResponseDecoder responseDecoder = new ResponseDecoder();

	/**
	 * <pre>
	 * check maxStoredEvents off
	 * if maxStoredEvents > -1:
	 * 	if size > maxStoredEvents:
	 * 		discard event
	 * 	else
	 * 		if size = maxStoredEvents:
	 * 			replace event with a scanman message event
	 * </pre>
	 *
	 * add request to EventStore or Bufer depending on state (transient / persistent)
	 */
	public synchronized void add(Properties event) {

		// size() counts whichever store the current mode uses. Example with limit 10000: at 9999
		// the event is stored normally, at exactly 10000 it is swapped for a message event so the
		// count reaches 10001, and after that every new event is dropped until sending shrinks the
		// store.
		if (maxStoredEvents > -1) {
			int size = size();

			if (size > maxStoredEvents) {
				log.debug("EventStore is full, discard event");
				return;
			} else if (size == maxStoredEvents) {
				event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(
						5, new String[]{"maxStoredEvents!"});
			}
		}

		try {
			synchronized (eventQueue) {
				// The hash code is taken before this property is added, so it equals the key
				// add(Properties, long) registered for the unchanged event. It is stored in hex,
				// e.g. -255 becomes "-ff", and run() parses it back.
				event.setProperty(
					"internal.hashCode", Integer.toString(event.hashCode(), 16));

				if (state == TRANSIENT) {
					eventQueue.add(event);

					if (log.isTraceEnabled())
						log.trace("ADD(Event) is in TRANSIENT MODE  ("
							+ eventQueue.size() + " Events in Queue)");
				}
				else {
					EventStore.getSharedInstance().storeEvent(event);

					if (log.isTraceEnabled())
						log.trace("ADD(Event) is in PERSISTENT MODE ("
							+ EventStore.getSharedInstance().size() + " Events in Queue)");
				}

				// Published inside the lock so the count matches the mode just used.
				Main.blackboard.put("healthreport.eventQueueSize", new Integer(size()));
			}

			// Wakes the worker from its wait on this object in run(); add is synchronized, so the
			// monitor is held here.
			notifyAll();
		} catch (IOException ex) {
			log.error("add() runs into", ex);
		}
	}

	/**
	 * Add events with feedback
	 *
	 * @param event the Properties to add
	 * @param timeout timeout value to wait for
	 * @throws IOException runs into if an error occurs or if a timeout was thrown.
	 *                     REMARK: the caller can be sure that event was transmitted if no IOException was thrown
	 */
	public void add(Properties event, long timeout)
		throws IOException {

		Integer hashCode = new Integer(event.hashCode());
		NotificationWrapper notification = new NotificationWrapper();

		// Registering before the event is queued ensures a notification exists before the worker
		// can report success.
		synchronized (eventNotificationObjects) {
			eventNotificationObjects.put(hashCode, notification);
		}

		// eventTransmitted sets transmittedEvent on this object and then notifies on it.
		synchronized (notification) {
			add(event);

			try {
				NotificationSendWait wait = new NotificationSendWait(this);

				wait.notification = notification;
				wait.setPollingDivisor(100);
				// Returns once NotificationSendWait.isFinished reports true or the timeout passes;
				// a timeout is only logged here and becomes an IOException below.
				wait.activeWait((int) timeout);
			} catch (ActiveWaitCancelException ex) {
				// A cancelled wait surfaces as an IOException carrying the exception class name.
				throw new IOException(ex.getClass().getName());
			} catch (ActiveWaitTimeoutException ex) {
				log.trace("activeWait timout");
			} catch (InterruptedException ex) {
				log.error("wait for synchronous event sending () runs into", ex);
			}
		}

		// Removed on every outcome, so later reports for this event are ignored by
		// eventTransmitted.
		synchronized (eventNotificationObjects) {
			eventNotificationObjects.remove(hashCode);
		}

		// Only a set transmittedEvent proves success; after a timeout or interruption the event
		// itself stays queued for later sending.
		if (notification.transmittedEvent == null) {
			throw new IOException("Event transmission timeout. Later transmission possible.");
		}
	}

	/**
	 * Called by the sender once run() has registered this object as its listener; ends the retry
	 * wait so the worker tries again at once.
	 */
	public void eventSenderRetransmitAgain() {
		synchronized (retryWaitSync) {
			retryWaitSync.notifyAll();
		}

		log.trace("eventSenderRetransmitAgain()");
	}

	/**
	 * Called from run() with the hash code parsed back from internal.hashCode; events nobody waits
	 * for are ignored.
	 */
	public void eventTransmitted(int originalHashCode, Properties event) {

		Integer hashCode = new Integer(originalHashCode);
		NotificationWrapper notification = null;

		synchronized (eventNotificationObjects) {
			notification = (NotificationWrapper) eventNotificationObjects.get(hashCode);
		}

		if (notification == null) {
			// We don't know anything about this event: discard
			return;
		}

		// Set before notifying, so the waiter's isFinished check returns true once woken.
		notification.transmittedEvent = event;

		synchronized (notification) {
			notification.notifyAll();
		}
	}

	/**
	 * Returns the oldest events, up to quantity, from the store the current mode uses; in
	 * transient mode they stay in the buffer, and run() removes each one only after it is
	 * acknowledged.
	 */
	public List getEvents(int quantity) {
		// Internal synchronized on eventQueue.
		synchronized (eventQueue) {
			if (state == TRANSIENT) {
				return getNextTransientEvents(quantity);
			} else {
				return EventStore.getSharedInstance().getNextPersistendEvents(quantity);
			}
		}
	}

	/**
	 * @return the mode of this EventQueue. TRANSIENT or PERSISTENT
	 */
	public int getMode() {
		return state;
	}

	/**
	 * Must run before start(): it sets the batch limit, the stored-events limit, the unit ids and
	 * the initial mode that the loop relies on.
	 */
	public void init(Properties configuration) {
		try {
			// The threshold property is later queried with the sender's unsuccessful counter; if
			// it cannot be built from the configuration, a fixed size of 1 is used.
			maxEventsPerTransmission = new ThresholdProperty(
				configuration, MAX_EVENTS_PER_TRANSMISSION_KEY, Integer.class);
		} catch (Exception ex) {
			log.error("runs during configure maxEventsPerTransmission into", ex);

			maxEventsPerTransmission = new ThresholdProperty(
				MAX_EVENTS_PER_TRANSMISSION_KEY, new Integer(DEFAULT_MAX_EVENTS_PER_TRANSMISSION));
		}

		maxStoredEvents = ConfigParserUtil.parseInteger(configuration.getProperty(
			"network.event.maxStoredEvents"));

		// Starting persistent lets events left in the EventStore go out first; run() switches to
		// transient once the store is empty after a success.
		state = PERSISTENT;

		log.trace("inital event mode set to persistent");

		unitIds = Main.getAllUnitIds(configuration);
	}

	public boolean isCommunicationAvailable() {
		return communicationAvailable;
	}

	/**
	 * Only the EventStore is consulted, so buffered transient events are not counted here.
	 */
	public boolean isEmpty() {
		return !EventStore.getSharedInstance().isPersistentEventsAvailable();
	}

	public synchronized boolean isStarted() {
		if (eventQueueThread != null) {
			return (!stop && eventQueueThread.isAlive());
		} else {
			return false;
		}
	}

	public boolean isStoped() {
		return stop;
	}

	/**
	 * Batch size for one send: 1 when the last server response code asks to slow down, otherwise
	 * the threshold value for the current unsuccessful counter, raised to at least 1.
	 */
	protected int getMaximumTransmissionEventCount() {
		try {
			Integer lastEventResponseCode =
				(Integer) Main.blackboard.get(EventSender.LAST_EVENT_RESPONSE_CODE);

			if (lastEventResponseCode != null) {

				// The stored response code is decoded from its low byte only.
				responseDecoder.decode(new byte[] {lastEventResponseCode.byteValue()});

				if (responseDecoder.isSlowDownEvents()) {
					return 1;
				}
			}
		} catch (Exception ex) {
			log.error("getMaximumTransmissionEventCount() runs into", ex);
		}

		int maxEvents = ((Integer) maxEventsPerTransmission.getProperty(
			Main.eventSender.getUnsuccessfulCounter())).intValue();

		// A configured value of 0 or below still yields batches of one event.
		if (maxEvents < 1) {
			maxEvents = 1;
		}

		return maxEvents;
	}

	public void run() {
		stop = false;

		try {
			while (!stop) {
				// Checked once without a lock, then again under this object's monitor, so a
				// notifyAll from add between the check and wait() is not lost.
				if (!(EventStore.getSharedInstance().isPersistentEventsAvailable() ||
				   	isTransientEventsAvailable())) {
					try {
						synchronized (this) {
							if (!stop && !(EventStore.getSharedInstance().isPersistentEventsAvailable() ||
							   	isTransientEventsAvailable()))
								wait();
						}
					} catch (InterruptedException ex) {
						log.debug("runs into", ex);
					}
				}

				// Sleeps until setCommunicationAvailable(true) or a stop request; the flag is
				// rechecked inside the lock for the same reason as above.
				if (!communicationAvailable) {
					// wait for communicationAvailable
					log.trace("EventQueue put to sleep because Communication is not available");
					try {
						synchronized (communicationAvailableWaitSync) {
							if (!communicationAvailable && !stop) {
								communicationAvailableWaitSync.wait();
							}
						}
					} catch (InterruptedException ex) {
						log.debug("interrupted during sleep !wlanAvailable runs into", ex);
					}
				}

				int maxEventCount = getMaximumTransmissionEventCount();

				if (log.isTraceEnabled()) {
					log.trace("try to get events, maxEventCount: " + maxEventCount
						+ ", UnsuccessfulCounter: "
						+ Main.eventSender.getUnsuccessfulCounter());
				}

				List events = getEvents(maxEventCount);

				int eventQueueSize = size();

				if (log.isTraceEnabled())
					log.trace("run() send  mode: " + state + " Try to send  "
						+ events.size() + " events : " + eventQueueSize
						+ " events in queue");

				Main.blackboard.put("healthreport.eventQueueSize", new Integer(eventQueueSize));

				// The return codes below are matched by index, so code x belongs to events.get(x)
				// of this filtered list.
				events = EventUtil.grepEvents(events);

				if (events.size() > 0) {
					InfomanMain.getCommunicationManager().getSender().waitUntilCommunicationIsAllowed();

					int[] eventReturnCodes = Main.eventSender.send(events);

					boolean successful = false;

					for (int x = 0; x < eventReturnCodes.length; x++) {
						// geofence events ("req" = "gf") are always treated as successful
						Properties eventGf = (Properties) events.get(x);

						// A geofence event counts as success, whatever the server answered.
						if ("gf".equals(eventGf.getProperty("req"))) {
							eventReturnCodes[x] = 0; // OK
							log.trace("Inital Geof Event Workaround");
						}

						// Processing stops at the first event that is neither acknowledged nor a
						// rejection for an unknown unit: setting x to the array length ends the
						// for loop.
						switch (eventReturnCodes[x]) {
						case EventSender.SUCCESFUL:
							synchronized (eventQueue) {
								if (state == PERSISTENT) {
									EventStore.getSharedInstance().removePersistentEvent(
										(Properties) events.get(x));
								} else {
									log.trace("remove transient event: " + events.get(x));

									eventQueue.remove((Properties) events.get(x));
								}
							}

							// notify waiting threads about successful event transmission
							Properties event = (Properties) events.get(x);

							try {
								// Recovers the key used by add(Properties, long); e.g. "-ff"
								// parses to -255.
								eventTransmitted(
									Integer.parseInt(
										event.getProperty("internal.hashCode").trim(), 16),
									event);
							} catch (Exception ex) {
								log.error(
									"runs during notify about successful event transmission into", ex);
							}

							successful = true;

							break;

						// A rejection for an unconfigured unit id is dropped and counted as
						// handled; a rejection for a configured unit id ends the batch like any
						// other failure.
						case EventSender.REJECTED:
							// events with a unit id that is not configured are removed
							synchronized (eventQueue) {
								Properties rejectedEvent = (Properties) events.get(x);
								long eventUnitId = 0;

								try {
									eventUnitId = Long.parseLong(rejectedEvent.getProperty("u"));
								} catch (NumberFormatException nex) {
									log.error("invalid event unitId" + rejectedEvent);

									successful = false;
									// An unparsable unit id ends the batch; the break leaves the
									// switch, and x at the array length ends the loop.
									x = eventReturnCodes.length;

									break; // kick this case
								}

								if (isConfiguredUnitId(eventUnitId) == false) {
									log.warn("remove event with not configured unit id: " +
										events.get(x));

									if (state == PERSISTENT) {
										EventStore.getSharedInstance().removePersistentEvent(
											(Properties) events.get(x));
									} else {
										eventQueue.remove((Properties) events.get(x));
									}

									successful = true;
								} else {
									successful = false;
									x = eventReturnCodes.length;
								}
							}

							break;

						default:
							successful = false;
							x = eventReturnCodes.length;

							break;
						}
					}

					// successful holds the outcome of the last processed event, so a batch that
					// ends at a failure goes to the else branch.
					if (successful == true) {
						synchronized (eventQueue) {
							if (state == PERSISTENT) {
								// switch to transient once no persistent events are left
								if (!EventStore.getSharedInstance().isPersistentEventsAvailable()) {
									// Back to transient once the store is drained, so new events
									// go to the in-memory buffer.
									state = TRANSIENT;

									if (log.isTraceEnabled())
										log.trace("send mode set to transient ("
											+
											EventStore.getSharedInstance().size() +
											" persistent events)");
								}
							}

							Main.blackboard.put("healthreport.eventQueueSize", new Integer(size()));
						}
					} else { // not successful
						// On failure, buffered events move to the store and the mode turns
						// persistent before the retry wait.
						synchronized (eventQueue) {
							if (state == TRANSIENT) {
								storeAllTransientEventsPersistent();

								state = PERSISTENT;

								log.trace("send mode set to persistent");
							}

							eventQueueSize = size();
						}

						long retryInterval = Main.eventSender.getSendRetryInterval();

						if (log.isDebugEnabled()) {
							log.debug("EventQueue: pending events: " + eventQueueSize + " retry in " +
								retryInterval + " ms");
						}

						Main.blackboard.put("healthreport.eventQueueSize", new Integer(eventQueueSize));

						if (retryInterval > 0) {
							// On demand register EventQueueImpl as an EventSenderListener.
							if (Main.eventSender.getEventSenderListener() == null) {
								Main.eventSender.setEventSenderListener(this);
							}

							try {
								synchronized (retryWaitSync) {
									if (!stop) {
										// Timed wait; stop requests and eventSenderRetransmitAgain
										// notify this monitor to end it early. A retry interval of
										// 0 or less skips the wait, and the loop continues at
										// once.
										retryWaitSync.wait(retryInterval);
									}
								}
							} catch (InterruptedException ex) {
								log.trace("interrrupted during retry wait");
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			// Any throwable escaping the loop ends the process with exit code 1, even if logging
			// it fails.
			try {
				log.fatal("FATAL: unexpected runtime exception during send Queue", ex);
			} finally {
				// terminate the process after an unexpected error in the send loop
				System.exit(1);
			}
		}

		if (stop) {
			log.debug("EventQueue stopped due to stop member is set to false");
		}
	}

	/**
	 * Only a change to available needs a notify; going unavailable is picked up by the worker on
	 * its next pass.
	 */
	public void setCommunicationAvailable(boolean available) {
		if (log.isTraceEnabled())
			log.trace("setCommunicationAvailable(" + available + ")");

		if (available) {
			communicationAvailable = true;

			synchronized (communicationAvailableWaitSync) {
				log.trace("EventQueue wakeup, communication Available again!");

				communicationAvailableWaitSync.notifyAll();
			}
		} else {
			communicationAvailable = false;
		}
	}

	/**
	 * Buffered events move into the store first, so size() and getEvents still see them after the
	 * mode change.
	 */
	public synchronized void setPersistenceMode() {
		log.trace("setPersistenceMode() started");

		synchronized (eventQueue) {
			if (state == TRANSIENT) {
				state = PERSISTENT;

				if (!eventQueue.isEmpty()) {
					try {
						storeAllTransientEventsPersistent();
					} catch (Exception ex) {
						log.error("setPersistenceMode() runs into:", ex);
					}
				}
			} else {
				log.trace("Event Queue already set to PERSISTENT");
			}
		}

		log.trace("setPersistenceMode() finished");
	}

	public int size() {
		synchronized (eventQueue) {
			if (state == TRANSIENT) {
				return eventQueue.size();
			} else {
				return EventStore.getSharedInstance().size();
			}
		}
	}

	/**
	 * The daemon thread does not keep the JVM alive; the isStarted() check prevents a second
	 * worker while one is running.
	 */
	public synchronized void start() {
		if (isStarted()) {
			log.trace("start() eventQueue is already started");
		} else {
			eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "EventQueue");

			eventQueueThread.setDaemon(true);
			eventQueueThread.start();

			stop = false;
		}
	}

	/**
	 * Sets the flag and notifies all three monitors the worker may wait on, without waiting for it
	 * to finish.
	 */
	public synchronized void stop() {
		stop = true;
		notifyAll();
		wakeUpWaitingWorker();
	}

	/**
	 * wakes up the worker thread if it waits for communication or the retry interval
	 */
	private void wakeUpWaitingWorker() {
		synchronized (communicationAvailableWaitSync) {
			communicationAvailableWaitSync.notifyAll();
		}

		synchronized (retryWaitSync) {
			retryWaitSync.notifyAll();
		}
	}

	/**
	 * Like stop(), but then joins the worker for up to 300000 ms; start() must have created
	 * eventQueueThread before this is called.
	 */
	public void stopJoin() {
		log.trace("stopJoin() EventQueue requested");
		stop = true;

		log.trace("Before Notify All");

		synchronized (this) {
			notifyAll();
		}

		wakeUpWaitingWorker();

		log.trace("After Notify All");

		try {
			eventQueueThread.join(300000);
		} catch (Exception ex) {
			log.fatal("stop EventQueue runs into:", ex);
		}

		log.trace("eventQueueThread isAlive: " + eventQueueThread.isAlive());
		log.trace("stop() EventQueue stoped");
	}

	/**
	 * unprotected method, synchronize on eventQueue is done by caller
	 */
	private List getNextTransientEvents(int size) {
		// Copies up to size events from the head of the buffer without removing them. Example: 3
		// buffered with size 5 gives all 3, and 7 buffered with size 5 gives the oldest 5.
		if (eventQueue.isEmpty()) {
			return ListUtils.EMPTY_LIST;
		}

		int amountOfTransientEvents = eventQueue.size();

		if (amountOfTransientEvents < size) {
			size = amountOfTransientEvents;
		}

		List events = new ArrayList(size);
		Iterator it = eventQueue.iterator();

		while (it.hasNext() && size > 0) {
			try {
				Properties transientEvent = (Properties) it.next();
				events.add(transientEvent);

				size--;
			} catch (Exception ex) {
				log.error("getNextTransientEvents() runs into", ex);
			}
		}

		return events;
	}

	/**
	 * Linear search over the ids loaded in init, so init must have run.
	 */
	private boolean isConfiguredUnitId(long eventUnitId) {
		for (int x = 0; x < unitIds.length; x++) {
			if (unitIds[x] == eventUnitId) {
				return true;
			}
		}

		return false;
	}

	private boolean isTransientEventsAvailable() {
		boolean transientAvailable;

		synchronized (eventQueue) {
			transientAvailable = !eventQueue.isEmpty();
		}

		return transientAvailable;
	}

	/**
	 * Drains the buffer into the EventStore in FIFO order; an event whose store call fails is
	 * logged and is no longer kept in the buffer.
	 */
	private void storeAllTransientEventsPersistent() {
		log.trace("storeAllTransientEventsPersistent started");

		synchronized (eventQueue) {
			while (!eventQueue.isEmpty()) {
				Properties eventTmp = (Properties) eventQueue.remove();

				if (log.isTraceEnabled())
					log.trace("storing:" + eventTmp);

				try {
					EventStore.getSharedInstance().storeEvent(eventTmp);
				} catch (IOException ex) {
					log.error("storeAllTransientEventsPersistent() runs into:", ex);
				}
			}
		}

		log.trace("storeAllTransientEventsPersistent ended");
	}

	/**
	 * Shared between a caller of add(Properties, long) and the worker; transmittedEvent stays null
	 * until eventTransmitted sets it.
	 */
	class NotificationWrapper {

		Properties transmittedEvent;

	}

	/**
	 * Wait condition for add(Properties, long): finished once the worker has reported the event as
	 * transmitted.
	 */
	static class NotificationSendWait
		extends AbstractActiveWait {

		NotificationWrapper notification;
		private final EventQueueImpl owner;

		NotificationSendWait(EventQueueImpl owner) {
			this.owner = owner;
		}

		protected boolean isFinished() {
			return (notification.transmittedEvent != null);
		}
	}
}
