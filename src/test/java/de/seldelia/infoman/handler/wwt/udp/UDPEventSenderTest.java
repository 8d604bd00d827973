package de.seldelia.infoman.handler.wwt.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Events over UDP through the unit's own sender against a backend answering with the unit's codec: the header
 * (event id = the first event's t, unit id), the events, the answer read per event; a datagram whose answer is
 * lost is sent again and its answer read.
 */
public class UDPEventSenderTest {

    private DatagramSocket backend;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.close();
        }
    }

    @Test
    public void eventsArriveInOneDatagramAndEachAnswerIsReadAlsoAfterALostAnswer() throws Exception {
        backend = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        final List datagrams = new ArrayList();
        final byte[] first = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE | ResponseDecoder.SLOW_DOWN_EVENTS,
                new EventPayload[] { new EventPayload("SCL", "k=v\n".getBytes()) });
        final byte[] second = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE, null);
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int n = 0; ; n++) {
                        DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                        backend.receive(p);
                        byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                        synchronized (datagrams) {
                            datagrams.add(data);
                        }
                        if (n == 0) {
                            continue; // the first answer is lost
                        }
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        reply.write(data, 0, 8); // the event id
                        reply.write(first);
                        reply.write(new byte[] { 0x0a, 0x1b });
                        reply.write(second);
                        backend.send(new DatagramPacket(reply.toByteArray(), reply.size(), p.getSocketAddress()));
                    }
                } catch (IOException closed) {
                    // test over
                }
            }
        });
        server.setDaemon(true);
        server.start();

        Properties configuration = new Properties();
        configuration.load(getClass().getResourceAsStream("/default-config.properties"));
        configuration.setProperty("network.rts.server", "http://127.0.0.1:8100");
        configuration.setProperty("network.event.protocol.udp.destinationPort", Integer.toString(backend.getLocalPort()));
        configuration.setProperty("network.event.protocol.udp.vj.min", "200");
        configuration.setProperty("network.event.protocol.udp.vj.max", "1000");
        UDPEventSender sender = new UDPEventSender();
        sender.init(RTSEndpointUtil.create(configuration), configuration);

        Properties one = new Properties();
        one.setProperty("t", "1796939426897");
        one.setProperty("u", "4711");
        one.setProperty("st", "5");
        one.setProperty("si1", "two\nlines");
        one.setProperty("internal.hashCode", "1a2b");
        Properties two = new Properties();
        two.setProperty("t", "1796939427000");
        two.setProperty("u", "4711");
        two.setProperty("st", "6");
        BinaryEventPayload binary = new BinaryEventPayload();
        binary.setPayload(new byte[] { 0x00, (byte) 0xff, '\n' });
        binary.attach(two);

        byte[][] answers = sender.send(Arrays.asList(new Properties[] { one, two }));

        assertEquals("sent again after the lost answer", 2, datagrams.size());
        byte[] datagram = (byte[]) datagrams.get(0);
        assertArrayEquals(datagram, (byte[]) datagrams.get(1));
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(datagram));
        assertEquals(1796939426897L, header.readLong());
        assertEquals(4711L, header.readLong());
        byte[] payload = Arrays.copyOfRange(datagram, 17, datagram.length);
        if ((datagram[16] & 0x01) != 0) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload));
            for (int c; (c = in.read()) >= 0;) {
                b.write(c);
            }
            payload = b.toByteArray();
        }
        String text = new String(payload, "ISO-8859-1");
        String[] lines = text.split("\n", 2);
        // the first event without t and u (they are in the header), line feeds in values as blanks
        List firstFields = new ArrayList(Arrays.asList(lines[0].split(";")));
        firstFields.remove("");
        assertEquals(2, firstFields.size());
        assertTrue(firstFields.contains("st=5"));
        assertTrue(firstFields.contains("si1=two lines"));
        assertTrue(lines[1], lines[1].endsWith("\n\nlength=3\n\u0000\u00ff\n"));
        List secondFields = Arrays.asList(lines[1].substring(0, lines[1].indexOf('\n')).split(";"));
        assertTrue(secondFields.containsAll(Arrays.asList(new String[] { "t=1796939427000", "u=4711", "st=6" })));

        assertEquals(2, answers.length);
        ResponseDecoder d = new ResponseDecoder();
        d.decode(answers[0]);
        assertTrue(d.isEventResponse() && d.isSlowDownEvents());
        assertEquals("k=v\n", new String(d.getPayload("SCL").getPayload()));
        d.decode(answers[1]);
        assertTrue(d.isEventResponse());
        assertFalse(d.isSlowDownEvents());
    }
}
