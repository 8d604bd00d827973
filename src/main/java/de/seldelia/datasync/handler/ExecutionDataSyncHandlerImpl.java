/*
 * Collects network state by running iwconfig, an iwlist scan on eth1 and ifconfig in that order,
 * but only when the task properties contain the execute-command key. Each command goes through the
 * shared exec service in executeCommand, which turns its standard output and error into one
 * labelled text block. executeDataSyncTask joins the three blocks and stores their bytes as the
 * content of the first upload resource. Without the key, no command runs and the resources are
 * unchanged.
 */
package de.seldelia.datasync.handler;

import de.seldelia.datasync.DataSyncHandler;
import de.seldelia.datasync.DataSyncTask;
import de.seldelia.datasync.UploadDataSyncResource;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*****************************************************************************************************************************************
 * This class collects the output of network diagnostic commands and places it on an upload resource. 
 * 
 ****************************************************************************************************************************************/
public class ExecutionDataSyncHandlerImpl implements DataSyncHandler{
	final static protected  Log log = LogFactory.getLog(ExecutionDataSyncHandlerImpl.class);
	/**
	 * The presence of this key in the task properties decides whether the commands run at all.
	 */
	private final String DEFAULT_EXECUTE_COMMAND_KEY = "task.metainfo.executeCommand"; //$NON-NLS-1$
	private final String IFCONFIG_COMMAND = "ifconfig"; //$NON-NLS-1$
	private final String IWCONFIG_COMMAND = "iwconfig"; //$NON-NLS-1$
	private final String IWLIST_SCAN_COMMAND = "iwlist"; //$NON-NLS-1$
	private final String PROCESS_COMMAND = "ps"; //$NON-NLS-1$
	
	/*****************************************************************************************************************************************************
	 * If the task properties contain the key task.metainfo.executeCommand, this function executes iwconfig, iwlist (scan on eth1) and ifconfig
	 * and stores their combined output as content of the first upload resource.
	 * 
	 * @param dataSyncTask
	 * 
	 * @param downloadedResources 
	 * 
	 * @param putResources
	 * 
	 * @throws Exception
	 ****************************************************************************************************************************************************/
	@Override
	public void executeDataSyncTask(DataSyncTask dataSyncTask, List downloadedResources, List putResources) throws Exception {
		if (ConfigParserUtil.isConfigurationAvailable(dataSyncTask.getTaskProperties(), DEFAULT_EXECUTE_COMMAND_KEY)) {
			log.trace("executeDataSyncTask"); //$NON-NLS-1$
			StringUtils.trimToEmpty(dataSyncTask.getTaskProperties().getProperty(DEFAULT_EXECUTE_COMMAND_KEY));
			StringBuffer response = new StringBuffer();
			
			// The blocks appear in call order and are joined with no separator, so each one starts
			// directly with its "StdOut:" label.
			response.append(this.executeCommand(new String[]{IWCONFIG_COMMAND})); 
			response.append(this .executeCommand(new String[]{IWLIST_SCAN_COMMAND,"eth1", "scan"})); //$NON-NLS-1$'
			response.append(this.executeCommand(new String[]{IFCONFIG_COMMAND})); 
			log.trace("executeDataSyncTask() buffer"+response.toString()); //$NON-NLS-1$
		
			Iterator it = putResources.iterator();
			
			if (it.hasNext()) {
				
				UploadDataSyncResource resource = (UploadDataSyncResource) it.next();
				// getBytes() encodes with the platform default charset. Only the first put
				// resource is filled, and with an empty list the collected text is dropped.
				resource.setContent(response.toString().getBytes());
				log.trace("executeDataSyncTask uploadresource" + resource); //$NON-NLS-1$
	
				
			}
		}
	}
	
	
	/**
	 * Fetches the exec service on every call and formats one command's result as a block, e.g.
	 * stdout "a" and stderr "b" give "StdOut:a\nStdErr:b". Any exception from the execution
	 * propagates and ends the whole task before a resource is filled.
	 */
	private String executeCommand(String[] command) throws Exception{
		ExecService execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec"); //$NON-NLS-1$
		ExecService.Response response = execService.executeResponse(command);
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("StdOut:"); //$NON-NLS-1$
		strBuffer.append(response.getStd());
		strBuffer.append("\nStdErr:"); //$NON-NLS-1$
		strBuffer.append(response.getErr());
		return strBuffer.toString() ;
	}
	
}
