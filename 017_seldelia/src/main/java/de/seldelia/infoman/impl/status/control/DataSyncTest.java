/*
 * Builds a data-sync test task and passes it to DataSyncUtil.initDataSyncJob. execute rejects a
 * null or empty parameter array, upper-cases the first parameter and hands it to buildNewTask as
 * the task identifier, with client id 666 and 3 retries. buildNewTask returns Properties whose
 * validity windows are computed from the current time at the moment of the call. The two String
 * builders produce properties-file text for a single resource entry each.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * This is a dummy test class to start act some test with the {#link de.seldelia.datasync} package.
 * Some ugly test classes to use in some {#link de.seldelia.datasync} context.
 */
public class DataSyncTest implements CommandHandler {

    /**
     * default constructor
     */
    public DataSyncTest() {
	super();
    }

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter writer) throws Exception {
	
	// Only the first parameter is read; any further parameters are ignored.
	if (parameters == null) {
	    throw new IllegalArgumentException("parameters cannot be null");
	}
	if (parameters.length < 1) {
	    throw new IllegalArgumentException("parameters must have a length of one and more");
	}
	
	// The identifier is upper-cased before use, so "abc" becomes identifier "ABC" and task.info
	// "test_ABC".
	DataSyncUtil.initDataSyncJob(buildNewTask(666, parameters[0].toUpperCase(), 3));
	
    }
    
    /**
     * Returns newline-separated key=value lines for resource index 1, valid from 604800000 ms
     * before to 604800000 ms after the current time.
     */
    private static String buildNewDownloadResource() {
	StringBuffer buffer = new StringBuffer();
	buffer.append("task.1.resource.name=download\n");
	buffer.append("task.1.resource.validfrom=" + (System.currentTimeMillis() - 604800000) + "\n");
	buffer.append("task.1.resource.validtill=" + (System.currentTimeMillis() + 604800000) + "\n");
	buffer.append("task.1.resource.checksum=0101010101\n");
	return buffer.toString();
    }

    /**
     * Builds the properties of a test task with a single upload resource.
     * @param clientId
     * @param id
     * @param retries
     * @return the task properties
     */
    private static Properties buildNewTask(long clientId, String id, int retries) {
	Properties properties = new Properties();
	properties.setProperty("task.clientId", Long.toString(clientId));
	properties.setProperty("task.identifier", id);
	properties.setProperty("task.info", "test_" + id);
	properties.setProperty("task.retry", Integer.toString(retries));
	// Each validity bound calls currentTimeMillis separately, so from and till are 3600000 ms (one
	// hour) either side of slightly different instants.
	properties.setProperty("task.validfrom", Long.toString(System.currentTimeMillis() - 3600000));
	properties.setProperty("task.validtill", Long.toString(System.currentTimeMillis() + 3600000));
	properties.setProperty("task.metainfo.executeCommand", "iwconfig");
	// Resource keys follow the pattern task.<index>.resource.<field>; this task defines only index
	// 0.
	properties.setProperty("task.0.resource.name", "upload");
	properties.setProperty("task.0.resource.validfrom", 
		Long.toString(System.currentTimeMillis() - 3600000));
	properties.setProperty("task.0.resource.validtill", 
		Long.toString(System.currentTimeMillis() + 3600000));
	properties.setProperty("task.0.resource.checksum", "");
	properties.setProperty("task.0.resource.metainfo.action", "put");
	properties.setProperty("task.0.resource.metainfo.filePath", "/home/infoman/infoman.log");
	return properties;
    }
    
    /**
     * Same text layout as buildNewDownloadResource, but for resource index 0, with an empty
     * checksum value.
     */
    private static String buildNewUploadResource() {
	StringBuffer buffer = new StringBuffer();
	buffer.append("task.0.resource.name=upload\n");
	buffer.append("task.0.resource.validfrom=" + (System.currentTimeMillis() - 604800000) + "\n");
	buffer.append("task.0.resource.validtill=" + (System.currentTimeMillis() + 604800000) + "\n");
	buffer.append("task.0.resource.checksum=\n");
	return buffer.toString();
    }

    
}
