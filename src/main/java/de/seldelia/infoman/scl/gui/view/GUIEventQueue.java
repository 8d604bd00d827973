/*
 * Runs queued Runnable tasks one at a time on a single daemon thread, so callers hand work to add
 * and the shared singleton drains it in FIFO order. Nothing runs until start has been called.
 * While the queue is empty, the consumer waits. Non-Runnable entries are rejected. An Exception
 * thrown by a task is logged without stopping the loop.
 */
package de.seldelia.infoman.scl.gui.view;

import de.seldelia.infoman.scl.controller.SCLThreadGroup;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.UnboundedFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GUIEventQueue implements Runnable {

    private static final Log log = LogFactory.getLog(GUIEventQueue.class);

    private static final GUIEventQueue instance = new GUIEventQueue();

    /**
     * The blocking wrapper makes remove wait for an element, and the predicate makes add reject,
     * with an exception, any object that is not a Runnable.
     */
    private final Buffer eventQueue = BufferUtils
                    .blockingBuffer(BufferUtils
                                    .predicatedBuffer(new UnboundedFifoBuffer(),
                                                    PredicateUtils
                                                                    .instanceofPredicate(Runnable.class)));

    private Thread eventQueueThread;

    private GUIEventQueue() {
    }

    public void add(Runnable runner) {
        eventQueue.add(runner);
    }

    public static GUIEventQueue getInstance() {
        return instance;
    }

    public void run() {
        while (true) {
            log.trace("waiting for operation");
            // Blocks here until add supplies a task, so the loop does not spin while idle.
            Runnable runner = (Runnable) eventQueue.remove();
            log.trace("execute operation");
            try {
                runner.run();
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }
    }

    public void start() {
        log.trace("start");
        eventQueueThread = new Thread(SCLThreadGroup.getSharedInstance(), this,
                        "GUIEventQueue");
        // As a daemon, this thread does not keep the JVM running once other threads end.
        eventQueueThread.setDaemon(true);
        eventQueueThread.start();
    }
}
