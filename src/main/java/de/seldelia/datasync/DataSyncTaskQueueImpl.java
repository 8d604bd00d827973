package de.seldelia.datasync;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A queue to use multiple {@link DataSyncTask}s and start one after the other.
 */
public class DataSyncTaskQueueImpl implements Runnable {

    /**
     * Queued tasks keyed by Long task id, shared by all queue instances. HashMap order is not
     * insertion order, so tasks are not taken first-in, first-out.
     */
    private static final Map dataSyncTasks = new HashMap();

    /**
     * Each running task has two keys: its Long id mapped to the task, and its identifier String
     * mapped to a marker. removeTaskFromExecutionList removes both together.
     */
    private static final Map currentlyRunningTasks = new HashMap();

    /**
     * A Timer runs its tasks one after another on one thread, so a running task delays every task
     * scheduled after it.
     */
    private static final Timer taskExecuter = new Timer();

    private static final Log log = LogFactory.getLog(DataSyncTaskQueueImpl.class);

    private final CommunicationManagerControl communicationManager;

    private Thread eventQueueThread;

    private volatile boolean stop;

    /**
     * @param communicationManager
     *            Used to wait until communication is allowed before a task is started.
     */
    public DataSyncTaskQueueImpl(final CommunicationManagerControl communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * Adds a {@linkplain DataSyncTask} to the queue and wakes up the queue thread.
     * 
     * @param task
     *            The dataSyncQueueElement to execute.
     */
    public synchronized void add(final DataSyncTask task) {
        log.trace("add");

        /* use internal lock for this shared resource taskQueue */
        synchronized (dataSyncTasks) {
            // A second add with the same id replaces the queued instance without notifying, since
            // the queue was already non-empty.
            if (dataSyncTasks.put(new Long(task.getTaskId()), task) != null) {
                /* a task with the same id was already queued and has been replaced */
                log.trace("TaskId already in queue");
            } else {
                log.trace("notify");
                // Needs the monitor of this, which the synchronized method holds. It wakes run()
                // while run() waits on an empty queue.
                notifyAll();
            }
        }
    }

    /**
     * May be used to initializes some variables after setup.
     */
    public void init() {
    }

    /**
     * Runs the queue loop and executes {@link DataSyncTask}s step-by-step.
     * 
     * @see Runnable
     */
    public void run() {
        stop = false;
        try {
            while (!stop) {
                if (isDataSyncTasksEmpty()) {
                    log.trace("datasynctasks are empty going to sleep");
                    try {
                        synchronized (this) {
                            // Checked again under this monitor so that an add between the first
                            // check and wait() is not lost, because add needs the same monitor to
                            // notify.
                            if (isDataSyncTasksEmpty()) {
                                wait();
                            }
                        }
                    } catch (final InterruptedException ex) {
                        log.debug("runs into", ex);
                    }

                }
                log.trace("awake");
                communicationManager.getSender().waitUntilCommunicationIsAllowed();

                /* Get the next datasyncTask */
                final DataSyncTask task = getDataSyncTask();

                // The loop waits while the started task runs, and removeTaskFromExecutionList
                // notifies when it ends. The task stays in dataSyncTasks until then, so
                // getDataSyncTask can return it again.
                if (startIfNotAlreadyRunning(task)) {

                    try {
                        synchronized (this) {
                            if (isTaskRunning(task)) {
                                wait();
                            }
                        }
                    } catch (final InterruptedException ex) {
                        log.debug("runs into", ex);
                    }
                } else {
                    // A refused task, whose identifier or id is already running, is tried again
                    // after 5 seconds.
                    log.trace("check again datasynctask in 5 seconds");
                    try {
                        Thread.sleep(5000);
                    } catch (final InterruptedException ex) {
                        log.debug("runs into", ex);
                    }
                    log.trace("check again datasynctask after 5 seconds");
                }
            }
        } catch (final Throwable t) {
            throw t;
        }
    }

    /**
     * Starts the queue thread.
     */
    public synchronized void start() {
        this.eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "DataSyncQueue");
        // Daemon thread, so it does not keep the JVM alive.
        this.eventQueueThread.setDaemon(true);
        eventQueueThread.start();
        stop = false;
    }

