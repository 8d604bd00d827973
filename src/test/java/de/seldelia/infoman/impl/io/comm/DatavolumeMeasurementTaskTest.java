package de.seldelia.infoman.impl.io.comm;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.NetworkDeviceStatistic;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Data volume counting of the network devices (the counts the traffic quota rests on): the kernel's counters
 * of a device start over when its link is set up again (ppp0 on each GPRS connect); the totals go on.
 */
public class DatavolumeMeasurementTaskTest {

    /** the kernel counters the next update reads */
    private final Map next = new HashMap();

    private final DatavolumeMeasurementTask task = new DatavolumeMeasurementTask(null, null);

    {
        task.netUtil = new NetUtil() {
            public Map getDeviceStatistics() {
                return new HashMap(next);
            }
        };
    }

    private NetworkDeviceStatistic counters(String device, int rx, int tx) {
        NetworkDeviceStatistic s = new NetworkDeviceStatistic(device);
        s.setReceivedBytes(rx);
        s.setTransmitBytes(tx);
        next.put(device, s);
        return s;
    }

    @Test
    public void countersStartingOverAreAddedToTheTotals() {
        counters("ppp0", 1000, 500);
        counters("eth0", 70, 30);
        task.update();
        // GPRS reconnected: ppp0 counts from 0 again; eth0 goes on
        NetworkDeviceStatistic ppp0 = counters("ppp0", 200, 100);
        NetworkDeviceStatistic eth0 = counters("eth0", 90, 40);
        task.update();
        assertEquals(1200, ppp0.getReceivedBytes());
        assertEquals(600, ppp0.getTransmitBytes());
        assertEquals(90, eth0.getReceivedBytes());
        assertEquals(40, eth0.getTransmitBytes());
        assertEquals("ppp0", task.GetBlackboardItem("ppp0"));
    }

    @Test
    public void resetStatisticsStartsTheCountAgain() {
        counters("ppp0", 1000, 500);
        task.update();
        task.resetStatistics();
        NetworkDeviceStatistic ppp0 = counters("ppp0", 200, 100);
        task.update();
        assertEquals(200, ppp0.getReceivedBytes());
        assertEquals(100, ppp0.getTransmitBytes());
        assertEquals("", task.GetBlackboardItem("wlan"));
    }
}
