package de.seldelia.datasync.handler;

import de.seldelia.datasync.DataSyncHandler;
import de.seldelia.datasync.DataSyncTask;
import de.seldelia.datasync.DownloadDataSyncResource;
import de.seldelia.datasync.UploadDataSyncResource;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**************************************************************************************************************************************
 *This class handles the Uploading and Downloading of DataSync Resources and the corresponding saving to the files defined in DataSync 
 *and uploading of files as DataSyncResources .
 ***************************************************************************************************************************************/
public class FileTransferDataSyncHandlerImpl implements DataSyncHandler {
	
	final static protected  Log log = LogFactory.getLog(FileTransferDataSyncHandlerImpl.class);
	
	/*****************************************************************************************************************************************
	 * This function purpose is to invoke saving of downloaded resources to the files and linking of files to the upload resources
	 * 
	 * @param dataSyncTask
	 * 
	 * @param downloadedResources List of downloaded resources
	 * 
	 * @param putResources List of upload resources
	 ****************************************************************************************************************************************/
	@Override
	public void executeDataSyncTask(DataSyncTask dataSyncTask, List downloadedResources, List putResources) throws Exception {
		saveDownloadResources(downloadedResources);
		linkFilesToUploadResources(putResources);
	}


	
	/**************************************************************************************************************************
	 * This function moves a downloaded Resource to the path given by the resource property resource.metainfo.filePath,
	 * if that property is set
	 * 
	 * @param downloadResources List of Downloaded resources
	 * 
	 * 
	 **************************************************************************************************************************/
	private static void saveDownloadResources(final List downloadResources) throws IOException {
		
		Iterator it = downloadResources.iterator();
		while (it.hasNext()) {
			DownloadDataSyncResource resource = (DownloadDataSyncResource) it.next();
			
			if (resource.getProperties() != null && ConfigParserUtil.isConfigurationAvailable(resource.getProperties(), "resource.metainfo.filePath")) { //$NON-NLS-1$
				String resourcePathName = (String) resource.getProperties().getProperty("resource.metainfo.filePath"); //$NON-NLS-1$
				final File writeFile = new File(resourcePathName);
				
				if (resource.getFile()!=null && !resource.getFile().isDirectory() && !writeFile.isDirectory()) {
					FileUtils.moveFileToDirectory(resource.getFile(), writeFile, true);
				}
				
			}	
		}	
	}
	
	/***************************************************************************************************************************************
	 * This function links a File to an Upload resource
	 * 
	 * @param putResources List of upload resources
	 * 
	 **************************************************************************************************************************************/
	private static void linkFilesToUploadResources(final List putResources) {
		Iterator it = putResources.iterator();
		while (it.hasNext()) {
			UploadDataSyncResource resource = (UploadDataSyncResource) it.next();
			
			if (resource.getProperties() != null && ConfigParserUtil.isConfigurationAvailable(resource.getProperties(), "resource.metainfo.filePath")) { //$NON-NLS-1$
				String resourcePathName = (String) resource.getProperties().getProperty("resource.metainfo.filePath"); //$NON-NLS-1$
				final File putFile = new File(resourcePathName);
			
				if (putFile.exists()) {
					resource.setFile(putFile);
				}
				
			}	
		}		
	}

}
