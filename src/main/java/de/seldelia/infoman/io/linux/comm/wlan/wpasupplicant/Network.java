/*
 * Holds the settings of one wireless network entry: SSID, scan flag, key management,
 * authentication, ciphers, protocol, EAP identity and the secrets (PSK, password, up to four WEP
 * keys with a default index). The setters for the PSK, the password and the WEP keys validate each
 * key through checkWlanEncryptionKey before storing it. equals and hashCode cover the same
 * thirteen fields, so the class works as a value object in hash collections. toString masks every
 * secret.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant;

import de.seldelia.util.io.ByteUtils;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Network {

	private  static final int DEFAULT_WEP_KEY_INDEX = 0;
	/**
	 * Bounds both the fixed WEP key array and the valid default index range, 0 to 3.
	 */
	private static final int MAX_WEP_KEYS = 4;


	private String ssid;
	private int scanSSID;
	private String keyMgmt;
	private String authAlg;
	private String pairwise;
	private String group;

	/**
	 * The array is final and always holds four slots, and unset slots are null. getWepKeys hands
	 * out a clone, so callers cannot change these slots directly.
	 */
	private final String[] wepKeys = new String[MAX_WEP_KEYS];
	private int defaultWEPkeyIndex = DEFAULT_WEP_KEY_INDEX;

	private String psk;
	private String password;

	private String proto;
	private String eap;
	private String identity;

	public boolean equals(final Object obj)
	{
		// The instanceof test also returns false for null before any field is read.
		if(!(obj instanceof Network))
		{
			return false;
		}
		if(this == obj)
		{
			return true;
		}
		final Network that = (Network) obj;
		final EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.authAlg, that.authAlg);
		eqBuilder.append(this.defaultWEPkeyIndex, that.defaultWEPkeyIndex);
		eqBuilder.append(this.group, that.group);
		eqBuilder.append(this.keyMgmt, that.keyMgmt);
		eqBuilder.append(this.proto, that.proto);
		eqBuilder.append(this.psk, that.psk);
		eqBuilder.append(this.scanSSID, that.scanSSID);
		eqBuilder.append(this.ssid, that.ssid);
		// EqualsBuilder compares the two arrays element by element, so two networks with equal
		// keys in the same slots are equal.
		eqBuilder.append(this.wepKeys, that.wepKeys);
		eqBuilder.append(this.pairwise, that.pairwise);
		eqBuilder.append(this.eap, that.eap);
		eqBuilder.append(this.identity, that.identity);
		eqBuilder.append(this.password, that.password);
		return eqBuilder.isEquals();
	}

	public String getAuthAlg() {
		return this.authAlg;
	}

	public int getDefaultWEPkeyIndex() {
		return this.defaultWEPkeyIndex;
	}

	public String getEap() {
		return this.eap;
	}

	public String getGroup() {
		return this.group;
	}

	public String getIdentity()
	{
		return identity;
	}

	public String getKeyMgmt() {
		return this.keyMgmt;
	}

	public String getPairwise() {
		return this.pairwise;
	}

	public String getPassword() {
		return this.password;
	}

	public String getProto() {
		return this.proto;
	}

	public String getPsk() {
		return this.psk;
	}

	public int getScanSSID() {
		return this.scanSSID;
	}

	public String getSsid() {
		return this.ssid;
	}

	public String[] getWepKeys() {
		return (String[]) this.wepKeys.clone();
	}

	public int hashCode() {
		// Must append exactly the fields compared in equals, or equal networks could hash
		// differently.
		final HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.authAlg);
		hc.append(this.defaultWEPkeyIndex);
		hc.append(this.group);
		hc.append(this.keyMgmt);
		hc.append(this.proto);
		hc.append(this.psk);
		hc.append(this.scanSSID);
		hc.append(this.ssid);
		hc.append(this.wepKeys);
		hc.append(this.pairwise);
		hc.append(this.eap);
		hc.append(this.identity);
		hc.append(this.password);
		return hc.toHashCode();
	}

	public void setAuthAlg(final String authAlg) {
		this.authAlg = authAlg;
	}

	public void setDefaultWEPkeyIndex(final int defaultWEPkeyIndex)
	{
		// Rejects values outside 0 to 3. For example, 4 equals MAX_WEP_KEYS and throws, leaving
		// the old index in place.
		if ((defaultWEPkeyIndex < 0) || (defaultWEPkeyIndex >= MAX_WEP_KEYS))
		{
			throw new IllegalArgumentException("defaultWEPkeyIndex muss be within a range of [0..3]");
		}
		this.defaultWEPkeyIndex = defaultWEPkeyIndex;
	}

	public void setEap(final String eap) {
		this.eap = eap;
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	public void setIdentity(final String identity)
	{
		this.identity = identity;
	}

	public void setKeyMgmt(final String keyMgmt) {
		this.keyMgmt = keyMgmt;
	}

	public void setPairwise(final String pairwise) {
		this.pairwise = pairwise;
	}

	public void setPassword(final String password)
	{
		// Validation runs before assignment, so an invalid value leaves the old password
		// unchanged. Because null and blank are rejected, this setter cannot clear the password.
		checkWlanEncryptionKey(password);
		this.password = password;
	}

	public void setProto(final String proto) {
		this.proto = proto;
	}

	public void setPsk(final String psk)
	{
		// Same rule as setPassword: an invalid, null or blank PSK throws and the previous PSK
		// stays.
		checkWlanEncryptionKey(psk);
		this.psk = psk;
	}

	public void setScanSSID(final int scanSSID) {
		this.scanSSID = scanSSID;
	}

	public void setSsid(final String ssid) {
		this.ssid = ssid;
	}

	public void setWepKeys(final String[] wepKeys)
	{
		// The length check runs before anything is modified, so an array of five keys throws with
		// the old keys intact.
		if ((wepKeys != null) && (wepKeys.length > MAX_WEP_KEYS))
		{
			throw new IllegalArgumentException("wepKeys must have a maximum length of 4");
		}

		// Null clears all four slots and also resets the default index to 0.
		if (wepKeys == null)
		{
			Arrays.fill(this.wepKeys, null);
			this.defaultWEPkeyIndex = DEFAULT_WEP_KEY_INDEX;
			return;
		}
		Arrays.fill(this.wepKeys, null);
		// Null entries are skipped, so a caller may leave individual slots empty.
		for (int x = 0; x < wepKeys.length; x++)
		{
			if (wepKeys[x] == null)
			{
				continue;
			}
			checkWlanEncryptionKey(wepKeys[x]);
		}
		// A shorter array fills only the leading slots. For example, two keys land in slots 0 and
		// 1, and slots 2 and 3 stay null from the fill above. The default index is not touched
		// here.
		System.arraycopy(wepKeys, 0, this.wepKeys, 0, wepKeys.length);
	}

	public String toString() {
		final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("authAlg:", this.authAlg);
		toStringBuilder.append("defaultWebKeyIndex:", this.defaultWEPkeyIndex);
		toStringBuilder.append("group:", this.group);
		toStringBuilder.append("keyMgmt:", this.keyMgmt);
		toStringBuilder.append("proto:", this.proto);
		toStringBuilder.append("psk:", mask(this.psk));
		toStringBuilder.append("scanSSID:", this.scanSSID);
		toStringBuilder.append("ssid:", this.ssid);
		// maskAll maps each of the four slots through mask, so null slots stay visible as null.
		toStringBuilder.append("webkKeys:", maskAll(this.wepKeys));
		toStringBuilder.append("pairwise:", this.pairwise);
		toStringBuilder.append("eap:", this.eap);
		toStringBuilder.append("identity:", this.identity);
		toStringBuilder.append("password:", mask(this.password));
		return toStringBuilder.toString();
	}

	private static String mask(final String value) {
		// The mask is fixed and does not reflect key length. Null stays null, so the output still
		// shows whether a secret is set.
		return (value == null) ? null : "****";
	}

	private static String[] maskAll(final String[] values) {
		final String[] masked = new String[values.length];

		for (int x = 0; x < values.length; ++x)
			masked[x] = mask(values[x]);

		return masked;
	}

	/**
	 * @param key a quoted key of ASCII characters (0x20-0x7f) or a key of hex digits
	 * @throws IllegalArgumentException in case of any other value
	 */
	protected void checkWlanEncryptionKey(String key) throws IllegalArgumentException
	{
		// The checks apply to a trimmed copy. The setters store the argument as passed, including
		// surrounding whitespace.
		key = StringUtils.trimToNull(key);
		if (key == null)
		{
			throw new IllegalArgumentException("key cannot be null or empty");
		}
		if (key.startsWith("\"") && key.endsWith("\""))
		{
			// The loop also checks the enclosing quote characters, which lie inside the accepted
			// range 0x20 to 0x7f.
			for (int index = 0; index < key.length(); index++)
			{
				char c = key.charAt(index);
				if ((c < 0x20) || (c > 0x7f))
				{
					throw new IllegalArgumentException("only printable ASCII keys are allowed. key: '" + key + "'");
				}
			}
		}
		else if (!ByteUtils.isHexDigit(key))
		{
			// A key that is not enclosed in quotes on both ends, such as one with only an opening
			// quote, ends up here and must pass ByteUtils.isHexDigit.
			throw new IllegalArgumentException("only hex digits are allowed. key: '" + key + "'");
		}
	}
}
