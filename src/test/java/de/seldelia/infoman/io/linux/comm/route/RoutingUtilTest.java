/*
 * Builds a RoutingUtil with its device mapping read from the resource beside the class and the
 * shipped defaults. It names ppp0 and eth1 as outgoing devices and eth0 as the network to
 * masquerade. One test checks the script text and the other the devices that must be refused.
 * setUp rebuilds config for each test, so the in-place changes of one test do not reach another.
 */
package de.seldelia.infoman.io.linux.comm.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The routing script (minit service network.routing.service): header, flush, one masquerading line per outgoing
 * device and static network.
 */
public class RoutingUtilTest {

    private RoutingUtil routing;

    private Properties config;

    @Before
    public void setUp() throws Exception {
        routing = new RoutingUtil();
        // The package-visible mapping is filled by hand from networkDeviceConfigMapping.properties
        // beside RoutingUtil.
        routing.networkDeviceConfigMapping = new Properties();
        InputStream in = RoutingUtil.class.getResourceAsStream("networkDeviceConfigMapping.properties");
        try {
            routing.networkDeviceConfigMapping.load(in);
        } finally {
            in.close();
        }
        config = new Properties();
        in = getClass().getResourceAsStream("/default-config.properties");
        try {
            config.load(in);
        } finally {
            in.close();
        }
        // Both lists are indexed from 0. The expected script has one line per outgoing device in
        // index order, each for the eth0 network.
        config.setProperty("network.routing.outgoingDevices.0", "ppp0");
        config.setProperty("network.routing.outgoingDevices.1", "eth1");
        config.setProperty("network.routing.masqNetworks.0", "eth0");
    }

    @Test
    public void eachStaticNetworkIsMasqueradedBehindEachOutgoingDevice() throws Exception {
        // createRoutingScript returns the script contents, which are turned into a String here.
        String script = new String(routing.createRoutingScript(config));
        // the unit's own address with the mask bits: iptables takes the network 192.168.100.0/24 from it
        String expected = "/sbin/routingFlush.sh\n\n"
            + "iptables -t nat -A POSTROUTING -o ppp0 -s 192.168.100.1/24 -j MASQUERADE\n"
            + "iptables -t nat -A POSTROUTING -o eth1 -s 192.168.100.1/24 -j MASQUERADE\n";
        // Only the first line is pinned; lines between it and the flush call are not checked.
        assertEquals("#!/bin/sh", script.substring(0, script.indexOf('\n')));
        // Everything from the flush call onward must match exactly, with no further lines.
        assertEquals(expected, script.substring(script.indexOf("/sbin/routingFlush.sh")));
    }

    @Test
    public void onlyKnownStaticNetworksCanBeMasqueraded() throws Exception {
        // wifi is not accepted as a network to masquerade.
        config.setProperty("network.routing.masqNetworks.0", "wifi");
        try {
            routing.createRoutingScript(config);
            fail("the wifi takes its address by DHCP");
        } catch (IllegalArgumentException expected) {
            // ok
        }
        // ppp0 is also refused: it is an outgoing device here, not a static network.
        config.setProperty("network.routing.masqNetworks.0", "ppp0");
        try {
            routing.createRoutingScript(config);
            fail("no configuration for ppp0");
        } catch (IllegalArgumentException expected) {
            // ok
        }
    }
}
