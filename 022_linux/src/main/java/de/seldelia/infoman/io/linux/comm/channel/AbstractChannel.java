/*
 * Base for Linux network channels: it learns a device's state by running ifconfig and reading its
 * text output, keeps the registered listeners and tells them of connect, disconnect and
 * information events, and gives default workarounds. init must run first on the target platform,
 * since it fills execService, which getInetAddress, getInterfaceConfig and isNetDevConnected use;
 * getGateway and loadNameservers read the stored configuration. A connection check goes
 * isConnected to getInetAddressQuietly to getInetAddress to parseIfconfigOutput, and
 * getLinkQuality builds on isConnected. Subclasses supply connect, disconnect and
 * setEnableHardware, and set device, name and error thresholds through the protected setters.
 */
package de.seldelia.infoman.io.linux.comm.channel;

import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;

public abstract class AbstractChannel implements CommunicationChannel {
	protected static final String IF_CONFIG_CMD = "ifconfig";


	/**
	 * Marks an address in the ifconfig text; the address runs from just after this marker up to
	 * the next space.
	 */
	private static final String IFCONFIG_ADDRESS_MARKER = "inet addr:";
	/**
	 * Added to a found index to step past the marker to the first character of the address.
	 */
	private static final int IFCONFIG_ADDRESS_MARKER_LENGTH = IFCONFIG_ADDRESS_MARKER.length();

	/**
	 * Filled only by init on the target platform; off it, this stays null.
	 */
	protected ExecService execService;

	protected PowerManagement powerManagement;

	protected Properties configuration;

	/**
	 * Compared with "static" in getGateway; any other value takes the DHCP branch, and null makes
	 * equals throw there, which is caught and yields a null gateway.
	 */
	protected String addrType;

	private final CommunicationManagerControl communicationManager;

	private final Log log;

	private String device;

	/**
	 * Vector's own lock guards add and remove; the fire methods walk it with elements() without
	 * taking that lock.
	 */
	private final Vector listeners = new Vector();

	private String name;

	/**
	 * Threshold only stored and reported here; subclasses set it through
	 * setErrorCountBeforeReconnect.
	 */
	private int errorCountBeforeReconnect;

	private int errorCountBeforeReset;


