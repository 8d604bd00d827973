/*
 * Fetches an access control list over HTTP, optionally verifies its checksum and gunzips it,
 * parses it and installs it into the authentication handler's ACL, then queues a success or error
 * event on the main event queue. init reads the resource URL, timeouts, retry count, compression,
 * checksum type and the update switch, and must run before run. setAuthenticationHandler and
 * setToken are also set before run. If setAclContent supplied bytes, run skips the download. Each
 * return from run sets finished, so callers can poll isFinished.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.ACLUtil;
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
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link Runnable} implementation to update an access control list automatically
 */
public class AuthenticationACLUpdateTask implements Runnable {

	private static final Log log = LogFactory.getLog(AuthenticationACLUpdateTask.class);
	/**
	 * Default connect timeout is 10 s, default socket read timeout 30 s and default retry count
	 * three; init falls back to these when a configured value is not a number.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;
	private static final int DEFAULT_RETRY_COUNT = 3;
	private static final boolean DEFAULT_ACCEPT_COMPRESSION = false;
	/**
	 * Query parameter name; requestACL always sends it with value 1.
	 */
	private static final String ACL_PERM_REQUEST = "perm";
	private AuthenticationHandler authenticationHandler;
	private String aclResourceURL;
	private String checkSumAlgorithm;
	private String token;
	/**
	 * Raw ACL bytes, either supplied through setAclContent or stored, already decompressed, by
	 * requestACL; when non-null, run skips the download.
	 */
	private byte[] acl;
	private boolean acceptACLUpdates;
	private boolean acceptCompression = DEFAULT_ACCEPT_COMPRESSION;
	/**
	 * Set by cancel(); run checks it only once, after the download and before parsing, so a
	 * download in progress still completes.
	 */
	private boolean cancel;
	private boolean finished;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int retryCount = DEFAULT_RETRY_COUNT;
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

	public void cancel() {
		cancel = true;
	}

	public String getAclResourceURL() {
		return aclResourceURL;
	}

