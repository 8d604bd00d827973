package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decorator or Wrapper for an Blackboard.<p>
 *
 * Listeners within the observer receive the data asynchronously. 
 * Every notification is put as a FireItemChangedRunner into a request queue,
 * which is processed by a single worker thread.<p>
 * 
 * If the option AsyncObservableBlackboardDecorator.SYNC_NOTIFY is set,
 * the observers are notified synchronously in the calling thread.<p>
 * 
 * <b>Attention:</b> Since the observers are called from another thread,
 * shared items should be copied before they are used.
 */
public class AsyncObservableBlackboardDecorator extends ObservableBlackboardDecorator {
    /** Logger for this class */
    final static Log log = LogFactory.getLog(AsyncObservableBlackboardDecorator.class);

    /** Queue of pending notifications. */
    final Buffer buffer = 
        BufferUtils.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
                                                                 PredicateUtils.instanceofPredicate(FireItemChangedRunner.class)));
    
    
    /** Option indicator: synchronous notify about an blackboard item change. */
    static public final Integer SYNC_NOTIFY = new Integer(50);

    /**
     * Thread processing the queued FireItemChangedRunner objects.
     */
    final private Thread workerThread = new Thread(
            DefaultThreadGroup.getSharedInstance(), "AsyncBlackboardItemChangeNotifier") {
        public void run() {
            while (true) {
                try {
                    // remove() blocks until a runner is queued. The buffer accepts only
                    // FireItemChangedRunner instances and has no size bound, so callers adding to
                    // it never wait.
                    Runnable runner = (Runnable) buffer.remove();
                    runner.run();
                } catch (Throwable ex) {
                    // Every Throwable is logged, so one failing runner cannot end the single
                    // worker thread.
                    log.error("runs during execute runner into", ex);
                }
            }
        }
    };

    /**
     * Constructor.
     * 
     * @param blackboard delegate implementation
     */
    public AsyncObservableBlackboardDecorator(Blackboard blackboard) {
        super(blackboard);
        // The daemon flag must be set before start(). As a daemon the thread does not keep the JVM
        // alive, and queued notifications are dropped on exit. Each instance starts its own
        // worker.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * {@inheritDoc}
     */
    protected void fireItemChanged(Vector observers, String key, Object item, Object options) {
        log.trace("fireItemChanged()");

        FireItemChangedRunner runner = new FireItemChangedRunner();

        runner.observableBlackboard = this;
        // The observer vector is passed by reference, so changes made before the runner executes
        // are visible to it.
        runner.observers            = observers;
        runner.key                  = key;
        runner.item                 = item;

        // The blackboard write is wrapped in an INVOKE_AFTER_NOTIFY runner, so it happens after
        // the observers run, on the thread that runs them.
        if (isOptionSet(options, ObservableBlackboardDecorator.NOTIFY_BEFORE_CHANGE)) {
            // do after notify the modify of blackboard.
            Runnable blackboardModificationRunner = new Runnable() {
                public void run() {
                    modifyBlackboardAfterNotificationDone(key, item, false);
                }
            };
            Map optionMap = new HashMap(1);
            optionMap.put(ObservableBlackboardDecorator.INVOKE_AFTER_NOTIFY, blackboardModificationRunner);

            // addOption may add to the caller's options map or collection in place.
            options = addOption(options, optionMap);
        }

        runner.options = options;

        if (isOptionSet(options, AsyncObservableBlackboardDecorator.SYNC_NOTIFY)) {
            try {
                // Notify synchronously in the calling thread
                runner.run();
            } catch (Throwable ex) {
                log.error("SYNC_NOTIFY: runs during execute runner into", ex);
            }
        } else {
            // Add the new valueChanger to the buffer
            buffer.add(runner);
        }
    }

    /** {@inheritDoc} */
    protected void modifyBlackboardAfterNotificationDone(String key, Object item,
                                                         boolean listenersCalled) {
        log.trace("modifyBlackboardAfterNotificationDone()");
        
        // Writes only when no listener was called. When observers exist, the base put passes true
        // and the write is left to the runner attached above. Without observers no runner exists,
        // so the write happens here.
        if (!listenersCalled) {
            log.trace("modifyBlackboardAfterNotificationDone() call super");
            super.modifyBlackboardAfterNotificationDone(key, item, listenersCalled);
        }
        log.trace("modifyBlackboardAfterNotificationDone()");
     }

    /** {@inheritDoc} */
    protected void superFireItemChanged(Vector observers, String key, Object item, Object options) {
        // Base notification in the current thread, bypassing the queue.
        super.fireItemChanged(observers, key, item, options);
    }

}
