package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Create a fixed notification.
 */
public class NotifyHandler implements BlackboardItemObserver {

    /**
     * Entries are keyed by the blackboard item they listen on. There is one entry per item, and a
     * later add for the same item replaces the mapping.
     */
    private final Map handlers = new HashMap();

    /**
     * Default constructor without logics.
     */
    public NotifyHandler() {
    }

    /**
     * Create an entry. The entry is automatically synchronized with a associated entry on blackboard.
     */
    public void addNotifyHandler(NotifyHandlerEntry notifyHandlerEntry) {
        handlers.put(notifyHandlerEntry.getListenOnItem(), notifyHandlerEntry);

        // Periodic entries start right away if the item is already TRUE. Unlike a change to TRUE,
        // the first event here comes after one interval, not immediately.
        if (notifyHandlerEntry.getRefireInterval() > 0) {

            // initialize to fit box value
            Object newValue = Main.blackboard.get(notifyHandlerEntry.getListenOnItem());
            if (newValue != null) {
                // The item must hold a Boolean, otherwise a ClassCastException is thrown.
                boolean aValue = (Boolean) newValue;
                if (aValue) { // create on initial true
                    // Cancel any running task so that a re-add never leaves two tasks firing.
                    if (notifyHandlerEntry.notifyRefireTask != null) {
                        // cancel timer
                        notifyHandlerEntry.notifyRefireTask.cancel();

                        notifyHandlerEntry.notifyRefireTask = null;
                    }
                    // the first trigger is already in accordance with the description:
                    // Schedule, anfangend nach dem Setzen des Schalters
                    // auf den Wert TRUE, solange dieser TRUE bleibt.
                    notifyHandlerEntry.notifyRefireTask = new NotificationRefireTask();
                    notifyHandlerEntry.notifyRefireTask.init(notifyHandlerEntry);

                    // Set the delay for first run and register TimerTask
                    Main.timer.schedule(notifyHandlerEntry.notifyRefireTask, notifyHandlerEntry.getRefireInterval(),
                        notifyHandlerEntry.getRefireInterval());

                } else {
                    // cancel the refire task
                    if (notifyHandlerEntry.notifyRefireTask != null) {
                        // cancel timer
                        notifyHandlerEntry.notifyRefireTask.cancel();

                        notifyHandlerEntry.notifyRefireTask = null;
                    }
                }
            }
        }
        // define the listener at the end to ensure that all prerequisite are initialized
        Main.blackboard.addObserver(this, notifyHandlerEntry.getListenOnItem());
    }

    /**
     * Callback interface from Blackboard.
     */
    public void blackboardItemChanged(String itemId, Object newValue) {
        // Changes to items without an entry are ignored.
        NotifyHandlerEntry notifyHandlerEntry = (NotifyHandlerEntry) handlers.get(itemId);
        if (notifyHandlerEntry != null) {
            // newValue must be a non-null Boolean, since null fails on unboxing. An interval of
            // exactly 0 matches neither branch below, so a TRUE then sends nothing.
            boolean aValue = ((Boolean) newValue).booleanValue();

            // condition 1: if refire time is < 0
            if (aValue && notifyHandlerEntry.getRefireInterval() < 0) {

                // Create notification event
                Properties contentSYM =
                    WwtEventBuilder.getSharedInstance().createNotifyEvent(notifyHandlerEntry.getUnitId(),
                        System.currentTimeMillis(), notifyHandlerEntry.getNotifyId(), aValue);

                // Fills area, remark, position, user and payload from the blackboard before the
                // event is queued.
                notifyHandlerEntry.addOptions(contentSYM);

                // Put event to event queue
                Main.eventQueue.add(contentSYM);

                // condition 2: if refire time is > 0 and switch is true
            } else if (aValue && notifyHandlerEntry.getRefireInterval() > 0) {

                // A repeated TRUE replaces the running task instead of adding a second one.
                if (notifyHandlerEntry.notifyRefireTask != null) {
                    // cancel timer
                    notifyHandlerEntry.notifyRefireTask.cancel();
                    notifyHandlerEntry.notifyRefireTask = null;
                }

                // The task runs once directly, so the first event goes out at the switch to TRUE,
                // and then repeats every interval.
                notifyHandlerEntry.notifyRefireTask = new NotificationRefireTask();
                notifyHandlerEntry.notifyRefireTask.init(notifyHandlerEntry);

                // the first trigger is already in accordance with the description:
                // Schedule, anfangend nach dem Setzen des Schalters auf den Wert TRUE, solange dieser TRUE bleibt.
                notifyHandlerEntry.notifyRefireTask.run();

                // Set the delay for first run and register TimerTask
                Main.timer.schedule(notifyHandlerEntry.notifyRefireTask, notifyHandlerEntry.getRefireInterval(),
                    notifyHandlerEntry.getRefireInterval());

            }

            // condition 3: if switch false
            if (!aValue && notifyHandlerEntry.notifyRefireTask != null) {

                // cancel the refire task
                notifyHandlerEntry.notifyRefireTask.cancel();

                notifyHandlerEntry.notifyRefireTask = null;

            }
        }
    }

    public void removeNotifyHandler(NotifyHandlerEntry entry) {
    	// The observer is removed first, so no callback can start a new task after the cancel
    	// below.
    	Main.blackboard.removeObserver(this, entry.getListenOnItem());
    	handlers.remove(entry.getListenOnItem());
    	if (entry.notifyRefireTask != null) {
    	    // cancel the refire task
    	    entry.notifyRefireTask.cancel();
    	    entry.notifyRefireTask = null;
    	}
    }

}
