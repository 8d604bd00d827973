package de.seldelia.util.net;

import de.seldelia.util.io.ByteUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Creates an InetAddress from a byte array without using InetAddress.getByAddress(byte[]).
 */
public class MikaInetAddressHelper {

  /**
   * Converts the bytes of the adress to a String and calls InetAddress.getByName(host);
   * @param addr
   *   4 byte array
   * @return
   *   InetAddress for host
   * @throws UnknownHostException 
   */
	public static InetAddress getByAddress(byte[] addr) throws UnknownHostException {
		StringBuffer addrStr = new StringBuffer();
		try {
			addrStr.append(ByteUtils.byte2int(addr[0]));
			addrStr.append('.');
			addrStr.append(ByteUtils.byte2int(addr[1]));
			addrStr.append('.');
			addrStr.append(ByteUtils.byte2int(addr[2]));
			addrStr.append('.');
			addrStr.append(ByteUtils.byte2int(addr[3]));
		} catch (Exception ex) {
			throw new UnknownHostException();
		}
		String str = addrStr.toString();
		return InetAddress.getByName(str);
	}
	
}
