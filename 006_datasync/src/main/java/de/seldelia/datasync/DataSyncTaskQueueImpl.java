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
 * Queue of datasync tasks, keyed by task id, that are started on a timer
 * thread one after another.
 */

public class DataSyncTaskQueueImpl implements Runnable {

	/**
	 * Both maps and the Timer are static, so every queue instance shares them. dataSyncTasks maps
	 * the Long task id to the queued task.
	 */
	private final static Map dataSyncTasks = new HashMap();
	/**
	 * Holds two keys per running task: its Long task id mapped to the task, and its identifier
	 * mapped to a marker. A Long never equals a String, so the two kinds cannot collide.
	 */
	private final static Map currentlyRunningTasks = new HashMap();
	/**
	 * A single Timer thread runs the scheduled wrappers one after another.
	 */
	private final static Timer taskExecuter = new Timer();
	private final static Log log = LogFactory.getLog(DataSyncTaskQueueImpl.class);
	private final CommunicationManagerControl communicationManager;
	private Thread eventQueueThread;
	private volatile boolean stop;

	
	// constructor
	public DataSyncTaskQueueImpl(final CommunicationManagerControl communicationManager) {
		this.communicationManager = communicationManager;
	}

	
    /** Add a DataSync Task to the queue; the queue thread is only woken
     * if the task id was not queued yet.
     */
	public synchronized void add(DataSyncTask dataSyncTask) {

		log.trace("add");

		// Lock order is this, then the map, as in run() and removeTaskFromExecutionList. Re-adding
		// an existing id replaces the queued task without waking the loop.
		synchronized (dataSyncTasks) {
			if (dataSyncTasks.put(new Long(dataSyncTask.taskId), dataSyncTask) != null) {
				log.trace("TaskId already in queue");
			} else
				notifyAll();
		}
	}

	// not used at this time
	public void init() {
	}

    /** Constantly check if Tasks are available in the Task map 
     */
	public void run() {
		
		stop = false;
		while (!stop) {
			
			try {
				synchronized (this) {
					if (isDataSyncTasksEmpty()) {
						log.trace("datasynctasks are empty going to sleep");
						// Woken by add() or removeTaskFromExecutionList().
						wait();
					}
				}
			} catch (InterruptedException ex) {
				log.debug("runs into", ex);
			}
			log.trace("awake");
			
			// wait blocks while communication is disabled
			communicationManager.getSender().waitUntilCommunicationIsAllowed();

			boolean started;
			synchronized (this) {
				// Takes the first key of a HashMap, so tasks do not start in insertion order.
				// After a start, the loop waits until removeTaskFromExecutionList or add()
				// notifies.
				started = startIfNotAlreadyRunning(getDataSyncTask());
				if (started) {
					try {
						wait();
					} catch (InterruptedException ex) {
						log.debug("runs into", ex);
					}
				}
			}
			// A task with a null or already running identifier stays queued and is tried again
			// after 5 seconds.
			if (!started) {
				log.trace("check again datasynctask in 5 seconds");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
					log.debug("runs into", ex);
				}
				log.trace("check again datasynctask after 5 seconds");
			}
		}
	}

	public void start() {
		// Start the "QueueLoop" thread.
		eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "DataSyncQueue");
		// Daemon, so the queue thread does not keep the JVM alive.
		eventQueueThread.setDaemon(true);
		eventQueueThread.start();
		stop = false;
	}

	public void stop() {
	}
	

    /**
     * Remove the task if it has finished.
     * 
     * @param dataSyncTask
     */
	protected synchronized void removeTaskFromExecutionList(DataSyncTask dataSyncTask) {

		if(log.isTraceEnabled()) {
			log.trace("remove from Execution List " + dataSyncTask.taskId + " identifier:" + dataSyncTask.identifier);
		}

		// Remove from datasyncTasks list
		synchronized (dataSyncTasks) {
			dataSyncTasks.remove(new Long(dataSyncTask.taskId));
		}

		synchronized (currentlyRunningTasks) {
			// Both keys put by startIfNotAlreadyRunning must go. Otherwise later tasks with the
			// same id or identifier never start.
			currentlyRunningTasks.remove(new Long(dataSyncTask.taskId));
			currentlyRunningTasks.remove(dataSyncTask.identifier);
		}
		
		notifyAll();
	}

    /** Execute Task if it is not already running. The identifier is used to
     * block multiple tasks with the same identifier from running in parallel.
     *   
     * @param dataSyncTask
     * @return
     */
	protected static boolean startIfNotAlreadyRunning(DataSyncTask dataSyncTask) {

		if(dataSyncTask.identifier == null){
			return false;
		}
		
		synchronized (currentlyRunningTasks) {			
			if (currentlyRunningTasks.containsKey(dataSyncTask.identifier)) {
				if (log.isWarnEnabled()) {
					log.warn("startIfNotAlreadyRunning(): identifier  already running: " + dataSyncTask);
				}
				return false;
			}

			if (currentlyRunningTasks.containsKey(new Long(dataSyncTask.taskId))) {
				if (log.isWarnEnabled()) {
					log.warn("startIfNotAlreadyRunning(): task id  already running: " + dataSyncTask);
				}
				return false;
			}
			
			if (log.isTraceEnabled()) {
				log.trace("startIfNotAlreadyRunning():  start" + dataSyncTask);
			}
			
			currentlyRunningTasks.put(new Long(dataSyncTask.taskId), dataSyncTask);
			currentlyRunningTasks.put(dataSyncTask.identifier, "ident");

			// Scheduled with delay 0 while the lock is held, so both keys are in place before the
			// task can finish and remove them.
			executeTask(dataSyncTask);
		}
		
		return true;
	}
	
	private static void executeTask(DataSyncTask dataSyncTask) {
		log.trace("executeTask started");
		DataSyncTaskWrapper dataSyncTaskWrapper = new DataSyncTaskWrapper(dataSyncTask);
		taskExecuter.schedule(dataSyncTaskWrapper, 0);
		log.trace("executeTask finished");
	}
	

	private DataSyncTask getDataSyncTask() {

		DataSyncTask resultInitDataSyncTask;

		synchronized (dataSyncTasks) {
			Set keySet = dataSyncTasks.keySet();
			Iterator it = keySet.iterator();
			// The map must be non-empty here, otherwise next() throws NoSuchElementException.
			Long key = (Long) it.next();
			resultInitDataSyncTask = (DataSyncTask) dataSyncTasks.get(key);
		}

		return resultInitDataSyncTask;
	}

	private boolean isDataSyncTasksEmpty() {
		synchronized (dataSyncTasks) {
			return dataSyncTasks.isEmpty();
		}
	}
}
