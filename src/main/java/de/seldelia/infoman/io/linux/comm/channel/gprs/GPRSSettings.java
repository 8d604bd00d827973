package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.net.InetAddress;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * storage class for gsm parameter like apn, username and so on
 * 
 * 
 */
public class GPRSSettings {
	private String			apn;
	private String			mcc;
	private String			mnc;
	private String			password;
	private String			username;
	private InetAddress[]	nameservers;

	public boolean equals(Object obj) {
		if (!(obj instanceof GPRSSettings)) return false;
		if (this == obj) return true;

		final GPRSSettings that = (GPRSSettings) obj;

		final EqualsBuilder eqBuilder = new EqualsBuilder();

		eqBuilder.append(this.apn, that.apn);
		eqBuilder.append(this.mcc, that.mcc);
		eqBuilder.append(this.mnc, that.mnc);
		eqBuilder.append(this.username, that.username);
		eqBuilder.append(this.password, that.password);
		eqBuilder.append(this.nameservers, that.nameservers);

		return eqBuilder.isEquals();
	}

	/**
	 * get APN
	 * 
	 * @return APN
	 */
	public String getAPN() {
		return apn;
	}

	/**
	 * get MCC
	 * 
	 * @return
	 */
	public String getMCC() {
		return mcc;
	}

	/**
	 * get MNC
	 * 
	 * @return
	 */
	public String getMNC() {
		return mnc;
	}

	/**
	 * get nameservers
	 * 
	 * @return
	 */
	public InetAddress[] getNameservers() {
		return nameservers;
	}

	/**
	 * get password
	 * 
	 * @return
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * get username
	 * 
	 * @return
	 */
	public String getUsername() {
		return username;
	}

	public int hashCode() {
		final HashCodeBuilder hc = new HashCodeBuilder();

		hc.append(apn);
		hc.append(mcc);
		hc.append(mnc);
		hc.append(username);
		hc.append(password);
		hc.append(nameservers);

		return hc.toHashCode();
	}

	/**
	 * sets the APN
	 * 
	 * @param apn
	 *            APN
	 */
	public void setAPN(String apn) {
		this.apn = apn;
	}

	/**
	 * set mcc
	 * 
	 * @param mcc
	 */
	public void setMCC(String mcc) {
		this.mcc = mcc;
	}

	/**
	 * set mnc
	 * 
	 * @param mnc
	 */
	public void setMNC(String mnc) {
		this.mnc = mnc;
	}

	/**
	 * set nameservers
	 * 
	 * @param nameservers
	 */
	public void setNameservers(InetAddress[] nameservers) {
		this.nameservers = nameservers;
	}

	/**
	 * set password
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * set username
	 * 
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String toString() {
		final ToStringBuilder toStringBuilder = new ToStringBuilder(this);

		toStringBuilder.append("mcc", mcc);
		toStringBuilder.append("mnc", mnc);
		toStringBuilder.append("apn", apn);
		toStringBuilder.append("username", username);
		toStringBuilder.append("password", password);
		toStringBuilder.append("nameservers", nameservers);

		return toStringBuilder.toString();
	}
}
