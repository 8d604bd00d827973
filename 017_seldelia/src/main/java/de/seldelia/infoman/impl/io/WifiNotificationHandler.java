/*
 * Turns text status messages from the communication channel into wifi entries on the blackboard
 * and into queued events. communicationInformation matches each message by prefix. In-range and
 * connected flags go to the blackboard under configurable aliases. A disconnect removes the stored
 * access point MAC, keeps it as the old BSSID and notes the time. A later access point message
 * uses that saved BSSID and time for an optional roaming report and location event. init must run
 * first, because it reads the switches, aliases, queue minimum, lookup table and GPS service the
 * other methods use.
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
 * Infoman Notification handler for wifi.
 */
public class WifiNotificationHandler implements InfomanCommunicationListener {
    /**
     * Object for logging.
     */
    private static final Log log = LogFactory.getLog(WifiNotificationHandler.class);



    /**
     * Serves both as the message prefix and as the blackboard key under which the current BSSID is
     * stored and later removed.
     */
    private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";
    /**
     * The value is taken after the prefix plus one separator character, so the prefix, any single
     * character and "true" yield Boolean.TRUE.
     */
    private static String WIFI_NETWORK_IN_RANGE= "wifiNetworkInRange";
    /**
     * Matched by prefix only; anything after it is ignored.
     */
    private static String WLAN_CONNECTED= "WLAN_CONNECTED";

    /**
     * Last reported wifi-network-in-range status.
     */
    private Boolean wifiNetworkInRangeStatus;

    /**
     * Set in init and left null if the lookup fails; reportRoaming then catches the resulting
     * exception and sends null positions.
     */
    private GPSService gpsService;

    /**
     * Maps upper-case BSSIDs to cleartext names; null when no table is configured or loading
     * failed.
     */
    private Properties accesspointLookup;

    /**
     * Old BSSID. Provide this information after a roaming event.
     */
    private String oldBSSID;
    /**
     * Blackboard key for the connected flag; init defaults it to "wifiConnected".
     */
    private String wifiConnectedAlias;

    /**
     * Blackboard key for the in-range flag; init defaults it to "wifiNetworkInRange".
     */
    private String wifiNetWorkInRangeAlias;
    /**
     * When true, disconnect and connect also switch the event queue's communication availability.
     */
    private boolean communicateOnlyIfWlanIsAvailable;

    /**
     * Send forced reassociates.
     */
    private boolean reportForcedReassociates = false;
    /**
     * When true, each access point message also queues an RFID tag event built from the BSSID.
     */
    private boolean reportLocationService = false;
    /**
     * When true, each access point message triggers reportRoaming.
     */
    private boolean reportRoaming;
    /**
     * Minnimum of events in queue for the roaming report.
     */
    private int minimumEventInQueueDuringRoamingReport;

   /*
    * Time stamp of the beginRoamingEvent
    */
    private long beginRoamingTime;

