/*
 * Checks the unit's three HTTP event senders against an in-process HttpServer. Each test sets the
 * backend's answer and sends through the sender. It then checks the one recorded request: method,
 * path, query or body fields, and any binary payload. Last, it decodes what the sender returned
 * with ResponseDecoder. The client is the one WwtEventBuilder creates from the settings, read out
 * by reflection, so the requests go through the unit's own HTTP setup.
 */
package de.seldelia.infoman.handler.wwt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP event forms through the unit's own senders against a backend answering with the unit's codec: the
 * plain GET, the gzip POST with a binary payload, and several events in one multi POST with one answer each.
 * Each checks that the event arrived with its fields and that the unit read the backend's answer.
 */
public class WwtEventSendersTest {

    /**
     * Mixes zero, 0xff, line-feed and colon bytes, so splitting the payload as text or as lines
     * would show up in the comparisons.
     */
    private static final byte[] BINARY = new byte[] { 0x00, (byte) 0xff, '\n', '\n', ':', 0x1b, 'x' };

    /**
     * Created fresh before each test and stopped after it.
     */
    private HttpServer server;

    /** requests as received: method, path, body (gunzipped) or raw query */
    private final List requests = new ArrayList();

    /** the backend's answer to the next request */
    private byte[] answer;

    private HttpClient client;

