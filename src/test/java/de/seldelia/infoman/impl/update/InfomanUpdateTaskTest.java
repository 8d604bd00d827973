/*
 * Runs a local HttpServer at /rts/update that answers by the query's type parameter with one of
 * three fixed bodies, or with 404. Each test builds setup Properties, parses them through task()
 * against that server, calls the download methods, and checks the stored files, target folders and
 * the recorded queries. Files written directly under /tmp are listed in created and deleted in
 * stopServer, since TemporaryFolder only clears its own folder. The second test checks that a
 * refused file never reaches the server, and the third that a download is taken only when its
 * checksum and checksum type match.
 */
package de.seldelia.infoman.impl.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.seldelia.util.io.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update of an InfomanSetup payload (action=update): which file is fetched as which type and stored where,
 * and the checksum check of a download.
 */
public class InfomanUpdateTaskTest {

    /**
     * Served bodies; the expected checksums are computed from these same bytes.
     */
    private static final byte[] SOFTWARE = "software archive".getBytes();
    private static final byte[] CONFIG = "wwt.unitData.infomanSN=4711\n".getBytes();
    private static final byte[] LOGGING = "<logging/>\n".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final List<File> created = new ArrayList<File>();

    @Before
    public void startServer() throws Exception {
        // Bound to loopback on a free port; the 2 is the connection backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 2);
        server.createContext("/rts/update", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                queries.add(query);
                // The greedy ".*" drops everything up to the last "type=", so type must be the
                // last parameter: "id=6&type=config" gives "config".
                String type = query.replaceAll(".*type=", "");
                byte[] body = "software".equals(type) ? SOFTWARE : "config".equals(type) ? CONFIG
                        : "logging".equals(type) ? LOGGING : new byte[0];
                // A length of -1 sends the 404 with no body; writing the empty array then adds
                // nothing.
                ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        for (File f : created) {
            f.delete();
        }
    }

    /**
     * The hex digest of b, in the form compared with the checksum properties.
     */
    private static String sum(String algorithm, byte[] b) throws Exception {
        return ByteUtils.toHexString(MessageDigest.getInstance(algorithm).digest(b));
    }

    /**
     * The second Properties passed to parse is empty.
     */
    private InfomanUpdateTask task(Properties setup) {
        InfomanUpdateTask task = new InfomanUpdateTask();
        task.setUpdateResourceURL("http://127.0.0.1:" + server.getAddress().getPort() + "/rts/update");
        task.parse(setup, new Properties());
        return task;
    }

    @Test
    public void updateFetchesEachFileByItsTypeIntoTmp() throws Exception {
        // nanoTime makes the /tmp names unique, so runs do not clash over the same files.
        long id = System.nanoTime();
        Properties setup = new Properties();
        setup.setProperty("action", "update");
        setup.setProperty("id", Long.toString(id));
        setup.setProperty("softwareName", "infoman-test");
        setup.setProperty("softwareChecksumType", "SHA-1");
        setup.setProperty("softwareChecksum", sum("SHA-1", SOFTWARE));
        setup.setProperty("softwareContentType", "application/x-gzip");
        setup.setProperty("configurationName", "infoman-" + id + ".properties");
        setup.setProperty("configurationChecksumType", "SHA-1");
        setup.setProperty("configurationChecksum", sum("SHA-1", CONFIG));
        setup.setProperty("configurationContentType", "text/plain");
        // Declares one extra configuration, "logging", with its own name, lowercase "md5" checksum
        // type and checksum.
        setup.setProperty("configuration", "logging");
        setup.setProperty("configuration.logging.name", "logging-" + id + ".xml");
        setup.setProperty("configuration.logging.checksumType", "md5");
        setup.setProperty("configuration.logging.checksum", sum("MD5", LOGGING));
        InfomanUpdateTask task = task(setup);
        // Registered before downloading, so the cleanup also covers a run that fails halfway.
        created.add(new File(task.getTemporarySoftwareUpdateName()));
        created.add(new File("/tmp/infoman-" + id + ".properties"));
        created.add(new File("/tmp/logging-" + id + ".xml"));

        // The three calls in this order produce the query order checked below: software, logging,
        // config.
        File software = task.downloadSoftware();
        task.downloadConfigurationUpdates();
        File configuration = task.downloadInfomanConfiguration();

        // The name is built from /tmp, the id, "infoman-", softwareName and .tar.gz for
        // application/x-gzip; with id 42 this gives /tmp/42-infoman-infoman-test.tar.gz.
        assertEquals("/tmp/" + id + "-infoman-infoman-test.tar.gz", software.getPath());
        assertArrayEquals(SOFTWARE, Files.readAllBytes(software.toPath()));
        assertArrayEquals(CONFIG, Files.readAllBytes(configuration.toPath()));
        ConfigUpdate logging = (ConfigUpdate) task.getConfigMap().get("logging");
        assertArrayEquals(LOGGING, Files.readAllBytes(logging.getConfigurationFile().toPath()));
        assertEquals("a relative name is installed in the unit's home", "/home/infoman/", logging.getConfigurationTargetDir());
        // The regex replaces from "id=" on with the digits, so equality also shows the query
        // starts with id=<id>.
        assertEquals(Long.toString(id), queries.get(0).replaceAll("id=(\\d+).*", "$1"));
        assertTrue(queries.get(0).endsWith("type=software"));
        assertTrue(queries.get(1).endsWith("type=logging"));
        assertTrue(queries.get(2).endsWith("type=config"));

        // An absolute name keeps its own folder, with a trailing slash.
        ConfigUpdate absolute = new ConfigUpdate();
        absolute.setConfigurationFilename("/etc/ppp/options");
        assertEquals("an absolute name is installed where it names", "/etc/ppp/", absolute.getConfigurationTargetDir());
    }

    @Test
    public void filesOutsideTmpAndUnknownContentAreNotFetched() throws Exception {
        Properties setup = new Properties();
        setup.setProperty("action", "update");
        setup.setProperty("id", "5");
        // "../" leaves /tmp; downloadInfomanConfiguration must refuse it with an IOException.
        setup.setProperty("configurationName", "../etc/infoman.properties");
        setup.setProperty("configurationContentType", "text/plain");
        setup.setProperty("softwareName", "infoman-test");
        setup.setProperty("softwareChecksum", "0");
        // text/html is a content type the task does not fetch.
        setup.setProperty("softwareContentType", "text/html");
        InfomanUpdateTask task = task(setup);
        try {
            task.downloadInfomanConfiguration();
            fail("a configuration outside of /tmp was fetched");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("is outside of /tmp"));
        }
        try {
            task.downloadSoftware();
            fail("software of an unknown content type was fetched");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // Both refusals happen before any request reaches the server.
        assertEquals(0, queries.size());
    }

    @Test
    public void downloadIsCheckedAgainstItsChecksum() throws Exception {
        // An anonymous Properties with only an id, since download is called directly with its own
        // parameters.
        InfomanUpdateTask task = task(new Properties() {
            {
                setProperty("id", "6");
            }
        });
        // type is placed last because the handler reads it from the end of the query.
        NameValuePair[] config = { new NameValuePair("id", "6"), new NameValuePair("type", "config") };
        String destination = tmp.newFile().getPath();

        // "SHA-1", "sha1" and "md5" are all accepted spellings; each download overwrites the same
        // file with the same bytes.
        task.download(config, destination, sum("SHA-1", CONFIG), "SHA-1", false);
        task.download(config, destination, sum("SHA-1", CONFIG), "sha1", false);
        task.download(config, destination, sum("MD5", CONFIG), "md5", false);
        assertArrayEquals(CONFIG, Files.readAllBytes(new File(destination).toPath()));

        // Three refusals: another body's sum, an MD5 sum checked as SHA-1, and the unknown type
        // crc32. Each must end in an IOException.
        String[][] refused = { { sum("SHA-1", LOGGING), "SHA-1" }, { sum("MD5", CONFIG), "SHA-1" },
                { sum("SHA-1", CONFIG), "crc32" } };
        for (int i = 0; i < refused.length; i++) {
            try {
                task.download(config, destination, refused[i][0], refused[i][1], false);
                fail("taken: " + refused[i][1] + " " + refused[i][0]);
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
