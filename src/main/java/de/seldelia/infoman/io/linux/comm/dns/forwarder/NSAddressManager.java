package de.seldelia.infoman.io.linux.comm.dns.forwarder;

import java.net.SocketAddress;

/**
 * <p>
 * <strong>Usage:</strong><br>
 * This interface declares the method NSAddressManager.getNSAddresses() which should return<br>
 * the addresses of the external name servers
 * </p>
 * <p>
 * You can create your own class which fetches servers from different sources
 * examples for that are databases or a configuration file
 * </p>
 */
public interface NSAddressManager {

	/**
	 * Returns the SocketAddresses of the external nameservers
	 * 
	 * @return the SocketAddresses
	 */
	public SocketAddress[] getNSAddresses();
}
