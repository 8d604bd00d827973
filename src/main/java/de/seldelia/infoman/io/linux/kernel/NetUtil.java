/*
 * Reads Linux kernel network files through a KernelStreamFactory and turns them into objects for
 * each device. The MAC address comes from one sysfs file per device. Interface counters come from
 * /proc/net/dev and wireless readings from /proc/net/wireless, and both are parsed fresh on every
 * call into a map keyed by device name. Wireless parsing runs as a critical IO call limited to
 * 5000 ms and derives a link quality from the level and noise values. The factory chosen at
 * construction is the only state kept between calls.
 */
package de.seldelia.infoman.io.linux.kernel;

import de.seldelia.util.blackboard.impl.BlackboardUtil;
import de.seldelia.util.io.critical.CriticalIOCall;
import de.seldelia.util.io.critical.IOTimeoutWrapper;
import de.seldelia.util.io.critical.TimeoutException;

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
 * Provide linux network status information
 */
public class NetUtil {
   private static final Log log = LogFactory.getLog(NetUtil.class);
   /**
    * Every read goes through this factory, so passing another factory lets the kernel files be
    * replaced by other streams.
    */
   private final KernelStreamFactory inputStreamFactory;

   public NetUtil() {
      // Falls back to the DefaultKernelStreamFactory singleton.
      this(DefaultKernelStreamFactory.getInstance());
   }

   /**
    * Provide linux network status information
    * 
    * @param inputStreamFactory
    */
   public NetUtil(final KernelStreamFactory inputStreamFactory) {
      this.inputStreamFactory = inputStreamFactory;
   }

   /**
    * Get MAC address
    * 
    * @param device
    * @return MAC address
    * @throws IOException
    */
   public String getAddress(final String device) throws IOException {
      // The device name is appended unchanged, so "eth0" gives the path
      // /sys/class/net/eth0/address.
      final InputStream in = inputStreamFactory.getKernelInputStream(new StringBuffer(
            "/sys/class/net/").append(device).append("/address").toString());
      try {
         // trimToEmpty strips the trailing newline of the sysfs value. The finally block closes
         // the stream whether or not reading fails.
         return StringUtils.trimToEmpty(IOUtils.toString(in));
      } finally {
         IOUtils.closeQuietly(in);
      }
   } // getAddress

   /**
    * Provide network status for device (dev)
    * 
    * @param device
    * @return network status for device
    * @throws IOException
    */
   public NetworkDeviceStatistic getDeviceStatistic(final String device) throws IOException {
      // The whole file is re-read and re-parsed on each call, and an unknown device yields null.
      final Map deviceList = parseDeviceStatistics();

      return (NetworkDeviceStatistic) deviceList.get(device);
   } // getDeviceStatistic

   /**
    * Return network status for all devices (dev)
    * 
    * @return network status information
    * @throws IOException
    */
   public Map getDeviceStatistics() throws IOException {
      return parseDeviceStatistics();
   } // getDeviceStatistics

   /**
    * Get wireless interface data
    * 
    * @param device
    * @return wireless interface data
    * @throws IOException
    * @throws TimeoutException 
    */
   public WirelessInterfaceData getWirelessInterfaceData(final String device) throws IOException, TimeoutException {
      // Parses every wireless interface on each call and returns null when the device is not
      // listed.
      final Map wirelessDatas = parseWirelessInterfaceData();

      return (WirelessInterfaceData) wirelessDatas.get(device);
   }

   /**
    * Get wireless interface datas
    * 
    * @return wireless interface data
    * @throws IOException
    * @throws TimeoutException 
    */
   public Map getWirelessInterfaceDatas() throws IOException, TimeoutException {
      return parseWirelessInterfaceData();
   }

