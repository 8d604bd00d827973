/*
 * Sends a batch of events, each a Properties object, to the endpoint's "multi" URL in one
 * gzip-compressed HTTP POST and returns one byte array per section of the reply. send(List) runs
 * three steps in order: createRequestEntity writes each event as a ';'-separated key=value line,
 * optionally followed by a length-prefixed binary block, and compresses the whole body;
 * sendRequest posts it with a retry handler; splitMultiEventResponse cuts the reply at each 0x0a
 * 0x1b marker. indexOf is the byte search the splitter uses.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.net.httpclient.HttpMethodFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class WwtMultiEventSender extends WwtEventSender {
    /**
     * Two-byte marker that opens each per-event section of a multi-event reply.
     */
    private static final byte[] responsePrefix = new byte[] { 0x0a, 0x1b };

    /**
     * @return -1 if byte array src doesn't contain pattern
     */
    public static int indexOf(final byte[] src, final byte[] pattern, final int from) {
        if (src == null || pattern == null) {
            throw new IllegalArgumentException("byte array and pattern can't be null");
        }

        // The start index must lie inside src, so an empty src throws here even when from is 0.
        if (from > src.length - 1 || from < 0) {
            throw new IllegalArgumentException("search index must be less than byte array size and greater than 0");
        }

        if (pattern.length == 0) {
            throw new IllegalArgumentException("pattern can't be empty");
        }

        // Counts how many leading pattern bytes are matched so far.
        int index = 0;

        for (int i = from; i < src.length; i++) {
            if (src[i] == pattern[index]) {
                if (index >= pattern.length - 1) {
                    // i is the last matched byte, so subtracting index gives the position of the
                    // first.
                    return i - index;
                }

                index++;
            } else if (src[i] == pattern[0]) {
                index = 1;
            } else {
                index = 0;
            }
        }

        return -1;
    }

    public byte[] send(final HttpClient client, final Properties eventPayload) throws IOException {
        return null;
    }

    public byte[][] send(final HttpClient client, final List eventPayloads) throws IOException {
        final RequestEntity requestEntity = this.createRequestEntity(eventPayloads);
        final byte[] response = this.sendRequest(client, requestEntity);
        return this.splitMultiEventResponse(response);
    }

    public byte[][] splitMultiEventResponse(final byte[] response) {
        int start = -1;
        int index = -1;

        final Collection responsesList = new ArrayList();

        // Example: 0a 1b 'A' 0a 1b 'B' 'C' gives a marker at 0, then one at 3 yielding "A" (3-0-2
        // = 1 byte), then -1 yielding "BC" (7-3-2 = 2 bytes).
        do {
            index = indexOf(response, responsePrefix, index + 1);

            if (start == -1) {
                // The first hit only marks where the first section starts; bytes before it are
                // dropped, and a reply with no marker leaves the result empty.
                start = index;
            } else if (start > -1) {
                byte[] singleResponse;

                if (index > -1) {
                    singleResponse = new byte[index - start - responsePrefix.length];
                } else {
                    // After the last marker the section runs to the end of the reply.
                    singleResponse = new byte[response.length - start - responsePrefix.length];
                }

                System.arraycopy(response, start + responsePrefix.length, singleResponse, 0, singleResponse.length);
                responsesList.add(singleResponse);
                start = index;
            }
        } while (index > -1);

        final byte[][] responses = new byte[responsesList.size()][];

        final Iterator it = responsesList.iterator();

        index = 0;
        while (it.hasNext()) {
            responses[index] = (byte[]) (byte[]) it.next();
            index++;
        }

        return responses;
    }

    protected void createPayload(final StringBuffer buffer, final Properties payload, final char separator) {
        // Properties enumerates keys in hash-table order, so the order of pairs in the output need
        // not match insertion order.
        final Enumeration en = payload.keys();
        boolean first = true;
        while (en.hasMoreElements()) {
            final String key = (String) en.nextElement();

            if (!EventUtil.isInternalNoTransmitableEventKey(key)) {
                // Writing the separator only before later keys leaves no leading or trailing
                // separator, even when internal keys are skipped.
                if (!first) {
                    buffer.append(separator);
                }
                first = false;
                buffer.append(key);
                buffer.append('=');

                String value = payload.getProperty(key);
                // Each event must stay on one line because the body uses newlines as event
                // boundaries.
                if (value != null) {
                    // replace line feeds with spaces
                    value = value.replace('\n', ' ');
                }
                buffer.append(value);
            }
        }
    }

    protected RequestEntity createRequestEntity(final List events) throws IOException {
        final ByteArrayOutputStream multiEventContent = new ByteArrayOutputStream();
        int index = 0;

        for (final Iterator it = events.iterator(); it.hasNext(); index++) {
            final Properties event = (Properties) it.next();

            final StringBuffer buffer = new StringBuffer();
            this.createPayload(buffer, event, ';');

            // getBytes() encodes with the platform default charset.
            multiEventContent.write(buffer.toString().getBytes());
            multiEventContent.write('\n');

            final BinaryEventPayload binaryPayload = BinaryEventPayload.getBinaryPayload(event);

            // Example: a 5-byte binary payload adds two more newlines, then "length=5", a newline
            // and the 5 raw bytes; the next event's line follows directly after them.
            if (binaryPayload != null && !binaryPayload.isEmpty()) {
                multiEventContent.write('\n');
                multiEventContent.write('\n');
                multiEventContent.write("length=".getBytes());
                multiEventContent.write(Integer.toString(binaryPayload.getPayload().length).getBytes());
                multiEventContent.write('\n');

                multiEventContent.write(binaryPayload.getPayload());
            }
        }

        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        final GZIPOutputStream out = new GZIPOutputStream(compressed);
        out.write(multiEventContent.toByteArray());
        // Closing the gzip stream writes its trailer; reading compressed before this would give an
        // incomplete stream.
        out.close();

        final ByteArrayRequestEntity requestEntity = new ByteArrayRequestEntity(compressed.toByteArray());

        return requestEntity;
    }

    protected byte[] sendRequest(final HttpClient client, final RequestEntity requestEntity) throws IOException {
        final PostMethod method = HttpMethodFactory.createHttpPost(this.getRtsEndpoint().getURL("multi"));
        method.setRequestEntity(requestEntity);
        // Commons HttpClient retry handler allowing up to 3 retries, including requests whose body
        // was already sent.
        method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, true));

        // The response bytes come from the inherited executeHttpMethod.
        final byte[] responseMessage = this.executeHttpMethod(client, method);

        return responseMessage;
    }
}
