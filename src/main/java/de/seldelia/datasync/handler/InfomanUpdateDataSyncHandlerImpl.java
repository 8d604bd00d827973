/*
 * Installs downloaded software archives and configuration files, checking each downloaded resource
 * that has properties against two independent tests. A software resource (metainfo type
 * INFOMAN_SOFTWARE) has its file extracted by InfomanUpdateUtil, then an optional post-install
 * script is run, and a prevent-reboot marker can clear the reboot flag. A config resource (type
 * INFOMAN_CONFIG or content type CONFIG) is moved to a path under /tmp and handed to
 * InfomanUpdateUtil.updateLinkedConfiguration with infoman.properties and /home/infoman/. The
 * task's reboot flag is set before the loop, so it stays set unless a software resource clears it.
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

/**
 * Handler that installs downloaded Infoman software archives and
 * configuration files during a DataSync Task.
 */
public class InfomanUpdateDataSyncHandlerImpl implements DataSyncHandler
{
    protected final static Log log = LogFactory
                    .getLog(InfomanUpdateDataSyncHandlerImpl.class);
    
    /**
     * Installs the downloaded software archives and configuration files.
     * 
     * @param task Task to be executed
     * @param downloadedResources List of downloaded Resources, that may be processed in an own logic.
     * @param putResources List of resources to be uploaded to server.
     */
    public void executeDataSyncTask(DataSyncTask task, List downloadedResources,
                    List putResources) throws Exception
    {

        // Default is to reboot after success; only the prevent-reboot check of a software resource
        // below sets it back to false.
        task.setRebootAfterSuccessful(true);

        // The list is iterated without a null check, and every element is cast to
        // DownloadDataSyncResource, so the caller must pass a non-null list of that type.
        Iterator it = downloadedResources.iterator();
        while (it.hasNext()) {
            DownloadDataSyncResource resource = (DownloadDataSyncResource) it
                            .next();
            // Resources without properties match neither test and are skipped silently.
            if (resource.getProperties() != null) {
                // Matches only when resource.name and resource.metainfo.type are both present and
                // the type equals INFOMAN_SOFTWARE ignoring case, so "infoman_software" also
                // matches.
                if (ConfigParserUtil.isConfigurationAvailable(resource
                                .getProperties(), "resource.name")
                                && ConfigParserUtil
                                                .isConfigurationAvailable(
                                                                resource
                                                                                .getProperties(),
                                                                "resource.metainfo.type")
                                && "INFOMAN_SOFTWARE"
                                                .equalsIgnoreCase(resource
                                                                .getProperties()
                                                                .getProperty(
                                                                                "resource.metainfo.type"))) {

                    // Deletion and extraction happen only for a regular file; the script and
                    // prevent-reboot checks below run even when the resource brought no file.
                    if (resource.getFile() != null
                                    && !resource.getFile().isDirectory()) {
                        InfomanUpdateUtil.deleteUpdateUtilityFiles();
                        InfomanUpdateUtil.extractSoftwareArchive(resource
                                        .getFile());
                    }

                    if (InfomanUpdateUtil.postInstallScriptExists()) {
                        InfomanUpdateUtil.executePostInstallScript();
                    }

                    //weiteren reboot verhindern
                    if (InfomanUpdateUtil.isPreventRebootExists()) {
                        //kein reboot notwendig
                        task.setRebootAfterSuccessful(false);
                    }
                }

                // Evaluated independently of the software test, so one resource can satisfy both;
                // it needs resource.name plus either type INFOMAN_CONFIG or content_type CONFIG,
                // each compared ignoring case.
                if (ConfigParserUtil.isConfigurationAvailable(resource
                                .getProperties(), "resource.name")
                                && (ConfigParserUtil
                                                .isConfigurationAvailable(
                                                                resource
                                                                                .getProperties(),
                                                                "resource.metainfo.type") || ConfigParserUtil
                                                .isConfigurationAvailable(
                                                                resource
                                                                                .getProperties(),
                                                                "resource.metainfo.content_type"))
                                && ("INFOMAN_CONFIG".equalsIgnoreCase(resource
                                                .getProperties().getProperty(
                                                                "resource.metainfo.type")) || "CONFIG"
                                                .equalsIgnoreCase(resource
                                                                .getProperties()
                                                                .getProperty(
                                                                                "resource.metainfo.content_type")))) {

                    String resourcePathName = resource.getProperties()
                                    .getProperty("resource.name");

                    // Target path is /tmp/ followed by resource.name, e.g. "conf/a.properties"
                    // gives /tmp/conf/a.properties.
                    File writeFile = new File(new StringBuffer("/tmp/")
                                    .append(resourcePathName).toString());
                    // The canonical path must start with /tmp plus a separator, so a name like
                    // "../etc/x" resolving to /etc/x is not moved, and the trailing separator
                    // keeps a path such as /tmpx from matching; a non-matching resource is skipped
                    // without an error.
                    if ((resource.getFile() != null)
                                    && !(resource.getFile().isDirectory())
                                    && !(writeFile.isDirectory())
                                    && writeFile.getCanonicalPath().startsWith(
                                                    new File("/tmp").getCanonicalPath() + File.separator)) {
                        FileUtils.moveFile(resource.getFile(), writeFile);
                        // Runs only after the move succeeded, using the file at its new /tmp
                        // location.
                        InfomanUpdateUtil.updateLinkedConfiguration(writeFile,
                                        "infoman.properties", "/home/infoman/");
                    }
                }
            }
        }
    }
}
