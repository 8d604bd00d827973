package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The WLANConnectionListener is called bz the WlanComService as a Listener.
 * The WlanComService is used to communicate over WLAN between Infoman and Backend.
 * This Listener will be called if an access point is found or when the WLAN
 * connection drops, and a roaming is needed to find another AP (=roaming)
 */
public class WifiNotificationHandler implements InfomanCommunicationListener {
	private static final Log log = LogFactory.getLog(WifiNotificationHandler.class);

	private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";
	private static String WIFI_NETWORK_IN_RANGE = "wifiNetworkInRange";
	private static String WLAN_CONNECTED = "WLAN_CONNECTED";
	private GPSService gpsService;

	/** Properties to convert bssid addresses to a text name */
	private Properties accesspointLookup;
	private String oldBSSID;
	private String wifiConnectedAlias;
	private String wifiNetWorkInRangeAlias;

	/** If true, the event queue only communicates while the WLAN is connected. */
	private boolean communicateOnlyIfWlanIsAvailable;

	/* Enable the report of force associations */
	private boolean reportForcedReassociates = false;

	/** If true, each new access point address is reported as a location event. */
	private boolean reportLocationService = false;

	/** If true, reports the previous "BSSID" (access point name), the new BSSID, GPS position and
	 * the duration of service interrupt (roaming). */
	private boolean reportRoaming;

	/** This parameter can filter the roaming reports in case of only a small amount of buffered scanman
	 * events. This parameter specifies the number of scanman events in the event queue that will trigger
	 * the roaming report.
	 */
	private int minimumEventInQueueDuringRoamingReport;
	private long beginRoamingTime;

	public WifiNotificationHandler(){
	}

	public void beforeDisconnect(String channelName) {
	}

	public void communicationError(Throwable t) {
	}

