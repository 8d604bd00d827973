/*
 * Builds outgoing events as Properties maps of short keys and sends them, choosing UDP or HTTP per
 * batch. The create methods fill a fresh Properties object and share addGeneralParameters for the
 * unit id and timestamp keys. The unit ids usually come from the configuration through
 * getAllUnitIds. init must run first, since it stores the configuration, the HttpClient and the
 * sender settings that the create and send methods read. The shared errorCounter ties the methods
 * together: failed sends raise it, a successful send resets it, and its value drives both the TCP
 * fallback decision and the timeout thresholds applied by adjustTimeout.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.rts.RTSEndpoint;
import de.seldelia.infoman.handler.wwt.impl.PureTLSProtocolSocketFactory;
import de.seldelia.infoman.handler.wwt.udp.UDPEventSender;
import de.seldelia.infoman.handler.wwt.udp.UDPoverstepMTUException;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.RangedProperty;
import de.seldelia.util.config.ThresholdProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * building blocks for Events send to the WWT.
 */
public class WwtEventBuilder
{
    private static final Log log = LogFactory.getLog( WwtEventBuilder.class );

    /**
     * Eagerly created singleton; every caller of getSharedInstance shares one errorCounter,
     * HttpClient and configuration.
     */
    private static final WwtEventBuilder builderInstance = new WwtEventBuilder();

    /**
     * Public message type codes; createScanmanMsgEvent writes whatever int it receives into the
     * "st" key as decimal text.
     */
    public static final int SCANMAN_MSG_TYPE_DEBUG = 5;

    public static final int SCANMAN_MSG_TYPE_IP = 10;

    public static final int SCANMAN_MSG_TYPE_DISCONNECT_VPN = 11;

    public static final int SCANMAN_MSG_TYPE_BOOT = 25;

    public static final int SCANMAN_MSG_TYPE_REBOOT = 20;

    public static final int SCANMAN_MSG_TYPE_EVENT_FAILED = 9;

    public static final int SCANMAN_MSG_TYPE_EVENT_SEND_OK = 8;

    public static final int SCANMAN_MSG_TYPE_CONFIGURATION = 30;
    public static final int SCANMAN_MSG_TYPE_LOCAL_CONFIGURATION = 29;

    public static final int SCANMAN_MSG_TYPE_UDPATE = 31;
    public static final int SCANMAN_MSG_TYPE_ACL_UDPATE = 32;
    public static final int SCANMAN_MSG_TYPE_GEOF_UDPATE = 33;

    /**
     * Value of the "req" key written by createGEOFRequestEvent.
     */
    public static final String VALUE_GEOF_REQUEST = "gf";

    /**
     * Millisecond timeouts used only when a ThresholdProperty cannot be built from the
     * configuration in init.
     */
    protected static final int DEFAULT_CONNECTION_TIMEOUT = 11000;
    protected static final int DEFAULT_SOCKET_TIMEOUT = 10000;

    /**
     * RFID tag attribute.
     */
    private static final String ATTRIBUTE_RFID_TAG = "rf";

    /**
     * Both flags are read from the configuration in init; udpEnabled is cleared again if the UDP
     * sender fails to initialise.
     */
    protected boolean tcpFallbackEnabled;
    protected boolean udpEnabled;

    /**
     * Count of consecutive failed sends: raised in each failing branch of send(List, boolean) and
     * reset to 0 after a successful one.
     */
    protected int errorCounter;
    /**
     * UDP is skipped only once errorCounter is strictly greater than this, e.g. a value of 3 means
     * the fifth send after four straight failures goes over HTTP.
     */
    protected int tcpFallbackAfterRetries;

    /**
     * Null until init runs; both send methods and adjustTimeout dereference it.
     */
    private HttpClient httpClient;

    /**
     * send(Properties, boolean) picks between the plain and compressed senders; multiEventSender
     * handles lists of more than one payload.
     */
    private final WwtEventSender compressedEventSender = new WwtCompressedEventSender();
    private final WwtEventSender eventSender = new WwtEventSender();
    private final WwtEventSender multiEventSender = new WwtMultiEventSender();
    private Properties configuration;
    /**
     * Timeouts looked up by the current error count, so repeated failures can use different
     * values.
     */
    private RangedProperty connectionTimeout;
    private RangedProperty socketTimeout;
    /**
     * Written as "hwsn" instead of a unit id when addGeneralParameters gets unit id 0.
     */
    private String hardwareSerialNumber;

