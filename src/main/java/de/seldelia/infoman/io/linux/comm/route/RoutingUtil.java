package de.seldelia.infoman.io.linux.comm.route;

import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.comm.MultipleDefaultRouteException;
import de.seldelia.infoman.io.linux.comm.Route;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.kernel.DefaultKernelStreamFactory;
import de.seldelia.infoman.io.linux.kernel.KernelStreamFactory;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.NotResetableBoolean;
import de.seldelia.util.net.InetAddressUtil;
import de.seldelia.util.net.MikaInetAddressHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods about linux routing tables
 */
public class RoutingUtil {
	/**
	 * Reads and writes ip_forward through the shared default kernel stream factory.
	 */
	public RoutingUtil() {
		this(DefaultKernelStreamFactory.getInstance());
	}

	/**
	 * Lets a different factory supply the ip_forward streams used by isRoutingEnabled and
	 * setRoutingEnabled.
	 */
	protected RoutingUtil(KernelStreamFactory kernelInputStreamFactory) {
		kernelStreamFactory = kernelInputStreamFactory;
	}

	/**
	 * Finds the default route
	 * 
	 * @param routes routes
	 * @return default route
	 * @throws NullPointerException if routes is <code>null</code>
	 * @throws MultipleDefaultRouteException if route contains more than one default route
	 */
	public static Route findDefaultRoute(List routes) throws MultipleDefaultRouteException {
		try {
			List defaultRoutes = find(routes, null, InetAddress.getByName("0.0.0.0"));
			
			// No default route gives null and exactly one gives that route. With two or more, all
			// of them go into the exception so the caller can remove them.
			if (defaultRoutes.isEmpty()) {
				return null;
			} else if (defaultRoutes.size() == 1) {
				return (Route) defaultRoutes.get(0);
			}
			
			throw new MultipleDefaultRouteException(defaultRoutes);
		} catch (UnknownHostException ex) {
			// should occur never
			log.fatal("findDefaultRoute", ex);
			return null;
		}
	}
	