	/** The WLAN service provides some infoman specific communication informations.
	 * This implementation updates the blackboard with the WLAN state, switches the
	 * event queue mode and reports reassociations, roaming and locations if configured.
	 *  */
	public void communicationInformation(String channelName, String msg) {
		if (log.isTraceEnabled()) {
			log.trace("communicationInformation() '" + msg + "'");
		}

		if (msg.startsWith(WIFI_NETWORK_IN_RANGE)) {
			String wifiNetworkInRange = msg.substring(WIFI_NETWORK_IN_RANGE.length() + 1);
			Main.blackboard.put(wifiNetWorkInRangeAlias, Boolean.valueOf(wifiNetworkInRange));
		}
		
		if (msg.startsWith(WLAN_CONNECTED)) {
			Main.blackboard.put(wifiConnectedAlias, Boolean.TRUE);
		}

		if (reportForcedReassociates && msg.startsWith("REASSOCIATE")) {

			Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
					5, new String [] { "wifi", "forced", msg });
			Main.eventQueue.add(event);
			
		} else if (msg.startsWith("DISCONNECTED")) {
			oldBSSID = (String)Main.blackboard.remove(AP_MAC_ADDRESS);
			beginRoamingTime = System.currentTimeMillis();
			Main.blackboard.put(wifiConnectedAlias, Boolean.FALSE);
			if (communicateOnlyIfWlanIsAvailable) {
				Main.eventQueue.setCommunicationAvailable(false);
				Main.eventQueue.setPersistenceMode();
			}
		} else if (msg.startsWith(AP_MAC_ADDRESS)) {
			long duration = System.currentTimeMillis() - beginRoamingTime;
			msg = msg.substring(AP_MAC_ADDRESS.length() + 1);
			Main.blackboard.put(AP_MAC_ADDRESS, msg);
			if (reportRoaming) {
				reportRoaming(oldBSSID, msg, duration);
			}

			if (reportLocationService) {
				Properties event = WwtEventBuilder.getSharedInstance().createRFIDTagEvent(msg);
				Main.eventQueue.add(event);
			}
		}

	}

	/**
	 * WLAN Communication Listener callback. This method is called whenever the
	 * service is successfully connected to the backend.
	 */
	public void connected(String channelName, InetAddress address) {
		log.trace("connected()");
		if (communicateOnlyIfWlanIsAvailable) {
			Main.eventQueue.setCommunicationAvailable(true);
		}
		Main.blackboard.put(wifiConnectedAlias, Boolean.TRUE);
	}

	/** Wlan call back error method */
	public void connectionError(String channelName, IOException ex) {
	}

	/** Wlan call back disconnect method */
	public void disconnected(String channelName) {
	}

	/**
	 * Reads the WLAN reporting configuration and looks up the GPS service.
	 */
	public void init(final Properties properties) throws Exception {
		reportForcedReassociates = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.report.forcedReassociates"));
		reportLocationService = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.report.locationService"));
		reportRoaming = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.report.roaming"));
		minimumEventInQueueDuringRoamingReport = ConfigParserUtil.parseInteger(
				properties.getProperty("wlan.report.roaming.minimumEventsInQueue"));
		accesspointLookup = loadAccessPointLookupTable(properties.getProperty("wlan.report.accesspointLookupTable"));
		wifiNetWorkInRangeAlias = StringUtils.trim(properties.getProperty("wlan.report.wifiNetworkInRangeAlias", WIFI_NETWORK_IN_RANGE));
		wifiConnectedAlias = StringUtils.trim(properties.getProperty("wlan.report.wifiConnectedAlias", "wifiConnected"));
		communicateOnlyIfWlanIsAvailable = ConfigParserUtil.parseBoolean(properties
				.getProperty("wlan.communicateOnlyIfWlanIsAvailable"));
		try {
			gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
		} catch (Exception e) {
			log.error("init() cannot get GPSService", e);
		}
	}

	public void successfulTransmission(int size) {
	}

	/**
	 * Access points are identified by their bssid address. This address is
	 * simple converted into a more cleartext access point names. If this these
	 * informations are not available, the method returns the original bssid
	 * inputbuffer.
	 */
	protected String addCleartextAccessPointName(String bssid) {
		if ((accesspointLookup == null) || (bssid == null)) {
			return bssid;
		}

		String name = accesspointLookup.getProperty(bssid.toUpperCase());
		if (name == null) {
			return bssid;
		}

		StringBuffer buffer = new StringBuffer(bssid);
		buffer.append(" (");
		buffer.append(name);
		buffer.append(")");

		return buffer.toString();
	}

	/**
	 * Loads an access point lookup table from one of the resource objects. The
	 * file must be key-value pairs separated with '='. '#' indicates a comment.
	 */
	protected Properties loadAccessPointLookupTable(final String ressource) {
		if (ressource == null) {
			return null;
		}

		final Properties lookup = new Properties();
		try {
			final InputStream in = WifiNotificationHandler.class.getResourceAsStream(ressource);
			if (in == null) {
				throw new IOException("resource not found '" + ressource + "'");
			}

			List lines = null;
			try {
				lines = IOUtils.readLines(in);
			} finally {
				IOUtils.closeQuietly(in);
			}

			for (final Iterator it = lines.iterator(); it.hasNext();) {
				String line = ((String) it.next());
				line = line.trim();
				if (line.startsWith("#")) {
					// ignore comments
					continue;
				}

				final int index = line.indexOf("=");
				if (index > 0) {
					final String key = line.substring(0, index).trim().toUpperCase();
					final String value = line.substring(index + 1).trim();
					lookup.put(key, value);
				}
			}
			return lookup;
		} catch (Exception ex) {
			log.error("loadAccessPointLookupTable() runs during load access point lookup table into", ex);
			final String[] debugInfoMsg = { "loadAccessPointLookupTable", ex.getClass().getName(),  ex.getMessage() };
			final Properties eventScm = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(5, debugInfoMsg);
			Main.eventQueue.add(eventScm);
			return null;
		}
	}

	/**
	 * Generates a Scanman event to report the oldBSSID, the new BSSID and the
	 * roaming duration.
	 */
	protected void reportRoaming(final String oldBSSID, final String newBSSID,
			final long duration) {
		final int eventSize = Main.eventQueue.size();
		if (eventSize < minimumEventInQueueDuringRoamingReport) {
			return;
		}

		String oldBSSIDMsg = addCleartextAccessPointName(oldBSSID);
		String newBSSIDMsg = addCleartextAccessPointName(newBSSID);
		String rmc = null;
		String gga = null;
		try {
			rmc = gpsService.getGPSReceiver().getRecord("RMC").getRecord();
			gga = gpsService.getGPSReceiver().getRecord("GGA").getRecord();
		} catch (Exception ex) {
			log.error("reportRoaming() runs during geht position into", ex);
		}
		final String[] debugInfoMsg = new String[] { oldBSSIDMsg, newBSSIDMsg, "duration:" + duration,
				"eventQSize:" + eventSize, rmc, gga };
		final Properties eventScm = WwtEventBuilder.getSharedInstance()
			.createScanmanMsgEvent(5, debugInfoMsg);
		Main.eventQueue.add(eventScm);
	}
}
