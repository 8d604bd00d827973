/*
 * Turns a netmask into its prefix length by counting leading one bits in each byte, and formats a
 * network address in slash notation using that count.
 */
package de.seldelia.util.net;

import java.net.InetAddress;

public final class InetAddressUtil {
    private InetAddressUtil() {
    }

    public static int getNetMaskBits(InetAddress netmask) {
        byte[] addr = netmask.getAddress();

        int mask = 0;

        for (int i = 0; i < addr.length; i++) {
            mask += getMaskBitsForByte(addr[i]);
        }

        return mask;
    }

    public static String getNetworkAddrWithBitMask(InetAddress network, InetAddress mask) {
        final String s = new StringBuffer().append(network.getHostAddress()).append("/").append(getNetMaskBits(mask)).toString();

        return s;
    }

    // counts the leading one bits by subtracting 128, 64, ... until nothing is left
    private static int getMaskBitsForByte(byte b) {
        int exp = 7;
        while (b != 0) {
            // Casting back to byte wraps the value: for 0xF0 (-16), -16-128 wraps to 112, then 48,
            // 16 and 0, which leaves exp at 3 and returns 4.
            b = (byte)(b - Math.pow(2, exp--));
        }
        return 7 - exp;
    }
}
