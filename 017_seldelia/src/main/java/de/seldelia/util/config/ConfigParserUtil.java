package de.seldelia.util.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class to parse a special properties format
 * <p>
 * Format: wwt.unitIds= 1 2 wwt.unitId.1=10 wwt.unitId.2=20
 * </p>
 */
public final class ConfigParserUtil {

    private static final Log log = LogFactory.getLog(ConfigParserUtil.class);

    /** config key index for *. ex.:wwt.unitIds= 1 2 wwt.unitId.1=10 wwt.unitId.2=20 */
    protected static final String UNIT_IDS_CONFIG_KEY = "wwt.unitIds";
    protected static final String UNIT_ALIS_KEY_PREFIX = "wwt.unitId.";

    protected static final String DEFAULT_CONFIG = "/default-config.properties";
    protected static final String INFOMAN_CONFIG = "/infoman.properties";
    protected static final String GPS_CONFIG = "/gps.properties";

    /** file is ignored if not exists */
    protected static final String LOCAL_CONFIG = "/infoman-local.properties";

    protected ConfigParserUtil() {

    }

    /**
     * @param prefix prefix filter
     * @param cfgProps proverties the prefix to test
     * @return the properties found or an empty Properties
     */
    public static Properties getAllPropertiesByPrefix(final Properties cfgProps, final String prefix) {

        final Properties prefixProperties = new Properties();

        for (final Enumeration e = cfgProps.keys(); e.hasMoreElements();) {

            final String key = (String) e.nextElement();
            final String val = cfgProps.getProperty(key).trim();

            // A key only matches when the prefix ends at a '.' boundary, so prefix "a.1" takes
            // "a.1" and "a.1.x" but not "a.10". An empty prefix or one ending in '.' needs no
            // boundary check.
            if (!key.startsWith(prefix) || !(prefix.length() == 0 || prefix.endsWith(".")
                    || key.length() == prefix.length() || key.charAt(prefix.length()) == '.')) {

                continue;
            }

            // A key equal to the prefix ends up under the empty key "", which getPropertiesArray
            // relies on for entries like "arr.0=x".
            String prefixFreeKey = key.substring(prefix.length());
            if (prefixFreeKey.startsWith(".")) {

                prefixFreeKey = prefixFreeKey.substring(1);
            }

            prefixProperties.setProperty(prefixFreeKey, val);
        }

        return prefixProperties;
    }

    /**
     * splitts by comma - ','
     *
     * @param config config object
     * @param inlineKey field to parse inline into array
     * @return split result
     */
    public static String[] getInlineStringArray(final Properties config, final String inlineKey) {

        return getInlineStringArray(config, inlineKey, ',');
    }

    /**
     * @param config config object
     * @param inlineKey field to parse inline into array
     * @param separatorChar splitter for the result
     * @return split result
     */
    public static String[] getInlineStringArray(final Properties config, final String inlineKey,
            final char separatorChar) {

        if (config == null || inlineKey == null) {
            throw new IllegalArgumentException("parameter(s) can't be null");
        }

        // A missing key becomes "", which gives an empty array rather than null.
        final String inline = StringUtils.trimToEmpty(config.getProperty(inlineKey));
        // Adjacent separators count as one and empty tokens are dropped, but tokens are not
        // trimmed: "a, b" gives "a" and " b".
        return StringUtils.split(inline, separatorChar);
    }

    public static int getInteger(final Properties config, final String integerKey, final int defaultValue) {

        try {

            // A missing key reaches trim() as null, so NullPointerException means "not set" and
            // NumberFormatException means "set but not a number". In both cases the default is
            // returned after a trace-level dump of the configuration.
            return getInteger(config, integerKey);
        } catch (final NullPointerException ex) {

            if (log.isTraceEnabled()) {

                log.trace(new StringBuffer().append("getInteger() '").append(integerKey).append(
                        "' not set, use defaultValue").toString());
            }
        } catch (final NumberFormatException ex) {

            if (log.isErrorEnabled()) {

                log.error(new StringBuffer().append("getInteger() '").append(integerKey).append(
                        "' is not a number").toString(), ex);
            }
        }

        dumpConfiguration(config);
        return defaultValue;
    }

