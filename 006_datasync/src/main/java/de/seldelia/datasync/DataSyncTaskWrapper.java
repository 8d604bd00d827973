package de.seldelia.datasync;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a DataSyncTask on the timer thread: creates the storage directory,
 * executes and closes the task, cancels it on failure, cleans up, removes
 * it from the queue and reboots if the task asked for it.
 **/
public class DataSyncTaskWrapper extends TimerTask {

    private final static Log log = LogFactory.getLog(DataSyncTaskWrapper.class);
    final DataSyncTask task;

    public DataSyncTaskWrapper(DataSyncTask dataSyncTask) {
        if (dataSyncTask == null) {
            throw new IllegalArgumentException();
        }
        this.task = dataSyncTask;
    }


    /** 
     * DataSyncJob wrapper
     */
    public void run() {

        try {
            prepare();
            task.execute();
            task.closeTask(task, "OK");

        } catch (Throwable ex) {
            
            log.error("DataSyncTaskWrapper: DataSyncJob runs into runs into:", ex);
            task.setRebootAfterSuccessful(false);
            task.cancelTask(task, ex);
        }
        
        finally {
            // cleanup downloaded data
            cleanup();
            // remove from the datasync queue even when a problem occurs
            DataSyncUtil.datasyncQueue.removeTaskFromExecutionList(task);
        }
        
        if (task.isRebootAfterSuccessful()) {
            DataSyncUtil.reboot();
        }
    }


    /** 
     * Deletes the task's storage directory.
     */
    private void cleanup() {
        FileUtils.deleteQuietly(task.getDataSyncStorageDirectory());
    }


    /** 
     * Creates the task's storage directory.
     * 
     * @throws IOException
     */
    private void prepare() throws IOException {
        FileUtils.forceMkdir(task.getDataSyncStorageDirectory());
    }
}
