package de.seldelia.infoman.impl.update;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.can.update.CanFirmwareUpdate;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.file.ArchiveUtil;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.RootDirectory;
import de.seldelia.util.net.HeaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Perform update of infoman files and mika software
 * 
 */
public class InfomanUpdateTask implements Runnable {
    /**
     * Class logger
     */
    private static final Log log = LogFactory.getLog(InfomanUpdateTask.class);
    /**
     * Default temp dir, used to store downloaded infoman files.
     */
    protected static final String DEFAULT_TMP_DIR = "/tmp";
    /**
     * Default connection timeout, used on http get.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    /**
     * Default socket timeout, used on http get.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
    /*
     * Default retry count used on http get.
     */
    private static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * Accept compression default, used on http get.
     */
    private static final boolean DEFAULT_ACCEPT_COMPRESSION = false;
    /**
     * Base directory of the infoman installation, used to (install new files and
     * store them as backup files).
     */
    private static final File updateBaseDirectory = new RootDirectory();
    /**
     * Name of the service to perform integrity checks for the backup files.
     */
    private static final String INTEGRITY_CHECK_SERVICE_PREFIX = "services/integrityCheck/";
    /**
     * List of the configurationUpdates, this list can be filled by the update
     * command, by using the param 'configuration'.
     */
    private final Map configurationUpdates = new HashMap();
    /**
     * The checksum of the configuration content.
     */
    private String configurationChecksum;
    /**
     * The checksum type of the configuration, used if the update command is a
     * configuration update.
     */
    private String configurationChecksumType;
    /**
     * The content type of the configuration, used if the update command is a
     * configuration update.
     */
    private String configurationContentType;
    /**
     * The base name of the configuration content, used to store the downloaded
     * configuration in the file system of infoman.
     */
    private String configurationName;
    /**
     * The software checksum, used if the update command is a software update.
     */
    private String softwareChecksum;
    /**
     * The software checksum type, used if the update command is a software
     * update.
     */
    private String softwareChecksumType;
    /**
     * The software content type, used if the update command is a software update.
     */
    private String softwareContentType;
    /**
     * The base name of the software content, used to store the downloaded
     * software in the file system of infoman.
     */
    private String softwareName;
    /**
     * The resource URL, used to resolve the software and configuration content.
     */
    private String updateResourceURL;
    /**
     * Throwable, if there is one, thrown during run of the update task.
     */
    private Throwable updateTaskThrowable;
    /**
     * Indicates that the software and configuration content could be compressed
     * on transfer.
     */
    private boolean acceptCompression = DEFAULT_ACCEPT_COMPRESSION;
    /**
     * Indicates that this update task should be canceled.
     */
    private boolean cancel;
    /**
     * Indicates that update task has finished.
     */
    private boolean finished;
    /**
     * Connection time out in ms, used on http get.
     */
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    /**
     * Retrys on http get io exceptions.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;
    /**
     * Socket time out in ms, used on http get.
     */
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    /**
     * Id of the update task, used to identify an update task.
     */
    private long id;

    /**
     * Mark the update task as canceled.
     * 
     */
    public void cancel() {
        this.cancel = true;
    }

    /**
     * Compare an expected checksum with the checksum of a downloaded, destination
     * file.
     * 
     * @param destinationFile
     *            The destination file
     * @param expectedChecksum
     *            The expected checksum
     * @param checksumType
     *            The checksum type, e.g. <strong>SHA-1</strong>.
     * @throws IOException
     *             If the expected checksum didn't fit the current checksum of
     *             the destination file.
     */
    public void checkExpectedChecksum(String destinationFile, String expectedChecksum, String checksumType)
            throws IOException {
        log.trace("checkExpectedChecksum()");
        // The expected checksum must match exactly, including case. A null expected checksum
        // always fails.
        String checksum = InfomanUpdateUtil.getChecksum(destinationFile, checksumType);
        if (!checksum.equals(expectedChecksum)) {
            throw new IOException("checksum of downloaded file is not correct");
        }
        log.trace("checkExpectedChecksum() done");
    }

    /**
     * Check if the software content type is supported, currently the following
     * types are supported:<br/>
     * 
     * <ul>
     * <li>gzip</li>
     * <li>x-tar</li>
     * <li>x-gzip</li>
     * </ul>
     * If the software content type is not supported, the method throws an
     * IllegalArgumentException.
     */
    public void checkSoftwareContentType() {
        // The empty branch accepts the type. A null content type throws NullPointerException
        // instead of IllegalArgumentException.
        if (getSoftwareContentType().equals("application/x-tar")
                || getSoftwareContentType().equals("application/x-gzip")
                || getSoftwareContentType().equals("application/gzip")) {
        } else {
            throw new IllegalArgumentException(new StringBuffer().append(
                    "unkown software content type: '").append(getSoftwareContentType()).append("'").toString());
        }
    }

