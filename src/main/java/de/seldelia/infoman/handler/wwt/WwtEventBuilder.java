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
* The WWT customer event mapper class.
*
*
* This class is NOT Thread safe.
*/
public class WwtEventBuilder {

	private static final Log log = LogFactory.getLog(WwtEventBuilder.class);

	private static final WwtEventBuilder builderInstance = new WwtEventBuilder();

	/**
	* the SCANMAN debugging message.
	*/
	public static final int SCANMAN_MSG_TYPE_DEBUG = 5;

	/**
	* the SCANMAN message for IP transmitted messages.
	*/
	public static final int SCANMAN_MSG_TYPE_IP = 10;

	/**
	* the SCANMAN message to disconnect the VPN.
	*/
	public static final int SCANMAN_MSG_TYPE_DISCONNECT_VPN = 11;

	/**
	* the SCANMAN message for boot messages.
	*/
	public static final int SCANMAN_MSG_TYPE_BOOT = 25;

	/**
	* the SCANMAN message for a device reboot event.
	*/
	public static final int SCANMAN_MSG_TYPE_REBOOT = 20;

	/**
	* the SCANMAN message for failed/rejected messages.
	*/
	public static final int SCANMAN_MSG_TYPE_EVENT_FAILED = 9;

	/**
	* the SCANMAN message for successfully transmitted messages.
	*/
	public static final int SCANMAN_MSG_TYPE_EVENT_SEND_OK = 8;

	/**
	* the SCANMAN message for the distribution of the device configuration.
	*/
	public static final int SCANMAN_MSG_TYPE_CONFIGURATION = 30;

	/**
	* the SCANMAN message for local updates of the device configuration.
	*/
	public static final int SCANMAN_MSG_TYPE_LOCAL_CONFIGURATION = 29;

	/**
	* the SCANMAN message for updates.
	*/
	public static final int SCANMAN_MSG_TYPE_UDPATE = 31;

	/**
	* the SCANMAN message for update the allow entries.
	*/
	public static final int SCANMAN_MSG_TYPE_ACL_UDPATE = 32;

	/**
	* the SCANMAN message for update the GEO fences.
	*/
	public static final int SCANMAN_MSG_TYPE_GEOF_UDPATE = 33;

	/**
	* the short tag for a request of the GEO fences.
	*/
	public static final String VALUE_GEOF_REQUEST = "gf";

	/**
	* The default connection timeout (in milliseconds).
	* The connection timeout is the time a method waits until a connection is established.
	*/
	protected static final int DEFAULT_CONNECTION_TIMEOUT = 11000;

	/**
	* The default socket timeout (in milliseconds).
	* The socket timeout is the time a connected endpoint waits for incoming data.
	*/
	protected static final int DEFAULT_SOCKET_TIMEOUT = 10000;

	/**
	* The attribute RFID.
	*/
	private static final String ATTRIBUTE_RFID_TAG = "rf";

	/**
	* enable TCP fallback.
	*/
	protected boolean tcpFallbackEnabled;

	/**
	* enable UDP.
	*/
	protected boolean udpEnabled;

	/**
	* the error counter.
	*/
	protected int errorCounter;

	/**
	* retry count before fallback.
	*/
	protected int tcpFallbackAfterRetries;

	/**
	* reference to the httpclient.
	*/
	private HttpClient httpClient;

	/**
	* send events compressed.
	*/
	private final WwtEventSender compressedEventSender = new WwtCompressedEventSender();

	/**
	* the event sender.
	*/
	private final WwtEventSender eventSender = new WwtEventSender();

	/**
	* the base multi event sender.
	*/
	private final WwtEventSender multiEventSender = new WwtMultiEventSender();

	/**
	* new configuration.
	*/
	private Properties configuration;

	/**
	* the hardware serial number of the unit (MAC address of eth0), see {@link #init(RTSEndpoint, Properties, String)}.
	*/
	private String hardwareSerialNumber;

	/**
	* new connection timeout.
	*/
	private RangedProperty connectionTimeout;

	/**
	* new socket timeout.
	*/
	private RangedProperty socketTimeout;

