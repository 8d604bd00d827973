/*
 * Turns text notifications from the communication layer into blackboard values and message events
 * about the Wi-Fi link. init reads the reporting switches and aliases, loads an optional table
 * mapping access point MAC addresses to names, and looks up the GPS service.
 * communicationInformation matches each message by prefix: a disconnect stores the previous access
 * point address and the time, and the next access point address message ends that interval,
 * optionally reporting the roaming with both addresses, the duration and GPS records. When
 * communicateOnlyIfWlanIsAvailable is set, disconnect and connect switch the event queue's
 * communication flag.
 */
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
 * Diese Klasse wertet ausgesuchte Wifi-Meldungen aus.<br>
 * 
 */
public class WifiNotificationHandler implements InfomanCommunicationListener {

	private static final Log log = LogFactory.getLog(WifiNotificationHandler.class);

	/**
	 * Prefix of the message carrying the current access point MAC, and also the blackboard key
	 * under which that address is kept.
	 */
	private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";

	private static String WIFI_NETWORK_IN_RANGE = "wifiNetworkInRange";

	private static String WLAN_CONNECTED = "WLAN_CONNECTED";

	private GPSService gpsService;

	private Properties accesspointLookup;

	/**
	 * Access point address removed from the blackboard at the last disconnect, reported as the old
	 * side of a roaming.
	 */
	private String oldBSSID;

	private String wifiConnectedAlias;

	private String wifiNetWorkInRangeAlias;

	private boolean communicateOnlyIfWlanIsAvailable;

	private boolean reportForcedReassociates = false;

	private boolean reportLocationService = false;

	private boolean reportRoaming;

	/**
	 * Roaming reports are skipped while the event queue holds fewer events than this.
	 */
	private int minimumEventInQueueDuringRoamingReport;

	/**
	 * Time of the last DISCONNECTED message in milliseconds; the next AP_MAC_ADDR message measures
	 * roaming duration from it.
	 */
	private long beginRoamingTime;

	public void beforeDisconnect() {
		// Methode nicht verwendet.
	}

	public void communicationError(Throwable error) {
		// Methode nicht verwendet.
	}

	public void communicationInformation(String msg) {
		if (log.isTraceEnabled()) {
			log.trace("communicationInformation() '" + msg + "'");
		}
		if (msg.startsWith(WIFI_NETWORK_IN_RANGE)) {
			// The value follows the prefix and one separator character, so
			// "wifiNetworkInRange=true" gives "true"; Boolean.valueOf turns anything but a
			// case-insensitive "true" into false.
			String wifiNetworkInRange = msg.substring(WIFI_NETWORK_IN_RANGE.length() + 1);
			Main.blackboard.put(this.wifiNetWorkInRangeAlias, Boolean.valueOf(wifiNetworkInRange));
		}
		if (msg.startsWith(WLAN_CONNECTED)) {
			Main.blackboard.put(this.wifiConnectedAlias, new Boolean(true));
		}
		// When forced reassociations are not reported, a REASSOCIATE message falls through to the
		// branches below and matches none of them.
		if (this.reportForcedReassociates && msg.startsWith("REASSOCIATE")) {
			Properties event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(
							5,
							new String[] { "wifi", "forced", msg });
			Main.eventQueue.add(event);
		} else if (msg.startsWith("DISCONNECTED")) {
			// Removing the address leaves the blackboard without an access point and keeps the old
			// one for the roaming report; if none was stored, oldBSSID becomes null.
			this.oldBSSID = (String) Main.blackboard.remove(AP_MAC_ADDRESS);
			this.beginRoamingTime = System.currentTimeMillis();
			Main.blackboard.put(this.wifiConnectedAlias, new Boolean(false));
			// Communication is marked unavailable and the queue switched to persistence mode;
			// connected later re-enables communication but does not change the mode.
			if (this.communicateOnlyIfWlanIsAvailable) {
				Main.eventQueue.setCommunicationAvailable(false);
				Main.eventQueue.setPersistenceMode();
			}
		} else if (msg.startsWith(AP_MAC_ADDRESS)) {
			// Without any earlier disconnect beginRoamingTime is 0, so the duration equals the
			// current epoch time in milliseconds.
			long duration = System.currentTimeMillis() - this.beginRoamingTime;
			// Strips the prefix and its separator, so "AP_MAC_ADDR=<mac>" leaves "<mac>".
			msg = msg.substring(AP_MAC_ADDRESS.length() + 1);
			Main.blackboard.put(AP_MAC_ADDRESS, msg); // set AP MAC address on blackboard
			if (this.reportRoaming) {
				reportRoaming(this.oldBSSID, msg, duration);
			}
			if (this.reportLocationService) {
				// With the location service enabled, the access point address is sent as an RFID
				// tag event.
				Properties event = WwtEventBuilder.getSharedInstance().createRFIDTagEvent(msg);
				Main.eventQueue.add(event);
			}
		}
	}

	public void connected(InetAddress address) {
		log.trace("connected()");
		if (this.communicateOnlyIfWlanIsAvailable) {
			Main.eventQueue.setCommunicationAvailable(true);
		}
		Main.blackboard.put(this.wifiConnectedAlias, new Boolean(true));
	}

	public void connectionError(IOException error) {
		// Methode nicht verwendet.
	}

	public void disconnected() {
		// Methode nicht verwendet.
	}

