package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.handler.rts.RTSEndpoint;
import de.seldelia.infoman.net.httpclient.HttpMethodFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WwtEventSender {

	protected Log log = LogFactory.getLog(this.getClass());

	private RTSEndpoint rtsEndpoint;

	private boolean connectionKeepAlive;

	public RTSEndpoint getRtsEndpoint() {
		return this.rtsEndpoint;
	}

	public boolean isConnectionKeepAlive() {
		return connectionKeepAlive;
	}

	/**
	* send the the specified event using the passed http client.
	*
	* @param httpClient the http client
	* @param event the event to send
	*
	* @return the server response
	*
	* @exception IOException if a IO occures while a http method is running
	*/
	public byte[] send(final HttpClient httpClient, final Properties event) throws IOException {
		final GetMethod method = HttpMethodFactory.createHttpGet(rtsEndpoint.getURL("uncompressed"));
		method.setQueryString(createQueryString(event));
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, true));
		return executeHttpMethod(httpClient, method);
	}

	/**
	* send a list of events via specified http client.
	*
	* @param httpClient the http client to send the events
	* @param events the list of events to send
	*
	* @return always null
	*
	* @exception IOException if a IO occures while a http method is running
	*/
	public byte[][] send(final HttpClient httpClient, final List events) throws IOException {
		return null;
	}

	public void setConnectionKeepAlive(final boolean connectionKeepAlive) {
		this.connectionKeepAlive = connectionKeepAlive;
	}

	public void setRtsEndpoint(final RTSEndpoint rtsEndpoint) {
		this.rtsEndpoint = rtsEndpoint;
	}

	/**
	* create the query string of the given event.
	*
	* @param event with all keys and their values
	*
	* @return the query string of the given event
	*/
	protected NameValuePair[] createQueryString(final Properties event) {
		final Collection queryNameValuePairs = new ArrayList();
		int index = 0;
		final Enumeration en = event.keys();
		while (en.hasMoreElements()) {
			final String key = (String) en.nextElement();
			if (! EventUtil.isInternalNoTransmitableEventKey(key)) {
				queryNameValuePairs.add(new NameValuePair(key, event.getProperty(key)));
			}
			index++;
		}
		final Object[] objArr = queryNameValuePairs.toArray();
		final NameValuePair[] queryArr = new NameValuePair[objArr.length];
		System.arraycopy(objArr, 0, queryArr, 0, objArr.length);
		return queryArr;
	}

	/**
	* Executes the given HttpMethod.
	*
	* @param httpClient with the connection configuration
	* @param httpMethod the method to execute
	*
	* @return the server response
 	*
	* @exception IOException if a IO occures while a http method is running
	*/
	protected byte[] executeHttpMethod(final HttpClient httpClient, final HttpMethod httpMethod) throws IOException {
		byte[] response;
		try {
			final int httpStatusCode = httpClient.executeMethod(httpMethod);
			if (httpStatusCode == HttpStatus.SC_OK) {
				response = httpMethod.getResponseBody();
			} else {
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer("executeHttpMethod() ").append(httpMethod.getStatusLine()).toString());
				}
				final StatusLine statusLine = httpMethod.getStatusLine();
				final String msg;
				if (statusLine == null) {
					msg = "StatusLine is null";
				} else {
					msg = statusLine.toString();
				}
				throw new IOException(msg);
			}
		} finally {
			if (isConnectionKeepAlive()) {
				httpMethod.releaseConnection();
			} else {
				final SimpleHttpConnectionManager connectionManager = (SimpleHttpConnectionManager) httpClient.getHttpConnectionManager();
				connectionManager.releaseConnection(connectionManager.getConnection(httpClient.getHostConfiguration()));
			}
		}
		return response;
	}

}
