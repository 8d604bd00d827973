package de.seldelia.infoman.impl.io.comm;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.NetworkDeviceStatistic;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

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
        // This replaces the kernel source, so each update reads the map next.
        task.netUtil = new NetUtil() {
            public Map getDeviceStatistics() {
                // A new map is built per call, so calling counters() after an update does not
                // change the map the task received.
                return new HashMap(next);
            }
        };
    }

    /**
     * Returns the object the next update reads. The assertions read it after the update, which
     * writes the totals into it.
     */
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
        // 1000 + 200 = 1200 and 500 + 100 = 600: the count from before the start over is added to
        // the new one.
        assertEquals(1200, ppp0.getReceivedBytes());
        assertEquals(600, ppp0.getTransmitBytes());
        // eth0 rose from 70 to 90, so its counters are taken as they are.
        assertEquals(90, eth0.getReceivedBytes());
        assertEquals(40, eth0.getTransmitBytes());
        assertEquals("ppp0", task.GetBlackboardItem("ppp0"));
    }

    @Test
    public void totalsCarriedOverAtAStartOverAreAddedOnlyOnce() {
        counters("ppp0", 1000, 500);
        task.update();
        counters("ppp0", 200, 100); // GPRS reconnected: ppp0 counts from 0 again
        task.update();
        NetworkDeviceStatistic ppp0 = counters("ppp0", 300, 150);
        task.update();
        // 1000 + 300 = 1300, not 1000 + 200 + 300, because the earlier 200 is part of the new
        // kernel count. Likewise 500 + 150 = 650.
        assertEquals(1300, ppp0.getReceivedBytes());
        assertEquals(650, ppp0.getTransmitBytes());
    }

    @Test
    public void resetStatisticsStartsTheCountAgain() {
        counters("ppp0", 1000, 500);
        task.update();
        task.resetStatistics();
        NetworkDeviceStatistic ppp0 = counters("ppp0", 200, 100);
        task.update();
        // After the reset, the earlier 1000 and 500 are not carried over.
        assertEquals(200, ppp0.getReceivedBytes());
        assertEquals(100, ppp0.getTransmitBytes());
        assertEquals("eth1", task.GetBlackboardItem("wlan"));
    }

    /** the quota on "gprs" counts ppp0, which comes up after the quota's start: its received plus transmitted bytes */
    @Test
    public void gprsQuotaCountsReceivedAndTransmittedBytesOfPpp0ComingUpLater() {
        Main.blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        Properties p = new Properties();
        p.setProperty("trafficquota.device", "gprs");
        p.setProperty("trafficquota.device.gprs.quota", "1000");
        p.setProperty("trafficquota.device.gprs.quotaPeriod", "daily");
        p.setProperty("infoman.timezone", "UTC");
        p.setProperty("wwt.unitIds", "u");
        p.setProperty("wwt.unitId.u", "1");
        counters("eth0", 70, 30);
        task.update();
        TrafficQuotaHandler.setupTrafficQuotaHandler(p);
        counters("ppp0", 300, 200);
        task.update();
        // 300 + 200 = 500. eth0's 70 + 30 does not count, and ppp0 did not exist yet when the
        // quota was set up.
        assertEquals("500", Main.blackboard.get("trafficQuota.gprs.currentUsedQuota"));
    }
}