   /**
    * Parsing /proc/net/dev for stat of devices
    *
    * @return all network device stats currently present in the kernel
    * @throws IOException
    */
   @SuppressWarnings("unchecked")
   private Map parseDeviceStatistics() throws IOException {
      final Map deviceList = new HashMap();
      final List lines = KernelUtil.readKernelLines(inputStreamFactory, "/proc/net/dev");
      // lineIndex moves in step with i so the catch block can log the line that failed. Both start
      // at 2 because the first two lines are column headers.
      int lineIndex = 2;
      NetworkDeviceStatistic device = null;

      try {
         // loop over devices
         for (int i = 2; i < lines.size(); i++) {
            final String[] deviceInfo = StringUtils.split((String) lines.get(i));

            // 17 tokens means the received-bytes count is separated from "name:" by whitespace, as
            // in "eth0: 1234 5 ...". When the count touches the colon, as in "eth0:1234", split
            // yields 16 tokens and the else branch handles it.
            if (deviceInfo.length == 17) {
               // fetch general data
               device = new NetworkDeviceStatistic(deviceInfo[0].replace(':', ' ').trim());
               // concatenate received data
               device.setReceivedBytes(Long.parseLong(deviceInfo[1]));
               device.setReceivedPackets(Integer.parseInt(deviceInfo[2]));
               device.setReceivedErrors(Integer.parseInt(deviceInfo[3]));
               device.setReceivedDrop(Integer.parseInt(deviceInfo[4]));
               device.setReceivedFifo(Integer.parseInt(deviceInfo[5]));
               device.setReceivedFrames(Integer.parseInt(deviceInfo[6]));
               device.setReceivedCompressed(Integer.parseInt(deviceInfo[7]));
               device.setReceivedMulticast(Integer.parseInt(deviceInfo[8]));
               // concatenate transmitted data
               device.setTransmitBytes(Long.parseLong(deviceInfo[9]));
               device.setTransmitPackets(Integer.parseInt(deviceInfo[10]));
               device.setTransmitErrors(Integer.parseInt(deviceInfo[11]));
               device.setTransmitDrop(Integer.parseInt(deviceInfo[12]));
               device.setTransmitFifo(Integer.parseInt(deviceInfo[13]));
               device.setTransmitColls(Integer.parseInt(deviceInfo[14]));
               device.setTransmitCarrier(Integer.parseInt(deviceInfo[15]));
               device.setTransmitCompressed(Integer.parseInt(deviceInfo[16]));
            } else {
               // Splits the first token at the colon, so "eth0:1234" gives the name "eth0" and
               // received bytes 1234. A token without a colon makes substring throw, which the
               // catch below handles.
               device = new NetworkDeviceStatistic(deviceInfo[0].substring(0, deviceInfo[0].indexOf(":")));

               // concatenate received data
               device.setReceivedBytes(Long.parseLong(deviceInfo[0].substring(deviceInfo[0].indexOf(":") + 1,
                     deviceInfo[0].length())));
               device.setReceivedPackets(Integer.parseInt(deviceInfo[1]));
               device.setReceivedErrors(Integer.parseInt(deviceInfo[2]));
               device.setReceivedDrop(Integer.parseInt(deviceInfo[3]));
               device.setReceivedFifo(Integer.parseInt(deviceInfo[4]));
               device.setReceivedFrames(Integer.parseInt(deviceInfo[5]));
               device.setReceivedCompressed(Integer.parseInt(deviceInfo[6]));
               device.setReceivedMulticast(Integer.parseInt(deviceInfo[7]));

               // concatenate transmitted data
               device.setTransmitBytes(Long.parseLong(deviceInfo[8]));
               device.setTransmitPackets(Integer.parseInt(deviceInfo[9]));
               device.setTransmitErrors(Integer.parseInt(deviceInfo[10]));
               device.setTransmitDrop(Integer.parseInt(deviceInfo[11]));
               device.setTransmitFifo(Integer.parseInt(deviceInfo[12]));
               device.setTransmitColls(Integer.parseInt(deviceInfo[13]));
               device.setTransmitCarrier(Integer.parseInt(deviceInfo[14]));
               device.setTransmitCompressed(Integer.parseInt(deviceInfo[15]));
            }
            // A later line with the same device name replaces the earlier entry.
            deviceList.put(device.getDeviceName(), device);
            lineIndex++;
         } // for
      } catch (RuntimeException ex) {
         // On any parse error the loop stops, the failing line and device are logged, and the
         // devices parsed so far are returned instead of an exception.
         final String line = lines == null ? "----" : (String) lines.get(lineIndex);
         final String deviceName = device == null ? "----" : device.getDeviceName();
         log.error(new StringBuffer().append("parseDeviceStatistics() runs for ").append(deviceName)
               .append(" line:'").append(line).append("' into").toString(), ex);
      } // try-catch

      return deviceList;
   } // parseDeviceStatistics

