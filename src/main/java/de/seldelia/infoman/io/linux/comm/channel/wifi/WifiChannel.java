/*
 * Runs the wifi network channel by driving the wpa_supplicant daemon and an address-assignment
 * service (static or DHCP) through minit service definitions, and by watching the daemon through a
 * ControlInterface. configure() writes the service dependencies and the wpa_supplicant
 * configuration, restarts the daemons when anything changed, and opens the control interface with
 * this channel and the error handler as listeners. connect() blocks on establishSync until
 * wpaSupplicantEvent() sees CTRL-EVENT-CONNECTED and notifies it, then reads the IP address from
 * the daemon's STATUS reply. configure() must run before the other methods, because it sets the
 * device, the timeouts, addrType and dnsType that they read.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi;

import de.seldelia.infoman.handler.EmergencyShutdownHandler;
import de.seldelia.infoman.impl.HealthReportUtil;
import de.seldelia.infoman.io.InfomanCommunicationUnavailableException;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.IFConfigUtil;
import de.seldelia.infoman.io.linux.comm.channel.AbstractChannel;
import de.seldelia.infoman.io.linux.comm.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.WpaSupplicantConf;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.WpaSupplicantUtil;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceUtil;
import de.seldelia.infoman.io.linux.comm.dhcp.DHCPClientConfig;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.route.RoutingUtil;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.WirelessInterfaceData;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.PropertiesUtil;
import de.seldelia.util.io.critical.TimeoutException;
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
     * Published as communication information once wpa_supplicant reports a completed association,
     * from the live event or from the startup status.
     */
    private static String WLAN_CONNECTED = "WLAN_CONNECTED";
    /**
     * Key in the wpa_supplicant STATUS reply whose value is used as the access point address in
     * the AP_MAC_ADDR message.
     */
    private static final String WPA_AP_MAC_KEY = "bssid";
    /**
     * Prefix of the message "AP_MAC_ADDR:<value>" that carries the access point address to
     * listeners.
     */
    private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";

    /**
     * Both defaults are in milliseconds and apply only when the matching network.wifi.* key is
     * absent.
     */
    private static final int DEFAULT_ESTABLISH_TIMEOUT = 30000;
    private static final int DEFAULT_CTRL_REQUEST_TIMEOUT = 30000;
    /**
     * STATUS key and value checked together; the link counts as up only when wpa_state equals
     * COMPLETED.
     */
    private static final String WPA_STATE_KEY = "wpa_state";
    private static final String WPA_STATE_COMPLETED = "COMPLETED";
    /**
     * STATUS key holding the assigned address, parsed by getInetAddress(Properties).
     */
    private static final String WPA_STATE_KEY_IP_ADDRESS = "ip_address";
    
	/**
	 * Static nameservers from network.wifi.addr.dns, used by setDefaultRoute() when addresses are
	 * not assigned by DHCP.
	 */
	protected InetAddress[] dnsServers;

    final NetUtil netUtil = new NetUtil();

    /**
     * Monitor shared by waitForEstablishedConnection(), which waits on it, and
     * wpaSupplicantEvent(), which calls notifyAll on it after a connect event.
     */
    private final Object establishSync = new Object();

    /**
     * Created in the constructor and bound to each new control interface, so it must be re-pointed
     * whenever controlInterface is replaced.
     */
    private final WififChannelErrorHandler errorHandler;

    /**
     * Null before configure() on an unconfigured channel and after disconnect(); the status
     * helpers return false or null in that case instead of querying.
     */
    private ControlInterface controlInterface;

    private long firstNotAssociatingTimeStamp;  // 0 means no begin of not associated state
    private final int DEFAULT_NOTASSOCIATING_TIMEOUT = 1200000; // min*sec*1000 -> 20 Minuten
    /**
     * Milliseconds connect() tolerates a non-associating state before rebuilding the control
     * interface; read from network.wifi.notAssociatingTimeout.
     */
    private int notAssociatingTimeout;

    private String dnsType;
    private int ctrlRequestTimeout;
    private int establishTimeout;
    private int maxCommunicationErrorsBeforeReassociate;
    private int minimalLinkQuality;

    /**
     * Loaded by reflection in the constructor and used by getLinkQualityInternal() when the driver
     * stays blocked.
     */
    private final EmergencyShutdownHandler emergencyShutdownHandler; 
    /**
     * Set after the first link-quality timeout and cleared by any successful read, so two timeouts
     * in a row escalate to an emergency shutdown.
     */
    boolean linkqualityAlreadyBlocked;
    
    /**
     * Constructor
     * 
     * @param communicationManager
     *            - the link to the communication manager
     * @see CommunicationManagerControl
     */
    public WifiChannel(CommunicationManagerControl communicationManager) {
        // The parent is given this class's logger and the manager that holds all channels.
        super(log, communicationManager);

        setName("wifi");

        // The error handler also listens to this channel's own communication events, not only to
        // the control interface.
        errorHandler = new WififChannelErrorHandler(this);
        addInfomanCommunicationListener(errorHandler);

        try {
            // The handler class is resolved at run time by name; if it cannot be loaded or
            // instantiated the constructor throws, so no channel exists without a shutdown
            // handler.
            Class emergencyShutdownHandlerClass = Class.forName("de.seldelia.infoman.handler.EmergencyShutdownHandlerImpl");
            Object eshObj = emergencyShutdownHandlerClass.newInstance();
            emergencyShutdownHandler = (EmergencyShutdownHandler) eshObj;
        } catch (Exception ex) {
            log.fatal("get EmergencyShutdownHandler runs into", ex);
            throw new IllegalStateException("EmergencyShutdownHandler not found");
        }
    }

    /**
     * Configure the Wifi Channel
     * 
     * @param configuration
     * @throws IOException
     */
    public void configure(Properties configuration) throws IOException {
    	// 1. setup 
        init(configuration);

        // The device name is used for the control interface, the address service parameters and
        // every kernel query.
        setDevice(configuration.getProperty("network.wifi.deviceName"));
        establishTimeout = ConfigParserUtil.getInteger(this.configuration, "network.wifi.establishTimeout", DEFAULT_ESTABLISH_TIMEOUT);
        ctrlRequestTimeout = ConfigParserUtil.getInteger(this.configuration, "network.wifi.ctrlRequestTimeout", DEFAULT_CTRL_REQUEST_TIMEOUT);

        // Reconnect and card-reset thresholds go to the parent; the reassociate threshold stays
        // here for executeWorkaround().
        setErrorCountBeforeReconnect(ConfigParserUtil.getInteger(configuration, "network.wifi.error.maxCommunicationErrorsBeforeDisconnect"));
        setErrorCountBeforeReset(ConfigParserUtil.getInteger(configuration, "network.wifi.error.maxCommunicationErrorsBeforeCardEjectInsert"));
        maxCommunicationErrorsBeforeReassociate = ConfigParserUtil.getInteger(configuration, "network.wifi.error.maxCommunicationErrorsBeforeReassociate");

        // Read first from the "Threshold" spelling; if the "TreshHold" key is also configured, its
        // value replaces the first one.
        minimalLinkQuality = ConfigParserUtil.getInteger(configuration, "network.wifi.networkInRangeMonitor.minimumLinkQualityTreshold");

        if(ConfigParserUtil.isConfigurationAvailable(configuration, "network.wifi.networkInRangeMonitor.minimumLinkQualityTreshHold")) {
        	minimalLinkQuality = ConfigParserUtil.getInteger(configuration, "network.wifi.networkInRangeMonitor.minimumLinkQualityTreshHold");
        }
        // Falls back to DEFAULT_NOTASSOCIATING_TIMEOUT when the key is missing.
        notAssociatingTimeout = ConfigParserUtil.getInteger(configuration, "network.wifi.notAssociatingTimeout", DEFAULT_NOTASSOCIATING_TIMEOUT);

        // The wifi branch builds and (re)starts the service tree; the else branch takes wifi out
        // of the network service and stops its daemons.
        MinitUtil minit = new MinitUtil();
        if(isWifiConfigured(configuration)) {

        	// 2. Setup Error Handler
            errorHandler.init(configuration);

            // Sets dnsType and dnsServers, which setDefaultRoute() reads later.
            loadDNSsettings();

            // 3. setup Server
            final MinitService network = minit.get(this.configuration.getProperty("network.service.name"));
            final MinitService wifi = MinitParser.parse(this.configuration, "network.wifi.service");
            final MinitService link = MinitParser.parse(this.configuration, "network.wifi.service.link");
            // Besides building the service, this call sets addrType, which
            // updateDHCPConfiguration() below depends on.
            final MinitService addrAssignment = getAddressAssignmentService();
            MinitService wait = MinitParser.parse(this.configuration, "network.wifi.service.wait");

            // setup minit services and their connections
            minit.create(wait);
            // Old gateway and wifi0 dependency entries are removed before the new dependency lists
            // are written.
            minit.remove(wifi.getName() + "/gw");
            minit.remove(network.getName() + "/wifi0");

            DependsBuilder depends = new DependsBuilder(network.getDepends());
            // Adds the wifi service to the network service's dependencies, passing 3 and the
            // ethernet service name to DependsBuilder.
            depends.add(wifi, 3, this.configuration.getProperty("network.eth.service.name"));
            network.setDepends(depends.getDepends());

            depends = new DependsBuilder();
            // The wifi service depends on the wait service, the wpa_supplicant link service and,
            // when present, the address service.
            depends.add(wait, 1);
            depends.add(link.getName());

            if (addrAssignment != null) {
                depends.add(addrAssignment.getName());
            }
            wifi.setDepends(depends.getDepends());

            // 4. update configuration
            NotResetableBoolean updated = new NotResetableBoolean();
            // Every update step runs regardless of earlier results, so all configuration files and
            // service definitions are written before the restart decision.
            updated.setValue(updateNetworkConfiguration(this.configuration));
            updated.setValue(updateDHCPConfiguration(this.configuration));

            // update
            updated.setValue(minit.create(network));
            updated.setValue(minit.create(wifi));
            updated.setValue(minit.create(link));
            // The result of each create() call is passed into the flag as well, so a changed
            // service definition also leads into the restart below.
            updated.setValue(minit.create(addrAssignment));         

            // 5. (re)start 
            if(updated.isValue()) {
            	// wpa_supplicant is restarted first and the address service after it, because
            	// address assignment runs on top of the link.
            	restartWpaSupplicantDaemon(link);
                if (addrAssignment != null) {
                    // restart address assignment after wpa_supplicant
                    MSVC.restart(addrAssignment);
                }
            }

            // If no PID can be read for the link service it is treated as not running, and the
            // same restart sequence is run even when nothing changed.
            try {
                MSVC.getPID(link.getName());
            } catch (Exception ex) {
            	restartWpaSupplicantDaemon(link);
                if (addrAssignment != null) {
                    // restart address assignment after wpa_supplicant
                    MSVC.restart(addrAssignment);
                }
            }

            // 6. setup control interface
            controlInterface = ControlInterfaceUtil.create(getDevice(), establishTimeout);
            controlInterface.setCtrlRequestTimeout(ctrlRequestTimeout);
            controlInterface.addListener(this);
            // The error handler receives the interface before it is added as listener, so it can
            // use it from the first event.
            errorHandler.setControlInterface(controlInterface);
            controlInterface.addListener(errorHandler);

            // invoke event if connection been already established
            try {
				// When the link is already up at configure time no CTRL-EVENT-CONNECTED will
				// arrive, so the connect event is fired here instead.
				if(isConnected()) {
				    final InetAddress address = getInetAddress();
				    if (address != null) {
				        fireConnect(address);
				    } else {
				        log.error("initService() isConnected() returns true but no ipAddress received. WifiMonitor isn't started.");
				    }
				}
            } catch (Exception ex) {
            	// Failures here are only logged; configure() still completes with the control
            	// interface in place.
            	log.error("initService() runs during get ipAddress into", ex);
			}
        } else {
            // 2. setup server
            final MinitService network = minit.get(this.configuration.getProperty("network.service.name"));
            // Removing the wifi entry changes the network service only if it was listed;
            // minit.create() reports whether the definition changed.
            network.getDepends().remove(this.configuration.getProperty("network.wifi.service.name"));
            if (minit.create(network)) {
                // Daemons are stopped only when the definition changed; a "no such service" error
                // means they were never installed and is ignored.
                try {
                    MSVC.stop(this.configuration.getProperty("network.wifi.service.link.name"));
                    MSVC.stop(this.configuration.getProperty("network.wifi.service.dhcp.name"));
                } catch (IOException ex) {
                    if (ex.getMessage().indexOf("no such service") < 0) {
                        throw ex;
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("no such service: " + ex.getMessage());
                    }
                }
            }
        }
        log.trace("initService() - done");
    }

    /**
     * Starts the link and address services and then replaces any existing control interface with a
     * fresh one bound to this channel and the error handler.
     */
    protected void reinitControllInterface() throws IOException {
        log.debug("reinitControllInterface() started");
        MinitService link = MinitParser.parse(configuration, "network.wifi.service.link");
        MSVC.start(link);

        final MinitService addrAssignment = getAddressAssignmentService();
        if (addrAssignment != null) {
            MSVC.start(addrAssignment);
        }
        // The old interface is detached from both listeners and from the error handler before
        // closing, so no events from it reach this channel afterwards.
        if (controlInterface != null) {
            log.warn("connect() old controllInterface still active, closing it");
            controlInterface.removeListener(this);
            controlInterface.removeListener(errorHandler);
            errorHandler.setControlInterface(null);

            try {
                controlInterface.close();
            } catch (Exception ex) {
                log.error("connect() trying to close old controlInterface runs into", ex);
            }
            controlInterface = null;
        }
        // Uses the same device and timeouts as configure(), so a rebuilt interface behaves like
        // the original one.
        controlInterface = ControlInterfaceUtil.create(getDevice(), establishTimeout);
        controlInterface.setCtrlRequestTimeout(ctrlRequestTimeout);
        errorHandler.setControlInterface(controlInterface);
        controlInterface.addListener(this);
        controlInterface.addListener(errorHandler);
        log.debug("reinitControllInterface() finished");
    }

 
    /**
     * Launches the Wifi connection
     * 
     * controlInterface will be initialised configure()
     * 
     * @throws IOException
     * @see ControlInterfaceUtil#create(String, int)
     */
    public void connect() throws IOException {
        // Powers the module, returns early when already connected, rebuilds the control interface
        // when needed, then waits for the connection and publishes it.
        log.debug("connect()");
        
        // power on Wifi module
        if(!powerManagement.isModuleState("WIFI")) {
        	powerManagement.setModuleState("WIFI", true);
        }
        
        // Connected means wpa_state COMPLETED plus an ip_address in the STATUS reply.
        if(isConnected()) {
        	log.debug("connect() - already connected, nothing to do");
        	return;
        }

        // check if not associated after x minutes
        // if yes, reinit controlInterface
        if(!isAssociating()) {
	        // The timestamp marks the first call that found the daemon not associating; it is
	        // cleared only after a rebuild, not when association later succeeds.
	        if(firstNotAssociatingTimeStamp == 0) {
	        	firstNotAssociatingTimeStamp = System.currentTimeMillis();
	        }
	        // Example: first non-associating call at time T stores T; a call at T plus 10 minutes
	        // (600000 ms, below 1200000) only waits, while a call after T plus 20 minutes
	        // rebuilds. A missing interface always rebuilds.
	        if((controlInterface == null) || ((System.currentTimeMillis() - firstNotAssociatingTimeStamp) > notAssociatingTimeout)) {
	        	reinitControllInterface();
	        	firstNotAssociatingTimeStamp = 0; // reset timer to 0, since new connection is initiated
	        }
        }
        try {
            // Waits up to twice establishTimeout in total and throws
            // InfomanCommunicationUnavailableException when no link or no address arrives.
            final InetAddress inetAddress = waitForEstablishedConnection(establishTimeout);
            fireConnect(inetAddress);
        } 
        catch (IOException ex) {
            // InfomanCommunicationUnavailableException is Instance of IOException
            throw ex;
        }
        log.debug("connect() - done");
    }
    
    
    /**
     * disconnect from Wifi network
     * 
     * closes controlInterface and stops all wpa processes.
     * 
     * @throws IOException
     */
    public void disconnect() throws IOException {
        // Listeners are told before anything is stopped; then the address service, the control
        // interface and the link daemon are shut down in that order.
        log.debug("disconnect()");

        fireBeforeDisconnect();

        // Rebuilding the address service definition here also refreshes addrType.
        final MinitService addrAssignment = getAddressAssignmentService();
        if (addrAssignment != null) {
            MSVC.stop(addrAssignment);
        }

        // Listeners are removed before closing, so the disconnect events from the closing
        // interface do not reach this channel.
        if (controlInterface != null) {
        	controlInterface.removeListener(this);
        	controlInterface.removeListener(errorHandler);
        	
            // close control interface
        	try {
        		controlInterface.close();
        	} catch(Exception ex) {
        		log.error("disconnect() trying to close old controlInterface runs into", ex);
        	}
            controlInterface = null;
        }

        // stops wifi daemon
        MSVC.stop(configuration.getProperty("network.wifi.service.link.name"));

        // Fired after the daemon has been stopped, so listeners see the final disconnected state.
        fireDisconnect();
        log.debug("disconnect() - done");
    }

    /**
     * Below the reassociate threshold (as decided by ChannelUtil) the parent's reconnect and reset
     * workarounds apply; at the threshold a health counter is raised, listeners are told, and
     * wpa_supplicant is asked to reassociate.
     */
    public boolean executeWorkaround(int errorCounter) throws IOException {
        if(ChannelUtil.isWorkaroundNecessary(errorCounter, maxCommunicationErrorsBeforeReassociate)) {
        	HealthReportUtil.increaseCounter("healthreport.wifi.executeWorkaround.reassCommErr", 1);
        	fireCommunicationInformation("REASSOCIATE:commError");
            controlInterface.reassociate();
            return true;
        }

        return super.executeWorkaround(errorCounter);
    }

    /**
     * Fired when communication data is received or sent.
     * 
     * @param msg
     *            - fired message
     */
    public void fireCommunicationInformation(String msg) {
        // Overridden only to make the parent method callable from outside, for example by the
        // error handler.
        super.fireCommunicationInformation(msg);
    }

    /**
     * Generate communication information events for the first connection to the WLAN during startup.
     * 
     * @throws IOException
     */
    public synchronized void fireInitialCommunicationInformation() throws IOException {
        // Reproduces from the STATUS reply the messages that wpaSupplicantEvent() would have sent,
        // for a link that was already up before listeners were attached.
        log.trace("fireInitialCommunicationInformation()");
        if(null != controlInterface) {
	        Properties wpaStatus = controlInterface.status();
	        if (wpaStatus.containsKey(WPA_STATE_KEY) && wpaStatus.getProperty(WPA_STATE_KEY).equals(WPA_STATE_COMPLETED)) {
	            fireCommunicationInformation(WLAN_CONNECTED);
	            if (wpaStatus.containsKey(WPA_AP_MAC_KEY)) {
	                // The bssid value is trimmed before being appended to AP_MAC_ADDR and a colon.
	                String mac = StringUtils.trimToNull(wpaStatus.getProperty(WPA_AP_MAC_KEY));
	                fireCommunicationInformation(AP_MAC_ADDRESS + ":" + mac);
	            }
	        }
        }
    }

    /**
     * Creates the MinitService configuration for the address assignment (static or DHCP) of the WLAN.
     * 
     * @return the minit service
     * @throws IOException
     */
    public MinitService getAddressAssignmentService() throws IOException {
        // addrType is a field shared with updateDHCPConfiguration() and setDefaultRoute(); any
        // value other than "static" selects DHCP.
        addrType = configuration.getProperty("network.wifi.addr");
        MinitService addrAssignment = null;
        if (addrType.equals("static")) {
            // The params list fills MessageFormat placeholders {0} to {3} with device, ip, netmask
            // and gateway; a missing gateway becomes an empty string so {3} still resolves.
            List params = new ArrayList();
            params.add(getDevice());
            params.add(configuration.getProperty("network.wifi.addr.ip"));
            params.add(configuration.getProperty("network.wifi.addr.netmask"));
            if (configuration.containsKey("network.wifi.addr.gw")) {
                params.add(configuration.getProperty("network.wifi.addr.gw"));
            } else {
                params.add("");
            }
            String[] paramsArr = new String[params.size()];
            System.arraycopy(params.toArray(), 0, paramsArr, 0, params.size());

            // The configuration is copied so the filled parameter string never overwrites the
            // template in the shared configuration.
            Properties filledProperties = new Properties();
            filledProperties.putAll(configuration);
            filledProperties.setProperty("network.wifi.service.addr.params",
                    MessageFormat.format(configuration.getProperty("network.wifi.service.addr.params"), paramsArr));
            addrAssignment = MinitParser.parse(filledProperties, "network.wifi.service.addr");
        } else {
            Properties filledProperties = new Properties();
            filledProperties.putAll(configuration);
            // For DHCP only {0}, the device, and {1}, the client script, are filled into the
            // template.
            filledProperties.setProperty("network.wifi.service.dhcp.params", MessageFormat.format(configuration.getProperty("network.wifi.service.dhcp.params"),
                    new String[] { getDevice(), configuration.getProperty("network.wifi.service.dhcp.script") }));
            addrAssignment = MinitParser.parse(filledProperties, "network.wifi.service.dhcp");
        }
        return addrAssignment;
    }

    /**
     * Writes the DHCP client configuration only when addrType is "dhcp", so
     * getAddressAssignmentService() must have run first; returns whether it changed.
     */
    protected boolean updateDHCPConfiguration(Properties configuration) throws IOException {
        if (addrType.equals("dhcp")) {
            return DHCPClientConfig.configure(configuration);
        }
        return false;
    }

    /**
     * Delivers the control interface.
     * 
     * @return ControlInterface
     * @see ControlInterface
     */
    public ControlInterface getControlInterface() {
        return controlInterface;
    }

    /**
     * Get the link quality of the Wifi connection.
     * 
     * @return link quality.
     */
    public int getLinkQuality() throws IOException {
    	// Every reading is also published as "linkQuality:<value>" so listeners see the current
    	// quality.
    	final int linkQuality = getLinkQualityInternal();
        fireCommunicationInformation("linkQuality:" + linkQuality);
        return linkQuality;
    }
    
    protected int getLinkQualityInternal() throws IOException {
        log.debug("getLinkQuality()");

        try {
            // A read that returns normally clears the blocked flag before the value is checked.
            final WirelessInterfaceData wireless = netUtil.getWirelessInterfaceData(getDevice());
            if (log.isDebugEnabled()) {
                log.debug("getLinkQuality():" + wireless.getLinkQuality());
            }
            linkqualityAlreadyBlocked = false;
            // A level of -256 is treated as no signal and reported as quality 0.
            if (wireless.getLevelQuality() == -256) {
            	// no signal / out of range case
                return 0;
            }
            return wireless.getLinkQuality();
        } catch (TimeoutException ex) {
        	log.error("getLinkQuality() runs into timeout", ex);

        	fireCommunicationInformation("WIFI_DRIVER_BLOCK:linkQuality");
        	if(linkqualityAlreadyBlocked) {
        		// we are not allowed to reset the wifi card ones more
        		emergencyShutdownHandler.shutdown("wifi.linkQuality");
        	} else {
        		linkqualityAlreadyBlocked = true;
        		try {
            		resetWorkaround();
        		} catch(Exception exReset) {
        			log.error("getLinkQuality() runs during reset into", exReset);
        			emergencyShutdownHandler.shutdown("wifi.linkQuality.reset");
        		}
        	}
            // Every failure path returns 0, the same value as no signal.
            return 0;
        } catch (Exception ex) {
            log.error("getLinkQuality() runs into", ex);
            return 0;
        }
    }

    public int getMinimalLinkQuality() {
        return minimalLinkQuality;
    }

    /**
     * Delivers WLAN status information.
     * 
     * @return Map- the information
     */
    public Map getStatusInformation() {
        try {
            // Starts from the WLAN parameters of the device and adds the assigned address and the
            // hardware address when they are available.
            Map infos = IWConfigUtil.getWLANParameters(getDevice());
            InetAddress address = getInetAddress();
            if (address != null) {
                infos.put("address", address.toString());
            }

            IFConfigUtil.IConfig iConfig = IFConfigUtil.getConfig(getDevice());
            if (iConfig.getHwAddress() != null) {
                infos.put("hwAddress", iConfig.getHwAddress());
            }
            return infos;
        } catch (Exception ex) {
            log.error("getStatusInformation()", ex);
            // Any failure, checked or not, is rethrown unchecked with the original class name and
            // message.
            throw new IllegalStateException(ex.getClass().getName() + ":" + ex.getMessage());
        }
    }

    /**
     * Checks if the WLAN is connected
     * 
     * @return boolean - true, if connected
     */
    public synchronized boolean isConnected() throws IOException {
        log.debug("isConnected()");
        boolean result = false;
        if(controlInterface != null) {
            Properties wpaStatus = controlInterface.status();
            // Both conditions must hold: wpa_state COMPLETED alone, without an ip_address, still
            // counts as not connected.
            result = (PropertiesUtil.isSet(wpaStatus, WPA_STATE_KEY, WPA_STATE_COMPLETED) && (null != getInetAddress(wpaStatus)));
            if (log.isDebugEnabled()) {
                log.debug("isConnected()" + result);
            }
        } else {
        	log.debug("isConnected() no ctlInterface");
        }
        return result;
    }

    /**
     * Checks if the WLAN is configured in the configuration files.
     * 
     * @return boolean - true, if configured
     */
    public static boolean isWifiConfigured(Properties properties) {
        // network.dev must be set; wifi is configured when it is "wifi" or "wlan", or when
        // network.wifi parses as true.
        String dev = properties.getProperty("network.dev");
        return dev.equals("wifi") || dev.equals("wlan") ||
                ConfigParserUtil.parseBoolean(properties.getProperty("network.wifi"));
    }

    /**
     * Resets the Wifi card
     * 
     * @throws IOException
     */
    public void resetWorkaround() throws IOException {
    	// The fixed 5 second pause after the parent reset gives the card time before the next
    	// access; an interrupt only shortens it.
    	super.resetWorkaround();
    	try {
			Thread.sleep(5000);
		} catch (InterruptedException ex) {
			log.error("resetWorkaround() runs into", ex);
		}
    	log.debug("resetWorkaround() - after sleep");
    }
    
    /**
     * reset and exec wifi daemon
     * 
     * @param link
     * @throws IOException
     */
    public void restartWpaSupplicantDaemon(MinitService link) throws IOException {
        // The DHCP service is stopped before wpa_supplicant; "no such service" errors are ignored
        // so a first start on a fresh system proceeds.
        try {
            MSVC.stop(configuration.getProperty("network.wifi.service.dhcp.name").trim());
        } catch (IOException ex) {
            if (ex.getMessage().indexOf("no such service") < 0) {
                throw ex;
            }
            log.trace("no such service: " + ex.getMessage());
        }
        try {
            MSVC.stop(link.getName());
        } catch (IOException ex) {
            if (ex.getMessage().indexOf("no such service") < 0) {
                throw ex;
            }
            log.debug("no such service: " + ex.getMessage());
        }

        // killall -KILL removes any wpa_supplicant process left outside service control, which
        // would otherwise hold the interface; a failure usually means none was running.
        try {
            execService.executeBlocking(new String[] { "killall", "-KILL", "wpa_supplicant" });
        } catch (Exception ex) {
            log.debug("no wpa_supplicant to kill");
        }

        // restart is used rather than start, so the service comes up whether or not the stop above
        // succeeded.
        MSVC.restart(link);
    }

    public boolean setDefaultRoute() throws IOException {
        log.debug("setDefaultRoute()");
        // Without a gateway no route is set and an IOException signals that the channel is not
        // ready yet.
        final InetAddress gateway = getGateway("network.wifi");
        if (gateway != null) {
            final boolean result = RoutingUtil.setDefaultRoute(gateway);

            // Nameservers are changed only when dnsType is "comm": with DHCP the client's
            // nameservers are used, otherwise the static dnsServers.
            if (dnsType.equals("comm")) {
                if (addrType.equalsIgnoreCase("dhcp")) {
                    log.debug("update DNS settings (dhcp)");
                    DHCPClientConfig config = DHCPClientConfig.getConfig(getDevice());
                    DNSResolverUtil.setNameservers(config.getNameservers());
                } else {
                    log.debug("update DNS settings (comm)");
                    DNSResolverUtil.setNameservers(dnsServers);
                }

            }
            log.debug("setDefaultRoute() done");
            return result;
        }
        throw new IOException("gateway not found, channel not available yet");
    }

    public void setEnableHardware(boolean enable) throws IOException { 
    	// Acts only on a change of module state; when disabling, the libertas_cs and libertas
    	// kernel modules are also unloaded, and unload failures are only logged.
    	if (powerManagement.isModuleState("WIFI") != enable) {
    		powerManagement.setModuleState("WIFI", enable);
            if (!enable) {
                try {
                    execService.executeBlocking(new String[] {"rmmod", "libertas_cs"});
                    execService.executeBlocking(new String[] {"rmmod", "libertas"});
                } catch(Exception ex) {
                    log.error("setWifiEnabled() unloading libertas driver runs into:", ex);
                }
            }        
        }
    }
    
    public boolean updateNetworkConfiguration(Properties properties) {
        // Nothing is written when no network.wifi property array exists; parse and write failures
        // are logged and reported as false.
        Properties[] networkConfiguration = ConfigParserUtil.getPropertiesArray(properties, "network.wifi");
        WpaSupplicantUtil supplicantUtil = new WpaSupplicantUtil();
        WpaSupplicantConf wpaConf = null;
        
        boolean wpaConfUpdated = false;  
        if(networkConfiguration.length > 0) {
        	try {
				wpaConf = WpaSupplicantConf.parse(properties);
			} catch (Exception ex) {
				log.error("parsing WpaSupplicantConfiguration runs into:", ex);
			}

			if(wpaConf != null) {
				// update configuration file
				try {
					// The returned value is the write result, which configure() uses to decide
					// whether wpa_supplicant must be restarted.
					wpaConfUpdated = supplicantUtil.write(wpaConf);
				} catch (Exception ex) {
					log.error("writing WpaSupplicantConfiguration runs into:", ex);
				}
			}
        }
        
        if (log.isTraceEnabled()) {
            log.trace("wpasupplicant configuration file updated: " + wpaConfUpdated);
        }
        
        return wpaConfUpdated;
    }
    
    public void wakeupAfterStandby() {
        log.debug("wakeupAfterStandby()");

        // Waits 2 seconds after standby before checking the module; all failures are logged and
        // never thrown.
        try {
        	log.trace("Sleep 2 seconds");
        	Thread.sleep(2000);
        } catch(Exception ex) {
        	log.error("runs into", ex);
        }
        
        try {
            if(!powerManagement.isModuleState("WIFI")) {
            	log.warn("Wifi Card not inserted yet, trying to insert it");
            	powerManagement.setModuleState("WIFI", true);
            }
		} catch (Exception ex) {
			log.error("inserting Wifi Card runs into", ex);
		}
	}

    /**
     * Receives error created by the Wifi connection (control interface).
     * 
     * @param ex
     * @see ControlInterfaceException
     */
    public void wpaSupplicantError(ControlInterfaceException ex) {
        // Only logged; reacting to wpa_supplicant errors is left to the error handler, which is
        // registered on the same interface.
        log.error("wpaSupplicantError()", ex);
    }

    /**
     * Receives events created by the Wifi connection (control interface).
     * 
     * @param event
     * @see ControlInterfaceEvent
     */
    public void wpaSupplicantEvent(ControlInterfaceEvent event) {
        if (log.isTraceEnabled()) {
            log.trace("wpaSupplicantEvent() " + event);
        }
        // Matches count only at index greater than 0, so a marker at the very start of the message
        // is ignored.
        if (event.getMessage().indexOf("CTRL-EVENT-DISCONNECTED") > 0) {
            fireCommunicationInformation("DISCONNECTED");
            fireDisconnect();
        } else if (event.getMessage().indexOf("CTRL-EVENT-CONNECTED") > 0) {

            // The MAC lies between the last "Connection to " and " completed". Example:
            // "Connection to " at index 20 (length 14) and " completed" at 51 give substring 34 to
            // 51, 17 characters, which is then trimmed.
            final int indexOfCompleted = event.getMessage().indexOf(" completed");
            if (indexOfCompleted > 0) {
                fireCommunicationInformation(WLAN_CONNECTED);
                final String connection = "Connection to ";
                final int connectionLength = connection.length();
                final int lastIndexTo = event.getMessage().lastIndexOf(connection);
                if (lastIndexTo > 0 && lastIndexTo + connectionLength < indexOfCompleted) {
                    String mac = StringUtils.trimToNull(event.getMessage().substring(lastIndexTo + connectionLength, indexOfCompleted));
                    if (mac != null) {
                        fireCommunicationInformation(AP_MAC_ADDRESS + ":" + mac);
                    }
                }
            }

            // The address is read from a fresh STATUS reply; without one the communication manager
            // is asked to check instead of a connect event being fired.
            try {
                final InetAddress address = getInetAddress();
                if (address != null) {
                    fireConnect(address);
                } else {
                    getCommunicationManager().check();
                }
            } catch (IOException ex) {
                log.error("wpaSupplicantEvent() runs during fireConnect event into", ex);
            }

            // Waiters in waitForEstablishedConnection() are woken even when no address was found,
            // so they can re-check and wait again.
            synchronized (establishSync) {
                establishSync.notifyAll();
            }
        }
    }

    protected InetAddress getInetAddress(Properties wpaStatus) {
        log.trace("getInetAddress(wpaStatus)");
        // Returns null both when the key is missing and when the value cannot be resolved, so
        // callers cannot tell the two apart.
        if (wpaStatus.containsKey(WPA_STATE_KEY_IP_ADDRESS)) {
            try {
                // A literal address string is parsed directly by InetAddress.getByName without a
                // name lookup.
                final InetAddress address = InetAddress.getByName(wpaStatus.getProperty(WPA_STATE_KEY_IP_ADDRESS));
                if (log.isDebugEnabled()) {
                    log.debug("getInetAddress() " + address);
                }
                return address;
            } catch (UnknownHostException ex) {
                if (log.isErrorEnabled()) {
                    log.error("getInetAddress() runs into '" + PropertiesUtil.toString(wpaStatus) + "'", ex);
                }
                return null;
            }
        }
        log.trace("getInetAddress(wpaStatus) - not assigend");
        return null;
    }

    /**
     * Each call sends a new STATUS request to wpa_supplicant; nothing is cached.
     */
    protected InetAddress getInetAddress() throws IOException {
        log.trace("getInetAddress()");
        
        if(controlInterface != null) {
	        Properties wpaStatus = controlInterface.status();
	        return getInetAddress(wpaStatus);
        }
        return null;
    }

    protected boolean isAssociating() throws IOException {
        log.trace("isAssociating()");
        
        if(controlInterface != null) {
        	 Properties wpaStatus = controlInterface.status();
        	 log.debug("isAssociating() " + wpaStatus.toString());
             // Only the exact state ASSOCIATING counts; every other state, including COMPLETED,
             // returns false.
             return wpaStatus.containsKey(WPA_STATE_KEY) && wpaStatus.getProperty(WPA_STATE_KEY).equals("ASSOCIATING");
        }
        return false;  // default is switching off since controlInterface not available yet
    }
    
    protected void loadDNSsettings() {
        // A missing network.dns.type becomes an empty string, so the equals check in
        // setDefaultRoute() does not need a null test.
        dnsType = StringUtils.trimToEmpty(configuration.getProperty("network.dns.type"));
        dnsServers = loadNameservers("network.wifi.addr.dns");
    }

    /**
     * Two waits of up to timeout each: first for the link (wpa_state COMPLETED), then for the
     * address; without a wake-up from wpaSupplicantEvent() the total is up to twice timeout.
     */
    protected InetAddress waitForEstablishedConnection(int timeout) throws IOException {
        try {
            // The check runs while holding establishSync, and notifyAll is also called while
            // holding it, so an event cannot slip in between check and wait.
            synchronized (establishSync) {
                if (!isConnected()) {
                    establishSync.wait(timeout);
                }
            }
            // After the first wait the state is checked again, because the wait may end by timeout
            // or by a wake-up without a completed link.
            if ((controlInterface == null) || !PropertiesUtil.isSet(controlInterface.status(), WPA_STATE_KEY, WPA_STATE_COMPLETED)) {
                throw new InfomanCommunicationUnavailableException("wifi connection timeout exception");
            }
            synchronized (establishSync) {
                InetAddress address = getInetAddress();
                if (address != null) {
                    return address;
                }
                // A connect event may arrive before DHCP has assigned an address, so a second wait
                // gives the address time to appear.
                establishSync.wait(timeout);
            }

            InetAddress address = getInetAddress();
            if (address == null) {
                throw new InfomanCommunicationUnavailableException("wifi address assignment exception");
            }
            return address;
        } catch (InterruptedException ex) {
            throw new IOException("wifi interrupted during establish connection");
        }
    }
}
