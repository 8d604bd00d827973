/*
 * Supplies the network settings of a DHCP client. configure picks one of two bundled udhcp scripts
 * by the GPRS fallback flag and hands its bytes to the script path named in the configuration.
 * getConfig loads a per-device properties file from a run directory and turns its quoted ip,
 * router and dns values into addresses. The resulting object only holds those addresses for its
 * getters.
 */
package de.seldelia.infoman.io.linux.comm.dhcp;

import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.PropertiesUtil;
import de.seldelia.util.io.LazyIOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DHCPClientConfig
 */
public class DHCPClientConfig
{
    private static final Log log = LogFactory.getLog(DHCPClientConfig.class);
        
    /**
     * Directory the one-argument getConfig searches, so device "wlan0" resolves to
     * /var/run/net.wlan0.
     */
    private static final File defaultDHCPrunDir = new File("/var/run");

    InetAddress gateway = null;
    InetAddress inetAddress = null;
    /**
     * Stays null when the file has no dns key, so callers of getNameservers must allow for null.
     */
    private InetAddress[] nameservers = null;
    
    /** configure udhcp client - prepare script that is not started within APP */
    public static boolean configure(Properties configuration) 
            throws IOException
    {
        String resourceName;
        if ( ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.network.gprsFallback"))) {
            resourceName = "udhcp.withoutRoute.script";
        }
        else {
            resourceName = "udhcp.default.script";
        }
        // The resource name is relative to this class's package, so both scripts must sit beside
        // this class on the classpath.
        byte[] script = IOUtils.toByteArray(DHCPClientConfig.class.getResourceAsStream(resourceName));
        // The result is whatever LazyIOUtil.writeIfNecessary reports for putting the script at
        // that path.
        return LazyIOUtil.writeIfNecessary(
                new File(configuration.getProperty("network.wifi.service.dhcp.script")), 
                script ); 
    }
    
    /** read config file for wireless interface */
    public static DHCPClientConfig getConfig(File path, String device) 
            throws IOException
    {
        File configFile = new File(path, new StringBuffer().append("net.").append(device).toString());
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(configFile);
        try { properties.load(in); }
        finally { in.close(); }
        
        DHCPClientConfig config = new DHCPClientConfig();

        // Both ip and router are required: a missing key yields null, and trimQuotes then throws
        // NullPointerException.
        config.inetAddress = InetAddress.getByName(
                trimQuotes(properties.getProperty("ip")));
        config.gateway = InetAddress.getByName(
                trimQuotes(properties.getProperty("router")));

        if ( properties.containsKey("dns")) {
            String dnsServers = trimQuotes(properties.getProperty("dns"));
            // UDHCPC: ip , router , subnet , dns , hostname , domain 
            config.nameservers = DNSResolverUtil.convert(StringUtils.split(dnsServers));
        }

        if ( log.isTraceEnabled() ) {
            log.trace(new StringBuffer().append("getConfig() \n").append(PropertiesUtil.toString(properties))
                    .append("\n").append(config).toString());
        }
        return config;
    }

    /** read config file from default dhcp config directory for wireless interface */
    public static DHCPClientConfig getConfig(String device) 
            throws IOException
    {
        return getConfig(defaultDHCPrunDir, device );
    }

    public InetAddress getGateway()
    {
        return gateway;
    }

    public InetAddress getInetAddress()
    {
        return inetAddress;
    }
    
    public InetAddress[] getNameservers()
    {
        return nameservers;
    }

    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("inetAddress", inetAddress);
        builder.append("gateway", gateway);
        return builder.toString();
    }

    /** remove first and last character, the quotes around the value */
    protected static String trimQuotes(String input)
    {
        return input.substring(1, input.length()-1);
    }
}