    protected WwtEventBuilder()
    {
    }

    public static WwtEventBuilder getSharedInstance()
    {
        return builderInstance;
    }

    /**
     * add area name.
     */
    public void addArea( final Properties event, final String area )
    {
        event.setProperty( "area", area );
    }

    public void addHardwareSerialNumber( final Properties properties )
    {
        // Properties rejects null values with a NullPointerException, so init must have supplied a
        // non-null hwsn before an event falls back to this key.
        properties.setProperty( "hwsn", this.hardwareSerialNumber );
    }

    /**
     * Always writes the "v", "r" and "g" keys, using empty strings when there is no position or no
     * matching NMEA record. Because "r" is therefore always present, send(Properties, boolean)
     * routes such events through the compressed sender.
     */
    public void addPosition( final Properties event, final GPSPositionEvent positionEvent, final boolean trusted )
    {
        event.setProperty( "v", boolean2String( trusted ) );

        if ( null == positionEvent )
        {
            event.setProperty( "r", "" );
            event.setProperty( "g", "" );
        }
        else
        {
            // The cast goes through Object, so a record of another class under this name fails
            // only at run time with ClassCastException.
            final RMC rmc = ( RMC )( Object )positionEvent.getNMEARecord( "RMC" );
            if ( null != rmc )
            {
                event.setProperty( "r", rmc.getRecord() );
            }
            else
            {
                event.setProperty( "r", "" );
            }

            // add GGA String as 2. record
            final GGA gga = ( GGA )( Object )positionEvent.getNMEARecord( "GGA" );
            if ( null != gga )
            {
                event.setProperty( "g", gga.getRecord() );
            }
            else
            {
                event.setProperty( "g", "" );
            }
        }
    }

    public void addRemark( final Properties properties, final String remark )
    {
        properties.setProperty( "c", remark );
    }

    public void addUserInformation( final Properties event, final String user )
    {
        this.addUserInformation( event, user, false );
    }

    /**
     * notifyOnly selects the "nuu" key instead of "uu"; both carry the same user string.
     */
    public void addUserInformation( final Properties event, final String user, final boolean notifyOnly )
    {
        if ( notifyOnly )
        {
            event.setProperty( "nuu", user );
        }
        else
        {
            event.setProperty( "uu", user );
        }
    }

    public Properties createACLRequestEvent()
    {
        return createDataRequestEvent( "acl" );
    }

