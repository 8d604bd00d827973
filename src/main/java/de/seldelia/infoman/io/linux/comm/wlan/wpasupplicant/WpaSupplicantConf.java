/*
 * Holds global WLAN supplicant settings (control interface path, EAPOL version, AP scan mode, fast
 * reauthentication) plus an ordered list of Network entries, and builds them from flat Properties.
 * parse reads the global keys with fallbacks to the class defaults, then turns each property group
 * that ConfigParserUtil returns for the "network.wifi" prefix into one Network, in array order.
 * equals and hashCode use the same five fields, so they stay consistent with each other.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant;

import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class WpaSupplicantConf {



	/**
	 * These defaults serve both as field initialisers and as fallbacks in parse, so a new instance
	 * and one parsed from Properties lacking these keys get the same global values.
	 */
	private static final int DEFAULT_AP_SCAN = 2;
	private static final int DEFAULT_EAPOL_VERSION = 1;
	private static final boolean DEFAULT_FAST_REAUTH = true;
	private static final String DEFAULT_CONTROL_INTERFACE = "/var/run/wpa_supplicant";



	public void addNetwork(final Network network)
	{
		this.networks.add(network);
	}

	public boolean equals(final Object obj)
	{

		// A null argument fails the instanceof test and yields false; the identity shortcut only
		// runs for WpaSupplicantConf instances.
		if(!(obj instanceof WpaSupplicantConf))
		{
			return false;
		}
		if(this == obj)
		{
			return true;
		}
		final WpaSupplicantConf that = (WpaSupplicantConf) obj;
		final EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.apScan, that.apScan);
		eqBuilder.append(this.controlInterface, that.controlInterface);
		eqBuilder.append(this.eapolVersion, that.eapolVersion);
		eqBuilder.append(this.fastReauth, that.fastReauth);
		// Lists are equal only if they hold equal Network objects in the same order, so two
		// configurations with the same networks in a different order are not equal.
		eqBuilder.append(this.networks, that.networks);
		return eqBuilder.isEquals();
	}

	public int getApScan() {
		return this.apScan;
	}

	public String getControlInterface() {
		return this.controlInterface;
	}

	public int getEapolVersion() {
		return this.eapolVersion;
	}

	/**
	 * Returns the live list, not a copy, so callers' changes affect this object; the list's
	 * predicate still rejects anything that is not a Network.
	 */
	public List getNetworks() {
		return this.networks;
	}

	public int hashCode() {
		final HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.apScan);
		hc.append(this.controlInterface);
		hc.append(this.eapolVersion);
		hc.append(this.fastReauth);
		hc.append(this.networks);
		return hc.toHashCode();
	}

	public boolean isFastReauth() {
		return this.fastReauth;
	}

	public static WpaSupplicantConf parse(final Properties properties) throws IOException
	{
		final WpaSupplicantConf wpaConf = new WpaSupplicantConf();
		wpaConf.setControlInterface(properties.getProperty("network.wifi.wpasupplicant.config.controlInterface", DEFAULT_CONTROL_INTERFACE).trim());
		wpaConf.setEapolVersion(ConfigParserUtil.getInteger(properties, "network.wifi.wpasupplicant.config.eapolVersion", DEFAULT_EAPOL_VERSION));
		wpaConf.setApScan(ConfigParserUtil.getInteger(properties, "network.wifi.wpasupplicant.config.apScan", DEFAULT_AP_SCAN));
		// The flag is read as an integer and only exactly 1 means true: a missing key falls back
		// to 1 and gives true, while 0 or 2 give false.
		final int fastReauth = ConfigParserUtil.getInteger(properties, "network.wifi.wpasupplicant.config.fastReauth", DEFAULT_FAST_REAUTH ? 1 : 0);
		wpaConf.setFastReauth((fastReauth == 1));

		final Properties[] networkConfiguration = ConfigParserUtil.getPropertiesArray(properties, "network.wifi");
		for(int i = 0; i < networkConfiguration.length; ++i)
		{
			final Network network = new Network();
			// A missing or blank ssid becomes an empty string, whereas the optional keys below
			// become null when missing or blank.
			network.setSsid(StringUtils.trimToEmpty(networkConfiguration[i].getProperty("ssid")));
			network.setScanSSID(ConfigParserUtil.getInteger(networkConfiguration[i], "scan_ssid", 0));
			network.setKeyMgmt(StringUtils.trimToNull(networkConfiguration[i].getProperty("key_mgmt")));
			network.setGroup(StringUtils.trimToNull(networkConfiguration[i].getProperty("group")));
			network.setAuthAlg(StringUtils.trimToNull(networkConfiguration[i].getProperty("auth_alg")));
			network.setPairwise(StringUtils.trimToNull(networkConfiguration[i].getProperty("pairwise")));
			network.setEap(StringUtils.trimToNull(networkConfiguration[i].getProperty("eap")));
			network.setIdentity(StringUtils.trimToNull(networkConfiguration[i].getProperty("identity")));

			// password and psk are only set when non-blank, so otherwise the Network keeps
			// whatever its own defaults are.
			String password = StringUtils.trimToNull(networkConfiguration[i].getProperty("password"));
			if (password != null)
			{
				network.setPassword(password);
			}

			String[] wepKeys = ConfigParserUtil.getStringArray(networkConfiguration[i], "wep_key");
			// The transmit key index is only read when at least one wep_key is present; it
			// defaults to 0.
			if (wepKeys.length != 0)
			{
				network.setWepKeys(wepKeys);
				network.setDefaultWEPkeyIndex(ConfigParserUtil.getInteger(networkConfiguration[i], "wep_tx_keyidx", 0));
			}

			String psk = StringUtils.trimToNull(networkConfiguration[i].getProperty("psk"));
			if (psk != null)
			{
				network.setPsk(psk);
			}
			network.setProto(StringUtils.trimToNull(networkConfiguration[i].getProperty("proto")));
			wpaConf.addNetwork(network);
		}
		return wpaConf;
	}

	/**
	 * Removes only the first element equal to the argument and returns false if none matches.
	 */
	public boolean removeNetwork(final Network network) {
		return this.networks.remove(network);
	}

	public void setApScan(final int apScan)
	{
		this.apScan = apScan;
	}

	public void setControlInterface(final String controlInterface) {
		this.controlInterface = controlInterface;
	}

	public void setEapolVersion(final int eapolVersion)
	{
		this.eapolVersion = eapolVersion;
	}

	public void setFastReauth(final boolean fastReauth) {
		this.fastReauth = fastReauth;
	}

	public void setNetworks(final List networks)
	{
		// Replaces the contents rather than the list object, so the Network-only predicate stays
		// in force for every element added.
		this.networks.clear();
		this.networks.addAll(networks);
	}

	public String toString() {
		final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("apScan:", this.apScan);
		toStringBuilder.append("contrlInterface:", this.controlInterface);
		toStringBuilder.append("eapolVersion:", this.eapolVersion);
		toStringBuilder.append("fastReauth:", this.fastReauth);
		toStringBuilder.append("networks:", this.networks);
		return toStringBuilder.toString();
	}

	/**
	 * Predicated list: each add is checked and any element that is not a Network is rejected,
	 * which keeps every entry a Network.
	 */
	private final List networks = ListUtils.predicatedList(new ArrayList(), PredicateUtils.instanceofPredicate(Network.class));

	private String controlInterface = DEFAULT_CONTROL_INTERFACE;
	private boolean fastReauth = DEFAULT_FAST_REAUTH;
	private int apScan = DEFAULT_AP_SCAN;
	private int eapolVersion = DEFAULT_EAPOL_VERSION;

}
