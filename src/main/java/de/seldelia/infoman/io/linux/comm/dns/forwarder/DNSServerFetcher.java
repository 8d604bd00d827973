package de.seldelia.infoman.io.linux.comm.dns.forwarder;

import java.net.InetAddress;

/**
 * <p>
 * <strong>Usage:</strong><br>
 * This interface declares the method {@link DNSServerFetcher#getNameservers()} which returns<br>
 * the addresses of the external dns servers
 * </p>
 */
public interface DNSServerFetcher {

	public InetAddress[] getNameservers();
}
