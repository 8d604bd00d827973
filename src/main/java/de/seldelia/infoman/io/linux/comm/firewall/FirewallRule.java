/*
 * Models one firewall rule as addresses, ports, protocol, policy, interface and a list position,
 * or alternatively as a raw iptables rule string. setOptions fills a rule from key/value
 * Properties, converting host strings, port numbers, protocol names and policy names into their
 * stored forms. The port, protocol and policy setters also raise matching "set" flags, because a
 * plain int field cannot tell an explicit 0 from one never assigned. compareTo sorts rules into
 * two groups, addLast false before addLast true, and orders each group by index.
 */
package de.seldelia.infoman.io.linux.comm.firewall;

import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirewallRule implements Comparable {

    private static final Log log = LogFactory.getLog(FirewallRule.class);

    private InetAddress destinationIP;

    private int destinationPort;

    private int index;

    private InetAddress sourceIP;

    private int sourcePort;

    private int type;

    private int policy;

    private int protocol;

    private String interFace;

    /**
     * Decides the group in compareTo; setOptions can switch it on but never back off.
     */
    private boolean addLast;

    /**
     * These flags are raised only by the matching setters and are never cleared, so a value
     * explicitly set to 0 still reads as set.
     */
    private boolean destinationPortSet;

    private boolean sourcePortSet;

    private boolean policySet;

    private boolean protocolSet;

    /**
     * Filled only when setOptions finds an "iptables" key, in which case every other field keeps
     * its prior value.
     */
    private String iptablesRule;

    /**
     * Example: a rule with index 5 and addLast false against one with index 1 and addLast true
     * returns -1, because the group is decided before the index. A rule is compared with another
     * of equal index and group as 0. An argument that is not a FirewallRule is logged and answered
     * with -1.
     */
    public int compareTo(final Object obj) {
        try {
            FirewallRule inObj = (FirewallRule) obj;
            boolean thisAddlast = isAddLast();
            boolean inObjAddlast = inObj.isAddLast();

            if (thisAddlast == inObjAddlast) {
                if (getIndex() > inObj.getIndex()) {
                    return 1;
                }
                else if (getIndex() < inObj.getIndex()) {
                    return -1;
                }

                return 0;
            }
            else if (thisAddlast && !inObjAddlast) {
                return 1;
            }

            return -1;
        }
        catch (ClassCastException e) {
            log.error("compareTo() runs into", e);

            return -1;
        }
    }

    /**
     * Compares the rule fields and addLast, but not iptablesRule or the "set" flags, so two rules
     * that differ only in their raw iptables text count as equal.
     */
    public boolean equals(final Object obj) {
        if (!(obj instanceof FirewallRule)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        FirewallRule that = (FirewallRule) obj;

        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(index, that.index);
        eqBuilder.append(destinationIP, that.destinationIP);
        eqBuilder.append(destinationPort, that.destinationPort);
        eqBuilder.append(policy, that.policy);
        eqBuilder.append(protocol, that.protocol);
        eqBuilder.append(sourceIP, that.sourceIP);
        eqBuilder.append(sourcePort, that.sourcePort);
        eqBuilder.append(type, that.type);
        eqBuilder.append(interFace, that.interFace);
        eqBuilder.append(addLast, that.addLast);

        return eqBuilder.isEquals();
    }

    public InetAddress getDestinationIP() {

        return destinationIP;
    }

    public int getDestinationPort() {

        return destinationPort;
    }

    public int getIndex() {

        return index;
    }

    public String getInterFace() {
        return interFace;
    }

    public String getIptablesRule() {
        return iptablesRule;
    }

    public int getPolicy() {

        return policy;
    }

    public int getProtocol() {
        return protocol;
    }

    public InetAddress getSourceIP() {

        return sourceIP;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getType() {
        return type;
    }

    /**
     * Uses the same ten fields as equals, so rules that are equal also hash alike.
     */
    public int hashCode() {

        HashCodeBuilder hc = new HashCodeBuilder();
        hc.append(getIndex());
        hc.append(getInterFace());
        hc.append(getDestinationIP());
        hc.append(getDestinationPort());
        hc.append(getPolicy());
        hc.append(getProtocol());
        hc.append(getSourceIP());
        hc.append(getSourcePort());
        hc.append(getType());
        hc.append(isAddLast());

        return hc.toHashCode();
    }

    public boolean isAddLast() {

        return addLast;
    }

    public boolean isDestinationPortSet() {

        return destinationPortSet;
    }

    public boolean isPolicySet() {

        return policySet;
    }

    public boolean isProtocolSet() {

        return protocolSet;
    }

    public boolean isSourcePortSet() {

        return sourcePortSet;
    }

    public void setAddLast(final boolean addLast) {

        this.addLast = addLast;
    }

    public void setDestinationIP(final InetAddress destinationIP) {

        this.destinationIP = destinationIP;
    }

    public void setDestinationPort(final int destinationPort) {
        this.destinationPort = destinationPort;
        destinationPortSet = true;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void setInterFace(final String interFace) {

        this.interFace = interFace;
    }

    public void setIptablesRule(final String iptablesRule) {

        this.iptablesRule = iptablesRule;
    }

    /**
     * Sets the firewall options with the given options.
     * 
     * @param options
     *            the options for a firewall rule
     *            [<b>protocol=<i>protocol</i></b> | <b>iptables=
     *            <i>iptables rule</i></b>]
     *            [<b>policy=<i>policy</i></b>]
     *            [<b>interface=<i>interface</i></b>]
     *            [<b>sourceIp=<i>sourceIp</i></b>]
     *            [<b>sourcePort=<i>sourcePort</i></b>]
     *            [<b>destIp=<i>destIp</i></b>]
     *            [<b>destPort=<i>destPort</i></b>]
     *            [<b>addLast=<i>true</i></b>]
     * @exception IOException
     *                if an error occurs
     */
    public void setOptions(final Properties options) throws IOException {
        // Keys are processed in a fixed order: iptables, interface, IPs, ports, addLast, protocol,
        // then policy. A failure part way through leaves the earlier fields already changed.
        String ip = null;

        // An iptables entry ends parsing at once, so the policy is not defaulted and isPolicySet
        // stays as it was.
        if (options.containsKey("iptables")) {
            setIptablesRule(options.getProperty("iptables").trim());

            return;
        }

        if (options.containsKey("interface")) {
            setInterFace(options.getProperty("interface").trim());
        }

        // InetAddress.getByName accepts a literal address or a name that may need a DNS lookup. An
        // unresolved value is rethrown as IOException carrying the resolver's message.
        if (options.containsKey("sourceIp")) {
            try {
                ip = options.getProperty("sourceIp").trim();
                setSourceIP(InetAddress.getByName(ip));
            }
            catch (UnknownHostException ex) {
                log.error("setOptions() setting source Ip runs into:", ex);

                throw new IOException("invalid source Ip:" + ex.getMessage());
            }
        }

        if (options.containsKey("destIp")) {
            try {
                ip = options.getProperty("destIp").trim();
                setDestinationIP(InetAddress.getByName(ip));
            }
            catch (UnknownHostException ex) {
                log.error("setOptions() setting destination Ip runs into", ex);
                throw new IOException("invalid destination Ip:"
                        + ex.getMessage());
            }
        }

        // Port values are not trimmed, and a non-numeric value raises NumberFormatException out of
        // this method, unlike the IP errors.
        if (options.containsKey("sourcePort")) {
            setSourcePort(Integer.parseInt(options.getProperty("sourcePort")));
        }

        if (options.containsKey("destPort")) {
            setDestinationPort(Integer.parseInt(options
                    .getProperty("destPort")));
        }

        // An absent or false addLast leaves any earlier true value in place.
        if (ConfigParserUtil.parseBoolean(options.getProperty("addLast"))) {
            setAddLast(true);
        }

        // A numeric value is taken as the protocol id directly, for example "6" becomes 6.
        // Anything that fails to parse, including a number with surrounding spaces, is looked up
        // as a protocol name instead.
        if (options.containsKey("protocol")) {
            try {
                setProtocol(Integer.parseInt(options.getProperty("protocol")));
            }
            catch (NumberFormatException ex) {
                setProtocol(FirewallProtocol.getProtocolId(options
                        .getProperty("protocol")));
            }
        }

        // With no policy key the policy becomes 0 and policySet still turns true, so after this
        // method isPolicySet is true in every case except the iptables branch.
        if (options.containsKey("policy")) {
            setPolicy(FirewallPolicy.getPolicyId(options.getProperty("policy")
                    .trim()));
        }
        else {
            setPolicy(0);
        }
    }

    /**
     * The flag is raised through the private setter, which nothing else in this class calls.
     */
    public void setPolicy(final int policy) {
        setPolicySet(true);
        this.policy = policy;
    }

    public void setProtocol(final int protocol) {
        this.protocol = protocol;
        protocolSet = true;
    }

    public void setSourceIP(final InetAddress sourceIP) {

        this.sourceIP = sourceIP;
    }

    public void setSourcePort(final int sourcePort) {
        this.sourcePort = sourcePort;
        sourcePortSet = true;
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Omits iptablesRule and the "set" flags, so a rule defined only by raw iptables text prints
     * with default field values.
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("Index:", getIndex());
        toStringBuilder.append("Type:", getType());
        toStringBuilder.append("DestIP:", getDestinationIP());
        toStringBuilder.append("DestPort:", getDestinationPort());
        toStringBuilder.append("SrcIP:", getSourceIP());
        toStringBuilder.append("SrcPort:", getSourcePort());
        toStringBuilder.append("Policy:", getPolicy());
        toStringBuilder.append("Protocol:", getProtocol());
        toStringBuilder.append("AddLast:", isAddLast());
        toStringBuilder.append("Interface:", getInterFace());

        return toStringBuilder.toString();
    }

    private void setPolicySet(final boolean isPolicySet) {
        policySet = isPolicySet;
    }
}
