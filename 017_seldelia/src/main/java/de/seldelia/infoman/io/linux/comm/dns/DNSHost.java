package de.seldelia.infoman.io.linux.comm.dns;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A host entry: address, host name and optional alias.
 */
public class DNSHost {

    private InetAddress inetAdress;

    private String alias;

    private String hostName;

    /**
     * @return Returns the alias.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return Returns the hostName.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @return Returns the inetAdress.
     */
    public InetAddress getInetAdress() {
        return inetAdress;
    }

    /**
     * @param alias The alias to set.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @param hostName The hostName to set.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * @param inetAdress The inetAdress to set.
     */
    public void setInetAdress(InetAddress inetAdress) {
        this.inetAdress = inetAdress;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("IpAdress", inetAdress.getHostAddress());
        builder.append("HostName", hostName);
        builder.append("Alias", alias);
        return builder.toString();
    }
}