    /**
     * @see java.lang.Integer#parseInt(java.lang.String)
     * @return only valid result!
     * @throws NumberFormatException
     * @throws NullPointerException
     */
    public static int getInteger(final Properties config, final String integerKey) throws NumberFormatException,
            NullPointerException {
        return parseInteger(config.getProperty(integerKey));
    }

    public static long getLong(final Properties config, final String integerKey, final long defaultValue) {

        try {

            // Same contract as getInteger with a default, parsed as long.
            return getLong(config, integerKey);
        } catch (final NullPointerException ex) {

            if (log.isTraceEnabled()) {

                log.trace(new StringBuffer().append("getLong() '").append(integerKey).append(
                        "' not set, use defaultValue").toString());
            }
        } catch (final NumberFormatException ex) {

            if (log.isErrorEnabled()) {

                log.error(new StringBuffer().append("getLong() '").append(integerKey).append("' is not a number")
                        .toString(), ex);
            }
        }

        dumpConfiguration(config);
        return defaultValue;
    }

    /**
     * @see java.lang.Long#parseLong(java.lang.String)
     * @return only valid result!
     * @throws NumberFormatException
     * @throws NullPointerException
     */
    public static long getLong(final Properties config, final String integerKey) throws NumberFormatException,
            NullPointerException {
        return parseLong(config.getProperty(integerKey));
    }

    /**
     * parse Properties[] from config
     *
     * @param cfgProps config object
     * @param arrayKey field to parse inline into array
     * @return split result
     */
    public static Properties[] getPropertiesArray(final Properties cfgProps, final String arrayKey) {

        final Collection propertiesLst = new ArrayList();

        final Properties prefixProperties = getAllPropertiesByPrefix(cfgProps, arrayKey);

        Properties indexProperties = new Properties();
        int index = 0;

        do {
            // Indices 0 and 1 are always probed, so a list may start at either. After that the
            // first missing index ends the scan: arr.1, arr.2, arr.4 gives two entries and arr.4
            // is never read.
            indexProperties = getAllPropertiesByPrefix(prefixProperties, Integer.toString(index));
            if (!indexProperties.isEmpty()) {
                propertiesLst.add(indexProperties);
            }

            index++;
        } while (!indexProperties.isEmpty() || index <= 1);

        final Properties[] arr = new Properties[propertiesLst.size()];
        System.arraycopy(propertiesLst.toArray(), 0, arr, 0, propertiesLst.size());
        return arr;
    }

    /**
     * parse String[] from key, key.0, key.1 ...
     *
     * @param cfgProps config object
     * @param key field to parse inline into array
     * @return split result
     */
    public static String[] getStringArray(final Properties cfgProps, final String key) {

        if (cfgProps == null || key == null) {
            throw new IllegalArgumentException("parameter(s) can't be null");
        }

        final Collection values = new ArrayList();

        String val = cfgProps.getProperty(key);
        if (val != null) {

            values.add(val.trim());
        }

        int index = 0;
        do {

            // Same scan as getPropertiesArray. The bare key comes first, then key.0, key.1 and so
            // on up to the first gap after index 1; key=a, key.1=b, key.3=c gives [a, b].
            val = cfgProps.getProperty(new StringBuffer().append(key).append(".").append(index).toString());
            if (val != null) {

                values.add(val.trim());
            }

            index++;
        } while (val != null || index <= 1);

        final String[] arr = new String[values.size()];
        System.arraycopy(values.toArray(), 0, arr, 0, values.size());
        return arr;
    }

