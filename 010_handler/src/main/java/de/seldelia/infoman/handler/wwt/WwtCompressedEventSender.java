package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.net.httpclient.HttpMethodFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Sender compressed events to a RTS.
 * <br>
 * Send a gzip compressed format.
 * 
 */
public class WwtCompressedEventSender extends WwtEventSender {
    /**
     * Send a single event as compressed request.
     */
    public byte[] send(HttpClient aHttpClient, Properties aEventPayload, boolean aMoreEventsPending) throws IOException {
        final StringBuffer aEventPayloadStr = new StringBuffer();
        
        createPayload(aEventPayloadStr, aEventPayload, '\n');
        
        final RequestEntity aRequestEntity = createRequestEntity(aEventPayloadStr.toString(), BinaryEventPayload.getBinaryPayload(aEventPayload));
        final byte aACKResponse[] = sendRequest(aHttpClient, aRequestEntity, aEventPayload, aMoreEventsPending);
        
        return aACKResponse;
    }    
    
    /**
     * Sending a list of events is not supported; always returns null.
     */
    public byte[][] send(HttpClient aHttpClient, List aEventPayloadList) throws IOException {
        return (byte[][])null;
    }
        
    /**
     * Create the payload for the compressed message.
     * <br>
     * The payload is built from all key value pairs
     * WITHOUT any additional transformation. Will be exclude
     * all internal keys.
     * <br>
     * 
     * 
     * @param aPayload the payload buffer
     * @param aEventPayload eventbase properties
     * @param aSeparator seperator for the entries
     */
    protected void createPayload(StringBuffer aPayload, Properties aEventPayload, char aSeparator) {
        final Enumeration aEventPayloadFieldNames = aEventPayload.keys();
        
        while (aEventPayloadFieldNames.hasMoreElements()) {
            final String aEventPayloadFieldName = (String)aEventPayloadFieldNames.nextElement();
            
            if (!EventUtil.isInternalNoTransmitableEventKey(aEventPayloadFieldName)) {
                aPayload.append(aEventPayloadFieldName);
                aPayload.append('=');
                aPayload.append(aEventPayload.getProperty(aEventPayloadFieldName));
                aPayload.append(aSeparator);
            }
        }
    }
    
    /**
     * Create the request entity. This step will compress all payload information.
     * <br><br>
     * If binary payload was provided, the compression will use both streams.
     * Otherwise only the string payload is compressed.
     * 
     * @param aPayload the string payload
     * @param aBinaryPayload the binary payload
     * @return prepared request entry
     * @throws IOException An I/O error occurs.
     */
    protected RequestEntity createRequestEntity(String aPayload, BinaryEventPayload aBinaryPayload)  throws IOException {
        final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
        final GZIPOutputStream aGZipOutputStream = new GZIPOutputStream(aOutput);

        if ((aBinaryPayload != null) && (!(aBinaryPayload.isEmpty()))) {
            final ByteArrayOutputStream aOutputWithBinaryPayload = new ByteArrayOutputStream();
            
            aOutputWithBinaryPayload.write(aPayload.getBytes());
            aOutputWithBinaryPayload.write('\n');
            aOutputWithBinaryPayload.write(aBinaryPayload.getPayload());
            
            aGZipOutputStream.write(aOutputWithBinaryPayload.toByteArray());
        } else {
            aGZipOutputStream.write(aPayload.getBytes());            
        }
        aGZipOutputStream.close();
        
        return new ByteArrayRequestEntity(aOutput.toByteArray());
    }
    
    /**
     * Search for the URL to the end point (used by rts configuration).
     * 
     * 
     * @param aEventPayload eventbase properties
     * @return the url
     */
    protected String getURL(Properties aEventPayload) {
        if (EventUtil.isEndpointNameUsed(aEventPayload)) {
            return getRtsEndpoint().getURL(EventUtil.getEndpointName(aEventPayload));
        } else 
             return getRtsEndpoint().getURL("compressed");
    }
        
    /**
     * Send the counpressed request to the end point.
     * 
     * @param aHttpClient the Http Client used for this request
     * @param aRequestEntity the build payload
     * @param aEventPayload eventbase properties
     * @param aMoreEventsPending whether more events are pending
     * @return the response payload
     */
    protected byte[] sendRequest(HttpClient aHttpClient, RequestEntity aRequestEntity, Properties aEventPayload, boolean aMoreEventsPending) throws IOException {
        final String aCompressedURL = getURL(aEventPayload);
        final PostMethod aCompressedPostMethod = HttpMethodFactory.createHttpPost(aCompressedURL); 
        aCompressedPostMethod.setRequestEntity(aRequestEntity);
        aCompressedPostMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, true));
        
        return executeHttpMethod(aHttpClient, aCompressedPostMethod, aMoreEventsPending);
    }
}
