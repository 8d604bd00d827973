/*
 * Tests two status pages. The debug page is started on a free port and fetched raw over a socket,
 * retrying until the server listens. The configuration page is rendered directly by ConfigImpl.
 * Both tests check that values are HTML-escaped, and both share the unit setup from
 * unitConfiguration. Main.blackboard is static, so the first test replaces it for the whole JVM.
 */
package de.seldelia.infoman.impl.status;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import de.seldelia.infoman.Main;
import de.seldelia.util.blackboard.impl.AsyncObservableBlackboardDecorator;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;

/**
 * Status pages: served live by the StatusServer, filled from their shipped templates.
 */
public class StatusServerTest {

    /**
     * The smallest unit setup both pages read: one unit id "main" with number 4711, plus a unit
     * name.
     */
    private static Properties unitConfiguration() {
        Properties p = new Properties();
        p.setProperty("wwt.unitIds", "main");
        p.setProperty("wwt.unitId.main", "4711");
        p.setProperty("wwt.unitName", "Forklift 7");
        return p;
    }

    @Test
    public void debugPageServesABlackboardValueSetJustBefore() throws Exception {
        Main.blackboard = new AsyncObservableBlackboardDecorator(new DefaultBlackboard());
        Properties p = unitConfiguration();
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StatusServer.create(port, new InternalDebugImpl(p), p);
        // Set after the server starts; the '<' tests escaping on the page.
        Main.blackboard.put("status.test", "a<b");

        String page = null;
        // Retries only on ConnectException, up to 50 × 100 ms; any other IOException fails the
        // test. If every try fails, page stays null and the first assert throws.
        for (int i = 0; i < 50 && page == null; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                // The test writes nothing to the socket; it reads until the server closes the
                // stream, and the 10 s timeout bounds a read that stalls.
                page = IOUtils.toString(in, "UTF-8");
            } catch (java.net.ConnectException notYetListening) {
                Thread.sleep(100);
            }
        }
        assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
        assertTrue(page, page.contains("status.test"));
        assertTrue(page, page.contains("a&lt;b"));
    }

    @Test
    public void configurationPageFillsEveryTemplateArgument() throws Exception {
        Properties p = unitConfiguration();
        // The '&' in the URL must come back as &amp;.
        p.setProperty("network.rts.server", "http://host/rts?a=1&b=2");

        String page = new ConfigImpl(p).getPage();

        assertTrue(page, page.contains("Forklift 7"));
        assertTrue(page, page.contains("main(4711)"));
        assertTrue(page, page.contains("http://host/rts?a=1&amp;b=2"));
        assertTrue(page.indexOf("network.rts.server") < page.indexOf("wwt.unitId.main"));
        // A leftover placeholder such as {0} would match; (?s) lets '.' span line breaks.
        assertFalse(page, page.matches("(?s).*\\{[0-9].*"));
    }
}