	/**
	 * Settings without a default reach ConfigParserUtil as null when absent. If the GPS service
	 * cannot be fetched, the failure is only logged and gpsService stays null; reportRoaming
	 * catches the resulting exception and reports without positions.
	 */
	public void init(Properties properties) throws Exception {
		this.reportForcedReassociates = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.report.forcedReassociates"));
		this.reportLocationService = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.report.locationService"));
		this.reportRoaming = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.report.roaming"));
		this.minimumEventInQueueDuringRoamingReport = ConfigParserUtil.parseInteger(properties.getProperty("wlan.report.roaming.minimumEventsInQueue"));
		// The lookup table is null when no resource is configured or loading fails, and
		// addCleartextAccessPointName then returns addresses unchanged.
		this.accesspointLookup = loadAccessPointLookupTable(properties.getProperty("wlan.report.accesspointLookupTable"));
		// Aliases are trimmed because they are used directly as blackboard keys.
		this.wifiNetWorkInRangeAlias = StringUtils.trim(properties.getProperty("wlan.report.wifiNetworkInRangeAlias", "wifiNetworkInRange"));
		this.wifiConnectedAlias = StringUtils.trim(properties.getProperty("wlan.report.wifiConnectedAlias", "wifiConnected"));
		this.communicateOnlyIfWlanIsAvailable = ConfigParserUtil.parseBoolean(properties.getProperty("wlan.communicateOnlyIfWlanIsAvailable"));
		try {
			this.gpsService = (GPSService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
		} catch (Exception ex) {
			log.error("init() cannot get GPSService", ex);
		}
	}

	public void successfulTransmission() {
		// Methode nicht verwendet.
	}

	/**
	 * Ergaenze einen Accesspointnamen, wenn ein Mapping in der
	 * Konfigurationsdatei vorhanden ist.
	 * 
	 * @param bssid MacAdresse des Accesspoint
	 * @return bei verfuegbarem Accesspointname diesen, ansonsten die uebergebene MacAdresse.
	 */
	protected String addCleartextAccessPointName(String bssid) {
		if (this.accesspointLookup == null || bssid == null) {
			return bssid;
		} else {
			// Keys are upper-cased at load, so upper-casing here makes the lookup
			// case-insensitive; a known address returns "<mac> (Hall)" when the table maps it to
			// Hall.
			String name = this.accesspointLookup.getProperty(bssid.toUpperCase());
			if (name == null) {
				return bssid;
			} else {
				StringBuffer buffer = new StringBuffer(bssid);
				buffer.append(" (");
				buffer.append(name);
				buffer.append(")");
				return buffer.toString();
			}
		}
	}

	/**
	 * Lade die AccessPoint-Lookuptabelle.
	 * 
	 * @param ressource Ressourcename der Propertydatei, null wenn keine Tabelle vorhanden.
	 * @return geladene Properties oder null
	 */
	protected Properties loadAccessPointLookupTable(String ressource) {
		if (ressource == null) {
			return null;
		}
		Properties lookup = new Properties();
		try {
			// The resource name is resolved by Class.getResourceAsStream, relative to this class's
			// package unless it starts with a slash.
			InputStream in = WifiNotificationHandler.class.getResourceAsStream(ressource);
			if (in == null) {
				throw new IOException("resource not found '" + ressource + "'");
			}
			List lines = IOUtils.readLines(in);
			Iterator it = lines.iterator();
			while (it.hasNext()) {
				String line = (String)it.next();
				line = line.trim();
				// Lines starting with # are skipped, as are lines without "=" or with nothing
				// before it, such as "=x"; a later duplicate key overwrites an earlier one.
				if (!line.startsWith("#")) {
					int index = line.indexOf("=");
					if (index > 0) {
						String key = line.substring(0, index).trim().toUpperCase();
						String value = line.substring(index + 1).trim();
						lookup.put(key, value);
					}
				}
			}
			return lookup;
		} catch (Exception ex) {
			log.error("loadAccessPointLookupTable() runs during load access point lookup table into", ex);
			String[] debugInfoMsg = new String[] { "loadAccessPointLookupTable", ex.getClass().getName(), ex.getMessage() };
			Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
			Main.eventQueue.add(eventScm);
		}
		return null;
	}

	protected void reportRoaming(String oldBSSID, String newBSSID, long duration) {

		// The queue size is read once and used both for the threshold check and in the report; a
		// threshold of 0 or less reports every roaming.
		int eventSize = Main.eventQueue.size();
		if (eventSize < this.minimumEventInQueueDuringRoamingReport) {
			return;
		}
		String rmc;
		String gga;
		oldBSSID = addCleartextAccessPointName(oldBSSID);
		newBSSID = addCleartextAccessPointName(newBSSID);
		rmc = null;
		gga = null;
		// A GPS failure leaves rmc and gga null and the report is still sent.
		try {
			rmc = gpsService.getGPSReceiver().getRecord("RMC").getRecord();
			gga = gpsService.getGPSReceiver().getRecord("GGA").getRecord();
		} catch (Exception ex) {
			log.error("reportRoaming() runs during geht position into", ex);
		}
		// Fields are old access point, new access point, duration in milliseconds, queue size,
		// then the RMC and GGA records.
		String[] debugInfoMsg = new String[] { oldBSSID, newBSSID, "duration:" + duration, "eventQSize:" + eventSize, rmc, gga };
		Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
		Main.eventQueue.add(eventScm);
	}

}
