/*
 * Reacts to text status lines from the wifi link by their prefix, keeping shared blackboard
 * entries current and queuing message events. init must run before any callback, because it sets
 * the blackboard aliases, the report flags, the access point lookup table and the GPS service that
 * communicationInformation and connected rely on. State is carried between calls: a DISCONNECTED
 * line stores the previous access point MAC and a start time. The next AP_MAC_ADDR line reads them
 * to compute the roaming duration and, if enabled, report the switch together with GPS position
 * sentences.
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
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WifiNotificationHandler implements InfomanCommunicationListener {

  private static final Log log = LogFactory.getLog(WifiNotificationHandler.wifiNotificationHandlerClass == null ? (WifiNotificationHandler.wifiNotificationHandlerClass = loadClass("de.seldelia.infoman.impl.io.WifiNotificationHandler")) : WifiNotificationHandler.wifiNotificationHandlerClass);


  /**
   * Serves both as the prefix of incoming lines and as the blackboard key that holds the current
   * access point MAC.
   */
  private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";
  /**
   * Shows if at least one wifi network of the known wifi networks is in range.
   *
   * <br /><i>wifiNetworkInRange:true|false</i>
   */
  private static String WIFI_NETWORK_IN_RANGE = "wifiNetworkInRange";

  private static String WLAN_CONNECTED = "WLAN_CONNECTED";
  private static String WIFI_DRIVER_BLOCK_PREFIX = "WIFI_DRIVER_BLOCK";

  private static final String WIFI_LINK_QUALITY_BLK_ITEM = "wifi.linkQuality";

  private static final String WIFI_CHANNEL_USED_BLACKBOARD_KEY = "WifiChannelUsed";

  /**
   * Null until the first in-range line, so the first value received is always stored.
   */
  private Boolean wifiNetworkInRangeStatus;


  private GPSService gpsService;

  private Properties accesspointLookup;

  /**
   * Set on DISCONNECTED and consumed by the next AP_MAC_ADDR line.
   */
  private String oldBSSID;

  private String wifiConnectedAlias;
  private String wifiNetWorkInRangeAlias;
  private boolean communicateOnlyIfWlanIsAvailable;
  private boolean reportCommunicationChannelSwitches;
  private boolean reportDriverBlocking;
  private boolean reportForcedReassociates = false;
  private boolean reportLocationService = false;
  private boolean reportRoaming;
  /**
   * reportRoaming stays silent while the event queue holds fewer events than this.
   */
  private int minimumEventInQueueDuringRoamingReport;

  /**
   * Zero until the first DISCONNECTED, so an AP_MAC_ADDR arriving earlier yields a duration equal
   * to the current epoch milliseconds.
   */
  private long beginRoamingTime;

  public void beforeDisconnect(String channel) {

  }

  public void communicationError(Throwable th) {

  }


  /**
   * data must not be null, since startsWith is called on it directly. The first four prefix checks
   * are independent, while the final if/else chain handles at most one branch.
   */
  public void communicationInformation(String channel, String data) {
    if (log.isTraceEnabled()) {
      log.trace("communicationInformation() '" + data + "'");
    }

    if (data.startsWith("linkQuality")) {
      // Skips the prefix plus one separator character, for example "linkQuality 42" gives "42". At
      // least one character must follow the prefix.
      String linkQualityStr = StringUtils.trimToNull(data.substring("linkQuality".length() + 1));
      int linkQuality = 0;

      if (linkQualityStr != null) {
        try {
          // An unparseable value leaves linkQuality at 0, and that 0 is stored. A blank value
          // stores nothing.
          linkQuality = Integer.parseInt(linkQualityStr);
        } catch (NumberFormatException ex) {
          log.error("communicationInformation() linkQuality not a number", ex);
        }

        Main.blackboard.put(WIFI_LINK_QUALITY_BLK_ITEM, new Integer(linkQuality));
      }
    }

    if (data.startsWith(WIFI_CHANNEL_USED_BLACKBOARD_KEY)) {
      String line = data.substring(WIFI_CHANNEL_USED_BLACKBOARD_KEY.length() + 1);
      // For example "WifiChannelUsed true:57" gives line "true:57", with the tokens "true" and
      // "57".
      StringTokenizer st = new StringTokenizer(line, ":");

      boolean wifiChannelUsed = false;
      String linkQualityStr = "";
      if (st.hasMoreTokens()) {
        wifiChannelUsed = ConfigParserUtil.parseBoolean(StringUtils.trimToEmpty(st.nextToken()));
        Main.blackboard.put(WIFI_CHANNEL_USED_BLACKBOARD_KEY, wifiChannelUsed ? Boolean.TRUE : Boolean.FALSE);
        Main.eventSender.notifyAboutChangedRouting();
      }

      if (st.hasMoreElements()) {
        linkQualityStr = StringUtils.trimToEmpty(st.nextToken());
      }

      // The event holds the channel flag as "true" or "false" plus the link quality text, which is
      // empty when no second token was present.
      if (reportCommunicationChannelSwitches) {
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
                new String[] {WIFI_CHANNEL_USED_BLACKBOARD_KEY, (wifiChannelUsed ? Boolean.TRUE : Boolean.FALSE).toString(), linkQualityStr});
        Main.eventQueue.add(event);
      }

    }

    if (data.startsWith(WIFI_NETWORK_IN_RANGE)){
      String wifiNetworkInRange = data.substring(WIFI_NETWORK_IN_RANGE.length() +1);
      // Boolean.valueOf is true only for "true", ignoring case, so any other text counts as false.
      // The blackboard is written only when the value changes.
      Boolean newValue = Boolean.valueOf(wifiNetworkInRange);
      if (!newValue.equals(wifiNetworkInRangeStatus)){
        wifiNetworkInRangeStatus = newValue;
        Main.blackboard.put(wifiNetWorkInRangeAlias, newValue);
      }
    }

		if (data.startsWith(WLAN_CONNECTED)){
			Main.blackboard.put(wifiConnectedAlias, Boolean.TRUE);
		}


    // If forced reassociate reporting is off, a REASSOCIATE line falls through to the later
    // branches, and none of their prefixes match it.
    if (reportForcedReassociates
            && data.startsWith("REASSOCIATE")) {
      Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
              new String[]{"wifi", "forced", data});
      Main.eventQueue.add(event);
    } else if (data.startsWith("DISCONNECTED")) {
      // Removing the MAC leaves no access point on the blackboard while disconnected, and keeps
      // the old one for the roaming report.
      oldBSSID = (String) Main.blackboard.remove(AP_MAC_ADDRESS);
      beginRoamingTime = System.currentTimeMillis();

      Main.blackboard.put(wifiConnectedAlias, Boolean.FALSE);

      // When configured, the queue is marked unavailable and switched to persistence mode.
      // connected() later sets availability back to true.
      if (communicateOnlyIfWlanIsAvailable){
        Main.eventQueue.setCommunicationAvailable(false);
        Main.eventQueue.setPersistenceMode();
      }

      Main.blackboard.put(WIFI_LINK_QUALITY_BLK_ITEM, new Integer(0));

    } else if (data.startsWith(AP_MAC_ADDRESS)) {
      // Milliseconds since the last DISCONNECTED, for example a disconnect at 1000 and this line
      // at 1450 give 450.
      long duration = System.currentTimeMillis() - beginRoamingTime;
      // Strips the prefix and its one separator character, leaving only the MAC.
      data = data.substring(AP_MAC_ADDRESS.length() + 1);

      Main.blackboard.put(AP_MAC_ADDRESS, data);

      if (reportRoaming) {
        reportRoaming(oldBSSID, data, duration);
      }

      if (reportLocationService) {
        // The new MAC is queued as a tag event for location tracking.
        Properties event = WwtEventBuilder.getSharedInstance().createRFIDTagEvent(data);
        Main.eventQueue.add(event);
      }
    } else if (data.startsWith(WIFI_DRIVER_BLOCK_PREFIX)
            && reportDriverBlocking) {
      Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{data});
      Main.eventQueue.add(event);
    }
  }

  /**
   * Sets the same connected flag as a WLAN_CONNECTED line, and restores queue availability when
   * WLAN gating is on.
   */
  public void connected(String channel, InetAddress inetAddrs) {
    log.trace("connected()");
    if (communicateOnlyIfWlanIsAvailable){
      Main.eventQueue.setCommunicationAvailable(true);
    }

    Main.blackboard.put(wifiConnectedAlias, Boolean.TRUE);
  }

  public void connectionError(String channel, IOException ex) {

  }

  public void disconnected(String channel) {

  }

  /**
   * The two aliases fall back to defaults when unset. If the GPS service cannot be obtained, the
   * error is logged and gpsService stays null. reportRoaming then catches the resulting exception
   * and sends null position entries.
   */
  public void init(Properties props) throws Exception {
    reportForcedReassociates = ConfigParserUtil.parseBoolean(props.getProperty("wlan.report.forcedReassociates"));
    reportLocationService = ConfigParserUtil.parseBoolean(props.getProperty("wlan.report.locationService"));
    reportRoaming = ConfigParserUtil.parseBoolean(props.getProperty("wlan.report.roaming"));
    minimumEventInQueueDuringRoamingReport = ConfigParserUtil.parseInteger(props.getProperty("wlan.report.roaming.minimumEventsInQueue"));
    accesspointLookup = loadAccessPointLookupTable(props.getProperty("wlan.report.accesspointLookupTable"));

    wifiNetWorkInRangeAlias = StringUtils.trim(props.getProperty("wlan.report.wifiNetworkInRangeAlias", WIFI_NETWORK_IN_RANGE));
    wifiConnectedAlias = StringUtils.trim(props.getProperty("wlan.report.wifiConnectedAlias", "wifiConnected"));

    communicateOnlyIfWlanIsAvailable = ConfigParserUtil.parseBoolean(props.getProperty("wlan.communicateOnlyIfWlanIsAvailable"));

    reportDriverBlocking = ConfigParserUtil.parseBoolean(props.getProperty("wlan.report.driverBlocking"));

    reportCommunicationChannelSwitches = ConfigParserUtil.parseBoolean(props.getProperty("wlan.report.channelSwitch"));

    try {
      gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
    } catch (Exception ex) {
      log.error("init() cannot get GPSService", ex);
    }

  }

  /**
   * @return the reportCommunicationChannelSwitches
   */
  public boolean isReportCommunicationChannelSwitches() {
    return reportCommunicationChannelSwitches;
  }

  /**
   * @param reportCommunicationChannelSwitches the reportCommunicationChannelSwitches to set
   */
  public void setReportCommunicationChannelSwitches(boolean reportCommunicationChannelSwitches) {
    this.reportCommunicationChannelSwitches = reportCommunicationChannelSwitches;
  }


  public void successfulTransmission(int bytes) {

  }

  /**
   * Appends the configured name to the MAC, looking it up by the uppercased MAC. For example
   * "00:1a:2b" with the entry "00:1A:2B=Hall 3" gives "00:1a:2b (Hall 3)", keeping the original
   * case. The MAC is returned unchanged if there is no table, no entry, or a null MAC.
   */
  protected String addCleartextAccessPointName(String mac) {
    if (accesspointLookup == null || mac == null) {
      return mac;
    }

    String cleartext = accesspointLookup.getProperty(mac.toUpperCase());
    if (cleartext == null) {
      return mac;
    }

    StringBuffer buffer = new StringBuffer(mac);
    buffer.append(" (");
    buffer.append(cleartext);
    buffer.append(")");
    return buffer.toString();
  }

  /**
   * The resource is read through Class.getResourceAsStream and parsed by hand: lines are trimmed,
   * "#" lines are skipped, each line is split at its first "=", keys are uppercased, and a later
   * duplicate overwrites an earlier one. Lines with no "=" or a leading "=" are ignored. Any
   * failure is logged, queued as a message event, and yields null.
   */
  protected Properties loadAccessPointLookupTable(String ressource) {
    if (ressource == null) {
      return null;
    }

    Properties lookup = new Properties();
    InputStream in = null;
    try {
      in = (wifiNotificationHandlerClass == null ? (wifiNotificationHandlerClass = loadClass("de.seldelia.infoman.impl.io.WifiNotificationHandler")) : wifiNotificationHandlerClass).getResourceAsStream(ressource);
      if (in == null) {
        throw new IOException("resource not found '" + ressource + "'");
      }
      List lines = null;
      try {
        lines = IOUtils.readLines(in);
      } finally {
        // The stream is closed before parsing, even when reading fails.
        IOUtils.closeQuietly(in);
      }
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        String line = (String) it.next();
        line = line.trim();
        if (!line.startsWith("#")) {
          int index = line.indexOf("=");
          if (index > 0) {
            String key = line.substring(0, index).trim().toUpperCase();
            String value = line.substring(index + 1).trim();
            lookup.put(key, value);
          }
        }
      }
    } catch (Exception ex) {
      log.error("loadAccessPointLookupTable() runs during load access point lookup table into", ex);
      String[] debugInfoMsg = new String[3];
      debugInfoMsg[0] = "loadAccessPointLookupTable";
      debugInfoMsg[1] = ex.getClass().getName();
      debugInfoMsg[2] = ex.getMessage();
      Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
      Main.eventQueue.add(eventScm);
      return null;
    }
    return lookup;
  }


  /**
   * For example, with a minimum of 10 and 4 queued events, nothing is reported. Otherwise both
   * MACs get their names appended, and the RMC and GGA sentences are fetched. If the GGA fetch
   * fails, the RMC result is kept and gga stays null.
   */
  protected void reportRoaming(String oldBSSID, String newBSSID, long duration) {
    int eventSize = Main.eventQueue.size();
    if (eventSize < minimumEventInQueueDuringRoamingReport){
      return;
    }

    oldBSSID = addCleartextAccessPointName(oldBSSID);
    newBSSID = addCleartextAccessPointName(newBSSID);

    String rmc = null;
    String gga = null;
    try {
      rmc = gpsService.getGPSReceiver().getRecord("RMC").getRecord();
      gga = gpsService.getGPSReceiver().getRecord("GGA").getRecord();
    } catch (Exception ex) {
      log.error("reportRoaming() runs during geht position into", ex);
    }

    String[] debugInfoMsg = new String[6];
    debugInfoMsg[0] = oldBSSID;
    debugInfoMsg[1] = newBSSID;
    debugInfoMsg[2] = "duration:" + duration;
    debugInfoMsg[3] = "eventQSize:"+ eventSize;

    debugInfoMsg[4] = rmc;
    debugInfoMsg[5] = gga;
    Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
    Main.eventQueue.add(eventScm);
  }

  /**
   * Cache shared by the log initializer and loadAccessPointLookupTable.
   */
  static Class wifiNotificationHandlerClass;

  /**
   * Used to load a class for this object.
   *
   * @param name the class name.
   * @return a class definition.
   */
  static Class loadClass(String name) {
    // ClassNotFoundException becomes NoClassDefFoundError, an Error that the catch(Exception) in
    // loadAccessPointLookupTable would not handle.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
