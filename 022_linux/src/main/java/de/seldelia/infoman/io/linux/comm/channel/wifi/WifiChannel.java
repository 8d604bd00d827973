package de.seldelia.infoman.io.linux.comm.channel.wifi;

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

    // Fields
    // ------------------------------------------------------------------------
    
    /**
     * Logger instance.
     */
    private final static Log log = LogFactory.getLog(WifiChannel.class);

    /**
     * Event published when wireless network connection has been established.
     */
    private static String WLAN_CONNECTED = "WLAN_CONNECTED";
    
    /**
     * Event published when AP mac address has been detected.
     */
    private static String AP_MAC_ADDRESS = "AP_MAC_ADDR";

    /**
     * WPA status key for WPA related access point MAC address. 
     */
    private static final String WPA_AP_MAC_KEY = "bssid";
    
    /**
     * Default timeout for setup connection in milliseconds. 
     */
    private static final int DEFAULT_ESTABLISH_TIMEOUT = 30000;

    /**
     * Default timeout for controller requests in milliseconds. 
     */
    private static final int DEFAULT_CTRL_REQUEST_TIMEOUT = 30000;

    /**
     * Property key describing the wpa state of the Wifi controller.
     */
    private static final String WPA_STATE_KEY = "wpa_state";
    
    /**
     * Value describing the wpa state of the Wifi controller: connected.
     */
    private static final String WPA_STATE_COMPLETED = "COMPLETED";
    
    
    /**
     * This objects is the lock to synchronize the connection establishment 
     * between external and event caller.
     */
    private final Object establishSync = new Object();

    
    /**
     * Error handler handling communication errors for the WifiChannel instance.
     */
    private final WififChannelErrorHandler errorHandler;

    
    /**
     * ControlInterface used during wpaSupplicant controlling. 
     */
    private ControlInterface controlInterface;

    
    /**
     * DNS resolver type, e.g. comm. 
     */
    private String dnsType;

    
    /**
     * Controller request timeout in milliseconds. 
     */
    private int ctrlRequestTimeout;

    /**
     * Channel establish timeout in milliseconds. 
     */
    private int establishTimeout;

    protected InetAddress[] dnsServers;

    /**
     * Maximum numbers of communication errors before a reassociate is triggered.
     */
    private int maxCommunicationErrorsBeforeReassociate;
    
    /**
     * Minimal link quality threshold. 
     */
    private int minimalLinkQuality;

    /**
     * NetUtil instance 
     */
    final NetUtil netUtil = new NetUtil();

    // Constructor
    // ------------------------------------------------------------------------

    
    /**
     * Default constructor.
     * @param communicationManager The communicationManager instance which holds all channel.
     */
    public WifiChannel(final CommunicationManagerControl communicationManager) {
        super(log, communicationManager);
        setName("wifi");
        errorHandler = new WififChannelErrorHandler(this);
        // The error handler receives this channel's communication events; it also becomes a
        // control interface listener once configure or connect creates one.
        this.addInfomanCommunicationListener(errorHandler);
    }


    // Methods
    // ------------------------------------------------------------------------

    
    /**
     * Reads the wifi settings from the configuration.
     * 
     * If {@link #isWifiConfigured(Properties)} returns true, the wait, wifi, link 
     * and address assignment services are created, the wpa_supplicant configuration 
     * is updated, the daemons are restarted if anything changed and the 
     * {@link #controlInterface} is created. If a connection is already established 
     * a fireConnect event is published.
     * 
     * Otherwise the wifi service is removed from the network service depends and 
     * the link and dhcp services are stopped.
     */
    public void configure(final Properties configuration) throws IOException {
        init(configuration);
        setDevice(configuration.getProperty("network.wifi.deviceName"));
        establishTimeout = ConfigParserUtil.getInteger(this.configuration,
            "network.wifi.establishTimeout", DEFAULT_ESTABLISH_TIMEOUT);
        ctrlRequestTimeout = ConfigParserUtil.getInteger(this.configuration,
            "network.wifi.ctrlRequestTimeout", DEFAULT_CTRL_REQUEST_TIMEOUT);
        this.setErrorCountBeforeReconnect(ConfigParserUtil
            .getInteger(configuration, "network.wifi.error.maxCommunicationErrorsBeforeDisconnect"));
        this.setErrorCountBeforeReset(ConfigParserUtil
            .getInteger(configuration, "network.wifi.error.maxCommunicationErrorsBeforeCardEjectInsert"));
        this.maxCommunicationErrorsBeforeReassociate = ConfigParserUtil
            .getInteger(configuration, "network.wifi.error.maxCommunicationErrorsBeforeReassociate");
        this.minimalLinkQuality = ConfigParserUtil
            .getInteger(configuration, "network.wifi.networkInRangeMonitor.minimumLinkQualityTreshHold");
        
        MinitUtil minit = new MinitUtil();
        if (isWifiConfigured(configuration)) {
            errorHandler.init(configuration);
            this.loadDNSsettings();

            MinitService network = minit.get(this.configuration.getProperty("network.service.name"));
            MinitService wifiService = MinitParser.parse(this.configuration, 
                "network.wifi.service");
            MinitService linkService = MinitParser.parse(this.configuration, 
                "network.wifi.service.link");
            MinitService addrService = this.getAddressAssignmentService();
            MinitService waitService = MinitParser.parse(this.configuration, 
                "network.wifi.service.wait");
            
            minit.create(waitService);
            minit.remove(wifiService.getName() + "/gw");
            minit.remove(network.getName() + "/wifi0");
            
            DependsBuilder depends = new DependsBuilder(network.getDepends());
            depends.add(wifiService, 3, 
                this.configuration.getProperty("network.eth.service.name"));
            network.setDepends(depends.getDepends());

            depends = new DependsBuilder();
            depends.add(waitService, 1);
            depends.add(linkService.getName());
            if (addrService != null) {
                depends.add(addrService.getName());
            } 
            wifiService.setDepends(depends.getDepends());
            
            // Collects whether the wpa_supplicant file or any service definition changed; the
            // restart below runs on that combined result.
            NotResetableBoolean updated = new NotResetableBoolean();
            updated.setValue(
                this.updateNetworkConfiguration(this.configuration));
                
            updated.setValue(minit.create(network));
            updated.setValue(minit.create(wifiService));
            updated.setValue(minit.create(linkService));
            updated.setValue(minit.create(addrService));
            
            if (updated.isValue()) {
                this.restartWpaSupplicantDaemon(linkService);
                if (addrService != null) {
                    MSVC.restart(addrService);
                }
            }
            // low budget check: restart wpa_supplicant daemon, same as if the 
            // network configuration has been modified.
            try { 
                // getPID throws when the link service is not running. The daemons are then
                // restarted even though nothing changed.
                MSVC.getPID(linkService.getName());
            } catch(Exception e) {
                this.restartWpaSupplicantDaemon(linkService);
                if (addrService != null) {
                    MSVC.restart(addrService);
                }
            }
            // The control interface is created only after any restart above, and both this channel
            // and the error handler are registered as its listeners.
            controlInterface = ControlInterfaceUtil
                .create(this.getDevice(), establishTimeout);
            controlInterface.setCtrlRequestTimeout(ctrlRequestTimeout);
            controlInterface.addListener(this);
            this.errorHandler.setControlInterface(controlInterface);
            controlInterface.addListener(this.errorHandler);
            try {
                // A link that was already up when configure ran has its connect published here.
                // Failures are only logged, so configure still completes.
                if (this.isConnected()) {
                    InetAddress address = this.getInetAddress();
                    if (address != null) {
                        fireConnect(address);
                    } else {
                        log.error("initService() isConnected() " + 
                            "returns true but no ipAddress received. " +
                            "WifiMonitor isn't started.");
                    }
                }
            } catch (Exception e) {
                log.error("initService() runs during get ipAddress into", e);
            }
        } else {
            MinitService network = minit.get(this.configuration.getProperty("network.service.name"));
            // The wifi service is dropped from the network service depends. The stops run only
            // when create reports the definition changed.
            network.getDepends().remove(this.configuration.getProperty("network.wifi.service.name"));
            if (minit.create(network)) {
                try {
                    MSVC.stop(this.configuration.getProperty("network.wifi.service.link.name"));
                    MSVC.stop(this.configuration.getProperty("network.wifi.service.dhcp.name"));
                } catch(IOException e) {
                    // Only "no such service" errors are tolerated; any other IOException
                    // propagates out of configure.
                    if (e.getMessage().indexOf("no such service") < 0) {
                        throw e;
                    }
                    if (log.isTraceEnabled()) {
                        log.trace(new StringBuffer().append("no such service: ").append(e.getMessage())
                            .toString());
                    }
                }
            }
        }
        log.trace("initService() - done");
    }

    
    public void connect() throws IOException {
        log.trace("connect()");
        // The WIFI module is powered before any service is started.
        if (!powerManagement.isModuleState("WIFI")) {
            this.powerManagement.setModuleState("WIFI", true);
        }

        if (isConnected()) {
            log.trace("connect() - already connected, nothing to do");
            return;
        }
            
        // While wpa_supplicant is ASSOCIATING, the running daemons and the existing control
        // interface are kept and only the wait below runs.
        if (isAssociating() == false) {
            // Start link service (wpa_supplicant)
            MinitService link = MinitParser.parse(configuration, 
                "network.wifi.service.link");
            MSVC.start(link);
            
            // Start AddrService 
            MinitService addrService = getAddressAssignmentService();
            if (addrService != null) {
                MSVC.start(addrService);
            }
            
            // The old interface is detached from both listeners before closing, so it delivers no
            // further events to this channel or the error handler. A failing close is logged and
            // does not stop connect.
            if (controlInterface != null) {
                log.warn("connect() old controllInterface still active, closing it");
                controlInterface.removeListener(this);
                controlInterface.removeListener(errorHandler);
                this.errorHandler.setControlInterface(null);

                try {
                    controlInterface.close();
                } catch (Exception e) {
                    log.error("connect() trying to close old controlInterface runs into", e);
                }
                controlInterface = null;
            }
            controlInterface = ControlInterfaceUtil.create(
                this.getDevice(), establishTimeout);
            controlInterface.setCtrlRequestTimeout(ctrlRequestTimeout);
            this.errorHandler.setControlInterface(controlInterface);
            controlInterface.addListener(this);
            controlInterface.addListener(this.errorHandler);
        }
            
        try {
            InetAddress inetAddress = waitForEstablishedConnection(
                this.establishTimeout);
            fireConnect(inetAddress);
        } catch (IOException e) {
            throw e;
        }
        log.trace("connect() - done");
    }


    /**
     * Stop address assignment and link service.
     */
    public void disconnect() throws IOException {
        log.trace("disconnect()");
        // Listeners are told before the address service and link go down.
        this.fireBeforeDisconnect();
        MinitService addrService = getAddressAssignmentService();
        if (addrService != null) {
            MSVC.stop(addrService);
        }
        // The listeners are removed here, so wpaSupplicantEvent will not fire the disconnect;
        // fireDisconnect below is always called explicitly instead.
        if (controlInterface != null) {
            controlInterface.removeListener(this);
            controlInterface.removeListener(errorHandler);
            try {
                controlInterface.close();
            } catch (Exception e) {
                log.error("disconnect() trying to close old controlInterface runs into", e);
            }
            controlInterface = null;
        }
        MSVC.stop(this.configuration.getProperty(
            "network.wifi.service.link.name"));
        fireDisconnect();
        log.trace("disconnect() - done");
    }

    
    
    public boolean executeWorkaround(int errorCounter) throws IOException {
        // Reassociation is tried first; when it triggers, the base class workaround is skipped for
        // this error count. controlInterface must be non-null here.
        if (ChannelUtil.isWorkaroundNecessary(errorCounter, maxCommunicationErrorsBeforeReassociate)) {    
            HealthReportUtil.increaseCounter("healthreport.wifi.executeWorkaround.reassCommErr", 1);
            fireCommunicationInformation("REASSOCIATE:commError");
            this.controlInterface.reassociate();
            return true;
        }
        return super.executeWorkaround(errorCounter);
    }
    
    
    public void fireCommunicationInformation(String msg) {
        super.fireCommunicationInformation(msg);
    }


    /**
     * Synchronized on this, like isConnected, so the two status requests do not interleave.
     */
    public synchronized void fireInitialCommunicationInformation() throws IOException {
        log.trace("fireInitialCommunicationInformation()");
        if (controlInterface != null) {
            Properties wpaStatus = controlInterface.status();
            if (wpaStatus.containsKey(WPA_STATE_KEY) == true &&
                    wpaStatus.getProperty(WPA_STATE_KEY).equals(WPA_STATE_COMPLETED)) {
                fireCommunicationInformation(WLAN_CONNECTED);
                if (wpaStatus.containsKey(WPA_AP_MAC_KEY)) {
                    String mac = StringUtils.trimToNull((String)wpaStatus
                            .getProperty(WPA_AP_MAC_KEY));
                    fireCommunicationInformation(new StringBuffer(AP_MAC_ADDRESS)
                        .append(":").append(mac).toString());
                }
            }
        }
    }
        
    
    /**
     * Decision for the kind of address assignment by configuration key 
     * "network.wifi.addr":
     * 
     * <ul><li>"static": returns the service parsed from "network.wifi.service.addr" 
     * with device, IP, netmask and gateway filled into its params.</li>
     * <li>otherwise: returns the service parsed from "network.wifi.service.dhcp" 
     * with device and dhcp script filled into its params.</li>
     * </ul>
     * 
     * @return MinitService for address assignment.
     * @throws IOException if parsing the service fails.
     */
    public MinitService getAddressAssignmentService() throws IOException {
        
        // addrType is only set here; setDefaultRoute depends on this having run at least once.
        this.addrType = 
            configuration.getProperty("network.wifi.addr");
        MinitService addrAssignment = null;
        // network.wifi.addr must be set, or this throws NullPointerException. Only the exact,
        // case-sensitive "static" selects the static service; every other value, including "dhcp",
        // selects DHCP.
        if (addrType.equals("static")) {

            // create new IPAddService with current IP/GW/netmask adresses
            List<String> params = new ArrayList<String>();
            params.add(this.getDevice());
            params.add(configuration.getProperty(
                "network.wifi.addr.ip"));
            params.add(configuration.getProperty(
                "network.wifi.addr.netmask"));
            if (configuration.containsKey("network.wifi.addr.gw")) {
                params.add(configuration.getProperty(
                    "network.wifi.addr.gw"));
            } else {
                // An empty gateway keeps the argument list at four entries, so a {3} placeholder
                // in the params template is always filled.
                params.add("");
            }
            String[] paramsArr = new String[params.size()];
            // MessageFormat substitutes {0} device, {1} ip, {2} netmask, {3} gateway into the
            // params template.
            System.arraycopy(params.toArray(), 0, paramsArr, 0, params.size());
            Properties filledProperties = new Properties();
            // Works on a copy, so the filled params never overwrite the template in the shared
            // configuration and later calls format it again.
            filledProperties.putAll(configuration);
            filledProperties.setProperty(
                "network.wifi.service.addr.params",
                MessageFormat.format(
                    configuration.getProperty("network.wifi.service.addr.params"),
                    paramsArr));
            
            addrAssignment = MinitParser.parse(
                filledProperties, 
                "network.wifi.service.addr");

        } else {
            Properties filledProperties = new Properties();
            filledProperties.putAll(configuration);
            filledProperties.setProperty(
                "network.wifi.service.dhcp.params",
                MessageFormat.format(
                    configuration.getProperty("network.wifi.service.dhcp.params"),
                    new String[] {
                        getDevice(),
                        configuration.getProperty("network.wifi.service.dhcp.script") 
            } ));
            addrAssignment = MinitParser.parse(
                filledProperties, "network.wifi.service.dhcp");
            
        }
        return addrAssignment;
    }


    
    public ControlInterface getControlInterface() {
        return controlInterface;
    }

    
    public int getLinkQuality() throws IOException {
        try {
            WirelessInterfaceData infos = 
                netUtil.getWirelessInterfaceData(this.getDevice());
            // A level quality of -256 is reported as link quality 0. Any exception also returns 0,
            // so callers see no difference between an error and no link.
            return infos.getLevelQuality() == -256 ? 0 : 
                infos.getLinkQuality();
        } catch(Exception e) {
            log.error("getLinkQuality() runs into" , e);
            return 0;
        }
    }


    
    public int getMinimalLinkQuality() {
        return this.minimalLinkQuality;
    }
    
    public Map getStatusInformation() {
        try {
            Map infos = IWConfigUtil.getWLANParameters(this.getDevice());
            InetAddress address = getInetAddress();
            if (address != null) {
                infos.put("address", address.toString());
            }
            IFConfigUtil.IConfig iConfig = IFConfigUtil.getConfig(this.getDevice());
            if (iConfig.getHwAddress() != null) {
                infos.put("hwAddress", iConfig.getHwAddress());
            }
            return infos;
        } catch(Exception e ) {
            log.error("getStatusInformation()", e);
            throw new IllegalStateException(new StringBuffer()
                .append(e.getClass().getName()).append(":").append(e.getMessage())
                .toString());
        }
    }



    /**
     * Control request for the wpa_supplicant executed by ControlInterface
     */
    public synchronized boolean isConnected() throws IOException {
        log.trace("isConnected()");
        if (controlInterface != null) {
            Properties wpaStatus = controlInterface.status();
            // Connected needs both wpa_state COMPLETED and a parsable ip_address from the same
            // status request.
            return PropertiesUtil
                .isSet(wpaStatus, WPA_STATE_KEY, WPA_STATE_COMPLETED) &&
                getInetAddress(wpaStatus) != null;
        } else {
            return false;
        }
    }

    
    /**
     * @param properties InfomanProperties of interface.
     * @return True If Wifi interface is configured  
     */
    public static boolean isWifiConfigured(Properties properties) {
        String dev = properties.getProperty("network.dev");
        // network.dev must be set, or this throws NullPointerException. "wifi" and "wlan" are
        // compared case-sensitively; otherwise the network.wifi flag decides.
        return dev.equals("wifi") || 
            dev.equals("wlan") || 
            ConfigParserUtil.parseBoolean(properties.getProperty("network.wifi"));
    }



    public void resetWorkaround() throws IOException {
        super.resetWorkaround();
        try {
            // Fixed 5 s pause after the base reset; an interrupt is only logged and the method
            // still returns normally.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            log.error("resetWorkaround() runs into", e);
        }
        log.trace("resetWorkaround() - after sleep");
    }
    
    
    /**
     * Order matters: the DHCP client stops first, then the link service, then any leftover
     * wpa_supplicant process is killed with SIGKILL, and only then is the link service started
     * again.
     */
    public void restartWpaSupplicantDaemon(MinitService linkService) throws IOException {
        // stop dhcp and wpa_supplicant daemon 
        try {
            // The DHCP service name must be configured; trim guards against surrounding whitespace
            // in the property.
            MSVC.stop(configuration
                .getProperty("network.wifi.service.dhcp.name").trim());
        } catch(IOException e) {
            if (e.getMessage().indexOf("no such service") < 0) {
                throw e;
            }
            log.trace(new StringBuffer().append("no such service: ")
                .append(e.getMessage()).toString());
        }
                
        // stop link service (wpa_supplicant daemon)
        try {
            MSVC.stop(linkService.getName());
        } catch(IOException e) {
            if (e.getMessage().indexOf("no such service") < 0) {
                throw e;
            }
            log.trace(new StringBuffer().append("no such service: ")
                .append(e.getMessage()).toString());
        }

        // force killing of any remaining wpa_supplicant process
        try {
            execService
                .executeBlocking(new String[] {"killall", "-KILL", "wpa_supplicant"});
        } catch(Exception e) {
            // killall fails when no process matches, which is expected here and ignored.
            log.trace("no wpa_supplicant to kill");
        }
        MSVC.restart(linkService);
    }
    
    
    public boolean setDefaultRoute() throws IOException {
        log.trace("setDefaultRoute()");
        InetAddress gateway = getGateway("network.wifi");
        if (gateway == null) {
            // Without a gateway no route or DNS change is made.
            throw new IOException("gateway not found, channel not available yet");
        }
        boolean result = RoutingUtil.setDefaultRoute(gateway);
        // dnsType and addrType must already be set: dnsType by loadDNSsettings in configure,
        // addrType by getAddressAssignmentService. The addrType comparison here ignores case,
        // unlike the "static" check.
        if (dnsType.equals("comm") && addrType.equalsIgnoreCase("dhcp")) {
            log.trace("update DNS settings (dhcp)");
            DHCPClientConfig config = DHCPClientConfig.getConfig(this.getDevice());
            // DHCP-provided nameservers are used only for dns type "comm" with DHCP addressing;
            // otherwise the static list is used, if configured.
            DNSResolverUtil.setNameservers(config.getNameservers());
        } else if (dnsServers != null) {
            log.trace("update DNS settings (static)");
            DNSResolverUtil.setNameservers(this.dnsServers);
        }    
        log.trace("setDefaultRoute() done");
        return result;
    }
    
    

    
    public void setEnableHardware(final boolean enable) throws IOException {
        // Acts only on a state change. On disable, libertas_cs is removed before libertas, because
        // a module cannot be unloaded while another loaded module uses it; unload errors are only
        // logged.
        if (this.powerManagement.isModuleState("WIFI") != enable) {
            this.powerManagement.setModuleState("WIFI", enable);
            if (enable == false) {
                try {
                    execService.executeBlocking(new String[] {"rmmod","libertas_cs"});
                    execService.executeBlocking(new String[] {"rmmod","libertas"});
                } catch(Exception e) {
                    log.error("setWifiEnabled() unloading libertas driver runs into:", e);    
                }
            }
        }
    }

    
    /**
     * Parse network configuration from properties and update the wpa_supplicant 
     * configuration with this data.
     * 
     * @return Flag whether network configuration has been updated or not.
     * @see WpaSupplicantUtil#write(WpaSupplicantConf)
     */
    public boolean updateNetworkConfiguration(Properties properties) {
        Properties[] networkConfiguration = 
            ConfigParserUtil.getPropertiesArray(properties, "network.wifi");
        WpaSupplicantUtil supplicantUtil = new WpaSupplicantUtil();
            
        WpaSupplicantConf wpaConf = null;
        boolean wpaConfUpdated = false;
    
        // With no network entries the file is left untouched and false is returned.
        if (networkConfiguration.length > 0) {
            try {
                wpaConf = WpaSupplicantConf.parse(properties);
            } catch(Exception e) {
                log.error("parsing WpaSupplicantConfiguration runs into:", e);
            }
            // A parse or write failure is logged and reported as not updated, so it never triggers
            // a daemon restart.
            if (wpaConf != null) {
                try {
                    wpaConfUpdated = supplicantUtil.write(wpaConf);
                } catch(Exception e) {
                    log.error("writing WpaSupplicantConfiguration runs into:", e);
                }        
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("wpasupplicant configuration file updated: ")
                .append(wpaConfUpdated).toString());
        }

        return wpaConfUpdated;
    }

    
    public void wakeupAfterStandby() {
        log.trace("wakeupAfterStandby()");
        try {
            log.trace("Sleep 2 seconds");
            // Fixed 2 s pause before checking the module; failures in either step are logged,
            // never thrown.
            Thread.sleep(2000);
        } catch (Exception e) {
            log.error("runs into", e);
        }
        try {
            // Only powers the WIFI module on; no services are restarted here.
            if (!powerManagement.isModuleState("WIFI")) {
                log.warn("Wifi Card not inserted yet, trying to insert it");
               powerManagement.setModuleState("WIFI", true);
            }
        } catch(Exception e) {
            log.error("inserting Wifi Card runs into", e);
        }
    }

    
    public void wpaSupplicantError(ControlInterfaceException e) {
        log.error("wpaSupplicantError()", e);
    }

    
    
    /**
     * DISCONNECTED event causes:
     * <ul><li>publish "DISCONNECTED" as communication information</li>
     * <li>fire Disconnect event</li></ul>
     * 
     * CONNECTED event causes:
     * <ul><li>publish {@link #WLAN_CONNECTED} and the access point MAC address 
     *         if the message contains "Connection to ... completed"</li>
     *     <li>fire Connect event if an InetAddress is assigned</li>
     *     <li>notify waiting threads on establishSync</li>
     * </ul> 
     */
    public void wpaSupplicantEvent(ControlInterfaceEvent event) {
        if (log.isTraceEnabled()) {
            log.trace(
                new StringBuffer("wpaSupplicantEvent() ").append(event).toString());
        }

        // The marker only matches at an index above 0, so at least one character must precede it
        // in the message.
        if (event.getMessage().indexOf(
                "CTRL-EVENT-DISCONNECTED") > 0) {
            fireCommunicationInformation("DISCONNECTED");
            fireDisconnect();
        } else if (event.getMessage().indexOf(
                "CTRL-EVENT-CONNECTED") > 0) {
            // fire event that wifi network connection has been established 
            int indexWLAN_CONNECTED  = event.getMessage().indexOf(" completed");
            if (indexWLAN_CONNECTED > 0) {
                fireCommunicationInformation(WLAN_CONNECTED);
                // generate event with WLAN access point mac value, 
                // found between "Connection to " and " completed"
                final String connection = "Connection to ";
                final int connectionLength = connection.length();
                int lastIndexTo = event.getMessage().lastIndexOf(connection);
                // Both bounds are checked so the substring below is non-empty. For
                // "<3>CTRL-EVENT-CONNECTED - Connection to 00:00:5e:00:53:01 completed", the text
                // between "Connection to " and " completed" is 00:00:5e:00:53:01.
                if (lastIndexTo > 0 && 
                    ((lastIndexTo + connectionLength) < indexWLAN_CONNECTED)
                ) {
                    // A blank address yields null, and then no AP_MAC_ADDR event is published.
                    String mac = StringUtils.trimToNull(
                        (String)event.getMessage().substring(lastIndexTo + connectionLength, indexWLAN_CONNECTED));
                    if (mac != null) {
                        fireCommunicationInformation(
                            new StringBuffer(AP_MAC_ADDRESS).append(":").append(mac).toString());
                    }
                }
            }
            
            try {

                InetAddress address = getInetAddress();
                if (address != null) {
                    fireConnect(address);
                }
            } catch(IOException e) {
                log.error("wpaSupplicantEvent() runs during fireConnect event into", e);
            }
            // Notified only after fireConnect, so a thread woken in waitForEstablishedConnection
            // finds listeners already informed. DISCONNECTED events never notify, so a waiter then
            // runs into its timeout.
            synchronized(establishSync) {
                establishSync.notifyAll();
            }
        }
    }

    /**
     * Find "ip_address" key in wpaStatus properties and return it as InetAddress.
     * For example:
     * <ul><li><ul><li>Key: = wpa_state, Value: = COMPLETED
     * </li>
     * <li>Key: = ip_address, Value: = 172.19.19.8
     * </li>
     * <li>Key: = address, Value: = 00:00:5e:00:53:01
     * </li>
     * </ul>
     * </li>
     * <li>returns Inet4Address[/172.19.19.8]</li>
     * </ul><p>
     * No exception if InetAddress.getByName runs into UnknownHostException, only log to error

     * @param wpaStatus Status properties get from STATUS message,read into Properties.
     * @return InetAddress from ip_address key, or
     *  null if not present or UnknownHostException.
     */
    protected InetAddress getInetAddress(Properties wpaStatus) {
        log.trace("getInetAddress(wpaStatus)");
        // A missing ip_address and an unresolvable one both return null, so callers treat them
        // alike as no address assigned.
        if (wpaStatus.containsKey("ip_address")) {
            try {
                InetAddress address = InetAddress.getByName(
                    wpaStatus.getProperty("ip_address"));
                if (log.isTraceEnabled()) {
                    log.trace(new StringBuffer()
                        .append("getInetAddress() ").append(address).toString());
                }
                return address;
            } catch (UnknownHostException e) {
                if (log.isErrorEnabled()) {
                    log.error("getInetAddress() runs into '" + 
                        PropertiesUtil.toString(wpaStatus) + "'", e);
                }
                return null;
            }
        }
        log.trace("getInetAddress(wpaStatus) - no assigend");
        return null;
    }

    /**
     * Invoke {@link #controlInterface}.status() and return
     * assigned IP adress by Wifi channel.
     * 
     * @return InetAddress as assigned as STATUS result of
     * wpa_supplicant or null if {@link #controlInterface} is null.
     * @throws IOException if {@link ControlInterface}.status() throws one.
     */
    protected InetAddress getInetAddress() throws IOException {
        log.trace("getInetAddress()");
        if (controlInterface != null) {
            Properties wpaStatus = this.controlInterface.status();
            return getInetAddress(wpaStatus);
        }
        return null;
    }

    /**
     * @return Flag if control interface is available and status 
     * property wpa_state has been set to ASSOCIATING
     * @throws IOException on control interface errors.
     * @see ControlInterface#status()
     */
    protected boolean isAssociating() throws IOException {
        log.trace("isAssociating()");
        if (controlInterface != null) {
            Properties wpaStatus = this.controlInterface.status();
            return (wpaStatus.containsKey(WPA_STATE_KEY) &&
                wpaStatus.getProperty(WPA_STATE_KEY).equals("ASSOCIATING"));
        } else {
            return false;
        }
    }

    protected void loadDNSsettings() {
        // trimToEmpty keeps dnsType non-null once this has run, so the equals in setDefaultRoute
        // cannot fail on a missing property.
        dnsType = StringUtils.trimToEmpty(
            configuration.getProperty("network.dns.type"));
        dnsServers = loadNameservers("network.wifi.addr.dns");
    }

    
    /**
     * Completes the connection synchronous for external execution 
     * until event CTRL-EVENT-CONNECTED publisher 
     * wpaSupplicantEvent() notifies the establishSync
     * lock and returns InetAddress from wpaStatus request.
     * 
     * @param establishTimeout The timeout in milliseconds to 
     * wait for received established connection event.
     * @return InetAddress assigned InetAddress which is returned by
     * State request of wpa_supplicant from controller interface.
     * @throws IOException if there is no connection established
     * or no address assigned, or the wait is interrupted.
     */
    protected InetAddress waitForEstablishedConnection(final int establishTimeout) throws IOException {
        // Waits in two phases, each up to establishTimeout: first for wpa_state COMPLETED, then
        // for an ip_address. With the 30000 ms default a call can block for up to 60000 ms before
        // failing.
        try {
            synchronized(establishSync) {
                // The state is checked while holding establishSync, and wpaSupplicantEvent must
                // take the same lock to notify, so a CONNECTED event cannot slip in between this
                // check and the wait.
                if (isConnected() == false) {
                    // The wait is not looped; any notify or early return falls through to the
                    // explicit state check below, which decides success or failure.
                    establishSync.wait(establishTimeout);
                }
            }
            // controlInterface is re-read after the wait because disconnect or connect can replace
            // it or set it to null meanwhile.
            if (controlInterface == null || PropertiesUtil
                .isSet(controlInterface.status(), WPA_STATE_KEY, WPA_STATE_COMPLETED) == false) {
                throw new InfomanCommunicationUnavailableException(
                    "wifi connection timeout exception");
            }
            synchronized(establishSync) {
                InetAddress address = getInetAddress();
                if (address != null) {
                    return address;
                }
                // COMPLETED can be reported before an ip_address is present; this second wait
                // lasts until the next CONNECTED event's notifyAll or the timeout.
                establishSync.wait(establishTimeout);
            }
            InetAddress address = getInetAddress();
            if (address == null) {
                throw new InfomanCommunicationUnavailableException(
                    "wifi address assignment exception");
            }
            return address;
        } catch(InterruptedException e) {
            throw new IOException("wifi interrupted during establish connection");
        }
    }
}