	protected AbstractChannel(final Log aLog, final CommunicationManagerControl aManager) {
		super();
		log = aLog;
		communicationManager = aManager;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#addInfomanCommunicationListener(de.seldelia.infoman.io.InfomanCommunicationListener)
	 */
	@Override
	public void addInfomanCommunicationListener(final InfomanCommunicationListener aListener) {
		// Holding the lock makes the contains check and add one step, so a listener is registered
		// at most once even with concurrent callers.
		synchronized (listeners) {
			if (!listeners.contains(aListener)) {
				listeners.add(aListener);
			}
		}
	}

	@Override
	public void disconnectWorkaround() throws IOException {
	    log.trace("disconnectWorkaround()");

	    // Disconnect must come before connect so the channel is rebuilt from a closed state.
	    disconnect();
	    connect();

        log.trace("disconnectWorkaround() - done");
	}

	@Override
	public boolean executeWorkaround(final int errorCounter) throws IOException {
		// By default no workaround is run, whatever the error counter, and false is reported.
		return false;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getCommunicationManager()
	 */
	@Override
	public CommunicationManagerControl getCommunicationManager() {
		return communicationManager;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getDevice()
	 */
	@Override
	public String getDevice() {
		return device;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getErrorCountBeforeReconnect()
	 */
	@Override
	public int getErrorCountBeforeReconnect() {
		return errorCountBeforeReconnect;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getErrorCountBeforeReset()
	 */
	@Override
	public int getErrorCountBeforeReset() {
		return errorCountBeforeReset;
	}

	@Override
	public InetAddress getInetAddress(final String device) throws IOException, DeviceNotFoundException {
	    log.trace("getInetAddress(device)");
	    InetAddress[] addresses = null;

		// --- execute ifconfig
		final ExecService.Response response = execService.executeResponse(new String[] { IF_CONFIG_CMD, device });
		// Exit code 0 means ifconfig knows the device, 1 is taken as an unknown device, and any
		// other code is an IOException.
		switch (response.getExitCode()) {
			case 0:
				try {
                    addresses = parseIfconfigOutput(response.getStd());
                } catch (final Exception ex) {
                    throw new IOException(ex);
                }

				// A device known to ifconfig but carrying no address gives null, which isConnected
				// reads as not connected.
				if (addresses.length == 0) {
					if (log.isTraceEnabled()) {
						log.trace("no IPs found in '" + response.getStd() + "'");
					}
					return null;
				}

		        // When several addresses are found, only the first in the output order is
		        // returned.
		        return addresses[0];

			case 1:
			    throw new DeviceNotFoundException(device);

			default:
				throw new IOException("unexpected exitCode: " + response.getExitCode());
		}
	}

	@Override
	public InetAddress getInetAddressQuietly(final String dev) throws IOException {
	    try {
            return getInetAddress(dev);
        } catch (final DeviceNotFoundException ex) {
            return null;
        }
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getLinkQuality()
	 */
	@Override
	public int getLinkQuality() throws IOException {
		// Quality is binary here: 100 when an address is present, otherwise 0.
		if (isConnected()) {
			return 100;
		} else {
			return 0;
		}
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getMinimalLinkQuality()
	 */
	@Override
	public int getMinimalLinkQuality() {
		return 0;
	}

	/* (non-Javadoc)
	 *
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#isConnected()
	 */
	@Override
	public boolean isConnected() throws IOException {
		final String dev = getDevice();
		// The device must be set through setDevice before connection checks.
		if (dev == null) {
			throw new IllegalStateException("device not configured");
		}

		try {
		    final InetAddress address = getInetAddressQuietly(dev);
		    return address != null;
		} catch (final IOException ex) {
		    // An unexpected exit code or parse failure is logged and reported as not connected
		    // instead of thrown.
		    log.trace("isConnected()", ex);

            return false;
		}
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#isOnDemand()
	 */
	@Override
	public boolean isOnDemand() {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationChannel#removeInfomanCommunicationListener(de.seldelia.infoman.io.InfomanCommunicationListener)
	 */
	@Override
	public void removeInfomanCommunicationListener(final InfomanCommunicationListener aListener) {
		synchronized (listeners) {
			listeners.remove(aListener);
		}
	}

	@Override
    public void resetWorkaround() throws IOException {
	    log.trace("resetWorkaround()");
	    // Hardware is switched off and then on again; the order makes this a reset.
	    setEnableHardware(false);
	    setEnableHardware(true);

	    log.trace("resetWorkaround() - done");
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("name", getName());
		builder.append("device", getDevice());
		builder.append("addrType", addrType);

		return builder.toString();
	}

	@Override
	public void wakeupAfterStandby() {
	}

	protected void fireBeforeDisconnect() {
		// Each listener is called with this channel's name; catching Throwable keeps one failing
		// listener from stopping the rest. The other fire methods follow the same pattern.
		final Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			final InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();

			try {
				listener.beforeDisconnect(getName());
			} catch (final Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected void fireCommunicationInformation(final String msg) {
		final Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			final InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();

			try {
				listener.communicationInformation(getName(), msg);
			} catch (final Throwable ex) {
				log.error("fireCommunicationInformation() runs into", ex);
			}
		}
	}

	protected void fireConnect(final InetAddress inetAddress) {
		final Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			final InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();

			try {
				listener.connected(getName(), inetAddress);
			} catch (final Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected void fireDisconnect() {
		final Enumeration en = listeners.elements();
		while (en.hasMoreElements()) {
			final InfomanCommunicationListener listener = (InfomanCommunicationListener) en.nextElement();

			try {
				listener.disconnected(getName());
			} catch (final Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected InetAddress getGateway(final String configSuffix) {
		InetAddress gateway = null;
		try {
			// For a static setup with suffix "eth0", the gateway is read from key "eth0.addr.gw";
			// if that key is not available the result stays null.
			if (addrType.equals("static")) {
				if (ConfigParserUtil.isConfigurationAvailable(configuration, configSuffix + ".addr.gw")) {
					gateway = InetAddress.getByName(configuration.getProperty(configSuffix + ".addr.gw"));
				}
			} else {
				// Any other address type asks the DHCP client configuration of the current device
				// for its gateway.
				final DHCPClientConfig config = DHCPClientConfig.getConfig(getDevice());
				gateway = config.getGateway();
			}
		} catch (final Exception ex) {
			// Failures are logged and null is returned rather than thrown.
			log.error("getGateway() runs into", ex);
		}
		if (log.isTraceEnabled()) {
			log.trace("getGateway() " + gateway);
		}
		return gateway;
	}

	/**
	 * Perform an ifconfig for the desired device.
	 */
	protected Map getInterfaceConfig(final String dev) throws IOException {
		final ExecService.Response response = execService.executeResponse(new String[] { IF_CONFIG_CMD, dev });
		// Unlike getInetAddress, every non-zero exit code, including an unknown device, gives the
		// same IOException.
		if (response.getExitCode() != 0) {
			throw new IOException("exitCode not 0");
		}

		return parseInterfaceConfig(response.getStd());
	}

	protected void init(final Properties aConfiguration) throws IOException {
		// Off the target platform the services stay null, but the configuration is still stored.
		if (PlatformUtil.isTargetPlatform()) {
	        try {
	            powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl(
	                    "infoman.service.power");
	            execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
	        } catch (final Exception ex) {
	            // --- unexpected
	            throw new IOException(ex);
	        }
		}
		configuration = aConfiguration;
	}

	protected boolean isNetDevConnected(final String dev) throws IOException {
		boolean result = false;
		Process process = null;
		try {
			process = execService.execute(new String[] { IF_CONFIG_CMD, dev });

			// Blocks until ifconfig ends; only the exit code is judged, so true means the device
			// exists, not that it has an address.
			final int exitCode = process.waitFor();
			result = exitCode == 0;
			if (log.isTraceEnabled()) {
				log.trace("isNetDevConnected() " + dev + ": " + result);
			}
		} catch (final Exception ex) {
			log.error("isNetDevConnected() runs into", ex);
			throw new IOException("can't test " + dev + " interface");
		} finally {
			if (process != null) {
				// The process is destroyed whether or not waiting succeeded.
				process.destroy();
			}
		}
		return result;
	}

	protected boolean isProcessRunning(final int pid, final String exeName) throws IOException {
		log.trace("isProcessRunning()");
		// For pid 42 this is "/proc/42/exe", the kernel's link to that process's executable.
		final String path = "/proc/" + pid + "/exe";
		final File linkedExe = new File(path);

		boolean result = false;
		// No link at that path, for example when no such process exists, gives false.
		if (!SymbolicLinkUtil.isSymbolicLink(linkedExe)) {
			result = false;
		} else {
			final File targetExe = SymbolicLinkUtil.readlink(linkedExe);
			// Only the target's file name is compared, ignoring case, so the directory of the
			// executable does not matter.
			result = targetExe.getName().equalsIgnoreCase(exeName);
		}

		if (log.isTraceEnabled()) {
			log.trace("isProcessRunning() - result: " + result);
		}
		return result;
	}

	protected InetAddress[] loadNameservers(final String key) {
		final String[] nameserverEntries = ConfigParserUtil.getStringArray(configuration, key);
		// With no entries for the key, null is returned rather than an empty array.
		if (nameserverEntries.length > 0) {
			return DNSResolverUtil.convert(nameserverEntries);
		}
		return null;
	}

	protected InetAddress[] parseIfconfigOutput(final String interfaceDescriptions) throws Exception {
	    InetAddress[] localAddresses = null;

		log.trace("parseIfconfigOutput()");
		// --- an inet address is found within text like:
		// --- inet addr:192.168.0.201 Bcast:192.168.0.255 Mask:255.255.255.0

		int index = 0;
		final Collection inetAddresses = new ArrayList();
		do {
			// Each search starts from the index left by the previous pass, so every marker in the
			// text is visited once.
			index = interfaceDescriptions.indexOf(IFCONFIG_ADDRESS_MARKER, index);
			if (index > -1) {
				index += IFCONFIG_ADDRESS_MARKER_LENGTH;

				// --- search for the space ending the address
				final int end = interfaceDescriptions.indexOf(' ', index);
				// An address at the very end of the text with no trailing space cannot be bounded
				// and is rejected.
				if (end == -1) {
					throw new Exception("unexpected output");
				}
				final String inetAddress = interfaceDescriptions.substring(index, end);
				inetAddresses.add(InetAddress.getByName(inetAddress));
			}
		} while (index > -1);

		final Object[] objs = inetAddresses.toArray();
		localAddresses = new InetAddress[objs.length];
		// Copies the untyped collection into a typed array; an output with no marker gives a
		// zero-length array.
		System.arraycopy(objs, 0, localAddresses, 0, objs.length);

		if (log.isTraceEnabled()) {
			for (int i = 0; i < localAddresses.length; i++) {
				log.trace("parseIfconfigOutput() address: " + localAddresses[i]);
			}
		}

		log.trace("parseIfconfigOutput() - end");
		return localAddresses;
	}

	/**
	 * Parses the standard output of the unix-command ifconfig and returns a map
	 * with relevant values for Infoman.
	 *
	 * @param ifconfig
	 * @return ifconfigMap: keys: "RX bytes", "RX packets", "RX errors",
	 *         "RX dropped", "RX overruns", "RX frame", "TX bytes",
	 *         "TX packets", "TX errors", "TX dropped", "TX overruns",
	 *         "TX carrier", "inet addr"
	 */
	protected Map parseInterfaceConfig(final String ifconfig) {
		final Map ifconfigMap = new HashMap();
		final StringTokenizer tokenizer = new StringTokenizer(ifconfig);
		String temp;
		String lastRow = null;

		// First pass looks at each token together with the token before it, kept in lastRow, so
		// "inet" then "addr:…" and "RX" or "TX" then "bytes:…" are recognised as pairs.
		while (tokenizer.hasMoreTokens()) {
			temp = tokenizer.nextToken();

			if (temp.startsWith("addr:") && "inet".equals(lastRow)) {
				// Five characters strip "addr:" and six strip "bytes:", leaving only the value.
				final String inetAddress = temp.substring(5);
				ifconfigMap.put("inet addr", inetAddress);
			} else if (temp.startsWith("bytes:") && lastRow != null && lastRow.equals("RX")) {
				final String rxBytes = temp.substring(6);
				ifconfigMap.put("RX bytes", rxBytes.trim());
			} else if (temp.startsWith("bytes:") && lastRow != null && lastRow.equals("TX")) {
				final String txBytes = temp.substring(6);
				ifconfigMap.put("TX bytes", txBytes.trim());
			}
			lastRow = temp;
		}

		final StringTokenizer tokenizerRX = new StringTokenizer(ifconfig);
		while (tokenizerRX.hasMoreElements()) {
			temp = tokenizerRX.nextToken();
			// Second pass takes the first "RX" token only and reads the next five tokens by
			// position, cutting each prefix by its length, e.g. "packets:1200" minus 8 characters
			// gives "1200".
			if (temp.equals("RX")) {
				// Fewer than five tokens after "RX" makes nextToken throw, and a token shorter
				// than its prefix makes substring throw.
				final String rxPacket = tokenizerRX.nextToken().substring(8);
				ifconfigMap.put("RX packets", rxPacket);

				final String rxErr = tokenizerRX.nextToken().substring(7);
				ifconfigMap.put("RX errors", rxErr);

				final String rxDropp = tokenizerRX.nextToken().substring(8);
				ifconfigMap.put("RX dropped", rxDropp);

				final String rxOverr = tokenizerRX.nextToken().substring(9);
				ifconfigMap.put("RX overruns", rxOverr);

				final String rxFrame = tokenizerRX.nextToken().substring(6);
				ifconfigMap.put("RX frame", rxFrame);
				// Stops after the first "RX" so a later "RX" token does not overwrite these
				// values.
				break;
			}
		}

		final StringTokenizer tokenizerTX = new StringTokenizer(ifconfig);
		while (tokenizerTX.hasMoreElements()) {
			temp = tokenizerTX.nextToken();
			// Third pass does the same for the first "TX" token, with its fifth token read as the
			// carrier count.
			if (temp.equals("TX")) {
				final String txPacket = tokenizerTX.nextToken().substring(8);
				ifconfigMap.put("TX packets", txPacket);

				final String txErr = tokenizerTX.nextToken().substring(7);
				ifconfigMap.put("TX errors", txErr);

				final String txDropp = tokenizerTX.nextToken().substring(8);
				ifconfigMap.put("TX dropped", txDropp);

				final String txOverr = tokenizerTX.nextToken().substring(9);
				ifconfigMap.put("TX overruns", txOverr);

				// Eight characters strip "carrier:", stored under "TX carrier".
				final String txFrame = tokenizerTX.nextToken().substring(8);
				ifconfigMap.put("TX carrier", txFrame);
				break;
			}
		}

		return ifconfigMap;
	}

	protected void setDevice(final String aDevice) {
		// Used by isConnected and by the DHCP branch of getGateway.
		device = aDevice;
	}

	protected void setErrorCountBeforeReconnect(final int aValue) {
		errorCountBeforeReconnect = aValue;
	}

	protected void setErrorCountBeforeReset(final int aValue) {
		errorCountBeforeReset = aValue;
	}

	protected void setName(final String aName) {
		// This name is passed to every listener callback by the fire methods.
		name = aName;
	}
}
