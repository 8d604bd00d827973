package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory to load GPRSSettings from Configuration
 */
public class GPRSSettingsFactory {

    private static final Log log = LogFactory
	    .getLog(GPRSSettingsFactory.class);

    // Configuration constants
    private static final String CONFIG_PREFIX = "network.gsm.gprs.";
    /**
     * Suffix to access apn
     */
    private static final String APN_SUFFIX = ".apn";
    /**
     * Suffix to access alias
     */
    private static final String ALIAS_SUFFIX = ".alias";
    /**
     * Suffix to access username
     */
    private static final String USER_SUFFIX = ".user";
    /**
     * Suffix to access password
     */
    private static final String PASSWORD_SUFFIX = ".pass";

    /**
     * Classpath resource with the default settings of the Configuration
     * section <code>network.gsm.gprs</code>
     */
    private static final String DEFAULT_SETTINGS_NAME = "default-gprs-settings.properties";

    /**
     * Settings read from source
     */
    private Properties configuration;

    public GPRSSettingsFactory(Properties configuration) {
	this.configuration = configuration;
    }

    /**
     * Read default settings from classpath resource
     * {@link #DEFAULT_SETTINGS_NAME}
     * 
     * @return never null
     */
    public static Properties getDefaultSettings() {
	InputStream in = GPRSSettingsFactory.class
		.getResourceAsStream(DEFAULT_SETTINGS_NAME);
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

    /**
     * Load GPRS settings for the MCC and the two or three digit MNC taken
     * from the IMSI
     * 
     * @param imsi
     *            International Mobile Subscriber Identity
     * @return never null
     * @throws NoGPRSSettingsFoundException
     * @see #getGPRSSettings(String, String)
     */
    public GPRSSettings getGPRSSettings(String imsi)
	    throws NoGPRSSettingsFoundException {
	String mcc = imsi.substring(0, 3);
	String mnc = null;
	mnc = imsi.substring(3, 5);
	if (isExist(mcc, mnc) == false) {
	    mnc = imsi.substring(3, 6);
	    if (isExist(mcc, mnc) == false) {
		throw new NoGPRSSettingsFoundException(imsi);
	    }
	}
	return getGPRSSettings(mcc, mnc);
    }

    /**
     * Load GPRS settings for <code>MCC + MNC</code> or <code>MCC + MMC</code>
     * from Configuration
     * 
     * @param mcc
     *            Mobile Country Code
     * @param mnc
     *            Mobile Network Code or Mobile Mile Code
     * @return never null
     * @throws NoGPRSSettingsFoundException
     * @see #isExist(String, String)
     */
    public GPRSSettings getGPRSSettings(String mcc, String mnc)
	    throws NoGPRSSettingsFoundException {
	if (isExist(mcc, mnc) == false) {
	    throw new NoGPRSSettingsFoundException(mcc, mnc);
	}
	GPRSSettings settings = new GPRSSettings();
	settings.setMCC(mcc);
	settings.setMNC(mnc);

	String keyPrefix = getKeyPrefix(mcc, mnc);

	String apn = configuration.getProperty(keyPrefix + APN_SUFFIX);
	if (apn == null || apn.trim().equals("")) {
	    String aliasKey = getKeyPrefix(mcc, mnc) + ALIAS_SUFFIX;
	    String alias = configuration.getProperty(aliasKey);
	    if (alias == null || alias.trim().equals("")) {
		throw new NoGPRSSettingsFoundException(mcc, mnc);
	    }
	    StringTokenizer tokenizer = new StringTokenizer(alias);
	    mcc = tokenizer.nextToken();
	    mnc = tokenizer.nextToken();
	    keyPrefix = getKeyPrefix(mcc, mnc);
	}

	settings.setAPN(configuration.getProperty(keyPrefix + APN_SUFFIX)
		.trim());

	String user = configuration.getProperty(keyPrefix + USER_SUFFIX);
	if (user != null) {
	    settings.setUsername(trimToNull(user));
	}
	
	String password = configuration.getProperty(keyPrefix + PASSWORD_SUFFIX);
	if (password != null) {
	    settings.setPassword(trimToNull(password));
	}
	
	String[] nameserverEntries = ConfigParserUtil.getStringArray(
		configuration,
		new StringBuffer().append(keyPrefix).append(".dns").toString());
	if (nameserverEntries.length > 0) {
	    InetAddress[] nameservers = DNSResolverUtil
		    .convert(nameserverEntries);
	    settings.setNameservers(nameservers);
	}
	return settings;
    }

    protected String trimToNull(String str) {
	str = StringUtils.trimToNull(str);
	if (str != null) {
	    if ("[empty]".equals(str)) {
		str = null;
	    }
	}
	return str;
    }

    /**
     * Check if GPRSSettings for <code>MCC + MNC</code> exists in Configuration
     * 
     * @param mcc
     *            Mobile Country Code
     * @param mnc
     *            Mobile Network Code or Mobile Mile Code
     * @return true if GPRSSettings exits
     */
    public boolean isExist(String mcc, String mnc) {
	String key = getKeyPrefix(mcc, mnc) + APN_SUFFIX;
	String apn = configuration.getProperty(key);

	if (apn != null && apn.trim().equals("") == false) {
	    return true;
	}

	key = getKeyPrefix(mcc, mnc) + ALIAS_SUFFIX;
	String alias = configuration.getProperty(key);
	if (alias == null || alias.trim().equals("")) {
	    return false;
	}
	StringTokenizer tokenizer = new StringTokenizer(alias);
	mcc = tokenizer.nextToken();
	mnc = tokenizer.nextToken();

	key = getKeyPrefix(mcc, mnc) + APN_SUFFIX;
	apn = configuration.getProperty(key);

	if (apn == null || apn.trim().equals("")) {
	    return false;
	}

	return true;
    }

    /**
     * Generate Configuration keys prefix
     * 
     * @param mcc
     *            Mobile Country Code
     * @param mnc
     *            Mobile Network Code or Mobile Mile Code
     * @return prefix, never null
     */
    protected String getKeyPrefix(String mcc, String mnc) {
	return new StringBuffer(CONFIG_PREFIX).append(mcc).append(".").append(
		mnc).toString();
    }
}
