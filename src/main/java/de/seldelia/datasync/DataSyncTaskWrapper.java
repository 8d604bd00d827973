/*
 * Runs one DataSyncTask on the Timer thread: it creates the task's storage directory, executes the
 * task and closes it with the OK status. Any Throwable instead clears the success-reboot flag and
 * cancels the task. Either way, the directory is deleted and the task is removed from the queue's
 * execution list, and only after that is a reboot requested if a reboot flag is still set.
 */
package de.seldelia.datasync;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSyncTaskWrapper extends TimerTask {
	private static final Log log = LogFactory
	.getLog(DataSyncTaskWrapper.dataSyncTaskWrapperClass == null ? (DataSyncTaskWrapper.dataSyncTaskWrapperClass = loadClass("de.seldelia.datasync.DataSyncTaskWrapper")) : DataSyncTaskWrapper.dataSyncTaskWrapperClass);
	final DataSyncTask task;
	
	
	public DataSyncTaskWrapper(final DataSyncTask task) {
		if (task== null) {
			throw new IllegalArgumentException();
		}
		this.task = task;
	}
	
	public void run() {
		try {
			prepare();

			task.execute();			
			task.closeTask(task,DataSyncUtil.DATASYNC_JOB_SUCCESSFULLY_FINISHED);
		} catch (Throwable ex) {
			log.error("DataSyncTaskWrapper: DataSyncJob runs into runs into:",ex);
			/* Nach einem Fehler kein Reboot wegen Erfolg */
			task.setRebootAfterSuccessful(false);
			task.cancelTask(task,ex);			
		} finally {
			cleanup();
			DataSyncUtil.datasyncQueue.removeTaskFromExecutionList(task);
		}
		
		// This runs after the finally block, so cleanup and list removal have already happened
		// before any reboot request.
		if ( task.isRebootAfterSuccessful() || task.isRebootAfterFinished()) {
			DataSyncUtil.reboot();
		}
	}

	private void cleanup() {
		FileUtils.deleteQuietly(task.getDataSyncStorageDirectory());
	}

	private void prepare() throws IOException {
		FileUtils.forceMkdir(task.getDataSyncStorageDirectory());
	}


    static Class dataSyncTaskWrapperClass;

    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
