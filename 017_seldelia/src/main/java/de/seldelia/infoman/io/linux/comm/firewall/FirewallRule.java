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

/**
 * Represents a firewall rule.
 *
 */
public class FirewallRule implements Comparable {
    private static final Log log = LogFactory.getLog(FirewallRule.class);
    private InetAddress destinationIP;
    private InetAddress sourceIP;
    private String interFace;
    private String iptablesRule;
    private boolean addLast;
    private boolean destinationPortSet;
    private boolean policySet;
    private boolean protocolSet;
    private boolean sourcePortSet;
    private int destinationPort;
    private int policy;
    private int protocol;
    private int sourcePort;
    private int type;

    /**
     * @param other
     * @return no real natural order for Iptables rules;
     * rules to be added last sort after the others, all else is equal.
     */
    public int compareTo(Object other) {
        try {
            FirewallRule another = (FirewallRule) other;
            boolean thisAddlast = isAddLast();
            boolean otherAddlast = another.isAddLast();
            if (thisAddlast == otherAddlast) {
                return 0;
            } else if (thisAddlast == true && otherAddlast == false) {
                return 1;
            } else {
                return -1;
            }
        } catch (ClassCastException ex) {
            log.error("compareTo() runs into", ex);
            return -1;
        }
    }

    /**
     * Compares all rule fields except the iptables rule.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FirewallRule)) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        FirewallRule that = (FirewallRule) obj;
        EqualsBuilder eqBuilder = new EqualsBuilder();

        eqBuilder.append(this.destinationIP, that.destinationIP);
        eqBuilder.append(this.destinationPort, that.destinationPort);
        eqBuilder.append(this.policy, that.policy);
        eqBuilder.append(this.protocol, that.protocol);
        eqBuilder.append(this.sourceIP, that.sourceIP);
        eqBuilder.append(this.sourcePort, that.sourcePort);
        eqBuilder.append(this.type, that.type);
        eqBuilder.append(this.interFace, that.interFace);
        eqBuilder.append(this.addLast, that.addLast);

        return eqBuilder.isEquals();
    }

    /**
     * @return the destinationIP
     */
    public InetAddress getDestinationIP() {
        return destinationIP;
    }

    /**
     * @return the destinationPort
     */
    public int getDestinationPort() {
        return destinationPort;
    }

    /**
     * @return the interFace
     */
    public String getInterFace() {
        return interFace;
    }

    /**
     * @return the iptablesRule
     */
    public String getIptablesRule() {
        return iptablesRule;
    }

    /**
     * @return the policy
     */
    public int getPolicy() {
        return policy;
    }

    /**
     * @return the protocol
     */
    public int getProtocol() {
        return protocol;
    }

    /**
     * @return the sourceIP
     */
    public InetAddress getSourceIP() {
        return sourceIP;
    }

    /**
     * @return the sourcePort
     */
    public int getSourcePort() {
        return sourcePort;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Uses the same fields as equals().
     */
    public int hashCode() {
        HashCodeBuilder hc = new HashCodeBuilder();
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

    /**
     * @return the addLast
     */
    public boolean isAddLast() {
        return addLast;
    }

    /**
     * Checks, if the destination port has been explicitely set.
     * @return <code>true</code> in case the destination port has been set, <code>false</code> otherwise.
     */
    public boolean isDestinationPortSet() {
        return destinationPortSet;
    }

    /**
     * @return the policySet
     */
    public boolean isPolicySet() {
        return policySet;
    }

    /**
     * @return the protocolSet
     */
    public boolean isProtocolSet() {
        return protocolSet;
    }

    /**
     * Checks, if the source port has been explicitely set.
     * @return <code>true</code> in case the source port has been set, <code>false</code> otherwise.
     */
    public boolean isSourcePortSet() {
        return sourcePortSet;
    }

    /**
     * @param addLast the addLast to set
     */
    public void setAddLast(boolean addLast) {
        this.addLast = addLast;
    }

    /**
     * @param destinationIP the destinationIP to set
     */
    public void setDestinationIP(InetAddress destinationIP) {
        this.destinationIP = destinationIP;
    }

    /**
     * @param destinationPort the destinationPort to set
     */
    public void setDestinationPort(int destinationPort) {
        this.destinationPort = destinationPort;
        this.destinationPortSet = true;
    }

    /**
     * @param interFace the interFace to set
     */
    public void setInterFace(String interFace) {
        this.interFace = interFace;
    }

    /**
     * @param iptablesRule the iptablesRule to set
     */
    public void setIptablesRule(String iptablesRule) {
        this.iptablesRule = iptablesRule;
    }

    /**
     * Set the options on a new rule one by one.
     * All properties are optional. See source for accepted ones.
     * @param options The properties for the command.
     */
    public void setOptions(Properties options) throws IOException {
        if (options.containsKey("iptables")) {
            this.setIptablesRule(options.getProperty("iptables").trim());
            return;
        }

        if (options.containsKey("interface")) {
            this.setInterFace(options.getProperty("interface").trim());
        }

        if (options.containsKey("sourceIp")) {
            try {
                String ip = options.getProperty("sourceIp").trim();
                this.setSourceIP(InetAddress.getByName(ip));
            } catch (UnknownHostException ex) {
                log.error("setOptions() setting source Ip runs into:", ex);
                throw new IOException("invalid source Ip:" + ex.getMessage());
            }
        }

        if (options.containsKey("destIp")) {
            try {
                String ip = options.getProperty("destIp").trim();
                this.setDestinationIP(InetAddress.getByName(ip));
            } catch (UnknownHostException ex) {
                log.error("setOptions() setting destination Ip runs into", ex);
                throw new IOException("invalid destination Ip:" + ex.getMessage());
            }
        }

        if (options.containsKey("sourcePort")) {
            this.setSourcePort(Integer.parseInt(options.getProperty(
                        "sourcePort")));
        }

        if (options.containsKey("destPort")) {
            this.setDestinationPort(Integer.parseInt(options.getProperty(
                        "destPort")));
        }

        if (ConfigParserUtil.parseBoolean(options.getProperty("addLast"))) {
            this.setAddLast(true);
        }

        if (options.containsKey("protocol")) {
            try {
                this.setProtocol(Integer.parseInt(options.getProperty(
                            "protocol")));
            } catch (NumberFormatException ex) {
                this.setProtocol(FirewallProtocol.getProtocolId(
                        options.getProperty("protocol")));
            }
        }

        if (options.containsKey("policy")) {
            this.setPolicy(FirewallPolicy.getPolicyId(
                    options.getProperty("policy").trim()));
        } else {
            this.setPolicy(FirewallPolicy.ACCEPT);
        }
    }

    /**
     * @param policy the policy to set
     */
    public void setPolicy(int policy) {
        this.setPolicySet(true);
        this.policy = policy;
    }

    /**
     * @param protocol the protocol to set
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
        this.protocolSet = true;
    }

    /**
     * @param sourceIP the sourceIP to set
     */
    public void setSourceIP(InetAddress sourceIP) {
        this.sourceIP = sourceIP;
    }

    /**
     * @param sourcePort the sourcePort to set
     */
    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
        this.sourcePortSet = true;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Lists the fields of the rule.
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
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
    /**
     * @param policySet the policySet to set
     */
    private void setPolicySet(boolean policySet) {
        this.policySet = policySet;
    }
}
