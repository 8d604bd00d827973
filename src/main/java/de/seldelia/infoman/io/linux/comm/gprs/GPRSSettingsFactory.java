package de.seldelia.infoman.io.linux.comm.gprs;

import de.seldelia.infoman.io.linux.comm.DNSResolverUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class offers methods to get
 * access to gprs settings.
 * <p>
 * GPRS settings are defined using properties. The default settings
 * are stored within the default-gprs-settings.properties file.
 *
 */
public class GPRSSettingsFactory {

	private static final Log log = LogFactory.getLog(GPRSSettingsFactory.class);

	/**
	 * The root prefix of the configuration keys.
	 */
	private static final String CONFIG_PREFIX = "network.gsm.gprs.";

	/**
	 * The suffix of the configuration key of the Access Point Name
	 */
	private static final String APN_SUFFIX = ".apn";

	/**
	 * The suffix of the aliase configuration key
	 */
	private static final String ALIAS_SUFFIX = ".alias";

	/**
	 * The suffix of the configuration key of the User Name
	 */
	private static final String USER_SUFFIX = ".user";

	/**
	 * The suffix of the configuration key of the User Password
	 */
	private static final String PASSWORD_SUFFIX = ".pass";

	/**
	 * Filename of the default gprs settings.
	 */
	private static final String DEFAULT_SETTINGS_NAME = "default-gprs-settings.properties";


	/**
	 * All GPRS settings are stored within a properties.
	 */
	private Properties configuration;

	/**
	 * Returns the default GPRS settings, loaded from the
	 * default-gprs-settings.properties resource.
	 *
	 * @return The default gprs settings Properties.
	 */
	public static Properties getDefaultSettings() {
		InputStream in = GPRSSettingsFactory.class.getResourceAsStream(DEFAULT_SETTINGS_NAME);
		Properties defaultSettings = new Properties();
		try {
			defaultSettings.load(in);
		} catch (IOException ex) {
			log.error("getDefaultSettings() runs into",ex);
			throw new IllegalStateException(ex.getMessage());
		}
		return defaultSettings;
	}
	/**
	 * Constructor.
	 *
	 * @param configuration All configuration parameters
	 */
	public GPRSSettingsFactory(Properties configuration) {
		this.configuration = configuration;
	}

	/**
	 * Returns a GPRSSettings object computed from the
	 * international mobile subscriber identification (imsi).
	 * <p>
	 * if no setting fits or no setting is configured
	 * a {@link NoGPRSSettingsFoundException} will be thrown.
	 *
	 * @param imsi The international mobile subscriber identification.
	 * @return The according GPRSSettings object
	 * @throws NoGPRSSettingsFoundException OBvius, iff no setting fits.
	 */
	public GPRSSettings getGPRSSettings(String imsi) throws NoGPRSSettingsFoundException {
		String mcc = imsi.substring(0, 3);
		String mnc = imsi.substring(3, 5);
		if (!isExist(mcc, mnc)) {
			mnc = imsi.substring(3, 6);
			if (!isExist(mcc, mnc)) {
				throw new NoGPRSSettingsFoundException(imsi);
			}
		}
		return getGPRSSettings(mcc, mnc);
	}

	/**
	 * Returns a GPRSSettings object defined by the given current
	 * mobile country code (MCC) and mobile network code (MNC).
	 * <p>
	 * if no setting fits or no setting is configured
	 * a {@link NoGPRSSettingsFoundException} will be thrown.
	 *
	 * @param mcc The current mobile country code (MCC) given by the gsm service provider.
	 * @param mnc The current mobile network code (MNC) given by the gsm service provider.
	 * @return The according GPRSSettings object
	 * @throws NoGPRSSettingsFoundException OBvius, iff no setting fits.
	 */
	public GPRSSettings getGPRSSettings(String mcc, String mnc) throws NoGPRSSettingsFoundException {
		if (!isExist(mcc, mnc)) {
			throw new NoGPRSSettingsFoundException(mcc, mnc);
		}
		GPRSSettings settings = new GPRSSettings();
		settings.setMCC(mcc);
		settings.setMNC(mnc);
		String keyPrefix = getKeyPrefix(mcc, mnc);
		String apn = this.configuration.getProperty(keyPrefix + APN_SUFFIX);
		if (apn == null || apn.trim().equals("")) {
			String aliasKey = getKeyPrefix(mcc, mnc) + ALIAS_SUFFIX;
			String alias = this.configuration.getProperty(aliasKey);
			if (alias == null || alias.trim().equals("")) {
				throw new NoGPRSSettingsFoundException(mcc, mnc);
			}
			StringTokenizer tokenizer = new StringTokenizer(alias);
			mcc = tokenizer.nextToken();
			mnc = tokenizer.nextToken();
			keyPrefix = getKeyPrefix(mcc, mnc);
		}
		settings.setAPN(this.configuration.getProperty(keyPrefix + APN_SUFFIX).trim());

		String user = this.configuration.getProperty(keyPrefix + USER_SUFFIX);
		if (user != null) {
			settings.setUsername(user.trim());
		}
		String password = this.configuration.getProperty(keyPrefix + PASSWORD_SUFFIX);
		if (password != null) {
			settings.setPassword(password.trim());
		}
		String[] nameserverEntries = ConfigParserUtil.getStringArray(this.configuration, keyPrefix + ".dns");
		if (nameserverEntries.length > 0) {
			InetAddress[] nameservers = DNSResolverUtil.convert(nameserverEntries);
			settings.setNameservers(nameservers);
		}
		return settings;
	}

	/**
	 * Checks if a configuration for the given
	 * country and network code combination exists.
	 *
	 * @param mcc The current mobile country code (MCC) given by the gsm service provider.
	 * @param mnc The current mobile network code (MNC) given by the gsm service provider.
	 */
	public boolean isExist(String mcc, String mnc) {
		String key = getKeyPrefix(mcc, mnc) + APN_SUFFIX;
		String apn = this.configuration.getProperty(key);
		if (apn == null || apn.trim().equals("")) {
			key = getKeyPrefix(mcc, mnc) + ALIAS_SUFFIX;
			String alias = this.configuration.getProperty(key);
			if (alias == null || alias.trim().equals("")) {
				return false;
			}
			StringTokenizer tokenizer = new StringTokenizer(alias);
			mcc = tokenizer.nextToken();
			mnc = tokenizer.nextToken();
			key = getKeyPrefix(mcc, mnc) + APN_SUFFIX;
			apn = this.configuration.getProperty(key);
			return !(apn == null || apn.trim().equals(""));
		}
		return true;
	}

	/**
	 * Returns the key prefix for a combination of mcc and mnc.
	 *
	 * @param mcc The current mobile country code (MCC) given by the gsm service provider.
	 * @param mnc The current mobile network code (MNC) given by the gsm service provider.
	 * @return The key prefix as String
	 */
	protected String getKeyPrefix(String mcc, String mnc) {
		return CONFIG_PREFIX + mcc + "." + mnc;
	}
}
