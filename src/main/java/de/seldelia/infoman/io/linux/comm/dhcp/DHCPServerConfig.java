package de.seldelia.infoman.io.linux.comm.dhcp;

import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.LazyIOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generate udhcpd configuration and manage the udhcpd service.
 */
public class DHCPServerConfig {

    private static final Log log = LogFactory.getLog(DHCPServerConfig.class);

    /** Prefix of the dhcp server properties. */
    private static final String CONFIG_PREFIX = "network.dhcp-server";

    /** Location of udhcdpd configuration file. */
    private static final String CONFIG_FILE = "/etc/udhcpd.conf";

    /**
     * Setup dhcp server. Run 'udhcpd'.
     * 
     * @param configuration
     * @throws IOException
     */
    public void init(Properties configuration) throws IOException {

        MinitUtil minit = new MinitUtil();
        MinitService services = minit.get("services");
        DependsBuilder servicesDepends = new DependsBuilder(services.getDepends());

        // setup for service description
        MinitService dhcpdMinitService = MinitParser.parse(configuration, CONFIG_PREFIX + ".service");

        if (isEnabled(configuration)) {

            Properties dhcpConfig = ConfigParserUtil.getAllPropertiesByPrefix(configuration, CONFIG_PREFIX + ".conf");

            MutableBoolean modified = new MutableBoolean();

            // generate content
            byte[] generatedDHCPconfig = generateConfig(dhcpConfig);

            // create configuration file
            modified.setValue(LazyIOUtil.writeIfNecessary(getConfigurationFile(), generatedDHCPconfig));

            // create/update minit service
            modified.setValue(minit.create(dhcpdMinitService) || modified.booleanValue());

            // add minit service dependency
            servicesDepends.add(dhcpdMinitService);
            services.setDepends(servicesDepends.getDepends());

            // update services dependencies
            modified.setValue(minit.create(services) || modified.booleanValue());

            // restart service if needed
            if (modified.booleanValue()) {
                MSVC.restart(dhcpdMinitService);
            }

        } else {

            // remove dependencie from service
            servicesDepends.remove(dhcpdMinitService);
            services.setDepends(servicesDepends.getDepends());
            if (minit.create(services)) {

                // deps has been changed, dependend service must be stopped
                MSVC.stop(dhcpdMinitService);
            }
        }
    }

    /**
     * Replace '.' with ' '. Many configuration properties has one key and one
     * value and the key and value are sperated by '.'. The separater has to
     * replace with ' '.
     * 
     * @param key
     * @return
     */
    protected String convertKey(String key) {
        return StringUtils.replace(key, ".", " ");
    }

    /**
     * Generate udhcpd configuration content.
     * 
     * @param dhcpConfig
     * @return configuration
     * @throws IOException
     */
    protected byte[] generateConfig(Properties dhcpConfig) throws IOException {
        // sort to ensure compareable content if it's modified
        // sort for better readability
        SortedMap sortedConfig = new TreeMap();
        sortedConfig.putAll(dhcpConfig);

        StringWriter writer = new StringWriter();
        InputStream in = DHCPServerConfig.class.getResourceAsStream("udhcpd.conf.header");
        try {
            writer.write(IOUtils.toString(in));
        } finally {
            IOUtils.closeQuietly(in);
        }

        // write content
        for (Iterator it = sortedConfig.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = convertKey((String) entry.getKey());
            writer.write(key);
            writer.write(" ");
            writer.write((String) entry.getValue());
            writer.write("\n");
        }

        return writer.toString().getBytes();
    }

    /**
     * Where to find udhcpd configuration file.
     * 
     * @return
     */
    protected File getConfigurationFile() {
        return new File(CONFIG_FILE);
    }

    /**
     * Check if dhcp server is enabled.
     * 
     * @param configuration
     * @return
     */
    protected boolean isEnabled(final Properties configuration) {
        return ConfigParserUtil.parseBoolean(configuration.getProperty(CONFIG_PREFIX));
    }
}