   /**
    * Parsing /proc/net/wireless for data of interfaces
    * 
    * @return wireless interface datas
    * @throws IOException
    * @throws TimeoutException 
    */
   private Map parseWirelessInterfaceData() throws IOException, TimeoutException {
      final Map wirelessDatas = new HashMap();

      // The local class fills the enclosing wirelessDatas map in place, and the method returns
      // that map once runCritical completes.
      class WifiOperation implements CriticalIOCall {

         /*
          * (non-Javadoc)
          * 
          * @see de.seldelia.util.io.critical.CriticalIOCall#runCritical( )
          */
         public void runCritical() throws Exception {
            // blocks until timeout while the blackboard entry is set
            if (BlackboardUtil.getBlackboard() != null) {
               // Any non-null value under this key, spelled as written, makes the call wait on its
               // own monitor. Nothing in this class notifies that monitor, so only the timeout
               // wrapper ends the wait.
               final Object obj = BlackboardUtil.getBlackboard().get("NetUtil.wirelss.block");
               
               if (obj != null) {
                  synchronized (this) {
                     this.wait();
                  }
               }
            }
            List lines = KernelUtil.readKernelLines(inputStreamFactory, "/proc/net/wireless");
            // loop over wireless devices
            for (int i = 2; i < lines.size(); i++) {
               final String[] datas = StringUtils.split((String) lines.get(i));
               // The colon after the interface name is turned into a space and trimmed away, so
               // "wlan0:" becomes "wlan0".
               WirelessInterfaceData wirelessData = new WirelessInterfaceData(datas[0].replace(':', ' ').trim());
   
               wirelessData.setStatus(datas[1]);
               // The level and noise tokens carry one trailing character, which is cut off before
               // parsing, so "-60." gives -60. The kernel's own link column, datas[2], is not
               // read; updateLinkQuality computes the value instead.
               wirelessData.setLevelQuality(Integer.parseInt(datas[3].substring(0, datas[3].length() - 1)));
               wirelessData.setNoiseQuality(Integer.parseInt(datas[4].substring(0, datas[4].length() - 1)));
               wirelessData.setNwidDiscardedPackets(Integer.parseInt(datas[5]));
               wirelessData.setCryptDiscardedPackets(Integer.parseInt(datas[6]));
               wirelessData.setFragDiscardedPackets(Integer.parseInt(datas[7]));
               wirelessData.setRetryDiscardedPackets(Integer.parseInt(datas[8]));
               wirelessData.setMiscDiscardedPackets(Integer.parseInt(datas[9]));
               wirelessData.setMissedBeacon(Integer.parseInt(datas[10]));
               updateLinkQuality(wirelessData);
   
               wirelessDatas.put(wirelessData.getDeviceName(), wirelessData);
            } // for
         } // runCritical
      }; // WifiOperation

      final WifiOperation wifiOperation = new WifiOperation();
      
      try {
         // The read is limited to 5000 ms; TimeoutException is passed on unchanged.
         IOTimeoutWrapper.runCritical(wifiOperation, 5000);
      } catch (TimeoutException ex) {
         throw ex;
      } catch (Throwable ex) {
         // IOExceptions are rethrown as they are, and any other Throwable, including runtime parse
         // errors, is wrapped in an IOException, so a partly filled map is never returned.
         if (ex instanceof IOException) {
            throw (IOException) ex;
         }
         throw new IOException(ex);
      } // try-catch

      return wirelessDatas;
   } // parseWirelessInterfaceData

   /**
    * Update link quality for this device from the signal to noise ratio
    * 
    * @param interfaceData
    */
   protected void updateLinkQuality(final WirelessInterfaceData interfaceData) {
      float slope = 2.2f;
      float offset = 10;
      // The signal-to-noise ratio is the absolute distance between noise and level. For example,
      // level -60 and noise -90 give snr 30, then 2.2 * 30 + 10 = 76, plus 0.5 is 76.5, and the
      // cast stores 76.
      final int snr = Math.abs(interfaceData.getNoiseQuality() - interfaceData.getLevelQuality());
      float linkQuality = slope * snr + offset;

      // Adding 0.5 before the truncating int cast rounds non-negative values to the nearest
      // integer.
      linkQuality += 0.5f;

      // Clamps the result to 0..100. For example, snr 45 gives 2.2 * 45 + 10.5 = 109.5, which is
      // stored as 100.
      if (linkQuality < 0) {
         linkQuality = 0.0f;
      } else if (linkQuality > 100) {
         linkQuality = 100;
      }

      interfaceData.setLinkQuality((int) linkQuality);
   } // updateLinkQuality
}
