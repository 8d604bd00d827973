/*
 * Contract for handlers that run a data sync task, given the task and two raw lists.
 */
package de.seldelia.datasync;

import java.util.List;

/*
 * interface for DataSync Handler's 
 */
public interface DataSyncHandler {

	public void executeDataSyncTask(DataSyncTask dataSyncTask, List downloadResource, List resourcesPut) throws Exception;
	
}
