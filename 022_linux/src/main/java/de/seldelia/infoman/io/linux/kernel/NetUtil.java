/*
 * Reads the kernel's network counter tables under /proc/net and turns each interface row into a
 * statistics object keyed by interface name. Both the single-device getters and the whole-map
 * getters reparse the file on every call, so each result is a fresh snapshot and nothing is
 * cached. Each file is opened through the injected stream factory, read fully into lines and
 * closed before parsing starts. The first two header lines are skipped, and each later line is
 * split on whitespace into fixed column positions.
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

public class NetUtil {
        /**
         * Shared logger, used here only to report a row of the device table that could not be
         * parsed.
         */
        private static final Log log = LogFactory.getLog(NetUtil.class);

        /**
         * Source of every kernel stream this class opens; each parse asks it for the file by its
         * /proc path.
         */
        private KernelStreamFactory inputStreamFactory;

        /**
         * Uses the shared default factory, so the live kernel files are read.
         */
        public NetUtil() {
                this(DefaultKernelStreamFactory.getInstance());
        }

        /**
         * Takes any factory, letting callers feed prepared content in place of the live /proc
         * files.
         */
        public NetUtil(KernelStreamFactory inputStreamFactory) {
                this.inputStreamFactory = inputStreamFactory;
        }

        /**
         * Parses the whole table and picks one entry; an unknown name yields null because the map
         * has no key for it.
         */
        public NetworkDeviceStatistic getDeviceStatistic(String device) throws IOException {
                Map deviceList = parseDeviceStatistics();
                return (NetworkDeviceStatistic) deviceList.get(device);
        }

        public Map getDeviceStatistics() throws IOException {
                return parseDeviceStatistics();
        }

        /**
         * Parses the whole wireless table and picks one entry; an unknown name yields null.
         */
        public WirelessInterfaceData getWirelessInterfaceData(String device) throws IOException {
                Map wirelessDatas = parseWirelessInterfaceData();
                return (WirelessInterfaceData) wirelessDatas.get(device);
        }

        public Map getWirelessInterfaceDatas() throws IOException {
                return parseWirelessInterfaceData();
        }

        /**
         * Builds the map of interface name to receive and transmit counters from /proc/net/dev;
         * byte counts are parsed as long, all other counters as int.
         */
        private Map parseDeviceStatistics() throws IOException {
				Map deviceList = new HashMap();
                InputStream in = inputStreamFactory.getKernelInputStream("/proc/net/dev");
                List lines;
                try {
                        lines = IOUtils.readLines(in);
                } finally {
                        // Closing in finally releases the stream even when reading fails, while
                        // the IOException from reading still reaches the caller.
                        IOUtils.closeQuietly(in);
                }
				
				/* 
				Inter-|   Receive                                                |  Transmit
				 face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed
				  eth0:855962588 1456405    0    0    0     0          0         5 401873529 1200941    0    0    0     0       0          0
				*/
                NetworkDeviceStatistic device = null;
                // Kept in step with i so the catch block can log the row that was being parsed.
                int lineNumber = 2;
                try {
                	// Starts at index 2 to skip the two header lines shown above.
                	for (int i=2; i<lines.size(); i++) {
                        String[] deviceInfo = StringUtils.split((String) lines.get(i));
                        // When a space follows the colon, the colon stays on the name token,
                        // giving 17 tokens: the name plus 16 counters.
                        if(deviceInfo.length == 17) {
                                // For a token such as 'eth0:', the colon becomes a space and trim
                                // leaves 'eth0'.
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
                        } else {
                                // Bei zu großen Zahlen wird ein Feld entfernt und der Doppelpunkt gesetzt
                                // trotzdem muss getrennt werden
                                device = new NetworkDeviceStatistic(deviceInfo[0].substring(0, deviceInfo[0].indexOf(":")));
                                // In the sample row the first token 'eth0:855962588' holds both
                                // name and received bytes: text before the colon gives 'eth0',
                                // text after it gives 855962588, and every later counter sits one
                                // index lower than in the 17-token branch.
                                device.setReceivedBytes(Long.parseLong(deviceInfo[0].substring(deviceInfo[0].indexOf(":")+1, deviceInfo[0].length())));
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
                        // Keyed by the parsed name, so a repeated name replaces the earlier entry.
                        deviceList.put(device.getDeviceName(), device);
                        lineNumber++;
                	}
                }
                catch (RuntimeException ex) {
                        // Any unparsable row (too few tokens, a bad number, or no colon in the
                        // first token) ends the loop; the error is logged with a device name and
                        // line text, and rows parsed before it stay in the map.
                        String line = (lines == null) ? "----" : (String)lines.get(lineNumber);
                        String deviceName = (device == null) ? "----" : device.getDeviceName();
                        log.error("parseDeviceStatistics() runs for "+deviceName+" line:'"+line+"' into", ex);
                }
            
                // May be empty if the file holds only the headers or the first data row fails.
                return deviceList;
        }

        /**
         * Builds the map of interface name to wireless status, quality values and discard counters
         * from /proc/net/wireless; there is no catch here, so a malformed row throws a
         * RuntimeException to the caller and no partial map is returned.
         */
        private Map parseWirelessInterfaceData() throws IOException {
                Map wirelessDatas = new HashMap();
                InputStream in = inputStreamFactory.getKernelInputStream("/proc/net/wireless");
                List lines;
                try {
                        lines = IOUtils.readLines(in);
                } finally {
                        IOUtils.closeQuietly(in);
                }

                /*
                 * Inter-| sta-|   Quality        |   Discarded packets               | Missed | WE
                 * face | tus | link level noise |  nwid  crypt   frag  retry   misc | beacon | 16
                 * eth0: 0000   0.   0.   0.        0      0      0      0      0        0
				 * eth1: 0000  C   0.   0.   0.       0      0      0      0      0        0
                */

                for (int i=2; i<lines.size(); i++) {
                                // Splits on whitespace; the name token keeps its colon, as in
                                // 'eth0:', which the next line turns into 'eth0'.
                                String[] datas = StringUtils.split((String) lines.get(i));
                                WirelessInterfaceData wirelessData = new WirelessInterfaceData(datas[0].replace(':', ' ').trim());
                                // The status column is stored as raw text, for example '0000'.
                                wirelessData.setStatus(datas[1]);
                                // die Qualitäten haben '.' angefügt
                                wirelessData.setLinkQuality(Integer.parseInt(datas[2].substring(0, datas[2].length()-1)));
                                // Like the link quality above, this value and the noise value each
                                // drop their trailing dot before parsing, so '0.' becomes 0.
                                wirelessData.setLevelQuality(Integer.parseInt(datas[3].substring(0, datas[3].length()-1)));
                                wirelessData.setNoiseQuality(Integer.parseInt(datas[4].substring(0, datas[4].length()-1)));
                                // Columns 5 to 9 hold the nwid, crypt, frag, retry and misc
                                // discarded-packet counts, in header order.
                                wirelessData.setNwidDiscardedPackets(Integer.parseInt(datas[5]));
                                wirelessData.setCryptDiscardedPackets(Integer.parseInt(datas[6]));
                                wirelessData.setFragDiscardedPackets(Integer.parseInt(datas[7]));
                                wirelessData.setRetryDiscardedPackets(Integer.parseInt(datas[8]));
                                wirelessData.setMiscDiscardedPackets(Integer.parseInt(datas[9]));
                                // Column 10 is the missed-beacon count; any later columns are
                                // ignored.
                                wirelessData.setMissedBeacon(Integer.parseInt(datas[10]));
                                wirelessDatas.put(wirelessData.getDeviceName(), wirelessData);
                }

                return wirelessDatas;
        }

}
