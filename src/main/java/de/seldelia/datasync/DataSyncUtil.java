/*
 * Runs data-sync tasks for the device and reports their results to the server. configure reads the
 * settings, registers five handlers by identifier and starts the task queue, and it may rebuild a
 * Telit modem update task that was kept on the blackboard across a reboot. Server responses carry
 * numbered DSYNC payloads, which are parsed into tasks and queued when their identifier is enabled
 * and has a handler. startIfNotAlreadyRunning blocks duplicates through a shared map keyed by task
 * id and by identifier, then hands the task to a Timer, and removeTaskFromExecutionList frees both
 * keys. All state is static and set by configure; until configure runs, the reporting methods drop
 * their events and addTask has no queue.
 */
package de.seldelia.datasync;

import de.seldelia.datasync.handler.DiagnosticsDataSyncHandlerImpl;
import de.seldelia.datasync.handler.ExecutionDataSyncHandlerImpl;
import de.seldelia.datasync.handler.FileTransferDataSyncHandlerImpl;
import de.seldelia.datasync.handler.InfomanUpdateDataSyncHandlerImpl;
import de.seldelia.datasync.handler.TelitFirmwareUpdateHandler;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.rts.RTSEndpoint;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSyncUtil {

  
	/**
	 * Holds two entries per running task: the Long task id mapped to the task, and the identifier
	 * mapped to a marker string. This lets one map block both a repeated task id and a second task
	 * for the same identifier.
	 */
	private static final Map                currentlyRunningTasks = new HashMap();
	
	/**
	 * A single Timer, so scheduled tasks run one after another on its one background thread.
	 */
	private static final Timer              taskExecuter      = new Timer();
	
	/**
	 * Maps an identifier such as "FILE" to its handler; it is filled by configure and read by
	 * getHandler and isDataSyncIdentifierEnabled.
	 */
	private static final Map                registeredHandlers   = new HashMap();
	
	private static EventQueue               infomanEventQueue;
	
	private static RTSEndpoint              rtsEndpoint;
 
	
    /**
     * dataSyncUtilClass starts as null, so the first lookup loads the class by name through
     * loadClass and stores it there for reuse.
     */
    private static final Log log = LogFactory
        .getLog(DataSyncUtil.dataSyncUtilClass == null ? (DataSyncUtil.dataSyncUtilClass = loadClass("de.seldelia.datasync.DataSyncUtil")) : DataSyncUtil.dataSyncUtilClass);
	/**
	 * Identifier Key der Task, welche neu der Liste übergeben wurde
	 */
	public static final String                                  DEFAULT_TASK_IDENTIFIER_KEY = "task.identifier";
	
	/**
	 * Key für die TaskID, welche neu der Liste übergeben wurde
	 */
	public static final String                                  DEFAULT_TASK_ID_KEY = "task.taskId";
	 
	private static File                                         storageDirectory;
	
	public static final String                                  DATASYNC_JOB_SUCCESSFULLY_FINISHED = "OK";
	
	public static final String                                  DATASYNC_JOB_CANCELED = "ERROR";
	
	private static HttpClient                                   httpClient;	
	private static Properties                                   infomanConfiguration;
	public static DataSyncTaskQueueImpl             datasyncQueue;
 
	/**
	 * Stays false until configure reads "infoman.datasync"; while it is false, handleResponse and
	 * initDataSyncJob return without doing anything.
	 */
	private static boolean                                      dataSyncEnabled    = false;

	private static Blackboard                                   infomanBlackboard;
	
	private static CommunicationManagerControl communicationmanager;

	/**
	 * Task zur Ausführung der nächsten Synchronisationsaufgabe hinzufügen
	 */
	public static synchronized void addTask(DataSyncTask task) {
		// datasyncQueue is created in configure, so this call needs configure to have run first.
		datasyncQueue.add(task);
	}
	
	/**
	 * Zu dataSyncUtil relevante Konfigurationen vornehmen und Komponenten
	 * starten 
	 */
	public static void configure(Properties configuration,
			RTSEndpoint rtsEndPoint, EventQueue eventQueue,
			Blackboard blackboard, CommunicationManagerControl communicationManager) {
		
		// A missing key falls back to "false", so data sync stays off unless it is switched on
		// explicitly.
		dataSyncEnabled = ConfigParserUtil.parseBoolean(
				configuration.getProperty("infoman.datasync", Boolean.FALSE.toString()));
		
		infomanBlackboard = blackboard;
		infomanConfiguration = configuration;
		
		// java.io.File rejects a null path, so a missing "infoman.datasync.storageDir" key makes
		// configure throw here.
		storageDirectory = new File(configuration
				.getProperty("infoman.datasync.storageDir"));
		
		
		setCommunicationmanager(communicationManager);

		rtsEndpoint = rtsEndPoint;
		infomanEventQueue = eventQueue;
		
		final MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
		httpClient = new HttpClient(mgr);
		
		// The handlers are registered before the queue starts, so a restored or incoming task
		// finds its handler when it is checked.
		registerHandler("DIAG", new DiagnosticsDataSyncHandlerImpl());
		registerHandler("EXEC", new ExecutionDataSyncHandlerImpl());
		registerHandler("FILE", new FileTransferDataSyncHandlerImpl());
		registerHandler("REMOTE_UPDATE", new InfomanUpdateDataSyncHandlerImpl());
		registerHandler("TELIT_MODEM_UPDATE", new TelitFirmwareUpdateHandler());
		
		datasyncQueue = new  DataSyncTaskQueueImpl(communicationManager);
		datasyncQueue.start();
		
		// Waits one second after the queue starts, before any task restored from the blackboard is
		// added.
		try {
			Thread.sleep(1000);
		} catch (Exception ex)  {
			 log.error("runs into:",ex);			
		}
		
		DataSyncTask task =null;
		// Any one of these keys counts as a sign that a Telit modem update was interrupted by a
		// reboot.
		if ( infomanBlackboard.contains("update.telit.rebootRetry") ||
				infomanBlackboard.contains("update.telit.taskHandler") ||
				infomanBlackboard.contains("update.telit.taskId") ||
				infomanBlackboard.contains("update.telit.file") ||
				infomanBlackboard.contains("update.telit.mode")	||
				infomanBlackboard.contains("update.telit.fileChecksum") ) {
			/* Telit Modemupdate detected */
			try {
				task = getPersistentDsyncTask();
			} catch (Exception ex1) {
				// If the task cannot be rebuilt, every Telit key is cleared so that the next start
				// does not try again.
				log.error("configure runs into: ",ex1);;
				blackboard.remove("update.telit.mode");
				blackboard.remove("update.telit.taskId");
				blackboard.remove("update.telit.taskHandler");
				blackboard.remove("update.telit.rebootRetry");
				blackboard.remove("update.telit.file");
				blackboard.remove("update.telit.fileChecksum");
			}
		} 
		
		// The temporary properties file only triggers a reboot when no task was restored and
		// "infoman.telitUpdateMode" is true. In that case the modem is powered down first.
		File f = new File("/var/run/infoman/infoman.properties");
		if ( f.exists() && task==null && ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.telitUpdateMode","false"))) {
			/* Keine persistente DatasyncJob, aber noch telit infoman.properties gefunden ? reboot*/
			log.fatal(" telit update temp infoman.properties found, but no persistent task");
			shutdownModem();
			reboot();
		}

		if (  task!=null) {
			/* nach einem Telit Update / reboot retry */
			datasyncQueue.add(task);			
		}
	}

	/**
	 * De - Registrierung für DataSync Module
	 */
	public synchronized static void deregisterHandler(final String identifier) {		
		registeredHandlers.remove(identifier);
	}
	
	public static CommunicationManagerControl getCommunicationmanager() {
		return communicationmanager;
	}
	
	public static synchronized  DataSyncHandler getHandler(String name) {
		return (DataSyncHandler)registeredHandlers.get(name);
	}

	public static Blackboard getInfomanBlackboard() {
		return infomanBlackboard;
	}

	public static File getStorageDirectory() {
		return storageDirectory;
	}

	
	/**
	 * Does nothing while data sync is disabled.
	 */
	public static void handleResponse(ResponseDecoder decoder) {
		if (!isDataSyncEnabled()) {
			return;
		}

		EventPayload eventPayload=null;
		int counter =0;
		// Reads payloads named DSYNC0, DSYNC1 and so on, and stops at the first missing index. For
		// example, with DSYNC0 and DSYNC2 present, only DSYNC0 is handled, because DSYNC1 returns
		// null and ends the loop.
		do {
			eventPayload = decoder.getPayload("DSYNC"+counter);
			if (eventPayload!=null) {
				try {
					DataSyncTask task = handleDataSyncPayload(eventPayload);
					if (isDataSyncIdentifierEnabled(task.getIdentifier())) {
						/* nur für aktivierte Executer den job starten */
						datasyncQueue.add(task);
					}
				} catch (Exception ex) {
					// A bad payload, such as one without a numeric "tid", is reported as a
					// "datasync" error. The loop then goes on with the next index.
					reportError("datasync",ex);
				}
			}
			
			counter++;
		} while (eventPayload!=null);

	}


    
	/**
	 * Sends the given properties to the server as a new data-sync job. Failures while building or
	 * posting are only logged, so the caller never sees them.
	 */
	public static void initDataSyncJob(final Properties initTask)
	throws IOException {
		log.trace(new StringBuffer().append("initDataSyncJob:").append(initTask).toString());
		if (!DataSyncUtil.isDataSyncEnabled()) { 
			return;
		}

		try {				
			final StringBuffer p = new StringBuffer();
			createPayload(p, initTask);

			// The body is the key=value text built by createPayload.
			StringRequestEntity config = new StringRequestEntity(p
					.toString());
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer()
						.append("DataSyncJob Payload: ").append(config).toString());
			}

			postTask(config);

		} catch (Exception ex) {
			log.error("runs into:",ex);
		}
	}
	
	/**
	 * Registrierung eines neuen Handlers für einen bestimmten DataSync Identifier
	 */
	public synchronized static void registerHandler(String identifier, DataSyncHandler handler) {
		registeredHandlers.put(identifier, handler);
	}

	/**
	 * Melden eines Fehlers (bei Ausführung der Aktion) an den Server
	 */
	public synchronized static void reportError(DataSyncTask task, Throwable ex) {
		// Events are dropped silently while no event queue has been set.
		if ( infomanEventQueue==null) {
			return;
		}
		// Message type 35 carries "error", the task id and the exception class and message. The
		// other reportError uses type 5 with the module name.
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(35, new String[] { "error", Long.toString(task.getTaskId()) , ex.getClass().getName()+":"+ex.getMessage()});
		infomanEventQueue.add(event);		
	}
	
	public synchronized static void reportError(String dataSyncModule, Throwable ex) {		
		if ( infomanEventQueue==null) {
			return;
		}
		// Logging happens only after the queue check, so before configure runs a module error is
		// neither logged nor sent.
		log.error(new StringBuffer("runs during "+dataSyncModule+" into").toString(), ex);
			
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] {"ERROR:"+dataSyncModule,ex.getMessage()});
		infomanEventQueue.add(event);		
	}
	/**
	 * Erfolgreiches Melden der Task an Server (verbleibende Stati)
	 */
	public synchronized static void reportSuccess(DataSyncTask task,String status) {		
		if ( infomanEventQueue==null) {
			return;
		}
		// Uses the same message type 35 as the task error, but with the task id first and then the
		// given status, such as "OK" or "ERROR".
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(35, new String[] {Long.toString(task.getTaskId()) ,status});
		infomanEventQueue.add(event);		
	}

	/**
	 * Speichert das Communicationmanager Objekt in der Util
	 */
	public static void setCommunicationmanager(CommunicationManagerControl cm) {
		DataSyncUtil.communicationmanager = cm;
	}
	
	protected synchronized static DataSyncTask handleDataSyncPayload(
			EventPayload payload) throws IOException {

		// The payload bytes are read as a Java properties file. "to" becomes the identifier and
		// "tid" the task id.
		ByteArrayInputStream in = new ByteArrayInputStream(payload.getPayload());
		Properties prop = new Properties();
		
		prop.load(in);

		final DataSyncTask task = new DataSyncTask();
		
		task.setIdentifier(prop.getProperty("to"));

		// A missing or non-numeric "tid" throws NumberFormatException here.
		task.setTaskId(Long.parseLong(prop.getProperty("tid")));
		
		task.configure(infomanConfiguration, rtsEndpoint.getURL("datasync"));
		

		return task;
	}
	
	protected static boolean isDataSyncIdentifierEnabled(String identifier) {
		if (log.isTraceEnabled() ) {
			log.trace("isDataSyncIdentifierEnabled() for: "+identifier);
		}
		
		// Both conditions must hold: the key "infoman.datasync.<identifier>" must be true and a
		// handler must be registered. For example, "infoman.datasync.FILE=true" passes because
		// FILE is registered in configure, while true for an unregistered name fails.
		boolean enabled = ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty("infoman.datasync." + identifier, Boolean.FALSE.toString()));
		if (enabled) {
			return registeredHandlers.containsKey(identifier);
		}
		return false;
	}
	
	protected synchronized static void reboot() {
		if ( infomanEventQueue==null) {
			log.warn("reboot() prevented, infoman eventqueue not initialized ");
			return;
		}
		// The event queue is switched to persistence mode before the reboot is requested. Errors
		// from the power service are only logged.
		infomanEventQueue.setPersistenceMode();
		try {
			
			PowerManagement pm = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			pm.reboot();			
		} catch (final Throwable t) {
			log.error("reboot() runs into:",t);
		}		
	}
	protected synchronized static void removeTaskFromExecutionList(final DataSyncTask task) {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("remove from Execution List ").append(task.getTaskId()).append(" identifier:").append(
                task.getIdentifier()).toString());
        }

		 // Removes both keys that startIfNotAlreadyRunning added, so the same id and identifier
		 // can be started again.
		 synchronized (currentlyRunningTasks) {
			 currentlyRunningTasks.remove(new Long(task.getTaskId()));
			 currentlyRunningTasks.remove(task.getIdentifier());
		 }
	}

	/**
	 * Modem herunterfahren
	 */
	protected synchronized static void shutdownModem() {
		try {
			PowerManagement pm = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			// Switches off the "PWR_GSM" module through the power service; any failure is logged
			// and swallowed.
			pm.setModuleState("PWR_GSM", false);
		} catch (final Throwable t){
			log.error("shutdownModem() runs into:",t);
		}
	}

	/**
	 * Überprüfung ob für task-Objekt bereits eine Identifierdauszuführt wird,
	 * wenn nicht, hinzufügen, sonst auspassieren
	 */
	protected  static boolean startIfNotAlreadyRunning(final DataSyncTask task) {

		// A task without an identifier is never started.
		if (task.getIdentifier()==null) {
			return false;
		}
		
		boolean retval=false;

		// The check and the two puts happen under one lock, so two callers cannot both start a
		// task for the same identifier or id.
		synchronized (currentlyRunningTasks) {
			if (currentlyRunningTasks.containsKey(task.getIdentifier())) {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuffer().append(
					"startIfNotAlreadyRunning(): identifier  already running: ").append(task).toString());
				};
				return retval; 
			}  else if (currentlyRunningTasks.containsKey(new Long(task.getTaskId()))) {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuffer().append(
								"startIfNotAlreadyRunning(): task id  already running: ").append(task).toString());				
				}
				return retval; 				
			}

			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("startIfNotAlreadyRunning():  start").append(task).toString());
			}
			
			currentlyRunningTasks.put(new Long(task.getTaskId()), task);
			currentlyRunningTasks.put(task.getIdentifier(), "ident");
			
			// Scheduling happens while the lock is held, but the task itself runs later on the
			// Timer thread.
			executeTask(task);
			retval = true;		
		} // synchronized (currentlyRunningTasks)
		return retval;
	}


	

	
	private static void createPayload(StringBuffer r, Properties p) {
		// Writes one key=value line per property. Newlines inside a value become spaces so that
		// each value stays on its own line, for example "a" with "x\ny" becomes "a=x y".
		for (final Enumeration names = p.keys(); names.hasMoreElements();) {
			final String key = (String) names.nextElement();
			r.append(key).append('=');
			String value = p.getProperty(key);			
			if (value!=null) {
				value = value.replace('\n', ' ');
			}
			r.append(value).append("\n");
		}
		// Removes the trailing newline after the last entry.
		r.deleteCharAt(r.length() - 1);  
	}
	
	private static void executeTask(final DataSyncTask task) {
		DataSyncTaskWrapper wrapper = new DataSyncTaskWrapper(task);
		// A delay of 0 runs the wrapper as soon as the Timer thread is free.
		taskExecuter.schedule(wrapper, 0);
	}
	/**
	 * Nach einem Neustart des Systems wegen Modemupdate muss der (behaltene) task aus dem Blackboard
	 * wiederhergestellt werden
	 */
	private static DataSyncTask getPersistentDsyncTask() throws Exception{
		// Rebuilds the task that was interrupted by the Telit update, using the id kept on the
		// blackboard under "update.telit.taskId".
		DataSyncTask task =  new DataSyncTask();
		task.setIdentifier("TELIT_MODEM_UPDATE");
		// A blackboard value that is not a Long throws ClassCastException, which configure
		// catches.
		task.setTaskId((Long)infomanBlackboard.get("update.telit.taskId"));
		task.setTransferDatasyncData(false);
		
		task.configure(infomanConfiguration, rtsEndpoint.getURL("datasync"));

		return task; 
	}
	private static boolean isDataSyncEnabled() {
		return DataSyncUtil.dataSyncEnabled;
	}
	private static void postTask(StringRequestEntity initTask)
	throws IOException {
		final String url = rtsEndpoint.getURL("datasync");
		// The job is posted to the RTS endpoint's "datasync" URL with content type
		// "text/properties".
		final PostMethod method = HttpMethodFactory.createHttpPost(url);

		method.setRequestEntity(initTask);
		method.setRequestHeader(new Header("Content-Type", "text/properties"));

		final Properties p = new Properties();

		try {
			int code = httpClient.executeMethod(method);
			// Any status other than 200 becomes an IOException that includes the code and the
			// status line.
			if (code != 200) {
				throw new IOException(new StringBuffer().append("http:").append(
						code).append(" ").append(method.getStatusLine()).toString());
			}

			p.load(method.getResponseBodyAsStream());

		} finally {
			// The connection is released in finally, so it goes back to the shared connection
			// manager on success and on failure.
			method.releaseConnection();
		}

	}

    static Class dataSyncUtilClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so the failure surfaces while
     * the class is being initialized.
     */
    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
