/*
 * Supplies the nameserver addresses by delegating to DNSResolverUtil, turning an IOException from
 * that lookup into a null result.
 */
package de.seldelia.infoman.io.linux.comm.dns.forwarder.impl;

import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.dns.forwarder.DNSServerFetcher;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Uses the {@link DNSResolverUtil} to fetch the DNS servers.
 *
 */
public class SimpleDNSFetcher implements DNSServerFetcher {
    /* (non-Javadoc)
     * @see de.seldelia.infoman.io.linux.comm.dns.forwarder.DNSServerFetcher#getNameservers()
     */
    public InetAddress[] getNameservers() {
        try {
            return DNSResolverUtil.getNameservers();
        } catch (IOException ex) {
            // Callers must handle null here, since a read failure is reported only by this return
            // value and is not logged.
            return null;
        }
    }
}
