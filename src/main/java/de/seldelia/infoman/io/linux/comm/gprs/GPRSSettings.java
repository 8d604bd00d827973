/*
 * Mutable holder for GPRS connection settings: APN, MCC, MNC, user name, password and name
 * servers. equals and hashCode compare all six fields through the commons-lang builders, so two
 * instances with equal contents count as equal.
 */
package de.seldelia.infoman.io.linux.comm.gprs;

import java.net.InetAddress;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

//**********************************************************************************************************************
public class GPRSSettings {

    private String      apn;
    private String      mcc;
    private String      mnc;
    private String      password;
    private String      username;
    /**
     * The setter stores the caller's array and the getter hands back that same array, so later
     * changes to it are seen here and alter equals and hashCode.
     */
    private InetAddress nameservers[];

    public boolean equals(final Object o) {
        // Checking instanceof first also makes equals return false for null.
        if (!(o instanceof GPRSSettings)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final GPRSSettings rhs = (GPRSSettings) o;
        final EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(this.apn, rhs.apn);
        eqBuilder.append(this.mcc, rhs.mcc);
        eqBuilder.append(this.mnc, rhs.mnc);
        eqBuilder.append(this.username, rhs.username);
        eqBuilder.append(this.password, rhs.password);
        // EqualsBuilder compares arrays element by element, so distinct arrays holding equal
        // addresses are equal.
        eqBuilder.append(this.nameservers, rhs.nameservers);
        return eqBuilder.isEquals();
    }

    public String getAPN() {
        return this.apn;
    }

    public String getMCC() {
        return this.mcc;
    }

    public String getMNC() {
        return this.mnc;
    }

    public InetAddress[] getNameservers() {
        return this.nameservers;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps equal settings on equal
        // hash codes.
        final HashCodeBuilder hc = new HashCodeBuilder();
        hc.append(this.apn);
        hc.append(this.mcc);
        hc.append(this.mnc);
        hc.append(this.username);
        hc.append(this.password);
        hc.append(this.nameservers);
        return hc.toHashCode();
    }

    public void setAPN(final String apn) {
        this.apn = apn;
    }

    public void setMCC(final String mcc) {
        this.mcc = mcc;
    }

    public void setMNC(final String mnc) {
        this.mnc = mnc;
    }

    public void setNameservers(final InetAddress[] nameservers) {
        this.nameservers = nameservers;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String toString() {
        // All six fields appear in the result, the password included.
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("mcc", this.mcc);
        toStringBuilder.append("mnc", this.mnc);
        toStringBuilder.append("apn", this.apn);
        toStringBuilder.append("username", this.username);
        toStringBuilder.append("password", this.password);
        toStringBuilder.append("nameservers", this.nameservers);
        return toStringBuilder.toString();
    }

}
