/*
 * Downloads a source code list from a remote computing service endpoint and applies it to the
 * checklist or concern storage held by an SCLController, as a Runnable. A caller sets the
 * controller, action and token, then calls init(), which reads timeouts, retry count, compression
 * and checksum type from the controller's configuration, before run() is started. run() downloads
 * the body once via requestSCL(), optionally verifies a checksum header, parses the body as
 * Properties, and dispatches on the action. Each outcome is posted to the controller's event queue
 * as an error or success event, and finished is set on every path that returns.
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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * enthält die Implementation einer asynchronen Aktualisierung der Infoman Quellcodeliste
 * 
 * 
 */
public class SCLUpdateTask implements Runnable {
	private static final Log log = LogFactory.getLog(SCLUpdateTask.class);
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	private static final int DEFAULT_RETRY_COUNT = 3;
	private static final boolean DEFAULT_ACCEPT_COMPRESSION = false;
	
	/**
	 * Taken from the controller in init(); reportError and reportSuccessfulUpdate need it, so
	 * init() must run before them.
	 */
	private EventQueue eventQueue;
	private Properties configuration;
	private SCLController sclController;
	private String action;
	/**
	 * Trimmed to empty in init(); only SHA1 or MD5, ignoring case, trigger a check in requestSCL,
	 * and any other value skips verification.
	 */
	private String checkSumAlgorithm;
	private String sclResourceURL;
	private String token;
	/**
	 * Response body after any gzip decompression; while it is null, run() downloads it, and once
	 * it is filled a later run() skips the download.
	 */
	private byte[] scl;
	private boolean acceptCompression = DEFAULT_ACCEPT_COMPRESSION;
	/**
	 * Volatile because cancel() is meant to be called from another thread while run() executes;
	 * run() reads it only once, after the download.
	 */
	private volatile boolean cancel;
	private boolean finished;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int retryCount = DEFAULT_RETRY_COUNT;
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;



	public void cancel() {
		this.cancel = true;
	}



	/**
	 * liefert den aktuellen Aktualisierungsart
	 * 
	 * @return {@link #action}
	 */
	public String getAction() {
		return this.action;
	}



	/**
	 * liefert den aktuellen SCLController
	 * 
	 * @return {@link #sclController}
	 */
	public SCLController getSCLController() {
		return sclController;
	}



	/**
	 * liefert die Adresse der SCL Ressource auf den Rechendienst
	 * 
	 * @return {@link #sclResourceURL}
	 */
	public String getSclResourceURL() {
		return this.sclResourceURL;
	}



	/**
	 * liefert das Token der aktuellen Aktualisierung
	 * 
	 * @return {@link #token}
	 */
	public String getToken() {
		return this.token;
	}



