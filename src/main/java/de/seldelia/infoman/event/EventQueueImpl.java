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
 * The Class EventQueueImpl.
 */
public final class EventQueueImpl implements Runnable, EventQueue,
    EventTransmissionListener, EventSenderListener {

  /** The Constant log. */
  private static final Log log = LogFactory.getLog(EventQueueImpl.class);

  /** The Constant DEFAULT_MAX_EVENTS_PER_TRANSMISSION. */
  private static final int DEFAULT_MAX_EVENTS_PER_TRANSMISSION = 1;

  /** default limit for maximum number of saved events. */
  private static final int DEFAULT_MAX_STORED_EVENTS = 10000;

  /** The Constant TRANSIENT. */
  private static final int TRANSIENT = 1;

  /** The Constant PERSISTENT. */
  private static final int PERSISTENT = 2;

  /** The event queue. */
  private final Buffer eventQueue = BufferUtils.synchronizedBuffer(BufferUtils
      .predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils
          .instanceofPredicate(Properties.class)));

  /** The event notification objects. */
  private final Map eventNotificationObjects = new HashMap();

  /** The communication available wait sync. */
  private final Object communicationAvailableWaitSync = new Object();

  /** The retry wait sync. */
  private final Object retryWaitSync = new Object();

  /** The max events per transmission. */
  private RangedProperty maxEventsPerTransmission;

  /** The event queue thread. */
  private Thread eventQueueThread;

  /** The communication available. */
  private volatile boolean communicationAvailable = true;

  /**
   * signaling event store is full.
   */
  private volatile boolean signalizedEventStoreIsFull;

  /** The stop. */
  private volatile boolean stop = false;

  /** The max stored events. */
  private int maxStoredEvents = DEFAULT_MAX_STORED_EVENTS;

  /** The state. */
  private int state;

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#add(java.util.Properties)
   */
  /**
   * Adds the.
   * 
   * @param event the event
   */
  public synchronized void add(Properties event) {

    // A limit of -1 or below turns the check off. Otherwise an event is accepted while size() is
    // at most maxStoredEvents. With the default 10000, the first add refused is the one that finds
    // 10001 entries.
    if (!(maxStoredEvents <= -1 || size() <= maxStoredEvents)) {

      log.debug("EventStore is full, discard event");

      // Only one notice is queued per full period. Later events are dropped silently until the
      // flag is cleared.
      if (signalizedEventStoreIsFull) {

        return;
      }

      // The incoming event is replaced, not added: the notice event takes its place, so the
      // original event is lost.
      event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
              5,
              new String[] {"maxStoredEvents!"});

      signalizedEventStoreIsFull = true;

      log.warn("EventStore is full signalized");

    } else if (signalizedEventStoreIsFull) {

      // Re-arms the notice once the queue is back within its limit.
      signalizedEventStoreIsFull = false;
    }

    try {
      // Holding the buffer's own lock keeps state and the target store consistent with run(),
      // which switches modes under the same lock.
      synchronized (eventQueue) {

        if (state == TRANSIENT) {

          // The hash is evaluated before the key is set, so it equals the key that add(event,
          // timeout) registered. run() parses it back with radix 16, and negative hashes
          // round-trip too: -26 becomes "-1a" and back.
          event.setProperty("internal.hashCode", Integer.toString(event
              .hashCode(), 16));

          eventQueue.add(event);

          if (log.isTraceEnabled()) {

            log.trace("ADD(Event) is in TRANSIENT MODE " + " ("
                + eventQueue.size() + " Events in Queue)");
          }
        } else {
          EventStore.getSharedInstance().storeEvent(event);

          if (log.isTraceEnabled()) {

            log.trace("ADD(Event) is in PERSISTENT MODE ("
                + EventStore.getSharedInstance().size()
                + " Events in Queue)");
          }
        }
      }

      // Wakes run() if it is waiting on this object for the next event.
      notifyAll();

    } catch (IOException e) {

      log.error("add() runs into", e);

    }
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#add(java.util.Properties,
   * long)
   */
  /**
   * Adds the.
   * 
   * @param event the event
   * @param timeout the timeout
   * @throws IOException if an exception occurred
   */
  public void add(Properties event, long timeout) throws IOException {

    // Registered before the event is queued, so a transmission that completes quickly still finds
    // the notification.
    Integer hashCode = new Integer(event.hashCode());

    NotificationWrapper notification = new NotificationWrapper();

    synchronized (eventNotificationObjects) {

      eventNotificationObjects.put(hashCode, notification);
    }

    // The notification lock is held across add() and the wait, so eventTransmitted cannot notify
    // before this thread waits.
    synchronized (notification) {

      add(event);

      long endTime = System.currentTimeMillis() + timeout;

      do {
        try {
          // Waits in slices of a hundredth of the timeout, at least 1 ms, so wait(0) never blocks
          // forever. A 5000 ms timeout polls every 50 ms. Interrupts are ignored until the
          // deadline.
          notification.wait(Math.max(1, timeout / 100));

        } catch (InterruptedException e) {

        }
      } while (notification.transmittedEvent == null // transmitted
          && System.currentTimeMillis() < endTime);
    }

    synchronized (eventNotificationObjects) {

      eventNotificationObjects.remove(hashCode);
    }

    // On timeout the event stays queued; only the caller stops waiting.
    if (notification.transmittedEvent == null) {

      throw new IOException(
          "Event transmission timeout. Later transmission possible.");
    }
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventSenderListener#eventSenderRetransmitAgain()
   */
  /**
   * Event sender retransmit again.
   */
  public void eventSenderRetransmitAgain() {

    // Ends a retry wait in run() early, so the next send is tried at once.
    synchronized (retryWaitSync) {
      // allow to retry doing it without waiting

      retryWaitSync.notifyAll();
    }

    log.trace("eventSenderRetransmitAgain()");
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#eventTransmitted(int)
   */
  /**
   * Event transmitted.
   * 
   * @param originalHashCode the original hash code
   * @param event the event
   */
  public void eventTransmitted(final int originalHashCode, Properties event) {

    Integer hashCode = new Integer(originalHashCode);

    NotificationWrapper notification = null;

    synchronized (eventNotificationObjects) {

      notification = (NotificationWrapper) eventNotificationObjects.get(hashCode);
    }

    // No caller is waiting for this event, so there is nothing to notify.
    if (notification == null) {

      return;
    }

    // Set before taking the lock. The waiter's loop tests this field, so a notify that comes too
    // early is caught on the next poll slice.
    notification.transmittedEvent = event;

    synchronized (notification) {

      notification.notifyAll();
    }
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#getEvents(int)
   */
  /**
   * Gets the events.
   * 
   * @param quantity the quantity
   * 
   * @return the events
   */
  public List getEvents(final int quantity) {

    // Events are returned without being removed. run() removes each one only after it was sent
    // successfully.
    synchronized (eventQueue) {

      if (state == TRANSIENT) {

        return getNextTransientEvents(quantity);

      } else {

        return EventStore.getSharedInstance().getNextPersistendEvents(quantity);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#getMode()
   */
  /**
   * Gets the mode.
   * 
   * @return the mode
   */
  public int getMode() {

    return state;
  }

  /**
   * This method is not threadsave, therefore it must be called from a synchronized block on the EventQueue Object.
   * 
   * @param configuration
   *            the Properties
   */
  public void init(final Properties configuration) {

    try {

      // Any failure while reading the setting falls back to a fixed batch size of
      // DEFAULT_MAX_EVENTS_PER_TRANSMISSION.
      maxEventsPerTransmission = new ThresholdProperty(
          configuration,
          "network.event.maxEventsPerTransmission",
          Integer.class);

    } catch (Exception e) {

      log.error(
          "runs during configure maxEventsPerTransmission into",
          e);

      maxEventsPerTransmission = new ThresholdProperty(
          "network.event.maxEventsPerTransmission",
          new Integer(DEFAULT_MAX_EVENTS_PER_TRANSMISSION));
    }

    maxStoredEvents = ConfigParserUtil.parseInteger(configuration.getProperty("network.event.maxStoredEvents"));

    // Starting persistent lets events left in the EventStore go out before new ones.
    state = PERSISTENT; // stays persistent until the event store is empty

    log.trace("inital event mode set to persistent");
  }

  /**
   * Checks if is communication available.
   * 
   * @return true, if is communication available
   */
  public boolean isCommunicationAvailable() {

    return communicationAvailable;
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#isEmpty()
   */
  /**
   * Checks if is empty.
   * 
   * @return true, if is empty
   */
  public boolean isEmpty() {

    return !EventStore.getSharedInstance().isPersistentEventsAvailable();
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#isStarted()
   */
  /**
   * Checks if is started.
   * 
   * @return true, if is started
   */
  public synchronized boolean isStarted() {

    if (eventQueueThread != null) {

      // True only while a thread exists, is alive and no stop was requested.
      return !(stop || !eventQueueThread.isAlive());
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#isStoped()
   */
  /**
   * Checks if is stoped.
   * 
   * @return true, if is stoped
   */
  public boolean isStoped() {

    return stop;
  }

  /**
   * Sends the queued events and switches between transient and persistent mode.
   * 
   */
  @Override
  public void run() {

    // Also cleared here, in case the thread runs before start() clears it.
    stop = false;

    try {

      while (!stop) {

        if (!EventStore.getSharedInstance().isPersistentEventsAvailable()
            && !isTransientEventsAvailable()) {

          try {
            synchronized (this) {

              // The conditions are checked again under the lock. add() and stop() notify under the
              // same monitor, so a wakeup between the first check and wait() is not lost.
              if (!stop && !EventStore.getSharedInstance().isPersistentEventsAvailable()
                  && !isTransientEventsAvailable()) {
                wait();
              }
            }

          } catch (InterruptedException e) {
            log.debug("runs into", e);
          }
        }

        // when wlan is not available
        // the event queue would try to send the events

        if (!communicationAvailable) {

          log.trace("EventQueue put to sleep because Communication is not available");

          try {

            synchronized (communicationAvailableWaitSync) {

              // Rechecked under the lock that setCommunicationAvailable and stopJoin notify on.
              if (!communicationAvailable && !stop) {
                communicationAvailableWaitSync.wait();
              }
            }

          } catch (InterruptedException e) {

            log.debug("interrupted during sleep !wlanAvailable runs into", e);
          }
        }

        // The batch size is looked up in the threshold property by the sender's count of
        // unsuccessful sends, so it can change after failures.
        int maxEventCount = ((Integer) maxEventsPerTransmission.getProperty(Main.eventSender.getUnsuccessfulCounter())).intValue();

        if (log.isTraceEnabled()) {

          log.trace("try to get events, maxEventCount: "
              + maxEventCount + ", UnsuccessfulCounter: "
              + Main.eventSender.getUnsuccessfulCounter());
        }

        // This list may be empty; the loop then starts again at the idle wait.
        List events = getEvents(maxEventCount);

        if (log.isTraceEnabled()) {

          log.trace("run() send " + " mode: " + state + " Try to send  "
              + events.size() + " events : " + size() + " events in queue");
        }

        // The return codes below are indexed by this filtered list, not by the list from
        // getEvents.
        events = EventUtil.grepEvents(events);

        if (events.size() > 0) {

          InfomanMain.getCommunicationManager().getSender()
              .waitUntilCommunicationIsAllowed();

          int eventReturnCodes[] = Main.eventSender.send(events);

          boolean successful = false;

          for (int i = 0; i < eventReturnCodes.length; i++) {

            Properties eventGf = (Properties) events.get(i);

            // Events with req=gf count as successful whatever the sender returned, so they are
            // never retried.
            if ("gf".equals(eventGf.getProperty("req"))) {

              eventReturnCodes[i] = EventSender.SUCCESFUL;

              log.trace("Inital Geof Event Workaround");
            }

            // successful ends true only if every event of the batch was sent. The first
            // non-success code stops the loop and leaves that event and all later ones queued. For
            // example, codes SUCCESFUL, RETRY, SUCCESFUL remove only the first event.
            switch (eventReturnCodes[i]) {

              case EventSender.SUCCESFUL:

                synchronized (eventQueue) {

                  if (state == PERSISTENT) {

                    EventStore.getSharedInstance()
                        .removePersistentEvent(
                            (Properties) events.get(i));

                  } else {

                    if (log.isTraceEnabled()) {

                      log.trace("remove transient event: "
                          + events.get(i));
                    }

                    eventQueue.remove((Properties) events.get(i));
                  }
                }

                Properties event = (Properties) events.get(i);

                try {

                  // Errors from a missing or malformed key are only logged; the event has already
                  // been removed at this point.
                  eventTransmitted(Integer.parseInt(event.getProperty(
                      "internal.hashCode").trim(), 16), event);

                } catch (Exception e) {

                  log.error(
                      "runs during notify about successful event transmission into",
                      e);
                }

                successful = true;

                break;

              case EventSender.RETRY:
              default:

                successful = false;

                // Setting i to the length ends the for loop after this iteration.
                i = eventReturnCodes.length; // jump out of for loop
            }
          }

          if (successful) {

            synchronized (eventQueue) {

              // Leave persistent mode only once the store is drained, so stored events always go
              // out before newer transient ones.
              if (state == PERSISTENT
                  && !EventStore.getSharedInstance()
                      .isPersistentEventsAvailable()) {

                state = TRANSIENT;

                if (log.isTraceEnabled()) {

                  log.trace("send mode set to transient "
                      + "(" + EventStore.getSharedInstance().size()
                      + " persistent events)");
                }
              }
            }

          } else {

            synchronized (eventQueue) {

              if (state == TRANSIENT) {

                // Moves pending in-memory events into the store so they are kept across the retry
                // wait.
                storeAllTransientEventsPersistent();

                state = PERSISTENT;

                log.trace("send mode set to persistent");
              }
            }

            // Instead of waiting we want to be able to be notified about
            // a current ok state

            long retryInterval = Main.eventSender.getSendRetryInterval();

            if (log.isDebugEnabled()) {

              log.debug("EventQueue: pending events: "
                  + EventStore.getSharedInstance().size()
                  + " retry in " + retryInterval + " ms");
            }

            // A retry interval of zero or less retries right away.
            if (retryInterval > 0) {

              // Registering lets eventSenderRetransmitAgain end the wait below early.
              if (Main.eventSender.getEventSenderListener() == null) {

                Main.eventSender.setEventSenderListener(this);
              }

              try {

                synchronized (retryWaitSync) {

                  // stopJoin notifies retryWaitSync, so a stop during this wait ends it.
                  if (!stop) {
                    retryWaitSync.wait(retryInterval);
                  }
                }

              } catch (InterruptedException e) {

                log.trace("interrrupted during retry wait");
              }
            }
          }
        }
      }

    } catch (Throwable e) {

      // Any Throwable escaping the loop ends the whole process with status 1. The finally block
      // exits even if logging fails.
      try {
        log.fatal("FATAL: unexpected runtime exception during send Queue", e);

      } finally {

        System.exit(1);
      }
    }

    if (stop) {

      log.debug("EventQueue stopped due to stop member is set to false");
    }
  }

  /**
   * this is used to inform the eventqueue about the status of the communication path when the eventqueue get an update form the status
   * of communication path (think about network status).
   * 
   * @param createConnected
   *            if true is sets the status of the communication path to available otherwise to not available
   */
  public void setCommunicationAvailable(final boolean createConnected) {

    if (log.isTraceEnabled()) {

      log.trace("setCommunicationAvailable(" + createConnected + ")");
    }

    if (createConnected) {

      // Written before the notify; the waiter in run() rechecks it under
      // communicationAvailableWaitSync.
      communicationAvailable = true;

      // notify the thread at worker queue about
      // new available communication path

      synchronized (communicationAvailableWaitSync) {

        log.trace("EventQueue wakeup, communication Available again!");

        communicationAvailableWaitSync.notifyAll();
      }

    } else {

      // Only the change to available wakes run(). Going unavailable takes effect at its next
      // check.
      communicationAvailable = false;
    }
  }

  /**
   * stores all transient events to the event store and set mode to persistent.
   */
  public synchronized void setPersistenceMode() {

    log.trace("setPersistenceMode() started");

    synchronized (eventQueue) {

      // The state switch and the move happen under the buffer lock, so run() sees either the old
      // state or the finished new one.
      if (state == TRANSIENT) {

        state = PERSISTENT;

        if (!eventQueue.isEmpty()) {

          try {

            storeAllTransientEventsPersistent();

          } catch (Exception e) {

            log.error("setPersistenceMode() runs into:", e);
          }
        }

      } else {

        log.trace("Event Queue already set to PERSISTENT");
      }
    }

    log.trace("setPersistenceMode() finished");
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#size()
   */
  /**
   * Size.
   * 
   * @return the int
   */
  public int size() {

    synchronized (eventQueue) {

      // In persistent mode the count comes from the EventStore.
      if (state == TRANSIENT) {

        return eventQueue.size();
      }

      return EventStore.getSharedInstance().size();
    }
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#start()
   */
  /**
   * Start.
   */
  public synchronized void start() {

    if (isStarted()) {

      log.trace("start() eventQueue is already started");

    } else {

      // A fresh thread for each start. It is a daemon, so it does not keep the JVM alive on its
      // own.
      eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), this,
                    "EventQueue");

      eventQueueThread.setDaemon(true);

      eventQueueThread.start();

      stop = false;
    }
  }

  /*
   * (non-Javadoc)
   * @see de.seldelia.infoman.event.EventQueue#stop()
   */
  /**
   * Requests the event queue thread to stop.
   */
  public synchronized void stop() {

    // Wakes only a wait on this object. A run() waiting for communication or a retry continues
    // until that wait ends; stopJoin() wakes all three monitors.
    stop = true;

    notifyAll();
  }

  /**
   * stops the EventQueue and its thread.
   * this function will not return until the EventQueue has stopped.
   */
  public void stopJoin() {

    log.trace("stopJoin() EventQueue requested");

    // Every monitor run() may wait on is notified, so the thread sees stop whichever wait it is
    // in.
    stop = true;

    log.trace("Before Notify All");

    synchronized (this) {

      notifyAll();
    }

    synchronized (communicationAvailableWaitSync) {

      communicationAvailableWaitSync.notifyAll();
    }

    synchronized (retryWaitSync) {

      retryWaitSync.notifyAll();
    }

    log.trace("After Notify All");

    try {

      // Gives up after 5 * 60 * 1000 = 300000 ms; the thread may still be alive on return.
      eventQueueThread.join(5 * 60 * 1000);
      // 5 Minuten max

    } catch (Exception e) {

      log.fatal("stop EventQueue runs into:", e);
    }

    log.trace("eventQueueThread isAlive: "
        + eventQueueThread.isAlive());

    log.trace("stop() EventQueue stoped");
  }

  /**
   * the next events on event queue, which are not stored at event store.
   * 
   * @param amount
   *            the limit of returned events
   * 
   * @return the list which contains not more, than amount entries
   */
  private List getNextTransientEvents(int amount) {

    // The caller holds the eventQueue lock. The empty case returns the shared immutable empty
    // list.
    if (eventQueue.isEmpty()) {

      return ListUtils.EMPTY_LIST;
    }

    int amountOfTransientEvents = eventQueue.size();

    if (amountOfTransientEvents < amount) {

      amount = amountOfTransientEvents;
    }

    List events = new ArrayList(amount);

    // Reads from the head in FIFO order without removing anything.
    Iterator it = eventQueue.iterator();

    while (it.hasNext() && amount > 0) {

      try {

        Properties transientEvent = (Properties) it.next();

        events.add(transientEvent);

        amount--;

      } catch (Exception e) {

        log.error("getNextTransientEvents() runs into", e);
      }
    }

    return events;
  }

  /**
   * Checks for waiting transient messages.
   * 
   * @return true, if there are messages on queue false otherwise
   */
  private boolean isTransientEventsAvailable() {

    synchronized (eventQueue) {

      return !eventQueue.isEmpty();
    }
  }

  /**
   * Store all transient events persistent.
   */
  private void storeAllTransientEventsPersistent() {

    log.trace("storeAllTransientEventsPersistent started");

    synchronized (eventQueue) {

      // each event is removed from the event queue
      // and stored at the event store

      while (!eventQueue.isEmpty()) {

        // Each event leaves the buffer before it is stored. On IOException it is logged and the
        // loop goes on with the next one.
        Properties eventTmp = (Properties) eventQueue.remove();

        if (log.isTraceEnabled()) {

          log.trace("storing:" + eventTmp);
        }

        try {

          EventStore
              .getSharedInstance().storeEvent(
                  eventTmp);

        } catch (IOException e) {

          log.error(
              "storeAllTransientEventsPersistent() runs into:",
              e);
        }
      }
    }

    log.trace("storeAllTransientEventsPersistent ended");
  }

  /**
   * The Class NotificationWrapper.
   */
  class NotificationWrapper {

    /** The transmitted event. */
    Properties transmittedEvent;
  }
}
