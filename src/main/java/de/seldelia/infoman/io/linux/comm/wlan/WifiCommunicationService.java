/*
 * Brings up and supervises a Linux Wi-Fi link driven by the wpa_supplicant daemon. At
 * initialisation it writes the wpa_supplicant configuration, registers minit services for the
 * link, address assignment (static or DHCP) and a wait step, and wires their dependencies. It
 * restarts the daemon when the configuration changed or the link is not running, then opens a
 * control interface. connect() starts the services, reopens the control interface and waits on a
 * monitor until wpaSupplicantEvent reports a connection or the timeout passes; disconnect() tears
 * down in the opposite order. Connection state is always read from the wpa_state field of the
 * control interface status, and initService must run before connect or disconnect because it
 * stores the properties they read.
 */
package de.seldelia.infoman.io.linux.comm.wlan;

import de.seldelia.infoman.io.InfomanCommunicationUnavailableException;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;
import de.seldelia.infoman.io.linux.comm.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.WpaSupplicantConf;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.WpaSupplicantUtil;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterface;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceEvent;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceException;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceListener;
import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceUtil;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to its own control interface, so wpa_supplicant events drive the connect notifications
 * and wake a pending connect; connect, disconnect and the status queries lock on this, while the
 * connect wait parks on establishSync, which wpaSupplicantEvent takes without the object lock.
 */