	public AuthenticationHandler getAuthenticationHandler() {
		return authenticationHandler;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Each numeric property is trimmed and parsed; a non-numeric value is logged and replaced by
	 * its default, so "abc" for auth.acl.connectionTimeout gives 10000. The checksum type defaults
	 * to SHA1; requestACL verifies only for SHA1 or MD5 (any case), and any other value turns
	 * verification off. Updates are accepted unless configured false.
	 */
	public void init(Properties infomanConfiguration) {
		setAclResourceURL(InfomanMain.getRTSEndpoint().getURL("acl"));
		try {
			connectionTimeout = Integer.parseInt(infomanConfiguration.getProperty(
					"auth.acl.connectionTimeout", Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
		} catch (NumberFormatException ex) {
			log.error("runs during config 'auth.acl.connectionTimeout' into", ex);
			connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		}
		try {
			socketTimeout = Integer.parseInt(infomanConfiguration.getProperty(
					"auth.acl.socketTimeout", Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
		} catch (NumberFormatException ex) {
			log.error("runs during config 'auth.acl.socketTimeout' into", ex);
			socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		}
		try {
			retryCount = Integer.parseInt(infomanConfiguration.getProperty(
					"auth.acl.retryCount", Integer.toString(DEFAULT_RETRY_COUNT)).trim());
		} catch (NumberFormatException ex) {
			log.error("runs during config 'auth.acl.retryCount' into", ex);
			retryCount = DEFAULT_RETRY_COUNT;
		}
		acceptCompression = ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty(
				"auth.acl.acceptCompression", Boolean.FALSE.toString()));
		checkSumAlgorithm = StringUtils.trimToEmpty(infomanConfiguration.getProperty(
				"auth.acl.contentChecksumType", "SHA1"));
		setAcceptACLUpdates(ConfigParserUtil.parseBoolean(infomanConfiguration.getProperty(
				"auth.acl.acceptUpdates", Boolean.TRUE.toString())));
	}

	public boolean isAcceptACLUpdates() {
		return acceptACLUpdates;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Queues an event with code 32 whose fields are "error", the token (or "[no token]"), the
	 * exception's class name and its message.
	 */
	public void reportError(Throwable ex) {
		String token = getToken();
		if(token == null){
			token = "[no token]";
		}
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
				32,
				new String[]{
						"error",
						token,
						ex.getClass().getName(),
						ex.getMessage()
				});
		Main.eventQueue.add(event);
	}

	/**
	 * Uses the same event code as reportError but carries only the token.
	 */
	public void reportSuccessfulUpdate() {
		String token = getToken();
		if(token == null){
			token = "[no token]";
		}
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
				32,
				new String[]{
						token
				});
		Main.eventQueue.add(event);
	}

	/**
	 * Builds a new HttpClient on each call and sends a GET to the configured URL. Any status other
	 * than 200 becomes an IOException carrying the status line. The checksum is checked on the
	 * body as received, before gunzip, so with gzip the header must cover the compressed bytes.
	 */
	public void requestACL() throws IOException {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
		GetMethod method = HttpMethodFactory.createHttpGet(getAclResourceURL());
		// For unit id 42 the query becomes u=42&perm=1.
		NameValuePair[] params = new NameValuePair[2];
		params[0] = new NameValuePair("u",
				Long.toString(authenticationHandler.getUnitId()));
		params[1] = new NameValuePair(ACL_PERM_REQUEST, "1");
		method.setQueryString(params);
		if (acceptCompression) {
			method.setRequestHeader("Accept-Encoding", "gzip");
		}
		method.setFollowRedirects(true);
		// The true flag lets the handler retry, up to retryCount times, even after the request was
		// fully sent.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(retryCount,
				true));
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("try to download infoman acl. token : ").append(getToken()).toString());
		}
		long start = System.currentTimeMillis();
		try {
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) { // accept only ok
				throw new IOException(new StringBuffer().append("unexpected statusCode: ").
						append(method.getStatusLine()).toString());
			}
			Header contentEncoding = method.getResponseHeader("Content-Encoding");
			if ("SHA1".equalsIgnoreCase(checkSumAlgorithm)) {
				Header contentSHA1 = method.getResponseHeader("Content-SHA1");
				// A missing checksum header skips verification; a mismatch throws
				// IllegalArgumentException out of this method, and run catches it as a Throwable.
				if (contentSHA1 != null) {
					checkBodyIntegrity("SHA1", contentSHA1.getValue(),
                            method.getResponseBody());
				}
			} else if ("MD5".equalsIgnoreCase(checkSumAlgorithm)) {
				Header contentMD5 = method.getResponseHeader("Content-MD5");
				if (contentMD5 != null) {
					checkBodyIntegrity("MD5", contentMD5.getValue(),
                            method.getResponseBody());
				}
			}
			// Only a Content-Encoding listing gzip causes decompression; a body with any other
			// encoding is stored as is.
			if (contentEncoding != null
					&& HeaderUtil.contains(contentEncoding.getElements(), "gzip")) {
				InputStream in = new GZIPInputStream(new ByteArrayInputStream(method.getResponseBody()));
				try {
					acl = IOUtils.toByteArray(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
			} else {
				acl = method.getResponseBody();
			}
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("infoman acl downloaded. duration: ").append(
						(System.currentTimeMillis() - start)).append(" token: ").append(getToken()).toString());
			}
		} finally {
			// Releases the connection on every path, including non-200 responses and checksum
			// failures.
			method.releaseConnection();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		log.trace("run()");
		// Guards run in a fixed order: missing handler, disabled updates, download, cancel, parse.
		// Each failure queues an error event and sets finished before returning.
		if (authenticationHandler == null) {
			log.warn("ACL User Changed response received but no authenticator configured");
			reportError(new ACLNotConfiguredException("no authenticator configured"));
			finished = true;
			return;
		}
		if (!isAcceptACLUpdates()) {
			log.warn("ACL Update received, but not accepted, disabled by infoman configuration");
			reportError(new ACLNotConfiguredException("update disabled by infoman configuration"));
			finished = true;
			return;
		}
		// Content passed to setAclContent skips the network request and its checksum check.
		if (this.acl == null) {
			try {
				requestACL();
			} catch (Throwable ex) {
				log.error("runs during request ACL into", ex);
				reportError(ex);
				finished = true;
				return;
			}
		}
		// Reached only after the bytes are available, so cancelling stops the parse and install
		// but not a download already running.
		if (cancel) {
			log.trace("canceled");
			reportError(new Exception("update canceled"));
			finished = true;
			return;
		}
		try {
			// Parsing and installing share one catch, so a malformed list and an ACL update
			// failure are reported the same way.
			Set aclSet = ACLUtil.getACLSet(new ByteArrayInputStream(this.acl));
			authenticationHandler.getAcl().updateACL(aclSet, true);
		} catch (Throwable ex) {
			log.error("runs during request ACL into", ex);
			reportError(ex);
			finished = true;
			return;
		}
		// The success event is queued before finished is set, so a poller that sees finished after
		// a successful run finds the event already queued.
		reportSuccessfulUpdate();
		finished = true;
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("acl successfully updated. token: ").append(getToken()).toString());
		}
	}

	public void setAcceptACLUpdates(boolean acceptACLUpdates) {
		this.acceptACLUpdates = acceptACLUpdates;
	}

	public void setAclContent(byte[] acl) {
		this.acl = acl;
	}

	public void setAclResourceURL(String aclResourceURL) {
		this.aclResourceURL = aclResourceURL;
	}

	public void setAuthenticationHandler(AuthenticationHandler authenticationHandler) {
		this.authenticationHandler = authenticationHandler;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Hashes content with the named algorithm, converts the digest to hex with
	 * ByteUtils.toHexString and compares it to the header value with String.equals, so letter case
	 * must match. If the algorithm is not available, only a warning is logged and the check
	 * passes.
	 */
	protected void checkBodyIntegrity(String hashAlgorithm, String checksum, byte[] content)
			throws IllegalArgumentException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("checkBodyIntegrity() expected: ").append(checksum).
                    append(" HashAlgorithm: ").append(hashAlgorithm).toString());
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(hashAlgorithm);
		} catch (NoSuchAlgorithmException ex) {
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
			throw new IllegalArgumentException(
                    new StringBuffer().append("incorrect Content-").append(hashAlgorithm).append(" checksum:").toString());
		}
	}
}
