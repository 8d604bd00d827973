/*
 * Runs a diagnostic shell script from /sbin when it is present, waits for it to finish, and then
 * moves the archive it writes in /tmp into the task's storage directory. The moved file is handed
 * to the first upload resource so that a later upload step can send it. Any archive from an
 * earlier run is removed before the script starts. When the script is missing, nothing runs and
 * the resources are left unchanged.
 */
package de.seldelia.datasync.handler;

import de.seldelia.datasync.DataSyncHandler;
import de.seldelia.datasync.DataSyncTask;
import de.seldelia.datasync.UploadDataSyncResource;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***************************************************************************************************************************************
 * This class handles the creation of Diagnostic Data
 * 
 * 
 **************************************************************************************************************************************/
public class DiagnosticsDataSyncHandlerImpl implements DataSyncHandler {
	final static protected  Log log = LogFactory.getLog(DiagnosticsDataSyncHandlerImpl.class);
	
	protected final String type = "DIAG"; //$NON-NLS-1$

	/**
	 * The script is expected to write its archive here; the same path is read back once the script
	 * has ended.
	 */
	private final String DEFAULT_DIAG_FILE_PATH = "/tmp/diagnostic.tar.gz"; //$NON-NLS-1$
	/**
	 * The existence of this file gates the whole run, but the command itself is started by bare
	 * name with /sbin/ as the working directory.
	 */
	private final String DEFAULT_DIAG_SCRIPT_FILE_PATH = "/sbin/infomanDiagnostic.sh"; //$NON-NLS-1$
	private ExecService execService;

	/************************************************************************************************************************************
	 * This function handles the creation of Diagnostic files and place them on upload resource to upload by DataSyncTasks
	 * 
	 * @param dataSyncTask
	 * 
	 * @param downloadedResources
	 * 
	 * @param putResources
	 *
	 ***********************************************************************************************************************************/
	@Override
	public void executeDataSyncTask(DataSyncTask dataSyncTask, List downloadedResources, List putResources) throws Exception {
		log.trace("executeDataSyncTask() started"); //$NON-NLS-1$
		Process diagProc = null;
		// Removing any old archive first ensures the file found after the script is the one it
		// just wrote; deleteQuietly ignores a missing file.
		FileUtils.deleteQuietly(new File(this.DEFAULT_DIAG_FILE_PATH));
		File diagScript = new File(DEFAULT_DIAG_SCRIPT_FILE_PATH);
		
		this.execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec"); //$NON-NLS-1$
		
		if (diagScript.exists() && diagScript.isFile()) {
			this.execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec"); //$NON-NLS-1$
			// The returned process is awaited below, so the method blocks for as long as the
			// script runs.
			diagProc = execService.execute(new String[]{"infomanDiagnostic.sh"}, null, new File("/sbin/"));
			
			try {
				//blocks and wait until the script has finished
				diagProc.waitFor();
			} catch (InterruptedException e) {
				// An interrupt while waiting is logged and rethrown as IllegalStateException, so
				// no archive is moved or attached.
				log.error("executeBlocking() runs into", e); //$NON-NLS-1$
				throw new IllegalStateException("executeBlocking() runs into an InterruptedException"); //$NON-NLS-1$
			}
			
			//the diag script was executed successful, the file should exist
			File diag = new File(this.DEFAULT_DIAG_FILE_PATH);
			// The target keeps the archive's own name inside the task's storage directory. Any
			// file already there is deleted first because FileUtils.moveFile fails when the
			// destination exists.
			File mvFile = new File(dataSyncTask.getDataSyncStorageDirectory(), diag.getName());
			FileUtils.deleteQuietly(mvFile);
			FileUtils.moveFile(diag, mvFile);
			File test = mvFile;
			if (test.exists()) {
				log.error("diag file exists"); //$NON-NLS-1$
				// Only the first put resource receives the file and any further ones stay
				// untouched. With an empty list the archive is moved but not attached.
				Iterator it = putResources.iterator();
				if (it.hasNext()) {
					UploadDataSyncResource resource = (UploadDataSyncResource) it.next();
					resource.setFile(mvFile);
				}
			}
		}
		
		log.trace("executeDataSyncTask() finished"); //$NON-NLS-1$
	}
}
