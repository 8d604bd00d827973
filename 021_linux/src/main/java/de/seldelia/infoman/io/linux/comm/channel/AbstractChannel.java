/*
 * Provides the shared base for Linux network channels: it keeps the channel's name, device,
 * address type, configuration and error thresholds, and notifies registered listeners of connect,
 * disconnect and information events. Subclasses call init with their properties first, which on
 * the target platform fetches the exec and power services. The address and device checks then run
 * ifconfig through the exec service and parse its output. A channel counts as connected when its
 * interface is up and has an address. The reconnect and reset workarounds are built from the
 * subclass's disconnect, connect and hardware-enable calls.
 */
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

public abstract class AbstractChannel implements CommunicationChannel {

	protected static final String IF_CONFIG_CMD = "ifconfig";

	private static final String IFCONFIG_ADDRESS_MARKER = "inet addr:";

	/**
	 * Length of the marker (10 characters), used to skip past it to the first character of the
	 * address.
	 */
	private static final int IFCONFIG_ADDRESS_MARKER_LENGTH = IFCONFIG_ADDRESS_MARKER.length();

	protected ExecService execService;

	protected PowerManagement powerManagement;

	protected Properties configuration;

	/**
	 * Address mode: getGateway treats "static" as a configured address and any other value as
	 * DHCP. A null value makes getGateway log an error and return null.
	 */
	protected String addrType;

	private final CommunicationManagerControl communicationManager;

	private final Log log;

	private String device;

	/**
	 * Registered listeners. Adds and removes lock the vector, and the fire methods walk it through
	 * an Enumeration.
	 */
	private final Vector listeners = new Vector();

	private String name;

	private boolean onDemand;

	private int errorCountBeforeReconnect;

	private int errorCountBeforeReset;

	protected AbstractChannel(Log log, CommunicationManagerControl communicationManager) {
		this.log = log;
		this.communicationManager = communicationManager;
	}