    /**
     * Generic download method, used to download software or configuration content.
     * 
     * @param params
     *            The url parameters, used for the http get.
     * @param destinationFile
     *            the base name of the destination file
     * @param checksum
     *            the checksum of the content
     * @param checksumType
     *            the checksum type, this should be for now <b>SHA-1</b>.
     * @param forceNoCompression
     *            indicates that compression on transfer is disabled.
     * @throws IOException
     *             on I/O problems
     * @throws IllegalArgumentException
     *             on unsupported checksum type.
     */
    public void download(NameValuePair[] params, String destinationFile, String checksum, String checksumType,
            boolean forceNoCompression) throws IOException {
        log.trace("download(...)");
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        client.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
        HttpMethod method = HttpMethodFactory.createHttpGet(getUpdateResourceURL());
        method.setFollowRedirects(true);
        method.setQueryString(params);
        // The handler retries up to retryCount times, even after the request was already sent.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(retryCount, true));
        if (acceptCompression && !forceNoCompression) {
            // gzip is only requested when enabled and not forced off. Software downloads always
            // force it off.
            method.setRequestHeader("Accept-Encoding", "gzip");
        }
        InputStream resource = null;
        try {
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException(new StringBuffer().append("unexpected statusCode: ").append(
                        method.getStatusLine()).toString());
            }
            Header contentEncoding = method.getResponseHeader("Content-Encoding");
            // The body is only decompressed when the server announces gzip. The checksum therefore
            // applies to the decoded content on disk.
            if ((contentEncoding != null) && HeaderUtil.contains(contentEncoding.getElements(), "gzip")) {
                resource = new GZIPInputStream(method.getResponseBodyAsStream());
            } else {
                resource = method.getResponseBodyAsStream();
            }
            FileOutputStream destFileStream = null;
            try {
                // Overwrites any existing file of that name.
                destFileStream = new FileOutputStream(destinationFile);
                IOUtils.copy(resource, destFileStream);
            } finally {
                if (destFileStream != null) {
                    destFileStream.close();
                }
            }
        } finally {
            method.releaseConnection();
        }
        // Runs after the stream is closed and the connection released. A file that fails the check
        // stays on disk.
        this.checkExpectedChecksum(destinationFile, checksum, checksumType);
        log.trace("download(...) done");
    }

    /**
     * Download configuration content to infoman's host machine.
     * 
     * @param update
     *            The configuration update.
     * @throws IOException
     *             on i/o error.
     */
    public void downloadConfiguration(ConfigUpdate update) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("downloadConfiguration('").append(
                    update.getConfigurationFilename()).append("')").toString());
        }
        // The type parameter selects the content on the server: the update name here, "config" or
        // "software" in the other downloads.
        NameValuePair[] params = { new NameValuePair("id", Long.toString(this.getId())),
                new NameValuePair("type", update.getName()) };
        String destination = DEFAULT_TMP_DIR;
        // The name is appended to /tmp, adding a separator only if the name lacks one. "hosts"
        // becomes "/tmp/hosts" and "/net/hosts" becomes "/tmp/net/hosts".
        if (!update.getConfigurationFilename().startsWith(File.separator)) {
            destination = new StringBuffer().append(destination).append(File.separator).toString();
        }
        destination = new StringBuffer().append(destination).append(
                update.getConfigurationFilename()).toString();
        // The path is checked canonically, so names that lead out of /tmp through ".." or symbolic
        // links are rejected. For example, "../etc/hosts" is rejected.
        if (!isTemporaryFile(destination)) {
            throw new IOException(new StringBuffer().append("configuration file '").append(
                    update.getConfigurationFilename()).append("' is outside of ").append(DEFAULT_TMP_DIR)
                    .toString());
        }
        this.download(params, destination, update.getConfigurationChecksum(),
                update.getConfigurationChecksumType(), false);
        File configuration = new File(destination);
        if (!configuration.exists()) {
            throw new IOException(new StringBuffer().append("download of configuration file '")
                    .append(configuration).append("' to infoman failed").toString());
        }
        update.setConfigurationFile(configuration);
    }

    /**
     * Download all configuration updates.
     * 
     * @throws IOException
     *             on i/o problems.
     */
    public void downloadConfigurationUpdates() throws IOException {
        log.trace("downloadConfigurationUpdates()");
        // HashMap order is unspecified, and the first failing download stops the rest.
        Iterator it = this.configurationUpdates.values().iterator();
        while (it.hasNext()) {
            ConfigUpdate update = (ConfigUpdate) it.next();
            this.downloadConfiguration(update);
        }
        log.trace("downloadConfigurationUpdates() done");
    }

    /**
     * Download configuration content to infoman's host machine.
     * 
     * @return The downloaded (configuration) file.
     * @throws IOException
     *             on i/o error.
     */
    public File downloadInfomanConfiguration() throws IOException {
        log.trace("downloadConfiguration()");
        // Only text/plain is accepted, and a null content type throws NullPointerException.
        if (getConfigurationContentType().equals("text/plain")) {
        } else {
            throw new IllegalArgumentException(new StringBuffer().append(
                    "unkown configuration content type: '").append(getConfigurationContentType())
                    .append("'").toString());
        }
        String destinationFile = this.getTemporaryConfigurationUpdateName();
        if (!isTemporaryFile(destinationFile)) {
            throw new IOException(new StringBuffer().append("configuration file '").append(
                    getConfigurationName()).append("' is outside of ").append(DEFAULT_TMP_DIR).toString());
        }
        NameValuePair[] params = { new NameValuePair("id", Long.toString(this.getId())),
                new NameValuePair("type", "config") };
        this.download(params, destinationFile, getConfigurationChecksum(), getConfigurationChecksumType(), false);
        File configuration = new File(destinationFile);
        if (!configuration.exists()) {
            throw new IOException(new StringBuffer().append("download of configuration file '").append(
                    configuration).append("' to infoman failed ").toString());
        }
        return configuration;
    }

    /**
     * Download the software to infoman's host machine.
     * 
     * @return The downloaded software archive.
     * @throws IOException
     *             On error during download.
     */
    public File downloadSoftware() throws IOException {
        log.trace("downloadSoftware()");
        checkSoftwareContentType();
        String destinationFile = this.getTemporarySoftwareUpdateName();
        if (!isTemporaryFile(destinationFile)) {
            throw new IOException(new StringBuffer().append("software archive '").append(
                    getSoftwareName()).append("' is outside of ").append(DEFAULT_TMP_DIR).toString());
        }
        NameValuePair[] params = { new NameValuePair("id", Long.toString(this.getId())),
                new NameValuePair("type", "software") };
        this.download(params, destinationFile, getSoftwareChecksum(), getSoftwareChecksumType(),
                true);
        File softwareArchive = new File(destinationFile);
        if (!softwareArchive.exists()) {
            throw new IOException(new StringBuffer().append("download of software archive file '")
                    .append(softwareArchive).append("' to infoman failed").toString());
        }
        log.trace("downloadSoftware() done");
        return softwareArchive;
    }

    /**
     * Perform the configuration updates
     * 
     * @throws Exception
     *             if the triggering of the configuration update fails
     */
    public void executeConfigurationUpdates() throws Exception {
        log.trace("executeConfigurationUpdates()");
        Iterator it = this.configurationUpdates.values().iterator();
        while (it.hasNext()) {
            ConfigUpdate update = (ConfigUpdate) it.next();
            // Every configuration update must have been downloaded already. A null or empty link
            // name selects the unlinked installation.
            if ((update.getConfigurationFile() == null) || !update.getConfigurationFile().exists()) {
                throw new IllegalStateException(new StringBuffer().append("File not found: ").append(
                        update.getConfigurationFile()).toString());
            } else if ((update.getConfigurationLinkname() == null)
                    || (update.getConfigurationLinkname().length() <= 0)) {
                this.updateUnlinkedConfiguration(update.getConfigurationFile(), update
                        .getConfigurationTargetDir());
            } else {
                this.updateLinkedConfiguration(update.getConfigurationFile(), update
                        .getConfigurationLinkname(), update.getConfigurationTargetDir());
            }
        }
        log.trace("executeConfigurationUpdates() done");
    }

    /**
     * Returns the live map, not a copy, and parse() clears it.
     */
    public Map getConfigMap() {
        return configurationUpdates;
    }

    /**
     * Get the configuration checksum
     * 
     * @return The configuration checksum, maybe <code>null</code>.
     */
    public String getConfigurationChecksum() {
        return configurationChecksum;
    }

    /**
     * Get the configuration checksum type.
     * 
     * @return The configuration checksum type, maybe <code>null</code>.
     */
    public String getConfigurationChecksumType() {
        return configurationChecksumType;
    }

    /**
     * Get the configuration content type.
     * 
     * @return The configuration content type, maybe <code>null</code>.
     */
    public String getConfigurationContentType() {
        return configurationContentType;
    }

    /**
     * Get the base name of the configuration.
     * 
     * @return The base name of the configuration, maybe <code>null</code>.
     */
    public String getConfigurationName() {
        return configurationName;
    }

    /**
     * Get the id of the update task.
     * 
     * @return The id of the update task.
     */
    public long getId() {
        return id;
    }

    /**
     * Get the software checksum
     * 
     * @return The software checksum, maybe <code>null</code>.
     */
    public String getSoftwareChecksum() {
        return softwareChecksum;
    }

    /**
     * Get the software checksum type.
     * 
     * @return The software checksum type, maybe <code>null</code>.
     */
    public String getSoftwareChecksumType() {
        return softwareChecksumType;
    }

    /**
     * Get the software content type.
     * 
     * @return The software content type, maybe <code>null</code>.
     */
    public String getSoftwareContentType() {
        return softwareContentType;
    }

    /**
     * Get the base name of the downloaded software.
     * 
     * @return The base name of the downloaded software, maybe <code>null</code>.
     */
    public String getSoftwareName() {
        return softwareName;
    }

    /**
     * Get the name temporary configuration filename
     * 
     * @return The temporary configuration filename
     */
    public String getTemporaryConfigurationUpdateName() {
        // A configuration name "cfg" gives "/tmp/cfg".
        return new String(new StringBuffer().append(DEFAULT_TMP_DIR).append(File.separator).append(
                getConfigurationName()).toString());
    }

    /**
     * Build the streamed software update filename, with the update task id, the
     * default temp directory and the software name. <br/>
     * e.g. '/tmp/381510940-infoman-mika.tar.gz'
     * 
     * @return The streamed software update name
     */
    public String getTemporarySoftwareUpdateName() {
        // Example: id 42 with software name "mika" gives "/tmp/42-infoman-mika.tar.gz".
        return new String(new StringBuffer().append(DEFAULT_TMP_DIR).append(File.separator).append(
                this.getId()).append("-infoman-").append(getSoftwareName()).append(".tar.gz")
                .toString());
    }

    /**
     * Get the throwable if there is one.
     * 
     * @return The throwable if there is one, otherwise <code>null</code>.
     */
    public Throwable getThrowable() {
        return updateTaskThrowable;
    }

    /**
     * Gets the updateResourceURL attribute of the InfomanUpdateTask object
     * 
     * @return The updateResourceURL value
     */
    public String getUpdateResourceURL() {
        return updateResourceURL;
    }

    /**
     * Check if this update task is a configuration update, the configuration
     * name attribute is not null.
     * 
     * @return <code>true</code> if this update task is a configuration update,
     *         <code>false</code> otherwise.
     */
    public boolean isConfigurationUpdate() {
        return this.configurationName != null;
    }

    /**
     * Checks if the update task has finished
     * 
     * @return <code>true</code> if the update task has finished, <code>false</code>
     *         otherwise
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Check if this update task is a software update, checking the softwareChecksum
     * attribute.
     * 
     * @return <code>true</code> if this update task is a software update, <code>
     *         false</code> otherwise.
     */
    public boolean isSoftwareUpdate() {
        // A software update is decided by the checksum, not the name. parse() sets both only
        // together.
        return this.softwareChecksum != null;
    }

    public boolean isSuccessful() {
        // True only after run() has ended without a recorded throwable.
        return isFinished() && getThrowable() == null;
    }

    /**
     * Parse update action properties to this update task.
     * 
     * @param updateAction
     *            The properties to parse
     * @param infomanConfiguration
     *            infoman properties, used to validate the current backup
     *            configuration.
     * @throws IllegalArgumentException
     *             on invalid configuration.
     */
    public void parse(Properties updateAction, Properties infomanConfiguration) {
        log.trace("parse(...)");
        // The id is parsed outside the try, so a missing or malformed id throws
        // NumberFormatException without queuing an error event.
        this.id = Long.parseLong(updateAction.getProperty("id"));
        try {
            // configuration
            this.configurationName = updateAction.getProperty("configurationName");
            if (this.configurationName != null) {
                this.configurationChecksumType = updateAction.getProperty("configurationChecksumType");
                this.configurationChecksum = updateAction.getProperty("configurationChecksum");
                this.configurationContentType = updateAction.getProperty("configurationContentType");
                if (this.configurationName.indexOf(' ') > 0) {
                    throw new IllegalArgumentException("configurationName: whitespaces are not allowed");
                }
            } else {
                // Clearing these keeps values from an earlier parse() from leaking into a reused
                // task.
                this.configurationChecksumType = null;
                this.configurationChecksum = null;
                this.configurationContentType = null;
            }
            // software
            this.softwareName = updateAction.getProperty("softwareName");
            if (this.softwareName != null) {
                this.softwareChecksumType = updateAction.getProperty("softwareChecksumType");
                this.softwareChecksum = updateAction.getProperty("softwareChecksum");
                this.softwareContentType = updateAction.getProperty("softwareContentType");
                if (this.softwareName.indexOf(' ') > 0) {
                    throw new IllegalArgumentException("softwareName: whitespaces are not allowed");
                }
                // With backup enabled, software must use SHA-1. A missing type throws
                // NullPointerException, which the catch below reports.
                if (ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty("infoman.update.backup"))
                        && !(this.getSoftwareChecksumType().equals("SHA-1"))) {
                    throw new IllegalArgumentException(new StringBuffer().append("backup:").append(
                            this.getSoftwareChecksumType()).append(":notAllowed").toString());
                }
            } else {
                this.softwareChecksumType = null;
                this.softwareChecksum = null;
                this.softwareContentType = null;
            }
            // configurations
            String configuration = updateAction.getProperty("configuration");
            // Entries are replaced, not merged. Names are split on whitespace, and a repeated name
            // keeps its last definition.
            this.configurationUpdates.clear();
            if ((configuration != null) && (configuration.length() > 0)) {
                StringTokenizer tokenizer = new StringTokenizer(configuration);
                while (tokenizer.hasMoreTokens()) {
                    String updateName = tokenizer.nextToken();
                    ConfigUpdate update = this.parseConfigurationUpdate(updateAction, updateName);
                    this.configurationUpdates.put(updateName, update);
                }
            }
            // infoman configuration
            try {
                // An invalid or empty value falls back to the default, and the error is logged.
                this.connectionTimeout = Integer.parseInt(infomanConfiguration.getProperty(
                        "infoman.update.connectionTimeout",
                        Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
            } catch (NumberFormatException ex) {
                log.error("runs during config 'infoman.update.connectionTimeout' into", ex);
                this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
            }
            try {
                this.socketTimeout = Integer.parseInt(infomanConfiguration.getProperty(
                        "infoman.update.socketTimeout",
                        Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
            } catch (NumberFormatException ex) {
                log.error("runs during config 'infoman.update.socketTimeout' into", ex);
                this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
            }
            try {
                this.retryCount = Integer.parseInt(infomanConfiguration.getProperty(
                        "infoman.update.retryCount", Integer.toString(DEFAULT_RETRY_COUNT))
                        .trim());
            } catch (NumberFormatException ex) {
                log.error("runs during config 'infoman.update.retryCount' into", ex);
                this.retryCount = DEFAULT_RETRY_COUNT;
            }
            this.acceptCompression = ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty(
                    "infoman.update.acceptCompression",
                    Boolean.toString(DEFAULT_ACCEPT_COMPRESSION)));
        } catch (RuntimeException ex) {
            // Queues the same error event shape as run() does, then rethrows.
            log.error("runs into", ex);
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                    31,
                    new String[] {
                            "error",
                            Long.toString(this.getId()),
                            new StringBuffer().append(ex.getClass().getName()).append(":").append(
                                    ex.getMessage()).toString() });
            Main.eventQueue.add(event);
            throw ex;
        }
        log.trace("parse(...) done");
    }

    /**
     * Run the update task. This downloads software and configuration, installs
     * them and triggers the configuration updates. <br/>
     * After the update the update task reboots hardware, unless a reboot is
     * prevented.
     */
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("start update, id: ").append(this.getId()).toString());
        }

        try {
            PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance()
                    .getServiceImpl("infoman.service.power");
            File configuration = null;
            File softwareArchive = null;
            // /usr/backup and the rotated logs are deleted before the download starts. Old backups
            // are therefore gone even if the update later fails.
            if (this.isSoftwareUpdate()) {
                this.cleanupDisks();
                softwareArchive = this.downloadSoftware();
            }
            // Every download finishes before anything is installed, so a download failure leaves
            // the installed files untouched.
            this.downloadConfigurationUpdates();
            if (this.isConfigurationUpdate()) {
                configuration = this.downloadInfomanConfiguration();
            }

            // Software goes first, then the main configuration inside update(). The per-name
            // configuration updates are applied only after both succeeded.
            String updateResult = this.update(configuration, softwareArchive);

            this.executeConfigurationUpdates();

            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                    31, new String[] { Long.toString(this.getId()),
                            updateResult });
            Main.eventQueue.add(event);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("update done, id: ").append(this.getId()).toString());
            }
            // The reboot only happens when InfomanUpdateUtil reports no prevent-reboot marker. The
            // result event has already been queued by this point.
            if (!InfomanUpdateUtil.isPreventRebootExists()) {
                Main.eventQueue.setPersistenceMode();
                powerManagement.reboot();
            }
        } catch (Throwable ex) {
            log.error("runs into", ex);
            this.updateTaskThrowable = ex;
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                    31,
                    new String[] {
                            "error",
                            Long.toString(this.getId()),
                            new StringBuffer().append(ex.getClass().getName()).append(":").append(
                                    ex.getMessage()).toString() });
            Main.eventQueue.add(event);
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("update cancel, id: ").append(this.getId())
                        .toString());
            }
        } finally {
            // finished becomes true before the cleanup below runs.
            this.finished = true;
            // Always cleanup any files created during update
            if (this.isConfigurationUpdate() && isTemporaryFile(this.getTemporaryConfigurationUpdateName())) {
                FileUtils.deleteQuietly(new File(this.getTemporaryConfigurationUpdateName()));
            }
            if (this.isSoftwareUpdate()) {
                if (isTemporaryFile(this.getTemporarySoftwareUpdateName())) {
                    FileUtils.deleteQuietly(new File(this.getTemporarySoftwareUpdateName()));
                }
                InfomanUpdateUtil.deleteUpdateUtilityFiles();
                FileUtils.deleteQuietly(new File("/tmp/firmware.hex"));
            }
        }
    }

    /**
     * Set the configuration checksum
     * 
     * @param configurationChecksum
     *            the configuration checksum to set, maybe <code>null</code>.
     */
    public void setConfigurationChecksum(String configurationChecksum) {
        this.configurationChecksum = configurationChecksum;
    }

    /**
     * Set the configuration checksum type.
     * 
     * @param configurationChecksumType
     *            the configuration checksum type to set, maybe <code>null</code>.
     */
    public void setConfigurationChecksumType(String configurationChecksumType) {
        this.configurationChecksumType = configurationChecksumType;
    }

    /**
     * Set the configuration content type.
     * 
     * @param configurationContentType
     *            The configuration content type, maybe <code>null</code>.
     */
    public void setConfigurationContentType(String configurationContentType) {
        this.configurationContentType = configurationContentType;
    }

    /**
     * Set the base name of the configuration.
     * 
     * @param configurationName
     *            The base name of the configuration, maybe <code>null</code>.
     */
    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    /**
     * Set the id of the update task.
     * 
     * @param id
     *            The id of the update task.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Set the software checksum
     * 
     * @param softwareChecksum
     *            the software checksum to set, maybe <code>null</code>.
     */
    public void setSoftwareChecksum(String softwareChecksum) {
        this.softwareChecksum = softwareChecksum;
    }

    /**
     * Set the software checksum type.
     * 
     * @param softwareChecksumType
     *            the software checksum type to set, maybe <code>null</code>.
     */
    public void setSoftwareChecksumType(String softwareChecksumType) {
        this.softwareChecksumType = softwareChecksumType;
    }

    /**
     * Set the software content type.
     * 
     * @param softwareContentType
     *            The software content type, maybe <code>null</code>.
     */
    public void setSoftwareContentType(String softwareContentType) {
        this.softwareContentType = softwareContentType;
    }

    /**
     * Set the base name of the software.
     * 
     * @param softwareName
     *            The base name of the downloaded software, maybe <code>null</code>.
     */
    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
    }

    /**
     * Sets the updateResourceURL attribute of the InfomanUpdateTask object
     * 
     * @param updateResourceURL
     *            The new updateResourceURL value
     */
    public void setUpdateResourceURL(String updateResourceURL) {
        this.updateResourceURL = updateResourceURL;
    }

    /**
     * Update the software and configuration.
     * 
     * @param configuration
     *            The configuration archive to update
     * @param softwareArchive
     *            The software archive to update.
     * @return postscript results
     * @throws Exception
     *             If installing of a updating a component or post-installation
     *             script runs into an exception.
     */
    public String update(File configuration, File softwareArchive) throws Exception {
        log.trace("update()");
        String result = "";
        if (softwareArchive != null) {
            // Utility files from an earlier run are removed before extracting.
            InfomanUpdateUtil.deleteUpdateUtilityFiles();
            // remove old file first, ignore return.
            if (this.getSoftwareName().startsWith("mika")) {
                FileUtils.deleteQuietly(new File("/bin/mika.old"));
                FileUtils.moveFile(new File("/bin/mika"), new File("/bin/mika.old"));
            }
            try {
                InfomanUpdateUtil.extractSoftwareArchive(softwareArchive);
                // CAN firmware archives are handed to CanFirmwareUpdate and never backed up.
                if (this.getSoftwareName().startsWith("can-firmware-0x")) {
                    new CanFirmwareUpdate(softwareArchive.getName()).start();
                } else {
                    this.backupSoftwareArchive();
                }
                if (InfomanUpdateUtil.postInstallScriptExists()) {
                    result = InfomanUpdateUtil.executePostInstallScript();
                }
            } catch (Exception ex) {
                // Only mika updates are rolled back. A failed restore is logged, and the original
                // exception is rethrown either way.
                if (this.getSoftwareName().startsWith("mika") && new File("/bin/mika.old").exists()) {
                    try {
                        FileUtils.deleteQuietly(new File("/bin/mika"));
                        FileUtils.moveFile(new File("/bin/mika.old"), new File("/bin/mika"));
                    } catch (IOException ex2) {
                        log.error("runs during restore of /bin/mika into", ex2);
                    }
                }
                throw ex;
            }
        }
        if (configuration != null) {
            // The main configuration is only applied once the software step has completed without
            // an exception.
            InfomanUpdateUtil.updateConfiguration(configuration);
        }
        log.trace("update() done");
        return result;
    }

    /**
     * Update "traditional"" linked configuration (like hostname)
     * 
     * @param configuration
     *            The configuration file.
     * @param link
     *            The name of the link.
     * @param targetDir
     *            The target directory of the configuration file.
     * @throws Exception
     *             On i/o error.
     */
    public void updateLinkedConfiguration(File configuration, String link, String targetDir) throws Exception {
        if (configuration != null) {
            InfomanUpdateUtil.updateLinkedConfiguration(configuration, link, targetDir);
        }
    }

    /**
     * Update a hman "unlinked" configuration (like cmds, groups, config ...).
     * 
     * 
     * @param configuration
     *            The configuration file.
     * @param targetDir
     *            The target directory of the configuration file.
     * @throws Exception
     *             On i/o error.
     */
    public void updateUnlinkedConfiguration(File configuration, String targetDir) throws Exception {
        if (configuration != null) {
            InfomanUpdateUtil.updateUnlinkedConfiguration(configuration, targetDir);
        }
    }

    /**
     * Backup the mika software and its infoman files. Steps to perform:
     * <ul>
     * <li>Check if /tmp/update-files.md5 and /tmp/files exists</li>
     * <li>Compare the checksums of the installed infoman files</li>
     * <li>Create archive.tar.gz in /usr/backup/[backupName]</li>
     * <li>Copy /tmp/update-files.md5 to /usr/backup/[backupName]/files.md5</li>
     * <li>Copy /tmp/files to /usr/backup/[backupName]/files</li>
     * <li>enable integrityCheck service</li>
     * </ul>
     * 
     * @throws IllegalStateException
     *             On i/o failure (the update process is aborted).
     */
    protected void backupSoftwareArchive() {
        log.trace("backupSoftwareArchive()");
        MinitUtil minit = new MinitUtil();
        File backupDirectory = this.guessBackupDirectory();
        String backupName = this.guessBackupName();
        if (!ConfigParserUtil.parseBoolean(InfomanMain.getConfiguration().getProperty(
                "infoman.update.backup"))) {
            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer().append("backup disabled. backup: ").append(backupName)
                        .toString());
            }
            // With backup disabled, every mika or infoman update removes the integrity-check
            // service and queues a "removed" event.
            if (backupName != null) {
                try {
                    minit.remove(new StringBuffer().append(INTEGRITY_CHECK_SERVICE_PREFIX).append(
                            backupName).toString());
                    log.trace("backup disabled, integrity check service removed");
                } catch (IOException ex) {
                    log.error("runs during disable backup into", ex);
                }
                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                        5, new String[] { "backup", backupName, "removed" });
                Main.eventQueue.add(event);
            }
        } else if (backupDirectory == null) {
            log.trace("backupSoftwareArchive() no backup specified for this update");
        } else {
            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer().append("backupSoftwareArchive() backupDir: ").append(
                        backupDirectory).toString());
            }
            File checksumFile = new File("/tmp/update-files.md5");
            File fileList = new File("/tmp/files");
            try {
                if (checksumFile.exists() && fileList.exists()) {
                    // The archive is only created when the installed files under the root
                    // directory match the md5 list shipped with the update.
                    if (ArchiveUtil.compareChecksum(checksumFile, "md5", updateBaseDirectory)) {
                        File backupArchive = new File(backupDirectory, "archive.tar.gz");
                        ArchiveUtil.create(backupArchive, FileUtils.readLines(fileList), updateBaseDirectory);
                        ArchiveUtil.createChecksum(backupArchive, new File(backupDirectory,
                                "archive.tar.gz.sha"), "sha", backupDirectory);
                        FileUtils.copyFile(checksumFile, new File(backupDirectory, "files.md5"));
                        FileUtils.copyFile(fileList, new File(backupDirectory, "files"));
                        this.enableIntegrityCheckService(backupName, backupDirectory);
                    } else {
                        throw new IOException("Expected checksum of infoman files didn't fit");
                    }
                } else {
                    throw new IOException("meta files not found");
                }
            } catch (IOException ex) {
                log.error("backupSoftwareArchive() runs into", ex);
                // Stays null when removing the service succeeded.
                String ex2Msg = null;
                try {
                    minit.remove(new StringBuffer().append(INTEGRITY_CHECK_SERVICE_PREFIX).append(
                            backupName).toString());
                } catch (IOException ex2) {
                    log.error("runs during disable backup service into", ex2);
                    ex2Msg = ex2.getMessage();
                }
                Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                        5, new String[] { "backupErr", ex.getMessage(), ex2Msg });
                Main.eventQueue.add(event);
                // This also aborts the update. update() catches it as an Exception, so a mika
                // update is rolled back before it propagates.
                throw new IllegalStateException("stop updated due to backup problems");
            }
        }
    }

    /**
     * Cleanup the disks by removing the backup directory and old log files.
     */
    protected void cleanupDisks() {
        try {
            ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
                    "infoman.service.exec");
            log.trace("cleanupDisks, removing /usr/backup");
            // Failures here are only logged, and the update goes on.
            exec.executeBlocking(new String[] { "rm", "-rf", "/usr/backup" });
        } catch (Throwable ex) {
            log.error("cleanupDisks removing usr/backup run into:", ex);
        }
        // Deletes the rotated files with suffixes .1 to .6.
        this.deleteListOfFiles("/var/log/infoman-debug.log.", 6);
        this.deleteListOfFiles("/home/infoman/infoman.log.", 6);
    }

    /**
     * Remove list of files by path prefix and numbers 1.. to maxIndex.
     * 
     * @param path
     *            path of files
     * @param maxIndex
     *            maximal number
     */
    protected void deleteListOfFiles(String path, int maxIndex) {
        // For example, path "/x.log." with maxIndex 3 deletes /x.log.1 to /x.log.3. Missing files
        // are ignored.
        for (int i = 1; i <= maxIndex; i++) {
            File file = new File(new StringBuffer().append(path).append(i).toString());
            log.trace(new StringBuffer().append("deleteListOfFiles: ").append(
                    file.getAbsolutePath()).toString());
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Install a backup service to perform the integrityCheck of the backuped files.
     * <ol>
     * <li>Create service integrityCheck/[backupName] with run=/sbin/integrityCheck.sh
     * <li>Add the service to the depends of the services service
     * </ol>
     * 
     * @param backupName
     *            The backup name.
     * @param backupDirectory
     *            and backup directory.
     * @throws IOException
     *             On i/o-error during enabling of the backup service.
     */
    protected void enableIntegrityCheckService(String backupName, File backupDirectory) throws IOException {
        MinitUtil minit = new MinitUtil();
        // create actual backup service
        MinitService service = new MinitService();
        service.setName(new StringBuffer().append(INTEGRITY_CHECK_SERVICE_PREFIX).append(backupName)
                .toString());
        service.setRun(new File("/sbin/integrityCheck.sh"));
        // Parameters passed to /sbin/integrityCheck.sh, in order: backup directory, installation
        // root, backup name.
        service.setSync(true);
        List params = new ArrayList();
        params.add(backupDirectory.getAbsolutePath());
        params.add(updateBaseDirectory.getAbsolutePath());
        params.add(backupName);
        service.setParams(params);
        // create sub logger service
        MinitService logger = new MinitService();
        logger.setRun(new File("/bin/logger"));
        List depends = new ArrayList(1);
        depends.add("services/syslogd");
        logger.setDepends(depends);

        service.setLog(logger);
        minit.create(service);
        // rewrite the parent dependencies
        MinitService services = minit.get("services");
        DependsBuilder dependsBuilder = new DependsBuilder(services.getDepends());
        dependsBuilder.add(service, 3, "services/dropbear");
        // The "services" service is only rewritten when DependsBuilder actually changed its
        // dependencies.
        if (dependsBuilder.isModified()) {
            services.setDepends(dependsBuilder.getDepends());
            minit.create(services);
        }
    }

    /**
     * Guess the backup directory from the software name. If a backup has been
     * configured but <i>cannot be guessed</i> it is ignored.
     * 
     * @return The backup directory or <code>null</code> if this update should not
     *         be backed-up.
     */
    protected File guessBackupDirectory() {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("guessBackupDirectory() softwareName: ").append(
                    this.getSoftwareName()).toString());
        }
        if (!ConfigParserUtil.parseBoolean(InfomanMain.getConfiguration().getProperty(
                "infoman.update.backup"))) {
            return null;
        }
        String backupName = this.guessBackupName();
        if (backupName != null) {
            // Gives /usr/backup/mika or /usr/backup/infoman.
            return new File("/usr/backup", backupName);
        }
        return null;
    }

    /**
     * Guess the name of the backup directory name from the software name
     * 
     * @return The name of the backup directory or <code>null</code> if the name
     *         could not have guessed.
     */
    protected String guessBackupName() {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("guessBackupName() softwareName: ").append(
                    this.getSoftwareName()).toString());
        }
        // Matches by prefix, so "mika-x" maps to "mika". A null softwareName throws
        // NullPointerException.
        if (this.getSoftwareName().startsWith("mika")) {
            return "mika";
        } else if (this.getSoftwareName().startsWith("infoman")) {
            return "infoman";
        }
        return null;
    }

    /**
     * Parse a single config update and build a new ConfigUpdate object.
     * 
     * @param updateAction
     *            The current update action, used to resolve the configuration
     *            attributes.
     * @param updateName
     *            The update name and base name for the configuration, used to
     *            resolve the value of the attributes.
     * @return The parsed config update.
     */
    private static boolean isTemporaryFile(String path) {
        // The canonical path must start with canonical /tmp plus a separator. That rejects /tmp
        // itself and siblings such as /tmpx. An IOException while resolving counts as outside.
        try {
            String base = new File(DEFAULT_TMP_DIR).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Reads keys of the form configuration.<name>.checksumType, .checksum, .name and .link, e.g.
     * "configuration.hosts.name". An empty link counts as none.
     */
    private ConfigUpdate parseConfigurationUpdate(Properties updateAction, String updateName) {
        ConfigUpdate update = new ConfigUpdate();
        update.setName(updateName);
        update.setConfigurationChecksumType(updateAction.getProperty(new StringBuffer().append(
                "configuration.").append(updateName).append(".checksumType").toString()));
        update.setConfigurationChecksum(updateAction.getProperty(new StringBuffer().append(
                "configuration.").append(updateName).append(".checksum").toString()));
        update.setConfigurationFilename(updateAction.getProperty(new StringBuffer().append(
                "configuration.").append(updateName).append(".name").toString()));
        String link = updateAction.getProperty(new StringBuffer().append("configuration.").append(
                updateName).append(".link").toString());
        if (link != null && link.length() > 0) {
            update.setConfigurationLinkname(link);
        }
        return update;
    }
}
