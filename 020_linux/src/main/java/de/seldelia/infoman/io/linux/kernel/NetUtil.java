/*
 * Reads network interface data from kernel text files through a KernelStreamFactory and turns it
 * into value objects. getAddress reads a single sysfs file, while the statistics and wireless
 * lookups parse /proc/net/dev and /proc/net/wireless into maps keyed by device name. Nothing is
 * cached, so every public lookup opens and parses the file again. Both parsers skip the first two
 * lines as headers and split the remaining lines on whitespace.
 */
package de.seldelia.infoman.io.linux.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest Netzwerkdaten des Kernels
 */
public class NetUtil {
    private final static Log log = LogFactory.getLog(NetUtil.class);
    /**
     * Every file is opened through this factory, so passing another factory lets the class read
     * files other than the live kernel files.
     */
    private final KernelStreamFactory inputStreamFactory;

    /**
     * Verwendet die Standard-KernelStreamFactory
     */
    public NetUtil() {
        this(DefaultKernelStreamFactory.getInstance());
    }

    /**
     * Verwendet die uebergebene <code>inputStreamFactory</code>
     */
    public NetUtil(final KernelStreamFactory inputStreamFactory) {
        this.inputStreamFactory = inputStreamFactory;
    }

    /**
     * liest die MAC Adresse aus /sys/class/net
     */
    public String getAddress(final String device) throws IOException {
        // The device name is placed into the path as given, so "eth0" reads
        // /sys/class/net/eth0/address.
        final InputStream in = inputStreamFactory.getKernelInputStream("/sys/class/net/"
                + device + "/address");
        try {
            // Trimming removes the trailing newline of the file, and an empty file gives an empty
            // string.
            return StringUtils.trimToEmpty(IOUtils.toString(in));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @see #parseDeviceStatistics()
     */
    public NetworkDeviceStatistic getDeviceStatistic(final String device) throws IOException {
        // The whole file is parsed for a single lookup, and the result is null when the device has
        // no line.
        final Map deviceList = parseDeviceStatistics();

        return (NetworkDeviceStatistic) deviceList.get(device);
    }

    /**
     * @see #parseDeviceStatistics()
     */
    public Map getDeviceStatistics() throws IOException {
        return parseDeviceStatistics();
    }

    /**
     * Liest ein entsprechenden WirelessInterface aus
     */
    public WirelessInterfaceData getWirelessInterfaceData(final String device) throws IOException {
        // Returns null when the device is not listed in /proc/net/wireless.
        final Map wirelessDatas = parseWirelessInterfaceData();

        return (WirelessInterfaceData) wirelessDatas.get(device);
    }

    /**
     * Liest alle vorhandenen WirelessInterfaces
     */
    public Map getWirelessInterfaceDatas() throws IOException {
        return parseWirelessInterfaceData();
    }

    /**
     * Liest alle verfuegbaren DeviceStatistics aus /proc/net/dev
     */
    private Map parseDeviceStatistics() throws IOException {
        final Map deviceList = new HashMap();
        final InputStream in = inputStreamFactory.getKernelInputStream("/proc/net/dev");
        final List lines;
        try {
            // All lines are read and the stream is closed before parsing, so a parse error cannot
            // leave the file open.
            lines = IOUtils.readLines(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        NetworkDeviceStatistic device = null;

        // j starts at the same index as i and is incremented once per parsed line, so the catch
        // block can report the line that failed.
        int i, j = 2;
        try {
            for (i = 2; i < lines.size(); i++) {
                final String[] deviceInfo = StringUtils.split((String) lines.get(i));

                // 17 tokens means the colon after the name is followed by whitespace: "eth0: 1234
                // 5 ..." splits into "eth0:" and "1234", and the name becomes "eth0" after the
                // colon is replaced and the result trimmed.
                if (deviceInfo.length == 17) {
                    device = new NetworkDeviceStatistic(deviceInfo[0].replace(':', ' ').trim());

                    device.setReceivedBytes(Long.parseLong(deviceInfo[1]));
                    device.setReceivedPackets(Integer.parseInt(deviceInfo[2]));
                    device.setReceivedErrors(Integer.parseInt(deviceInfo[3]));
                    device.setReceivedDrop(Integer.parseInt(deviceInfo[4]));
                    device.setReceivedFifo(Integer.parseInt(deviceInfo[5]));
                    device.setReceivedFrames(Integer.parseInt(deviceInfo[6]));
                    device.setReceivedCompressed(Integer.parseInt(deviceInfo[7]));
                    device.setReceivedMulticast(Integer.parseInt(deviceInfo[8]));
                    device.setTransmitBytes(Long.parseLong(deviceInfo[9]));
                    device.setTransmitPackets(Integer.parseInt(deviceInfo[10]));
                    device.setTransmitErrors(Integer.parseInt(deviceInfo[11]));
                    device.setTransmitDrop(Integer.parseInt(deviceInfo[12]));
                    device.setTransmitFifo(Integer.parseInt(deviceInfo[13]));
                    device.setTransmitColls(Integer.parseInt(deviceInfo[14]));
                    device.setTransmitCarrier(Integer.parseInt(deviceInfo[15]));
                    device.setTransmitCompressed(Integer.parseInt(deviceInfo[16]));
                }
                else {
                    // device name and received bytes are joined by the colon
                    device = new NetworkDeviceStatistic(deviceInfo[0].substring(0, deviceInfo[0]
                            .indexOf(":")));

                    // For a joined token such as "eth0:1234", the name is the text before the
                    // first colon ("eth0") and the received bytes are the text after it (1234);
                    // all later fields then shift one index down.
                    device.setReceivedBytes(Long.parseLong(deviceInfo[0].substring(deviceInfo[0]
                            .indexOf(":") + 1, deviceInfo[0].length())));
                    device.setReceivedPackets(Integer.parseInt(deviceInfo[1]));
                    device.setReceivedErrors(Integer.parseInt(deviceInfo[2]));
                    device.setReceivedDrop(Integer.parseInt(deviceInfo[3]));
                    device.setReceivedFifo(Integer.parseInt(deviceInfo[4]));
                    device.setReceivedFrames(Integer.parseInt(deviceInfo[5]));
                    device.setReceivedCompressed(Integer.parseInt(deviceInfo[6]));
                    device.setReceivedMulticast(Integer.parseInt(deviceInfo[7]));
                    device.setTransmitBytes(Long.parseLong(deviceInfo[8]));
                    device.setTransmitPackets(Integer.parseInt(deviceInfo[9]));
                    device.setTransmitErrors(Integer.parseInt(deviceInfo[10]));
                    device.setTransmitDrop(Integer.parseInt(deviceInfo[11]));
                    device.setTransmitFifo(Integer.parseInt(deviceInfo[12]));
                    device.setTransmitColls(Integer.parseInt(deviceInfo[13]));
                    device.setTransmitCarrier(Integer.parseInt(deviceInfo[14]));
                    device.setTransmitCompressed(Integer.parseInt(deviceInfo[15]));
                }
                // If a device name appears twice, the later line replaces the earlier entry.
                deviceList.put(device.getDeviceName(), device);
                j++;
            }
        } catch (RuntimeException ex) {
            // Logs the line at index j, which equals i at the failure point, together with the
            // name of the device parsed last.
            String line = (lines == null) ? "----" : (String) lines.get(j);
            log.error("parseDeviceStatistics() runs for " + device.getDeviceName() + " line:'" + line
                    + "' into", ex);
        }
        // After a parse error the loop stops, and the map holds only the devices from the lines
        // before the failing one.
        return deviceList;
    }

    /**
     * Liest alle verfuegbaren wireless Interfaces aus /proc/net/wireless
     */
    private Map parseWirelessInterfaceData() throws IOException {
        final Map wirelessDatas = new HashMap();
        final InputStream in = inputStreamFactory.getKernelInputStream("/proc/net/wireless");
        final List lines;
        try {
            lines = IOUtils.readLines(in);
        } finally {
            IOUtils.closeQuietly(in);
        }

        for (int i = 2; i < lines.size(); i++) {
            final String[] datas = StringUtils.split((String) lines.get(i));
            // The colon after the interface name is replaced by a space and trimmed away, so
            // "wlan0:" becomes "wlan0".
            final WirelessInterfaceData wirelessData = new WirelessInterfaceData(datas[0].replace(':', ' ')
                    .trim());

            wirelessData.setStatus(datas[1]);
            // The last character of each quality token is dropped before parsing, so a token "70."
            // becomes 70; the same applies to level and noise.
            wirelessData.setLinkQuality(Integer.parseInt(datas[2].substring(0, datas[2].length() - 1)));
            wirelessData.setLevelQuality(Integer.parseInt(datas[3].substring(0, datas[3].length() - 1)));
            wirelessData.setNoiseQuality(Integer.parseInt(datas[4].substring(0, datas[4].length() - 1)));
            wirelessData.setNwidDiscardedPackets(Integer.parseInt(datas[5]));
            wirelessData.setCryptDiscardedPackets(Integer.parseInt(datas[6]));
            wirelessData.setFragDiscardedPackets(Integer.parseInt(datas[7]));
            wirelessData.setRetryDiscardedPackets(Integer.parseInt(datas[8]));
            wirelessData.setMiscDiscardedPackets(Integer.parseInt(datas[9]));
            wirelessData.setMissedBeacon(Integer.parseInt(datas[10]));

            // A repeated interface name overwrites the earlier entry.
            wirelessDatas.put(wirelessData.getDeviceName(), wirelessData);
        }

        return wirelessDatas;
    }
}
