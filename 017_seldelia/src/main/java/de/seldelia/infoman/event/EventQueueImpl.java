package de.seldelia.infoman.event;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.EventUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.EventStore;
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
 * Event queue implementation.
 * Provide event storing steered by the {@link de.seldelia.infoman.event.EventSender} returned return values.
 */
public final class EventQueueImpl implements Runnable, EventQueue, EventTransmissionListener, EventSenderListener{
	private static final Log log = LogFactory.getLog(EventQueueImpl.class);

	/*
	 * Constants
	 * *******************************************************************************/
	private static final int DEFAULT_MAX_EVENTS_PER_TRANSMISSION = 1;
	private static final int DEFAULT_MAX_STORED_EVENTS = 10000;

	/*
	 * Member variables
	 * *******************************************************************************/
	/**
	 * Event queue store.
	 * It contains all {@link java.util.Properties} event objects
	 * which need to be sent.
	 */
	private final Buffer eventQueue = BufferUtils.synchronizedBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils.instanceofPredicate(Properties.class)));

	/**
	 * Waiters are keyed by the event's hash code. Events with equal contents get the same key, so
	 * a later put replaces the earlier waiter.
	 */
	private final Map eventNotificationObjects=new HashMap();


	/**
	 * Object used to synchronize with event sender while communication is not
	 * allowed or available.
	 */
	private final Object communicationAvailableWaitSync = new Object();
	private volatile boolean communicationAvailable = true;
	/**
	 * Used to sleep on event sending retries
	 */
	private final Object retryWaitSync = new Object();

	/**
	 * Maximum events what should transmitted in one run/method call.
	 * The number of events has to be configured in the main config file.
	 */
	private RangedProperty maxEventsPerTransmission;

	/**
	 * Thread to run the event queue
	 */
	private Thread eventQueueThread;

	/**
	 * used to validate event unit ids
	 */
	private long[] unitIds;

	private volatile boolean signalizedEventStoreIsFull;

	/**
	 * stop flag for main loop
	 */
	private volatile boolean stop = false;

	/**
	 * Maximum number of events which will be hold in event queue.
	 * If more events are added, then the event will discarded.
	 * -1 means no limit.
	 */
	private int maxStoredEvents = DEFAULT_MAX_STORED_EVENTS;

	/**
	 * Info what is the next event storage engine to choose.
	 * The value of transient represents that the event will stored only in memory.
	 * The value of persistent means that the event will stored in a persistent way (eg. storage).
	 */
	private int state;

	/**
	 * State info for {@link #state} that the event will stored only in memory.
	 */
	private static final int TRANSIENT = 1;
	/**
	 * State info for {@link #state} that the event will stored in a persistent way (eg. storage) until
	 * all events transfered successfull and EventStore is empty again.
	 */
	private static final int PERSISTENT = 2;

	/*
	 * Implementation of EventQueue
	 * *******************************************************************************/

	/*
	 * Simple precondition check and if the check succeeds the event will added immediately
	 * to internal storage.
	 */

	/*
	 * The state machine of the Event Queue Implementation running persistent
	 * until all events transfered successfull.
	 * In the case that all events are transfered successfull the state machine changes
	 * into transient state.
	 */

	public synchronized void add(Properties event){
		// A limit of -1 disables both checks, so the queue grows without bound.
		if (maxStoredEvents > -1) {
			int size = size();
			// When the queue holds exactly maxStoredEvents, the incoming event is swapped for a
			// "store full" marker event, so the count reaches max+1. After that every add is
			// discarded until sending brings it down again. With the default of 10000, event 10001
			// becomes the marker and event 10002 is dropped.
			if (size > maxStoredEvents) {
				log.debug("EventStore is full, discard event");
				return;
			} else if (size == maxStoredEvents) {
				/* replace the event by one which indicates that the event store is full
				 */
				event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] {"maxStoredEvents!"});
			}
		}
		try {
			synchronized (eventQueue) {
				// remember the hash code to notify waiting senders after transmission
				event.setProperty("internal.hashCode", Integer.toString(event.hashCode(),16));
				if (state == TRANSIENT){
					eventQueue.add(event);
					if (log.isTraceEnabled())
							log.trace("ADD(Event) is in TRANSIENT MODE  ("+eventQueue.size()+" Events in Queue)");
				} else {
					EventStore.getSharedInstance().storeEvent(event);
					if (log.isTraceEnabled())
						log.trace("ADD(Event) is in PERSISTENT MODE ("+EventStore.getSharedInstance().size()+" Events in Queue)");
				}
			}
			// This wakes the send loop, which waits on this object when nothing is queued.
			notifyAll();
		} catch (IOException ex) {
			log.error("add() runs into", ex);
		}
	}

	public void add(Properties event, long timeout) throws IOException{
		// The hash is taken before add() sets "internal.hashCode". That property changes the
		// Properties hash, and add() computes its stored value at the same point, so both sides
		// use the same number.
		Integer hashCode=new Integer(event.hashCode());
		NotificationWrapper notification=new NotificationWrapper();
		synchronized(eventNotificationObjects){
			eventNotificationObjects.put(hashCode, notification);
		}
		synchronized(notification){
			add(event);
			try{
				NotificationSendWait swait=new NotificationSendWait(this);
				swait.notification=notification;
				swait.setPollingDivisor(100);
				// Timeouts above Integer.MAX_VALUE wrap when cast to int.
				swait.activeWait((int)timeout);
			}catch(ActiveWaitCancelException ex){
				throw new IOException(ex.getClass().getName());
			}catch(ActiveWaitTimeoutException ex){
				log.trace("activeWait timout");
			}catch(InterruptedException ex){
				log.error("wait for synchronous event sending () runs into", ex);
			}
		}
		// The entry is removed after waiting, so a late eventTransmitted finds no waiter and
		// returns.
		synchronized(eventNotificationObjects){
			eventNotificationObjects.remove(hashCode);
		}
		// Timeout and interruption both end up here. The event itself stays queued and is still
		// sent later.
		if(notification.transmittedEvent==null){
			// sending was canceld or not successful
			throw new IOException("Event transmission timeout. Later transmission possible.");
		}
	}

	public void eventSenderRetransmitAgain(){
		synchronized(retryWaitSync){
			retryWaitSync.notifyAll();
		}
		log.trace("eventSenderRetransmitAgain()");
	}

	public void eventTransmitted(int originalHashCode, Properties event){
		Integer hashCode=new Integer(originalHashCode);
		NotificationWrapper notification=null;
		synchronized(eventNotificationObjects){
			notification=(NotificationWrapper)eventNotificationObjects.get(hashCode);
		}
		if(notification == null){ // nobody waits for this event
			return;
		}
		// The field is set before locking because NotificationSendWait polls it through
		// isFinished() rather than waiting for this notify.
		notification.transmittedEvent=event;
		synchronized(notification){
			notification.notifyAll();
		}
	}

	/**
	 * The returned events are still in the queue or store. They are removed only after the sender
	 * reports them as successful or as rejected for an unconfigured unit.
	 */
	public List getEvents(int quantity){
		synchronized (eventQueue) {
			if (state == TRANSIENT){
				return getNextTransientEvents(quantity);
			} else {
				return EventStore.getSharedInstance().getNextPersistendEvents(quantity);
			}
		}
	}

	public int getMode() {
		return this.state;
	}

	public void init(Properties configuration) {
		try {
			maxEventsPerTransmission = new ThresholdProperty(configuration, "network.event.maxEventsPerTransmission", Integer.class);
		} catch (Exception ex) {
			log.error("runs during configure maxEventsPerTransmission into", ex);
			maxEventsPerTransmission = new ThresholdProperty("network.event.maxEventsPerTransmission", new Integer(DEFAULT_MAX_EVENTS_PER_TRANSMISSION));
		}

		this.maxStoredEvents = ConfigParserUtil.parseInteger(configuration.getProperty("network.event.maxStoredEvents"));

		/* before start we don't know that we have events in store. So start always in persistent mode.
		 * and change to transient if everything is transfered.
		 */
		this.state = PERSISTENT;
		log.trace("inital event mode set to persistent");
		unitIds = Main.getAllUnitIds(configuration);
	}

	/** Returns if communication is available.
	 */
	public boolean isCommunicationAvailable(){
		return communicationAvailable;
	}

	/**
	 * Returns if the persistent event store is empty.
	 * It suggest that the transient event queue is empty as soon as the
	 * persistent queue is empty. This is handled by the state machine of
	 * the Event Queue Implementation.
	 * @return true if the persistent event store is empty, else false.
	 */
	public boolean isEmpty() {
		return !(EventStore.getSharedInstance().isPersistentEventsAvailable());
	}

	/**
	 * Is this event queue started and runs?
	 * @return true if started else false.
	 */
	public synchronized boolean isStarted() {
		if (eventQueueThread != null) {
			return (!stop && eventQueueThread.isAlive());
		} else {
			return false;
		}
	}

	public boolean isStoped(){
		return stop;
	}

	public void run() {
		stop = false;

		try {
			while ( !stop ) {
				synchronized(this) {
					// stop and the queue contents are checked under the same lock that add() and
					// stop() hold when they call notifyAll, so a wakeup cannot slip in before
					// wait().
					if (!stop && !EventStore.getSharedInstance().isPersistentEventsAvailable() && !isTransientEventsAvailable()) {
						try {
							wait();
						} catch (java.lang.InterruptedException ex ) {log.debug("runs into", ex);}
					}
				}

				if (!communicationAvailable) {
					log.trace("EventQueue put to sleep because Communication is not available");
					try {
						synchronized(communicationAvailableWaitSync) {
							// This re-check under the lock works because
							// setCommunicationAvailable(true) sets the flag before it notifies on
							// this object.
							if (!communicationAvailable && !stop) {
								communicationAvailableWaitSync.wait();
							}
						}
					} catch (java.lang.InterruptedException ex) {
						log.debug("interrupted during sleep !wlanAvailable runs into", ex);
					}
				}

				int maxEventCount = ((Integer)maxEventsPerTransmission.getProperty(Main.eventSender.getUnsuccessfulCounter())).intValue();

				if (log.isTraceEnabled())
					log.trace("try to get events, maxEventCount: "+maxEventCount+", UnsuccessfulCounter: "+Main.eventSender.getUnsuccessfulCounter());
				// get one event or as much as are configured to transmit
				List events = getEvents(maxEventCount);
				if (log.isTraceEnabled())
					log.trace("run() send  mode: "+state+" Try to send  "+events.size()+" events : "+size()+" events in queue");
				// From here on, the return codes and "events" refer to this filtered list, not to
				// the list getEvents returned.
				events = EventUtil.grepEvents(events);
				// check if we got at least one event
				if (events.size() > 0) {
					boolean success = false;


					// wait until communication is allowed
					InfomanMain.getCommunicationManager().getSender().waitUntilCommunicationIsAllowed();

					// send events to the server
					int[] eventReturnCodes = Main.eventSender.send(events);

					// The loop ends at the first event that is not treated as sent. Earlier events
					// are already removed, and later ones stay queued to be resent in order.
					for (int i=0 ; i < eventReturnCodes.length; i++) {
						// Workaround: events with request "gf" always count as successful
						Properties eventGf = (Properties) events.get(i);
						if ("gf".equals(eventGf.getProperty("req"))){
							eventReturnCodes[i] = EventSender.SUCCESFUL;
							log.trace("Inital Geof Event Workaround");
						}

						switch (eventReturnCodes[i]) {
							case EventSender.SUCCESFUL:
								// remove from internal store (synchronized)
								synchronized (eventQueue) {
									if (state == PERSISTENT) {
										// remove from medium
										EventStore.getSharedInstance().removePersistentEvent((Properties) events.get(i));
									} else {
										if (log.isTraceEnabled())
											log.trace("remove transient event: "+events.get(i));
										// remove from queue in memory
										eventQueue.remove((Properties) events.get(i));
									}
								}
								// notify callers of add(event, timeout) which are waiting for the sent event
								try{
									Properties event=(Properties)events.get(i);
									// The stored value is the hash in base 16 and may be negative.
									// For example 255 is stored as "ff" and -1 as "-1", and
									// parseInt with radix 16 turns it back into the same int.
									eventTransmitted(Integer.parseInt(event.getProperty("internal.hashCode").trim(),16), event);
								}catch(Exception ex){
									log.error("runs during notify about successful event transmission into", ex);
								}
								success = true;
								break;
							case EventSender.RETRY:
								success = false;
								i = eventReturnCodes.length;
								break;
							case EventSender.REJECTED:
								// A rejected event is dropped only if its unit id is not
								// configured. A rejected event of a configured unit stops the
								// batch and is retried like RETRY.
								success = true;
								// remove from internal event queue
								synchronized (eventQueue) {
									Properties rejectedEvent = (Properties) events.get(i);
									long eventUnitId = 0;
									try {
										// A missing "u" property also ends up in the
										// NumberFormatException branch, so such an event stays
										// queued.
										eventUnitId = Long.parseLong(rejectedEvent.getProperty("u"));
									} catch (NumberFormatException nex) {
										log.error("invalid event unitId" + rejectedEvent);
										success = false;
										i = eventReturnCodes.length;
										break;
									}
									// rejected events of units which are not configured are dropped
									if (!isConfiguredUnitId(eventUnitId)) {
										log.warn("remove event with not configured unit id: "+events.get(i));
										if (state == PERSISTENT) {
											EventStore.getSharedInstance().removePersistentEvent((Properties) events.get(i));
										} else {
											eventQueue.remove((Properties) events.get(i));
										}
									} else {
										success = false;
										i = eventReturnCodes.length;
									}
								}
								break;
							default:
								success = false;
								i = eventReturnCodes.length;
						}
					}

					// The loop stops at the first failure, so success is true only if every
					// processed event was removed.
					if (success) { // all events transfered successfull
						synchronized (eventQueue){
							// check if we transmitted all events
							if ((state == PERSISTENT) && (!EventStore.getSharedInstance().isPersistentEventsAvailable())) {
								//  persistent event store is empty now
								state = TRANSIENT;
								if (log.isTraceEnabled()) {
									log.trace("send mode set to transient ("+EventStore.getSharedInstance().size()+" persistent events)");
								}
							}
						}
					} else { // something failed
						// Moving the memory events and switching state happen under the same lock
						// as add(), so no new event can land in memory in between.
						synchronized (eventQueue) {
							if (state == TRANSIENT) {
								// move all events from event queue to persistent event store
								storeAllTransientEventsPersistent();
								state = PERSISTENT;
								log.trace("send mode set to persistent");
							}
						}
						// Wait for retry interval
						long retryInterval = Main.eventSender.getSendRetryInterval();

						if (log.isDebugEnabled())
							log.debug("EventQueue: pending events: "+EventStore.getSharedInstance().size()+" retry in "+retryInterval + " ms");
						if(retryInterval > 0){
							// Registering here lets the sender end the retry wait early through
							// eventSenderRetransmitAgain().
							if(Main.eventSender.getEventSenderListener() == null)
								Main.eventSender.setEventSenderListener(this);
							try {
								synchronized(retryWaitSync) {
									// A retransmit request that arrives before this wait starts is
									// not remembered, so the full interval elapses.
									retryWaitSync.wait(retryInterval);
								}
							} catch (java.lang.InterruptedException ex) { log.trace("interrrupted during retry wait");}
						}
					}
				}
			}
		}catch(Throwable ex){
			try {
				log.fatal("FATAL: unexpected runtime exception during send Queue", ex);
			}
			finally {
				// Any Throwable in the send loop ends the whole JVM with status 1.
				System.exit(1);
			}
		}
		if (stop) {
			log.debug("EventQueue stopped due to stop member is set to false");
		}
	}

	public void setCommunicationAvailable(boolean comAvailable){
		if (log.isTraceEnabled()){
			log.trace("setCommunicationAvailable("+comAvailable+")");
		}
		if (comAvailable) {
			communicationAvailable = comAvailable;
			synchronized(communicationAvailableWaitSync) {
				log.trace("EventQueue wakeup, communication Available again!");
				communicationAvailableWaitSync.notifyAll();
			}
		} else {
			communicationAvailable = comAvailable;
		}

	}

	public synchronized void setPersistenceMode(){
		log.trace("setPersistenceMode() started");
		synchronized (eventQueue){
			if (this.state == TRANSIENT) { // Current state is transient
				this.state = PERSISTENT;
				if(!eventQueue.isEmpty()){
					try{
						storeAllTransientEventsPersistent();
					}catch(Exception ex){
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
			if (state == TRANSIENT){
				return eventQueue.size();
			} else {
				return EventStore.getSharedInstance().size();
			}
		}
	}

	/**
	 * Starts this event queue.
	 * The event queue runs then as thread.
	 * Does nothing if it runs already.
	 */
	public synchronized void start() {
		if (isStarted()) {
			log.trace("start() eventQueue is already started");
		} else {
			// As a daemon thread it does not keep the JVM alive; use stopJoin() to wait for it to
			// finish.
			eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "EventQueue");
			eventQueueThread.setDaemon(true);
			eventQueueThread.start();
			stop = false;
		}
	}

	/**
	 * Stops the thread.
	 * The stop method does not join the event queue thread.
	 * If you want to join this event queue thread than call {@link #stopJoin()}
	 * instead.
	 * @see #stopJoin()
	 */
	public synchronized void stop() {
		stop = true;
		notifyAll(); // don't wait forever if there were no events.
		// This also wakes a loop that is blocked waiting for communication, so it can see the stop
		// flag.
		synchronized(communicationAvailableWaitSync) {
			communicationAvailableWaitSync.notifyAll();
		}
	}

	/**
	 * Stops the thread and joins the event queue thread.
	 * If you do not want to join this event queue thread than call {@link #stop()}
	 * instead.
	 * @see #stop()
	 */
	public void stopJoin() {
		log.trace("stopJoin() EventQueue requested");
		stop = true;
		log.trace("Before Notify All");

		synchronized(this){
			// stopJoin() is not synchronized, so it takes this lock just to notify the send loop.
			notifyAll();
		}
		synchronized(communicationAvailableWaitSync) {
			communicationAvailableWaitSync.notifyAll();
		}

		log.trace("After Notify All");
		try {
			// Waits at most 300000 ms, that is five minutes, for the loop to finish its current
			// send or retry wait.
			eventQueueThread.join(300000);
		} catch (Exception ex) {
			log.fatal("stop EventQueue runs into:", ex);
		}

		log.trace("eventQueueThread isAlive: "+eventQueueThread.isAlive());
		log.trace("stop() EventQueue stoped");
	}

	/*
	 * Method implementation
	 * *******************************************************************************/

	/**
	 * Get next events from event queue.
	 * @param quantity number of events required from queue
	 */
	private List getNextTransientEvents(int quantity){
		// This shared empty list cannot be modified.
		if (eventQueue.isEmpty()) {
			return ListUtils.EMPTY_LIST;
		}

		// The request is capped at what is queued. Asking for 5 with 3 queued returns 3, and
		// asking for 0 returns an empty list.
		int amountOfTransientEvents = eventQueue.size();
		if(amountOfTransientEvents < quantity) {
			quantity = amountOfTransientEvents;
		}
		List events = new ArrayList(quantity);

		Iterator it = eventQueue.iterator();
		while( it.hasNext() && quantity > 0) {
			Properties transientEvent = null;
			try {
				// The synchronized buffer does not guard its iterator, so callers must hold the
				// eventQueue lock, as getEvents does.
				transientEvent = (Properties) it.next();
				events.add(transientEvent);
				quantity--;
			} catch (Exception ex) { log.error("getNextTransientEvents() runs into", ex); }
		}
		return events;
	}

	/**
	 * Check if a valid unit ID was given in event structure
	 * @param eventUnitId unit ID from event message
	 * @return boolean if valid otherwise false
	 */
	private boolean isConfiguredUnitId(long eventUnitId) {
		// unitIds is set only in init(), so init() must run before the queue thread handles
		// rejected events.
		for (int x = 0; x < unitIds.length; x++) {
			if (unitIds[x] == eventUnitId) {
				return true;
			}
		}
		return false;
	}

	/** Returns if there are {@link java.util.Properties} events in event queue.
	 *
	 * @return if there are {@link java.util.Properties} events in event queue
	 */
	private boolean isTransientEventsAvailable(){
		synchronized (this.eventQueue) {
			return !eventQueue.isEmpty();
		}
	}

	/**
	 * Each event is removed from memory before it is stored, so an event whose storing fails is
	 * logged and not kept anywhere.
	 */
	private void storeAllTransientEventsPersistent(){
		log.trace("storeAllTransientEventsPersistent started");
		synchronized( eventQueue ){
			while (!eventQueue.isEmpty()) {
				Properties eventTmp= (Properties) eventQueue.remove();
				if (log.isTraceEnabled()) {
					log.trace("storing:"+eventTmp);
				}
				try {
					EventStore.getSharedInstance().storeEvent(eventTmp);
				} catch (IOException ex) {
					log.error("storeAllTransientEventsPersistent() runs into:",ex);
				}
			}
		}
		log.trace("storeAllTransientEventsPersistent ended");
	}

	class NotificationWrapper{
		Properties transmittedEvent;
	}

	// internal static class to wait for transmission of synchronously sent events.
	static class NotificationSendWait extends AbstractActiveWait{
		private final EventQueueImpl owner;
		NotificationWrapper notification;
		NotificationSendWait(EventQueueImpl owner){
			this.owner=owner;
		}
		@Override
		protected boolean isFinished(){
			return notification.transmittedEvent!=null;
		}
	}
}