    /**
     * May be used to stop and cleanup.
     */
    public void stop() {

    }

    /**
     * Removes the task from the task queue and from the currently running tasks.
     * <p>
     * Called from multiple thread instances.
     * 
     * @param task
     *            The task to remove.
     */
    protected synchronized void removeTaskFromExecutionList(final DataSyncTask task) {
        if (log.isTraceEnabled()) {
            log.trace("remove from Execution List " + task.getTaskId() + " identifier:" + task.getIdentifier());
        }

        synchronized (dataSyncTasks) {
            /* remove from internal task queue */
            dataSyncTasks.remove(new Long(task.getTaskId()));
        }

        /* use internal lock for this shared resource currentlyRunningTasks */
        synchronized (currentlyRunningTasks) {
            currentlyRunningTasks.remove(new Long(task.getTaskId()));
            currentlyRunningTasks.remove(task.getIdentifier());
        }

        /* the internal task execution queue has been updated, so notify the listener */
        this.notifyAll();
    }

    /**
     * Starts the given task if no task with the same identifier or task id is running.
     * <p>
     * Called from multiple thread instances.
     * 
     * @param task
     *            The task to start.
     * @return <code>true</code> if the task has been started; <code>false</code> otherwise.
     */
    protected static boolean startIfNotAlreadyRunning(final DataSyncTask task) {

        // A task without an identifier can never start, so it is dropped; otherwise run() would
        // keep picking it.
        if (task.getIdentifier() == null) {
            log.warn("startIfNotAlreadyRunning(): task without identifier removed from queue: " + task);
            synchronized (dataSyncTasks) {
                dataSyncTasks.remove(new Long(task.getTaskId()));
            }
            return false;
        }

        boolean result;

        /* use internal lock for this shared resource currentlyRunningTasks */
        synchronized (currentlyRunningTasks) {

            if (currentlyRunningTasks.containsKey(task.getIdentifier())) {
                /* only one task per identifier may run at a time */
                if (log.isWarnEnabled()) {
                    log.warn("startIfNotAlreadyRunning(): identifier  already running: " + task);
                }
                result = false;
            } else if (currentlyRunningTasks.containsKey(new Long(task.getTaskId()))) {
                if (log.isWarnEnabled()) {
                    log.warn("startIfNotAlreadyRunning(): task id  already running: " + task);
                }
                result = false;
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("startIfNotAlreadyRunning():  start" + task);
                }

                /* add to currently running task queue */
                currentlyRunningTasks.put(new Long(task.getTaskId()), task);
                currentlyRunningTasks.put(task.getIdentifier(), "ident");
                /* execute and schedule the DataSyncTask */
                executeTask(task);

                result = true;
            }
        }

        /* return result */
        return result;
    }

    private static void executeTask(final DataSyncTask task) {
        log.trace("executeTask started");

        final DataSyncTaskWrapper wrapper = new DataSyncTaskWrapper(task);
        /* schedule the DataSyncTask */
        taskExecuter.schedule(wrapper, 0);

        log.trace("executeTask finished");
    }

    private DataSyncTask getDataSyncTask() {
        DataSyncTask task;

        /* use internal lock for this shared resource taskQueue */
        synchronized (dataSyncTasks) {
            /* Get the next datasyncTask */
            Set keySet = dataSyncTasks.keySet();
            Iterator it = keySet.iterator();
            // The queue must not be empty here, because it.next() throws NoSuchElementException on
            // an empty set.
            Long id = (Long)it.next();
            task = (DataSyncTask)dataSyncTasks.get(id);
        }
        return task;
    }

    private boolean isDataSyncTasksEmpty() {
        /* use internal lock for this shared resource taskQueue */
        synchronized (dataSyncTasks) {
            return dataSyncTasks.isEmpty();
        }

    }

    private boolean isTaskRunning(final DataSyncTask task) {
        /* use internal lock for this shared resource currentlyRunningTasks */
        synchronized (currentlyRunningTasks) {
            // Only the id key is checked, since the identifier key is removed at the same time.
            return currentlyRunningTasks.containsKey(new Long(task.getTaskId()));
        }
    }
}
