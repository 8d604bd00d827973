/*
 * Sends queued events through the unit's event queue, event sender and HTTP sender to a local
 * HttpServer whose handler scripts each answer, and checks what the server got and what stays in
 * the event store. Each test swaps the unit's static wiring for test versions: the store
 * directory, Main.blackboard, Main.eventSender, private InfomanMain fields and the IO service
 * cache entry. The originals are saved in fields before each swap, and tearDown writes them back
 * after stopping the queue and the server. The third test needs no server: its sender answers
 * RETRY for every event, and the test times how long stopJoin takes while the queue waits for
 * communication.
 */
package de.seldelia.infoman.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.EventSenderImpl;
import de.seldelia.infoman.impl.io.EventStore;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Retry of events the backend did not take, through the unit's event queue, event sender and HTTP sender: an
 * event answered with HTTP 500 and then with a rejecting answer (flags 0x00) stays in the event store, the next
 * attempt delivers it, once, and the events behind it follow in order.
 */
public class EventQueueImplTest {

    /**
     * Key of the IO service in InfomanIOUtil's private cache; startEventPath puts an idle proxy
     * under it and tearDown puts the saved service back or removes the key.
     */
    private static final String IO_SERVICE = "infoman.service.io";

    /**
     * Gives each test a new empty directory for the event store, so counting its files counts the
     * stored events; the rule deletes it only after tearDown has moved the store away.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    /**
     * Set only by the first two tests, so that tearDown stops their queue; the third test stops
     * its own local queue.
     */
    private EventQueueImpl queue;

    // the unit's shared state, put back after the test
    private final String storeDirectory = EventStore.getSharedInstance().getEventDirectory();
    /**
     * JUnit builds a new instance for each test, so these initializers read the shared values
     * before the test changes them.
     */
    private final ObservableBlackboard blackboard = Main.blackboard;
    private final EventSender eventSender = Main.eventSender;
    /**
     * Originals read by reflection just before a test replaces them; each stays null when a test
     * never touches that value.
     */
    private Object communicationManager;
    private Map serviceCache;
    private Object ioService;
    private Object unitConfiguration;
    private Object unitEndpoint;

    @After
    public void tearDown() throws Exception {
        // Stops the queue thread first, so no send is in flight while the server goes down and the
        // store directory changes.
        if (queue != null) {
            queue.stopJoin();
        }
        if (server != null) {
            server.stop(0);
        }
        EventStore.getSharedInstance().setEventDirectory(storeDirectory); // empty again: all events were sent
        Main.blackboard = blackboard;
        Main.eventSender = eventSender;
        // The InfomanMain fields are static, so set takes null as its target.
        field(InfomanMain.class, "properties").set(null, unitConfiguration);
        field(InfomanMain.class, "rtsEndpoint").set(null, unitEndpoint);
        field(InfomanMain.class, "communicationManager").set(null, communicationManager);
        if (serviceCache != null) {
            // If no IO service was cached before the test, the key is removed instead of storing
            // null, which leaves the cache as it was.
            if (ioService == null) {
                serviceCache.remove(IO_SERVICE);
            } else {
                serviceCache.put(IO_SERVICE, ioService);
            }
        }
    }

