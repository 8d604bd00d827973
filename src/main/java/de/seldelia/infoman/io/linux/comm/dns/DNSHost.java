/*
 * A plain value holder for one host entry with an IP address, a host name and an alias, all
 * optional and set through setters. Equality and hash code are both built from the same three
 * fields, so instances can serve as set members or map keys as long as they are not changed
 * afterwards.
 */
package de.seldelia.infoman.io.linux.comm.dns;

import java.net.InetAddress;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DNSHost {

    private InetAddress inetAdress;;

    private String alias;

    private String hostName;

    /**
     * The instanceof test also turns away null, so a null argument yields false before any field
     * is read.
     */
    public boolean equals(final Object obj) {

        if (!(obj instanceof DNSHost)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        DNSHost that = (DNSHost) obj;
        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(alias, that.alias);
        eqBuilder.append(hostName, that.hostName);
        eqBuilder.append(inetAdress, that.inetAdress);
        return eqBuilder.isEquals();
    }

    public String getAlias() {

        return alias;
    }

    public String getHostName() {

        return hostName;
    }

    public InetAddress getInetAdress() {

        return inetAdress;
    }

    /**
     * Hashes exactly the three fields that equals compares, which keeps equal hosts in the same
     * hash bucket.
     */
    public int hashCode() {

        HashCodeBuilder hc = new HashCodeBuilder();
        hc.append(alias);
        hc.append(hostName);
        hc.append(inetAdress);

        return hc.toHashCode();
    }

    public void setAlias(final String alias) {

        this.alias = alias;
    }

    public void setHostName(final String hostName) {

        this.hostName = hostName;
    }

    public void setInetAdress(final InetAddress inetAdress) {

        this.inetAdress = inetAdress;
    }

    public String toString() {

        ToStringBuilder builder = new ToStringBuilder(this);

        // getHostAddress gives the numeric text form, so the output shows the literal address
        // rather than a resolved name; a missing address is printed as null.
        if (inetAdress != null) {
            builder.append("IpAdress", inetAdress.getHostAddress());
        }
        else {
            builder.append("IpAdress", inetAdress);
        }

        builder.append("HostName", hostName);
        builder.append("Alias", alias);

        return builder.toString();
    }
}