public class WifiCommunicationService extends AbstractCommunicationService
                                      implements Singleton,
                                                 ControlInterfaceListener {
    private static final Log log = LogFactory.getLog(WifiCommunicationService.class);

    /**
     * Information tokens passed to fireCommunicationInformation; the access point MAC is sent as
     * this token, a colon and the bssid.
     */
    private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";
    private static String WLAN_CONNECTED = "WLAN_CONNECTED";

    /** command to call wpa_supplicant control interface. */
    private static final String WPA_CLI_CMD = "wpa_cli";

    /** name of wpa status parameter. */
    private static final String WPA_CLI_STATUS_PARAM = "status";

    /** name of wpa state attribute in status message. */
    private static final String WPA_STATE_KEY = "wpa_state";

    /**
     * Status key whose value is the MAC address of the access point the station is connected to.
     */
    private static final String WPA_AP_MAC_KEY = "bssid";

    /** name of wpa state completed value. */
    private static final String WPA_STATE_COMPLETED = "COMPLETED";

    /** timeout in ms to wait for connection establishment. */
    private static final int DEFAULT_ESTABLISH_TIMEOUT = 30000;

    /** timeout in ms to wait for control interface requests. */
    private static final int DEFAULT_CTRL_REQUEST_TIMEOUT = 30000;

    // properties of service configuration
    protected Properties properties;

    /**
     * Nameservers from network.wifi.addr.dns, or null when none are configured, in which case
     * connect leaves the resolver configuration untouched.
     */
    protected InetAddress[] dnsServers;

    /**
     * Null before a wlan initialisation and after disconnect; isConnected, isAssociating and
     * getInetAddress then answer false or null instead of querying.
     */
    private ControlInterface controlInterface;

    /**
     * Monitor on which waitForEstablishedConnection parks until wpaSupplicantEvent calls notifyAll
     * for a connected event.
     */
    private final Object establishSync = new Object();

    /**
     * Registered both as a communication listener and as a control interface listener; its control
     * interface reference is set and cleared together with this.controlInterface.
     */
    private final WififErrorHandler errorHandler = new WififErrorHandler(this);

    /**
     * Looked up from the shared service registry in initService and used to switch the WIFI module
     * on.
     */
    private PowerManagement powerManagement;

    /**
     * When true, connect neither starts address assignment nor waits for the connection; volatile
     * because setMonitoring is not synchronized.
     */
    private volatile boolean monitoring;
    /**
     * Both timeouts are in milliseconds, read in initService, and default to 30000.
     */
    private int ctrlRequestTimeout;
    private int establishTimeout;

    public WifiCommunicationService() {
        super(log);
        addInfomanCommunicationListener(this.errorHandler);
    }

    /**
     * Starts the link only if wpa_supplicant is not already associating; otherwise it keeps the
     * existing control interface and services and goes on to DNS and waiting.
     */
    public synchronized void connect() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("connect()");
        }
        if (isConnected()) {
            if (log.isTraceEnabled()) {
                log.trace("connect() - already connected, nothing to do");
            }
            return;
        }
        if (!isAssociating()) {
            MinitService link = MinitParser.parse(this.properties, "network.wifi.service.link");
            MSVC.start(link);
            MinitService addrAssignment = getAddressAssignmentService();
            // In monitoring mode the address assignment service is left alone here.
            if (!isMonitoring() && addrAssignment != null) {
                MSVC.start(addrAssignment);
            }
            // Listeners are removed and the error handler's reference cleared before closing, so
            // neither keeps working on the closed interface; a failing close is logged and the old
            // reference is dropped anyway.
            if (this.controlInterface != null) {
                log.warn("connect() old controllInterface still active, closing it");
                this.controlInterface.removeListener(this);
                this.controlInterface.removeListener(this.errorHandler);
                this.errorHandler.setControlInterface(null);
                try {
                    this.controlInterface.close();
                } catch (Exception ex) {
                    log.error("connect() trying to close old controlInterface runs into", ex);
                }
                this.controlInterface = null;
            }
            // The new interface receives the establish timeout, and its request timeout is set
            // before any listener is attached.
            this.controlInterface = ControlInterfaceUtil.create(this.properties.getProperty("network.wifi.deviceName"),
                                                                this.establishTimeout);
            this.controlInterface.setCtrlRequestTimeout(this.ctrlRequestTimeout);
            this.errorHandler.setControlInterface(this.controlInterface);
            this.controlInterface.addListener(this);
            this.controlInterface.addListener(this.errorHandler);
        }
        // trimToEmpty makes a missing network.dns.type compare as an empty string instead of
        // failing.
        String dnsType = StringUtils.trimToEmpty(this.properties.getProperty("network.dns.type"));
        // Nameservers are written only for type "comm" with servers configured; a write failure is
        // logged so the connection attempt still proceeds.
        if (this.dnsServers != null && dnsType.equals("comm")) {
            try {
                DNSResolverUtil.setNameservers(this.dnsServers);
            } catch (IOException ex) {
                log.error("connect() runs during write resolver configuration into", ex);
            }
        }
        if (!isMonitoring()) {
            try {
                // Blocks for up to twice establishTimeout; on failure, listeners get
                // fireConnectionError before the exception reaches the caller.
                InetAddress inetAddress = waitForEstablishedConnection(this.establishTimeout);
                fireConnect(inetAddress);
            } catch (IOException ex) {
                fireConnectionError(ex);
                throw ex;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("connect() - done");
        }
    }

    /**
     * fireBeforeDisconnect runs first while the link is still up; then address assignment is
     * stopped, the control interface closed, and the link service stopped by name before
     * fireDisconnect.
     */
    public synchronized void disconnect() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("disconnect()");
        }
        fireBeforeDisconnect();
        MinitService addrAssignment = getAddressAssignmentService();
        if (addrAssignment != null) {
            MSVC.stop(addrAssignment);
        }
        if (this.controlInterface != null) {
            this.controlInterface.removeListener(this);
            this.controlInterface.removeListener(this.errorHandler);
            this.errorHandler.setControlInterface(null);
            try {
                this.controlInterface.close();
            } catch (Exception ex) {
                log.error("disconnect() trying to close old controlInterface runs into", ex);
            }
            this.controlInterface = null;
        }
        MSVC.stop(this.properties.getProperty("network.wifi.service.link.name"));
        fireDisconnect();
        if (log.isTraceEnabled()) {
            log.trace("disconnect() - done");
        }
    }

    /**
     * Sends WLAN_CONNECTED and, if a bssid is present, the access point MAC, but only when
     * wpa_state is COMPLETED; with no control interface nothing is sent.
     */
    public synchronized void fireInitialCommunicationInformation() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("fireInitialCommunicationInformation()");
        }
        if (this.controlInterface != null) {
            Properties wpaStatus = this.controlInterface.status();
            if (wpaStatus.containsKey(WPA_STATE_KEY) && wpaStatus.getProperty(WPA_STATE_KEY).equals(WPA_STATE_COMPLETED)) {
                fireCommunicationInformation(WLAN_CONNECTED);
                if (wpaStatus.containsKey(WPA_AP_MAC_KEY)) {
                    String mac = StringUtils.trimToNull(wpaStatus.getProperty(WPA_AP_MAC_KEY));
                    fireCommunicationInformation(AP_MAC_ADDRESS + ":" + mac);
                }
            }
        }
    }

    /**
     * network.wifi.addr is required, since its value is compared with equals; types other than
     * static and dhcp give null. The result is parsed from a copy of the properties, so the
     * caller's properties are not changed.
     */
    public MinitService getAddressAssignmentService(Properties properties) throws IOException {
        String addrType = properties.getProperty("network.wifi.addr");
        MinitService addrAssignment = null;
        if (addrType.equals("static")) {
            // For static addressing the MessageFormat pattern receives {0} device, {1} ip, {2}
            // netmask and {3} gateway, with an empty string when no gateway is configured.
            List params = new ArrayList();
            params.add(properties.getProperty("network.wifi.deviceName"));
            params.add(properties.getProperty("network.wifi.addr.ip"));
            params.add(properties.getProperty("network.wifi.addr.netmask"));
            if (properties.containsKey("network.wifi.addr.gw")) {
                params.add(properties.getProperty("network.wifi.addr.gw"));
            } else {
                params.add("");
            }
            // MessageFormat.format takes an object array, so the list is copied into a String
            // array of the same size.
            String[] paramsArr = new String[params.size()];
            System.arraycopy(params.toArray(), 0, paramsArr, 0, params.size());
            Properties filledProperties = new Properties();
            filledProperties.putAll(properties);
            filledProperties.setProperty(
                    "network.wifi.service.addr.params",
                    MessageFormat.format(properties.getProperty("network.wifi.service.addr.params"), paramsArr));
            addrAssignment = MinitParser.parse(filledProperties, "network.wifi.service.addr");
        } else if (addrType.equals("dhcp")) {
            // For DHCP the parameter pattern receives only the device name as {0}.
            Properties filledProperties = new Properties();
            filledProperties.putAll(properties);
            filledProperties.setProperty(
                    "network.wifi.service.dhcp.params",
                    MessageFormat.format(properties.getProperty("network.wifi.service.dhcp.params"),
                                         new String[] {properties.getProperty("network.wifi.deviceName")}));
            addrAssignment = MinitParser.parse(filledProperties, "network.wifi.service.dhcp");
        }
        return addrAssignment;
    }

    /**
     * @return Returns the controlInterface.
     */
    public ControlInterface getControlInterface() {
        return this.controlInterface;
    }

    /**
     * Merges the interface configuration with the wireless parameters of the device; any failure
     * returns an empty map rather than a partial one.
     */
    public Map getInfos() {
        Map infos = new HashMap();
        String device = this.properties.getProperty("network.wifi.deviceName");
        try {
            infos.putAll(getInterfaceConfig(device));
            infos.putAll(IWConfigUtil.getWLANParameters(device));
            return infos;
        } catch (Exception ex) {
            log.error("getInfos() runs into", ex);
            return MapUtils.EMPTY_MAP;
        }
    }

    public String getType() {
        return "wlan";
    }

    /**
     * Switches the WIFI power module on if needed and stores the properties before
     * super.initService and the timeout parsing. The minit setup runs only when network.dev equals
     * "wlan"; otherwise the wifi dependency is removed from the network service.
     */
    public void initService(Properties properties) throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("initService()");
        }
        this.powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
        if (!this.powerManagement.isModuleState("WIFI")) {
            this.powerManagement.setModuleState("WIFI", true);
        }
        this.properties = properties;
        super.initService(properties);
        this.errorHandler.init(properties);
        this.establishTimeout = ConfigParserUtil.getInteger(this.properties, "network.wifi.establishTimeout", DEFAULT_ESTABLISH_TIMEOUT);
        this.ctrlRequestTimeout = ConfigParserUtil.getInteger(this.properties, "network.wifi.ctrlRequestTimeout", DEFAULT_CTRL_REQUEST_TIMEOUT);
        boolean wifiEnabled = properties.getProperty("network.dev").equals("wlan");
        MinitUtil minit = new MinitUtil();
        if (wifiEnabled) {
            loadDNSsettings();
            // Resolved before any minit change so the dependency lists below can be rebuilt from
            // current definitions.
            MinitService network = minit.get(properties.getProperty("network.service.name"));
            MinitService wifi = MinitParser.parse(properties, "network.wifi.service");
            MinitService link = MinitParser.parse(properties, "network.wifi.service.link");
            MinitService addrAssignment = getAddressAssignmentService(properties);
            MinitService wait = MinitParser.parse(properties, "network.wifi.service.wait");
            minit.create(wait);
            // These two minit entries are removed before the dependency lists are rebuilt.
            minit.remove(wifi.getName() + "/gw");
            minit.remove(network.getName() + "/wifi0");
            // The network service keeps its existing dependencies and gains the wifi service; the
            // wifi service then gets a fresh list of the wait, link and, if present, address
            // services.
            DependsBuilder depends = new DependsBuilder(network.getDepends());
            depends.add(wifi, 3, properties.getProperty("network.eth.service.name"));
            network.setDepends(depends.getDepends());
            depends = new DependsBuilder();
            depends.add(wait, 1);
            depends.add(link.getName());
            if (addrAssignment != null) {
                depends.add(addrAssignment.getName());
            }
            wifi.setDepends(depends.getDepends());
            // Collects the result of the configuration write and of each minit.create; if
            // updated.isValue() reports true afterwards, the daemon and address service are
            // restarted so they pick up the new definitions.
            NotResetableBoolean updated = new NotResetableBoolean();
            updated.setValue(updateNetworkConfiguration(properties));

            updated.setValue(minit.create(network));
            updated.setValue(minit.create(wifi));
            updated.setValue(minit.create(link));
            updated.setValue(minit.create(addrAssignment));
            if (updated.isValue()) {
                restartWpaSupplicantDaemon(link);
                if (addrAssignment != null) {
                    MSVC.restart(addrAssignment);
                }
            }
            // getPID throws when the link service has no running process, so the daemon is also
            // restarted when nothing changed.
            try {
                MSVC.getPID(link.getName());
            } catch (Exception ex) {
                // wpa_supplicant daemon not running, restart it
                restartWpaSupplicantDaemon(link);
                if (addrAssignment != null) {
                    MSVC.restart(addrAssignment);
                }
            }
            // Opened only after the daemon has been started or restarted above, so the control
            // interface has a daemon to talk to.
            this.controlInterface = ControlInterfaceUtil.create(this.properties.getProperty("network.wifi.deviceName"),
                                                                this.establishTimeout);
            this.controlInterface.setCtrlRequestTimeout(this.ctrlRequestTimeout);
            this.errorHandler.setControlInterface(this.controlInterface);
            this.controlInterface.addListener(this);
            this.controlInterface.addListener(this.errorHandler);
            try {
                // A link that was already up before initialisation is announced at once; errors
                // here are logged so initialisation still completes.
                if (isConnected()) {
                    InetAddress address = getInetAddress();
                    if (address != null) {
                        fireConnect(address);
                    } else {
                        log.error("initService() isConnected() returns true but no ipAddress received. WifiMonitor isn't started."); // cannot resolve ip, connection error
                    }
                }
            } catch (Exception ex) {
                log.error("initService() runs during get ipAddress into", ex);
            }
        } else {
            MinitService network = minit.get(properties.getProperty("network.service.name"));
            network.getDepends().remove(properties.getProperty("network.wifi.service.name"));
            // The link is stopped only when removing the dependency changed the network service; a
            // "no such service" error means nothing is running and is ignored, while any other
            // error is rethrown.
            if (minit.create(network)) {
                try {
                    MSVC.stop(properties.getProperty("network.wifi.service.link.name"));
                } catch (IOException ex) {
                    if (ex.getMessage().indexOf("no such service") < 0) {
                        throw ex; // else nothing to do
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("no such service: " + ex.getMessage());
                    }
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("initService() - done");
        }
    }

    /**
     * Connected means the status contains wpa_state equal to COMPLETED; no control interface
     * counts as not connected.
     */
    public synchronized boolean isConnected() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("isConnected()");
        }
        if (this.controlInterface != null) {
            Properties wpaStatus = this.controlInterface.status();
            return wpaStatus.containsKey(WPA_STATE_KEY) && wpaStatus.getProperty(WPA_STATE_KEY).equals(WPA_STATE_COMPLETED);
        } else {
            return false;
        }
    }

    public boolean isMonitoring() {
        return this.monitoring;
    }

    /**
     * Stops the DHCP service and the link, kills any leftover wpa_supplicant process, then
     * restarts the link. Each stop tolerates "no such service", and a failing killall is ignored,
     * for example when no process exists. network.wifi.service.dhcp.name must be set because it is
     * trimmed.
     */
    public void restartWpaSupplicantDaemon(MinitService link) throws Exception {
        try {
            MSVC.stop(this.properties.getProperty("network.wifi.service.dhcp.name").trim());
        } catch (IOException ex) {
            if (ex.getMessage().indexOf("no such service") < 0) {
                throw ex; // else nothing to do
            }
            log.trace("no such service: " + ex.getMessage());
        }
        try {
            MSVC.stop(link.getName());
        } catch (IOException ex) {
            if (ex.getMessage().indexOf("no such service") < 0) {
                throw ex; // else nothing to do
            }
            log.trace("no such service: " + ex.getMessage());
        }
        try {
            this.execService.executeBlocking(new String[] {"killall", "-KILL", "wpa_supplicant"});
        } catch (Exception ex) {
            log.trace("no wpa_supplicant to kill");
        }
        MSVC.restart(link);
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    /**
     * Writes the configuration only when at least one network.wifi entry exists. Parse or write
     * errors are logged and give false, so true means the write itself reported an update.
     */
    public boolean updateNetworkConfiguration(Properties properties) {
        Properties[] networkConfiguration = ConfigParserUtil.getPropertiesArray(properties, "network.wifi");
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
                    log.error("writing WpaSupplicantConfiguration runs into:", ex);
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("wpasupplicant configuration file updated: " + wpaConfUpdated);
        }
        return wpaConfUpdated;
    }

    /**
     * Control interface errors are only logged; recovery is up to the error handler registered on
     * the same interface.
     */
    public void wpaSupplicantError(ControlInterfaceException ex) {
        log.error("wpaSupplicantError()", ex);
    }

    /**
     * A marker counts only when found past index 0. For a connected event ending in "Connection to
     * 00:11:22:33:44:55 completed", lastIndexOf finds the 14-character prefix "Connection to ";
     * the text between its end and " completed", trimmed, is sent as the access point MAC.
     */
    public void wpaSupplicantEvent(ControlInterfaceEvent event) {
        if (log.isTraceEnabled()) {
            log.trace("wpaSupplicantEvent() " + event);
        }
        if (event.getMessage().indexOf("CTRL-EVENT-DISCONNECTED") > 0) {
            fireCommunicationInformation("DISCONNECTED");
        } else if (event.getMessage().indexOf("CTRL-EVENT-CONNECTED") > 0) {
            int indexOfCompleted = event.getMessage().indexOf(" completed");
            if (indexOfCompleted > 0) {
                fireCommunicationInformation(WLAN_CONNECTED);
                String connection = "Connection to ";
                int connectionLength = connection.length();
                int lastIndexTo = event.getMessage().lastIndexOf(connection);
                if (lastIndexTo > 0 && (lastIndexTo + connectionLength < indexOfCompleted)){
                    String mac = StringUtils.trimToNull(event.getMessage().substring(lastIndexTo + connectionLength, indexOfCompleted));
                    if (mac != null) {
                        fireCommunicationInformation(AP_MAC_ADDRESS + ":" + mac);
                    }
                }
            }
            // A connect is fired whenever an address is known, even without " completed";
            // notifyAll always follows, so a waiting connect re-checks the state itself.
            try {
                InetAddress address = getInetAddress();
                if (address != null) {
                    fireConnect(address);
                }
            } catch (IOException ex) {
                log.error("wpaSupplicantEvent() runs during fireConnect event into", ex);
            }
            synchronized (this.establishSync) {
                this.establishSync.notifyAll();
            }
        }
    }

    /**
     * Parses the address service from the stored properties as configured, without filling its
     * parameter pattern; connect and disconnect use it to start and stop the service.
     */
    protected MinitService getAddressAssignmentService() throws IOException {
        String addrType = this.properties.getProperty("network.wifi.addr");
        MinitService addrAssignment = null;
        if (addrType.equals("static")) {
            addrAssignment = MinitParser.parse(this.properties, "network.wifi.service.addr");
        } else if (addrType.equals("dhcp")) {
            addrAssignment = MinitParser.parse(this.properties, "network.wifi.service.dhcp");
        }
        return addrAssignment;
    }

    /**
     * Reads ip_address from the wpa_supplicant status; returns null when the key is absent or
     * there is no control interface.
     */
    protected InetAddress getInetAddress() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("getInetAddress()");
        }
        if (this.controlInterface != null) {
            Properties wpaStatus = this.controlInterface.status();
            if (wpaStatus.containsKey("ip_address")) {
                return InetAddress.getByName(wpaStatus.getProperty("ip_address"));
            }
            return null;
        }
        return null;
    }

    /**
     * True only while wpa_state is ASSOCIATING, which lets connect keep an attempt already in
     * progress.
     */
    protected boolean isAssociating() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("isAssociating()");
        }
        if (this.controlInterface != null) {
            Properties wpaStatus = this.controlInterface.status();
            return wpaStatus.containsKey(WPA_STATE_KEY) && wpaStatus.getProperty(WPA_STATE_KEY).equals("ASSOCIATING");
        } else {
            return false;
        }
    }

    /**
     * An empty network.wifi.addr.dns list resets dnsServers to null, so a reinitialisation drops
     * earlier servers.
     */
    protected void loadDNSsettings() {
        String[] nameserverEntries = ConfigParserUtil.getStringArray(this.properties, "network.wifi.addr.dns");
        if (nameserverEntries.length > 0) {
            this.dnsServers = DNSResolverUtil.convert(nameserverEntries);
        } else {
            this.dnsServers = null;
        }
    }

    /**
     * Waits in two phases, each at most timeout ms, so the default 30000 allows up to 60000 ms in
     * total. Checking the state inside establishSync before waiting means a connected event cannot
     * be lost between the check and the wait, since notifyAll needs the same monitor.
     */
    protected InetAddress waitForEstablishedConnection(int timeout) throws IOException {
        try {
            synchronized (this.establishSync) {
                if (!isConnected()) {
                    this.establishSync.wait(timeout);
                }
            }
            // A single wait may end early on any notify, so the state is checked again and a
            // missing connection is reported as unavailable.
            if (!isConnected()) {
                throw new InfomanCommunicationUnavailableException("wifi connection timeout exception");
            }
            synchronized (this.establishSync) {
                InetAddress address = getInetAddress();
                if (address != null) {
                    return address;
                }
                // Connected but no address yet: wait once more for the next event, then give up if
                // ip_address is still missing.
                this.establishSync.wait(timeout);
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