	/**
	 * Retrievs the current routing table
	 * 
	 * @return list of {@link Route}s
	 * @throws IOException if I/O fails
	 */
	public static List getRoutingTable() throws IOException {
		InputStream in = new FileInputStream(DEFAULT_ROUTING_TABLE);
		
		try {
			return getRoutingTable(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Retrievs the current routing table<br>
	 * <br>
	 * <b>Notice</b> the content of the specified {@link InputStream} will be read as a linux routing table
	 * 
	 * @param routingTable table to parse
	 * @return list of {@link Route}s
	 * @throws IOException if I/O fails
	 */
	public static List getRoutingTable(InputStream routingTable) throws IOException {
		// The first line of /proc/net/route is the column header and is skipped. A line that fails
		// to parse is logged and dropped, so the result can hold fewer than lines.size() - 1
		// routes.
		List lines = IOUtils.readLines(routingTable);
		List routes = new ArrayList(lines.size() - 1);
		
		// ignore header row
		for (int i = 1; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			
			try {
				routes.add(parseRoute(line));
			} catch (Exception ex) {	// parseRoute throws runtime exceptions
				// ignore this route
				log.error(new StringBuffer().append("getRoutingTable() runs during parsing of '").append(line).append("' into").toString(), ex);
			}
		}
		
		return routes;
	}
	
	/**
	 * Installs and initialized the configure routing service
	 * 
	 * @param properties configuration
	 * @throws Exception if something fails
	 */
	public void init(Properties properties) throws Exception {
		// The routing service is parsed before the branch because one branch adds it to the net
		// service's depends and the other removes it.
		MinitUtil minit = new MinitUtil();
		MinitService net = minit.get("net");
		DependsBuilder depends = new DependsBuilder(net.getDepends());
		MinitService routing = MinitParser.parse(properties, "network.routing.service");
		
		if (ConfigParserUtil.parseBoolean(properties.getProperty("network.routing"))) {
			// initialize properties mapping
			networkDeviceConfigMapping = new Properties();
			
			// Must be loaded before createRoutingScript, which resolves masquerade networks
			// through this mapping.
			InputStream in = RoutingUtil.class.getResourceAsStream("networkDeviceConfigMapping.properties");
			
			try {
				networkDeviceConfigMapping.load(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
			
			// create routing script
			routing.setRunExecutable(createRoutingScript(properties));
			
			// /net includes routing as depends
			depends.add(routing);
			net.setDepends(depends.getDepends());
			
			// check for change on network (and trigger update on routing)
			NotResetableBoolean updated = new NotResetableBoolean();
			// Both create calls always run. Routing is restarted if either the net or the routing
			// definition reports a change.
			updated.setValue(minit.create(net));
			updated.setValue(minit.create(routing));
			
			// take over changes
			if (updated.isValue()) {
				// restart routing
				MSVC.restart(routing);
			}
		} else {
			// routing is disabled
			// conditional /net.depends
			depends.remove(routing);
			net.setDepends(depends.getDepends());
			
			// The flush commands run only when the net definition changed, so a repeated init with
			// routing still disabled leaves the routes alone.
			boolean updated = minit.create(net);
			
			if (updated) {
				// flush rules set by an other services
				initExecService();
				
				String[] flushParams = ConfigParserUtil.getInlineStringArray(properties, "network.routing.flush");
				execService.executeBlocking(flushParams);
			}
		}
	}
	
	/**
	 * Sets the default route
	 * 
	 * @param gateway gateway
	 * @return <code>true</code> if the default route was changed, <code>false</code> if the gateway is already the default route
	 * @throws IllegalArgumentException if gateway is <code>null</code>
	 * @throws IOException if any problems with "route" calls occures
	 */
	public static boolean setDefaultRoute(InetAddress gateway) throws IOException {
		if (gateway == null) {
			throw new IllegalArgumentException("parameter gateway cannot be null");
		}
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("setDefaultRoute() ").append(gateway).toString());
		}
	
		try {
			// Must run before any route command because removeDefaultRouteQuietly uses the static
			// execService.
			initExecService();
			
			Route defaultRoute = null;
			
			try {
				// If several default routes exist, all but one are deleted here and defaultRoute
				// stays null. The else branch then deletes the last one and adds the gateway. With
				// 3 defaults there are 2 deletes here, 1 below, then the add, and the result is
				// always true.
				defaultRoute = findDefaultRoute(getRoutingTable());
			} catch (MultipleDefaultRouteException ex) {
				// Altlasten entfernen
				List defaultRoutes = ex.getDefaultRoutes();

				// as for >= 2 entries run [size() - 1] times
				for (int i = defaultRoutes.size() - 1; i > 0; i--) {
					// e.g. ([size()=2] - 1) times ==> one time remove
					removeDefaultRouteQuietly();
				}
			}
			
			// compare current with new default route
			if (defaultRoute != null && gateway.equals(defaultRoute.getGateway())) {
				return false;
			} else {
				// remove old default routes
				removeDefaultRouteQuietly();
				
				// The old default is deleted first even if none exists, and a failing delete is
				// only logged.
				execService.executeBlocking(new String[] {"route", "add", "-net", "0.0.0.0", "gw", gateway.getHostAddress()});
				
				return true;
			}
		} catch (IOException ex) {
			// IOExceptions pass unchanged. Anything else, such as a failure to look up the exec
			// service, is wrapped as an IOException.
			throw ex;
		} catch (Exception ex) {
			// wrap all but IOExceptions
			throw new IOException(ex);
		}
	}
	
	/**
	 * Checks if routing support is enabled
	 * 
	 * @return <code>true</code> if routing support is enabled
	 */
	public boolean isRoutingEnabled() {
		InputStream in = null;
		
		try {
			in = kernelStreamFactory.getKernelInputStream(IPV4_IP_FORWARD);
			// Only the exact value "1" after trimming counts as enabled. Any read failure reports
			// disabled.
			String value = IOUtils.toString(in).trim();
			
			return value.equals("1");
		} catch (IOException ex) {
			// no access to stream ==> for safty return false
			log.error("isRoutingEnabled() runs into", ex);
			
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Enables or disables support for routing
	 * 
	 * @param enabled <code>true</code> to enable this feature
	 */
	public void setRoutingEnabled(boolean enabled) {
		String ipForward = enabled ? "1" : "0";
		OutputStream out = null;
		
		try {
			// Writes "1" or "0". Failures are only logged, so the caller is not told whether
			// forwarding changed. Closing in finally ends the write on every path.
			out = kernelStreamFactory.getKernelOutputStream(IPV4_IP_FORWARD);
			
			IOUtils.write(ipForward, out);
		} catch (IOException ex) {
			log.error("setRoutingEnabled() runs into", ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					log.error("setRoutingEnabled() runs during close", ex);
				}
			}
		}
	}
	
	/**
	 * Writes the masquerading rule for the given outgoing device and network
	 */
	protected void addMasquerading(OutputStream out, String templateName, String outgoingDevice, String networkAddrMask) throws IOException {
		TemplateUtil.writeTemplate(out, templateName, new Object[] {outgoingDevice, networkAddrMask});
	}
	
	/**
	 * Creates the script to setup properly network routing
	 * 
	 * @param properties properties
	 * @return masquerading script
	 * @throws IOException if I/O fails
	 */
	protected byte[] createRoutingScript(Properties properties) throws IOException {
		String templateName = properties.getProperty("network.routing.template");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// append script header
		InputStream in = RoutingUtil.class.getResourceAsStream("routeScript.header");
		
		try {
			// Script layout: header, newline, the raw network.routing.flush value, a blank line,
			// then one masquerading rule per pair. network.routing.flush must be set, since it is
			// written verbatim here and init also splits it into a command.
			out.write(IOUtils.toString(in).getBytes());
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		out.write('\n');
		
		// flush current routes
		out.write(properties.getProperty("network.routing.flush").getBytes());
		out.write("\n\n".getBytes());
		
		String key = ConfigParserUtil.getSubConfigurationIfKeyAvailable(properties, "network.routing.outgoingDevices", "network.routing.outgoingDevices.default");
		String outgoingDevices[] = ConfigParserUtil.getStringArray(properties, key);	
		
		key = ConfigParserUtil.getSubConfigurationIfKeyAvailable(properties, "network.routing.masqNetworks", "network.routing.masqNetworks.default");
		String masqNetworkDevices[] = ConfigParserUtil.getStringArray(properties, key);
		
		// create masquerading table
		for (int i = 0; i < outgoingDevices.length; i++) {
			String outgoingDevice = outgoingDevices[i];
			
			for (int k = 0; k < masqNetworkDevices.length; k++) {
				// Throws IllegalArgumentException for a device that is not in the mapping or not
				// statically configured, which aborts the whole script.
				String networkAddrMask = getNetworkAddrMask(properties, masqNetworkDevices[k]);
				
				addMasquerading(out, templateName, outgoingDevice, networkAddrMask);
			}
		}

		return out.toByteArray();
	}
	
	/**
	 * Finds all routes by a given device and mask
	 * 
	 * @param routes routes
	 * @param device device (may be <code>null</code> to include all)
	 * @param mask mask (may be <code>null</code> to include all)
	 * @return list of {@link Route}s
	 */
	protected static List find(List routes, String device, InetAddress mask) {
		List routesFound = new ArrayList();
		// A null device or mask matches every route, and input order is kept.
		Iterator it = routes.iterator();
		
		while (it.hasNext()) {
			Route route = (Route) it.next();
			boolean found = true;
			
			if (device != null) {
				found = route.getDevice().equals(device);
			}
			
			if (found && (mask == null || route.getMask().equals(mask))) {
				routesFound.add(route);
			}
		}
		
		return routesFound;
	}
	
	/**
	 * Converts the given hex value to the corresponding IP address<br>
	 * <br>
	 * <b>Notice</b> byte sequences as in the routing table
	 * 
	 * @param hexValue hex value
	 * @return address
	 * @throws IOException if the address cannot be created
	 */
	protected static InetAddress getByHexAddr(String hexValue) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("getByHexAddr() '").append(hexValue).append("'").toString());
		}
		
		// /proc/net/route prints each address as little-endian hex, so the byte order is reversed:
		// "0100A8C0" gives 192.168.0.1. Exactly the first eight hex digits are read, and a shorter
		// value throws.
		byte[] addr = new byte[4];
		
		addr[3] = (byte) Integer.parseInt(hexValue.substring(0, 2), 16);
		addr[2] = (byte) Integer.parseInt(hexValue.substring(2, 4), 16);
		addr[1] = (byte) Integer.parseInt(hexValue.substring(4, 6), 16);
		addr[0] = (byte) Integer.parseInt(hexValue.substring(6, 8), 16);
		
		InetAddress address = MikaInetAddressHelper.getByAddress(addr);
		
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("getByHexAddr() ").append(address).toString());
		}
		
		return address;
	}
	
