/*
 * Downloads geofencing area data over HTTP, parses it, hands the resulting list to a
 * GeoFencingHandler and reports the outcome as an event on Main.eventQueue. Callers set the
 * handler, call init to read the resource URL, unit id and HTTP settings, and then execute run,
 * usually on a thread of its own. run downloads only when no content was preset through
 * setGeofAreaContent, then checks the cancel flag, parses and updates the handler. It marks itself
 * finished after reporting either success or an error. Another thread can call cancel and poll
 * isFinished while run proceeds.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.GeoEventHandler;
import de.seldelia.infoman.handler.wwt.GeoFencingUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;
import de.seldelia.util.net.HeaderUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads the geofencing areas and updates the geofencing handler.
 */
public class GeoFencingUpdateTask implements Runnable {

    private static final Log log = LogFactory.getLog(GeoFencingUpdateTask.class);

    /**
     * Connect and read timeouts in milliseconds, used when the configuration lacks a value or
     * cannot parse it.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
    /**
     * The number of retries handed to the HttpClient retry handler.
     */
    private static final int DEFAULT_RETRY_COUNT = 3;
    private static final boolean DEFAULT_ACCEPT_COMPRESSION = false;

    private GeoEventHandler geoEventHandler;
    private GeoFencingHandler geoFencingHandler;
    private String geofAreasResourceURL;
    private String token;
    private byte[] geofAreas;
    private boolean acceptCompression = DEFAULT_ACCEPT_COMPRESSION;

    /**
     * Set by cancel, possibly from another thread. run reads it only once, after the download and
     * before parsing, so it never interrupts a request in flight.
     */
    private boolean cancel;
    /**
     * Set by run when it ends with success or an error; GeoFencingUpdateUtil polls it to decide
     * whether a new task may start directly.
     */
    private boolean finished;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int retryCount = DEFAULT_RETRY_COUNT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    /**
     * Taken from the handler in init and sent as the query parameter u.
     */
    private long unitId;

    public GeoFencingUpdateTask() {
    }

    /**
     * forces the cancel of the task
     */
    public void cancel() {
        this.cancel = true;
    }

    public GeoEventHandler getGeoEventHandler() {
        return this.geoEventHandler;
    }

    public GeoFencingHandler getGeoFencingHandler() {
        return this.geoFencingHandler;
    }

    public String getGeofAreasResourceURL() {
        return this.geofAreasResourceURL;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * get the unit id
     * 
     * @return the unit id
     */
    public long getUnitId() {
        return this.unitId;
    }

    /**
     * <p>init the update task</p>
     * 
     * @param infomanConfiguration a {@link java.util.Properties Properties}
     */
    public void init(Properties infomanConfiguration) {
        // resourceURL from the RTS endpoint
        setGeofAreasResourceURL(InfomanMain.getRTSEndpoint().getURL("geofencing"));
        // init dereferences the handler, so setGeoFencingHandler must be called first; otherwise
        // this line throws a NullPointerException.
        this.unitId = this.geoFencingHandler.getUnitId();

        // Each numeric setting is trimmed and parsed on its own. A malformed value such as "10s"
        // is logged and falls back to its default without affecting the other settings. A missing
        // key yields the default string, which parses cleanly.
        try {
            // connectionTimeout
            this.connectionTimeout = Integer.parseInt(infomanConfiguration.getProperty(
                    "auth.acl.connectionTimeout", Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());

        } catch (NumberFormatException ex) {
            log.error("runs during config 'set.geof.connectionTimeout' into", ex);
            this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }

        try {
            // socketTimeout
            this.socketTimeout = Integer.parseInt(infomanConfiguration.getProperty(
                    "auth.acl.socketTimeout", Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());

        } catch (NumberFormatException ex) {
            log.error("runs during config 'auth.acl.socketTimeout' into", ex);
            this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        }

        try {
            // retryCount
            this.retryCount = Integer.parseInt(infomanConfiguration.getProperty(
                    "auth.acl.retryCount", Integer.toString(DEFAULT_RETRY_COUNT)).trim());

        } catch (NumberFormatException ex) {
            log.error("runs during config 'auth.acl.retryCount' into", ex);
            this.retryCount = DEFAULT_RETRY_COUNT;
        }

        // acceptCompression
        this.acceptCompression = ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty(
                "auth.acl.acceptCompression", Boolean.FALSE.toString()));
    }

    /**
     * is the update task finished
     * 
     * @return true if the task has finished
     */
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * report the error back as event
     * 
     * @param ex a {@link java.lang.Throwable Throwable}
     */
    public void reportError(Throwable ex) {
        // build fail event
        String msg;
        // The token identifies the request in the event; "[]" stands in when no token was set.
        if (this.token == null) {
            msg = "[]";
        } else {
            msg = this.token;
        }

        // Error events share their type with the success event. They differ by a leading "error"
        // element followed by the token, the exception class name and its message, and that
        // message may be null.
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                33,
                new String[] {
                    "error",
                    msg,
                    ex.getClass().getName(),
                    ex.getMessage()
        });

        // add event in event queue
        Main.eventQueue.add(event);
    }

    /**
     * report the successful geofencing update back
     */
    public void reportSuccessfulUpdate() {
        // A success event carries only the token, or "[]" when there is none.
        String msg;
        if (this.token == null) {
            msg = "[]";
        } else {
            msg = this.token;
        }

        // build sucess event
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                33,
                new String[] {
                    msg
        });

        // add event in event queue
        Main.eventQueue.add(event);
    }

