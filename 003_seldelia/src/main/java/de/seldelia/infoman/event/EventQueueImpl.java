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
 * Diese Klasse verwaltet die Warteschlange zum senden von Events an den Server.
 * Sollte gerade keine Netzwerkverbindung existieren, so werden die Events lokal
 * auf der Festplatte verwaltet. Wenn die Anzahl der mit initialisierten Parameter
 * maximale gehaltenen Events erreicht ist, wird jedes weitere Ereignis verworfen. 
 */
public final class EventQueueImpl implements Runnable, EventQueue, EventTransmissionListener, EventSenderListener {
    /**
     * Caches the class object in a static field and resolves it by name once; loadClass turns a
     * ClassNotFoundException into a NoClassDefFoundError.
     */
    private static final Log log = LogFactory.getLog(EventQueueImpl.eventQueueImplClass == null ? (EventQueueImpl.eventQueueImplClass = loadClass("de.seldelia.infoman.event.EventQueueImpl")) : EventQueueImpl.eventQueueImplClass);

    /** Es werden Defaultmaessig 1 Events pro Durchlauf versendet */
    private static final int DEFAULT_MAX_EVENTS_PER_TRANSMISSION = 1;

    /** Per Default werden Grundsaetzlich 10000 Events lokal gehalten bevor sie verworfen werden */
    private static final int DEFAULT_MAX_STORED_EVENTS = 10000;

    /**   aktiviert die Queue: Events im Speicher (schnell aber fluechtig) */
    private static final int TRANSIENT = 1;

    /** Events werden persistent auf die Festplatte geschrieben. */
    private static final int PERSISTENT = 2;

    /** Der Speicher fuer transiente Events im Arbeitsspeicher */
    private final Buffer eventQueue;

    /** Teil des Wartemechanismus des Event Transmission Listeners */
    private final Map eventNotificationObjects = new HashMap();

    /** Synchronisationsobjekt zum Warten auf verfuegbare Kommunikation */
    private final Object communicationAvailableWaitSync = new Object();

    /** Warten bis wieder versendet werden darf */
    private final Object retryWaitSync = new Object();

    /** Maximale Anzahl Events pro Uebertragung, abhaengig von der Anzahl erfolgloser Versuche */
    private RangedProperty maxEventsPerTransmission;

    /** Thread in dem Events zum Server versendet werden */
	private Thread eventQueueThread;

	/** Kommunikation ueber Netzwerk verfuegbar */
	private volatile boolean communicationAvailable = true;

	/**
	 * Set once the store reaches maxStoredEvents. The first add after the store drops below the
	 * limit clears it.
	 */
	private volatile boolean eventStoreIsFull;

	/** Soll der Thread beendet werden?  */
	private volatile boolean stop = false;

	/** Die Konfigurationseinstellungen merken sich die maximale Anzahl an Events,
	 * bevor Events verworfen werden.
	 * Wenn auf -1 gesetzt wird, so werden Grundsaetzlich alle Events gespeichert.
	 * */
	private int maxStoredEvents = DEFAULT_MAX_STORED_EVENTS;

	/** Aktueller Modus: TRANSIENT oder PERSISTENT */
	private int state;