    /**
     * split the <unitId> from properties to int...
     *
     * @param cfgProps properties for <code>props<code>
     * @param id id-alias to recove from properties
     * @return usable unitId
     */
    public static long getUnitId(final Properties cfgProps, final String id) {

        if (id == null) {

            return getFirstUnitId(cfgProps);
        }

        // The id is looked up as a key of its own. A missing or non-numeric value falls back to
        // the first configured unit id instead of failing.
        final String unitId = cfgProps.getProperty(id);
        if (unitId == null) {

            if (log.isErrorEnabled()) {

                log.error(new StringBuffer().append("configured unitId alias not found '").append(id).append("'")
                        .toString());
            }

            return getFirstUnitId(cfgProps);
        }

        try {

            return Long.parseLong(unitId);
        } catch (final NumberFormatException ex) {

            log.error("runs during lookup unitId alias into", ex);
            return getFirstUnitId(cfgProps);
        }
    }

    /**
     * search an element in array
     *
     * @param array to search
     * @param value element to search for
     * @return return -1 if not found, else the index of the first occurence
     */
    public static int indexOf(final Object[] array, final Object value) {

        for (int i = 0; i < array.length; i++) {

            // Every array element must be non-null, because equals is called on the element.
            if (array[i].equals(value)) {

                return i;
            }
        }

        return -1;
    }

    /**
     * check key/value pair configuration was loaded
     *
     * @param cfgProps fetch the prefix on this object
     * @param prefix prefix to search
     * @return is config prefix available
     */
    public static boolean isConfigurationAvailable(final Properties cfgProps, final String prefix) {

        // A key whose value is blank counts as not available.
        return StringUtils.trimToNull(cfgProps.getProperty(prefix)) != null;
    }

    /**
     * @param defaults defaults to overwrite
     * @return loadded and merged infoman config
     * @throws IOException
     * @see de.seldelia.util.config.ConfigParserUtil#INFOMAN_CONFIG
     * @see de.seldelia.util.config.ConfigParserUtil#LOCAL_CONFIG
     */
    public static Properties loadConfiguration(final Properties defaults) throws IOException {

        final Properties p = new Properties();
        if (defaults != null) {

            p.putAll(defaults);
        }

        // Each later putAll overrides earlier keys, so precedence rises from defaults to
        // default-config, then infoman, then infoman-local. default-config is the only file whose
        // absence is not caught, so a missing one propagates as FileNotFoundException.
        p.putAll(loadFromResource(DEFAULT_CONFIG));

        try {

            p.putAll(loadFromResource(INFOMAN_CONFIG));
        } catch (final FileNotFoundException ex) {

            // A missing infoman file is logged as an error but loading goes on.
            log.error("no " + INFOMAN_CONFIG + " found", ex);
        }

        try {

            p.putAll(loadFromResource(LOCAL_CONFIG));
        } catch (final FileNotFoundException ex) {

            log.debug("no " + LOCAL_CONFIG + " found");
        }

        return p;
    }

    /**
     * @return Propeties or an empty Properties instance
     * @throws IOException
     * @see de.seldelia.util.config.ConfigParserUtil#GPS_CONFIG
     */
    public static Properties loadGPSConfiguration() throws IOException {

        final Properties p = new Properties();

        try {

            p.putAll(loadFromResource(GPS_CONFIG));
        } catch (final FileNotFoundException ex) {

            // The GPS file is optional, and an empty Properties is returned without it.
            log.debug("no gps.properties configuration found");
        }

        return p;
    }

