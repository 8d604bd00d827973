package de.seldelia.infoman.io.linux.comm.channel;

import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.IFConfigUtil;
import de.seldelia.infoman.io.linux.comm.dhcp.DHCPClientConfig;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.file.SymbolicLinkUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;

/** 
 * Abstract class for network channels.
 */
public abstract class AbstractChannel implements CommunicationChannel {
    protected static final String IF_CONFIG_CMD = "ifconfig";
    /** Marks in <code>ifconfig</code> output start of interface address */
    private static final String IFCONFIG_ADDRESS_MARKER = "inet addr:";
    /** Length of <code>AbstractChannel.IFCONFIG_ADDRESS_MARKER</code> string */
    private static final int IFCONFIG_ADDRESS_MARKER_LENGTH = IFCONFIG_ADDRESS_MARKER.length();
    /** Can be "static" or "dhcp" */
    protected String addrType;
    protected Properties configuration;
    protected ExecService execService;
    /** Exists only on target platform */
    protected PowerManagement powerManagement;
    private boolean onDemand;
    
    private final CommunicationManagerControl communicationManager;
    private final Log log;
    private String device;
    private final Vector listeners = new Vector();
    /** Channel name */
    private String name;
    private int errorCountBeforeReconnect;
    private int errorCountBeforeReset;

    protected AbstractChannel(final Log log, final CommunicationManagerControl mgr) {
        this.log = log;
        this.communicationManager = mgr;
    }
    
    public void addInfomanCommunicationListener(final InfomanCommunicationListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }
    
    /**
     * Disconnects and connects channel. 
     * May be used with a specialized channel for a workaround implementation.
     */
    public void disconnectWorkaround() throws IOException {
        log.trace("disconnectWorkaround()");
        disconnect();
        connect();
        log.trace("disconnectWorkaround() - done");
    }
    
    /** 
     * Default implementation return false as no workaround should be executed. 
     * If a workaround is implemented <code>errorCounter</code> helps to find the right workaround. 
     * Recovers channel from failure with a workaround operation.
     * @param errorCounter Error counter
     * @return True iff workaround was executed
     */
    public boolean executeWorkaround(final int errorCounter) throws IOException {
        return false;
    }

    public CommunicationManagerControl getCommunicationManager() {
        return communicationManager;
    }
    
    public String getDevice() {
        return device;
    }
    
    public int getErrorCountBeforeReconnect() {
        return errorCountBeforeReconnect;
    }

    public int getErrorCountBeforeReset() {
        return errorCountBeforeReset;
    }
    
    public InetAddress getInetAddress(final String device) throws IOException, DeviceNotFoundException {
        log.trace("getInetAddress(device)");
        InetAddress[] addresses = null;
        ExecService.Response response = execService.executeResponse(new String[] {IF_CONFIG_CMD, device});
        switch (response.getExitCode()) {
            case 0:
                try {
                    addresses = parseIfconfigOutput(response.getStd());
                } catch (Exception ex) {
                    // Parse failures are reported as IOException
                    throw new IOException(ex);
                }
                if (addresses.length == 0) {
                    if (log.isTraceEnabled()) {
                        log.trace(new StringBuffer().append("no IPs found in '").append(
                            response.getStd()).append("'").toString());
                    }
                    return null;
                }
                return addresses[0];
            case 1:
                throw new DeviceNotFoundException(device);
            default:
                throw new IOException(new StringBuffer().append(
                    "unexpected exitCode: ").append(response.getExitCode()).toString());
        }
    }

    /**
     * Executes ifconfig <code>device</code> and ignores <code>DeviceNotFoundException</code> 
     * @param device Device name of network interface
     * @return Address of <code>device</code> network interface
     * @throws java.io.IOException
     */
    public InetAddress getInetAddressQuietly(final String device) throws IOException {
        try {
            return getInetAddress(device);
        } catch (DeviceNotFoundException ex) {
            return null;
        }
    }

    /** 
     * Returns 100 percentage if channel is connected. 
     * Implementors may override to return signal strength (or something)
     * @return Link quality percent in range from 0 to 100 
     */
    public int getLinkQuality() throws IOException {
        if (isConnected()) {
            return 100;
        } else {
            return 0;
        }
    }
    
    /** 
     * Must return >-1 if <code>getLinkQuality()</code> returns more than 0. 
     * @return Minimal quality percent. Default is 0 percentage.
     */
    public int getMinimalLinkQuality() {
        return 0;
    }

