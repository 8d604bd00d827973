/*
 * Downloads a checklist document over HTTP, optionally verifies and gunzips it, parses it as
 * Properties and applies it through the controller's checklist adapter or concern storage,
 * depending on the action. The controller must be set before init(), because init() takes the
 * event queue, configuration and resource URL from it. run() needs init() done and an action set;
 * it downloads via requestSCL(), which calls checkBodyIntegrity(), then reports the outcome as an
 * event and sets finished. cancel() may be called from another thread and is honoured only between
 * download and apply.
 */
package de.seldelia.infoman.scl.update;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.scl.model.SCLChecklist;
import de.seldelia.infoman.scl.model.SCLConcernClearList;
import de.seldelia.infoman.scl.model.SCLPersistenceUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;
import de.seldelia.util.net.HeaderUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Demo SCLUpdateTask.
 * 
 */
public class SCLUpdateTask implements Runnable
{

    // ==========================================================================
    // Variables.
    // ==========================================================================

    // Logging.
    private static final Log log = LogFactory.getLog(SCLUpdateTask.class);

    /**
     * Timeouts are in milliseconds, as HttpClient's connection manager parameters expect; init()
     * falls back to these when a configured value does not parse as an integer.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT  = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT      = 30000;
    private static final int DEFAULT_RETRY_COUNT         = 3;
    private static final boolean DEFAULT_ACCEPT_COMPRESSION = false;

    /**
     * Used only to label log lines and the error or success events; a null token is reported as
     * "[no token]".
     */
    private String token;
    private String sclResourceURL;
    /**
     * Chooses the apply step in run(): "scl_update" or "scl_clear"; it is also sent as the
     * "action" query parameter.
     */
    private String action;
    /**
     * Response body after any gunzip; run() skips the download when this already holds bytes.
     */
    private byte[] scl;
    private boolean acceptCompression = DEFAULT_ACCEPT_COMPRESSION;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int retryCount = DEFAULT_RETRY_COUNT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    /**
     * Only "SHA1" or "MD5" (case-insensitive) turn on checksum checking; any other value,
     * including empty, disables it.
     */
    private String checkSumAlgorithm;

    private Properties configuration;

    /**
     * Volatile so a cancel() from another thread is seen by the thread executing run().
     */
    private volatile boolean cancel;

    private boolean finished;

    private EventQueue eventQueue;

    private SCLController sclController;


    // ==========================================================================
    // Methods.
    // ==========================================================================

    /**
     * Cancel this update.
     */
    public void cancel()
    {
        this.cancel = true;
    }

    public String getAction()
    {
        return this.action;
    }

    public SCLController getSCLController()
    {
        return sclController;
    }

    public String getSclResourceURL()
    {
        return sclResourceURL;
    }

    public String getToken()
    {
        return token;
    }

