package de.seldelia.infoman.io.linux.kernel;

import de.seldelia.util.blackboard.impl.BlackboardUtil;
import de.seldelia.util.io.critical.CriticalIOCall;
import de.seldelia.util.io.critical.IOTimeoutWrapper;
import de.seldelia.util.io.critical.TimeoutException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Parsing data from the /proc/net/dev and /proc/net/wireless.
 * <p>
 * 
 */
public class NetUtil {
	private static final Log log = LogFactory.getLog(NetUtil.class);
	private KernelStreamFactory inputStreamFactory;

	/**
	 * Default constructor.
	 */
	public NetUtil() {
		this(DefaultKernelStreamFactory.getInstance());
	}

	/**
	 * Constructor.
	 * 
	 * @param inputStreamFactory
	 *            the factory for getting data from proc
	 */
	public NetUtil(KernelStreamFactory inputStreamFactory) {
		this.inputStreamFactory = inputStreamFactory;
	}

	/**
	 * Getter for network statistic for device.
	 * 
	 * @param device
	 *            device name
	 * @return the network statistic for device
	 * @throws IOException
	 *             if error is occurred while reading from /proc/net/dev
	 */
	public NetworkDeviceStatistic getDeviceStatistic(String device)
			throws IOException {
		Map deviceList = parseDeviceStatistics();
		return (NetworkDeviceStatistic) deviceList.get(device);
	}

	/**
	 * Getter for Map of NetworkDeviceStatistics.
	 * 
	 * @return the Map of NetworkDeviceStatistics
	 * @throws IOException
	 *             if error is occurred while reading from /proc/net/dev
	 */
	public Map getDeviceStatistics() throws IOException {
		return parseDeviceStatistics();
	}

	/**
	 * Getter for WirelessInterfaceData for device.
	 * 
	 * @param device
	 *            device name
	 * @return WirelessInterfaceData
	 * @throws IOException
	 *             if error is occurred while reading from /proc/net/wireless
	 */
	public WirelessInterfaceData getWirelessInterfaceData(String device)
			throws IOException, TimeoutException {
		Map wirelessDatas = parseWirelessInterfaceData();
		return (WirelessInterfaceData) wirelessDatas.get(device);
	}

	/**
	 * Getter for Map of WirelessInferfaceDatas.
	 * 
	 * @return the Map of WirelessInterfaceDatas
	 * @throws IOException
	 *             if error is occurred while reading from /proc/net/wireless
	 */
	public Map getWirelessInterfaceDatas() throws IOException,
			TimeoutException {
		return parseWirelessInterfaceData();
	}

	/**
	 * Parsing of /proc/net/dev.
	 * <p>
	 * Parse errors are logged; the devices parsed so far are returned.
	 * 
	 * @return Map of parsed network device statistics.
	 * @throws IOException
	 *             if error is occurred while reading from /proc/net/dev
	 */
	private Map parseDeviceStatistics() throws IOException {
		Map deviceList = new HashMap();

		List lines = IOUtils.readLines(inputStreamFactory
				.getKernelInputStream("/proc/net/dev")); // exception at read
		NetworkDeviceStatistic device = null;
		int j = 2; // index of the line being parsed, starts after the header lines
		try {
			for (int i = 2; i < lines.size(); i++) {
				j = i;
				String[] deviceInfo = StringUtils
						.split((String) lines.get(i));
				if (deviceInfo.length == 17) {
					device = new NetworkDeviceStatistic(deviceInfo[0].replace(
							':', ' ').trim());
					device.setReceivedBytes(Long.parseLong(deviceInfo[1]));
					device.setReceivedPackets(Integer.parseInt(deviceInfo[2]));
					device.setReceivedErrors(Integer.parseInt(deviceInfo[3]));
					device.setReceivedDrop(Integer.parseInt(deviceInfo[4]));
					device.setReceivedFifo(Integer.parseInt(deviceInfo[5]));
					device.setReceivedFrames(Integer.parseInt(deviceInfo[6]));
					device
							.setReceivedCompressed(Integer
									.parseInt(deviceInfo[7]));
					device
							.setReceivedMulticast(Integer
									.parseInt(deviceInfo[8]));
					device.setTransmitBytes(Long.parseLong(deviceInfo[9]));
					device.setTransmitPackets(Integer.parseInt(deviceInfo[10]));
					device.setTransmitErrors(Integer.parseInt(deviceInfo[11]));
					device.setTransmitDrop(Integer.parseInt(deviceInfo[12]));
					device.setTransmitFifo(Integer.parseInt(deviceInfo[13]));
					device.setTransmitColls(Integer.parseInt(deviceInfo[14]));
					device
							.setTransmitCarrier(Integer
									.parseInt(deviceInfo[15]));
					device.setTransmitCompressed(Integer
							.parseInt(deviceInfo[16]));
				} else {
					device = new NetworkDeviceStatistic(deviceInfo[0].substring(
							0, deviceInfo[0].indexOf(":")));
					device.setReceivedBytes(Long.parseLong(deviceInfo[0]
							.substring(deviceInfo[0].indexOf(":") + 1,
									deviceInfo[0].length())));
					device.setReceivedPackets(Integer.parseInt(deviceInfo[1]));
					device.setReceivedErrors(Integer.parseInt(deviceInfo[2]));
					device.setReceivedDrop(Integer.parseInt(deviceInfo[3]));
					device.setReceivedFifo(Integer.parseInt(deviceInfo[4]));
					device.setReceivedFrames(Integer.parseInt(deviceInfo[5]));
					device
							.setReceivedCompressed(Integer
									.parseInt(deviceInfo[6]));
					device
							.setReceivedMulticast(Integer
									.parseInt(deviceInfo[7]));
					device.setTransmitBytes(Long.parseLong(deviceInfo[8]));
					device.setTransmitPackets(Integer.parseInt(deviceInfo[9]));
					device.setTransmitErrors(Integer.parseInt(deviceInfo[10]));
					device.setTransmitDrop(Integer.parseInt(deviceInfo[11]));
					device.setTransmitFifo(Integer.parseInt(deviceInfo[12]));
					device.setTransmitColls(Integer.parseInt(deviceInfo[13]));
					device
							.setTransmitCarrier(Integer
									.parseInt(deviceInfo[14]));
					device.setTransmitCompressed(Integer
							.parseInt(deviceInfo[15]));
				}
				deviceList.put(device.getDeviceName(), device);
			}
		} catch (RuntimeException ex) {
			String line = lines == null ? "----" : (String) lines
					.get(j);
			log.error("parseDeviceStatistics() runs for " + device.getDeviceName()
					+ " line:'" + line + "' into", ex);
		}
		return deviceList;
	}