    /**
     * getDeclaredField looks only at the given class, not its superclasses, and throws
     * NoSuchFieldException if the field is renamed.
     */
    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * @return an instance of the interface that does nothing (true/0/null, interfaces the same again): the board's
     *         communication manager and IO (LEDs), which the event path only reports to
     */
    private static Object idle(Class type) {
        // Answers by return type: boolean gives true, int and long give 0, an interface gives
        // another idle proxy so chained calls such as getX().doY() get no null, and anything else,
        // void included, gives null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                Class r = m.getReturnType();
                // Object methods get their own answers: equals compares identity, hashCode is the
                // identity hash, and toString names the proxied interface.
                if (m.getDeclaringClass() == Object.class) {
                    return "equals".equals(m.getName()) ? Boolean.valueOf(proxy == args[0])
                            : "hashCode".equals(m.getName()) ? (Object) Integer.valueOf(System.identityHashCode(proxy))
                            : "idle " + type.getName();
                }
                if (r.isInterface()) {
                    return idle(r);
                }
                return r == boolean.class ? Boolean.TRUE : r == int.class ? (Object) Integer.valueOf(0)
                        : r == long.class ? (Object) Long.valueOf(0) : null;
            }
        });
    }

    /**
     * Only si1 differs between events; the handlers pull it out of the request query to tell which
     * event arrived.
     */
    private static Properties event(String id) {
        Properties e = new Properties();
        e.setProperty("t", "1796939426897");
        e.setProperty("u", "7");
        e.setProperty("st", "5");
        e.setProperty("si1", id);
        return e;
    }

    /** @return the unit's default configuration, its backend the test's server */
    private Properties configuration() throws IOException {
        Properties configuration = new Properties();
        configuration.load(getClass().getResourceAsStream("/default-config.properties"));
        // Reads the port the server was bound to, so the server must exist before this call;
        // binding to port 0 makes the system pick a free port.
        configuration.setProperty("network.rts.server", "http://127.0.0.1:" + server.getAddress().getPort());
        configuration.setProperty("network.dev", "store");
        // A short retry interval keeps the three attempts of the first event well inside the
        // test's 10 s wait.
        configuration.setProperty("network.event.retryInterval", "200");
        configuration.setProperty("network.event.reportError", "false");
        configuration.setProperty("trafficquota", "false");
        return configuration;
    }

    /** the unit's start as far as the event path needs it */
    private void startEventPath(Properties configuration) throws Exception {
        // The directory must be set before initialize, so the store starts on the empty temporary
        // folder.
        EventStore.getSharedInstance().setEventDirectory(folder.getRoot().getPath());
        EventStore.getSharedInstance().initialize();
        Main.blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        Field manager = field(InfomanMain.class, "communicationManager");
        // Each original is read before it is replaced (here and for the IO service below), so
        // tearDown has something to restore.
        communicationManager = manager.get(null);
        manager.set(null, idle(de.seldelia.infoman.io.linux.comm.CommunicationManagerControl.class));
        // The cache map itself is changed, so InfomanIOUtil's shared instance sees the idle IO
        // service at once.
        serviceCache = (Map) field(InfomanIOUtil.class, "serviceImplCache").get(InfomanIOUtil.getSharedInstance());
        ioService = serviceCache.get(IO_SERVICE);
        serviceCache.put(IO_SERVICE, idle(de.seldelia.infoman.io.InfomanIO.class));
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(configuration), configuration);
        Main.eventSender = new EventSenderImpl(configuration);
    }

    @Test
    public void eventNotTakenStaysQueuedAndIsDeliveredOnceInOrder() throws Exception {
        // backend: request 1 fails (500), request 2 is rejected (flags 0x00), then every event is taken
        final List received = new ArrayList();
        final List delivered = new ArrayList();
        // Backlog 4; the handler runs on the server's own threads, not on the test thread.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getQuery();
                // Keeps only the value of si1; a query without si1 comes back whole.
                String id = query.replaceAll(".*si1=([^&]*).*", "$1");
                int status = 200;
                byte[] answer;
                // One monitor guards both lists and wakes the waiting test thread; the test reads
                // the lists under the same lock.
                synchronized (received) {
                    received.add(id);
                    // The answer depends on the request count: the 1st gets status 500 with a text
                    // body, the 2nd an encoded answer with flags 0, and from the 3rd on
                    // EVENT_RESPONSE, which alone counts as delivered.
                    if (received.size() == 1) {
                        status = 500;
                        answer = "failed".getBytes();
                    } else if (received.size() == 2) {
                        answer = ResponseDecoder.encode(0, null);
                    } else {
                        answer = ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE, null);
                        delivered.add(id);
                    }
                    received.notifyAll();
                }
                // answer is set in every branch above; its length is sent as the content length.
                ex.sendResponseHeaders(status, answer.length);
                OutputStream os = ex.getResponseBody();
                os.write(answer);
                os.close();
            }
        });
        server.start();

        Properties configuration = configuration();
        startEventPath(configuration);
        queue = new EventQueueImpl();
        queue.init(configuration);

        queue.add(event("first"));
        queue.add(event("second"));
        queue.add(event("third"));
        // Each add writes one file to the store before the queue thread runs, so three events give
        // three files.
        assertEquals(3, folder.getRoot().list().length);
        queue.start();

        // wait(100) lets the loop recheck the deadline without a notify and frees the monitor for
        // the handler.
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (delivered.size() < 3 && System.currentTimeMillis() < end) {
                received.wait(100);
            }
        }
        Thread.sleep(500); // nothing more may come
        synchronized (received) {
            // Trace: first gets 500, first is rejected, first is taken, then second and third are
            // taken once each; no event is sent again after it was taken.
            assertEquals("[first, first, first, second, third]", received.toString());
            assertEquals("[first, second, third]", delivered.toString());
        }
        assertTrue(queue.isEmpty());
        assertEquals(0, folder.getRoot().list().length);
        // Two failed attempts came before the successes, and the test still requires a count of 0
        // once the last event went through.
        assertEquals(0, Main.eventSender.getUnsuccessfulCounter());
    }

    @Test
    public void aclChangeIsNotTakenWhenUpdatesAreOff() throws Exception {
        // backend: takes every event, flags the user ACL as changed in its first answer; records events, acl downloads
        final List received = new ArrayList();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                int flags = ResponseDecoder.EVENT_RESPONSE;
                synchronized (received) {
                    // A request whose path ends in /acl is logged as an ACL download, any other
                    // request by its si1 value.
                    received.add(ex.getRequestURI().getPath().endsWith("/acl") ? "acl download"
                            : ex.getRequestURI().getQuery().replaceAll(".*si1=([^&]*).*", "$1"));
                    // Only the answer to the first request carries USER_ACL_CHANGED.
                    flags |= received.size() == 1 ? ResponseDecoder.USER_ACL_CHANGED : 0;
                }
                byte[] answer = ResponseDecoder.encode(flags, null);
                ex.sendResponseHeaders(200, answer.length);
                OutputStream os = ex.getResponseBody();
                os.write(answer);
                os.close();
            }
        });
        server.start();
        Properties configuration = configuration();
        configuration.setProperty("auth", "true");
        configuration.setProperty("auth.acl.acceptUpdates", "false");
        startEventPath(configuration);
        // as InfomanMain sets them up: its configuration, endpoint and authentication handler; the unit's own queue
        unitConfiguration = field(InfomanMain.class, "properties").get(null);
        unitEndpoint = field(InfomanMain.class, "rtsEndpoint").get(null);
        field(InfomanMain.class, "properties").set(null, configuration);
        field(InfomanMain.class, "rtsEndpoint").set(null, RTSEndpointUtil.create(configuration));
        // Registered on the fresh blackboard that startEventPath installed.
        Main.blackboard.put("authenticationHandler", new AuthenticationHandler());
        // Uses the unit's own queue from Main, cast to the implementation; the field makes
        // tearDown stop it.
        queue = (EventQueueImpl) Main.eventQueue;
        queue.init(configuration);
        queue.add(event("first"));
        queue.start();

        Thread.sleep(1500); // the answer taken; an ACL update would be downloaded or reported by now
        synchronized (received) {
            // Only the event reached the server: no ACL request followed the flag.
            assertEquals("[first]", received.toString());
        }
        assertTrue(queue.isEmpty());
    }

    /**
     * The timeout fails the test if stopJoin blocks for good instead of returning.
     */
    @Test(timeout = 20000)
    public void stopJoinWhileWaitingForCommunicationEndsAtOnce() throws Exception {
        // the standby stops the queue while there is no connection and an event is still queued
        Properties configuration = new Properties();
        configuration.load(getClass().getResourceAsStream("/default-config.properties"));
        EventStore.getSharedInstance().setEventDirectory(folder.getRoot().getPath());
        EventStore.getSharedInstance().initialize();
        Field manager = field(InfomanMain.class, "communicationManager");
        communicationManager = manager.get(null);
        manager.set(null, idle(de.seldelia.infoman.io.linux.comm.CommunicationManagerControl.class));
        // A sender that never delivers: every event comes back as RETRY, with a retry interval of
        // 0 and no listener.
        Main.eventSender = new EventSender() { // the backend does not take it
            public EventSenderListener getEventSenderListener() { return null; }
            public long getSendRetryInterval() { return 0; }
            public int getUnsuccessfulCounter() { return 0; }
            public int[] send(List events) {
                int[] codes = new int[events.size()];
                Arrays.fill(codes, RETRY);
                return codes;
            }
            public void setEventSenderListener(EventSenderListener listener) { }
            public void notifyAboutChangedRouting() { }
        };
        // Kept local, so tearDown does not stop this queue a second time.
        EventQueueImpl stopped = new EventQueueImpl();
        stopped.init(configuration);
        // Set before start, so the queue thread finds no communication from its first check on.
        stopped.setCommunicationAvailable(false);
        stopped.add(event("pending"));
        stopped.start();
        Thread.sleep(300); // the queue thread waits for communication

        // The elapsed time goes into the message, so a failure shows how long stopJoin took.
        long start = System.currentTimeMillis();
        stopped.stopJoin();
        assertTrue("stopJoin took " + (System.currentTimeMillis() - start) + " ms",
                System.currentTimeMillis() - start < 5000);
        // Removes the pending event's file and initializes the store again on the empty folder
        // before tearDown points it back.
        FileUtils.cleanDirectory(folder.getRoot()); // the store empty again
        EventStore.getSharedInstance().initialize();
    }
}