	/**
	 * Retrievs the assigend network address mask for a specified device name
	 * 
	 * @param properties properties
	 * @param deviceName device name
	 * @return network address with bit mask
	 */
	protected String getNetworkAddrMask(Properties properties, String deviceName) {
		// The mapping turns a device name into a config key. That key must have the value
		// "static", and its ".ip" and ".netmask" sub-keys give the network. A missing key counts
		// as not static.
		String configKey = StringUtils.trimToNull(networkDeviceConfigMapping.getProperty(deviceName));
		
		if (configKey == null) {
			throw new IllegalArgumentException(new StringBuffer().append("not masqable device '").append(deviceName).append("'").toString());
		}
		
		String type = StringUtils.trimToEmpty(properties.getProperty(configKey)); 
		
		if (!type.equals("static")) {
			throw new IllegalArgumentException("cannot masq dynamic configued devices");
		}
		
		try {
			// TODO check if the network address of the defined ip and network mask is the defined network
			InetAddress address = InetAddress.getByName(properties.getProperty(new StringBuffer().append(configKey).append(".ip").toString()));
			InetAddress netmask = InetAddress.getByName(properties.getProperty(new StringBuffer().append(configKey).append(".netmask").toString()));
			
			return InetAddressUtil.getNetworkAddrWithBitMask(address, netmask);
		} catch (UnknownHostException ex) {
			// should never occur
			log.error("runs into", ex);
			
			// Rethrown unchecked, so callers see only IllegalArgumentException for a bad device
			// configuration.
			throw new IllegalArgumentException(ex.getMessage());
		}
	}
	