    public void init()
    {
        // pickup scanman configuration
        this.eventQueue = this.sclController.getEventQueue();
        // Trimming before parsing lets values such as " 5000 " through; an unparsable value such
        // as "abc" logs the error and keeps 10000 for the connection timeout.
        this.configuration = this.sclController.getConfiguration();
        this.setSclResourceURL(this.sclController.getRTSEndpoint().getURL("scl"));

        try
        {
            this.connectionTimeout = Integer.parseInt(this.configuration.
                getProperty("scl.checklist.update.connectionTimeout", Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
        }
        catch(final NumberFormatException ex)
        {
            log.error("runs during config 'scl.checklist.update.connectionTimeout' into", ex);
            this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }

        try
        {
            this.socketTimeout = Integer.parseInt(this.configuration.
                getProperty("scl.checklist.update.socketTimeout", Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
        }
        catch(final NumberFormatException ex)
        {
            log.error("runs during config 'scl.checklist.update.socketTimeout' into", ex);
            this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        }
        
        try
        {
            this.retryCount = Integer.parseInt(this.configuration.
                getProperty("scl.checklist.update.retryCount", Integer.toString(DEFAULT_RETRY_COUNT)).trim());
        }
        catch(final NumberFormatException ex)
        {
            log.error("runs during config 'scl.checklist.update.retryCount' into", ex);
            this.retryCount = DEFAULT_RETRY_COUNT;
        }

        // The default passed here is "false", so compression is requested only when configured.
        this.acceptCompression = ConfigParserUtil.parseBoolean(configuration.
            getProperty("scl.checklist.update.acceptCompression", Boolean.FALSE.toString()));
        
        // trimToEmpty turns a value like " md5 " into "md5", which requestSCL() still matches
        // case-insensitively.
        this.checkSumAlgorithm = StringUtils.trimToEmpty(configuration.getProperty(
        "scl.checklist.update.contentChecksumType", "SHA1"));
    }

    /**
     * Gets the isFinished. Set to true after the update run has ended.
     * 
     * @return boolean
     */
    public boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Report error.
     * 
     * @param ex
     *            Exception
     */
    public void reportError(final Throwable ex)
    {
        String msg = null;
        if (this.token == null)
        {
            msg = "[no token]";
        }
        else
        {
            msg = this.token;
        }
        // Error event carries the marker "error", the token, the exception class name and its
        // message.
        final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(300, new String[] {"error", msg, ex.getClass().getName(), ex.getMessage()});
        this.eventQueue.add(event);
    }

    /**
     * report success.
     */
    public void reportSuccessfulUpdate()
    {
        String msg = null;
        if (this.token == null)
        {
            msg = "[no token]";
        }
        else
        {
            msg = this.token;
        }
        // Success event carries only the token.
        final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(300, new String[] {msg});
        this.eventQueue.add(event);
    }

    /**
     * Throws IOException on a non-200 status and lets the unchecked IllegalArgumentException from
     * checkBodyIntegrity() pass up to run().
     */
    public void requestSCL() throws IOException
    {
        final HttpClient httpclient = new HttpClient();

        // set timeouts
        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        httpclient.getHttpConnectionManager().getParams().setSoTimeout(this.socketTimeout);

        final GetMethod getMethod = HttpMethodFactory.createHttpGet(getSclResourceURL());

        // Query parameters identify the requested action and this unit via the controller's unit
        // id.
        final NameValuePair[] params = new NameValuePair[] {
                new NameValuePair("action", this.action), 
                new NameValuePair("u", Long.toString(this.sclController.getUnitId()))};
        getMethod.setQueryString(params);
        // Only the request header depends on this flag; decompression below is decided by the
        // response header alone.
        if (acceptCompression)
        {
            getMethod.setRequestHeader("Accept-Encoding", "gzip");
        }

        // With the retry handler's second argument true, a request is retried even when it was
        // already sent completely, up to retryCount times.
        getMethod.setFollowRedirects(true);

        // retry a number of times
        getMethod.getParams().setParameter("http.method.retry-handler",
                new DefaultHttpMethodRetryHandler(retryCount, true));

        if (log.isTraceEnabled())
        {
            log.trace("try to download infoman scl. token : " + this.token);
        }
        final long start = System.currentTimeMillis();

        try
        {
            final int statusCode = httpclient.executeMethod(getMethod);
            // Any other status, including redirect codes left unresolved, ends the download with
            // an IOException whose message includes the status line.
            if (statusCode != 200)
            {
                throw new IOException("unexpected statusCode: " + getMethod.getStatusLine());
            }
            final Header contentEncoding = getMethod.getResponseHeader("Content-Encoding");

            // try to check integrity
            if("SHA1".equalsIgnoreCase(this.checkSumAlgorithm))
            {
                // A missing checksum header skips the check rather than failing, so integrity is
                // verified only when the server supplies one.
                final Header contentSHA1 = getMethod.getResponseHeader("Content-SHA1");
                if(contentSHA1 != null)
                {
                    // The digest is taken over the raw body as received, before any gunzip.
                    checkBodyIntegrity("SHA1", contentSHA1.getValue(), getMethod.getResponseBody());
                }
            }
            else if("MD5".equalsIgnoreCase(this.checkSumAlgorithm))
            {
                final Header contentMD5 = getMethod.getResponseHeader("Content-MD5");
                if(contentMD5 != null)
                {
                    checkBodyIntegrity("MD5", contentMD5.getValue(), getMethod.getResponseBody());
                }
            }
            // Decompresses only when the Content-Encoding header lists gzip; otherwise the body is
            // kept as received.
            if(contentEncoding != null && HeaderUtil.contains(contentEncoding.getElements(), "gzip"))
            {
                InputStream in = new GZIPInputStream(new ByteArrayInputStream(getMethod.getResponseBody()));
                scl = IOUtils.toByteArray(in);
            }
            else
            {
                scl = getMethod.getResponseBody();
            }

            if (log.isTraceEnabled())
            {
                // The body is turned into a String with the platform default charset, for logging
                // only.
                log.trace("infoman scl downloaded. duration: " 
                    + (System.currentTimeMillis() - start) + " token: " + this.token +"\n" + new String(this.scl));
            }
        }
        finally
        {
            // Release the initial connection back to the connection manager.
            getMethod.releaseConnection();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        log.trace("run()");
        // A body from an earlier run is reused rather than downloaded again.
        if (this.scl == null)
        {
            try
            {
                requestSCL();
            }
            catch (final Throwable ex)
            {
                // Download failures, including a checksum mismatch, end the run here with an error
                // event and finished set.
                log.error("runs during request SCL into", ex);
                this.reportError(ex);
                this.finished = true;
                return;
            }
        }
        // Checked once, after download and before apply; a cancel during the download still waits
        // for it to complete and then reports "update canceled" as an error.
        if (this.cancel)
        {
            log.trace("canceled");
            this.reportError(new Exception("update canceled"));

            this.finished = true;
            return;
        }

        try
        {
            final Properties sclProperties = new Properties();
            sclProperties.load(new ByteArrayInputStream(this.scl));
            // A null action throws NullPointerException here, which the catch below reports as an
            // error.
            if(this.action.equals("scl_update"))
            {
                final SCLChecklist sclChecklist = SCLPersistenceUtil.loadSCLChecklist(sclProperties);
                // The adapter returns concerns affected by the update; if any, a clear event with
                // the controller's remark is sent for them.
                final Collection concerns = this.sclController.getSclChecklistAdapter().update(sclChecklist, this.sclController.getSclConcernStorage());
                if(! concerns.isEmpty())
                {
                    final Properties event = this.sclController.createConcernClearEvent(concerns, this.sclController.getClearedBySCLUpdateRemark());
                    this.sclController.sendEvent(event);
                }
            }
            else if(this.action.equals("scl_clear"))
            {
                // The clear list names the concerns to remove from storage.
                final SCLConcernClearList clearList = SCLPersistenceUtil.loadSCLConcernClearList(sclProperties);
                this.sclController.getSclConcernStorage().clearConcerns(clearList.getClearedConcerns());
            }
            else
            {
                // An unknown action is logged and nothing is applied.
                if (log.isErrorEnabled())
                {
                    log.error("unkwon action: " + this.action);
                }
            }
        }
        catch (final Throwable ex)
        {
            // Parse or apply failures are reported the same way as download failures.
            log.error("runs during request SCL into", ex);
            this.reportError(ex);

            this.finished = true;
            return;
        }
        this.reportSuccessfulUpdate();

        // Set only after the event has been queued, so a caller polling isFinished() sees the
        // outcome reported first.
        this.finished = true;
        if (log.isDebugEnabled())
        {
            log.debug("scl successfully updated. token: " + this.token);
        }
    }

    /**
     * Sets the action.
     * @param action action to set
     */
    public void setAction(final String action)
    {
        this.action = action;
    }

    public void setSCLController(final SCLController sclController)
    {
        this.sclController = sclController;
    }

    public void setSclResourceURL(final String sclResourceURL)
    {
        this.sclResourceURL = sclResourceURL;
    }

    /**
     * Sets the token.
     * @param token token to set
     */
    public void setToken(final String token)
    {
        this.token = token;
    }

    /**
     * Throws IllegalArgumentException when the hex digest of bytes differs from expected; an
     * algorithm the platform lacks only logs a warning and lets the body through.
     */
    protected void checkBodyIntegrity(final String hashAlgorithm, final String expected, final byte[] bytes) throws IllegalArgumentException
    {
        if (log.isTraceEnabled())
        {
            log.trace("checkBodyIntegrity() expected: " + expected + " HashAlgorithm: " + hashAlgorithm);
        }
        final MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(hashAlgorithm);
        }
        catch (final NoSuchAlgorithmException ex)
        {
            log.warn("checkBodyIntegrity() runs into", ex);
            return;
        }
        final String hash = ByteUtils.toHexString(md.digest(bytes));
        // String.equals is case-sensitive, so a header value must match ByteUtils.toHexString
        // output exactly, letter case included, or the check fails.
        if (!expected.equals(hash))
        {
            if (log.isWarnEnabled())
            {
                log.warn("checkBodyIntegrity() failed, expected: '" + hashAlgorithm + " " + expected + "' build: '" + hash + "'");
            }
            throw new IllegalArgumentException("incorrect Content-" + hashAlgorithm + " checksum:");
        }
    }

}
