package de.seldelia.datasync;

import de.seldelia.datasync.handler.util.InfomanUpdateUtil;
import de.seldelia.infoman.io.linux.file.ChecksumUtil;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataSyncTask is the general wrapper class for DataSyncTasks.
 * <p>
 * The task properties and resources are read from the datasync server, the execution is delegated to the
 * {@link DataSyncHandler} registered for the task identifier and the prepared upload resources are sent back to the
 * server afterwards.
 */
public class DataSyncTask {

    private static final Log log = LogFactory.getLog(DataSyncTask.class);

    /**
     * Fallback values for the matching infoman.datasync.* keys when a key is missing or not a
     * number. Timeouts are in milliseconds.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
    private static final int DEFAULT_RETRY_COUNT = 3;
    private static final int DEFAULT_RESUME_COUNT = 10;
    /**
     * An apache commons http client for requests to the rts server. This http client use only one single connection.
     */
    HttpClient httpClient;

    /**
     * Assigned in execute() from DataSyncUtil for the current identifier. It stays null until
     * execute() runs.
     */
    DataSyncHandler handler;
    /**
     * The datasync endpoint.
     */
    String dataSyncEndpoint;

    /**
     * An additional info field.
     */
    String info;

    /**
     * Initial configuration.
     */
    Properties initTask;

    /**
     * Set when the execution of the task has been started.
     */
    volatile boolean inProgress;
    /**
     * Base directory to store datasync resources.
     * <p>
     * infoman.datasync.storageDir/&lt;taskId&gt;
     */
    private File dataSyncStorageDirectory;
    /**
     * The task properties.
     */
    private Properties taskProperties;

    /**
     * The identifier of the handler responsible for this task.
     */
    private String identifier;

    /**
     * Reboot infoman after DataSyncTask finished, even if was not successful.
     */
    private boolean rebootAfterFinished;

    /**
     * Reboot infoman after DataSyncTask finished successful.
     */
    private boolean rebootAfterSuccessful;

    /**
     * Whether the task and its resources are transferred from and to the rts.
     */
    private boolean transferDatasyncData = true;

    /**
     * The connection timeout to rts in milliseconds.
     */
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /**
     * Each failed download attempt uses up one resume. With 10, one resource is tried up to 11
     * times, and with 0 it is tried once.
     */
    private int resumeCount = DEFAULT_RESUME_COUNT;

    /**
     * Passed to DefaultHttpMethodRetryHandler in executeHttpMethod. That covers task reads and
     * uploads, but not the downloads in getResource.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;
    /**
     * The socket timeout to rts in milliseconds.
     */
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

    /**
     * The transmitted DataSyncTask id.
     */
    private long taskId;