    /**
     * <p>Request the geofencing areas</p>
     * 
     * @throws java.io.IOException if any.
     */
    public void requestGeofAreas() throws IOException {
        // A fresh client is built for each call and configured with the timeouts read in init.
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(this.connectionTimeout);
        client.getHttpConnectionManager().getParams().setSoTimeout(this.socketTimeout);

        GetMethod method = HttpMethodFactory.createHttpGet(getGeofAreasResourceURL());
        NameValuePair[] params = new NameValuePair[1];
        // The unit id goes into the query string; for example, unit 42 adds u=42 to the resource
        // URL.
        params[0] = new NameValuePair("u", Long.toString(this.unitId));
        method.setQueryString(params);

        // Compression is only requested here. Whether the body gets decompressed depends solely on
        // the Content-Encoding header of the response.
        if (this.acceptCompression) {
            method.setRequestHeader("Accept-Encoding", "gzip");
        }

        method.setFollowRedirects(true);
        // The handler retries up to retryCount times; with the second argument true it also
        // retries requests whose bytes were already sent.
        method.getParams().setParameter(
                HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(this.retryCount, true));

        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("try to download infoman geofAreas : ").append(
                this.token).toString());
        }

        // set start time
        long start = System.currentTimeMillis();

        try {
            // execute get method
            int statusCode = client.executeMethod(method);

            // Any status other than 200 becomes an IOException carrying the status line, and run
            // turns that into an error event.
            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException(new StringBuffer().append("unexpected statusCode: ").append(
                    method.getStatusLine()).toString());
            }

            // check content encoding
            Header contentEncoding = method.getResponseHeader("Content-Encoding");

            Header contentSHA1 = method.getResponseHeader("Content-SHA1");

            // The checksum covers the body as received, before any gzip decompression. Without a
            // Content-SHA1 header no check runs; a mismatch throws IllegalArgumentException out of
            // this method.
            if (contentSHA1 != null) {
                // check sha1 sum
                checkBodyIntegrity("SHA1", contentSHA1.getValue(), method.getResponseBody());
            }

            // The body is decompressed only when the response header lists gzip, whatever
            // acceptCompression was set to.
            if ((contentEncoding != null)
                    && HeaderUtil.contains(contentEncoding.getElements(), "gzip")) {
                // get content decompressed stream
                InputStream in = new GZIPInputStream(
                        new ByteArrayInputStream(method.getResponseBody()));
                this.geofAreas = IOUtils.toByteArray(in);
            } else {
                this.geofAreas = method.getResponseBody();
            }

            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer().append("infoman geofAreas downloaded. duration: ")
                        .append(System.currentTimeMillis() - start).append(" token: ").append(
                            this.token).toString());
            }
        } finally {
            // This runs both on success and on any exception, so the connection is always
            // released.
            method.releaseConnection();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        log.trace("run()");

        // Content preset through setGeofAreaContent skips the HTTP request entirely.
        if (this.geofAreas == null) {
            try {
                // request geof areas
                requestGeofAreas();
            } catch (Throwable ex) {
                // Catching Throwable turns any failure, including a checksum mismatch or a bad
                // gzip stream, into a logged error event and a finished task.
                log.error("runs during request GeofAreas into", ex);
                reportError(ex);
                this.finished = true;

                return;
            }
        }

        // skip if canceled
        if (this.cancel) {
            // Cancellation is only seen here, once the download has completed. The canceled task
            // leaves the handler untouched and still queues an error event with the message
            // "update canceled".
            log.trace("canceled");
            reportError(new Exception("update canceled"));
            this.finished = true;

            return;
        }

        try {
            // parse geof areas and update geofencing handler
            ByteArrayInputStream bais = new ByteArrayInputStream(this.geofAreas);
            // GeoFencingUtil parses the raw bytes. A parse failure or a failure inside the handler
            // is reported the same way as a download failure.
            List geofAreasList = GeoFencingUtil.getGeofAreasList(bais);
            this.geoFencingHandler.updateGeofAreas(geofAreasList);
        } catch (Throwable ex) {
            log.error("runs during request and update GeofAreas into", ex);
            reportError(ex);
            this.finished = true;

            return;
        }

        // report update was successfull
        reportSuccessfulUpdate();

        // finished is set only after the success event is queued, so anyone polling isFinished
        // sees the task as running until the report exists.
        this.finished = true;

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("GeofAreas successfully updated. token: ").append(
                this.token).toString());
        }
    }

    /**
     * <p>Setter for the field <code>geoEventHandler</code>.</p>
     * 
     * @param geoEventHandler a {@link de.seldelia.infoman.handler.wwt.GeoEventHandler GeoEventHandler}
     */
    public void setGeoEventHandler(GeoEventHandler geoEventHandler) {
        this.geoEventHandler = geoEventHandler;
    }

    /**
     * <p>Setter for the field <code>geoFencingHandler</code>.</p>
     * 
     * @param geoFencingHandler a {@link de.seldelia.infoman.handler.GeoFencingHandler GeoFencingHandler}
     */
    public void setGeoFencingHandler(GeoFencingHandler geoFencingHandler) {
        this.geoFencingHandler = geoFencingHandler;
    }

    /**
     * <p>setGeofAreaContent.</p>
     * 
     * @param areas an array of byte.
     */
    public void setGeofAreaContent(byte[] areas) {
        this.geofAreas = areas;
    }

    /**
     * set the geofencing resource url
     * 
     * @param geofAreasResourceURL
     */
    public void setGeofAreasResourceURL(String geofAreasResourceURL) {
        this.geofAreasResourceURL = geofAreasResourceURL;
    }

    /**
     * sets the update token
     * 
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * sets the unit id
     * 
     * @param unitId to be set
     */
    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    /**
     * Compares the checksum of the content with the expected one.
     * 
     * @param hashAlgorithm
     * @param checksum
     * @param content
     * @throws IllegalArgumentException if the checksum does not match
     */
    protected void checkBodyIntegrity(String hashAlgorithm, String checksum, byte[] content)
            throws IllegalArgumentException {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("checkBodyIntegrity() expected: ").append(checksum)
                    .append(" HashAlgorithm: ").append(hashAlgorithm).toString());
        }

        MessageDigest md;

        try {
            // An unsupported algorithm name only logs a warning and returns, so the body is
            // accepted without any check.
            md = MessageDigest.getInstance(hashAlgorithm);
        } catch (NoSuchAlgorithmException ex) {
            log.warn("checkBodyIntegrity() runs into", ex);

            return;
        }

        byte[] digest = md.digest(content);

        // The digest becomes a hex string via ByteUtils and is compared with the header value by
        // exact, case-sensitive String equality.
        String calculatedChecksum = ByteUtils.toHexString(digest);

        if (!checksum.equals(calculatedChecksum)) {
            if (log.isWarnEnabled()) {
                log.warn(new StringBuffer().append("checkBodyIntegrity() failed, expected: '")
                        .append(hashAlgorithm).append(" ").append(checksum).append("' build: '")
                        .append(calculatedChecksum).append("'").toString());
            }
            // The exception message names the algorithm but neither checksum; both checksums
            // appear only in the warning log above.
            throw new IllegalArgumentException(
                    new StringBuffer().append("incorrect Content-").append(hashAlgorithm).append(
                        " checksum:").toString());
        }
    }

}