	/** Initialisiere die Warteschlange */
	public EventQueueImpl() {
		// eventQueue akzeptiert nur Properties
		eventQueue = BufferUtils.synchronizedBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
				PredicateUtils.instanceofPredicate(propertiesClass == null ? (propertiesClass = loadClass("java.util.Properties")) : propertiesClass)));
	}

	/**
	 * Dieses Objekt wird direkt den EventStore uebergeben oder eben auch nicht. 
	 * Hier wird ueberprueft, ob die Maximale Anzahl an lokal gesicherten Event
	 * nicht ueberschritten wurde.  
	 */
	public synchronized void add(Properties event) {
		// A limit of -1 turns the check off. When the limit is first reached, the incoming event
		// is still stored and then replaced by a message event, which takes the normal path below.
		// Later events are dropped until the store falls below the limit.
		if (maxStoredEvents > -1 && EventStore.getSharedInstance().size() >= maxStoredEvents) {
			if(eventStoreIsFull){
				log.debug("EventStore is full, discard event");
				return;
			}
			try {
				EventStore.getSharedInstance().storeEvent(event);
			} catch (IOException ex) {
				log.error("add() runs into",ex);
			}
			event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { "maxStoredEvents!" });
			eventStoreIsFull = true;
			log.warn("EventStore is full, discard all following events");
		}else if (eventStoreIsFull){
			eventStoreIsFull = false;
		}

		try {
			synchronized(eventQueue) {
				// The hash is taken before the property is set, so it equals the key computed at
				// the start of add(event, timeout), as long as the event is not changed in
				// between.
				event.setProperty("internal.hashCode",Integer.toString(event.hashCode(),16));
				if (state == TRANSIENT) {
					eventQueue.add(event);
					if (log.isTraceEnabled())
					  log.trace("ADD(Event) is in TRANSIENT MODE  (" + eventQueue.size() + " Events in Queue)");			
				} else {
					EventStore.getSharedInstance().storeEvent(event);
					if (log.isTraceEnabled())
					  log.trace("ADD(Event) is in PERSISTENT MODE (" + EventStore.getSharedInstance().size() + " Events in Queue)");
				}
			}

			// Wakes run() from its wait on this monitor. This is legal because add holds that
			// monitor.
			notifyAll();
		} catch (IOException ex) {
			log.error("add() runs into",ex);
		}
	}

	public void add(Properties event, long timeout) throws IOException {
		Integer hashCode = new Integer(event.hashCode());
		NotificationWrapper notification = new NotificationWrapper();

		synchronized (eventNotificationObjects) {
			eventNotificationObjects.put(hashCode, notification);
		}

		// The lock is taken before add, so eventTransmitted cannot notify before this thread
		// waits. The loop also re-checks transmittedEvent, so an early result is not missed.
		synchronized (notification) {
			add(event);

			long endTime = System.currentTimeMillis() + timeout;

			// Waits in slices of timeout/100, at least 1 ms. For example, a timeout of 5000 gives
			// 50 ms per wait until the deadline or a result.
			do {
				try {
					// wait(0) would block without limit
					notification.wait(Math.max(1, timeout / 100));
				} catch (InterruptedException ex) {
					// nothing to do here
				}
			} while (notification.transmittedEvent == null && System.currentTimeMillis() < endTime);
		}

		synchronized (eventNotificationObjects) {
			eventNotificationObjects.remove(hashCode);
		}

		// The entry is already unregistered, so a transmission reported after this point notifies
		// no one.
		if (notification.transmittedEvent == null)
			throw new IOException("Event transmission timeout. Later transmission possible.");
	}

	public void eventSenderRetransmitAgain() {
		synchronized (retryWaitSync) {
			retryWaitSync.notifyAll();
		}
		log.trace("eventSenderRetransmitAgain()");
	}

	public void eventTransmitted(int originalHashCode, Properties event) {
		Integer hashCode = new Integer(originalHashCode);
		NotificationWrapper notification = null;

		synchronized (eventNotificationObjects) {
			notification = (NotificationWrapper)eventNotificationObjects.get(hashCode);
		}

		// Events added without a timeout have no registered waiter.
		if (notification == null)
			return;

		notification.transmittedEvent = event;

		synchronized (notification) {
			notification.notifyAll();
		}
	}

	/**
	 * Holt eine Liste an noch zu versendenen Events aus entweder dem lokalen Speicher oder Festplatte raus.
	 */
	public List getEvents(int quantity) {
		synchronized (eventQueue) {
			if (state == TRANSIENT)
				return getNextTransientEvents(quantity);

			return EventStore.getSharedInstance().getNextPersistendEvents(quantity);
		}
	}

	public int getMode() {
		return state;
	}

	/**
	 * Setzt die Standardwerte beim start des Programms
	 */
	public void init(Properties configuration) {
		// verwalte die Konfigurationseinstellungen entsprechend
		try {
			maxEventsPerTransmission = new ThresholdProperty(configuration, "network.event.maxEventsPerTransmission", integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass);
		} catch(Exception ex) {
			log.error("runs during configure maxEventsPerTransmission into",ex);
			maxEventsPerTransmission = new ThresholdProperty("network.event.maxEventsPerTransmission", new Integer(DEFAULT_MAX_EVENTS_PER_TRANSMISSION));
		}
		maxStoredEvents = ConfigParserUtil.parseInteger(configuration.getProperty("network.event.maxStoredEvents"));

		// Starts in PERSISTENT so anything already in the EventStore is sent before in-memory
		// events. The mode turns TRANSIENT only after a successful batch leaves the store empty.
		state = PERSISTENT;
		log.trace("inital event mode set to persistent");

	}

	/**
	 * @return true, wenn Kommunikation verfuegbar ist
	 */
	public boolean isCommunicationAvailable() {
		return communicationAvailable;
	}

	/**
	 * Ueberprueft, ob persistente Events existieren
	 * @return true, wenn keine persistenten Events vorhanden sind
	 */
	public boolean isEmpty() {
		// Only the persistent store is checked, so in-memory events do not affect the result.
		return !EventStore.getSharedInstance().isPersistentEventsAvailable();
	}

	/**
	 * ueberprueft, ob der Thread existiert und nicht geplant ist zu terminieren
	 */
	public synchronized boolean isStarted() {
		if (eventQueueThread != null)
			return !stop && eventQueueThread.isAlive();

		return false;
	}

	/**
	 * ueberprueft, ob der Thread gestoppt wurde (True, wenn er gestoppt wurde)
	 */
	public boolean isStoped() {
		return stop;
	}

	/**
	 * Thread Endloslooper, persistenten und transienten Eventspeicher abfragen und bei jedem Event pro durchlauf es 
	 * durch die Schlange reingehen. Solange kein Thread Stop erzeugt wurde.
	 */
	public void run() {
		// Clears the flag so a thread started again after stop() keeps looping.
		stop = false; // Sicherheitshalber

		try {
			while (!stop) {
				if (!EventStore.getSharedInstance().isPersistentEventsAvailable() && !isTransientEventsAvailable()) {
					try {
						synchronized (this) {
							wait();
						}
					} catch (InterruptedException ex) {
						log.debug("runs into",ex);
					}
				}

				if (!communicationAvailable) {
					log.trace("EventQueue put to sleep because Communication is not available");
					try {
						synchronized (communicationAvailableWaitSync) {
							communicationAvailableWaitSync.wait();
						}
					} catch (InterruptedException ex) {
						log.debug("interrupted during sleep !wlanAvailable runs into",ex);
					}
				}

				// The batch size is looked up by the sender's current count of unsuccessful sends.
				int maxEventCount = ((Integer)maxEventsPerTransmission.getProperty(Main.eventSender.getUnsuccessfulCounter())).intValue();

				if (log.isTraceEnabled())
				  log.trace("try to get events, maxEventCount: " + maxEventCount + ", UnsuccessfulCounter: " + Main.eventSender.getUnsuccessfulCounter());

				List events = getEvents(maxEventCount);

				if (log.isTraceEnabled()) {
					log.trace("run() send "+" mode: " + state + " Try to send  "+events.size()+" events : " + size() +" events in queue");
				}

				// Remove events, we don't want to send
				events = EventUtil.grepEvents(events);

				if (events.size() > 0){

					InfomanMain.getCommunicationManager().getSender().waitUntilCommunicationIsAllowed();
					int[] eventReturnCodes = Main.eventSender.send(events);

					boolean successful = false;
					// verify if all events got successfully sent
					for (int index = 0; index < eventReturnCodes.length; index++) {
						//Workaround for the "Initial Geof Event Problem"
						Properties eventGf = (Properties)events.get(index);
						// Events with req "gf" count as sent whatever the server returned, so they
						// are removed and never retried.
						if("gf".equals(eventGf.getProperty("req"))){
							 eventReturnCodes[index] = 0;
							 log.trace("Inital Geof Event Workaround");
						}

						// Only code 0 counts as success. The first other code ends the batch, and
						// the remaining events stay queued for the next round.
						switch (eventReturnCodes[index]) {
						case 0:
							synchronized (eventQueue) {
								if (state == PERSISTENT)
									EventStore.getSharedInstance().removePersistentEvent((Properties)events.get(index));
								else{
									log.trace("remove transient event: "+events.get(index));
									eventQueue.remove((Properties) events.get(index));
								}
							}
							Properties event = (Properties) events.get(index);

							try {
								eventTransmitted(Integer.parseInt(event.getProperty("internal.hashCode").trim(),16),event);
							} catch (Exception ex) {
								log.error("runs during notify about successful event transmission into",ex);
							}

							successful = true;
							break;
						default:
							successful = false;
							// After the loop's own increment, index exceeds the length, so the
							// loop ends.
							index = eventReturnCodes.length; // quit for loop
						} // end switch
					} // end for

					// True only if every event in the batch was handled as code 0, because any
					// failure stops the loop with successful set to false.
					if (successful) {
						synchronized (eventQueue) { // check whether there are no more persistent events in the queue
							if (state == PERSISTENT && !EventStore.getSharedInstance().isPersistentEventsAvailable()) {
								state = TRANSIENT;
								if (log.isTraceEnabled())
								  log.trace("send mode set to transient (" + EventStore.getSharedInstance().size() + " persistent events)");
							}
						}
					} else {
						synchronized (eventQueue) {
							if (state == TRANSIENT) {
								// In-memory events are moved to disk before the switch, so
								// getEvents reads them from the store and they survive while the
								// retry wait lasts.
								storeAllTransientEventsPersistent();
								state = PERSISTENT;
								log.trace("send mode set to persistent");
							}
						}

						long retryInterval = Main.eventSender.getSendRetryInterval();

						if(log.isDebugEnabled())
						  log.debug("EventQueue: pending events: " + EventStore.getSharedInstance().size() + " retry in " + retryInterval + " ms");

						if (retryInterval > 0) {

							// Registering the listener lets eventSenderRetransmitAgain cut the
							// retry wait short through retryWaitSync.
							if (Main.eventSender.getEventSenderListener() == null)
								Main.eventSender.setEventSenderListener(this);


							// wait for retry interval or a retransmit notification
							try {
								synchronized (retryWaitSync) {
									retryWaitSync.wait(retryInterval);
									
								}
							} catch (InterruptedException ex) {
								log.trace("interrrupted during retry wait");
							}
						}
					} // end if - else
				}
			}
		} catch(Throwable ex) {
			try {
			  log.fatal("FATAL: unexpected runtime exception during send Queue", ex);
			} finally {
			  // In finally so the process exits even if logging throws.
			  System.exit(1);
			}
		}
		if (stop)
			log.debug("EventQueue stopped due to stop member is set to false");
	}

	/**
	 * Setzt, ob Kommunikation verfuegbar ist, und weckt die Warteschlange gegebenenfalls auf.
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
	 * Schaltet in den Modus Persistent und speichert alle transienten Events auf der Festplatte.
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
							log.error("setPersistenceMode() runs into:",ex);
						}
					}
				} else
					log.trace("Event Queue already set to PERSISTENT");
			}
		log.trace("setPersistenceMode() finished");
	}

	/**
	 * @return Anzahl der Events in der Warteschlange
	 */
	public int size() {
		synchronized (eventQueue) {
			if (state == TRANSIENT)
				return eventQueue.size();

			return EventStore.getSharedInstance().size();
		}
	}

	/**
	 * diese Methode soll die Warteschlange starten
	 */
	public synchronized void start() {
		if (isStarted())
			log.trace("start() eventQueue is already started");
		else {
			// A daemon thread does not keep the JVM alive on its own.
			eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "EventQueue");
			eventQueueThread.setDaemon(true);
			eventQueueThread.start();
			stop = false;
		}
	}

	/**
	 * Fordert das Beenden des Threads an
	 */
	public synchronized void stop() {
		stop = true;
		// Wakes all three wait points in run(): this monitor, the communication wait and the retry
		// wait.
		notifyAll();
		wakeUpWaitingWorker();
	}

	/**
	 * Weckt den Thread auf, wenn er auf Kommunikation oder das Wiederholungsintervall wartet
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
	 * Fordert das Beenden des Threads an und wartet auf sein Ende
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
			// Waits at most 300000 ms (5 minutes), then returns whether or not the thread has
			// ended.
			eventQueueThread.join(300000); // Maximale warteZeit gleich 5 Minuten
		} catch (Exception ex) {
			log.fatal("stop EventQueue runs into:",ex);
		}

		log.trace("eventQueueThread isAlive: "+eventQueueThread.isAlive());

		log.trace("stop() EventQueue stoped");
	}

	/**
	 * Holt dynamisch eine Liste an noch zu versendenen Events aus dem lokalen Speicher raus.
	 */
	private List getNextTransientEvents(int size) {
		// Returns the shared immutable empty list, which callers must not modify.
		if (eventQueue.isEmpty())
			return ListUtils.EMPTY_LIST;

		int amountOfTransientEvents = eventQueue.size();

		if (amountOfTransientEvents < size)
			size = amountOfTransientEvents;

		List events = new ArrayList(size);

		// Runs under the eventQueue lock held by getEvents. Events are only copied here and leave
		// the queue once run() sees them sent.
		Iterator it = eventQueue.iterator();

		while (it.hasNext() && size > 0) {
			Properties transientEvent;
			try {
				transientEvent = (Properties)it.next();
				events.add(transientEvent);
				size--;
			} catch (Exception ex) {
				log.error("getNextTransientEvents() runs into",ex);
			}
		}

		return events;
	}

	/**
	 * hier wird ueberprueft, ob transiente Events vorhanden sind bzw. existieren
	 * @return ueberprueft ob sich Events in der Warteschlange befinden
	 */
	private boolean isTransientEventsAvailable() {
		synchronized (eventQueue) {
			return !eventQueue.isEmpty();
		}
	}

	/**
	 * Speichert alle transienten Events auf der Festplatte.
	 */
	private void storeAllTransientEventsPersistent() {
		log.trace("storeAllTransientEventsPersistent started");

		synchronized (eventQueue) {
			while (!eventQueue.isEmpty()) {
				// Takes events from the FIFO head, so they reach the store in arrival order. A
				// failed store is logged and the event is lost.
				Properties eventTmp = (Properties)eventQueue.remove();
				if(log.isTraceEnabled())
				  log.trace("storing:"+eventTmp);

				try {
					EventStore.getSharedInstance().storeEvent(eventTmp);
				} catch (IOException ex) {
					log.error("storeAllTransientEventsPersistent() runs into:",ex);
				}
			}
		}

		log.trace("storeAllTransientEventsPersistent ended");
	}
  static Class eventQueueImplClass;
  static Class propertiesClass;
  static Class integerClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /** Haelt das uebertragene Event fuer einen wartenden Aufrufer */
  class NotificationWrapper {
    Properties transmittedEvent;
  }
}
