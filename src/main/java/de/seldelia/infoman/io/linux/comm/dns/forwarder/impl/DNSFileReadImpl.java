package de.seldelia.infoman.io.linux.comm.dns.forwarder.impl;

import de.seldelia.infoman.io.linux.comm.dns.forwarder.DNSServerFetcher;

import java.net.InetAddress;

/**
 * Nameserver fetcher that is not implemented yet.
 *
 */
public class DNSFileReadImpl implements DNSServerFetcher {
    /* (non-Javadoc)
     * @see de.seldelia.infoman.io.linux.comm.dns.forwarder.DNSServerFetcher#getNameservers()
     */
    public InetAddress[] getNameservers() {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