	/**
	* constructor.
	*/
	protected WwtEventBuilder() {
		// use the shared instance
	}

	/**
	* get the shared instance.
	*
	* @return the shared instance
	*/
	public static WwtEventBuilder getSharedInstance() {
		return builderInstance;
	}

	/**
	* adds the specified area name to specified event.
	*
	* @param event the event for the area
	* @param area the area name
	*/
	public void addArea(final Properties event, final String area) {
		event.setProperty("area", area);
	}

	/**
	* adds the specified position to the specified event.
	*
	* @param event the event to add the position
	* @param positionEvent the position
	* @param trusted true if the position is considered valid
	*/
	public void addPosition(final Properties event, final GPSPositionEvent positionEvent, final boolean trusted) {
		event.setProperty("v", boolean2String(trusted));
		if (positionEvent == null) {
			event.setProperty("r", "");
			event.setProperty("g", "");
		} else {
			final RMC rmc = (RMC) positionEvent.getNMEARecord("RMC");
			if (rmc != null) {
				event.setProperty("r", rmc.getRecord());
			} else {
				event.setProperty("r", "");
			}
			final GGA gga = (GGA) positionEvent.getNMEARecord("GGA");
			if (gga != null) {
				event.setProperty("g", gga.getRecord());
			} else {
				event.setProperty("g", "");
			}
		}
	}

	/**
	* adds the specified remark to specified event.
	*
	* @param properties the event for adding the specified remark
	* @param remark the remark the assign to the specified event
	*/
	public void addRemark(final Properties properties, final String remark) {
		properties.setProperty("c", remark);
	}

	/**
	* adds the specified user.
	*
	* @param event add to this event
	* @param user the specified user
	*/
	public void addUserInformation(final Properties event, final String user) {
		addUserInformation(event, user, false);
	}

	/**
	* adds the specified user.
	*
	* @param event add to this event
	* @param user the specified user
	* @param notifyOnly for notify
	*/
	public void addUserInformation(final Properties event, final String user, final boolean notifyOnly) {
		if (notifyOnly) {
			event.setProperty("nuu", user);
		} else {
			event.setProperty("uu", user);
		}
	}

	/**
	* creates a new acl download request event.
	*
	* @return the new ACL request event
	*/
	public Properties createACLRequestEvent() {
		return createDataRequestEvent("acl");
	}

