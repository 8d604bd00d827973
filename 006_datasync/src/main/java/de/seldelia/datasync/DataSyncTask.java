/*
 * Fetches a sync task as properties from a REST endpoint, downloads and sha1-verifies its
 * resources, hands them to a handler chosen by task.identifier, then uploads the resources marked
 * for put. configure must run first: it builds the single-connection HttpClient, reads timeouts
 * and the retry count, and derives the storage directory from taskId. execute then runs getTask,
 * the handler lookup, getDownloadResources, prepareUploadResources, the handler and
 * uploadResources in that order, and an exception from any step propagates out of execute.
 * closeTask and cancelTask report the final status by a POST. Every request except resource
 * downloads goes through executeHttpMethod, which accepts only status 200 or 204.
 */
package de.seldelia.datasync;

import de.seldelia.infoman.io.linux.file.ChecksumUtil;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DataSync task fetched from the REST endpoint:
 * 
 * 1. Download the resources that have a resource.checksum and a non-zero
 *    resource.id, and verify their sha1 checksum
 * 2. Execute the DataSyncHandler registered for task.identifier
 * 3. Upload the resources with resource.metainfo.action=put
 * 
 * The task is closed by a POST to /close/{taskId}/{status} with the
 * content "p=test".
 **/
public class DataSyncTask {

    /**
     * Milliseconds, as HttpClient connection parameters expect, so 10000 is ten seconds.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000; // 10
    private static final int DEFAULT_SOCKET_TIMEOUT     = 30000; // 30
    /**
     * Passed to DefaultHttpMethodRetryHandler, so a request is retried up to this many times after
     * a recoverable I/O failure.
     */
    private static final int DEFAULT_RETRY_COUNT        = 3;

    /**
     * Base URI for every request; task, resource and close URIs are built by appending path
     * segments to it.
     */
    String dataSyncEndpoint;
	Properties initTask;
	String info;
	String identifier;
	/**
	 * Volatile because execute sets it on the timer thread while isInProgress may be read from
	 * another thread.
	 */
	volatile boolean inProgress;

	// http client
	HttpClient httpClient;
	/**
	 * Resolved in execute from task.identifier; it stays null until the identifier is found
	 * enabled and registered.
	 */
	DataSyncHandler handler;
	/**
	 * configure reads this to name the storage directory, so it must hold its final value before
	 * configure is called.
	 */
	long taskId;
	
