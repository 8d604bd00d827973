/*
 * Applies downloaded configuration resources for infoman. For each downloaded resource whose
 * content type is CONFIG, it moves the file into /tmp under its resource name and applies it as
 * linked configuration for infoman.properties under /home/infoman/. The separate update method
 * extracts a software archive, runs any post-install script, and then applies a configuration
 * file.
 */
package de.seldelia.datasync.handler;

import de.seldelia.datasync.DataSyncHandler;
import de.seldelia.datasync.DataSyncTask;
import de.seldelia.datasync.DownloadDataSyncResource;
import de.seldelia.datasync.handler.util.InfomanUpdateUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfomanUpdateDataSyncHandlerImpl implements DataSyncHandler {
	
	final static protected  Log log = LogFactory.getLog(InfomanUpdateDataSyncHandlerImpl.class);
	
	@Override
	public void executeDataSyncTask(DataSyncTask dataSyncTask, List downloadedResources, List putResources) throws Exception {
		
		// The reboot flag is set before the loop, so it is set even when the list is empty or no
		// resource matches.
		dataSyncTask.setRebootAfterSuccessful(true);
		Iterator it = downloadedResources.iterator();
		while (it.hasNext()) {
			DownloadDataSyncResource resource = (DownloadDataSyncResource) it.next();
			
			// Resources with no properties, or missing either key, are skipped silently.
			if (resource.getProperties() != null && ConfigParserUtil.isConfigurationAvailable(resource.getProperties(), "resource.name") && ConfigParserUtil.isConfigurationAvailable(resource.getProperties(), "resource.metainfo.content_type")) { //$NON-NLS-1$ //$NON-NLS-2$
				if ("CONFIG".equalsIgnoreCase(resource.getProperties().getProperty("resource.metainfo.content_type"))) { //$NON-NLS-1$ //$NON-NLS-2$
				
					String resourcePathName = (String) resource.getProperties().getProperty("resource.name"); //$NON-NLS-1$
					
					File writeFile = new File("/tmp/"+resourcePathName);
					
					// The canonical-path check keeps the target inside /tmp. For example, a name
					// of "../etc/x" resolves to /etc/x and is skipped. The appended separator also
					// rejects a sibling such as /tmpfoo.
					if (resource.getFile()!=null && !resource.getFile().isDirectory() && !writeFile.isDirectory() && writeFile.getCanonicalPath().startsWith(new File("/tmp").getCanonicalPath() + File.separator)) {
						FileUtils.moveFile(resource.getFile(), writeFile);
						
						// This runs only after the move, so it is given the moved file.
						InfomanUpdateUtil.updateLinkedConfiguration(writeFile, "infoman.properties", "/home/infoman/"); //$NON-NLS-1$ //$NON-NLS-2$
						
					}
				}
			}	
		}
	}
	
	/**
	 * This method performs an infoman-io update
	 * It extracts the software archive, executes the post install script (if available) and updates the infoman-io configuration (if available)
	 * @param configuration
	 * @param softwareArchive
	 * @return the result of the post install script, or an empty string
	 */
	public String update(File configuration, File softwareArchive) throws Exception {
		log.trace("update()");
		// Stays empty when there is no archive or no post-install script.
		String result = "";

		// Either argument may be null to skip its step. The archive steps always run before the
		// configuration step.
		if (softwareArchive!=null) {
			InfomanUpdateUtil.deleteUpdateUtilityFiles();
			InfomanUpdateUtil.extractSoftwareArchive(softwareArchive);
			if (InfomanUpdateUtil.postInstallScriptExists()) {
				result = InfomanUpdateUtil.executePostInstallScript();
			}
		}
		if (configuration!=null) {
			InfomanUpdateUtil.updateConfiguration(configuration);
		}
		log.trace("update() done");
		return result;
	}

}
