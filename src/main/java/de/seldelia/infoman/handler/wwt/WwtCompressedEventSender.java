package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.handler.rts.RTSEndpoint;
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
 * <p>This {@link WwtEventSender} can send events to a WWT server by
 * post 'compressed' events.
 * A compressed event is a gzipped field. Inside of this
 * compressed file, the properties will be stored as keyword=value\n
 * </p>
 * <p>To identify the server for the event it is possible to use the property
 * {@link EventUtil#setEndpointName(Properties, String)}. The set value is used
 * as uri to search inside the {@link RTSEndpoint} returned by getRtsEndpoint().
 * If no endpoint name is set, the method
 * <code>rtsEndpoint.getURL(RTSEndpoint.COMPRESSED_EVENT)</code> will be used.
 * </p>
 * <p>The property {@link EventUtil#BINARY_PAYLOAD} contains all data, which are
 * appended below the properties with one empty line.
 * </p>
 *
 *
 */
public class WwtCompressedEventSender extends WwtEventSender {

    /**
     * Sends one event as a gzipped block of key=value lines, with any binary payload appended, and
     * returns the raw server response.
     */
    public byte[] send(HttpClient client, Properties eventPayload)
            throws IOException {
        StringBuffer eventPayloadStr = new StringBuffer();
        createPayload(eventPayloadStr, eventPayload, '\n');
        RequestEntity requestEntity = createRequestEntity(eventPayloadStr.toString(),
                BinaryEventPayload.getBinaryPayload(eventPayload));
        return sendRequest(client, requestEntity, eventPayload);
    }
    
    public byte[][] send(HttpClient client, List eventPayloads)
            throws IOException {
        return null;
    }
    
    /**
     * Writes each transmittable key as key=value, joined by the separator, with no separator
     * before the first pair or after the last. The order follows the Properties enumeration and is
     * not sorted. Values are written unchanged, so line feeds inside a value are kept.
     */
    protected void createPayload(StringBuffer buffer, Properties payload, char separator) {
        boolean first = true;
        for (Enumeration en = payload.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            if (!EventUtil.isInternalNoTransmitableEventKey(key)) {
                if (!first) buffer.append(separator);
                first = false;
                buffer.append(key);
                buffer.append('=');
                buffer.append(payload.getProperty(key));
            }
        }
    }

    protected RequestEntity createRequestEntity(String payload, BinaryEventPayload binaryPayload)
    throws IOException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(compressed);
        // Two line feeds (an empty line) separate the properties from the binary data. Without
        // binary data, nothing follows the last pair.
        if (binaryPayload != null && !binaryPayload.isEmpty()) {
            ByteArrayOutputStream outWithPayload = new ByteArrayOutputStream();
            outWithPayload.write(payload.getBytes());
            outWithPayload.write('\n');
            outWithPayload.write('\n');
            outWithPayload.write(binaryPayload.getPayload());
            out.write(outWithPayload.toByteArray());
        } else {
            out.write(payload.getBytes());
        }
        // Closing writes the gzip trailer. The bytes of compressed are complete only after this
        // call.
        out.close();
        return new ByteArrayRequestEntity(compressed.toByteArray());
    }
    
    protected String getURL(Properties eventPayload) {
        // An endpoint name set in the event overrides the default compressed-event URL.
        if (EventUtil.isEndpointNameUsed(eventPayload)) {
            return getRtsEndpoint().getURL(EventUtil.getEndpointName(eventPayload));
        } else {
            return getRtsEndpoint().getURL(RTSEndpoint.COMPRESSED_EVENT);
        }
    }
    
    protected byte[] sendRequest(HttpClient client, RequestEntity requestEntity, 
            Properties eventPayload)
    throws IOException {
        String url = getURL(eventPayload);
        PostMethod method = HttpMethodFactory.createHttpPost(url);
        method.setRequestEntity(requestEntity);
        // Retries up to 3 times, also when the request had already been sent (second argument
        // true).
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(3, true));
        return executeHttpMethod(client, method);
    }
}