	/**
	 * Requires setSCLController first, since every value comes from that controller. Each numeric
	 * setting is trimmed and parsed, and any unparsable value falls back to its default: " 5000 "
	 * becomes 5000 ms, while "5s" logs an error and leaves the connection timeout at 10000 ms.
	 */
	public void init() {
		this.eventQueue = this.sclController.getEventQueue();
		this.configuration = this.sclController.getConfiguration();
		this.setSclResourceURL(this.sclController.getRTSEndpoint().getURL("scl"));

		try {
			this.connectionTimeout = Integer.parseInt(configuration.getProperty("scl.checklist.update.connectionTimeout",
					Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
		}
		catch (NumberFormatException ex) {
			log.error("runs during config 'scl.checklist.update.connectionTimeout' into", ex);
			this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		}

		try {
			this.socketTimeout = Integer.parseInt(configuration.getProperty("scl.checklist.update.socketTimeout",
					Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
		}
		catch (NumberFormatException ex) {
			log.error("runs during config 'scl.checklist.update.socketTimeout' into", ex);
			this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		}

		try {
			// Konfigurationswert auslesen
			this.retryCount = Integer.parseInt(configuration.getProperty("scl.checklist.update.retryCount", Integer
					.toString(DEFAULT_RETRY_COUNT)).trim());
		}
		catch (NumberFormatException ex) {
			log.error("runs during config 'scl.checklist.update.retryCount' into", ex);
			this.retryCount = DEFAULT_RETRY_COUNT;
		}

		// GZIP-komprimierte Antwort akzeptieren?
		this.acceptCompression = ConfigParserUtil.parseBoolean(configuration.getProperty(
				"scl.checklist.update.acceptCompression", new Boolean(DEFAULT_ACCEPT_COMPRESSION).toString()));

		// Prüfsummenalgorithmus auslesen
		this.checkSumAlgorithm = StringUtils.trimToEmpty(configuration.getProperty(
				"scl.checklist.update.contentChecksumType", "SHA1"));
	}



	/**
	 * Wird true geliefert, so handelt es sich bei dieser Aktualisierung um eine bereits abgeschlossene
	 * 
	 * @return {@link #finished}
	 */
	public boolean isFinished() {
		return this.finished;
	}



	/**
	 * Posts an event of type 300 whose fields are "error", the token or "[no token]", the
	 * exception class name and its message, which may be null.
	 */
	public void reportError(Throwable ex) {
		String msg;

		// wenn kein Token vorliegt wird kein Token angezeigt
		if (this.token == null) {
			msg = "[no token]";
		}
		else {
			msg = this.token;
		}

		// Fehlerereignis in der Event Queue hinterlegen
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(300, new String[] { "error", msg,
				ex.getClass().getName(), ex.getMessage() });
		eventQueue.add(event);
	}



	/**
	 * Posts the same event type as reportError but with only the token as its single field, which
	 * tells success from error for the event's reader.
	 */
	public void reportSuccessfulUpdate() {
		String msg;

		// wenn kein Token vorliegt wird kein Token angezeigt
		if (this.token == null) {
			msg = "[no token]";
		}
		else {
			msg = this.token;
		}

		// Erfolgsereignis in der Event Queue hinterlegen
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(300, new String[] { msg });
		eventQueue.add(event);
	}



	/**
	 * Führt die Anfrage des Rechendienstes durch
	 */
	public void requestSCL() throws IOException {
		// init HTTP client
		HttpClient client = new HttpClient();
		// Both values are milliseconds: by default 10000 to connect and 30000 to wait for data on
		// the socket.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);

		// init HTTP method
		GetMethod method = HttpMethodFactory.createHttpGet(getSclResourceURL());
		// The query carries the action and the controller's unit id as "u", so the service can
		// answer per unit and per update type.
		NameValuePair[] params = { //
		new NameValuePair("action", action), //
				new NameValuePair("u", Long.toString(sclController.getUnitId())) };
		method.setQueryString(params);

		if (acceptCompression) {
			method.setRequestHeader("Accept-Encoding", "gzip");
		}

		// lösen der Umleitungen zulassen
		method.setFollowRedirects(true);

		// The second argument allows retries even after the request was already sent, which is
		// acceptable for a GET; up to retryCount retries are made on I/O failures.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(retryCount, true));

		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("try to download infoman scl. token : ").append(token).toString());
		}

		long start = System.currentTimeMillis();
		try {
			int statusCode = client.executeMethod(method);
			// Any status other than 200 turns into an IOException, which run() reports as a failed
			// request.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException(new StringBuffer().append("unexpected statusCode: ").append(
						method.getStatusLine()).toString());
			}

			Header contentEncoding = method.getResponseHeader("Content-Encoding");

			// Integrität wenn möglich überprüfen
			if ("SHA1".equalsIgnoreCase(checkSumAlgorithm)) {
				Header contentSHA1 = method.getResponseHeader("Content-SHA1");
				if (contentSHA1 != null) {
					// A mismatch throws IllegalArgumentException, which leaves this method past
					// the IOException signature; run() still catches it as a Throwable.
					checkBodyIntegrity("SHA1", contentSHA1.getValue(), method.getResponseBody());
				}
			}
			else if ("MD5".equalsIgnoreCase(checkSumAlgorithm)) {
				Header contentMD5 = method.getResponseHeader("Content-MD5");
				if (contentMD5 != null) {
					checkBodyIntegrity("MD5", contentMD5.getValue(), method.getResponseBody());
				}
			}

			// Decompresses only when the response's Content-Encoding elements include gzip,
			// regardless of whether gzip was requested.
			if (contentEncoding != null && HeaderUtil.contains(contentEncoding.getElements(), "gzip")) {
				InputStream in = new GZIPInputStream(new ByteArrayInputStream(method.getResponseBody()));
				this.scl = IOUtils.toByteArray(in);
			}
			else {
				this.scl = method.getResponseBody();
			}

			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("infoman scl downloaded. duration: ").append(
						System.currentTimeMillis() - start).append(" token: ").append(token).append("\n").append(
						new String(scl)).toString());
			}

		}
		finally {
			// Runs on every path, including non-200 and checksum failures, so the pooled
			// connection is released.
			method.releaseConnection();
		}
	}



	/**
	 * Führt die Aktualisierung der Infoman-Quellcodeliste durch
	 */
	public void run() {
		log.trace("run()");

		// nur herunterladen, wenn noch keine SCL vorliegt
		if (this.scl == null) {
			try {
				this.requestSCL();
			}
			catch (Throwable ex) {
				log.error("runs during request SCL into", ex);
				reportError(ex);

				finished = true;
				return;
			}
		}

		// Cancellation only takes effect between download and applying; a cancel during the
		// download lets the download finish first and is then reported as an error.
		if (cancel) {
			log.trace("canceled");
			reportError(new Exception("update canceled"));
			finished = true;
			return;
		}

		// Aktualisierung der Check-List anhand der heruntergeladenen Aktualisierung
		try {
			Properties sclProperties = new Properties();
			// The body must be in Properties format; SCLPersistenceUtil turns these properties
			// into a checklist or clear list.
			sclProperties.load(new ByteArrayInputStream(this.scl));

			if (action.equals("scl_update")) {
				SCLChecklist sclChecklist = SCLPersistenceUtil.loadSCLChecklist(sclProperties);
				// The adapter updates the checklist against the concern storage and returns the
				// concerns this update cleared.
				Collection concerns = this.sclController.getSclChecklistAdapter().update(sclChecklist,
						this.sclController.getSclConcernStorage());

				// only concerns cleared?
				if (!concerns.isEmpty()) {
					Properties event = this.sclController.createConcernClearEvent(concerns, this.sclController
							.getClearedBySCLUpdateRemark());
					this.sclController.sendEvent(event);
				}
			}
			else if (action.equals("scl_clear")) {
				SCLConcernClearList clearList = SCLPersistenceUtil.loadSCLConcernClearList(sclProperties);
				// Removes exactly the concerns listed by the service, without building an event.
				this.sclController.getSclConcernStorage().clearConcerns(clearList.getClearedConcerns());
			}
			else {
				// An unknown action is only logged; control still falls through to
				// reportSuccessfulUpdate below.
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer().append("unkwon action: ").append(action).toString());
				}
			}
		}
		catch (Throwable ex) {
			// Any parse or apply failure is reported the same way as a failed download, and
			// finished is still set.
			log.error("runs during request SCL into", ex);
			reportError(ex);

			finished = true;
			return;
		}

		this.reportSuccessfulUpdate();
		finished = true;

		// Informationen loggen
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("scl successfully updated. token: ").append(this.token).toString());
		}
	}



	/**
	 * setzt die Aktualisierungsart
	 * 
	 * @param action
	 *            {@link #action}
	 */
	public void setAction(String action) {
		this.action = action;
	}



	/**
	 * setzt den aktuellen SCLController
	 * 
	 * @param sclController
	 *            {@link #sclController}
	 */
	public void setSCLController(SCLController sclController) {
		this.sclController = sclController;
	}



	/**
	 * setzt die Adresse der SCL Ressource auf den Rechendienst
	 * 
	 * @param sclResourceURL
	 *            {@link #sclResourceURL}
	 */
	public void setSclResourceURL(String sclResourceURL) {
		this.sclResourceURL = sclResourceURL;
	}



	/**
	 * setzt das Token der aktuellen Aktualisierung
	 * 
	 * @param token
	 *            {@link #token}
	 */
	public void setToken(String token) {
		this.token = token;
	}



	/**
	 * Hashes the content with the named algorithm and compares its hex string to the header value
	 * with case-sensitive equals, so the result depends on the letter case ByteUtils produces.
	 */
	protected void checkBodyIntegrity(String hashAlgorithm, String checksum, byte[] content)
			throws IllegalArgumentException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("checkBodyIntegrity() expected: ").append(checksum).append(
					" HashAlgorithm: ").append(hashAlgorithm).toString());
		}

		MessageDigest md;
		try {
			md = MessageDigest.getInstance(hashAlgorithm);
		}
		catch (NoSuchAlgorithmException ex) {
			// An algorithm the JVM does not offer skips verification with a warning instead of
			// failing the update.
			log.warn("checkBodyIntegrity() runs into", ex);
			return;
		}

		String calculatedChecksum = ByteUtils.toHexString(md.digest(content));

		if (!checksum.equals(calculatedChecksum)) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuffer().append("checkBodyIntegrity() failed, expected: '").append(hashAlgorithm)
						.append(" ").append(checksum).append("' build: '").append(calculatedChecksum).append("'")
						.toString());
			}

			// Thrown only on a mismatch; the message names the algorithm, while the expected and
			// computed values appear only in the warning log above.
			throw new IllegalArgumentException(new StringBuffer().append("incorrect Content-").append(hashAlgorithm)
					.append(" checksum:").toString());
		}
	}
}
