/*
 * Holds the settings of one wpa_supplicant network entry as mutable fields, most of them strings
 * or nullable integers that are stored as given. The setters for the psk, the password and the WEP
 * keys first pass each value through checkWlanEncryptionKey, so a bad secret raises
 * IllegalArgumentException. The WEP key setter also bounds the array, and setDefaultWEPkeyIndex
 * bounds the slot index. equals and hashCode compare every instance field by value, with the key
 * slots compared element by element. toString prints the same fields but replaces the secrets with
 * a mask.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant;

import de.seldelia.util.io.ByteUtils;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Network {
	/**
	 * Fixed number of WEP key slots; it sizes wepKeys and sets the bounds used by both setWepKeys
	 * and setDefaultWEPkeyIndex.
	 */
	private static final int MAX_WEP_KEYS = 4;
	private static final int DEFAULT_WEP_KEY_INDEX = 0;
	private String authAlg; // OPEN | SHARED | LEAP
	/**
	 * Changed only by its setter, which rejects values outside the slot range, and reset to the
	 * default when setWepKeys receives null.
	 */
	private int defaultWEPkeyIndex = DEFAULT_WEP_KEY_INDEX; // 0-3
	private String group; // WEP40 | WEP104 | TKIP |(optional)
	private String keyMgmt; // WPA-PSK | WPA-EAP | IEEE8021X | NONE |(optional)
	private String proto; // WPA | RSN |(optional)
	private String psk;
	private int scanSSID;
	private String ssid;
	/**
	 * The array itself is never replaced, only cleared and copied into, so it always has four
	 * slots and unused slots hold null.
	 */
	private final String[] wepKeys = new String[MAX_WEP_KEYS];
	private String pairwise;// CCMP | TKIP |(optional)
	private String eap;// EAP method to use(optional)
	private String identity; // EAP identity |(optional)
	private String password;
	private Integer mode; // wpa_supplicant operation mode (optional)
	private Integer frequency;// 2412|2422|2432|2442| 2452|2462 | 2472 ...

	/**
	 * The instanceof test rejects null and other types before the identity shortcut runs; the
	 * remaining fields are compared by value, and EqualsBuilder compares the key array slot by
	 * slot.
	 */
	public boolean equals(final Object obj) {
		if (obj instanceof Network == false)
			return false;

		if (this == obj)
			return true;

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
		eqBuilder.append(this.wepKeys, that.wepKeys);
		eqBuilder.append(this.pairwise, that.pairwise);
		eqBuilder.append(this.eap, that.eap);
		eqBuilder.append(this.identity, that.identity);
		eqBuilder.append(this.password, that.password);
		eqBuilder.append(this.mode, that.mode);
		eqBuilder.append(this.frequency, that.frequency);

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

	public Integer getFrequency() {
		return this.frequency;
	}

	public String getGroup() {
		return this.group;
	}

	public String getIdentity() {
		return this.identity;
	}

	public String getKeyMgmt() {
		return this.keyMgmt;
	}

	public Integer getMode() {
		return this.mode;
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

	/**
	 * Returns a copy of the four slots, so a caller writing into the result does not change this
	 * network's keys.
	 */
	public String[] getWepKeys() {
		return ((String[]) this.wepKeys.clone());
	}

	/**
	 * Uses the same fields as equals, so equal networks hash alike; HashCodeBuilder hashes the key
	 * array by its elements, not by its identity.
	 */
	public int hashCode() {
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
		hc.append(this.mode);
		hc.append(this.frequency);

		return hc.toHashCode(); // never cache. data-element can change
	}

	public void setAuthAlg(final String authAlg) {
		this.authAlg = authAlg;
	}

	/**
	 * Example: 3 is stored, while 4 or -1 throw and leave the previous index unchanged.
	 */
	public void setDefaultWEPkeyIndex(final int defaultWEPkeyIndex) {
		if ((defaultWEPkeyIndex < 0) || (defaultWEPkeyIndex >= MAX_WEP_KEYS))
			throw new IllegalArgumentException("defaultWEPkeyIndex muss be within a range of [0..3]");

		this.defaultWEPkeyIndex = defaultWEPkeyIndex;
	}

	public void setEap(final String eap) {
		this.eap = eap;
	}

	public void setFrequency(final Integer frequency) {
		this.frequency = frequency;
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	public void setIdentity(final String identity) {
		this.identity = identity;
	}

	public void setKeyMgmt(final String keyMgmt) {
		this.keyMgmt = keyMgmt;
	}

	public void setMode(final Integer mode) {
		this.mode = mode;
	}

	public void setPairwise(final String pairwise) {
		this.pairwise = pairwise;
	}

	public void setPassword(final String password) {
		checkWlanEncryptionKey(password); // throws IllegalArgumentException
		this.password = password;
	}

	public void setProto(final String proto) {
		this.proto = proto;
	}

	/**
	 * A null or blank psk is rejected, so a caller whose value may be missing must test it first,
	 * as the parser does.
	 */
	public void setPsk(final String psk) {
		checkWlanEncryptionKey(psk);
		this.psk = psk;
	}

	public void setScanSSID(final int scanSSID) {
		this.scanSSID = scanSSID;
	}

	public void setSsid(final String ssid) {
		this.ssid = ssid;
	}

	/**
	 * Accepts zero to four keys. Null clears all slots and resets the default index. An array is
	 * copied into the front slots, so two keys fill slots 0 and 1 and leave 2 and 3 null. Null
	 * entries in the array skip validation and stay empty slots.
	 */
	public void setWepKeys(final String[] wepKeys) {
		if ((wepKeys != null) && (wepKeys.length > MAX_WEP_KEYS))
			throw new IllegalArgumentException("wepKeys must have a maximum length of " + MAX_WEP_KEYS);

		if (wepKeys == null) {
			Arrays.fill(this.wepKeys, null);
			this.defaultWEPkeyIndex = DEFAULT_WEP_KEY_INDEX;

			return;
		}

		// The old keys are cleared before the new ones are validated, so a rejected key leaves all
		// four slots null while the default index keeps its value.
		Arrays.fill(this.wepKeys, null);

		for (int x = 0; x < wepKeys.length; ++x) {
			if (wepKeys[x] != null)
				checkWlanEncryptionKey(wepKeys[x]); // throws IllegalArgumentException
		}

		System.arraycopy(wepKeys, 0, this.wepKeys, 0, wepKeys.length);
	}

	/**
	 * The psk, the password and the keys go through mask, so the output shows whether a secret is
	 * set but not its value.
	 */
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
		toStringBuilder.append("webkKeys:", maskAll(this.wepKeys));
		toStringBuilder.append("pairwise:", this.pairwise);
		toStringBuilder.append("eap:", this.eap);
		toStringBuilder.append("identity:", this.identity);
		toStringBuilder.append("password:", mask(this.password));
		toStringBuilder.append("mode:", this.mode);
		toStringBuilder.append("frequency:", this.frequency);

		return toStringBuilder.toString();
	}

	private static String mask(final String value) {
		return (value == null) ? null : "****";
	}

	/**
	 * Keeps the array length and slot positions, so the output still shows which of the four slots
	 * hold a key.
	 */
	private static String[] maskAll(final String[] values) {
		final String[] masked = new String[values.length];

		for (int x = 0; x < values.length; ++x)
			masked[x] = mask(values[x]);

		return masked;
	}

	/**
	 * Checks the given key if it is a valid WPA/WEP Key or pass-phrase. ASCII
	 * printable inside double-quoted string or no double-quotes where all
	 * characters must be hex digits 0..9a..f. Invalid data is reported by an
	 * IllegalArgumentException instead of a boolean return value.
	 * 
	 * @param key
	 *            the String containing the key or pass-phrase to be validated
	 * @throws IllegalArgumentException
	 *             if the key does not meet the requirements specified
	 */
	protected void checkWlanEncryptionKey(String key) throws IllegalArgumentException {
		// The trim applies only to this check; the setters store the untrimmed argument.
		key = StringUtils.trimToNull(key);

		if (key == null)
			throw new IllegalArgumentException("key cannot be null or empty");

		// A value wrapped in double quotes is checked as text: every character, the quotes
		// included, must lie in 32..127. Any other value goes to ByteUtils.isHexDigit and is
		// rejected when that returns false.
		if (key.startsWith("\"") && key.endsWith("\"")) {
			for (int index = 0; index < key.length(); ++index) {
				char c = key.charAt(index);

				if ((c < 32) || (c > 127)) {
					throw new IllegalArgumentException("only printable ASCII keys are allowed. key: '" + key + "'"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				}
			}
		} else {
			if (!ByteUtils.isHexDigit(key)) { // key must be a single hex encoded number
				throw new IllegalArgumentException("only hex digits are allowed. key: '" + key + "'"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			}
		}
	}
}