	/**
	 * Holds storageDir/taskId; downloads are written here, and the wrapper creates it before
	 * execute and deletes it afterwards.
	 */
	private File dataSyncStorageDirectory;
	/**
	 * Null until execute has fetched the task, so getTaskProperties is only meaningful after that.
	 */
	private Properties taskProperties;
	/**
	 * Set by the handler or other callers; the wrapper clears it when the task fails, so a reboot
	 * only follows success.
	 */
	private boolean rebootAfterSuccessful;
	private final static Log log = LogFactory.getLog(DataSyncTask.class);
	/**
	 * Start at the defaults and are replaced in configure when the configuration holds parseable
	 * values.
	 */
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int retryCount = DEFAULT_RETRY_COUNT;
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

	
    /**
     * Start & Execute DataSync Task
     * Is executed on a Timer thread within a DataSyncTaskWrapper.
     * 
     * @throws Exception
     */
    public void execute() throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("execute() started:" + taskId);
        }

        // Set before the first request, so the flag is already true while the task is being
        // fetched.
        inProgress = true;
        // The identifier comes from the fetched properties, so this fetch must precede the handler
        // lookup.
        taskProperties = getTask(taskId);
        identifier = getTaskProperties().getProperty("task.identifier");

        if (log.isTraceEnabled()) {
            log.trace("execute()" + toString());
        }

        // check if enabled and retrieve handler
        if (DataSyncUtil.isDataSyncIdentifierEnabled(identifier)) {

            // Reached only for an enabled identifier; a missing handler and a disabled identifier
            // both end execute with an IOException, before any resource is downloaded.
            handler = DataSyncUtil.getHandler(identifier);

            if (handler == null) {
                if (log.isWarnEnabled()) {
                    log.warn("execute()  DataSyncHandler not found for identifier" + identifier);
                }
                throw new IOException("DataSyncHandler not found for identifier" + identifier);
            }

        } else {
            if (log.isWarnEnabled()) {
                log.warn("execute() DataSyncHandler: " + identifier + "not enabled");
            }
            throw new IOException("DataSyncHandler not enabled for identifier:" + identifier);
        }

        // get all task resources
        Properties[] taskResources = ConfigParserUtil.getPropertiesArray(taskProperties, "task");
        // Downloads and checksum checks finish before the handler runs, so one mismatch aborts the
        // task before the handler sees any resource.
        List downloadResources = getDownloadResources(taskId, taskResources);
        // Upload descriptors are built before the handler runs so it can set each one's file or
        // content; uploadResources then sends them.
        List resourcesPut = prepareUploadResources(taskId, taskResources);

        // execute the task
        handler.executeDataSyncTask(this, downloadResources, resourcesPut);

        // upload the resources marked for put
        uploadResources(resourcesPut);

        if(log.isTraceEnabled()) {
            log.trace("execute() finished:" + taskId);
        }
    }

    public File getDataSyncStorageDirectory() {
        return dataSyncStorageDirectory;
    }

    public Properties getTaskProperties() {
        return taskProperties;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isRebootAfterSuccessful() {
        return rebootAfterSuccessful;
    }

    public void setRebootAfterSuccessful(boolean rebootAfterSuccessful) {
        this.rebootAfterSuccessful = rebootAfterSuccessful;
    }


    /**
     * Each value is concatenated to its label without a separator, giving parts such as
     * "task.taskId42".
     */
    public String toString() {
        ToStringBuilder toString = new ToStringBuilder(this);
        toString.append("task.taskId" + taskId);
        toString.append("task.identifier" + identifier);
        toString.append("inProgress" + inProgress);
        return toString.toString();
    }

    
	/**
	 * Reports the error, then closes the task with status ERROR; an IOException from the close is
	 * only logged, so cancelling never throws it.
	 */
	protected void cancelTask(DataSyncTask dataSyncTask, Throwable t) {
		
		log.trace("cancelTask started");
		DataSyncUtil.reportError("datasync",t);
		
		try {
			// "ERROR" contains only letters, so the query encoding leaves it unchanged.
			closeTask(dataSyncTask, URIUtil.encodeQuery("ERROR"));
		} catch (IOException ex) {
			log.error("cancel DataSync Task runs into:", ex);
		}

		log.trace("cancelTask finished");
	}
	
	
	/**
	 * The URI uses the given task's id, but the request goes through this instance's endpoint and
	 * HTTP client.
	 */
	protected void closeTask(DataSyncTask dataSyncTask, String status) throws IOException {
		log.trace("closeTask started");
		
		// For taskId 42 and status OK this yields endpoint + "/close/42/OK".
		String targetURI = dataSyncEndpoint + "/close/" + dataSyncTask.taskId + "/" + status;
		
		PostMethod method = new PostMethod(targetURI);
		// The fixed body "p=test" plus newline is sent as text/properties; the server only
		// receives the status through the path.
		String requestContent = "p=test\n";
		method.setRequestEntity(new StringRequestEntity(requestContent));
		method.setRequestHeader(new Header("Content-Type", "text/properties"));
		
		executeHttpMethod(method, retryCount);
		
		log.trace("closeTask finished");
	}

	
	/**
	 * Synchronized so that requests from this task take turns on the single connection that
	 * configure's SimpleHttpConnectionManager holds. Returns the response body on success.
	 */
	protected synchronized byte[] executeHttpMethod(HttpMethod method, int methodRetry)
			throws IOException {
		
		log.trace("executeHttpMethod() started");
		byte[] returnContent = null;
		
		// With true, a request is retried even after it was fully sent, so a POST or PUT may reach
		// the server more than once.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(methodRetry, true));

		try{
			int statusCode = httpClient.executeMethod(method);
		
			// Only 200 and 204 succeed; a 201 or 404, for example, throws an IOException carrying
			// the status line text.
			if (statusCode == 200 || statusCode == 204) {
				if (log.isTraceEnabled())
					log.trace("executeHttpMethod() " + method.getStatusLine());
				returnContent = method.getResponseBody();
				
			} else {
				
				if (log.isErrorEnabled()) {
					log.error("executeHttpMethod() " + method.getStatusLine());
				}
				StatusLine statusLine = method.getStatusLine();
				String status = statusLine == null ? "StatusLine is null" : statusLine.toString();
				throw new IOException(status);
				
			}
		}  catch (HttpException e) {
			// Only HttpException is logged here; other IOExceptions propagate unlogged, and the
			// finally block runs in both cases.
			log.error("executeHttpMethod() runs into",e);
			throw e;
		} finally {
			
			log.trace("executeHttpMethod() release connection");
			
			// The cast relies on configure having installed a SimpleHttpConnectionManager;
			// releasing the host's connection lets the next request reuse it.
			SimpleHttpConnectionManager connectionManager = (SimpleHttpConnectionManager) httpClient.getHttpConnectionManager();
			HttpConnection connection = connectionManager.getConnection(httpClient.getHostConfiguration());
			connectionManager.releaseConnection(connection);
		}
		return returnContent;
	}
	
	
/*
 * Downloads every resource that has a resource.checksum and a non-zero
 * resource.id.
 */
	
	protected List getDownloadResources(long taskId, Properties[] props) throws IOException,
			ChecksumInvalidException {
		
		// A resource is downloaded only when it has a name, an id and a checksum and the id is not
		// 0; an id of "0" with a checksum is skipped. The first failing download aborts the whole
		// list.
		boolean executeTask;
		List downloadResources = new ArrayList();
		
		for(int x=0; x<props.length;x++) {
			
			if (ConfigParserUtil.isConfigurationAvailable(props[x], "resource.name")
				&& ConfigParserUtil.isConfigurationAvailable(props[x], "resource.id")) {

				String name = props[x].getProperty("resource.name");
				long resourceId = ConfigParserUtil.parseLong(props[x].getProperty("resource.id"));
				executeTask = false;
				
				if (ConfigParserUtil.isConfigurationAvailable(props[x], "resource.checksum")) {
					executeTask = true;
				}
				if (executeTask == true && resourceId != 0) {
					DownloadDataSyncResource resource = getResource(taskId, resourceId, props[x]);
					downloadResources.add(resource);
				}
			}
		}
		return downloadResources;
	}

    
    /**
     * Retrieve a task from the RTS 
     * 
     * @param taskId
     * @return
     * @throws IOException
     */
	protected Properties getTask(long taskId) throws IOException {
		
		// Sends a GET to endpoint/taskId and parses the response body as a properties file.
		if (log.isTraceEnabled()) {
			log.trace("getTask() started for taskId: " + taskId);
		}
		
		// Create the url with the specified taskId
		String targetUri = dataSyncEndpoint + "/" + taskId;
		
		// create a new HttpGet method
		GetMethod method = HttpMethodFactory
				.createHttpGet(targetUri);
		
		// execute the method
		byte[] rawData = executeHttpMethod(method, retryCount);
		
		// Properties.load from a byte stream reads ISO-8859-1, so non-Latin-1 characters must
		// arrive as unicode escapes.
		Properties properties = new Properties();
		
		// load the property class
		properties.load(new ByteArrayInputStream(rawData));
		
		if (log.isTraceEnabled()) {
			log.trace("getTask finished:" + properties);
		}
		
		return properties;
		
	}

	
	/**
	 * Selects resources with a name, an id and a metainfo action of put; unlike downloads, an id
	 * of 0 is accepted here.
	 */
	protected List prepareUploadResources(long taskId, Properties[] taskResources) throws IOException{
		
		boolean metainfo;
		List putResources = new ArrayList();
		
		for(int x=0; x<taskResources.length;x++) {
			
			if (ConfigParserUtil.isConfigurationAvailable(taskResources[x], "resource.name")
					&& ConfigParserUtil.isConfigurationAvailable(taskResources[x], "resource.id")) {

				String name = taskResources[x].getProperty("resource.name");
				long resourceId = ConfigParserUtil.parseLong(taskResources[x].getProperty("resource.id"));
				metainfo = false;
				
				if (ConfigParserUtil.isConfigurationAvailable(taskResources[x], "resource.metainfo.action")
				&& taskResources[x].getProperty("resource.metainfo.action").equals("put")){
						metainfo = true;
				}
				if(metainfo == true) {
					UploadDataSyncResource  resource = new UploadDataSyncResource(resourceId, name, taskResources[x]);
					if (log.isTraceEnabled()){
						log.trace("prepareUploadResources() added upload resource: " + resource.toString());
					}
					putResources.add(resource);
				}
			}
		}
		return putResources;
	}
	
    
    /**
     * Uploading resources File to RTS for a given Task
     * 
     * @param resource
     * @throws IOException
     */
	protected void uploadResource(UploadDataSyncResource resource) throws IOException {

		// Sends a PUT to endpoint/taskId/resource/resourceId using this instance's taskId; a set
		// file wins over set content, and both go out as text/properties.
		if (log.isTraceEnabled()) {
			log.trace("uploadResource() started: " + resource.toString());
		}
		String targetURI = dataSyncEndpoint + "/" + taskId
				+ "/resource/" + resource.resourceId;
		PutMethod putMethod = new PutMethod(targetURI);

		if (resource.getFile() != null) {

			FileInputStream fis = new FileInputStream(resource.getFile());
			InputStreamRequestEntity irequestBody = new InputStreamRequestEntity(
					fis, resource.getFile().length());
			putMethod.setRequestEntity(irequestBody);
			putMethod.setRequestHeader(new Header("Content-Type", "text/properties"));

		} else if (resource.getContent() != null){

			ByteArrayRequestEntity brequestBody = new ByteArrayRequestEntity(resource.getContent());
			putMethod.setRequestEntity(brequestBody);
			putMethod.setRequestHeader(new Header("Content-Type", "text/properties"));
			
		}
		executeHttpMethod(putMethod, retryCount);
		log.trace("uploadResource() finished");
	}
    

    /**
     * Sets the endpoint, the storage directory and the HTTP client
     * from the configuration.
     * 
     * @param configuration
     * @param dataSyncEndpoint
     */
	void configure(Properties configuration, String dataSyncEndpoint) {

		// Must run before any request, since every HTTP call uses the client created here.
		log.trace("configure");

		this.dataSyncEndpoint = dataSyncEndpoint;
		this.dataSyncStorageDirectory = new File(configuration.getProperty("infoman.datasync.storageDir") 
				+ "/" + taskId);

		// set timeout and retries
		SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
		HostConfiguration hostConf = new HostConfiguration();
		HttpClient client = new HttpClient(connectionManager);
		this.httpClient = client;
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		HostParams hostParams = new HostParams(params);

		try {
			// Values are trimmed first, so " 5000 " parses as 5000; unparseable text is logged and
			// replaced by the default.
			connectionTimeout = Integer.parseInt(configuration.getProperty(
					"infoman.datasync.connectionTimeout",
					Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
		} catch (NumberFormatException n) {
			log.error("runs during config 'infoman.datasync.connectionTimeout' into", n);
			connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		}

		try {
			socketTimeout = Integer.parseInt(configuration.getProperty(
					"infoman.datasync.socketTimeout",
					Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
		} catch (NumberFormatException n) {
			log.error("runs during config 'infoman.datasync.socketTimeout' into", n);
			socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		}

		try {
			// The value parsed here becomes the retry count passed to every executeHttpMethod
			// call.
			retryCount = Integer.parseInt(configuration.getProperty(
					"infoman.datasync.retryCount",
					Integer.toString(DEFAULT_RETRY_COUNT)).trim());

		} catch (NumberFormatException n) {
			log.error("runs during config 'infoman.datasync.retryCount' into", n);
			retryCount = DEFAULT_RETRY_COUNT;
		}

		// The same params object backs both the connection manager and the host parameters, so
		// these values apply to each connection.
		params.setConnectionTimeout(connectionTimeout);
		params.setSoTimeout(socketTimeout);
		// Stale checking is off, so a connection is not tested for staleness before it is reused.
		params.setStaleCheckingEnabled(false);

		try {
			hostConf.setHost(new HttpHost(""));

		} catch (Exception ex) {
			// A failure setting the host is only logged; configuration continues with the
			// remaining settings.
			log.error("Unable to set host: \"\"", ex);
		}

		hostConf.setParams(hostParams);
		client.setHostConfiguration(hostConf);
		connectionManager.setParams(params);

	}

	
	private void compareChecksum(File file, String checksum) throws IOException,
			ChecksumInvalidException {

		// ChecksumUtil computes the sha1 digest of the file at its absolute path; the string
		// comparison is exact, so the task checksum must match that formatting, including letter
		// case.
		String checksumAlg = "sha1";
		String calculatedChecksum = ChecksumUtil.getChecksum(
				file.getAbsolutePath(), checksumAlg);
		if (!calculatedChecksum.equals(checksum)) {
			throw new ChecksumInvalidException(file, checksum,
					calculatedChecksum);
		}
	}

    
	/**
	 * Downloading resource (File) from RTS and verify the Checksum in the task
	 * 
	 * @param taskId
	 * @param resourceId
	 * @param properties
	 * @return
	 * @throws IOException
	 * @throws ChecksumInvalidException
	 */
	private DownloadDataSyncResource getResource(long taskId, long resourceId, Properties properties)
			throws IOException, ChecksumInvalidException {

		// Downloads into a file named after the resource id inside the storage directory, then
		// verifies its checksum; this request bypasses executeHttpMethod, so no status code is
		// inspected here.
		log.trace("getResource() started");

		String targetUri = dataSyncEndpoint + "/" + taskId + 
				"/resource/" + resourceId;
		File file = new File(getDataSyncStorageDirectory(),	Long.toString(resourceId));

		GetMethod method = HttpMethodFactory.createHttpGet(targetUri);

		try {
			httpClient.executeMethod(method);
			ResumeHelper.appendContent(method, file);

			// check checksum
			compareChecksum(file, properties.getProperty("resource.checksum"));

		} catch (Exception ex) {
			log.error("getResource() runs into:", ex);
			// Checksum and I/O exceptions are rethrown unchanged; any other exception is wrapped
			// in an IOException that keeps it as cause.
			if (ex instanceof ChecksumInvalidException) {
				throw (ChecksumInvalidException) ex;
			}
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			IOException ioException = new IOException(ex.toString());
			ioException.initCause(ex);
			throw ioException;
		} finally {
			// Runs on success and failure, returning the connection so later requests can use it.
			method.releaseConnection();
		}

		log.trace("getResource() finished");

		// The descriptor carries the resource id, the downloaded file and the resource's task
		// properties.
		return new DownloadDataSyncResource(resourceId, file, properties);
	}


    /**
     * Upload resources (metainfo.action=put) to RTS using uploadResource()
     * 
     * @param resourcesPut
     * @throws IOException
     */
	private void uploadResources(List resourcesPut) throws IOException {
		
		// Resources left by the handler with neither file nor content are logged and skipped; an
		// IOException from one upload stops all later uploads.
		Iterator it = resourcesPut.iterator();
		while (it.hasNext()) {
			UploadDataSyncResource resource = (UploadDataSyncResource) it.next();

			if ((resource.getFile() == null) && (resource.getContent() == null)) {
				log.error("uploadResources() resource file is not set: "+ resource.toString());
				continue;
			}
			uploadResource(resource);
		}
	}
}
