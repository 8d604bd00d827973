/*
 * Runs the datasync client against an HTTP server inside the test JVM. The server listens on a
 * free loopback port and serves task 7, the resource to download and the upload target, and it
 * logs each request as its method, path and Range header. Static fields hold what the server
 * answers and what it has seen. reset() restores them before each test, so a test changes
 * cutAfter, ignoreRange or resourceChecksum only inside its own body. startServer() loads the
 * default configuration, points the RTS server at the local port, enables FILE tasks with a resume
 * count of 2, and configures DataSyncUtil with a communication manager whose sender reports
 * communication as allowed. Tests start a task either from a decoded event answer or directly with
 * task().execute(), then check the stored file, the uploaded bytes and the order of requests.
 */
package de.seldelia.datasync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerSender;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Datasync: a FILE task announced in an event answer (DSYNC0) is read from the server, its resource downloaded
 * (resumed with Range after a broken-off transfer), checked and moved, the unit's file uploaded (PUT); and the
 * checks that refuse a download: a wrong checksum, a full answer to a resume request.
 */
public class DataSyncTaskTest {

    /**
     * startServer fills these bytes from a fixed seed, so every run serves the same content. At
     * 200000 bytes, a cut after 50000 still leaves 150000 bytes for the resumed request.
     */
    private static final byte[] RESOURCE = new byte[200000];

    /**
     * The server is bound to port 0, so the system picks a free port; every URL in the test is
     * built from getAddress().getPort().
     */
    private static HttpServer server;
    private static Properties configuration;

    /** what the server answers and saw (guarded by the class) */
    private static String resourceChecksum;
    /**
     * This is the number of bytes sent before the next GET of resource 1 without a Range header is
     * broken off; -1 means no cut. serve sets it back to -1 when it cuts, so only the first such
     * download breaks.
     */
    private static int cutAfter;
    /**
     * When true, a request with a Range header gets the whole resource with status 200 instead of
     * the remainder with 206.
     */
    private static boolean ignoreRange;
    /**
     * The list is synchronized because handler threads add to it while test threads read it.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * It is volatile because the first test polls it while a server thread writes it.
     */
    private static volatile byte[] uploaded;
    /**
     * reset() sets this path for each test, and it is written into the task description that serve
     * returns.
     */
    private static String filePath;
    private static String putPath;

