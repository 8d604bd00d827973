/*
 * Runs a Linux wireless network channel through wpa_supplicant and minit service definitions.
 * configure writes the supplicant configuration and builds the wait, link and address-assignment
 * services. It wires them into the network service's dependencies, restarts the link when anything
 * changed, and then opens a control interface that reports to this channel and its error handler.
 * connect starts the services and blocks on establishSync until wpaSupplicantEvent reports a
 * connection or the timeout passes, and disconnect stops them again. Connection state is always
 * read from the control interface's status properties, so configure is expected to run first to
 * set the configuration, device and timeouts.
 */
package de.seldelia.infoman.io.linux.comm2.channel.wifi;

import de.seldelia.infoman.io.InfomanCommunicationUnavailableException;
import de.seldelia.infoman.io.linux.comm.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.RouteUtil;
import de.seldelia.infoman.io.linux.comm.wlan.IWConfigUtil;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.WpaSupplicantConf;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.WpaSupplicantUtil;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceUtil;
import de.seldelia.infoman.io.linux.comm2.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm2.channel.AbstractChannel;
import de.seldelia.infoman.io.linux.comm2.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.WirelessInterfaceData;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.PropertiesUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WifiChannel extends AbstractChannel implements ControlInterfaceListener {
	private static final Log log = LogFactory.getLog(WifiChannel.class);

	/**
	 * Message passed to fireCommunicationInformation when wpa_supplicant reports a completed
	 * connection, either from a status query or from a connect event.
	 */
	private static String WLAN_CONNECTED = "WLAN_CONNECTED";
	private static final String WPA_AP_MAC_KEY = "bssid";
	/**
	 * Prefix of the access point message, sent as "AP_MAC_ADDR:<mac>".
	 */
	private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";
	/**
	 * Milliseconds: the value is also passed to Object.wait in waitForEstablishedConnection, and
	 * each wait there may use the full amount.
	 */
	private static final int DEFAULT_ESTABLISH_TIMEOUT = 30000;
	private static final int DEFAULT_CTRL_REQUEST_TIMEOUT = 30000;
	private static final String WPA_STATE_KEY = "wpa_state";
	private static final String WPA_STATE_COMPLETED = "COMPLETED";

	final NetUtil netUtil = new NetUtil();

	/**
	 * Monitor that waitForEstablishedConnection waits on and that a CTRL-EVENT-CONNECTED event
	 * notifies; both sides hold it, so a notification can't slip in between the state check and
	 * the wait.
	 */
	private final Object establishSync = new Object();

	/**
	 * Registered as a communication listener in the constructor and as a control interface
	 * listener, so it must be attached and detached together with controlInterface.
	 */
	private final WififChannelErrorHandler errorHandler;

	/**
	 * Null until configure or connect opens it, and null again after disconnect; every status read
	 * checks for null and then reports "not connected".
	 */
	private ControlInterface controlInterface;

	/**
	 * Trimmed value of network.dns.type; only "comm" makes setDefaultRoute write nameservers.
	 */
	private String dnsType;
	
	/**
	 * Null when no network.wifi.addr.dns entries are configured, which skips nameserver updates.
	 */
	protected InetAddress[] dnsServers;

	private int ctrlRequestTimeout;

	private int establishTimeout;

	/**
	 * Error count at which executeWorkaround reassociates instead of delegating to the superclass.
	 */
	private int maxCommunicationErrosBeforeReassociate;

	private int minimalLinkQuality;

	public WifiChannel(CommunicationManagerControl communicationManager) {
		super(log, communicationManager);
		setName("wifi");
		// The handler gets this channel so it can trigger workarounds and messages on it.
		this.errorHandler = new WififChannelErrorHandler(this);
		addInfomanCommunicationListener(errorHandler);
	}

	public void configure(Properties configuration) throws IOException {
		this.init(configuration);

		setDevice(configuration.getProperty("network.wifi.deviceName"));

		establishTimeout = ConfigParserUtil.getInteger(this.configuration,
				"network.wifi.establishTimeout", DEFAULT_ESTABLISH_TIMEOUT);

		ctrlRequestTimeout = ConfigParserUtil.getInteger(this.configuration,
				"network.wifi.ctrlRequestTimeout",
				DEFAULT_CTRL_REQUEST_TIMEOUT);

		// These thresholds go to the superclass; only the reassociate threshold is kept here.
		setErrorCountBeforeReconnect(ConfigParserUtil.getInteger(configuration,
				"network.wifi.error.maxCommunicationErrosBeforeDisconnect"));
		setErrorCountBeforeReset(ConfigParserUtil.getInteger(configuration,
				"network.wifi.error.maxCommunicationErrorsBeforeCardEjectInsert"));
		this.maxCommunicationErrosBeforeReassociate = ConfigParserUtil
				.getInteger(configuration,
						"network.wifi.error.maxCommunicationErrosBeforeReassociate");

		this.minimalLinkQuality = ConfigParserUtil
				.getInteger(
						configuration,
						"network.wifi.networkInRangeMonitor.minimumLinkQualityTreshHold");

		// network.dev must be set; only the exact values "wifi" or "wlan" enable the wireless
		// services.
		boolean wifiEnabled = isWifiConfigured(this.configuration
				.getProperty("network.dev"));

		MinitUtil minit = new MinitUtil();

		if (wifiEnabled) {

			// The error handler and DNS settings are only loaded when wifi is enabled, so
			// setDefaultRoute relies on this branch having run.
			errorHandler.init(configuration);

			loadDNSsettings();

			MinitService network = minit.get(this.configuration
					.getProperty("network.service.name"));

			MinitService wifi = MinitParser.parse(this.configuration,
					"network.wifi.service");
			MinitService link = MinitParser.parse(this.configuration,
					"network.wifi.service.link");
			MinitService addrAssignment = getAddressAssignmentService();
			MinitService wait = MinitParser.parse(this.configuration,
					"network.wifi.service.wait");

			// The wait service is created on its own because the wifi service depends on it, and
			// only the other services feed the change check below.
			minit.create(wait);

			// clean up
			minit
					.remove(new StringBuffer().append(wifi.getName()).append(
							"/gw").toString());
			minit.remove(new StringBuffer().append(network.getName()).append(
					"/wifi0").toString());

			// add dependencies for network service
			DependsBuilder depends = new DependsBuilder(network.getDepends());
			// The network service gains the wifi service as a dependency; the eth service name is
			// also handed to the builder.
			depends.add(wifi, 3, this.configuration
					.getProperty("network.eth.service.name"));
			network.setDepends(depends.getDepends());

			// collect dependencies for the wifi service
			depends = new DependsBuilder();
			// The wifi service depends on wait, the link and, when one is configured, the
			// address-assignment service.
			depends.add(wait, 1);
			depends.add(link.getName());
			if (addrAssignment != null) {
				depends.add(addrAssignment.getName());
			}

			// add depends to wifi service
			wifi.setDepends(depends.getDepends());

			// Each of the following steps reports whether it changed something; their results are
			// fed into updated, which the restart check reads.
			NotResetableBoolean updated = new NotResetableBoolean();

			// The supplicant configuration file is written before the services, so a restarted
			// link sees the new network entries.
			updated.setValue(updateNetworkConfiguration(this.configuration));

			updated.setValue(minit.create(network));
			updated.setValue(minit.create(wifi));
			updated.setValue(minit.create(link));
			updated.setValue(minit.create(addrAssignment));

			// restart supplicant and address assignment whenever the
			// configuration has changed
			if (updated.isValue()) {
				restartWpaSupplicantDaemon(link);

				if (addrAssignment != null) {
					MSVC.restart(addrAssignment);
				}
			}

			// additional safety net to run restart whenever link service isn't
			// running after configuration updates
			try {
				// Any exception from the PID lookup is treated as "link not running" and triggers
				// the same restart as a configuration change.
				MSVC.getPID(link.getName());
			} catch (Exception ex) {
				restartWpaSupplicantDaemon(link);

				if (addrAssignment != null) {
					MSVC.restart(addrAssignment);
				}
			}

			// Opened only after the link service has been started or restarted above, with the
			// establish timeout passed to the factory.
			controlInterface = ControlInterfaceUtil.create(getDevice(),
					establishTimeout);
			controlInterface.setCtrlRequestTimeout(ctrlRequestTimeout);

			// init monitor service
			controlInterface.addListener(this);
			errorHandler.setControlInterface(controlInterface);
			controlInterface.addListener(errorHandler);

			try {
				// An existing connection is announced right away; failures here are only logged,
				// so configure still completes.
				if (isConnected()) {
					InetAddress address = getInetAddress();
					if (address != null) {
						fireConnect(address);
					} else {
						log
								.error("initService() isConnected() returns true but no ipAddress received. WifiMonitor isn't started.");
					}
				}
			} catch (Exception ex) {
				log.error("initService() runs during get ipAddress into", ex);
			}

		} else {
			// When wifi is disabled, it is dropped from the network service dependencies, and the
			// link and DHCP services are only stopped when that changed the stored service.
			MinitService network = minit.get(this.configuration
					.getProperty("network.service.name"));

			network.getDepends().remove(
					this.configuration.getProperty("network.wifi.service.name"));

			if (minit.create(network)) {
				try {
					MSVC.stop(this.configuration
							.getProperty("network.wifi.service.link.name"));
					MSVC.stop(this.configuration
							.getProperty("network.wifi.service.dhcp.name"));
				} catch (IOException ex) {
					// the services may not have been started, ignore that case
					if (ex.getMessage().indexOf("no such service") >= 0) {
						if (log.isTraceEnabled()) {
							log
									.trace(new StringBuffer()
											.append("no such service: ")
											.append(ex.getMessage()).toString());
						}
					} else {
						throw ex;
					}
				}
			}
		}

		log.trace("initService() - done");

	}

	/**
	 * Powers the module on if needed, returns at once when already connected, and otherwise starts
	 * the services and blocks until an address is known.
	 */
	public void connect() throws IOException {
		log.trace("connect()");

		if (!powerManagement.isModuleState("WIFI")) {
			powerManagement.setModuleState("WIFI", true);
		}

		if (isConnected()) {
			log.trace("connect() - already connected, nothing to do");
			return;
		}

		// While wpa_supplicant is still associating, the running services and control interface
		// are kept, and only the wait below runs.
		if (!isAssociating()) {

			MinitService link = MinitParser.parse(configuration,
					"network.wifi.service.link");

			MSVC.start(link);

			MinitService addrAssignment = getAddressAssignmentService();

			if (addrAssignment != null) {
				MSVC.start(addrAssignment);
			}

			// The old interface is detached from both listeners before closing, so late events
			// from it reach neither this channel nor the handler; close failures are only logged.
			if (controlInterface != null) {
				log
						.warn("connect() old controllInterface still active, closing it");
				controlInterface.removeListener(this);
				controlInterface.removeListener(errorHandler);
				errorHandler.setControlInterface(null);

				try {
					controlInterface.close();
				} catch (Exception ex) {
					log
							.error(
									"connect() trying to close old controlInterface runs into",
									ex);
				}
				controlInterface = null;
			}

			controlInterface = ControlInterfaceUtil.create(getDevice(),
					establishTimeout);
			controlInterface.setCtrlRequestTimeout(ctrlRequestTimeout);

			// registration
			errorHandler.setControlInterface(controlInterface);
			controlInterface.addListener(this);
			controlInterface.addListener(errorHandler);
		}

		try {
			// Throws InfomanCommunicationUnavailableException on timeout; fireConnect runs only
			// with a non-null address.
			InetAddress inetAddress = waitForEstablishedConnection(establishTimeout);
			// notify listeners
			fireConnect(inetAddress);
		} catch (IOException ex) {
			throw ex;
		}

		log.trace("connect() - done");
	}

	/**
	 * Order: listeners are warned first, then the address service, control interface and link are
	 * stopped, and listeners hear about the disconnect last.
	 */
	public void disconnect() throws IOException {
		log.trace("disconnect()");

		fireBeforeDisconnect();

		MinitService addrAssignment = getAddressAssignmentService();

		if (addrAssignment != null) {
			MSVC.stop(addrAssignment);
		}

		if (controlInterface != null) {
			this.controlInterface.removeListener(this);
			this.controlInterface.removeListener(errorHandler);
			
			try {
				controlInterface.close();
			} catch (Exception ex) {
				log
						.error(
								"disconnect() trying to close old controlInterface runs into",
								ex);
			}

			controlInterface = null;
		}

		MSVC.stop(configuration.getProperty("network.wifi.service.link.name"));

		fireDisconnect();

		log.trace("disconnect() - done");
	}

	/**
	 * ChannelUtil decides from the counter and the reassociate threshold; a reassociation needs an
	 * open control interface and is announced before it is requested.
	 */
	public boolean executeWorkaround(int errorCounter) throws IOException {
		if (ChannelUtil.isWorkaroundNecessary(errorCounter,
				this.maxCommunicationErrosBeforeReassociate)) {
			fireCommunicationInformation("REASSOCIATE:commError");

			this.controlInterface.reassociate();
			return true;
		} else {
			return super.executeWorkaround(errorCounter);
		}
	}

	public void fireCommunicationInformation(String msg) {
		super.fireCommunicationInformation(msg);
	}

	/**
	 * Sends WLAN_CONNECTED and, if a bssid is present, "AP_MAC_ADDR:<bssid>" only when the current
	 * wpa_state is COMPLETED; without a control interface nothing is sent.
	 */
	public synchronized void fireInitialCommunicationInformation()
			throws IOException {
		log.trace("fireInitialCommunicationInformation()");
		if (controlInterface != null) {
			Properties wpaStatus = controlInterface.status();

			if (wpaStatus.containsKey(WPA_STATE_KEY)
					&& wpaStatus.getProperty(WPA_STATE_KEY).equals(
							WPA_STATE_COMPLETED)) {
				this.fireCommunicationInformation(WLAN_CONNECTED);

				if (wpaStatus.containsKey(WPA_AP_MAC_KEY)) {
					String mac = StringUtils.trimToNull(wpaStatus
							.getProperty(WPA_AP_MAC_KEY));

					this.fireCommunicationInformation(new StringBuffer()
							.append(AP_MAC_ADDRESS).append(":").append(mac)
							.toString());
				}
			}
		}
	}

	/**
	 * Builds a fresh service on every call from the configuration; network.wifi.addr must be set,
	 * and any value other than "static" selects DHCP. As a side effect it stores that value in
	 * addrType.
	 */
	public MinitService getAddressAssignmentService() throws IOException {

		addrType = configuration.getProperty("network.wifi.addr");

		MinitService addrAssignment = null;

		if (addrType.equals("static")) {
			// create a static address service for the wlan interface
			List params = new ArrayList();

			// #0 wlan device name
			params.add(getDevice());
			// #1 static IP address
			params.add(configuration.getProperty("network.wifi.addr.ip"));
			// #2 subnet mask
			params.add(configuration.getProperty("network.wifi.addr.netmask"));

			// #3 default gateway, empty if not configured
			if (configuration.containsKey("network.wifi.addr.gw")) {
				params.add(configuration.getProperty("network.wifi.addr.gw"));
			} else {
				params.add("");
			}
			
			// stringify parameters
			String[] paramsArr = new String[params.size()];

			// MessageFormat takes an Object array, so the list is copied into an array of the same
			// length.
			System.arraycopy(params.toArray(), 0, paramsArr, 0, params.size());

			// add parameters to properties
			Properties filledProperties = new Properties();
			// The filled value goes into a copy so the shared configuration keeps its raw
			// template.
			filledProperties.putAll(configuration);

			filledProperties.setProperty(
					"network.wifi.service.addr.params", MessageFormat.format(
							configuration
									.getProperty("network.wifi.service.addr.params"),
							paramsArr));

			// parse properties
			addrAssignment = MinitParser.parse(filledProperties,
					"network.wifi.service.addr");
		} else {
			Properties filledProperties = new Properties();
			filledProperties.putAll(configuration);

			// For DHCP, {0} in the template becomes the device and {1} the configured script.
			filledProperties.setProperty(
					"network.wifi.service.dhcp.params", MessageFormat.format(
							configuration
									.getProperty("network.wifi.service.dhcp.params"),
							new String[] {
									getDevice(),
									configuration
											.getProperty("network.wifi.service.dhcp.script") }));

			addrAssignment = MinitParser.parse(filledProperties,
					"network.wifi.service.dhcp");
		}

		return addrAssignment;
	}

	public ControlInterface getControlInterface() {
		return this.controlInterface;
	}

	/**
	 * A level quality of -256 is reported as 0, and so is any failure, so 0 covers both "no
	 * signal" and "could not read".
	 */
	public int getLinkQuality() throws IOException {
		try {
			WirelessInterfaceData wireless = netUtil
					.getWirelessInterfaceData(getDevice());
			if (wireless.getLevelQuality() == -256) {
				return 0;
			} else {
				return wireless.getLinkQuality();
			}
		} catch (Exception ex) {
			log.error("getLinkQuality() runs into", ex);
			return 0;
		}
	}

	public int getMinimalLinkQuality() {
		return minimalLinkQuality;
	}

	/**
	 * Adds "address" to the iwconfig parameters only when an address is assigned; any failure is
	 * logged and rethrown as an IllegalStateException with class name and message.
	 */
	public Map getStatusInformation() {
		try {
			Map infos = IWConfigUtil.getWLANParameters(getDevice());

			InetAddress address = getInetAddress();

			if (address != null) {
				infos.put("address", address.toString());
			}

			return infos;

		} catch (Exception ex) {
			log.error("getStatusInformation()", ex);
			throw new IllegalStateException(new StringBuffer().append(
					ex.getClass().getName()).append(":").append(ex.getMessage())
					.toString());
		}
	}

	/**
	 * A single status query serves both checks: wpa_state must be COMPLETED and ip_address must
	 * parse to an address.
	 */
	public synchronized boolean isConnected() throws IOException {
		log.trace("isConnected()");

		// possibly the device isn't ready (died ...) or got removed
		if (controlInterface != null) {
			Properties wpaStatus = controlInterface.status();

			return PropertiesUtil.isSet(wpaStatus, WPA_STATE_KEY,
					WPA_STATE_COMPLETED)
					&& getInetAddress(wpaStatus) != null;
		} else {
			return false;
		}
	}

	/**
	 * After the superclass reset it pauses 5 seconds; an interrupt is logged and the method
	 * returns normally.
	 */
	public void resetWorkaround() throws IOException {
		super.resetWorkaround();

		try {
			Thread.sleep(5000l);
		} catch (InterruptedException ex) {
			log.error("resetWorkaround() runs into", ex);
		}

		log.trace("resetWorkaround() - after sleep");
	}

	/**
	 * Stops DHCP, then the link, kills any remaining wpa_supplicant process and restarts the link.
	 * "no such service" errors are tolerated, and other IOExceptions abort before the restart. The
	 * address service is not restarted here; callers do that.
	 */
	public void restartWpaSupplicantDaemon(MinitService link)
			throws IOException {

		// stop dhcp service (dhcpcd) service
		try {
			MSVC.stop(configuration.getProperty("network.wifi.service.dhcp.name").trim());
		} catch (IOException ex) {
			// the dhcp client may not have been started, ignore that case
			if (ex.getMessage().indexOf("no such service") >= 0) {
				log.trace(new StringBuffer().append("no such service: ")
						.append(ex.getMessage()).toString());
			} else {
				throw ex;
			}
		}

		// restart wpa_supplicant daemon
		try {
			// stop the daemon
			MSVC.stop(link.getName());
		} catch (IOException ex) {
			// wpa_supplicant may not have been started, ignore that case
			if (ex.getMessage().indexOf("no such service") >= 0) {
				log.trace(new StringBuffer().append("no such service: ")
						.append(ex.getMessage()).toString());
			} else {
				throw ex;
			}
		}

		// kill any leftover wpa_supplicant process
		try {
			// A failing killall, e.g. when no process is left, is only traced.
			execService.executeBlocking(new String[] { "killall", "-KILL",
					"wpa_supplicant" });
		} catch (Exception ex) {
			log.trace("no wpa_supplicant to kill");
		}

		// start the daemon
		MSVC.restart(link);
	}

	/**
	 * Nameservers are written only when DNS entries exist and network.dns.type is "comm"; the
	 * result reflects only the route change.
	 */
	public boolean setDefaultRoute() throws IOException {
		log.trace("setDefaultRoute()");
		boolean result = RouteUtil.setDefaultRoute(getGateway("network.wifi"));

		// set dns settings
		if (dnsServers != null && dnsType.equals("comm")) {
			DNSResolverUtil.setNameservers(dnsServers);
		}

		log.trace("setDefaultRoute() done");
		return result;
	}

	/**
	 * Acts only when the module state differs. Disabling also unloads libertas_cs before libertas,
	 * since the card module uses the core one; unload errors are logged.
	 */
	public void setEnableHardware(boolean enable) throws IOException {
		if (powerManagement.isModuleState("WIFI") != enable) {
			powerManagement.setModuleState("WIFI", enable);
			if (!enable) {
				try {
					// unload the libertas driver modules
					execService.executeBlocking(new String[] { "rmmod",
							"libertas_cs" });

					execService.executeBlocking(new String[] { "rmmod",
							"libertas" });
				} catch (Exception ex) {
					log.error("setWifiEnabled() unloading libertas driver runs into:", ex);
				}
			}
		}
	}

	/**
	 * Writes the supplicant file only when at least one network.wifi network entry exists. It
	 * returns true only if the write reports a change; parse or write failures are logged and
	 * yield false, so they never trigger a restart.
	 */
	public boolean updateNetworkConfiguration(Properties properties) {
		Properties[] networkConfiguration = ConfigParserUtil.getPropertiesArray(
				properties, "network.wifi");

		WpaSupplicantUtil supplicantUtil = new WpaSupplicantUtil();
		WpaSupplicantConf wpaConf = null;
		boolean wpaConfUpdated = false;

		if (networkConfiguration.length > 0) {
			try {
				wpaConf = WpaSupplicantConf.parse(properties);
			} catch (Exception ex) {
				log.error("parsing WpaSupplicantConfiguration runs into:", ex);
			}

			if (wpaConf != null) {
				try {
					wpaConfUpdated = supplicantUtil.write(wpaConf);
				} catch (Exception ex) {
					log
							.error("writing WpaSupplicantConfiguration runs into:",
									ex);
				}
			}
		}

		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append(
					"wpasupplicant configuration file updated: ").append(
					wpaConfUpdated).toString());
		}

		return wpaConfUpdated;
	}

	/**
	 * Waits 2 seconds before checking the module, then powers it on if it is off; all errors are
	 * logged and swallowed.
	 */
	public void wakeupAfterStandby() {
		log.trace("wakeupAfterStandby()");
		try {
			log.trace("Sleep 2 seconds");
			Thread.sleep(2000);
		} catch (Exception ex) {
			log.error("runs into", ex);
		}

		try {
			// if the wlan card is not set, set it
			if (!powerManagement.isModuleState("WIFI")) {
				log.warn("Wifi Card not inserted yet, trying to insert it");

				powerManagement.setModuleState("WIFI", true);
			}
		} catch (Exception ex) {
			log.error("inserting Wifi Card runs into", ex);
		}
	}

	public void wpaSupplicantError(ControlInterfaceException ex) {
		log.error("wpaSupplicantError()", ex);
	}

	public void wpaSupplicantEvent(ControlInterfaceEvent event) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("wpaSupplicantEvent() ").append(
					event).toString());
		}

		// The tag must appear after position 0, as it does when a priority prefix such as "<3>"
		// precedes it.
		if (event.getMessage().indexOf("CTRL-EVENT-DISCONNECTED") > 0) {

			// A disconnect event sends "DISCONNECTED" and notifies listeners but doesn't wake a
			// waiting connect.
			this.fireCommunicationInformation("DISCONNECTED");

			// notify listeners about the lost connection
			fireDisconnect();

		} else if (event.getMessage().indexOf("CTRL-EVENT-CONNECTED") > 0) {

			// E.g. "<3>CTRL-EVENT-CONNECTED - Connection to 00:11:22:33:44:55 completed": the text
			// between the last "Connection to " and " completed" is trimmed to "00:11:22:33:44:55"
			// and sent as "AP_MAC_ADDR:00:11:22:33:44:55".
			int indexOfCompleted = event.getMessage().indexOf(" completed");

			if (indexOfCompleted > 0) {
				this.fireCommunicationInformation(WLAN_CONNECTED);

				String connection = "Connection to ";
				int connectionLength = connection.length();
				int lastIndexTo = event.getMessage().lastIndexOf(connection);

				if (lastIndexTo > 0
						&& (lastIndexTo + connectionLength < indexOfCompleted)) {
					String mac = StringUtils
							.trimToNull(event.getMessage().substring(
									lastIndexTo + connectionLength,
									indexOfCompleted));

					if (mac != null) {
						this.fireCommunicationInformation(new StringBuffer()
								.append(AP_MAC_ADDRESS).append(":").append(mac)
								.toString());
					}
				}
			}

			// The connect event fires only once an address is known; otherwise a later event or
			// the waiting connect covers it.
			try {
				InetAddress address = getInetAddress();

				if (address != null) {
					// notify listener when connected and ip address is
					// assigned
					fireConnect(address);
				}
			} catch (IOException ex) {
				log.error(
						"wpaSupplicantEvent() runs during fireConnect event into",
						ex);
			}


			// notify synchronisation object
			synchronized (establishSync) {
				// Waiters are woken even without an address, so waitForEstablishedConnection
				// re-reads the status itself.
				establishSync.notifyAll();
			}
		}
	}

	/**
	 * Returns null when ip_address is missing or can't be converted; conversion errors are logged
	 * with the whole status.
	 */
	protected InetAddress getInetAddress(Properties wpaStatus) {
		log.trace("getInetAddress(wpaStatus)");
		// if no IP Address has been assigned, the establisment of a connection
		// isn't finished
		if (wpaStatus.containsKey("ip_address")) {
			try {
				InetAddress address = InetAddress.getByName(wpaStatus
						.getProperty("ip_address"));
				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer().append("getInetAddress() ")
							.append(address).toString());
				}
				return address;
			} catch (UnknownHostException ex) {
				if (log.isErrorEnabled()) {
					log.error(
							new StringBuffer().append(
									"getInetAddress() runs into '").append(
									PropertiesUtil.toString(wpaStatus)).append(
									"'").toString(), ex);
				}
			}
		} else {
			log.trace("getInetAddress(wpaStatus) - no assigend");
		}
		return null;

	}

	protected InetAddress getInetAddress() throws IOException {
		log.trace("getInetAddress()");

		// possibly the device isn't ready (died ...) or got removed
		if (controlInterface != null) {
			Properties wpaStatus = controlInterface.status();

			return getInetAddress(wpaStatus);
		} else {
			return null;
		}

	}

	/**
	 * True only when wpa_state is exactly "ASSOCIATING"; a missing control interface counts as not
	 * associating.
	 */
	protected boolean isAssociating() throws IOException {
		log.trace("isAssociating()");

		// possibly the device isn't ready (died ...) or got removed
		if (controlInterface != null) {
			Properties wpaStatus = controlInterface.status();

			return wpaStatus.containsKey(WPA_STATE_KEY)
					&& wpaStatus.getProperty(WPA_STATE_KEY).equals(
							"ASSOCIATING");
		} else {
			return false;
		}
	}

	/**
	 * Case-sensitive comparison; e.g. "WLAN" disables wifi.
	 */
	protected boolean isWifiConfigured(String dev) {
		return (dev.equals("wifi") || dev.equals("wlan"));
	}

	/**
	 * Re-reads the DNS settings on every call and resets dnsServers to null when no entries are
	 * configured.
	 */
	protected void loadDNSsettings() {
		this.dnsType = StringUtils.trimToEmpty(configuration
				.getProperty("network.dns.type"));

		String[] nameserverEntries = ConfigParserUtil.getStringArray(
				configuration, "network.wifi.addr.dns");

		if (nameserverEntries.length > 0) {
			dnsServers = DNSResolverUtil.convert(nameserverEntries);
		} else {
			dnsServers = null;
		}
	}

	/**
	 * Two phases, each up to timeout ms: first wait for a connect notification, then, if wpa_state
	 * is COMPLETED but no address is there yet, wait once more. With the 30000 ms default a call
	 * can block about 60 seconds.
	 */
	protected InetAddress waitForEstablishedConnection(int timeout)
			throws IOException {
		try {
			synchronized (establishSync) {
				// isConnected locks this channel while establishSync is held, so that lock order
				// must be kept wherever both are taken.
				if (!isConnected()) {
					establishSync.wait(timeout);
				}
			}

			// The state is checked again after waking because the wait also ends on timeout, on a
			// notification without an address, or spuriously.
			if (controlInterface == null
					|| !PropertiesUtil.isSet(controlInterface.status(),
							WPA_STATE_KEY, WPA_STATE_COMPLETED)) {
				throw new InfomanCommunicationUnavailableException(
						"wifi connection timeout exception");
			} else {
				synchronized (establishSync) {
					InetAddress address = getInetAddress();

					if (address != null) {
						return address;
					} else {
						// wait for the address assignment
						establishSync.wait(timeout);
					}
				}

				// read the address again after waiting
				InetAddress address = getInetAddress();

				if (address == null) {
					throw new InfomanCommunicationUnavailableException(
							"wifi address assignment exception");
				} else {
					return address;
				}
			}
		} catch (InterruptedException ex) {
			// An interrupt is turned into a plain IOException, so callers see it like any other
			// establish failure.
			throw new IOException("wifi interrupted during establish connection");
		}
	}
}
