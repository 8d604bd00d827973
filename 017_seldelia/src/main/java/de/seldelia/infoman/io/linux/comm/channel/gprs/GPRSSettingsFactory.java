package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPRSSettingsFactory {

	private static final Log	log				= LogFactory.getLog(GPRSSettingsFactory.class);

	// configuration prefix and keys
	private static final String	CONFIG_PREFIX	= "network.gsm.gprs.";
	private static final String	APN_SUFFIX		= ".apn";
	private static final String	ALIAS_SUFFIX	= ".alias";
	private static final String	USER_SUFFIX		= ".user";
	private static final String	PASSWORD_SUFFIX	= ".pass";

	private static final String	DEFAULT_SETTINGS_NAME	= "default-gprs-settings.properties";

	private Properties			configuration;

	/* ********************************************************************
	 * constructors
	 **********************************************************************/

	/**
	 * configuration constructor
	 */
	public GPRSSettingsFactory(Properties configuration) {
		this.configuration = configuration;
	}

	public static Properties getDefaultSettings() {
		final InputStream in = GPRSSettingsFactory.class.getResourceAsStream(DEFAULT_SETTINGS_NAME);

		Properties defaultSettings = new Properties();
		try {
			defaultSettings.load(in);
		} catch (IOException ex) {
			log.error("getDefaultSettings() runs into", ex);
			throw new IllegalStateException(ex.getMessage());
		} finally {
			IOUtils.closeQuietly(in);
		}

		return defaultSettings;
	}

	/* ************************************************************************
	 * methods
	 **************************************************************************/
	/**
	 * get GPRS setting for a given IMSI
	 * 
	 * @param imsi
	 *            SIM IMSI
	 * @return GPRS Settings
	 */
	public GPRSSettings getGPRSSettings(final String imsi) throws NoGPRSSettingsFoundException {
		String mcc = imsi.substring(0, 3);
		String mnc = imsi.substring(3, 5);

		if (!isExist(mcc, mnc)) {
			mnc = imsi.substring(3, 6);

			if (!isExist(mcc, mnc)) throw new NoGPRSSettingsFoundException(imsi);
		}

		return getGPRSSettings(mcc, mnc);
	}

	/**
	 * get GPRS settings for a given mcc & mnc
	 * 
	 * @param mcc
	 * @param mnc
	 * @return
	 * @throws NoGPRSSettingsFoundException
	 *             if no settings present
	 */
	public GPRSSettings getGPRSSettings(String mcc, String mnc) throws NoGPRSSettingsFoundException {
		if (!isExist(mcc, mnc)) throw new NoGPRSSettingsFoundException(mcc, mnc);

		final GPRSSettings settings = new GPRSSettings();

		settings.setMCC(mcc);
		settings.setMNC(mnc);

		String keyPrefix = getKeyPrefix(mcc, mnc);

		// apn handling, per default it is a single no mcc & mnc combination
		String apn = configuration.getProperty(new StringBuffer().append(keyPrefix).append(APN_SUFFIX).toString());

		// apn alias on second path
		if (apn == null || apn.trim().equals("")) {
			String aliasKey = new StringBuffer().append(getKeyPrefix(mcc, mnc)).append(ALIAS_SUFFIX).toString();
			String alias = configuration.getProperty(aliasKey);

			// normal error handling
			if (alias == null || alias.trim().equals("")) throw new NoGPRSSettingsFoundException(mcc, mnc);

			final StringTokenizer tokenizer = new StringTokenizer(alias);
			mcc = tokenizer.nextToken();
			mnc = tokenizer.nextToken();
			keyPrefix = getKeyPrefix(mcc, mnc);
		}

		settings.setAPN(configuration.getProperty(new StringBuffer().append(keyPrefix).append(APN_SUFFIX).toString()).trim());

		// user
		String user = configuration.getProperty(new StringBuffer().append(keyPrefix).append(USER_SUFFIX).toString());
		if (user != null) settings.setUsername(user.trim());

		// password
		String password = configuration.getProperty(new StringBuffer().append(keyPrefix).append(PASSWORD_SUFFIX).toString());
		if (password != null) settings.setPassword(password.trim());

		// dns
		String nameserverEntries[] = ConfigParserUtil.getStringArray(configuration, new StringBuffer().append(keyPrefix).append(".dns").toString());
		if (nameserverEntries.length > 0) {
			InetAddress nameservers[] = DNSResolverUtil.convert(nameserverEntries);
			settings.setNameservers(nameservers);
		}

		return settings;
	}

	/**
	 * check if gprs setting exist for a given mcc and mcn
	 * 
	 * @param mcc
	 *            mobile country code
	 * @param mnc
	 *            mobile network code
	 * @return true if settings exist otherwise false
	 */
	public boolean isExist(String mcc, String mnc) {
		String key = new StringBuffer().append(getKeyPrefix(mcc, mnc)).append(APN_SUFFIX).toString();
		String apn = configuration.getProperty(key);

		if (apn != null && !apn.trim().equals("")) return true;

		// check for alias
		key = new StringBuffer().append(getKeyPrefix(mcc, mnc)).append(ALIAS_SUFFIX).toString();
		String alias = configuration.getProperty(key);
		if (alias != null && !alias.trim().equals("")) {
			final StringTokenizer tokenizer = new StringTokenizer(alias);
			mcc = tokenizer.nextToken();
			mnc = tokenizer.nextToken();

			// recheck for apn
			key = new StringBuffer().append(getKeyPrefix(mcc, mnc)).append(APN_SUFFIX).toString();
			apn = configuration.getProperty(key);
			if (apn != null && !apn.trim().equals("")) return true;

			return false;
		} else {
			return false;
		}
	}

	/**
	 * build key prefix
	 * 
	 * @param mcc
	 * @param mnc
	 * @return
	 */
	protected String getKeyPrefix(String mcc, String mnc) {
		return new StringBuffer().append(CONFIG_PREFIX).append(mcc).append(".").append(mnc).toString();
	}
}
