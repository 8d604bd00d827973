package de.seldelia.infoman.io.linux.comm.dns.forwarder.impl;

import de.seldelia.infoman.io.linux.comm.dns.forwarder.DNSServerFetcher;
import de.seldelia.infoman.io.linux.comm.dns.forwarder.NSAddressManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of {@link NSAddressManager}.
 *
 */
public class NSAddressManagerImpl implements NSAddressManager {
    private static final Log log = LogFactory.getLog(NSAddressManagerImpl.class);
    DNSServerFetcher fetcher;

    private int dnsIndex = 0;

    /**
     * Uses a {@link SimpleDNSFetcher} to look up the nameservers.
     */
    public NSAddressManagerImpl() {
        super();
        fetcher = new SimpleDNSFetcher();
    }

    /**
     * @return the nameservers on port 53, or an empty array if none could be fetched
     */
    public SocketAddress[] getNSAddresses() {
        InetAddress[] addresses = fetcher.getNameservers();
        if (addresses != null) {
            SocketAddress[] sockets = new SocketAddress[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                sockets[i] = new InetSocketAddress(addresses[i], 53);
            }
            return sockets;
        } else {
            return new SocketAddress[0];
        }
    }
}
