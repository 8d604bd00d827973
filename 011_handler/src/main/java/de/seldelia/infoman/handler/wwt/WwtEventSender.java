/*
 * Sends one event, held as Properties, to an RTS endpoint as the query string of an HTTP GET and
 * returns the raw response body. send builds the request against the endpoint's "uncompressed"
 * URL, turns the payload into query pairs through createQueryString, and hands it to
 * executeHttpMethod. The connection is released for reuse only when keep-alive is on and more
 * events are pending. Otherwise it is released through the client's connection manager.
 * setRtsEndpoint must be called before send.
 */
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WwtEventSender
{

  protected Log log =
   LogFactory.getLog(this.getClass());

  private RTSEndpoint rtsEndpoint;

  private boolean connectionKeepAlive;

  public RTSEndpoint getRtsEndpoint()
  {
    return this.rtsEndpoint;
  }

  public boolean isConnectionKeepAlive()
  {
    return this.connectionKeepAlive;
  }

  public byte[] send(HttpClient client, Properties payload, boolean moreEventsPending) throws
   IOException
  {
    GetMethod method =
     HttpMethodFactory.createHttpGet(this.rtsEndpoint.getURL("uncompressed"));
    method.setQueryString(createQueryString(payload));
    // Retries up to three times, including requests that were already fully sent.
    method.getParams().setParameter("http.method.retry-handler",
     new DefaultHttpMethodRetryHandler(3, true));

    return executeHttpMethod(client, method, moreEventsPending);
  }

  public byte[][] send(HttpClient client, List events, boolean moreEventsPending) throws IOException
  {
    return null;
  }

  public void setConnectionKeepAlive(boolean connectionKeepAlive)
  {
    this.connectionKeepAlive = connectionKeepAlive;
  }

  public void setRtsEndpoint(RTSEndpoint rtsEndpoint)
  {
    this.rtsEndpoint = rtsEndpoint;
  }

  /**
   * Every key must be a String, or the cast throws ClassCastException. Pair order follows the
   * Properties enumeration, not insertion order. An empty payload yields an empty array.
   */
  protected NameValuePair[] createQueryString(Properties payload)
  {
    Collection queryNameValuePairs = new ArrayList();

    Enumeration keys = payload.keys();
    int i = 0;

    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();

      // removes all keys not send to wwt
      if (!EventUtil.isInternalNoTransmitableEventKey(key))
      {
        queryNameValuePairs.add(new NameValuePair(key, payload.getProperty(key)));
      }
      i++;
    }

    // Copies into a typed array, because toArray() without an argument returns Object[].
    Object[] objArr = queryNameValuePairs.toArray();
    NameValuePair[] queryArr = new NameValuePair[objArr.length];
    System.arraycopy(objArr, 0, queryArr, 0, objArr.length);
    return queryArr;
  }

  protected byte[] executeHttpMethod(HttpClient client, HttpMethod method,
                                     boolean moreEventsPending) throws IOException
  {
    byte[] response;
    try
    {
      int statusCode = client.executeMethod(method);

      // Any status other than 200, even another 2xx such as 204, becomes an IOException carrying
      // the status line text, and the body is never read.
      if (statusCode != HttpStatus.SC_OK)
      {
        if (log.isErrorEnabled())
        {
          log.error("executeHttpMethod() " + method.getStatusLine());
        }
        StatusLine statusLine = method.getStatusLine();
        String msg = null;
        if (statusLine == null)
        {
          msg = "StatusLine is null";
        }
        else
        {
          msg = statusLine.toString();
        }
        throw new IOException(msg);
      }

      response = method.getResponseBody();
    }
    finally
    {
      // Runs after success and after a thrown exception alike. The else branch requires the client
      // to use a SimpleHttpConnectionManager, or the cast fails.
      if (isConnectionKeepAlive() && moreEventsPending)
      {
        method.releaseConnection();
      }
      else
      {

        SimpleHttpConnectionManager cm =
         (SimpleHttpConnectionManager)client.getHttpConnectionManager();
        // Fetches the manager's connection for the client's host configuration and releases it.
        cm.releaseConnection(cm.getConnection(client.getHostConfiguration()));
      }
    }


    return response;
  }
}
