package de.seldelia.infoman.io.linux.comm;

import de.seldelia.util.config.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class to access dhcp configuration and network ip  address.
 */
public class DHCPConfig {

    /**
     * The logger of the class.
     */
    private static final Log log = LogFactory
            .getLog(DHCPConfig.dhcpConfigClass == null ? DHCPConfig.dhcpConfigClass =
                 loadClass("de.seldelia.infoman.io.linux.comm.DHCPConfig"): DHCPConfig.dhcpConfigClass); // NOI18N

    /** default dhcp config directory. */
    private static final File defaultDHCPrunDir = new File("/var/run");

    //~ Instance fields --------------------------------------------------------

    /**
     * gateway
     */
    InetAddress gateway;

    /**
     * Internet address.
     */
    InetAddress inetAddress;

    //~ Methods ----------------------------------------------------------------

    /**
     * Returns the config for the given network device.
     *
     * @param  path   path to dhcp config files
     * @param  device network device name
     *
     * @return the dhcp device configuration
     *
     * @throws IOException if an exceptions occurs during reading the dhcp
     *                     informations
     */
    public static DHCPConfig getConfig(final File path, final String device)
            throws IOException {
        // Reads the file net.<device> from path, e.g. /var/run/net.eth0 for device eth0 with the
        // default directory.
        final File configFile =
            new File(path, new StringBuffer("net.").append(device).toString()); // NOI18N

        final Properties properties = new Properties();
        final FileInputStream in = new FileInputStream(configFile);
        // The stream is closed even when load fails; an IOException from opening or loading
        // reaches the caller.
        try {
            properties.load(in);
        } finally {
            in.close();
        }

        final DHCPConfig config = new DHCPConfig();
        // The keys ip and router must both be present, and each value must be at least two
        // characters long, because trimQuotes cuts one character from each end.
        config.inetAddress =
            InetAddress.getByName(trimQuotes(properties.getProperty("ip"))); // NOI18N
        config.gateway =
            InetAddress.getByName(trimQuotes(properties.getProperty("router"))); // NOI18N

        // Guarded so the properties dump is only built when trace logging is on.
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("getConfig() \n") // NOI18N
                        .append(PropertiesUtil.toString(properties)).append(
                "\n").append(config).toString());
        }

        return config;
    }

    /**
     * Returns the config for the given network device, read from the default
     * directory /var/run.
     *
     * @param  device network device name
     *
     * @return the dhcp device configuration
     *
     * @throws IOException if an exceptions occurs during reading the dhcp
     *                     informations
     */
    public static DHCPConfig getConfig(final String device) throws IOException {
        return getConfig(defaultDHCPrunDir, device);
    }

    /**
     * Getter for the gateway.
     *
     * @return the gateway
     */
    public InetAddress getGateway() {
        return this.gateway;
    }

    /**
     * Getter for the inetAddress.
     *
     * @return the inetAddress
     */
    public InetAddress getInetAddress() {
        return this.inetAddress;
    }

    /**
     * Renders this object into a string.
     *
     * @return this object as string
     */
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("inetAddress", inetAddress); // NOI18N
        builder.append("gateway", gateway); // NOI18N

        return builder.toString();
    }

    /**
     * Removes quotes at the beginning and at the end of a string.
     *
     * @param value string to trimm
     *
     * @return string without leading and ending quotes
     */
    protected static String trimQuotes(final String value) {
        return value.substring(1, value.length() - 1);
    }

    /**
     * Wraps the checked ClassNotFoundException in an Error so it can be called from the static log
     * initializer.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
    /**
     * Cache for the class object used by the log initializer. It has no initializer of its own, so
     * it is still null when the log field is set up.
     */
    static Class dhcpConfigClass;
}