    /**
     * Initialize necessary parameters and the task instance.
     * 
     * @param configuration
     *            The infoman configuration.
     * @param rtsEndpoint
     *            The RTS server endpoint.
     */
    public void configure(final Properties configuration, final String rtsEndpoint) {
        log.trace("configure");
        // setTaskId must be called before configure, because the storage directory below is built
        // from the current task id. With the id still 0 the path ends in /0, and a missing
        // storageDir key makes the path start with "null".
        dataSyncEndpoint = rtsEndpoint;

        /* path like: <infoman.datasync.storageDir>/<taskId> */
        this.dataSyncStorageDirectory = new File(configuration.getProperty("infoman.datasync.storageDir") + "/" + getTaskId());

        /* create SimpleHttpConnectionManager */
        final SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
        /* set http client */
        final HostConfiguration hostConf = new HostConfiguration();
        // A SimpleHttpConnectionManager holds one connection, so all requests of this task share
        // it. executeHttpMethod is synchronized and releases that connection after each call.
        this.httpClient = new HttpClient(connectionManager);

        /*
         * HttpConnectionManagerParams used to set (globally) the timeout in milliseconds until a connection is
         * established, as well as other connection socket specific parameters.
         */
        final HttpConnectionManagerParams httpParams = new HttpConnectionManagerParams();
        /*
         * HostParams allow you to set additional parameters for connections to either a specific host, or any (default)
         * host.
         */
        final HostParams hostParams = new HostParams(httpParams);

        /* set the connection and socket timeout */

        /* connection timeout */
        try {
            // A missing key gives the default string, and the value is trimmed before parsing, so
            // " 5000 " parses. A non-numeric value falls back to the default. Zero and negative
            // numbers are not range-checked and pass through unchanged.
            this.connectionTimeout = Integer.parseInt(configuration.getProperty("infoman.datasync.connectionTimeout",
                    Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
        } catch (final NumberFormatException ex) {
            log.error("runs during config 'infoman.datasync.connectionTimeout' into", ex);
            this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }

        /* socket timeout */
        try {
            this.socketTimeout = Integer.parseInt(configuration.getProperty("infoman.datasync.socketTimeout",
                    Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
        } catch (final NumberFormatException ex) {
            log.error("runs during config 'infoman.datasync.socketTimeout' into", ex);
            this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        }

        /* retry count */
        try {
            // Same parsing rules as the timeouts: trimmed, default on a missing key or a
            // non-numeric value, no range check.
            this.retryCount = Integer.parseInt(configuration.getProperty("infoman.datasync.retryCount",
                    Integer.toString(DEFAULT_RETRY_COUNT)).trim());
        } catch (final NumberFormatException ex) {
            log.error("runs during config 'infoman.datasync.retryCount' into", ex);
            this.retryCount = DEFAULT_RETRY_COUNT;
        }

        /* resumeCount */
        try {
            // Same parsing rules as above. A negative value still permits one download attempt,
            // since the first failure already ends the loop.
            this.resumeCount = Integer.parseInt(configuration.getProperty("infoman.datasync.resumeCount",
                    Integer.toString(DEFAULT_RESUME_COUNT)).trim());
        } catch (final NumberFormatException ex) {
            log.error("runs during config 'infoman.datasync.retryCount' into", ex);
            this.resumeCount = DEFAULT_RESUME_COUNT;
        }

        /* set params */
        httpParams.setConnectionTimeout(connectionTimeout);
        httpParams.setSoTimeout(socketTimeout);
        // With stale checking off, a reused connection is not probed before a request. A dropped
        // connection shows up as an IOException from the request itself.
        httpParams.setStaleCheckingEnabled(false);
        /* set an empty default host */
        try {
            // If this throws, the error is only logged and the remaining parameters are still
            // applied.
            hostConf.setHost(new HttpHost(""));
        } catch (final Exception ex) {
            log.error("Unable to set host: \"\"", ex);
        }
        // hostParams uses httpParams as its defaults, so the timeouts above apply at host level as
        // well.
        hostConf.setParams(hostParams);
        this.httpClient.setHostConfiguration(hostConf);

        /*
         * Sets the connection parameters to use for the connection manager. Note that the underlying connection manager
         * may not use all the parameters provided.
         */
        connectionManager.setParams(httpParams);
    }

    /**
     * Executes the current {@link DataSyncTask} instance. Uses the {@link DataSyncHandler} for execution.
     * 
     * @exception IOException
     *                Can be thrown if the DataSyncTask not known, not enabled or other transfer errors happen.
     */
    public void execute() throws Exception {

        // inProgress is set at the start and never reset in this class. isInProgress therefore
        // stays true after the task finishes or fails.
        log.trace("execute() started:" + this.getTaskId());

        /* set inProgress */
        inProgress = true;

        /*
         * read the task from datasync server to validate it and transfer resources
         */

        if (!isTransferDatasyncData()) {
            // On this path the task is never read from the server. The identifier must already be
            // set, the handler receives null for both resource lists, and nothing is uploaded. The
            // enabled check and the null-handler check further down are not applied here.
            log.trace("transferDatasyncData deactivated");

            /* trace messages */
            if (log.isTraceEnabled()) {
                log.trace("execute()" + this.toString());
            }

            /* get the data sync handler */
            handler = DataSyncUtil.getHandler(getIdentifier());

            /* execute the registered handler */
            handler.executeDataSyncTask(this, null, null);

            log.trace("execute() finished:" + this.getTaskId());
            return;
        }

        /* get the task from the datasync server */
        this.taskProperties = getTask(getTaskId());

        /* identifier mandatory */
        this.setIdentifier(getTaskProperties().getProperty("task.identifier"));

        /* trace messages */
        if (log.isTraceEnabled()) {
            log.trace("execute()" + this.toString());
        }

        /* check whether the task is enabled for the handler */
        if (!DataSyncUtil.isDataSyncIdentifierEnabled(identifier)) {
            // At this point the identifier comes from task.identifier in the downloaded properties
            // and replaces any earlier value.
            log.warn("execute() DataSyncHandler: " + this.getIdentifier() + "not enabled");
            throw new IOException("DataSyncHandler not enabled for identifier:" + this.getIdentifier());
        }

        /* get the data sync handler for this identifier */
        handler = DataSyncUtil.getHandler(getIdentifier());
        // Both failures throw before any resource is downloaded. After this check the steps run in
        // a fixed order: download and verify, prepare uploads, run the handler, upload. The
        // handler therefore sees only checksum-verified files. Upload resources are sent only
        // after the handler returns, so the handler can set their file or content.
        if (handler == null) {
            log.warn("execute()  DataSyncHandler not found for identifier" + this.getIdentifier());
            throw new IOException("DataSyncHandler not found for identifier" + this.getIdentifier());
        }

        /* get all taskProperties */
        final Properties[] resourceProperties = ConfigParserUtil.getPropertiesArray(taskProperties, "task");

        /* download resources */
        final List downloadResources = getDownloadResources(getTaskId(), resourceProperties);

        /* prepare upload resources */
        final List putResources = prepareUploadResources(getTaskId(), resourceProperties);

        /* execute the registered handler */
        handler.executeDataSyncTask(this, downloadResources, putResources);

        /* upload resources */
        uploadResources(putResources);

        log.trace("execute() finished:" + this.getTaskId());
    }

    /**
     * Returns the DataSync task storage directory.
     * 
     * @return The DataSync task storage directory (infoman.datasync.storageDir/&lt;taskId&gt;).
     */
    public File getDataSyncStorageDirectory() {
        return dataSyncStorageDirectory;
    }

    /**
     * @return The identifier (uid = identifier). See {@linkplain DataSyncUtil}
     * @see {@linkplain DataSyncUtil}.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return The task id.
     */
    public long getTaskId() {
        return taskId;
    }

    /**
     * Returns the task properties. Information about files, entities...
     * 
     * @return The task properties.
     */
    public Properties getTaskProperties() {
        return taskProperties;
    }

    /**
     * Returns whether or not the DataSync task is in progress.
     * 
     * @return <code>true</code> if DataSync task is in progress; <code>false</code> otherwise.
     */
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * @return rebootAfterFinished-flag.
     */
    public boolean isRebootAfterFinished() {
        return rebootAfterFinished;
    }

    /**
     * @return rebootAfterSuccessful-flag.
     */
    public boolean isRebootAfterSuccessful() {
        return rebootAfterSuccessful;
    }

    /**
     * @return true if infoman transfers task resources from and/or to rts. Else false
     */
    public boolean isTransferDatasyncData() {
        return transferDatasyncData;
    }

    /**
     * @param identifier
     *            The identifier.
     */
    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * @param rebootAfterFinished
     *            rebootAfterFinished-flag.
     */
    public void setRebootAfterFinished(final boolean rebootAfterFinished) {
        this.rebootAfterFinished = rebootAfterFinished;
    }

    /**
     * @param rebootAfterSuccessful
     *            rebootAfterSuccessful-flag.
     */
    public void setRebootAfterSuccessful(final boolean rebootAfterSuccessful) {
        this.rebootAfterSuccessful = rebootAfterSuccessful;
    }

    /**
     * @param taskId
     *            The task id.
     */
    public void setTaskId(final long taskId) {
        this.taskId = taskId;
    }

    /**
     * Normally true. If false, the task is not read from the rts and no resources are transferred; the handler is
     * executed without resources.
     * 
     * @param transferDatasyncData
     *            <code>true</code> to transfer the task and its resources from and to rts. <code>false</code> the data
     *            transfer from and to rts is deactivated.
     */
    public void setTransferDatasyncData(final boolean transferDatasyncData) {
        this.transferDatasyncData = transferDatasyncData;
    }

    /**
     * @return A short information about the DataSyncTask.
     */
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        // Parts are joined without a separator, e.g. "task.taskId42".
        builder.append("task.taskId" + this.getTaskId());
        builder.append("task.identifier" + this.getIdentifier());
        builder.append("inProgress" + this.inProgress);
        return builder.toString();
    }

    /**
     * Closes (cancel) the given <code>DataSync</code> task and calls the appropriate callback method.
     * 
     * @param task
     *            The DataSync task that should be closed.
     * @param throwable
     *            The throwable that termines the error.
     */
    protected void cancelTask(final DataSyncTask task, final Throwable throwable) {
        log.trace("cancelTask started");
        // Reports on the task passed in, not on this instance.
        DataSyncUtil.reportError(task, throwable);
        log.trace("cancelTask finished");
    }

    /**
     * Closes the given <code>DataSync</code> task and calls the appropriate callback method.
     * 
     * @param task
     *            The DataSync task that should be closed.
     * @param message
     *            The success message.
     * @throws IOException
     *             If reporting the success failed.
     */
    protected void closeTask(final DataSyncTask task, final String message) throws IOException {
        log.trace("closeTask started");
        DataSyncUtil.reportSuccess(task, message);
        log.trace("closeTask finished");
    }

    /**
     * Executes the given http method. Release the connection also if an exception occurred.
     * 
     * @param method
     *            The http method.
     * @param retryCount
     *            The retry count.
     * @return The response body associated with the http method. The null value is possible.
     * @throws IOException
     *             If failed (IOException).
     */
    protected synchronized byte[] executeHttpMethod(final HttpMethod method, final int retryCount) throws IOException {
        byte[] response = null;

        log.trace("executeHttpMethod() started");
        // requestSentRetryEnabled is true, so requests whose body was already sent are retried
        // too. A PUT may reach the server more than once, up to retryCount extra times.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(retryCount, true));
        try {
            final int statusCode = httpClient.executeMethod(method);

            // Only 200 and 204 count as success. Any other status, including 206 and redirects,
            // becomes an IOException carrying the status line.
            if ((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_NO_CONTENT)) {
                if (log.isErrorEnabled()) {
                    log.error("executeHttpMethod() " + method.getStatusLine());
                }
                final StatusLine statusLine = method.getStatusLine();
                final String msg = (statusLine == null) ? "StatusLine is null" : statusLine.toString();
                throw new IOException(msg);
            }

            if (log.isTraceEnabled()) {
                log.trace("executeHttpMethod() " + method.getStatusLine());
            }

            // May be null when the response carries no body.
            response = method.getResponseBody();
        } catch (final HttpException e) {
            // Only HttpException is logged here. Other IOExceptions propagate without a log from
            // this block.
            log.error("executeHttpMethod() runs into", e);
            throw e;
        } finally {
            log.trace("executeHttpMethod() release connection");
            // Runs on success and failure alike and frees the single connection of the manager for
            // the next request.
            final SimpleHttpConnectionManager connectionManager = (SimpleHttpConnectionManager)httpClient
                    .getHttpConnectionManager();
            connectionManager.releaseConnection(connectionManager.getConnection(httpClient.getHostConfiguration()));
        }

        return response;
    }

    /**
     * Downloads the given resources.
     * 
     * @param taskId
     *            The taskId.
     * @param resourceProperties
     *            The resources properties. The file and checksum is mandatory.
     * @return A non <code>null</code> list of download resources. The list should reflect the given resource list.
     * @throws IOException
     * @throws ChecksumInvalidException
     */
    protected List getDownloadResources(final long taskId, final Properties[] resourceProperties) throws IOException,
            ChecksumInvalidException {
        List resources = new ArrayList();
        // Disks are cleaned at most once per call, and only if at least one resource is actually
        // downloaded.
        boolean cleanUpDone = false;

        /* iterate over all resources */
        for (int x = 0; x < resourceProperties.length; x++) {

            /* check for mandatory resource.id and resource.name */
            if (!ConfigParserUtil.isConfigurationAvailable(resourceProperties[x], "resource.name")
                    || !ConfigParserUtil.isConfigurationAvailable(resourceProperties[x], "resource.id")) {
                continue;
            }

            /* file and id */
            final String fileName = resourceProperties[x].getProperty("resource.name");
            final long resourceId = ConfigParserUtil.parseLong(resourceProperties[x].getProperty("resource.id"));

            /* download only resources with a checksum */
            boolean downloadResource = false;

            /* check for required checksum */
            if (ConfigParserUtil.isConfigurationAvailable(resourceProperties[x], "resource.checksum")) {
                downloadResource = true;
            }

            /* download or not ? */
            if (!downloadResource || (resourceId == 0)) {
                // Only resources with a checksum and a non-zero id are downloaded. The returned
                // list can therefore be shorter than resourceProperties.
                continue;
            }

            /* cleanup disks before download */
            if (!cleanUpDone) {
                InfomanUpdateUtil.cleanupDisks();
                cleanUpDone = true;
            }

            /*
             * use a loop for resume with a second connection (no multipart download, but resume download or retry
             * download)
             */
            int resumes = resumeCount;
            // The partial file is not deleted between attempts, so ResumeHelper may turn the next
            // attempt into a range request.
            boolean isResume = true;
            DownloadDataSyncResource resource = null;

            while (isResume) {
                try {
                    // Blocks before every attempt, retries included, until communication is
                    // allowed.
                    DataSyncUtil.getCommunicationmanager().getSender().waitUntilCommunicationIsAllowed();

                    /* get resource */
                    resource = getResource(taskId, resourceId, resourceProperties[x]);
                    isResume = false;
                } catch (final Exception ex) {
                    log.error("getDownloadResources runs into:", ex);
                    resumes--;
                    // After the last resume the loop exits with resource still null, which the
                    // check below turns into an IOException. Files from earlier entries stay on
                    // disk.
                    if (resumes < 0) {
                        if (log.isTraceEnabled()) {
                            log.trace("getDownloadResources() id:" + resourceId + " failed,  max resumes reached");
                        }
                        break;
                    }
                }
            }

            /* check resource */
            if (resource == null) {
                throw new IOException("resource download failed");
            }

            /* verify checksum and add to resources */
            compareChecksum(resource.getFile(), resourceProperties[x].getProperty("resource.checksum"));

            // Added only after the SHA-1 matches. A mismatch throws ChecksumInvalidException and
            // ends the whole task, so later resources are not downloaded.
            resources.add(resource);
        }
        return resources;
    }

    /**
     * Reads the task properties.
     * 
     * @param taskId
     *            The task id.
     * @return The task properties.
     * @throws IOException
     *             If failed (IOException).
     */
    protected Properties getTask(final long taskId) throws IOException {

        // The task is read from <dataSyncEndpoint>/<taskId>, e.g. .../42 for task 42.
        if (log.isTraceEnabled()) {
            log.trace("getTask() started for taskId: " + taskId);
        }

        /* build rest url */
        final String url = dataSyncEndpoint + "/" + taskId;

        /* build http GET method */
        final GetMethod method = HttpMethodFactory.createHttpGet(url);

        /* retrieve task */
        final byte[] response = executeHttpMethod(method, retryCount);

        /* save the task properties */
        final Properties properties = new Properties();

        /* load properties */
        properties.load(new ByteArrayInputStream(response));
        // Properties.load reads the body as ISO 8859-1 in .properties syntax.
        if (log.isTraceEnabled()) {
            log.trace("getTask finished:" + properties);
        }

        return properties;
    }

    /**
     * Preparing upload resources Do NOT upload the resources here!
     * 
     * @param taskId
     *            The task id.
     * @param resourceProperties
     *            The resource properties.
     * @return A list with all prepared upload resources.
     * @throws IOException
     *             If the resource preparation failed.
     */
    protected List prepareUploadResources(final long taskId, final Properties[] resourceProperties) throws IOException {
        List resources = new ArrayList();

        /* iterate over all resources */
        for (int x = 0; x < resourceProperties.length; x++) {

            /* check for mandatory resource.id and resource.name */
            if (!ConfigParserUtil.isConfigurationAvailable(resourceProperties[x], "resource.name")
                    || !ConfigParserUtil.isConfigurationAvailable(resourceProperties[x], "resource.id")) {
                continue;
            }

            /* resource name and id */
            final String resourceName = resourceProperties[x].getProperty("resource.name");
            final long resourceId = ConfigParserUtil.parseLong(resourceProperties[x].getProperty("resource.id"));

            /* upload resource data, or not */
            boolean uploadResource = false;
            if (ConfigParserUtil.isConfigurationAvailable(resourceProperties[x], "resource.metainfo.action")) {
                // Only the exact, case-sensitive value "put" marks a resource for upload.
                if (resourceProperties[x].getProperty("resource.metainfo.action").equals("put")) {
                    uploadResource = true;
                }
            }

            /* upload if enabled */
            if (uploadResource) {

                /* prepare resource */
                final UploadDataSyncResource resource = new UploadDataSyncResource(resourceId, resourceName, resourceProperties[x]);

                if (log.isTraceEnabled()) {
                    log.trace("prepareUploadResources() added upload resource: " + resource.toString());
                }

                /* add resource */
                resources.add(resource);
            }
        }

        /* return resources */
        return resources;
    }

    /**
     * Uploads the given upload resources.
     * 
     * @param resource
     *            The resource.
     * @throws IOException
     *             If failed (IOException).
     */
    protected void uploadResource(final UploadDataSyncResource resource) throws IOException {

        if (log.isTraceEnabled()) {
            log.trace("uploadResource() started: " + resource.toString());
        }

        /* build uri including the method */
        final StringBuffer url = new StringBuffer(dataSyncEndpoint);
        // URL form is <dataSyncEndpoint>/<taskId>/resource/<resourceId>, e.g. .../42/resource/7.
        url.append("/");
        url.append(getTaskId());
        url.append("/resource/");
        url.append(resource.resourceId);

        /* build http PUT method with content from file */
        InputStream in = null;
        PutMethod method = new PutMethod(url.toString());

        // A file wins over content when both are set, and it is streamed with its length as the
        // content length. uploadResources skips resources that have neither, so calls from there
        // always take one branch.
        if (resource.getFile() != null) {
            in = new FileInputStream(resource.getFile());
            method.setRequestEntity(new InputStreamRequestEntity(in, resource.getFile().length()));
            method.setRequestHeader(new Header("Content-Type", "text/properties"));
        } else if (resource.getContent() != null) {
            method.setRequestEntity(new ByteArrayRequestEntity(resource.getContent()));
            method.setRequestHeader(new Header("Content-Type", "text/properties"));
        }

        // The file stream is closed even when the PUT fails.
        try {
            /* execute the PUT method */
            executeHttpMethod(method, retryCount);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        /* trace message */
        log.trace("uploadResource() finished");
    }

    private void checkExpectedResponseCode(final int responseCode, final int expectedResponseCode) throws IOException {
        if (responseCode != expectedResponseCode) {
            throw new IOException("unexpected response code. expected:" + expectedResponseCode + " received:" + responseCode);
        }
    }

    /**
     * Compared with String.equals, so the expected value must match ChecksumUtil's sha1 output
     * exactly, including case. A missing expected value never matches.
     */
    private void compareChecksum(final File file, final String expectedChecksum) throws IOException, ChecksumInvalidException {
        final String calculatedChecksum = ChecksumUtil.getChecksum(file.getAbsolutePath(), "sha1");

        if (!calculatedChecksum.equals(expectedChecksum)) {
            throw new ChecksumInvalidException(file, expectedChecksum, calculatedChecksum);
        }
    }

    /**
     * Stores the resource as <storageDir>/<resourceId>. This calls the client directly, so no
     * retry handler is set, and the status must be 206 for a range request or 200 otherwise.
     */
    private DownloadDataSyncResource getResource(final long taskId, final long resourceId, final Properties properties)
            throws IOException {
        log.trace("getResource() started");

        final String url = dataSyncEndpoint + "/" + taskId + "/resource/" + resourceId;

        final File file = new File(getDataSyncStorageDirectory(), Long.toString(resourceId));

        /* create http get method */
        final GetMethod method = HttpMethodFactory.createHttpGet(url);

        /* build the request, possibly as a range request to resume a download */
        try {

            final boolean rangeRequested = ResumeHelper.buildRequest(method, file);

            final int responseCode = httpClient.executeMethod(method);

            /* check on response code */
            if (rangeRequested) {
                // A server that ignores the range and answers 200 counts as a failure here, which
                // uses up one resume in getDownloadResources.
                checkExpectedResponseCode(responseCode, HttpStatus.SC_PARTIAL_CONTENT);
            } else {
                checkExpectedResponseCode(responseCode, HttpStatus.SC_OK);
            }

            /* retrive the resource */
            ResumeHelper.appendContent(method, file);

        } finally {
            /* release the connection */
            method.releaseConnection();
        }
        log.trace("getResource() finished");
        // Returned only after the body has been written to the file. The caller checks the
        // checksum.
        return new DownloadDataSyncResource(resourceId, file, properties);
    }

    /**
     * Uploads in list order and stops at the first failing upload.
     */
    private void uploadResources(final List putResources) throws IOException {
        /* iterate over upload resources */
        for (final Iterator it = putResources.iterator(); it.hasNext();) {
            final UploadDataSyncResource resource = (UploadDataSyncResource)it.next();

            /* check resource */
            if ((resource.getFile() == null) && (resource.getContent() == null)) {
                log.error("uploadResources() resource file is not set: " + resource.toString());
            } else {
                /* upload the resources */
                uploadResource(resource);
            }
        }
    }
}