    /**
     * With unitIds {7, 9, 12}, addGeneralParameters writes u1=7 and the loop adds u2=9 and u3=12;
     * with {7} only u=7 is written, and with an empty array the hardware serial number replaces
     * the unit id.
     */
    public Properties createAreaNotifyEvent( final long[] unitIds, final long timeStamp, final long notifyId, final boolean entry, final GPSPositionEvent event, final boolean trusted )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), timeStamp, unitIds.length > 1 );

        // Starts at index 1 because index 0 has already been written as "u1", or as "u" for a
        // single id.
        for ( int i = 1; i < unitIds.length; i++ )
        {
            properties.setProperty( "u" + ( i + 1 ), Long.toString( unitIds[i] ) );
        }

        properties.setProperty( "nm", Long.toString( notifyId ) );
        properties.setProperty( "ne", boolean2String( entry ) );

        // Unlike addPosition, this line needs a non-null event and area, or it throws
        // NullPointerException.
        properties.setProperty( "area", event.getArea().getAreaName() );

        addPosition( properties, event, trusted );

        return properties;
    }

    /**
     * Uses all configured unit ids and the current time, so it depends on init having stored the
     * configuration.
     */
    public Properties createDataRequestEvent( final String req )
    {
        final long[] unitIds = getAllUnitIds();

        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), System.currentTimeMillis(), unitIds.length > 1 );
        properties.setProperty( "req", req );

        return properties;
    }

    /**
     * Produces the same map as createDataRequestEvent with VALUE_GEOF_REQUEST.
     */
    public Properties createGEOFRequestEvent()
    {
        final long[] unitIds = getAllUnitIds();

        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), System.currentTimeMillis(), unitIds.length > 1 );
        properties.setProperty( "req", VALUE_GEOF_REQUEST );

        return properties;
    }

    public Properties createGeoEvent( final long[] unitIds, final long timeStamp, final GPSPositionEvent event, final boolean trusted )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), timeStamp, unitIds.length > 1 );

        for ( int i = 1; i < unitIds.length; i++ )
        {
            properties.setProperty( "u" + ( i + 1 ), Long.toString( unitIds[i] ) );
        }

        addPosition( properties, event, trusted );

        return properties;
    }

    public Properties createKeepAliveEvent( final long[] unitIds )
    {
        return this.createKeepAliveEvent( unitIds, null );
    }

    /**
     * Remark is optional an can be null.
     * 
     * @param unitIds
     *            long[]
     * @param remark
     *            String
     * @return Properties
     */
    public Properties createKeepAliveEvent( final long[] unitIds, final String remark )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), System.currentTimeMillis(), unitIds.length > 1 );

        for ( int i = 1; i < unitIds.length; i++ )
        {
            properties.setProperty( "u" + ( i + 1 ), Long.toString( unitIds[i] ) );
        }

        if ( null != remark )
        {
            properties.setProperty( "c", remark );
        }

        return properties;
    }

    /**
     * Only the first configured unit id is used, under "u", because addFirstUnitId is false; no
     * configured id means "hwsn" instead.
     */
    public Properties createMeasurementEvent( final int measurementType, final String measurement, final long timeStamp )
    {
        final long unitId = getFirstUnitId( getAllUnitIds() );
        final Properties properties = new Properties();
        addGeneralParameters( properties, unitId, timeStamp, false );
        properties.setProperty( "mt", Integer.toString( measurementType ) );
        properties.setProperty( "mv", measurement );

        return properties;
    }

    public Properties createMeasurementEvent( final int measurementType, final String measurement )
    {
        return this.createMeasurementEvent( measurementType, measurement, System.currentTimeMillis() );
    }

    public Properties createNotifyEvent( final long unitId, final long timeStamp, final long notifyId, final boolean entry )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, unitId, timeStamp, false );

        properties.setProperty( "nm", Long.toString( notifyId ) );
        properties.setProperty( "ne", boolean2String( entry ) );

        return properties;
    }

    public Properties createRFIDTagEvent( final String rfidTagId )
    {
        final long[] unitIds = getAllUnitIds();

        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), System.currentTimeMillis(), unitIds.length > 1 );
        properties.setProperty( ATTRIBUTE_RFID_TAG, rfidTagId );

        return properties;
    }

    public Properties createRFIDTagEvent( final long rfidTagId )
    {
        return createRFIDTagEvent( Long.toString( rfidTagId ) );
    }

    public Properties createScanmanMsgEvent( final int scanModType, final String[] msgParameters )
    {
        return createScanmanMsgEvent( getAllUnitIds(), scanModType, msgParameters );
    }

    /**
     * A null array adds no "si" keys. A single parameter goes under "si". Several go under "si1"
     * to "siN", e.g. {"a", "b"} gives si1=a and si2=b, and an empty array adds nothing. Null
     * elements are written as "[null]".
     */
    public Properties createScanmanMsgEvent( final long[] unitIds, final int scanModType, final String[] msgParameters )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, getFirstUnitId( unitIds ), System.currentTimeMillis(), unitIds.length > 1 );
        properties.setProperty( "st", Integer.toString( scanModType ) );
        if ( msgParameters != null )
        {
            if ( msgParameters.length == 1 )
            {
                properties.setProperty( "si", getEncodedParameter( msgParameters[0] ) );
            }
            else
            {
                for ( int i = 0; i < msgParameters.length; i++ )
                {
                    properties.setProperty( "si" + ( i + 1 ), getEncodedParameter( msgParameters[i] ) );
                }
            }
        }

        return properties;
    }

    public Properties createStateEvent( final long unitId, final long timeStamp, final long modelId, final long stateId )
    {
        return this.createStateEvent( unitId, timeStamp, modelId, stateId, null );
    }

    /**
     * The remark is optional; the null check is needed because Properties cannot store a null
     * value.
     */
    public Properties createStateEvent( final long unitId, final long timeStamp, final long modelId, final long stateId, final String remark )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, unitId, timeStamp, false );

        properties.setProperty( "m", Long.toString( modelId ) );
        properties.setProperty( "s", Long.toString( stateId ) );
        if ( null != remark )
        {
            properties.setProperty( "c", remark );
        }

        return properties;
    }

    public Properties createUseEvent( final long unitId, final long timeStamp, final String userId, final boolean login )
    {
        final Properties properties = new Properties();
        addGeneralParameters( properties, unitId, timeStamp, false );

        properties.setProperty( "uu", userId );
        properties.setProperty( "ul", boolean2String( login ) );

        return properties;
    }

    /**
     * Reads the whitespace-separated aliases in "wwt.unitIds" and resolves each through
     * "wwt.unitId.<alias>", keeping their order. For "a b" with only wwt.unitId.a=5 set, the
     * result is {5} and the missing alias is logged. A non-numeric value throws
     * NumberFormatException from the Long constructor.
     */
    public long[] getAllUnitIds()
    {
        final Collection unitIds = new ArrayList();
        final StringTokenizer keys = new StringTokenizer( configuration.getProperty( "wwt.unitIds" ) );
        while ( keys.hasMoreTokens() )
        {
            final String sbKey = "wwt.unitId." + keys.nextToken();
            if ( configuration.getProperty( sbKey ) != null )
            {
                unitIds.add( new Long( configuration.getProperty( sbKey ).trim() ) );
            }
            else
            {
                if ( log.isErrorEnabled() )
                {
                    log.error( "getAllUnitIds() configured alias not found '" + sbKey + "'" );
                }

            }
        }

        // Unboxes the collected Longs into a primitive array of exactly the number of resolved
        // ids.
        final long ids[] = new long[unitIds.size()];
        final Iterator iter = unitIds.iterator();
        int i = 0;
        while ( iter.hasNext() )
        {
            ids[i] = ( ( Long )iter.next() ).longValue();
            i++;
        }

        return ids;
    }

    /**
     * Must run before any send or unit-id lookup. It rejects a null or empty configuration, builds
     * an HttpClient with the error-count-0 timeouts, passes the endpoint and keep-alive flag to
     * all three senders, and finally sets up UDP.
     */
    public void init( final RTSEndpoint rtsEndpoint, final Properties configuration, final String hwsn )
    {
        if ( configuration == null || configuration.size() == 0 )
        {
            throw new IllegalArgumentException( "configuration is empty" );
        }

        this.hardwareSerialNumber = hwsn;
        // Protocol.registerProtocol replaces the global "https" entry, so every HttpClient in the
        // JVM uses this socket factory afterwards, not just this one.
        if ( ConfigParserUtil.parseBoolean( configuration.getProperty( "network.event.protocol.ssl.pureTLS" ) ) )
        {
            final Protocol pureTLSProtocol = new Protocol( "https", new PureTLSProtocolSocketFactory(), 443 );
            Protocol.registerProtocol( "https", pureTLSProtocol );
        }

        final SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
        final HostConfiguration hostConf = new HostConfiguration();
        final HttpClient httpClient = new HttpClient( connectionManager );
        final HttpConnectionManagerParams httpParams = new HttpConnectionManagerParams();
        final HostParams hostParams = new HostParams( httpParams );

        try
        {
            if ( configuration != null )
            {

                // Any exception while reading the threshold, such as a missing or malformed key,
                // is logged and replaced by a fixed default.
                connectionTimeout = new ThresholdProperty( configuration, "network.event.connectionTimeout", Integer.class );
            }
            else
            {
                connectionTimeout = new ThresholdProperty( "network.event.connectionTimeout", new Integer( DEFAULT_CONNECTION_TIMEOUT ) );
            }
        }
        catch ( final Exception ex )
        {
            log.error( "runs during configure connectionTimeout into", ex );
            log.error( configuration );
            connectionTimeout = new ThresholdProperty( "network.event.connectionTimeout", new Integer( DEFAULT_CONNECTION_TIMEOUT ) );
        }

        try
        {
            if ( configuration != null )
            {
                socketTimeout = new ThresholdProperty( configuration, "network.event.socketTimeout", Integer.class );
            }
            else
            {
                socketTimeout = new ThresholdProperty( "network.event.socketTimeout", new Integer( DEFAULT_SOCKET_TIMEOUT ) );
            }
        }
        catch ( final Exception ex )
        {
            log.error( "runs during configure socketTimeout into", ex );
            socketTimeout = new ThresholdProperty( "network.event.socketTimeout", new Integer( DEFAULT_SOCKET_TIMEOUT ) );
        }

        // Index 0 selects the timeout for zero errors, matching the counter's state after a fresh
        // start.
        httpParams.setConnectionTimeout( ( ( Integer )connectionTimeout.getProperty( 0 ) ).intValue() );
        httpParams.setSoTimeout( ( ( Integer )socketTimeout.getProperty( 0 ) ).intValue() );

        // The same keep-alive setting is handed to all three senders further down.
        final boolean keepAlive = ConfigParserUtil.parseBoolean( configuration.getProperty( "network.event.http.keepAlive" ) );
        httpParams.setStaleCheckingEnabled( ConfigParserUtil.parseBoolean( configuration.getProperty( "network.event.http.staleChecking" ) ) );

        try
        {
            hostConf.setHost( new HttpHost( "" ) );
        }
        catch ( final Exception ex )
        {
            log.error( "Unable to set host: \"" + "" + "\"", ex );
        }
        hostConf.setParams( hostParams );

        httpClient.setHostConfiguration( hostConf );
        connectionManager.setParams( httpParams );

        this.httpClient = httpClient;

        if ( configuration != null )
        {
            this.configuration = configuration;

            eventSender.setRtsEndpoint( rtsEndpoint );
            compressedEventSender.setRtsEndpoint( rtsEndpoint );
            multiEventSender.setRtsEndpoint( rtsEndpoint );

            final boolean connectionKeepAlive = keepAlive;

            eventSender.setConnectionKeepAlive( connectionKeepAlive );
            compressedEventSender.setConnectionKeepAlive( connectionKeepAlive );
            multiEventSender.setConnectionKeepAlive( connectionKeepAlive );

            udpEnabled = ConfigParserUtil.parseBoolean( configuration.getProperty( "network.event.protocol.udp" ) );
            tcpFallbackEnabled = ConfigParserUtil.parseBoolean( configuration.getProperty( "network.event.protocol.udp.fallbackTCP" ) );
            // Read even when UDP is disabled, so the key must be present and numeric, or init
            // throws before UDP is set up.
            tcpFallbackAfterRetries = Integer.parseInt( configuration.getProperty( "network.event.protocol.udp.fallbackTCP.retry" ).trim() );

            if ( udpEnabled )
            {
                log.debug( "UDPEventSender is enabled" );
                try
                {
                    // An IOException here turns UDP off, so all later sends use HTTP.
                    UDPEventSender.getSharedInstance().init( rtsEndpoint, configuration );
                }
                catch ( final IOException ex )
                {
                    log.error( "runs during init UDPEventSender into", ex );
                    udpEnabled = false;
                }
            }
        }
    }

    /**
     * UDP is chosen only if it is enabled, the TCP fallback threshold has not been passed, a
     * single payload does not use an endpoint name, and no payload carries a binary attachment.
     * For example, with udpEnabled, fallback on, retry 2 and errorCounter 3, the result is false.
     */
    public boolean isUDPappropriate( final List payloads )
    {
        if ( udpEnabled )
        {
            if ( tcpFallbackEnabled && errorCounter > tcpFallbackAfterRetries )
            {
                return false;
            }

            // Only a single-payload batch is checked for an endpoint name; in larger batches this
            // rule does not apply.
            if ( payloads.size() == 1 && EventUtil.isEndpointNameUsed( ( Properties )payloads.get( 0 ) ) )
            {
                return false;
            }

            if ( isBinaryPayloadAttached( payloads ) )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * UDP is tried first when isUDPappropriate allows it. An MTU overflow falls through to HTTP
     * only if TCP fallback is enabled, while any other UDP IOException raises errorCounter and is
     * rethrown without trying HTTP. HTTP failures also raise the counter and re-tune the timeouts
     * before rethrowing.
     */
    public byte[][] send( final List payloads, final boolean moreEventsPending ) throws IOException
    {
        if ( isUDPappropriate( payloads ) )
        {
            try
            {
                return UDPEventSender.getSharedInstance().send( payloads );
            }
            catch ( final UDPoverstepMTUException ex )
            {
                if ( !tcpFallbackEnabled )
                {
                    log.fatal( "MTU oversteping and not TCP fallback enabled!" );
                    throw ex;
                }
                log.warn( "MTU oversteping, try TCP", ex );
            }
            catch ( final IOException ex )
            {
                errorCounter++;
                throw ex;
            }
        }

        final byte[][] responses;
        // Batches of more than one payload go to multiEventSender; otherwise the single-event path
        // reads payloads.get(0), which throws for an empty list.
        if ( payloads.size() > 1 )
        {
            try
            {
                responses = multiEventSender.send( httpClient, payloads, moreEventsPending );
            }
            catch ( final IOException ex )
            {
                errorCounter++;
                adjustTimeout();
                throw ex;
            }
        }
        else
        {
            responses = new byte[1][];
            try
            {
                responses[0] = send( ( Properties )payloads.get( 0 ), moreEventsPending );
            }
            catch ( final IOException ex )
            {
                errorCounter++;
                adjustTimeout();
                throw ex;
            }
        }

        // After a success the counter returns to 0 and the timeouts go back to their index-0
        // values; the check skips this work when there were no prior errors.
        if ( errorCounter != 0 )
        {
            errorCounter = 0;
            adjustTimeout();
        }

        return responses;
    }

    /**
     * Three cases: a multi-unit event writes "u1", a single non-zero id writes "u", and id 0
     * writes the hardware serial number. A timestamp "t" is added in all cases. For example, (5,
     * 1000, false) gives u=5 and t=1000.
     */
    protected void addGeneralParameters( final Properties properties, final long unitId, final long timeStamp, final boolean addFirstUnitId )
    {
        if ( addFirstUnitId )
        {
            properties.setProperty( "u1", Long.toString( unitId ) );
        }
        else
        {

            // Zero comes from getFirstUnitId when no unit id is available, so the device is
            // identified by its serial number instead.
            if ( unitId == 0 )
            {


                this.addHardwareSerialNumber( properties );
            }
            else
            {
                properties.setProperty( "u", Long.toString( unitId ) );
            }
        }
        properties.setProperty( "t", Long.toString( timeStamp ) );
    }

    protected String boolean2String( final boolean value )
    {
        return value ? "1" : "0";
    }

    /**
     * Null parameters become the literal "[null]" because Properties cannot hold a null value.
     */
    protected String getEncodedParameter( final String parameter )
    {
        if ( parameter == null )
        {
            return "[null]";
        }


        return parameter;
    }

    /**
     * A null or empty array yields 0, which addGeneralParameters treats as the signal to write the
     * hardware serial number.
     */
    protected long getFirstUnitId( final long[] unitIds )
    {
        if ( unitIds != null && unitIds.length > 0 )
        {
            return unitIds[0];
        }


        return 0L;
    }

    /**
     * The plain sender is used only when the payload has no "r" position key, no binary attachment
     * and no endpoint name; anything else goes to the compressed sender.
     */
    protected byte[] send( final Properties payload, final boolean moreEventsPending ) throws IOException
    {

        if ( !payload.containsKey( "r" ) && !BinaryEventPayload.isBinaryPayloadAttached( payload ) && !EventUtil.isEndpointNameUsed( payload ) )
        {
            return eventSender.send( httpClient, payload, moreEventsPending );
        }

        return compressedEventSender.send( httpClient, payload, moreEventsPending );
    }

    /**
     * Applies the thresholds for the current errorCounter to the live connection manager
     * parameters. It is called with the raised count after a failure and with 0 after recovery,
     * and needs the HttpClient created in init.
     */
    private void adjustTimeout()
    {
        final HttpConnectionManagerParams httpParams = httpClient.getHttpConnectionManager().getParams();
        int timeout = ( ( Integer )connectionTimeout.getProperty( errorCounter ) ).intValue();
        if ( log.isTraceEnabled() )
        {
            log.trace( "set connection timeout to " + timeout );
        }
        httpParams.setConnectionTimeout( timeout );
        timeout = ( ( Integer )socketTimeout.getProperty( errorCounter ) ).intValue();
        if ( log.isTraceEnabled() )
        {
            log.trace( "set socket timeout to " + timeout );
        }
        httpParams.setSoTimeout( timeout );
    }

    /**
     * Returns true as soon as any payload carries a binary attachment; a null list is logged and
     * treated as having none.
     */
    private boolean isBinaryPayloadAttached( final List payloads )
    {
        if ( payloads == null )
        {
            log.error( "isBinaryPayloadAttached() called without payloads" );
            return false;
        }
        final Iterator iter = payloads.iterator();
        while ( iter.hasNext() )
        {
            final Properties event = ( Properties )iter.next();

            if ( BinaryEventPayload.isBinaryPayloadAttached( event ) )
            {
                return true;
            }
        }


        return false;
    }
}
