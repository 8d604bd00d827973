/*
 * Writes resolv.conf and hosts into a temporary folder through DNSResolverUtil and DNSHostsUtil
 * and checks the text. setNameservers reports whether it changed the file, which allows an
 * unchanged list to be left unwritten.
 */
package de.seldelia.infoman.io.linux.comm.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * resolv.conf and hosts as the unit writes them (DNSResolverUtil, DNSHostsUtil).
 */
public class DNSFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nameserversAreWrittenOnceAndReadBack() throws Exception {
        File resolv = new File(tmp.getRoot(), "resolv.conf");
        // Turns address strings into InetAddress values, keeping their order.
        InetAddress[] servers = DNSResolverUtil.convert(new String[] {"10.74.210.210", "10.74.210.211"});
        assertTrue(DNSResolverUtil.setNameservers(servers, resolv));
        String text = FileUtils.readFileToString(resolv);
        // The servers must appear one per line in the order given.
        assertTrue(text, text.indexOf("nameserver 10.74.210.210\nnameserver 10.74.210.211\n") >= 0);
        assertArrayEquals(servers, DNSResolverUtil.getNameservers(resolv));
        long written = resolv.lastModified();
        // File times can be coarse, so an equal lastModified alone might miss a quick rewrite; the
        // false return is the main check.
        assertFalse("unchanged servers: file not rewritten", DNSResolverUtil.setNameservers(servers, resolv));
        assertEquals(written, resolv.lastModified());
    }

    @Test
    public void hostsEntriesAreWrittenWithTheirAliases() throws Exception {
        File hosts = new File(tmp.getRoot(), "hosts");
        // Each string is an address followed by its names; the first is the host name and the rest
        // are aliases.
        DNSHost[] entries = DNSHostsUtil.convert(new String[] {"127.0.0.1 localhost", "10.1.2.3 rts.example.com rts"});
        DNSHostsUtil.setDNSHosts(entries, hosts);
        String text = FileUtils.readFileToString(hosts);
        // (?s) lets .* run across lines, and \s+ and \s* allow any spacing between and after the
        // fields.
        assertTrue(text, text.matches("(?s).*127\\.0\\.0\\.1\\s+localhost\\s*\n.*"));
        assertTrue(text, text.matches("(?s).*10\\.1\\.2\\.3\\s+rts\\.example\\.com\\s+rts\\s*\n.*"));
    }
}
