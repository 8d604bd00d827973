package de.seldelia.infoman.io.linux.comm.dhcp;

import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.util.config.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the network configuration the dhcp client retrieved for a device.
 */
public class DHCPClientConfig {

    private static final Log log = LogFactory.getLog(DHCPClientConfig.class);

    /** Directory where the dhcp client stores its device configuration. */
    private static final File defaultDHCPrunDir = new File("/var/run");

    /** IP address of host retrieve from dhcp server. */
    InetAddress inetAddress;

    /** gateway to reach extern network retrieve from dhcp server. */
    InetAddress gateway;

    /** resolvers reach extern network retrieve from dhcp server. */
    private InetAddress[] nameservers;

    /**
     * Read the dhcp client configuration of a device.
     * 
     * @param path
     * @param device
     * @return
     * @throws IOException
     */
    public static DHCPClientConfig getConfig(File path, String device)
            throws IOException {
        File configFile = new File(path, "net." + device);

        Properties properties = new Properties();
        properties.load(new FileInputStream(configFile));

        DHCPClientConfig config = new DHCPClientConfig();

        config.inetAddress = InetAddress.getByName(trimQuotes(properties.getProperty("ip")));
        config.gateway = InetAddress.getByName(trimQuotes(properties.getProperty("router")));

        if (properties.containsKey("dns")) {
            String dnsServers = trimQuotes(properties.getProperty("dns"));
            config.nameservers = DNSResolverUtil.convert(StringUtils.split(dnsServers));
        }

        if (log.isTraceEnabled()) {
            log.trace("getConfig() \n" + PropertiesUtil.toString(properties) + "\n" + config);
        }

        return config;
    }

    /**
     * Read the dhcp client configuration of a device from the default directory.
     * 
     * @param device
     * @return
     * @throws IOException
     */
    public static DHCPClientConfig getConfig(String device)
            throws IOException {
        return getConfig(defaultDHCPrunDir, device);
    }

    /**
     * @return Returns the gateway.
     */
    public InetAddress getGateway() {
        return gateway;
    }

    /**
     * @return Returns the inetAddress.
     */
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    /**
     * @return Returns the nameservers.
     */
    public InetAddress[] getNameservers() {
        return nameservers;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("inetAddress", this.inetAddress);
        builder.append("gateway", this.gateway);

        return builder.toString();
    }

    /**
     * Remove the first and the last character (the surrounding quotes).
     * 
     * @param value
     * @return
     */
    protected static String trimQuotes(String value) {
        return value.substring(1, value.length() - 1);
    }

}