    /**
     * parse a boolean
     *
     * @param value vlue to parse
     * @return java.lang.Boolean
     */
    public static boolean parseBoolean(final String value) {

        // Null counts as false. Only "true", in any case after trimming, gives true.
        if (value == null) {
            return false;
        }

        return Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * parses token with format keyvalue(=) and tokens separated by all whitespace
     * chars
     *
     * @param val the line (including the line separator(s)) to parse
     * @return parsed Properties
     */
    public static Properties parseConfig(final String val) {

        final Properties p = new Properties();

        final StringTokenizer st = new StringTokenizer(val);
        while (st.hasMoreTokens()) {

            final String keyValue = st.nextToken();
            // Every token must contain '='. With none, indexOf gives -1 and substring throws. Only
            // the first '=' splits, so "a=b=c" yields key "a" and value "b=c". Whitespace always
            // separates tokens, so keys and values can't hold it.
            final int equals = keyValue.indexOf('=');
            final String key = keyValue.substring(0, equals);
            final String value = keyValue.substring(equals + 1);

            p.setProperty(key, value);
        }

        return p;
    }

    /**
     * parses token with format keyvalue(=) and token separated by line
     * separator(s)
     *
     * @param val the blob (including the line separator(s)) to parse
     * @return parsed Properties
     */
    public static Properties parseConfigLines(final String val) {

        final Properties p = new Properties();

        final StringTokenizer st = new StringTokenizer(val, "\n");
        while (st.hasMoreTokens()) {

            final String keyValue = st.nextToken();
            final int equals = keyValue.indexOf('=');
            // Lines without '=' are skipped. Keys and values are not trimmed, so with CRLF input a
            // trailing '\r' stays in the value.
            if (equals < 0) {
                continue;
            }
            final String key = keyValue.substring(0, equals);
            final String value = keyValue.substring(equals + 1);

            p.setProperty(key, value);
        }

        return p;
    }

    /**
     * @param value to parse
     * @see ConfigParserUtil#getInteger()
     */
    public static int parseInteger(final String value) {

        // Surrounding whitespace is allowed, but a null value throws NullPointerException.
        return Integer.parseInt(value.trim());
    }

    /**
     * @param value to parse
     * @see ConfigParserUtil#getLong()
     */
    public static long parseLong(final String value) {

        return Long.parseLong(value.trim());
    }

    protected static void dumpConfiguration(final Properties props) {

        // The dump is built only when trace logging is on, since it renders the whole
        // configuration.
        if (log.isTraceEnabled()) {

            log.trace(new StringBuffer().append("dump configuration:\n")
                    .append(PropertiesUtil.toString(props)).toString());
        }
    }

    /**
     * retir the first unitId from config
     *
     * @param props tryContains two keys: * wwt.unitIds = (unitId1 unitId2)+ *
     *            wwt.unitId.<unitId> = ##
     * @return possible unitId
     */
    protected static long getFirstUnitId(final Properties props) {

        try {

            // A missing wwt.unitIds makes StringTokenizer throw NullPointerException, which the
            // outer catch turns into 0.
            final StringTokenizer unitIds = new StringTokenizer(props.getProperty( UNIT_IDS_CONFIG_KEY));

            if (!unitIds.hasMoreTokens()) {

                log.error("no unitId configured");
                return 0L;
            }

            final String firstUnitID = unitIds.nextToken();

            try {

                // The first listed token picks the alias key: "wwt.unitIds= 3 7" with
                // "wwt.unitId.3=30" returns 30. A missing alias key reaches parseLong as null and
                // ends in NumberFormatException, so 0 is returned.
                return Long.parseLong(props .getProperty( UNIT_ALIS_KEY_PREFIX  + firstUnitID));
            } catch (final NumberFormatException ex) {

                log.error("runs during main unitId lookup into", ex);
                return 0L;
            }
        } catch (final NullPointerException ex) {

            log.error("no unitIds configured");
            return 0L;
        }
    }

    /**
     * @param resource
     * @return loaded Properties
     * @throws IOException
     * @throws FileNotFoundException
     */
    protected static Properties loadFromResource(final String resource) throws IOException {

        final Properties p = new Properties();

        // The leading '/' in the resource names resolves them from the classpath root, not this
        // class's package.
        final InputStream in = ConfigParserUtil.class.getResourceAsStream(resource);
        if (in == null) {

            // Absence is signalled as FileNotFoundException so callers can treat optional files
            // apart from other IOExceptions.
            throw new FileNotFoundException("resource not found");
        }

        p.load(in);

        return p;
    }

}