    /**
     * Each test gets a new folder, so the download folder and the upload file never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        new Random(7).nextBytes(RESOURCE);
        // The second argument is the connection backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/rts/datasync", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
        configuration = new Properties();
        // The defaults come from the test classpath, and the setProperty calls below override
        // them.
        configuration.load(DataSyncTaskTest.class.getResourceAsStream("/default-config.properties"));
        configuration.setProperty("network.rts.server", "http://127.0.0.1:" + server.getAddress().getPort());
        configuration.setProperty("infoman.datasync", "true");
        configuration.setProperty("infoman.datasync.FILE", "true");
        configuration.setProperty("infoman.datasync.resumeCount", "2");
        configuration.setProperty("infoman.datasync.socketTimeout", "5000");
        File storage = Files.createTempDirectory("datasync").toFile();
        storage.deleteOnExit();
        configuration.setProperty("infoman.datasync.storageDir", storage.getPath());
        // the disk cleanup before a download runs "rm -rf /usr/backup": not on this machine
        InfomanIOUtil.getSharedInstance().setSericeImpl("infoman.service.exec", new ExecService() {
            // Only the first argument is checked: every command other than rm still runs through
            // the real service via super.
            public void executeBlocking(String[] arguments) throws IOException {
                if (!"rm".equals(arguments[0])) {
                    super.executeBlocking(arguments);
                }
            }
        });
        // DataSyncUtil receives the same configuration and an RTS endpoint built from it;
        // handleResponse in the first test relies on this setup.
        DataSyncUtil.configure(configuration, RTSEndpointUtil.create(configuration), null, new DefaultBlackboard(),
                communicationManager());
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        server.stop(0);
    }

    @Before
    public void reset() throws Exception {
        // The checksum is the hex SHA-1 of the whole resource. It is recomputed before each test
        // because downloadWithWrongChecksumIsRefused replaces it.
        resourceChecksum = ByteUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(RESOURCE));
        cutAfter = -1;
        ignoreRange = false;
        requests.clear();
        uploaded = null;
        // the folder the FILE handler moves the download into (it makes it; an existing one it leaves alone)
        filePath = new File(tmp.getRoot(), "incoming").getPath();
        // This 10-byte file is the one the task uploads, and the first test compares the received
        // bytes with its text.
        File put = tmp.newFile("result.txt");
        Files.write(put.toPath(), "result=42\n".getBytes("ISO-8859-1"));
        putPath = put.getPath();
    }

    /** the datasync server: task 7 (FILE: resource 1 to download, resource 2 to upload) */
    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // The request is logged before an answer is chosen, so a broken-off request also shows up
        // in requests.
        requests.add(ex.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        byte[] body = new byte[0];
        int status = 404;
        if (path.equals("/rts/datasync/7")) {
            // In the task description, resource 0 is the download, with its checksum and target
            // folder; resource 1 is marked action=put and names the local file to send.
            String task = "task.identifier=FILE\ntask.taskId=7\n"
                    + "task.0.resource.id=1\ntask.0.resource.name=firmware.bin\ntask.0.resource.checksum=" + resourceChecksum
                    + "\ntask.0.resource.metainfo.filePath=" + filePath + "\n"
                    + "task.1.resource.id=2\ntask.1.resource.name=result.txt\ntask.1.resource.metainfo.action=put\n"
                    + "task.1.resource.metainfo.filePath=" + putPath + "\n";
            body = task.getBytes("ISO-8859-1");
            status = 200;
        } else if (path.equals("/rts/datasync/7/resource/1") && "GET".equals(ex.getRequestMethod())) {
            if (range != null && !ignoreRange) {
                // The code strips "bytes=" and the trailing '-'. For example, "bytes=50000-" gives
                // 50000, and the body becomes the last 150000 bytes with status 206.
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                body = new byte[RESOURCE.length - from];
                System.arraycopy(RESOURCE, from, body, 0, body.length);
                status = 206;
            } else if (cutAfter >= 0) {
                // broken off: the first part, then the connection is closed without the end of the chunks
                int cut = cutAfter;
                // The cut is cleared before sending, so the resume request that follows gets a
                // normal answer.
                cutAfter = -1;
                // A length of 0 makes HttpServer use chunked encoding, and throwing after the
                // flush leaves the body without its final chunk.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(RESOURCE, 0, cut);
                ex.getResponseBody().flush();
                throw new IllegalStateException("broken off");
            } else {
                body = RESOURCE;
                status = 200;
            }
        } else if (path.equals("/rts/datasync/7/resource/2") && "PUT".equals(ex.getRequestMethod())) {
            // The whole PUT body is kept in uploaded, which the tests read as the sign that the
            // upload has happened.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            IOUtils.copy(ex.getRequestBody(), b);
            uploaded = b.toByteArray();
            status = 200;
        }
        // -1 tells HttpServer that there is no body. Unmatched paths or methods end here as 404
        // with no body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** a communication manager whose sender always allows communication */
    private static CommunicationManagerControl communicationManager() {
        // The sender returns TRUE for isCommunicationAllowed and null for every other method.
        final CommunicationManagerSender sender = (CommunicationManagerSender) Proxy.newProxyInstance(
                DataSyncTaskTest.class.getClassLoader(), new Class[] { CommunicationManagerSender.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "isCommunicationAllowed".equals(method.getName()) ? Boolean.TRUE : null;
                    }
                });
        // The control's getSender returns that sender, and every other method returns null.
        return (CommunicationManagerControl) Proxy.newProxyInstance(DataSyncTaskTest.class.getClassLoader(),
                new Class[] { CommunicationManagerControl.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getSender".equals(method.getName()) ? sender : null;
                    }
                });
    }

    /**
     * This builds task 7 of type FILE directly against the local datasync URL. It creates the
     * storage directory so that a test can place a partial file there before execute().
     */
    private static DataSyncTask task() {
        DataSyncTask task = new DataSyncTask();
        task.setTaskId(7);
        task.setIdentifier("FILE");
        task.configure(configuration, "http://127.0.0.1:" + server.getAddress().getPort() + "/rts/datasync");
        task.getDataSyncStorageDirectory().mkdirs();
        return task;
    }

    @Test(timeout = 20000)
    public void fileTransferAnnouncedInAnEventAnswerIsResumedAndUploaded() throws Exception {
        // The first download breaks after 50000 bytes, and the client must then ask for
        // bytes=50000- to get the remaining 150000.
        cutAfter = 50000;
        ResponseDecoder decoder = new ResponseDecoder();
        // The event answer carries a DSYNC0 payload that names type FILE and task id 7. It is
        // encoded and decoded the same way as a backend answer.
        decoder.decode(ResponseDecoder.encode(ResponseDecoder.EVENT_RESPONSE,
                new EventPayload[] { new EventPayload("DSYNC0", "to=FILE\ntid=7\n".getBytes("ISO-8859-1")) }));

        DataSyncUtil.handleResponse(decoder);

        // The upload is the last request of the task, so the test polls for it; the 20-second
        // timeout ends the test if it never arrives.
        while (uploaded == null) {
            Thread.sleep(50);
        }
        assertEquals("result=42\n", new String(uploaded, "ISO-8859-1"));
        // The downloaded resource is stored under its resource id, "1", inside the folder named by
        // filePath.
        assertArrayEquals(RESOURCE, Files.readAllBytes(new File(filePath, "1").toPath()));
        assertEquals("GET /rts/datasync/7", requests.get(0));
        assertEquals("GET /rts/datasync/7/resource/1", requests.get(1));
        assertEquals("the broken-off download is resumed from where it stopped",
                "GET /rts/datasync/7/resource/1 bytes=50000-", requests.get(2));
        assertEquals("PUT /rts/datasync/7/resource/2", requests.get(3));
    }

    @Test(timeout = 20000)
    public void downloadWithWrongChecksumIsRefused() throws Exception {
        // The SHA-1 of a single byte cannot match the served resource, so the task must reject the
        // download.
        resourceChecksum = ByteUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(new byte[1]));
        try {
            task().execute();
            fail("a resource whose checksum does not match was taken");
        } catch (ChecksumInvalidException expected) {
            // refused before the handler ran
        }
        // No file is moved into the target folder and no PUT is made.
        assertFalse(new File(filePath, "1").exists());
        assertEquals(null, uploaded);
    }

    @Test(timeout = 20000)
    public void resumeAnsweredWithTheWholeFileIsRefused() throws Exception {
        // a partial file from an earlier attempt; a server that ignores Range sends the whole file again (200)
        ignoreRange = true;
        DataSyncTask task = task();
        // A two-byte partial file named after the resource id makes the client resume from byte 2.
        Files.write(new File(task.getDataSyncStorageDirectory(), "1").toPath(), new byte[] { RESOURCE[0], RESOURCE[1] });
        try {
            task.execute();
            fail("a 200 answer to a range request was appended");
        } catch (IOException expected) {
            assertEquals("resource download failed", expected.getMessage());
        }
        // The Range request was sent, so the 200 answer really did reply to a resume request.
        assertTrue(requests.contains("GET /rts/datasync/7/resource/1 bytes=2-"));
        // The partial file still holds 2 bytes, which shows the full 200 body was not appended to
        // it.
        assertEquals(2, new File(task.getDataSyncStorageDirectory(), "1").length());
        assertEquals(null, uploaded);
    }
}