    public String getName() {
        return name;
    }
    
    /**  
     * Default does nothing.
     * Initialize standby and waking up mode for channel. Mode depends upon channel type.
     * @param options Options (channel type dependent)
     */
    public void initStandby(final Map options) {
        
    }
    
    /**
     * Default checks that the device is up and has an address. 
     * Must be overwritten by subclass if an implementation with 
     * signal quality check should be done. 
     */
    public boolean isConnected() throws IOException {
        String dev = getDevice();
        if (dev == null) {
            throw new IllegalStateException("device not configured");
        }
        
        try {
            IFConfigUtil.IConfig config = IFConfigUtil.getConfig(device);
            return config.isUp() && (config.getAddress() != null);
        } catch (IOException ex) {
            log.trace("isConnected()", ex);
            return false;
        }
    }
    
    public boolean isOnDemand() {
        return onDemand;
    }

    public void removeInfomanCommunicationListener(final InfomanCommunicationListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
    
    /**
     * Default implementation turns hardware off and on to reset channel.
     * May be used with a specialized channel for a workaround implementation.
     */
    public void resetWorkaround() throws IOException {
        log.trace("resetWorkaround()");
        setEnableHardware(false);
        setEnableHardware(true);
        log.trace("resetWorkaround() - done");
    }
    
    /** 
     * Set on demand state. 
     * @param onDemand True for on demand.
     */
    public void setOnDemand(final boolean onDemand) {
        this.onDemand = onDemand;
    }

    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("name", getName());
        builder.append("device", getDevice());
        builder.append("addrType", addrType);
        return builder.toString();
    }
    
    /**  
     * Reconfigure and connect channel for network traffic. Default does nothing.
     * @param options Options useful to do reconfiguration
     */
    public void wakeupAfterStandby(final Map options) {
        
    }
    
    /**
     * Notifies all listener<code>s</code> registered on 
     * <code>beforeDisconnect</code> event in <code>CommunicationManager</code>.
     */
    protected void fireBeforeDisconnect() {
        for (Enumeration en = this.listeners.elements(); en.hasMoreElements();) {
            InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
            try {
                listener.beforeDisconnect(getName());
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }      
        }
    }
    
    /**
     * Notifies all listener<code>s</code> registered on 
     * <code>communicationInformation</code> event in <code>CommunicationManager</code>.
     */
    protected void fireCommunicationInformation(final String msg) {
        for (Enumeration en = this.listeners.elements(); en.hasMoreElements();) {
            InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
            try {
                listener.communicationInformation(getName(), msg);
            } catch (Throwable ex) {
                log.error("fireCommunicationInformation() runs into", ex);
            }      
        }
    }
    
    /**
     * Notifies all listener<code>s</code> registered on <code>connected</code> event in <code>CommunicationManager</code>.
     * @param inetAddress IP address of the connected channel
     */
    protected void fireConnect(final InetAddress inetAddress) {
        for (Enumeration en = this.listeners.elements(); en.hasMoreElements();) {
            InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
            try {
                listener.connected(getName(), inetAddress);
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }
        }
    }
        
    /**
     * Notifies all listener<code>s</code> registered on 
     * <code>disconnected</code> event in <code>CommunicationManager</code>.
     */
    protected void fireDisconnect() {
        for (Enumeration en = this.listeners.elements(); en.hasMoreElements();) {
            InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
            try {
                listener.disconnected(getName());
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }
        }
    }
    
