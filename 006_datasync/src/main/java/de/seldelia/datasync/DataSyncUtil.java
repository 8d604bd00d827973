/*
 * Static hub that turns data-sync commands found in server responses into tasks, queues and starts
 * them, and posts new jobs to the server's datasync URL. configure must run first: it sets the
 * shared configuration, endpoint, event queue and HTTP client, registers four handlers by
 * identifier and starts the task queue. handleResponse parses each numbered DSYNC payload into a
 * DataSyncTask and queues it only when its identifier is switched on and has a handler.
 * startIfNotAlreadyRunning and removeTaskFromExecutionList bracket a task's run, allowing at most
 * one running task per id and per identifier, and executeTask hands it to a shared Timer. Failures
 * are logged and, once an event queue is set, also reported as events.
 */
package de.seldelia.datasync;

import de.seldelia.datasync.handler.DiagnosticsDataSyncHandlerImpl;
import de.seldelia.datasync.handler.ExecutionDataSyncHandlerImpl;
import de.seldelia.datasync.handler.FileTransferDataSyncHandlerImpl;
import de.seldelia.datasync.handler.InfomanUpdateDataSyncHandlerImpl;
import de.seldelia.eventbase.codec.EventPayload;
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
	 * Enables the processing of DataSync tasks, read from the property 'infoman.datasync'.
	 */
	private static boolean dataSyncEnabled = false;

	/**
	 * Holds two entries per running task: the task under its Long taskId and the marker string
	 * "ident" under its identifier; a String key never equals a Long key, so the two kinds cannot
	 * collide. Guarded by synchronizing on the map itself.
	 */
	private final static Map currentlyRunningTasks = new HashMap();

	/**
	 * One Timer means one background thread, so started tasks run one after another and a long
	 * task delays the ones behind it.
	 */
	private final static Timer taskExecuter = new Timer();

	/**
	 * Maps identifiers such as DIAG or FILE to their handlers; filled by configure and consulted
	 * by getHandler and isDataSyncIdentifierEnabled.
	 */
	private final static Map registeredHandlers = new HashMap();

	private static EventQueue infomanEventQueue;

	private static RTSEndpoint rtsEndpoint;
	private static final Log log = LogFactory.getLog(DataSyncUtil.class);

	public static final String DEFAULT_TASK_IDENTIFIER_KEY = "task.identifier";

	public static final String DEFAULT_TASK_ID_KEY = "task.taskId";

	private static File storageDirectory;

	public static final String DATASYNC_JOB_SUCCESSFULLY_FINISHED = "OK";
	
	public static final String DATASYNC_JOB_CANCELED = "ERROR";

	public static DataSyncTaskQueueImpl datasyncQueue;

	public static void configure(Properties configuration, RTSEndpoint rtsEndPoint, EventQueue eventQueue, Blackboard blackboard, CommunicationManagerControl communicationManager){

		// When the property is absent the default string false is parsed, so data sync stays off
		// unless configured.
		dataSyncEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.datasync",Boolean.FALSE.toString()));
		infomanConfiguration = configuration;
		// The storageDir property must be present: new File(null) throws NullPointerException,
		// which aborts configure before the handlers and the queue are set up.
		storageDirectory = new File(configuration.getProperty("infoman.datasync.storageDir"));
		rtsEndpoint = rtsEndPoint;
		infomanEventQueue = eventQueue;
		// A multi-threaded connection manager lets the single shared HttpClient be used by calls
		// from different threads.
		MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
		httpClient = new HttpClient(mgr);	

		registerHandler("DIAG",new DiagnosticsDataSyncHandlerImpl());
		registerHandler("EXEC",new ExecutionDataSyncHandlerImpl());
		registerHandler("FILE",new FileTransferDataSyncHandlerImpl());
		registerHandler("REMOTE_UPDATE",new InfomanUpdateDataSyncHandlerImpl());
		
		datasyncQueue = new DataSyncTaskQueueImpl(communicationManager);
		datasyncQueue.start();
	}

	public synchronized static void deregisterHandler(String identifier){
		registeredHandlers.remove(identifier);
	}


	public synchronized static DataSyncHandler getHandler(String identifier) {
		return ((DataSyncHandler)registeredHandlers.get(identifier));
	}

	public static File getStorageDirectory() {
		return storageDirectory;
	}

	public static void handleResponse(ResponseDecoder decoder) {

		if(!isDataSyncEnabled()) return;

		EventPayload datasync;

		// Payload tags are read from DSYNC0 upward and the loop stops at the first missing index,
		// so DSYNC0, DSYNC1 and DSYNC3 would handle only the first two.
		int i = 0;

		// handle DSYNC# tags in the result
		do {

			datasync = decoder.getPayload("DSYNC"+i);

			if(datasync!=null){
				// A payload that fails to parse is reported through reportError and the loop still
				// moves on to the next index.
				try {

					DataSyncTask task = handleDataSyncPayload(datasync);
					// Tasks whose identifier is switched off or has no handler are dropped without
					// any log entry.
					if(isDataSyncIdentifierEnabled(task.identifier)) datasyncQueue.add(task);
				}
				catch(Exception ex){

					reportError("datasync",ex);
				}
			}

			i+=1;
		} while(datasync!=null);
	}

	public static void initDataSyncJob(Properties properties) throws IOException {

		log.trace("initDataSyncJob:"+properties);

		if(!isDataSyncEnabled()) return;

		try {
			StringBuffer payload = new StringBuffer();
			createPayload(payload, properties);

			StringRequestEntity urlEncodedForm = new StringRequestEntity(payload.toString());

			if(log.isTraceEnabled()) log.trace("DataSyncJob Payload: "+urlEncodedForm);
			// Errors from building or posting, including a non-200 status, are caught below and
			// only logged, not passed to the caller.
			postTask(urlEncodedForm);
		} 
		catch (Exception e) {
			log.error("runs into:",e);
		}
	}

	public synchronized static void registerHandler(String identifier, DataSyncHandler handler){
		registeredHandlers.put(identifier,handler);
	}

	public synchronized static void reportError(String event, Throwable ex) {

		// Before configure sets the event queue, errors are dropped without being logged.
		if(infomanEventQueue==null) return;

		log.error("runs during "+event+" into",ex);

		// The event carries two texts: ERROR: followed by the event name, and the exception
		// message, which may be null.
		Properties stateEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,new String[]{"ERROR:"+event,ex.getMessage()});

		infomanEventQueue.add(stateEvent);
	}

	protected synchronized static DataSyncTask handleDataSyncPayload(EventPayload datasync) throws IOException {

		// The payload bytes are read as a Java properties file whose to key names the handler
		// identifier and whose tid key holds the numeric task id.
		ByteArrayInputStream bis = new ByteArrayInputStream(datasync.getPayload());

		Properties properties = new Properties();
		properties.load(bis);

		DataSyncTask task = new DataSyncTask();

		task.identifier = properties.getProperty("to");
		// A missing or non-numeric tid makes parseLong throw NumberFormatException, which
		// handleResponse catches and reports.
		task.taskId = Long.parseLong(properties.getProperty("tid"));

		// Needs configure to have run, otherwise rtsEndpoint is null and this throws
		// NullPointerException.
		task.configure(infomanConfiguration,rtsEndpoint.getURL("datasync"));
		
		return task;
	}

	/**
	 * Checks if a property with <code>infoman.datasync.identifier</code> exists in the infoman configuration
	 * and is set to TRUE, and a handler is registered for the given <code>identifier</code>.
	 * <p>
	 * This boolean value is checked before a datasync task is added to the datasync queue.
	 * 
	 * @param identifier
	 * @return false if the switch does not exist, is not TRUE or no handler is registered
	 */
	protected static boolean isDataSyncIdentifierEnabled(String identifier) {

		if(log.isTraceEnabled()) log.trace("isDataSyncIdentifierEnabled() for: "+identifier);
		
		// For identifier FILE this reads infoman.datasync.FILE.
		boolean switchEnabled = ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty("infoman.datasync."+identifier, Boolean.FALSE.toString()));
		
		if(switchEnabled){
			
			return registeredHandlers.containsKey(identifier);
		}
		
		return false;
	}

	protected synchronized static void reboot() {

		if(infomanEventQueue==null) {
			log.warn("reboot() prevented, infoman eventqueue not initialized ");
			return;
		}

		// prevent events while rebooting the system
		infomanEventQueue.setPersistenceMode();

		try {
			// Any failure, including a missing or wrongly typed power service, is logged and
			// swallowed, leaving the event queue in persistence mode.
			PowerManagement powerManagement = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			powerManagement.reboot();
		}
		catch(Throwable ex){
			log.error("reboot() runs into:",ex);
		}
	}

	protected synchronized static void removeTaskFromExecutionList(DataSyncTask task) {
		
		if(log.isTraceEnabled()) log.trace("remove from Execution List "+task.taskId+" identifier:"+task.identifier);
		
		// Both keys added by startIfNotAlreadyRunning are removed, freeing the id and the
		// identifier for the next task; the map's own lock pairs with the one taken there.
		synchronized (currentlyRunningTasks){
			
			currentlyRunningTasks.remove(new Long(task.taskId));
			currentlyRunningTasks.remove(task.identifier);
		}
	}

	protected static boolean startIfNotAlreadyRunning(DataSyncTask task) {

		// A task without an identifier is never started, since the identifier is one of the two
		// keys that guard against duplicates.
		if(task.identifier==null) return false;

		boolean started = false;

		synchronized (currentlyRunningTasks){

			// The identifier check comes first, so a second task for an identifier already running
			// is refused even when its id is new.
			if(currentlyRunningTasks.containsKey(task.identifier)){
				if(log.isWarnEnabled()) log.warn("startIfNotAlreadyRunning(): identifier  already running: "+task);
			}
			else if(currentlyRunningTasks.containsKey(new Long(task.taskId))){
				if(log.isWarnEnabled()) log.warn("startIfNotAlreadyRunning(): task id  already running: "+task);
			}
			else {

				if(log.isTraceEnabled()) log.trace("startIfNotAlreadyRunning():  start"+task);

				// Both keys are added inside the lock before scheduling, so a concurrent call for
				// the same id or identifier sees them and backs off.
				currentlyRunningTasks.put(new Long(task.taskId),task);
				currentlyRunningTasks.put(task.identifier,"ident");

				// executeTask only schedules the run and returns at once; started means scheduled,
				// not finished.
				executeTask(task);
				started=true;
			}
		}

		return started;
	}

	private static void createPayload(StringBuffer payload, Properties properties) {
		// Writes one key=value line per property in Hashtable enumeration order, turning line
		// breaks inside values into spaces so each value stays on its line, then drops the final
		// line break; a=1 and b holding x, a line break and y give the lines a=1 and b=x y. Empty
		// properties leave the buffer empty, so deleteCharAt(-1) throws and initDataSyncJob logs
		// it.
		Enumeration keys = properties.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			payload.append(key);
			payload.append('=');
			String str = properties.getProperty(key);

			if(str!=null){
				str = str.replace('\n',' ');
			}
			payload.append(str);
			payload.append("\n");
		}
		payload.deleteCharAt(payload.length() -1);
	}

	private static HttpClient httpClient;

	private static Properties infomanConfiguration;

	private static void executeTask(DataSyncTask task) {

		// Timer.schedule takes a TimerTask, so the wrapper is one; a delay of 0 runs it as soon as
		// the timer thread is free.
		DataSyncTaskWrapper wrapper = new DataSyncTaskWrapper(task);
		
		// start immediatly
		taskExecuter.schedule(wrapper,0);
	}

	private static boolean isDataSyncEnabled() {

		return dataSyncEnabled;
	}

	private static DataSyncTask postTask(StringRequestEntity initTask) throws IOException {

		// Posts the text/properties body to the datasync URL, reads the reply as properties and
		// fills the new task from its task.taskId and task.identifier keys.
		String url = rtsEndpoint.getURL("datasync");
		PostMethod method = HttpMethodFactory.createHttpPost(url);
		method.setRequestEntity(initTask);
		method.setRequestHeader(new Header("Content-Type","text/properties"));

		Properties result = new Properties();
		try {
			int status = httpClient.executeMethod(method);

			// Any status other than 200 becomes an IOException carrying the status line; the
			// finally block still returns the connection to the shared manager on every path.
			if (status != 200) {
				throw new IOException("http:"+status+" "+method.getStatusLine());
			} 
			
			result.load(method.getResponseBodyAsStream());
		} finally {

			method.releaseConnection();
		}
		
		DataSyncTask task = new DataSyncTask();
		task.configure(infomanConfiguration,rtsEndpoint.getURL("datasync"));
		task.taskId = ConfigParserUtil.getInteger(result,DEFAULT_TASK_ID_KEY);
		task.identifier = result.getProperty(DEFAULT_TASK_IDENTIFIER_KEY);

		return task;
	}
}
