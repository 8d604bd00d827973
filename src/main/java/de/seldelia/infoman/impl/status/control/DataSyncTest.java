/*
 * Handles a control command that starts test data sync jobs. Most branches build a Properties task
 * description and pass it to DataSyncUtil.initDataSyncJob. The updateModem command with no ids
 * instead configures a DataSyncTask directly and adds it with DataSyncUtil.addTask. Ids given as
 * text are parsed with Long.parseLong, so text that is not a number throws NumberFormatException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.datasync.DataSyncTask;
import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Properties;

public class DataSyncTest implements CommandHandler {

  public void execute(String[] parameters, PrintWriter writer) throws Exception {
    if (parameters == null) {
      throw new IllegalArgumentException("parameters cannot be null");
    }

    if (parameters.length < 1) {
      throw new IllegalArgumentException("parameters must have a length of one and more");
    }

    // The command name is matched ignoring case. Parameters after the third are ignored.
    if (parameters[0].equalsIgnoreCase("updateModem")) {
      // modem update for a given unit id (and optional resource id)
      if (parameters.length > 2) {
        // parameters[1] is the unit id and parameters[2] the resource id. The job is retried 30
        // times.
        DataSyncUtil.initDataSyncJob(buildNewTask(
            Long.parseLong(parameters[1]), Long.parseLong(parameters[2]), "TELIT_MODEM_UPDATE",
            30));
        return;
      }
      
      if (parameters.length > 1) {
        // With only a unit id, the overload without a resource id uses resource id 1.
        DataSyncUtil.initDataSyncJob(buildNewTask(
            Long.parseLong(parameters[1]), "TELIT_MODEM_UPDATE", 30));
        return;
      }
      
      DataSyncTask dataSyncTask = new DataSyncTask();
      // With no ids given, the task gets the fixed id 666. It is configured with the main
      // configuration and the endpoint's "datasync" URL.
      dataSyncTask.setTaskId(666);
      dataSyncTask.setIdentifier("TELIT_MODEM_UPDATE");
      dataSyncTask.setTransferDatasyncData(false);
      dataSyncTask.configure(InfomanMain.getConfiguration(), InfomanMain.getRTSEndpoint()
          .getURL("datasync"));
      
      DataSyncUtil.addTask(dataSyncTask);
    } else {
      // build new task with the given identifier
      DataSyncUtil.initDataSyncJob(buildNewTask(666, parameters[0].toUpperCase(), 3));
    }
  }

  private static String buildNewDownloadResource() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("task.1.resource.name=download\n");
    buffer.append("task.1.resource.validfrom=" + (System.currentTimeMillis() - (60 * 60 * 1000 * 24 * 7)) + "\n");
    buffer.append("task.1.resource.validtill=" + (System.currentTimeMillis() + (60 * 60 * 1000 * 24 * 7)) + "\n");
    buffer.append("task.1.resource.checksum=0101010101\n");

    return buffer.toString();
  }

  private static Properties buildNewTask(long unitId, long resourceId, String identifier, int retry) {
    Properties p = new Properties();
    p.setProperty("task.clientId", Long.toString(unitId));
    p.setProperty("task.identifier", identifier);
    p.setProperty("task.info", "test_" + identifier);
    p.setProperty("task.retry", Integer.toString(retry));
    // The task is valid from one hour before now to one hour after now, that is 3,600,000 ms on
    // each side.
    p.setProperty("task.validfrom", Long.toString(System.currentTimeMillis() - 60 * 60 * 1000));
    p.setProperty("task.validtill", Long.toString(System.currentTimeMillis() + 60 * 60 * 1000));
    // Only resource slot 0 is filled, with the given resource id.
    p.setProperty("task.0.resource.id", Long.toString(resourceId));
    
    return p;
  }
  
  private static Properties buildNewTask(long unitId, String identifier, int retry) {
    Properties p = new Properties();
    p.setProperty("task.clientId", Long.toString(unitId));
    p.setProperty("task.identifier", identifier);
    p.setProperty("task.info", "test_" + identifier);
    p.setProperty("task.retry", Integer.toString(retry));
    p.setProperty("task.validfrom", Long.toString(System.currentTimeMillis() - 60 * 60 * 1000));
    p.setProperty("task.validtill", Long.toString(System.currentTimeMillis() + 60 * 60 * 1000));
    // Same as the overload above, except the resource id is fixed at 1.
    p.setProperty("task.0.resource.id", Long.toString(1));
    
    return p;
  }

  private static String buildNewUploadResource() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("task.0.resource.name=upload\n");
    buffer.append("task.0.resource.validfrom=" + (System.currentTimeMillis() - (60 * 60 * 1000 * 24 * 7)) + "\n");
    buffer.append("task.0.resource.validtill=" + (System.currentTimeMillis() + (60 * 60 * 1000 * 24 * 7)) + "\n");
    buffer.append("task.0.resource.checksum=\n");

    return buffer.toString();
  }
}
