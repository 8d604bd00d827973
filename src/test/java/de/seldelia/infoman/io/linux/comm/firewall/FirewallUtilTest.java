/*
 * Loads the shipped default-config.properties, lays test rules over it, and lets FirewallUtil
 * write its script under a temporary configuration directory. The lines of services/iptables/run
 * are then compared with the expected script line by line.
 */
package de.seldelia.infoman.io.linux.comm.firewall;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The firewall script (minit service services/iptables) built from the configured rules with the shipped
 * iptables formats of default-config.properties.
 */
public class FirewallUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List script(Properties rules) throws Exception {
        Properties config = new Properties();
        InputStream in = getClass().getResourceAsStream("/default-config.properties");
        try {
            config.load(in);
        } finally {
            in.close();
        }
        // Keys given by the test replace the defaults with the same key.
        config.putAll(rules);
        FirewallUtil firewall = FirewallUtil.loadFromConfiguration(config);
        // The directory is passed as a string ending in "/", and the script path is built under
        // it.
        firewall.setConfigurationDirectory(tmp.getRoot().getPath() + "/");
        // flush writes the script to services/iptables/run.
        firewall.flush();
        return FileUtils.readLines(new File(tmp.getRoot(), "services/iptables/run"));
    }

    @Test
    public void rulesFollowTheirTableDefaultPolicyInIndexOrder() throws Exception {
        Properties rules = new Properties();
        rules.setProperty("firewall.input.defaultPolicy", "DROP");
        rules.setProperty("firewall.input.1", "interface=ppp0 protocol=tcp destPort=22 policy=DROP");
        // Set after input.1 but expected first: Properties keeps no order, so the index alone
        // decides.
        rules.setProperty("firewall.input.0", "interface=lo policy=ACCEPT");
        rules.setProperty("firewall.output.0", "protocol=udp sourceIp=10.0.0.1 destIp=10.64.64.64 sourcePort=53 policy=ACCEPT");
        // The rule names the alias masq, whose text is expected verbatim after "iptables ".
        rules.setProperty("firewall.forward.0", "masq");
        rules.setProperty("firewall.alias.masq", "-t nat -A POSTROUTING -o ppp0 -j MASQUERADE");
        // Expected order: flush, then INPUT, FORWARD and OUTPUT, each with its policy before its
        // rules. The output rule shows options in the fixed order -p, --sport, -s, -d, not in the
        // order they were configured.
        assertEquals(Arrays.asList(new String[] {
            "#!/bin/sh",
            "iptables -F",
            "iptables -P INPUT DROP",
            "iptables -A INPUT -i lo -j ACCEPT",
            "iptables -A INPUT -i ppp0 -p tcp --dport 22 -j DROP",
            "iptables -P FORWARD ACCEPT",
            "iptables -t nat -A POSTROUTING -o ppp0 -j MASQUERADE",
            "iptables -P OUTPUT ACCEPT",
            "iptables -A OUTPUT -p udp --sport 53 -s 10.0.0.1 -d 10.64.64.64 -j ACCEPT"}), script(rules));
    }
}
