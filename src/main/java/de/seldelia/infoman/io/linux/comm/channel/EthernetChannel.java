/*
 * Configures and controls the wired network interface, with its startup services handled through
 * MinitUtil service definitions. configure reads the device and address mode, rewires the
 * dependencies between the network, interface, link and address-assignment services, writes their
 * scripts and restarts the ones that changed. connect and disconnect switch the "ETH" module
 * through power management. setDefaultRoute points DNS and the default route at this interface,
 * and getStatusInformation reports its current addresses. configure sets the address mode that
 * setDefaultRoute reads, so it has to run first.
 */
package de.seldelia.infoman.io.linux.comm.channel;

import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.IFConfigUtil;
import de.seldelia.infoman.io.linux.comm.dhcp.DHCPClientConfig;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.route.RoutingUtil;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EthernetChannel extends AbstractChannel {

	private static final Log	log	= LogFactory.getLog(EthernetChannel.class);
	
	public EthernetChannel(CommunicationManagerControl communicationManager) {
		super(log, communicationManager);
		setName("ethernet");
	}
	
	public void configure(Properties properties) throws IOException {
		init(properties);
		setDevice(configuration.getProperty("network.eth.deviceName"));

		MinitUtil	minit = new MinitUtil();

		MinitService	network = minit.get(properties.getProperty("network.service.name"));

		MinitService	eth = minit.get(properties.getProperty("network.eth.service.name"));
		
		
		MinitService	link = MinitParser.parse(properties, "network.eth.service.link"); 
		
		DependsBuilder	depends = new DependsBuilder(network.getDepends());
		depends.add(eth, 3, properties.getProperty("network.lo.service.name"));
		network.setDepends(depends.getDepends());
		addrType = properties.getProperty("network.eth.addr");
		
		
		MinitService	addrAssignment = null;
		
		// remove default route service
		depends = new DependsBuilder(eth.getDepends());
		depends.add(link, 1);
		// The "<interface service>/gw" default-route service is removed both from the interface's
		// dependencies and from the service set, and the address-assignment service chosen below
		// takes its place in those dependencies.
		depends.remove(new StringBuffer().append(eth.getName()).append("/gw").toString());
		minit.remove(new StringBuffer().append(eth.getName()).append("/gw").toString());
		
		// Only the exact value "static" selects static addressing; every other value, "dhcp"
		// included, takes the DHCP branch.
		if (addrType.equals("static")) {
			addrAssignment = configureStatic(properties);
		}
		else {
			addrAssignment = configureDHCP(properties);
		}
		
		
		
		depends.add(addrAssignment.getName());
		eth.setDepends(depends.getDepends());
		
		
		// write service scripts

		NotResetableBoolean	updated = new NotResetableBoolean();
		// updated collects the create results of the network, interface and link services, and the
		// link service is restarted when that collected value is true.
		updated.setValue(minit.create(network));
		updated.setValue(minit.create(eth));
		updated.setValue(minit.create(link));
		
		if (updated.isValue()) { // restart if some changed
			MSVC.restart(link);
		}
		
		if (addrAssignment != null) {
			// create is evaluated first, so the address-assignment script is written even when an
			// earlier service already changed; swapping the operands would skip writing it in that
			// case.
			if (minit.create(addrAssignment) || updated.isValue()) { // again, has something
				MSVC.restart(addrAssignment);
			}
		}
	}
	
	
	public void connect() throws IOException {
		if (!isConnected()) {
			setEnableHardware(true);
		}
	}

	/**
	 * Listeners get the before-disconnect event while the hardware is still powered.
	 */
	public void disconnect() throws IOException {
		fireBeforeDisconnect();
		setEnableHardware(false);
		fireDisconnect();
	}

	/**
	 * Returns an empty map when the interface has neither an address nor a hardware address. Any
	 * failure, including reading the config, becomes an IllegalStateException that carries the
	 * original class name and message.
	 */
	public Map getStatusInformation() {
		Map	properties = new HashMap();

		try {
			IFConfigUtil.IConfig	infos = IFConfigUtil.getConfig(getDevice());
			if (infos.getAddress() != null) {
				properties.put("address", infos.getAddress().toString());
			}
			if (infos.getHwAddress() != null) {
				properties.put("hwAddress", infos.getHwAddress());
			}
			return properties;
		}
		catch(Exception ex) {
			log.error("getStatusInformation()", ex);
			throw new IllegalStateException(new StringBuffer().append(ex.getClass().getName()).append(":").append(ex.getMessage()).toString());
		}
	}
	
	public boolean setDefaultRoute() throws IOException {
		log.trace("setDefaultRoute()");
		
		// The mode test ignores case here. DHCP mode takes its nameservers from the DHCP client
		// config of the device; otherwise they come from network.eth.addr.dns, and a null list
		// leaves the resolver unchanged.
		if (addrType.equalsIgnoreCase("dhcp")) {
			log.trace("setDefaultRoute() update DNS (dhcp)");
			DHCPClientConfig config = DHCPClientConfig.getConfig(getDevice());
			DNSResolverUtil.setNameservers(config.getNameservers());
		}
		else {
			log.trace("setDefaultRoute() update DNS (static)");
			InetAddress[] servers = loadNameservers("network.eth.addr.dns"); 
			if (servers != null) {
				DNSResolverUtil.setNameservers(servers);
			}
		}

		InetAddress	gateway = getGateway("network.eth");
		
		// Without a configured gateway the routing table is left alone and the call still reports
		// success.
		if (gateway != null) {
			return RoutingUtil.setDefaultRoute(gateway);
		}
		
		log.trace("setDefaultRoute() no default gateway configured");
		return true;
	}
	
	
	public void setEnableHardware(boolean enable) throws IOException {
		powerManagement.setModuleState("ETH", enable);
	}
	
	
	protected MinitService configureDHCP(Properties properties) throws IOException {
		Properties	filledProperties = new Properties();
		filledProperties.putAll(properties);
		// The template is filled on a copy, so the caller's properties stay unchanged: {0} is the
		// device and {1} the DHCP script. For example, "-i {0} -s {1}" with eth0 and run.sh gives
		// "-i eth0 -s run.sh".
		filledProperties.setProperty("network.eth.service.dhcp.params", MessageFormat.format(properties.getProperty("network.eth.service.dhcp.params"),
																				 			 new String[] {getDevice(), properties.getProperty("network.eth.service.dhcp.script")}));
		MinitService	addrAssignment = MinitParser.parse(filledProperties, "network.eth.service.dhcp"); 

		return addrAssignment;
	}
	

	protected MinitService configureStatic(Properties properties) throws IOException {
		// Template arguments are {0} device, {1} IP, {2} netmask and {3} gateway; an absent
		// gateway key fills {3} with an empty string.
		String[]	params = new String[4];

		params[0] = getDevice();
		params[1] = properties.getProperty("network.eth.addr.ip");
		params[2] = properties.getProperty("network.eth.addr.netmask");
		if (properties.containsKey("network.eth.addr.gw")) {
			params[3] = properties.getProperty("network.eth.addr.gw");
		}
		else {
			params[3] = "";
		}
		
		Properties	filledProperties = new Properties();
		filledProperties.putAll(properties);
		filledProperties.setProperty("network.eth.service.addr.params", MessageFormat.format(properties.getProperty("network.eth.service.addr.params"), params));
		MinitService	addrAssignment = MinitParser.parse(filledProperties, "network.eth.service.addr"); 
		
		return addrAssignment;
	}

}