    private Properties configuration;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, read back for the configuration; the backlog
        // is 4.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = read(ex.getRequestBody());
                // The bytes 0x1f 0x8b start every gzip stream, so only compressed bodies are
                // gunzipped before being stored.
                if (body.length > 1 && body[0] == 0x1f && body[1] == (byte) 0x8b) {
                    body = read(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
                }
                // The handler runs on the server's threads, not the test's, so appends are
                // synchronized on the list.
                synchronized (requests) {
                    requests.add(new Object[] { ex.getRequestMethod(), ex.getRequestURI().getPath(),
                            ex.getRequestURI().getRawQuery(), body });
                }
                // Each test must set answer before sending; the same bytes are returned to every
                // request of that test.
                ex.sendResponseHeaders(200, answer.length);
                OutputStream os = ex.getResponseBody();
                os.write(answer);
                os.close();
            }
        });
        server.start();
        configuration = new Properties();
        configuration.load(getClass().getResourceAsStream("/default-config.properties"));
        // Points the RTS endpoint at the local server, so every sender's URL resolves to it.
        configuration.setProperty("network.rts.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // the unit's own HTTP client, as the event builder sets it up from the settings
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(configuration), configuration);
        // The client is private in the builder; reading it lets the senders use exactly the
        // configured client.
        Field field = WwtEventBuilder.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        client = (HttpClient) field.get(WwtEventBuilder.getSharedInstance());
    }

    @After
    public void stopBackend() {
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns −1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /**
     * Fails unless the sender made exactly one request.
     */
    private Object[] onlyRequest() {
        assertEquals(1, requests.size());
        return (Object[]) requests.get(0);
    }

    /**
     * si1 holds a space, '&' and '=', so the query must be URL-encoded to arrive whole. The hash
     * code is an internal key that the senders are expected to drop.
     */
    private static Properties event(String st) {
        Properties e = new Properties();
        e.setProperty("t", "1796939426897");
        e.setProperty("u", "7");
        e.setProperty("st", st);
        e.setProperty("si1", "a b&c=d");
        e.setProperty(EventUtil.EVENT_HASHCODE, "1a2b");
        return e;
    }

    /** @return the fields of "k=v" pieces (an empty piece is a separator after a dropped internal key) */
    private static Map fields(String[] pieces) {
        Map m = new HashMap();
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].length() > 0) {
                int eq = pieces[i].indexOf('=');
                m.put(pieces[i].substring(0, eq), pieces[i].substring(eq + 1));
            }
        }
        return m;
    }

    /**
     * Takes the last n bytes; n must not exceed b.length.
     */
    private static byte[] tail(byte[] b, int n) {
        return Arrays.copyOfRange(b, b.length - n, b.length);
    }

    @Test
    public void plainEventGoesAsQueryAndTheAnswerIsRead() throws Exception {
        // The answer carries the flags plus one named payload, checked after decoding below.
        answer = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.USER_ACL_CHANGED,
                new EventPayload[] { new EventPayload("ACLUpdate", "42".getBytes()) });
        WwtEventSender sender = new WwtEventSender();
        sender.setRtsEndpoint(RTSEndpointUtil.create(configuration));

        byte[] response = sender.send(client, event("25"));

        Object[] request = onlyRequest();
        assertEquals("GET", request[0]);
        assertEquals("/rts/event", request[1]);
        Map query = new HashMap();
        // Pairs are split before URL-decoding, so the encoded '&' and '=' inside si1 stay within
        // their value.
        String[] pairs = ((String) request[2]).split("&");
        for (int i = 0; i < pairs.length; i++) {
            String[] kv = pairs[i].split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        Properties expected = event("25");
        expected.remove(EventUtil.EVENT_HASHCODE);
        // Properties is a Hashtable, which compares equal to any Map with the same entries.
        assertEquals(expected, query);

        ResponseDecoder d = new ResponseDecoder();
        d.decode(response);
        assertTrue(d.isEventResponse() && d.isUserACLChanged());
        assertEquals("42", new String(d.getPayload("ACLUpdate").getPayload()));
    }

    @Test
    public void compressedEventCarriesItsBinaryPayloadAfterTheFields() throws Exception {
        answer = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.VPN, null);
        WwtEventSender sender = new WwtCompressedEventSender();
        sender.setRtsEndpoint(RTSEndpointUtil.create(configuration));
        Properties event = event("30");
        event.setProperty("r", "remark");
        BinaryEventPayload binary = new BinaryEventPayload();
        binary.setPayload(BINARY);
        binary.attach(event);

        byte[] response = sender.send(client, event);

        Object[] request = onlyRequest();
        assertEquals("POST", request[0]);
        assertEquals("/rts/compressed", request[1]);
        byte[] body = (byte[]) request[3];
        // The body is the text fields, an empty line, then the raw payload with no length prefix.
        assertArrayEquals("binary payload at the end, after an empty line", BINARY, tail(body, BINARY.length));
        // ISO-8859-1 maps each byte to exactly one char, so character and byte offsets line up.
        String text = new String(body, 0, body.length - BINARY.length, "ISO-8859-1");
        assertTrue(text.endsWith("\n\n"));
        Properties expected = event("30");
        expected.setProperty("r", "remark");
        expected.remove(EventUtil.EVENT_HASHCODE);
        // trim removes the closing line feeds, so every remaining line is one "k=v" field.
        assertEquals(expected, fields(text.trim().split("\n")));

        ResponseDecoder d = new ResponseDecoder();
        d.decode(response);
        assertTrue(d.isEventResponse() && d.isVPN());
    }

    @Test
    public void compressedEventToItsEndpointHasOneEmptyLineBeforeItsBinaryPayload() throws Exception {
        answer = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE, null);
        WwtEventSender sender = new WwtCompressedEventSender();
        sender.setRtsEndpoint(RTSEndpointUtil.create(configuration));
        Properties event = event("40");
        // The endpoint name replaces the default path, as the next assertion's /rts/sclEvent
        // shows.
        EventUtil.setEndpointName(event, "sclEvent");
        BinaryEventPayload binary = new BinaryEventPayload();
        binary.setPayload(BINARY);
        binary.attach(event);

        sender.send(client, event);

        Object[] request = onlyRequest();
        assertEquals("/rts/sclEvent", request[1]);
        byte[] body = (byte[]) request[3];
        assertArrayEquals(BINARY, tail(body, BINARY.length));
        String text = new String(body, 0, body.length - BINARY.length, "ISO-8859-1");
        // Exactly two line feeds: the one ending the last field and the empty line.
        assertTrue("the fields, one empty line, the binary payload", text.endsWith("\n\n") && !text.endsWith("\n\n\n"));
    }

    @Test
    public void multiEventsGoInOneRequestAndEachGetsItsAnswer() throws Exception {
        // Each answer is preceded by the bytes 0x0a 0x1b, and the sender must split the whole
        // reply back into two answers.
        byte[] first = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.GEO_AREAS_CHANGED,
                new EventPayload[] { new EventPayload("GeofUpdate", BINARY) });
        byte[] second = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE, null);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] { 0x0a, 0x1b });
        b.write(first);
        b.write(new byte[] { 0x0a, 0x1b });
        b.write(second);
        answer = b.toByteArray();
        WwtEventSender sender = new WwtMultiEventSender();
        sender.setRtsEndpoint(RTSEndpointUtil.create(configuration));
        Properties withLineFeed = event("5");
        // A line feed in a value would break the line-per-event body; the assertion below expects
        // it sent as a space.
        withLineFeed.setProperty("si2", "two\nlines");
        Properties withBinary = event("6");
        BinaryEventPayload binary = new BinaryEventPayload();
        binary.setPayload(BINARY);
        binary.attach(withBinary);

        byte[][] responses = sender.send(client, Arrays.asList(new Properties[] { withLineFeed, withBinary }));

        Object[] request = onlyRequest();
        assertEquals("POST", request[0]);
        assertEquals("/rts/multi", request[1]);
        byte[] body = (byte[]) request[3];
        String text = new String(body, "ISO-8859-1");
        // A limit of 3 keeps the first event line, the second event line, and the rest with the
        // binary block whole.
        String[] lines = text.split("\n", 3);
        // Within a multi body, one event's fields are separated by ';'.
        Map one = fields(lines[0].split(";"));
        assertEquals("two lines", one.get("si2"));
        assertEquals("5", one.get("st"));
        assertFalse(one.containsKey(EventUtil.EVENT_HASHCODE));
        assertEquals("6", fields(lines[1].split(";")).get("st"));
        // After the second event line come two more line feeds, then "length=7", then the raw
        // payload bytes.
        assertEquals("\n\nlength=" + BINARY.length + "\n" + new String(BINARY, "ISO-8859-1"), lines[2]);

        // One answer per event, in the order the events were sent.
        assertEquals(2, responses.length);
        ResponseDecoder d = new ResponseDecoder();
        d.decode(responses[0]);
        assertTrue(d.isEventResponse() && d.isGeoAreasChanged());
        assertArrayEquals(BINARY, d.getPayload("GeofUpdate").getPayload());
        d.decode(responses[1]);
        assertTrue(d.isEventResponse() && !d.isGeoAreasChanged());
    }
}