    /** 
     * Tries to find the gateway of the IP address of <code>getDevice()</code> device.
     * @param configSuffix Suffix to use in search for gateway property, e. g. 
     * "umts" for <code>umts.addr.gw</code> property
     * @return Gateway address or null if gateway address can't be found or IP is not valid.
     */
    protected InetAddress getGateway(final String configSuffix) {
        InetAddress gateway = null;
        try {
            if (addrType.equals("static")) {
                if (ConfigParserUtil.isConfigurationAvailable(configuration, 
                        new StringBuffer().append(configSuffix).append(".addr.gw").toString())) {
                    gateway = InetAddress.getByName(
                        configuration.getProperty(new StringBuffer().append(configSuffix).append(".addr.gw").toString()));
                }
            } else {
                DHCPClientConfig config = DHCPClientConfig.getConfig(getDevice());
                gateway = config.getGateway();
            }
        } catch (Exception ex) {
            log.error("getGateway() runs into", ex);
        }
        
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("getGateway() ").append(gateway).toString());
        }
        return gateway;
    }
    
    protected void init(final Properties configuration) throws IOException {
        // Only on target platform
        if (PlatformUtil.isTargetPlatform()) {
            try {
                powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
                execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
            } catch (Exception ex) {
                throw new IOException(ex);
            } 
        }
		this.configuration = configuration;	
    }

	/** 
	 * Tests kernel communication interface 
	 * @param <code>dev</code> Device to test for connection
	 * @return True iff <code>dev</code> device is set up
	 */
	protected boolean isNetDevConnected(final String dev) throws IOException {
        boolean result = false;
		Process process = null;
		try {
			process = execService.execute(new String[] {"ifconfig", dev});
			int exitCode = process.waitFor();
			result = (exitCode == 0);
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("isNetDevConnected() ").append(dev).append(": ").append(
					result).toString());
			}
		} catch (Exception ex) {
			log.error("isNetDevConnected() runs into", ex);
			throw new IOException(new StringBuffer().append("can't test ").append(dev).append(" interface").toString());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}
    
   /**
     * Check whether a process is running.
     * Uses /proc/pid/exe symlink to determine exe.
     * pid 0 never will be found.
     * @param pid Process ID to test
	 * @param exeName Name of the executable
     * @return True iff process is still running
     */
    protected boolean isProcessRunning(final int pid, final String exeName) throws IOException {
        log.trace("isProcessRunning()");
		
        // 	test whether process still exists
        String path = new StringBuffer().append("/proc/").append(pid).append("/exe").toString();
        File linkedExe = new File(path);
        boolean result = false;
        
        if (!SymbolicLinkUtil.isSymbolicLink(linkedExe)) {
            result = false;
        } else {
            File targetExe = SymbolicLinkUtil.readlink(linkedExe);
            result = targetExe.getName().equalsIgnoreCase(exeName);
        }
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("isProcessRunning() - result: ").append(result).toString());
        }
        return result;
    }
	
	/**
	 * Loads name servers from <code>configuration</code>.
	 * @param key Configuration key of the name server entries
	 * @return <code>InetAddress</code>[] of name servers or null if no entries are configured
	 */
	protected InetAddress[] loadNameservers(final String key) {
		String[] nameserverEntries = ConfigParserUtil.getStringArray(configuration, key);
		if (nameserverEntries.length > 0) {
			return DNSResolverUtil.convert(nameserverEntries);
		}
		return null;
	}
    
    /**
     * Parse <code>ifconfig</code> output
     * @param interfaceDescriptions <code>ifconfig</code> output
     * @return <code>InetAddress[]</code> from <code>interfaceDescriptions</code> parsing
     * @throws java.lang.Exception
     */
    protected InetAddress[] parseIfconfigOutput(final String interfaceDescriptions) throws Exception {
        log.trace("parseIfconfigOutput()");
        int index = 0;
        Collection inetAddresses = new ArrayList();
        do {
            index = interfaceDescriptions.indexOf(IFCONFIG_ADDRESS_MARKER, index);
            if (index > -1) {
                index += IFCONFIG_ADDRESS_MARKER_LENGTH;
                int end = interfaceDescriptions.indexOf(' ', index);
                if (end == -1) {
                    throw new Exception("unexpected output");
                }
                String inetAddress = interfaceDescriptions.substring(index, end);
                // get InetAddress 
                inetAddresses.add(InetAddress.getByName(inetAddress));
            }
        } while (index > -1);
        
        Object[] objs = inetAddresses.toArray();
        InetAddress[] localAddresses = new InetAddress[objs.length];
        System.arraycopy(objs, 0, localAddresses, 0, objs.length);

        if (log.isTraceEnabled()) {
            for (int i = 0; i < localAddresses.length; i++) {
                log.trace(new StringBuffer().append("parseIfconfigOutput() address: ").append(
                    localAddresses[i]).toString());
            }
        }
        log.trace("parseIfconfigOutput() - end");
        return localAddresses;
    }
    
    protected void setDevice(final String device) {
        this.device = device;
    }
    
    protected void setErrorCountBeforeReconnect(final int errorCountBeforeReconnect) {
        this.errorCountBeforeReconnect = errorCountBeforeReconnect;
    }

    protected void setErrorCountBeforeReset(final int errorCountBeforeReset) {
        this.errorCountBeforeReset = errorCountBeforeReset;
    }
    
    protected void setName(final String name) {
        this.name = name;
    }

}