	/**
	 * Parsing of /proc/net/wireless.
	 * 
	 * @return Map of parsed entries
	 * @throws IOException
	 *             if error is occurred while reading /proc/net/wireless
	 */
	private Map parseWirelessInterfaceData() throws IOException,
			TimeoutException {
		// small workaround for using anonymous methods:
		final Map wirelessDatas = new HashMap();
		class WifiOperation implements CriticalIOCall {
			public void runCritical() throws Exception {
				// waits while the blackboard holds the block key
				if (BlackboardUtil.getBlackboard() != null) {
					Object obj = BlackboardUtil.getBlackboard().get(
							"NetUtil.wirelss.block");
					if (obj != null) {
						synchronized (this) {
							wait();
						}
					}
				}
				List lines = IOUtils.readLines(inputStreamFactory
						.getKernelInputStream("/proc/net/wireless")); // IOException
				// can
				// occur
				for (int i = 2 /* skip header */; i < lines.size(); i++) { // next
					// interface
					String[] datas = StringUtils
							.split((String) lines.get(i));
					WirelessInterfaceData wirelessData = new WirelessInterfaceData(
							datas[0].replace(':', ' ').trim());
					wirelessData.setStatus(datas[1]);
					wirelessData.setLinkQuality(Integer.parseInt(datas[2]
							.substring(0, datas[2].length() - 1))); // e.g.
					// '71.'
					wirelessData.setLevelQuality(Integer.parseInt(datas[3]
							.substring(0, datas[3].length() - 1)));
					wirelessData.setNoiseQuality(Integer.parseInt(datas[4]
							.substring(0, datas[4].length() - 1)));
					wirelessData.setNwidDiscardedPackets(Integer
							.parseInt(datas[5]));
					wirelessData.setCryptDiscardedPackets(Integer
							.parseInt(datas[6]));
					wirelessData.setFragDiscardedPackets(Integer
							.parseInt(datas[7]));
					wirelessData.setRetryDiscardedPackets(Integer
							.parseInt(datas[8]));
					wirelessData.setMiscDiscardedPackets(Integer
							.parseInt(datas[9]));
					wirelessData.setMissedBeacon(Integer.parseInt(datas[10]));
					wirelessDatas.put(wirelessData.getDeviceName(),
							wirelessData);
				}
			}
		}
		WifiOperation wifiOperation = new WifiOperation();
		try {
			IOTimeoutWrapper.runCritical(wifiOperation, 5000);
			return wirelessDatas;
		} catch (TimeoutException ex) {
			throw ex;
		} catch (Throwable ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			} else {
				throw new IOException(ex);
			}
		}
	}
}
