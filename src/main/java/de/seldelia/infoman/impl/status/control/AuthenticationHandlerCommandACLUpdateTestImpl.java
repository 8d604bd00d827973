/*
 * Downloads the access list for one unit from the ACL endpoint and applies it to an
 * AuthenticationHandler, packaged as a Runnable that AuthenticationHandlerCommand creates once per
 * unit line. Callers set the handler and unit, call init to read the URL and HTTP settings from
 * the configuration, and then call run. Unless content was preset with setAclContent, run fetches
 * the body through requestACL, which verifies it with checkBodyIntegrity and unpacks gzip when
 * announced; run then passes the parsed set to updateACL. Every exit from run sets finished, and
 * the cancel flag is consulted only between download and apply.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.handler.AuthenticationACLUpdateTask;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.wwt.ACLUtil;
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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationHandlerCommandACLUpdateTestImpl implements Runnable {
	  /**
	   * logger
	   */
	  private static final Log log = LogFactory.getLog(AuthenticationACLUpdateTask.class);
		 /**
		   * default value for
		   * {@link #connectionTimeout}
		   */
		  private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
		  
		  /**
		   * default value for
		   * {@link #socketTimeout}
		   */
		  private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
		  
		  /**
		   * default value for
		   * {@link #retryCount}
		   */
		  private static final int DEFAULT_RETRY_COUNT = 3;
		  
		  /**
		   * default value for
		   * {@link #acceptCompression}
		   */
		  private static final boolean DEFAULT_ACCEPT_COMPRESSION = false;
		  
		  /**
		   * name of the ACL request URL parameter: permission request
		   */
		  private static final String ACL_PERM_REQUEST = "perm";
		  
		  /**
		   * This is the target whose ACL run replaces; if it is null, run ends at once without
		   * downloading.
		   */
		  private AuthenticationHandler authenticationHandler;
		  
		  /**
		   * Endpoint used by requestACL; init fills it from the RTS endpoint's "acl" URL, so init
		   * must precede run.
		   */
		  private String aclResourceURL;
		  
		  private String token;
		  		 
		  private String unitName;

		  /**
		   * Holds the ACL bytes, already decompressed. When this is non-null as run starts, as
		   * after setAclContent or an earlier run, no download is made.
		   */
		  private byte[] acl;
		  
		  /**
		   * Gate checked by run before any download; init sets it from auth.acl.acceptUpdates,
		   * which defaults to true.
		   */
		  private boolean acceptACLUpdates;
		  
		  private boolean acceptCompression = DEFAULT_ACCEPT_COMPRESSION;

		  /**
		   * the current ACL download task should be cancled
		   */
		  private boolean cancel;

		  /**
		   * the current ACL download task normally finished
		   */
		  private boolean finished;

		  /**
		   * timeout in milliseconds until a connection is established
		   */
		  private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		  
		  /**
		   * the number of retries when a request fails
		   */
		  private int retryCount = DEFAULT_RETRY_COUNT;
		  
		  /**
		   * Sets the default <i>so</i>_<i>timeout</i> in milliseconds 
		   * which is used when opening a connection. 
		   */
		  private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		  
		  /**
		   * Sent as the u query parameter of the request and included in log lines.
		   */
		  private int unitID;
		  
		  /**
		   * cancel the current ACL download task
		   */
		  public void cancel() {
		    // Takes effect only if it is set before run reaches its check after the download; the
		    // HTTP request itself is not interrupted.
		    this.cancel = true;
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

		  public int getUnitId() {
		    return unitID;
		  }

		  public String getUnitName() {
		    return unitName;
		  }

		  /**
		   * Each numeric setting is trimmed and parsed. A value that is not an integer is logged
		   * and replaced by its default, so " 45000 " gives 45000, while "abc" for
		   * auth.acl.socketTimeout leaves 30000. Missing keys yield the default string, so trim
		   * never sees null.
		   */
		  public void init(Properties infomanConfiguration) {
		    setAclResourceURL(InfomanMain.getRTSEndpoint().getURL("acl"));

		    try {
		      connectionTimeout = Integer.parseInt(
		          infomanConfiguration.getProperty("auth.acl.connectionTimeout", 
		              Integer.toString(DEFAULT_CONNECTION_TIMEOUT)).trim());
		    } catch (NumberFormatException ex) {
		      log.error("runs during config 'auth.acl.connectionTimeout' into", ex);
		      connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		    }

		    try {
		      socketTimeout = Integer.parseInt(
		          infomanConfiguration.getProperty("auth.acl.socketTimeout", 
		              Integer.toString(DEFAULT_SOCKET_TIMEOUT)).trim());
		    } catch (NumberFormatException ex) {
		      log.error("runs during config 'auth.acl.socketTimeout' into", ex);
		      socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		    }

		    try {
		      retryCount = Integer.parseInt(
		          infomanConfiguration.getProperty("auth.acl.retryCount", 
		              Integer.toString(DEFAULT_RETRY_COUNT)).trim());
		    } catch (NumberFormatException ex) {
		      log.error("runs during config 'auth.acl.retryCount' into", ex);
		      retryCount = DEFAULT_RETRY_COUNT;
		    }

		    // Booleans are parsed by ConfigParserUtil.parseBoolean; compression defaults to off
		    // and acceptance of updates to on.
		    acceptCompression = ConfigParserUtil.parseBoolean(
		        infomanConfiguration.getProperty("auth.acl.acceptCompression",
		            Boolean.FALSE.toString()));

		    setAcceptACLUpdates(ConfigParserUtil.parseBoolean(
		        infomanConfiguration.getProperty("auth.acl.acceptUpdates",
		            Boolean.TRUE.toString())));

		  }
		  
		  public boolean isAcceptACLUpdates() {
			    return acceptACLUpdates;
			  }

		  public boolean isFinished() {
		    return finished;
		  }

		  public void reportError(Throwable ex) {
		  }

		  public void reportSuccessfulUpdate() {
		  }

		  public void requestACL() throws IOException {
		    // A fresh HttpClient is built on every call, using the configured connect and socket
		    // timeouts in milliseconds.
		    HttpClient httpClient = new HttpClient();

		    httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		    httpClient.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);

		    GetMethod getMethod 
		      = HttpMethodFactory.createHttpGet(getAclResourceURL());

		    // For unit 42 the query becomes u=42&perm=1.
		    NameValuePair[] queryString = {
		        new NameValuePair("u", Integer.toString(unitID)),
		        new NameValuePair(ACL_PERM_REQUEST, "1")
		    };

		    getMethod.setQueryString(queryString);

		    if (acceptCompression) {
		      getMethod.setRequestHeader("Accept-Encoding", "gzip");
		    }

		    getMethod.setFollowRedirects(true);
		    // The handler retries up to retryCount times, and its true flag allows a retry even
		    // after the request was fully sent.
		    getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
		        new DefaultHttpMethodRetryHandler(retryCount, true));

		    if (log.isTraceEnabled()) {
		      log.trace("try to download infoman acl. unitId : " + unitID);
		    }

		    long start = System.currentTimeMillis();

		    try {
		      int statusCode = httpClient.executeMethod(getMethod);

		      // Any status other than 200 aborts with an IOException; the finally block still
		      // releases the connection.
		      if (statusCode != HttpStatus.SC_OK) {
		        throw new IOException("unexpected statusCode: " + getMethod.getStatusLine());
		      }

		      Header contentEncoding = getMethod.getResponseHeader("Content-Encoding");
		      Header contentMD5 = getMethod.getResponseHeader("Content-MD5");
		      Header contentSHA1 = getMethod.getResponseHeader("Content-SHA1");

		      //	security check, first SHA1, MD5 as fallback
		      if (contentSHA1 != null) {
		    	  log.trace("SHA1 handling for unitId:"+unitID);
		        checkBodyIntegrity("SHA1", contentSHA1.getValue(), getMethod.getResponseBody());
		      } else if (contentMD5 != null) {
		    	  log.trace("MD5 handling for unitId:"+unitID);
		        checkBodyIntegrity("MD5", contentMD5.getValue(), getMethod.getResponseBody());
		      }

		      // Decompresses only when HeaderUtil finds gzip among the Content-Encoding elements;
		      // otherwise the body is stored unchanged.
		      if (contentEncoding != null && HeaderUtil.contains(contentEncoding.getElements(), "gzip")) {
		    	log.trace("GZIP handling for unitId:"+unitID);

		        InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(getMethod.getResponseBody()));
		        acl = IOUtils.toByteArray(inputStream);
		      } else {
		    	log.trace("UNCOMPRESSED handling for unitId:"+unitID);

		        acl = getMethod.getResponseBody();
		      }

		      if (log.isTraceEnabled()) {
		        long duration = System.currentTimeMillis() - start;
		        log.trace("infoman acl downloaded. duration: " + duration + " for untiId " +unitID);
		      }

		    } finally {
		      // Runs on success and on every exception, including a checksum mismatch, so the
		      // connection is given back in every case.
		      getMethod.releaseConnection();
		    }
		  }
		  /* (non-JavaDoc)
		   * @see java.lang.Runnable#run()
		   */
		  public void run() {
			  log.trace("ACLLOG START test ACL update for unitName:"+unitName+"  unit id:"+unitID);
			  
		    // These checks run in order, and every early return sets finished. A caller polling
		    // isFinished therefore sees completion after a refusal or an error as well.
		    if (authenticationHandler == null) {
		      log.warn("ACL User Changed response received but not authenticator configured");
		      finished = true;
		      return;
		    }

		    if (!isAcceptACLUpdates()) {
		      log.warn("ACL Update received, but not accepted, disabled by infoman configuration");
		      finished = true;
		      return;
		    }

		    // A download failure of any kind, including the IllegalArgumentException from a
		    // checksum mismatch, is logged twice and ends the run without touching the ACL.
		    if (acl == null) {
		      try {
		        requestACL();
		      } catch (Throwable ex) {
		    	 log.error("ACLLOG ACL UPDATE NOT SUCCSESSFULL runs during request ACL for: "+unitName+"  unit id:"+unitID+" into:"+ ex.getClass().getName() + " " + ex.getMessage());
		          
		        log.error("runs during request ACL into:", ex);
		        
		        finished = true;
		        return;
		      }
		    }

		    // Cancellation is seen only here, after the download, so it stops the ACL from being
		    // applied but not from being fetched.
		    if (this.cancel) {
		      log.trace("canceled");
		      finished = true;
		      return;
		    }

		    try {
		      // Parse or update errors are caught here as Throwable and logged, and they leave the
		      // handler's ACL as updateACL left it.
		      Set aclSet = ACLUtil.getACLSet(new ByteArrayInputStream(acl));
		      authenticationHandler.getAcl().updateACL(aclSet, true);
		    } catch (Throwable ex) {
		       log.error("ACLLOG ACL UPDATE NOT SUCCSESSFULL runs during update ACLHandler into for unitId: "+unitName+"  unit id:"+unitID+" into:"+ ex.getClass().getName() + " " + ex.getMessage());

		      log.error("runs during update ACLHandler into for unitId:"+ unitID, ex);
		      finished = true;
		      return;
		    }

		    this.finished = true;

		    if (log.isDebugEnabled())
		    	log.trace("ACLLOG ACL UPDATE SUCCSESSFULL for unitId: "+unitName+"  unit id:"+unitID);
		    
		  }
		  
		  /**
		   * @param acceptACLUpdates the acceptACLUpdates to set
		   */
		  public void setAcceptACLUpdates(boolean acceptACLUpdates) {
		    this.acceptACLUpdates = acceptACLUpdates;
		  }
		  
		  /**
		   * set the ACL content
		   * @param acl
		   */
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

		  public void setUnitId(int unitID) {
		    this.unitID = unitID;
		  }

		  public void setUnitName(String unitName) {
		    this.unitName = unitName;
		  }
		  /**
		   * Hashes content with the named MessageDigest algorithm and compares the hex string from
		   * ByteUtils.toHexString with the header value using exact, case-sensitive equals. A
		   * checksum written in a different letter case therefore counts as a mismatch.
		   */
		  protected void checkBodyIntegrity(String hashAlgorithm, String checksum, byte[] content) throws IllegalArgumentException {

		    	if (log.isTraceEnabled()) {
		    		log.trace("checkBodyIntegrity() expected: " + checksum + " HashAlgorithm: " + hashAlgorithm);
		    	}
		    	MessageDigest messageDigest;
		    	try {
		    		// If the runtime lacks the named algorithm, getInstance throws and the body
		    		// passes with only a warning.
		    		messageDigest = MessageDigest.getInstance(hashAlgorithm);
		    	} catch (NoSuchAlgorithmException ex) {

		    		log.warn("checkBodyIntegrity() runs into", ex);

		    		// disable message digest check
		    		return;
		    	}

		    	String calculatedChecksum = ByteUtils.toHexString(messageDigest.digest(content));
		        
		        if (!checksum.equals(calculatedChecksum)) {

		    		if (log.isWarnEnabled()) {
		    	        log.warn("checkBodyIntegrity() failed, " +
		    	        		"expected: '" + hashAlgorithm + " " + checksum + "' "+
		    	        		"build: '" + calculatedChecksum + "'");
		    		}

		    		// The exception is unchecked, so it travels through requestACL to the
		    		// Throwable catch in run.
		    		throw new IllegalArgumentException("incorrect Content-" + hashAlgorithm + " checksum:");
		    	}
		    }
}
