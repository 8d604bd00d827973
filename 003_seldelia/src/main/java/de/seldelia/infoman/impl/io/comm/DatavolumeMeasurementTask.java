package de.seldelia.infoman.impl.io.comm;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.NetworkDeviceStatistic;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read regularly the device statistics from the kernel and stores it in the blackboard.
 */
public class DatavolumeMeasurementTask
extends TimerTask
implements InfomanCommunicationListener
{
    /** interval at which the measured data is published in the blackboard (in milliseconds) */
    private static final String HEALTH_REPORT_MEASURERATE_KEY = "network.healthreport.measurerate";
    /** the blackboard prefix for health report */
    private static final String HEALTH_REPORT_PREFIX_KEY = "network.healthreport.prefix";
    /** the logger */
    private static final Log log = LogFactory.getLog(DatavolumeMeasurementTask.class);

    private String blackboardPrefix;
    private static DatavolumeMeasurementTask INSTANCE;

    /** Statistics of the last update */
    /*
     * Key:   interfacename
     * Value: de.seldelia.infoman.io.linux.kernel.NetworkDeviceStatistic
     */
    private Map oldStatistics;
    /*
     * Key:   interfacename
     * Value: accumulated statistic at the last counter restart
     */
    private Map offsets = new HashMap();
    protected NetUtil netUtil;


    /**
     * Constructor
     *
     * @param commManager Communication manager
     * @param properties the configuration
     */
    public DatavolumeMeasurementTask(CommunicationManagerControl commManager, Properties properties) {
        // set up the members
        log.trace("Create DatavolumeMeasurementTask");
        netUtil = new NetUtil();

        // register to the communication manager to get all updates for the blackboard
        if(commManager!= null) {
            commManager.addInfomanCommunicationListener(this);
        }

        if (properties != null) {
            this.blackboardPrefix = new StringBuffer()
                            .append(
                                            properties.getProperty(
                                                            HEALTH_REPORT_PREFIX_KEY,
                                                            "healthreport")).append(".").toString();
            // The period is in milliseconds, default 60000. A non-numeric value throws
            // NumberFormatException. The first run starts immediately, and a TimerTask can be
            // scheduled only once.
            int period = Integer.parseInt(properties.getProperty(HEALTH_REPORT_MEASURERATE_KEY, "60000"));
            Main.timer.schedule(this, 0, period);
        } else {
            // Without properties the task is never scheduled and only updates on connect and
            // disconnect callbacks.
            this.blackboardPrefix = "";
        }
        // Holds the most recently constructed instance. It is null until a constructor has run.
        INSTANCE = this;
    }

    public static DatavolumeMeasurementTask getInstance(){
        return INSTANCE;
    }

    /**
     * Returns the blackboard key of the given device, or an empty string if the device is unknown.
     * The device "wlan" is mapped to "eth1".
     */
    public String GetBlackboardItem(String itfcname) {
        String hlpStr = itfcname;
        if (hlpStr.equals("wlan")) {
            hlpStr = "eth1";
        }
        // Returns "" until the first update, or for a device that was not in the last read.
        if (oldStatistics == null || !oldStatistics.containsKey(hlpStr)) {
            return "";
        }
        return new StringBuffer().append(blackboardPrefix).append(hlpStr).toString();
    }

    /**
     * Captures the counters one last time before the link goes down.
     */
    public void beforeDisconnect() {
        this.update();
    }



    public void communicationError(Throwable t) {
        // nothing to do here
    }

    public void communicationInformation(String text) {
        // nothing to do here

    }

    public void connected(InetAddress ia) {
        // refresh the statistics
        this.update();
    }

    public void connectionError(IOException exe) {
        // nothing to do here
    }

    public void disconnected() {
        // nothing to do here

    }

    public void successfulTransmission() {
        // nothing to do here
    }

    /**
     * Resets the statistic of the given device.
     */
    public void resetStatistics(String device) {
        // Throws NullPointerException if no update has run yet or if the device is unknown.
        NetworkDeviceStatistic nds = (NetworkDeviceStatistic)this.oldStatistics.get(device);
        nds.reset();
        // Without an offset the next update publishes the raw kernel counters for this device.
        this.offsets.remove(device);
    }

    /**
     * Drops all stored statistics.
     */
    public void resetStatistics() {
        // The next update is treated as a first reading, so no offsets are applied.
        this.oldStatistics = null;
        this.offsets.clear();
    }

    /**
     * Periodic update
     */
    public void run() {
        // Exception is caught so that a failed read does not end this TimerTask's Timer thread for
        // every later run.
        try {
            this.update();
        } catch(Exception e) {
            log.error("runs into", e);
        }
    }

    /**
     * Reads the device statistics and publishes them in the blackboard.
     */
    public synchronized void update() {
        log.debug("Update Data");
        Map hlpMap = null;
        try {
            hlpMap = netUtil.getDeviceStatistics();

            // This must run before oldStatistics is replaced, because it compares against the
            // previous reading.
            this.summarizeStatistics(hlpMap);

            this.oldStatistics = hlpMap;
            // This reads oldStatistics, so it has to come after that map is set.
            hlpMap = this.buildSummarizedBlackboardItems();

            if(Main.blackboard != null) {
                Main.blackboard.putAll(hlpMap);
            }
        } catch (IOException e) {
            log.error("runs into", e);
        }
    }

    /**
     * Builds the blackboard items by prefixing each device name
     * with the blackboard prefix.
     * @return Map the summarized devicestatistics
     **/
    protected Map buildSummarizedBlackboardItems() {
        Map retMap = new HashMap();

        Iterator ir = this.oldStatistics.entrySet().iterator();
        while(ir.hasNext()) {
            Map.Entry me = (Map.Entry)ir.next();
            retMap.put(
                            new StringBuffer()
                                .append(blackboardPrefix)
                                .append((String)me.getKey())
                                .toString(),
                            me.getValue()
                            );
        }
        return retMap;
    }

    /**
     * Adds the old device statistics to the current ones if the counters were reset
     * and stores the current statistics in the oldStatistics map
     * @param statistics The current network statistics read from the kernel
     */
    protected void summarizeStatistics(Map statistics) {
        if (this.oldStatistics != null) {
            Iterator ir = statistics.entrySet().iterator();
            NetworkDeviceStatistic ndsNew = null;
            NetworkDeviceStatistic ndsOld = null;
            while(ir.hasNext()) {
                Map.Entry me = (Map.Entry)ir.next();
                ndsNew = (NetworkDeviceStatistic)me.getValue();
                ndsOld = (NetworkDeviceStatistic)this.oldStatistics.get(me.getKey());
                log.debug(new StringBuffer().append("device: ").append((String)me.getKey()).toString());
                if (ndsOld == null) {
                    log.debug("oldDeviceStatistic is NULL");
                }
                NetworkDeviceStatistic ndsOff = (NetworkDeviceStatistic)this.offsets.get(me.getKey());
                // A counter restart is detected from the transmit bytes alone. ndsOld already
                // includes the offset, so subtracting it compares raw kernel values. Example:
                // offset 1000, old 1500 (raw 500), new raw 200 < 500 → the offset becomes 1500 and
                // the published value 1700.
                if ((ndsOld != null) &&
                                (ndsNew.getTransmitBytes() < ndsOld.getTransmitBytes()
                                                - (ndsOff != null ? ndsOff.getTransmitBytes() : 0))) {
                    // The whole previous accumulated statistic becomes the new offset. It replaces
                    // the earlier offset rather than adding to it, because ndsOld already contains
                    // that offset.
                    ndsOff = ndsOld;
                    this.offsets.put(me.getKey(), ndsOff);
                }
                // ndsNew is changed in place and then kept as oldStatistics, so the next
                // comparison sees accumulated values. A device that was missing from the last read
                // skips restart detection but still gets any offset it had before.
                if (ndsOff != null) {
                    ndsNew.addReceivedBytes(ndsOff.getReceivedBytes());
                    ndsNew.addReceivedCompressed(ndsOff.getReceivedCompressed());
                    ndsNew.addReceivedDrop(ndsOff.getReceivedDrop());
                    ndsNew.addReceivedErros(ndsOff.getReceivedErrors());
                    ndsNew.addReceivedFifo(ndsOff.getReceivedFifo());
                    ndsNew.addReceivedFrames(ndsOff.getReceivedFrames());
                    ndsNew.addReceivedMulticast(ndsOff.getReceivedMulticast());
                    ndsNew.addReceivedPackets(ndsOff.getReceivedPackets());
                    ndsNew.addTransmitBytes(ndsOff.getTransmitBytes());
                    ndsNew.addTransmitCarrier(ndsOff.getTransmitCarrier());
                    ndsNew.addTransmitColls(ndsOff.getTransmitColls());
                    ndsNew.addTransmitCompressed(ndsOff.getTransmitCompressed());
                    ndsNew.addTransmitDrop(ndsOff.getTransmitDrop());
                    ndsNew.addTransmitErros(ndsOff.getTransmitErrors());
                    ndsNew.addTransmitFifo(ndsOff.getTransmitFifo());
                    ndsNew.addTransmitPackets(ndsOff.getTransmitPackets());
                }
            }
            this.oldStatistics = statistics;
        } else {
            this.oldStatistics = statistics;
        }
    }
}
