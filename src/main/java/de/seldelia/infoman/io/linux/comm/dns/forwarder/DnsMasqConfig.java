/*
 * Builds a DNS forwarder service definition from the configuration entries under
 * network.dns.forwarder and links it into the dependencies of the "net" service. When the flag is
 * on, the service is created, added to net's dependencies and restarted. When it is off, it is
 * removed from those dependencies and stopped.
 */
package de.seldelia.infoman.io.linux.comm.dns.forwarder;

import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DnsMasqConfig {

    /** the central <code>Log</code> instance */
    private static final Log log = LogFactory.getLog(DnsMasqConfig.class);

    public static final String CONFIG_PREFIX = "network.dns.forwarder";

    /**
     * Initialize the module with the given configuration
     * 
     * @param configuration
     *            the configuration to use
     *            
     * @exception IOException if an error occurs
     */
    public void init(final Properties configuration) throws IOException {

        MinitUtil minit = new MinitUtil();
        // The definition is parsed before the flag is checked, because both branches need it: one
        // to create and restart the service, the other to remove and stop it.
        MinitService dnsService = MinitParser.parse(configuration, CONFIG_PREFIX);
        MinitService services = minit.get("net");
        DependsBuilder servicesDepends = new DependsBuilder(services.getDepends());

        if (isEnabled(configuration)) {
            boolean created = minit.create(dnsService);

            if (log.isDebugEnabled()) {
                log.debug("Created dnsmasq service: " + created);
            }

            // The dependency is added and net is rewritten on every enabled init, even when create
            // returned false.
            servicesDepends.add(dnsService);
            services.setDepends(servicesDepends.getDepends());
            minit.create(services);

            // A restart happens if create returned true, or otherwise if isExisting reports that
            // the service is present.
            if (created) {
                MSVC.restart(dnsService);
            }
            else if (minit.isExisting(dnsService)) {
                MSVC.restart(dnsService);
            }
        }
        else {
            servicesDepends.remove(dnsService);
            services.setDepends(servicesDepends.getDepends());

            // Stop is called only when writing net returns true.
            if (minit.create(services)) {
                MSVC.stop(dnsService);
            }
        }
    }

    /**
     * The flag is read from the key equal to the prefix itself, network.dns.forwarder, not from a
     * sub-key.
     */
    public boolean isEnabled(final Properties configuration) {
        return ConfigParserUtil.parseBoolean(configuration
                .getProperty(CONFIG_PREFIX));
    }
}
