/*
 * Feeds NetUtil a fixed /proc/net/dev text through a stub KernelStreamFactory and checks the byte
 * counters it parses. getDeviceStatistics returns NetworkDeviceStatistic values keyed by interface
 * name.
 */
package de.seldelia.infoman.io.linux.kernel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;

/**
 * Device statistics as NetUtil reads them from /proc/net/dev.
 */
public class NetUtilTest {

    /**
     * eth0's 3000000000 received bytes are more than Integer.MAX_VALUE (2147483647) and need a
     * long. The ppp0 row follows it to show that parsing goes on.
     */
    private static final String PROC_NET_DEV = "Inter-|   Receive                                                |  Transmit\n"
            + " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\n"
            + "  eth0:3000000000 2456405    0    0    0     0          0         5 401873529 1200941    0    0    0     0       0          0\n"
            + "  ppp0:    1200      10    0    0    0     0          0         0      600       8    0    0    0     0       0          0\n";

    /** an interface that has received more than 2 GB (here eth0) is read with its full count, and so are the devices after it */
    @Test
    public void devicesAfterOneWithMoreThanTwoGigabytesAreRead() throws Exception {
        NetUtil netUtil = new NetUtil(new KernelStreamFactory() {
            // Each call gets a new stream over the same text, whatever the name.
            public InputStream getKernelInputStream(String name) {
                return new ByteArrayInputStream(PROC_NET_DEV.getBytes());
            }

            public OutputStream getKernelOutputStream(String name) {
                throw new UnsupportedOperationException(name);
            }
        });
        Map statistics = netUtil.getDeviceStatistics();
        assertEquals(3000000000L, ((NetworkDeviceStatistic) statistics.get("eth0")).getReceivedBytes());
        // Transmit bytes are the ninth number after the colon, following the eight Receive
        // columns.
        assertEquals(401873529, ((NetworkDeviceStatistic) statistics.get("eth0")).getTransmitBytes());
        assertEquals(1200, ((NetworkDeviceStatistic) statistics.get("ppp0")).getReceivedBytes());
        assertEquals(600, ((NetworkDeviceStatistic) statistics.get("ppp0")).getTransmitBytes());
    }
}