    /**
     * Handles a wifi status message of the communication channel.
     */
    public void communicationInformation(String id, String info) {
        // The guard avoids building the message string when tracing is off.
        if (log.isTraceEnabled()) {
            log.trace( new StringBuffer().append( "communicationInformation() '").append( info ).append( "'" ).toString());
        }
        // Boolean.valueOf gives TRUE only for "true" in any case; any other text, including an
        // empty one, gives FALSE.
        if (info.startsWith(WifiNotificationHandler.WIFI_NETWORK_IN_RANGE)) {
            // Save information
            String wifiNetworkInRange = info.substring(WIFI_NETWORK_IN_RANGE.length() + 1);
            Boolean newValue = Boolean.valueOf( wifiNetworkInRange );
            // Only changes are published; the first message always publishes because the stored
            // status starts as null.
            if ( !newValue.equals( wifiNetworkInRangeStatus ) ) {
                wifiNetworkInRangeStatus = newValue;
                Main.blackboard.put( wifiNetWorkInRangeAlias, newValue );
            }
        }

        // This branch does not return, so the message still runs through the chain below, where no
        // branch matches it.
        if (info.startsWith(WifiNotificationHandler.WLAN_CONNECTED)) {
            Main.blackboard.put( wifiConnectedAlias, Boolean.TRUE );
        }

        /*
         * Report a forced reassociation.
         */
        if (reportForcedReassociates && info.startsWith("REASSOCIATE")) {
            // Queues a code-5 event with "wifi", "forced" and the raw message. The return skips
            // the remaining branches; with reporting off, such a message falls through to them.
            Properties p =  WwtEventBuilder.getSharedInstance().
                    createScanmanMsgEvent(5,
                            new String[] { "wifi", "forced", info});
            Main.eventQueue.add(p);
            return;
        }
        else if (info.startsWith("DISCONNECTED")) {
            /*
             * On disconnect drop bssid informationen.
             * It would be better to store the bssid and event creation time (and also forced activation)
             * together.
             */
            oldBSSID = (String) Main.blackboard.remove( WifiNotificationHandler.AP_MAC_ADDRESS );

            // Start of the roaming interval. Before any disconnect this field is 0, so the
            // duration computed below equals the current epoch milliseconds.
            this.beginRoamingTime = System.currentTimeMillis();

            // The connected flag is cleared on every disconnect, whatever the persistence setting.
            Main.blackboard.put( wifiConnectedAlias, Boolean.FALSE );
            /*
             * On disconnect switch to persistence mode
             */
            if (communicateOnlyIfWlanIsAvailable) {
                // Communication is marked unavailable first, then the queue is put into
                // persistence mode.
                Main.eventQueue.setCommunicationAvailable(false);
                Main.eventQueue.setPersistenceMode();
            }
        }
        /*
         * Check for access point id.
         */
        else if (info.startsWith(WifiNotificationHandler.AP_MAC_ADDRESS)) {
            //store the milliseconds, that the roaming takes.
            long duration = System.currentTimeMillis() - this.beginRoamingTime;

            // Drops the prefix and one separator: "AP_MAC_ADDR" has 11 characters, so the BSSID
            // starts at index 12.
            info = info.substring(WifiNotificationHandler.AP_MAC_ADDRESS.length() + 1);
            // Overwrites the current BSSID; the next disconnect moves it into oldBSSID.
            Main.blackboard.put( WifiNotificationHandler.AP_MAC_ADDRESS, info );

            /*
             * The report roaming will use the oldBSSID.
             */
            if (reportRoaming) {
                // oldBSSID comes from the last disconnect and may be null. It is not cleared here,
                // so two access point messages without a disconnect between them report the same
                // old BSSID.
                reportRoaming(oldBSSID, info, duration);
            }
            if (reportLocationService) {
                // The BSSID without a cleartext name is used as the tag id.
                Properties p =  WwtEventBuilder.getSharedInstance().createRFIDTagEvent(info);
                Main.eventQueue.add(p);
            }
        }

    }

    /**
     * Marks the wifi as connected and enables communication if configured.
     */
    public void connected( String channelId, InetAddress remoteAddress ) {
        // Called when the channel connects; it only sets the flag and never leaves persistence
        // mode itself.
        log.trace( "connected()");
        if (communicateOnlyIfWlanIsAvailable) {
            // Counterpart of the disconnect branch, applied only under the same setting.
            Main.eventQueue.setCommunicationAvailable(true);
        }
        // Assume connection is available.
        Main.blackboard.put( wifiConnectedAlias, Boolean.TRUE );
    }

    /**
     * Nothing to prepare before a disconnect.
     */
    public void beforeDisconnect( String channelId ) {
    }

    /**
     * Reads all settings from the flat configuration; the alias keys have defaults and the others
     * go through ConfigParserUtil.
     */
    public void init( Properties configuration ) throws Exception {
        this.reportForcedReassociates = ConfigParserUtil.parseBoolean(configuration.getProperty("wlan.report.forcedReassociates"));
        this.reportLocationService = ConfigParserUtil.parseBoolean(configuration.getProperty("wlan.report.locationService"));
        this.reportRoaming = ConfigParserUtil.parseBoolean(configuration.getProperty("wlan.report.roaming"));
        this.minimumEventInQueueDuringRoamingReport = ConfigParserUtil.parseInteger(configuration.getProperty("wlan.report.roaming.minimumEventsInQueue"));
        // A missing key gives a null table, so cleartext names are skipped.
        this.accesspointLookup = this.loadAccessPointLookupTable(configuration.getProperty("wlan.report.accesspointLookupTable"));
        this.wifiNetWorkInRangeAlias = StringUtils.trim(configuration.getProperty("wlan.report.wifiNetworkInRangeAlias", "wifiNetworkInRange"));
        this.wifiConnectedAlias = StringUtils.trim(configuration.getProperty("wlan.report.wifiConnectedAlias", "wifiConnected"));

        communicateOnlyIfWlanIsAvailable = ConfigParserUtil.parseBoolean( configuration.getProperty("wlan.communicateOnlyIfWlanIsAvailable"));
        try
        {
           // A failure is only logged and gpsService stays null.
           gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
        }
        catch (Exception ex)
        {
            log.error("init() cannot get GPSService", ex);
        }

    }

