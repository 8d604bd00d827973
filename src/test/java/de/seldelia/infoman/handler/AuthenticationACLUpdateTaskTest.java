/*
 * Serves a fixed body and headers on /rts/acl from a local HttpServer and runs an
 * AuthenticationACLUpdateTask against it. task wires the task the way InfomanMain would: the
 * default configuration, the static rtsEndpoint set by reflection, and an initialized
 * WwtEventBuilder. Its handler reports unit 1 and the shared ACL. The tests check that the
 * Content-SHA1/Content-MD5 value must match the body as received, and that a gzip body is unpacked
 * into the ACL.
 */
package de.seldelia.infoman.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.api.user.ACL;
import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.user.ACLImpl;
import de.seldelia.infoman.user.InfomanUserImpl;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The access list download: the Content-SHA1/Content-MD5 check over the body as sent, and gzip.
 */
public class AuthenticationACLUpdateTaskTest {

    /**
     * Two users; the second one holds the forklift permission.
     */
    private static final byte[] ACL = "1234567\n7654321 {forklift}\n".getBytes();

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String hex(String algorithm, byte[] b) throws Exception {
        return ByteUtils.toHexString(MessageDigest.getInstance(algorithm).digest(b));
    }

    /** @return the task, pointed at a server answering the acl path with body and headers */
    private AuthenticationACLUpdateTask task(final byte[] body, final String[] headers) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 2);
        server.createContext("/rts/acl", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // headers holds name and value pairs, so it must have an even length.
                for (int i = 0; i < headers.length; i += 2) {
                    ex.getResponseHeaders().set(headers[i], headers[i + 1]);
                }
                // Only the exact raw query u=1&perm=1 gets 200; anything else gets 404, so a wrong
                // request shows up as a failed download.
                ex.sendResponseHeaders("u=1&perm=1".equals(ex.getRequestURI().getRawQuery()) ? 200 : 404, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        // the unit's settings and endpoint, as InfomanMain sets them up
        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/default-config.properties"));
        Field endpoint = InfomanMain.class.getDeclaredField("rtsEndpoint");
        endpoint.setAccessible(true);
        endpoint.set(null, RTSEndpointUtil.create(p));
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(p), p);
        AuthenticationACLUpdateTask t = new AuthenticationACLUpdateTask();
        t.init(p);
        // Replaces the URL taken from the configuration with the local server's address.
        t.setAclResourceURL("http://127.0.0.1:" + server.getAddress().getPort() + "/rts/acl");
        AuthenticationHandler handler = new AuthenticationHandler() {
            public long getUnitId() {
                return 1;
            }

            public ACL getAcl() {
                return ACLImpl.getSharedInstance();
            }
        };
        t.setAuthenticationHandler(handler);
        return t;
    }

    @Test
    public void checksumMismatchIsRefused() throws Exception {
        // The SHA1 header is computed over other bytes, so it cannot match the body.
        AuthenticationACLUpdateTask t = task(ACL, new String[] { "Content-SHA1", hex("SHA1", "other".getBytes()) });
        try {
            t.requestACL();
            fail("wrong Content-SHA1 accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("incorrect Content-SHA1 checksum:", expected.getMessage());
        }
        // the same check directly, with MD5
        try {
            // The same digest in upper case must be refused.
            t.checkBodyIntegrity("MD5", hex("MD5", ACL).toUpperCase(), ACL);
            fail("checksum in other case accepted");
        } catch (IllegalArgumentException expected) {
            // the unit compares lower case hex
        }
        // In the exact case, the check passes without throwing.
        t.checkBodyIntegrity("MD5", hex("MD5", ACL), ACL);
    }

    @Test
    public void gzipBodyIsCheckedAsSentAndUnpacked() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(ACL);
        gz.close();
        // The checksum below covers these compressed bytes, the body exactly as the server sends
        // it.
        byte[] body = zipped.toByteArray();
        AuthenticationACLUpdateTask t = task(body, new String[] { "Content-Encoding", "gzip",
                "Content-SHA1", hex("SHA1", body) });
        File aclFile = File.createTempFile("infomanACL", "");
        ((ACLImpl) ACLImpl.getSharedInstance()).setAclFilePath(aclFile.getPath());
        // One full pass: download, checksum check, gunzip, and loading into the shared ACL.
        t.run();
        assertEquals(new HashSet(Arrays.asList(new String[] { "1234567", "7654321" })),
                ACLImpl.getSharedInstance().getUsers(true).keySet());
        assertTrue(ACLImpl.getSharedInstance().hasAccess(new InfomanUserImpl("7654321"), "forklift"));
        aclFile.delete();
    }
}