	/**
	 * Registers a listener only once, so a listener added twice still receives each event a single
	 * time.
	 */
	public void addInfomanCommunicationListener(InfomanCommunicationListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Reconnects by calling the subclass's disconnect and then connect. An IOException from
	 * disconnect means connect is not called.
	 */
	public void disconnectWorkaround() throws IOException {
		log.debug("disconnectWorkaround()");
		disconnect();
		connect();
		log.debug("disconnectWorkaround() - done");
	}

	/**
	 * Base channels offer no extra workaround and report false. Subclasses may override this to
	 * act on the error count.
	 */
	public boolean executeWorkaround(int errorCounter) throws IOException {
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

	/**
	 * Runs "ifconfig <device>" and acts on its exit code. Exit code 0 parses the output and
	 * returns the first address found, or null when there is no address line. Exit code 1 means
	 * the device is unknown, and any other code is an IOException. Parse failures are also wrapped
	 * in IOException. Needs execService, which init sets.
	 */
	public InetAddress getInetAddress(String device) throws IOException, DeviceNotFoundException {
		log.debug("getInetAddress(device)");
		InetAddress[] addresses = null;
		ExecService.Response response = execService.executeResponse(new String[] { IF_CONFIG_CMD, device });
		switch (response.getExitCode()) {
			case 0:
				try {
					addresses = parseIfconfigOutput(response.getStd());
				} catch (Exception ex) {
					throw new IOException(ex);
				}
				if (addresses.length == 0) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuffer().append("no IPs found in '").append(response.getStd()).append("'").toString());
					}
					return null;
				}
				return addresses[0];
			case 1:
				throw new DeviceNotFoundException(device);
			default:
				throw new IOException(new StringBuffer().append("unexpected exitCode: ").append(response.getExitCode()).toString());
		}
	}

	/**
	 * Same lookup, but an unknown device yields null instead of an exception. Other IOExceptions
	 * still propagate.
	 */
	public InetAddress getInetAddressQuietly(String device) throws IOException {
		try {
			return getInetAddress(device);
		} catch (DeviceNotFoundException ex) {
			return null;
		}
	}

	/**
	 * Coarse quality: 100 while isConnected is true, otherwise 0.
	 */
	public int getLinkQuality() throws IOException {
		if (isConnected()) {
			return 100;
		}
		return 0;
	}

	public int getMinimalLinkQuality() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public void initStandby(Map options) {

	}

	/**
	 * Connected means the configured device is up and has an address. An IOException from the
	 * lookup counts as not connected, but an unset device throws IllegalStateException.
	 */
	public boolean isConnected() throws IOException {
		String dev = getDevice();
		if (dev == null) {
			throw new IllegalStateException("device not configured");
		}

		try {
			IFConfigUtil.IConfig config = IFConfigUtil.getConfig(device);
			return ((config.isUp()) && (config.getAddress() != null));
		} catch (IOException ex) {
			log.trace("isConnected()", ex);
			return false;
		}
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public void removeInfomanCommunicationListener(InfomanCommunicationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Power-cycles the hardware by disabling and then enabling it through the subclass's
	 * setEnableHardware.
	 */
	public void resetWorkaround() throws IOException {
		log.debug("resetWorkaround()");
		setEnableHardware(false);
		setEnableHardware(true);
		log.debug("resetWorkaround() - done");
	}

	public void setOnDemand(boolean onDemand) {
		this.onDemand = onDemand;
	}

	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("name", getName());
		builder.append("device", getDevice());
		builder.append("addrType", addrType);
		return builder.toString();
	}

	public void wakeupAfterStandby(Map options) {

	}

	/**
	 * Each fire method calls every listener in turn with the channel name. It catches any
	 * Throwable per listener, so one failing listener does not stop the others from being
	 * notified.
	 */
	protected void fireBeforeDisconnect() {
		Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
			try {
				listener.beforeDisconnect(getName());
			} catch (Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected void fireCommunicationInformation(String msg) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("fireCommunicationInformation() '").append(msg).append("'").toString());
		}
		Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
			try {
				listener.communicationInformation(getName(), msg);
			} catch (Throwable ex) {
				log.error("fireCommunicationInformation() runs into", ex);
			}
		}
	}

	protected void fireConnect(InetAddress inetAddress) {
		Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
			try {
				listener.connected(getName(), inetAddress);
			} catch (Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected void fireDisconnect() {
		Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();
			try {
				listener.disconnected(getName());
			} catch (Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	/**
	 * In static mode it reads "<configSuffix>.addr.gw" from the configuration (suffix "wlan" gives
	 * the key "wlan.addr.gw") and returns null if the key is absent. Other modes ask the DHCP
	 * client config of this device. Any exception is logged and null is returned.
	 */
	protected InetAddress getGateway(String configSuffix) {
		InetAddress gateway = null;
		try {
			if (addrType.equals("static")) {
				if (ConfigParserUtil.isConfigurationAvailable(configuration, new StringBuffer().append(configSuffix).append(".addr.gw").toString())) {
					gateway = InetAddress.getByName(configuration.getProperty(new StringBuffer().append(configSuffix).append(".addr.gw").toString()));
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

	/**
	 * Must run before any method that executes commands. Service lookups happen only on the target
	 * platform, and a failed lookup is rethrown as IOException before the configuration is stored.
	 */
	protected void init(Properties configuration) throws IOException {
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
	 * Reports whether ifconfig accepts the device, meaning it exits with 0. The process is
	 * destroyed in every case, and any failure becomes an IOException naming the device.
	 */
	protected boolean isNetDevConnected(String dev) throws IOException {
		boolean result = false;
		Process process = null;
		try {
			process = execService.execute(new String[] { IF_CONFIG_CMD, dev });
			int exitCode = process.waitFor();
			result = (exitCode == 0);
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("isNetDevConnected() ").append(dev).append(": ").append(result).toString());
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
	 * Checks the /proc/<pid>/exe link (pid 42 gives /proc/42/exe). The result is true only if the
	 * path is a symbolic link whose target file name equals exeName, ignoring case. A path that is
	 * not a symbolic link gives false.
	 */
	protected boolean isProcessRunning(int pid, String exeName) throws IOException {
		log.trace("isProcessRunning()");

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
	 * Reads the key as a string array and converts the entries to addresses. No entries yields
	 * null rather than an empty array, so callers must test for null.
	 */
	protected InetAddress[] loadNameservers(String key) {
		String[] nameserverEntries = ConfigParserUtil.getStringArray(configuration, key);
		if (nameserverEntries.length > 0) {
			return DNSResolverUtil.convert(nameserverEntries);
		}

		return null;
	}

	/**
	 * Collects every address that follows the marker in ifconfig output, in order of appearance.
	 */
	protected InetAddress[] parseIfconfigOutput(String interfaceDescriptions) throws Exception {
		log.trace("parseIfconfigOutput()");
		int index = 0;
		Collection inetAddresses = new ArrayList();
		do {
			// each interface block contains a line like
			// inet addr:<address>  Bcast:<broadcast>  Mask:<netmask>
			index = interfaceDescriptions.indexOf(IFCONFIG_ADDRESS_MARKER, index);
			if (index > -1) {
				index += IFCONFIG_ADDRESS_MARKER_LENGTH;
				int end = interfaceDescriptions.indexOf(' ', index);
				if (end == -1) {
					throw new Exception("unexpected output");
				}
				String inetAddress = interfaceDescriptions.substring(index, end);
				inetAddresses.add(InetAddress.getByName(inetAddress));
			}
		} while (index > -1);

		// Copies the untyped list into a typed array. Output with no marker gives an empty array,
		// which getInetAddress turns into null.
		Object[] objs = inetAddresses.toArray();
		InetAddress[] localAddresses = new InetAddress[objs.length];
		System.arraycopy(objs, 0, localAddresses, 0, objs.length);
		if (log.isTraceEnabled()) {
			for (int i = 0; i < localAddresses.length; i++) {
				log.debug(new StringBuffer().append("parseIfconfigOutput() address: ").append(localAddresses[i]).toString());
			}
		}
		log.trace("parseIfconfigOutput() - end");

		return localAddresses;
	}

	protected void setDevice(String device) {
		this.device = device;
	}

	protected void setErrorCountBeforeReconnect(int errorCountBeforeReconnect) {
		this.errorCountBeforeReconnect = errorCountBeforeReconnect;
	}

	protected void setErrorCountBeforeReset(int errorCountBeforeReset) {
		this.errorCountBeforeReset = errorCountBeforeReset;
	}

	protected void setName(String name) {
		this.name = name;
	}
}