	/**
	 * Inits the {@link ExecService}
	 * 
	 * @throws Exception if retrieving the service fails
	 */
	protected static void initExecService() throws Exception {
		// Looked up once, then shared through the static field by all instances and static
		// methods.
		if (execService == null) {
			// lazy init
			execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
		}
	}
	
	/**
	 * Parses a single route entry
	 * 
	 * @param route route
	 * @return route
	 * @throws IOException if parsing fails
	 */
	protected static Route parseRoute(String route) throws IOException {
		Route r = new Route();
		// Columns are split on whitespace: 0 interface, 1 destination, 2 gateway, 7 mask. A line
		// with fewer than eight columns throws and is skipped by getRoutingTable.
		String[] tokens = StringUtils.split(route);
		
		r.setDevice(tokens[0]);
		r.setDestination(getByHexAddr(tokens[1]));
		r.setGateway(getByHexAddr(tokens[2]));
		r.setMask(getByHexAddr(tokens[7]));
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(route).append("->").append(r).toString());
		}
		
		return r;
	}
	
	/**
	 * Removes the default route (IOException will be ignored)
	 */
	protected static void removeDefaultRouteQuietly() {
		try {
			// Requires initExecService to have run. Any failure, including a nonzero exit when no
			// default route is set, is logged at debug and ignored.
			execService.executeBlocking(new String[] {"route", "del", "-net", "0.0.0.0"});
		} catch (IOException ex) {
			// kein Routing gesetzt
			log.debug("no default route set");
		}
	}
	
	private static final Log log = LogFactory.getLog(RoutingUtil.class);

	static ExecService execService;
	
	private static final String DEFAULT_ROUTING_TABLE = "/proc/net/route";
	private static final String IPV4_IP_FORWARD = "/proc/sys/net/ipv4/ip_forward";
	
	protected Properties networkDeviceConfigMapping;
	private KernelStreamFactory kernelStreamFactory;
}