	/**
	* creates a new area notify event.
	*
	* @param unitIds the list of unit ids to send the event from
	* @param timeStamp the timestamp when the state has occured
	* @param notifyId the notify id
	* @param entry true if the area was entryied
	* @param positionEvent the position
	* @param trustedPosition true if the position is considered valid
	*
	* @return the new notify event
	*/
	public Properties createAreaNotifyEvent(final long[] unitIds,
                                            final long timeStamp,
                                            final long notifyId,
                                            final boolean entry,
                                            final GPSPositionEvent positionEvent,
                                            final boolean trustedPosition) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], timeStamp, (unitIds.length > 1));
		for (int i = 1; i < unitIds.length; i++) {
			properties.setProperty(new StringBuffer("u").append(i + 1).toString(), Long.toString(unitIds[i]));
		}
		properties.setProperty("nm", Long.toString((notifyId)));
		properties.setProperty("ne", boolean2String(entry));
		properties.setProperty("area", positionEvent.getArea().getAreaName());
		addPosition(properties, positionEvent, trustedPosition);
		return properties;
	}

	/**
	* create the data request event.
	*
	* @param request the request name
	*
	* @return the new data request event
	*/
	public Properties createDataRequestEvent(final String request) {
		final long[] unitIds = getAllUnitIds();
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], System.currentTimeMillis(), (unitIds.length > 1));
		properties.setProperty("req", request);
		return properties;
	}

	/**
	* creates a new GEO fence request event.
	*
	* @return the new GEO fence request event
	*/
	public Properties createGEOFRequestEvent() {
		final long[] unitIds = getAllUnitIds();
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], System.currentTimeMillis(), (unitIds.length > 1));
		properties.setProperty("req", VALUE_GEOF_REQUEST);
		return properties;
	}

	/**
	* creates a new geo event.
	*
	* @param unitIds the list of unit ids to send the event from
	* @param timeStamp the timestamp of the position
	* @param positionEvent the position
	* @param trustedPosition true if the position is considered valid
	*
	* @return the new geo event
	*/
	public Properties createGeoEvent(final long[] unitIds,
                                     final long timeStamp,
                                     final GPSPositionEvent positionEvent,
                                     final boolean trustedPosition) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], timeStamp, (unitIds.length > 1));
		for (int i = 1; i < unitIds.length; i++) {
			properties.setProperty(new StringBuffer("u").append(i + 1).toString(), Long.toString(unitIds[i]));
		}
		addPosition(properties, positionEvent, trustedPosition);
		return properties;
	}

	/**
	* creates a new keep alive event.
	*
	* <p>
	* Equivalent to the call<br>
	* createKeepAliveEvent(unitIds, null)
	*
	* @param unitIds the list of unit ids to send the event from
	*
	* @return the new keep alive event
	*/
	public Properties createKeepAliveEvent(final long[] unitIds) {
		return createKeepAliveEvent(unitIds, null);
	}

	/**
	* creates a new keep alive event.
	*
	* @param unitIds the list of unit ids to send the event from
	* @param remark the remark
	*
	* @return the new keep alive event
	*/
	public Properties createKeepAliveEvent(final long[] unitIds, final String remark) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], System.currentTimeMillis(), (unitIds.length > 1));
		for (int i = 1; i < unitIds.length; i++) {
			properties.setProperty(new StringBuffer("u").append(i + 1).toString(), Long.toString(unitIds[i]));
		}
		if (remark != null) {
			properties.setProperty("c", remark);
		}
		return properties;
	}

	/**
	* Creates a new measurement event.
	*
	* @param measurementType the measurement type
	* @param measurementValue the measurement value
	* @param timeStamp the time stamp
	*
	* @return the new measurement event
	*/
	public Properties createMeasurementEvent(final int measurementType, final String measurementValue, final long timeStamp) {
		final long unitId = getAllUnitIds()[0];
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitId, timeStamp, false);
		properties.setProperty("mt", Integer.toString(measurementType));
		properties.setProperty("mv", measurementValue);
		return properties;
	}

	/**
	* Creates a new measurement event.
	*
	* @param measurementType the measurement type
	* @param measurementValue the measurement value
	*
	* @return the new measurement event
	*/
	public Properties createMeasurementEvent(final int measurementType, final String measurementValue) {
		return createMeasurementEvent(measurementType, measurementValue, System.currentTimeMillis());
	}

	/**
	* creates a new notify event.
	*
	* @param unitId the unit id to send the event from
	* @param timeStamp the timestamp when the state was occured
	* @param notifyId the notify id
	* @param confirmation set to true if confirmation is needed
	*
	* @return the new notify event
	*/
	public Properties createNotifyEvent(final long unitId, final long timeStamp, final long notifyId, final boolean confirmation) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitId, timeStamp, false);
		properties.setProperty("nm", Long.toString((notifyId)));
		properties.setProperty("ne", boolean2String(confirmation));
		return properties;
	}

	/**
	* create new RFID event.
	*
	* @param tagId the RFID tag id
	*
	* @return the new event
	*/
	public Properties createRFIDTagEvent(final String tagId) {
		final long[] unitIds = getAllUnitIds();
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], System.currentTimeMillis(), (unitIds.length > 1));
		properties.setProperty(ATTRIBUTE_RFID_TAG, tagId);
		return properties;
	}

	/**
	* create new RFID event.
	*
	* @param tagId the RFID tag id
	*
	* @return the new event
	*/
	public Properties createRFIDTagEvent(final long tagId) {
		return createRFIDTagEvent(Long.toString(tagId));
	}

	/**
	* creates a new scanman event.
	*
	* @param type the type of the message
	* @param message the transmitted message
	*
	* @return the new scanman msg message event
	*/
	public Properties createScanmanMsgEvent(final int type, final String[] message) {
		return createScanmanMsgEvent(getAllUnitIds(), type, message);
	}

	/**
	* creates a new scanman event.
	*
	* @param unitIds the list of unit ids to send
	* @param type the type of the message
	* @param message the transmitted message
	*
	* @return the new scanman msg message event
	*/
	public Properties createScanmanMsgEvent(final long[] unitIds, final int type, final String[] message) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitIds[0], System.currentTimeMillis(), (unitIds.length > 1));
		properties.setProperty("st", Integer.toString(type));
		if (message != null) {
			if (message.length == 1) {
				properties.setProperty("si", getEncodedParameter(message[0]));
			} else {
				for (int i = 0; i < message.length; i++) {
					properties.setProperty(new StringBuffer("si").append(i + 1).toString(), getEncodedParameter(message[i]));
				}
			}
		}
		return properties;
	}

	/**
	* creates a new state event.
	*
	* <p>
	* Equivalent to the call - createStateEvent(unitId, timeStamp, stateModelId, stateId, null)
	*
	* @param unitId the unit id to send the event from
	* @param timeStamp the timestamp when the state was occured
	* @param stateModelId the state model id
	* @param stateId the state Id
	*
	* @return the new state event
	*/
	public Properties createStateEvent(final long unitId, final long timeStamp, final long stateModelId, final long stateId) {
		return createStateEvent(unitId, timeStamp, stateModelId, stateId, null);
	}

	/**
	* creates a new state event.
	*
	* @param unitId the unit id to send the event from
	* @param timeStamp the timestamp when the state was occured
	* @param stateModelId the state model id
	* @param stateId the state Id
	* @param remark the remark for this statechange
	*
	* @return the new state event
	*/
	public Properties createStateEvent(final long unitId, final long timeStamp, final long stateModelId, final long stateId, final String remark) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitId, timeStamp, false);
		properties.setProperty("m", Long.toString((stateModelId)));
		properties.setProperty("s", Long.toString((stateId)));
		if (remark != null) {
			properties.setProperty("c", remark);
		}
		return properties;
	}

	/**
	* creates a new use  event.
	*
	* @param unitId the unit id of the event is sent from
	* @param timeStamp the timestamp
	* @param user the name of the user
	* @param login set to true if the user is login or false if the user is logout
	*
	* @return the new use event
	*/
	public Properties createUseEvent(final long unitId, final long timeStamp, final String user, final boolean login) {
		final Properties properties = new Properties();
		addGeneralParameters(properties, unitId, timeStamp, false);
		properties.setProperty("uu", user);
		properties.setProperty("ul", boolean2String(login));
		return properties;
	}

	/**
	* reads all configured unit id's.
	*
	* @return the list of available ids
	*/
	public long[] getAllUnitIds() {
		final Collection unitIds = new ArrayList();
		final StringTokenizer st = new StringTokenizer(configuration.getProperty("wwt.unitIds"));
		while (st.hasMoreTokens()) {
			final String alias = new StringBuffer("wwt.unitId.").append(st.nextToken()).toString();
			if (configuration.getProperty(alias) != null) {
				unitIds.add(new Long(configuration.getProperty(alias).trim()));
			} else {
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer("getAllUnitIds() configured alias not found '").append(alias).append("'").toString());
				}
			}
		}
		final long[] ids = new long[unitIds.size()];
		int i = 0;
		final Iterator iterator = unitIds.iterator();
		while (iterator.hasNext()) {
			ids[i] = ((Long) iterator.next()).longValue();
			i++;
		}
		return ids;
	}

	/**
	* adds the hardware serial number to specified event.
	*
	* @param properties the event for the hardware serial number
	*/
	public void addHardwareSerialNumber(final Properties properties) {
		properties.setProperty("hwsn", this.hardwareSerialNumber);
	}

	/**
	* initialize with the hardware serial number of the unit.
	*
	* @param rtsEndpoint the rts endpoint
	* @param configuration the configuration
	* @param hwsn the hardware serial number
	*/
	public void init(final RTSEndpoint rtsEndpoint, final Properties configuration, final String hwsn) {
		this.hardwareSerialNumber = hwsn;
		init(rtsEndpoint, configuration);
	}

	/**
	* initialize.
	*
	* @param rtsEndpoint the rts endpoint
	* @param configuration the configuration
	*/
	public void init(final RTSEndpoint rtsEndpoint, final Properties configuration) {
		if (configuration == null || configuration.size() == 0) {
			throw new IllegalArgumentException("configuration is empty");
		}
		final boolean usePureTLS = ConfigParserUtil.parseBoolean(configuration.getProperty("network.event.protocol.ssl.pureTLS"));
		if (usePureTLS) {
			final Protocol pureTLSProtocol = new Protocol("https", new PureTLSProtocolSocketFactory(), 443);
			Protocol.registerProtocol("https", pureTLSProtocol);
        }
		final SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
		final HostConfiguration hostConf = new HostConfiguration();
		final HttpClient httpClient = new HttpClient(connectionManager);
		final HttpConnectionManagerParams httpParams = new HttpConnectionManagerParams();
		final HostParams hostParams = new HostParams(httpParams);
		if (configuration != null) {
			try {
				connectionTimeout = new ThresholdProperty(configuration, "network.event.connectionTimeout", Integer.class);
			} catch (Exception e) {
				log.error("runs during configure connectionTimeout into", e);
				log.error(configuration);
				connectionTimeout = new ThresholdProperty("network.event.connectionTimeout", new Integer(DEFAULT_CONNECTION_TIMEOUT));
			}
			try {
				socketTimeout = new ThresholdProperty(configuration, "network.event.socketTimeout", Integer.class);
			} catch (Exception e) {
				log.error("runs during configure socketTimeout into", e);
				socketTimeout = new ThresholdProperty("network.event.socketTimeout", new Integer(DEFAULT_SOCKET_TIMEOUT));
			}
		} else {
			connectionTimeout = new ThresholdProperty("network.event.connectionTimeout", new Integer(DEFAULT_CONNECTION_TIMEOUT));
			socketTimeout = new ThresholdProperty("network.event.socketTimeout", new Integer(DEFAULT_SOCKET_TIMEOUT));
		}
		httpParams.setConnectionTimeout(((Integer) connectionTimeout.getProperty(0)).intValue());
		httpParams.setSoTimeout(((Integer) socketTimeout.getProperty(0)).intValue());
		httpParams.setStaleCheckingEnabled(ConfigParserUtil.parseBoolean(configuration.getProperty("network.event.http.staleChecking")));
		try {
			hostConf.setHost(new HttpHost(""));
		} catch (Exception e) {
			log.error("Unable to set host: \"\"", e);
		}
		hostConf.setParams(hostParams);
		httpClient.setHostConfiguration(hostConf);
		connectionManager.setParams(httpParams);
		this.httpClient = httpClient;
		if (configuration != null) {
			this.configuration = configuration;
			eventSender.setRtsEndpoint(rtsEndpoint);
			compressedEventSender.setRtsEndpoint(rtsEndpoint);
			multiEventSender.setRtsEndpoint(rtsEndpoint);
			final boolean connectionKeepAlive = ConfigParserUtil.parseBoolean(
					configuration.getProperty("network.event.http.keepAlive"));
			eventSender.setConnectionKeepAlive(connectionKeepAlive);
			compressedEventSender.setConnectionKeepAlive(connectionKeepAlive);
			multiEventSender.setConnectionKeepAlive(connectionKeepAlive);
			udpEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("network.event.protocol.udp"));
			tcpFallbackEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("network.event.protocol.udp.fallbackTCP"));
			tcpFallbackAfterRetries = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.fallbackTCP.retry").trim());
			if (udpEnabled) {
				if (log.isDebugEnabled()) {
					log.debug("UDPEventSender is enabled");
				}
				try {
					UDPEventSender.getSharedInstance().init(rtsEndpoint, configuration);
				} catch (IOException e) {
					log.error("runs during init UDPEventSender into", e);
					udpEnabled = false;
				}
			}
		}
	}

	/**
	* checks if the configuration is a good candidate for UDP or not.
	*
	* @param payloads a list of objects holding payload and optional binary data,
	* serializable binary data as byte arrays.
	*
	* @return true if a good candidate for UDP
	*/
	public boolean isUDPappropriate(final List payloads) {
		if (udpEnabled) {
            if (tcpFallbackEnabled && errorCounter > tcpFallbackAfterRetries) {
                // too many errors, fall back to TCP
                return false;
            }
            if (payloads.size() == 1 && EventUtil.isEndpointNameUsed((Properties) payloads.get(0))) {
                return false;
            }
			return true;
		}
		return false;
	}

	/**
	* send list of serializable events / payloads.
	*
	* @param payloads list of serializable events / payloads, usually an instance of java.util.Properties
	*
	* @return the server response
	*
	* @exception IOException if an IO error occured during send events to
	* the configured endpoint.
	*/
	public byte[][] send(final List payloads) throws IOException {
        if (isUDPappropriate(payloads)) {
            try {
                return UDPEventSender.getSharedInstance().send(payloads);
            } catch (UDPoverstepMTUException e) {
                if (tcpFallbackEnabled) {
                    // try it via TCP
                    if (log.isWarnEnabled()) {
                        log.warn("MTU oversteping, try TCP", e);
                    }
                } else {
                    if (log.isFatalEnabled()) {
                        log.fatal("MTU oversteping and not TCP fallback enabled!");
                    }
                    throw e;
                }
            } catch (IOException e) {
                errorCounter++;
                throw e;
            }
        }
        final byte[][] responses;
		if (payloads.size() > 1) {
		    try {
                responses = multiEventSender.send(httpClient, payloads);
		    } catch (IOException e) {
			    errorCounter++;
				adjustTimeout();
				throw e;
		    }
        } else {
            responses = new byte[1][];
            try {
                responses[0] = send((Properties) payloads.get(0));
            } catch (IOException e) {
                errorCounter++;
				adjustTimeout();
                throw e;
            }
        }
        if (errorCounter != 0) {
            // reset counter and timeouts
            errorCounter = 0;
			adjustTimeout();
        }
        return responses;
	}

	/**
	* shared helper method to add the general parameters (unit id and timestamp) to an event.
	*
	* @param properties the properties to add
	* @param unitId the unit id
	* @param timeStamp the timestamps
	* @param append true if the event is sent from more than one unit
	*/
	protected void addGeneralParameters(
			final Properties properties,
			final long unitId,
			final long timeStamp,
			final boolean append) {
		if (append) {
			properties.setProperty("u1", Long.toString((unitId)));
		} else {
			properties.setProperty("u", Long.toString((unitId)));
		}
		properties.setProperty("t", Long.toString((timeStamp)));
	}

	/**
	* Helper to convert a boolean value into a string representation.
	*
	* @param value the boolean value
	*
	* @return a string representaion of the boolean value [0|1]
	*/
	protected String boolean2String(final boolean value) {
		return (value ? "1" : "0");
	}

	/**
	* gets a nullsave parameter value.
	*
	* @param value the orginal value
	*
	* @return the value or the string '[null]' if value is null
	*/
	protected String getEncodedParameter(final String value) {
		if (value == null) {
			return "[null]";
		}
		return value;
	}

	/**
	* send a serializable event / payload.
	*
	* @param payload serializable event / payload, usually an instance of java.util.Properties
	*
	* @return the server response
	*
	* @exception IOException if an IO error occured during send events to
	* the configured endpoint.
	*/
	protected byte[] send(final Properties payload) throws IOException {
		if (payload.containsKey("r") || BinaryEventPayload.isBinaryPayloadAttached(payload) || EventUtil.isEndpointNameUsed(payload)) {
			return compressedEventSender.send(httpClient, payload);
		}
		return eventSender.send(httpClient, payload);
	}

	/**
	* adjust the connection and socket timeouts to the current number of errors.
	*/
	private void adjustTimeout() {
		final HttpConnectionManagerParams httpParams = httpClient.getHttpConnectionManager().getParams();
		int timeout = ((Integer) connectionTimeout.getProperty(errorCounter)).intValue();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("set connection timeout to ").append(timeout).toString());
		}
		httpParams.setConnectionTimeout(timeout);
		timeout = ((Integer) socketTimeout.getProperty(errorCounter)).intValue();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("set socket timeout to ").append(timeout).toString());
		}
		httpParams.setSoTimeout(timeout);
	}

}