    public void communicationError( Throwable error ) {
        // intentionally empty
    }

    public void connectionError( String channelId, IOException error ) {
        // intentionally empty
    }

    public void disconnected( String id ) {
        // intentionally empty
    }

    public void successfulTransmission( int count ) {
        // intentionally empty
    }

    /**
     * Appends the cleartext name if the upper-cased BSSID is in the table, keeping the original
     * case: "aa:bb" with the entry "AA:BB=Hall" gives "aa:bb (Hall)". Null input, or no table,
     * returns the input unchanged.
     */
    protected String addCleartextAccessPointName( String bssid ) {
        if ( (accesspointLookup == null) || (bssid == null) ) {
            return bssid;
        }
        String name = accesspointLookup.getProperty( bssid.toUpperCase() );
        if ( name == null ) {
            return bssid;
        }
        else {
            StringBuffer buffer = new StringBuffer( bssid );
            buffer.append( " (" ).append( name ).append( ")" );
            return buffer.toString();
        }
    }

    /**
     * Loads the table relative to this class's package unless the name starts with "/". On any
     * failure it logs, queues a code-5 event naming the exception and returns null.
     */
    protected Properties loadAccessPointLookupTable( String resource ) {
        if ( resource == null ) {
            return null;
        }
        Properties table = new Properties();
        try {
            InputStream in = WifiNotificationHandler.class.getResourceAsStream( resource );
            if ( in == null ) {
                throw new IOException( new StringBuffer().
                        append( "resource not found '" ).append( resource ).append( "'" ).toString());
            }
            List rows;
            try {
                // closeQuietly runs in finally, so the stream is closed even if reading fails.
                rows = IOUtils.readLines( in );
            }
            finally {
                IOUtils.closeQuietly( in );
            }
            for ( Iterator it = rows.iterator(); it.hasNext(); ) {
                String line = (String) it.next();
                // Lines are trimmed before the "#" check, so indented comments are skipped too.
                line = line.trim();
                if ( line.startsWith( "#" ) ) {
                    continue;
                }
                int index = line.indexOf( "=" );
                // Splits at the first "="; lines without one or with an empty key are ignored.
                // Keys are upper-cased to match the lookup, and a later duplicate overwrites an
                // earlier one.
                if ( index > 0 ) {
                    String key = line.substring( 0, index ).trim().toUpperCase();
                    String value = line.substring( index + 1 ).trim();
                    table.put( key, value );
                }
            }
            return table;
        }
        catch ( Exception ex ) {
            log.error( "loadAccessPointLookupTable() runs during load access point lookup table into", ex );
            String[] debugInfoMsg = new String[]
                                               { "loadAccessPointLookupTable", ex.getClass().getName(), ex.getMessage()};
            Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent( 5, debugInfoMsg );
            Main.eventQueue.add(eventScm);
            return null;
        }
    }

    /**
     * Builds a code-5 event with old and new BSSID, roaming duration, queue size and two GPS
     * records.
     */
    protected void reportRoaming(String oldBSSID, String newBSSID, long duration) {
        int eventSize = Main.eventQueue.size();
        /*
         * Drop the report if the event queue holds fewer than the configured minimum of events.
         */
       if (eventSize < this.minimumEventInQueueDuringRoamingReport) {
           // With a minimum of 3 and a queue size of 2, nothing is reported.
           return;
    }

        // Cleartext names are added only after the size check, so dropped reports skip the lookup.
        oldBSSID = addCleartextAccessPointName( oldBSSID );
        newBSSID = addCleartextAccessPointName( newBSSID );

        String rmc = null;
        String gga = null;
        try
        {
            // If the RMC read succeeds and the GGA read fails, rmc keeps its value and gga stays
            // null; any earlier failure leaves both null.
            rmc = gpsService.getGPSReceiver().getRecord("RMC").getRecord();
            gga = gpsService.getGPSReceiver().getRecord("GGA").getRecord();
        }
        catch (Exception ex)
        {
            log.error("reportRoaming() runs during geht position into", ex);
        }
        // Six entries: the duration and queue size are prefixed with "duration:" and
        // "eventQSize:", and a GPS record may be null.
        String[] debugInfoMsg = new String[]
                                           { oldBSSID, newBSSID, new StringBuffer().append("duration:").append(duration).toString(),
                                             new StringBuffer().append("eventQSize:").append(eventSize).toString(), rmc, gga };
        Properties eventScm = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent( 5, debugInfoMsg );
        Main.eventQueue.add(eventScm);
    }

}
