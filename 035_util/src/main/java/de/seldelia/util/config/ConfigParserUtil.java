/*
 * Builds Properties from a layered set of classpath property files and reads typed values, value
 * lists, numbered groups and unit ids from them. loadConfiguration merges the files so that later
 * ones override earlier ones. The getters trim values, and most fall back to a default or to a
 * second key when a value is missing or malformed. Unit ids are found through an alias list
 * (wwt.unitIds) whose entries are resolved under the wwt.unitId. prefix.
 */
package de.seldelia.util.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ConfigParserUtil {

  private static final Log                    log                   = LogFactory.getLog(ConfigParserUtil.class);

  /**
   * Holds whitespace-separated aliases, and getFirstUnitId uses only the first one.
   */
  protected static final String               UNIT_IDS_CONFIG_KEY   = "wwt.unitIds";
  /**
   * An alias such as "main" is looked up as "wwt.unitId.main", whose value must parse as a long.
   */
  protected static final String               UNIT_ALIS_KEY_PREFIX  = "wwt.unitId.";

  /**
   * The only one of these resources that must exist, because loadConfiguration lets its
   * FileNotFoundException propagate.
   */
  protected static final String               DEFAULT_CONFIG        = "/default-config.properties";
  protected static final String               INFOMAN_CONFIG        = "/infoman.properties";
	protected static final String     GPS_DEFAULT_CONFIG       = "/default-gps.properties";
	protected static final String     GPS_CONFIG       = "/gps.properties";
  protected static final String               LOCAL_CONFIG          = "/infoman-local.properties";

  protected ConfigParserUtil() {
  }

  /**
   * Keeps only the entries whose key starts with prefix, removes the prefix and at most one
   * leading dot, and trims the value, so prefix "a" turns "a.b.c= x " into "b.c"="x". Matching is
   * plain startsWith, so "ab" also matches and becomes key "b". Keys must be Strings because of
   * the cast.
   */
  public static Properties getAllPropertiesByPrefix(final Properties properties, final String prefix) {
    final Properties prefixProperties = new Properties();
    for (Enumeration e = properties.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String value = properties.getProperty(key).trim();
      if (key.startsWith(prefix)) {
        String newKey = key.substring(prefix.length());
        if (newKey.startsWith(".")) {
          newKey = newKey.substring(1);
        }
        prefixProperties.setProperty(newKey, value);
      }
    }
    return prefixProperties;
  }

  /**
   * Returns a key name, not its value, and a blank value counts as not set.
   */
  public static String getConfigurationIfKeyAvailable(final Properties configuration, final String configurationKey,
      final String fallbackKey) {
    if (isConfigurationAvailable(configuration, configurationKey)) {
      return configurationKey;
    }
    return fallbackKey;
  }

  public static String[] getInlineStringArray(final Properties configuration, final String key) {
    return getInlineStringArray(configuration, key, ',');
  }

  /**
   * A missing key gives an empty array. StringUtils.split drops empty tokens and does not trim
   * them, so "a,, b" yields "a" and " b".
   */
  public static String[] getInlineStringArray(final Properties configuration, final String configKey, final char delimiter) {
    if (configuration == null || configKey == null) {
      throw new IllegalArgumentException("parameter(s) can't be null");
    }
    final String value = StringUtils.trimToEmpty(configuration.getProperty(configKey));
    return StringUtils.split(value, delimiter);
  }

  /**
   * A missing key makes parseInteger throw NullPointerException, which is logged at trace level,
   * while a malformed value is logged as an error. In both cases the configuration is dumped and
   * defaultValue is returned.
   */
  public static int getInteger(final Properties properties, final String configKey, final int defaultValue) {
    try {
      return getInteger(properties, configKey);
    } catch (NullPointerException ex) {
      if (log.isTraceEnabled()) {
        log.trace("getInteger() '" + configKey + "' not set, use defaultValue");
      }
    } catch (NumberFormatException ex) {
      if (log.isErrorEnabled()) {
        log.error("getInteger() '" + configKey + "' is not a number", ex);
      }
    }
    dumpConfiguration(properties);
    return defaultValue;
  }

  /**
   * Throws NullPointerException when configKey is absent, because parseInteger trims a null.
   */
  public static int getInteger(final Properties properties, final String configKey) throws NumberFormatException,
      NullPointerException {
    return parseInteger(properties.getProperty(configKey));
  }

  /**
   * Works the same way as the int getter with a default, but through parseLong.
   */
  public static long getLong(final Properties properties, final String configKey, final long defaultValue) {
    try {
      return getLong(properties, configKey);
    } catch (NullPointerException ex) {
      if (log.isTraceEnabled()) {
        log.trace("getLong() '" + configKey + "' not set, use defaultValue");
      }
    } catch (NumberFormatException ex) {
      if (log.isErrorEnabled()) {
        log.error("getLong() '" + configKey + "' is not a number", ex);
      }
    }
    dumpConfiguration(properties);
    return defaultValue;
  }

  public static long getLong(final Properties properties, final String configKey) throws NumberFormatException, NullPointerException {
    return parseLong(properties.getProperty(configKey));
  }

  /**
   * Collects the numbered groups under configKey, so x.0.a=1, x.0.b=2 and x.1.a=3 give
   * [{a=1,b=2},{a=3}]. Missing groups are skipped, not kept as null entries.
   */
  public static Properties[] getPropertiesArray(final Properties configuration, final String configKey) {
    final Collection propertiesLst = new ArrayList();

    final Properties prefixProperties = getAllPropertiesByPrefix(configuration, configKey);
    Properties indexProperties = new Properties();
    int index = 0;
    // indices 0 and 1 are always probed, so the list may start at either
    do {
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
   * Returns the trimmed bare key first and then key.0, key.1 and so on, so with x=a, x.0=b and
   * x.1=c the result is [a,b,c].
   */
  public static String[] getStringArray(final Properties configuration, final String configKey) {
    if (configuration == null || configKey == null) {
      throw new IllegalArgumentException("parameter(s) can't be null");
    }
    final Collection values = new ArrayList();

    String value = configuration.getProperty(configKey);
    if (value != null) {
      values.add(value.trim());
    }
    int index = 0;
    do {
      value = configuration.getProperty(configKey + "." + index);
      if (value != null) {
        values.add(value.trim());
      }
      index++;
    } while (value != null || index <= 1);

    final String[] arr = new String[values.size()];
    System.arraycopy(values.toArray(), 0, arr, 0, values.size());
    return arr;
  }

  public static String getSubConfigurationIfKeyAvailable(final Properties configuration, final String configurationKey,
      final String fallbackKey) {
    if (isSubConfigurationAvailable(configuration, configurationKey)) {
      return configurationKey;
    }
    return fallbackKey;
  }

  /**
   * A null alias, an alias property that is missing, or a value that is not a number each fall
   * back to the first configured unit id. The alias names a property key directly, with no prefix
   * added.
   */
  public static long getUnitId(final Properties configuration, final String unitIdAlias) {
    if (unitIdAlias == null) {
      return getFirstUnitId(configuration);
    }
    final String aliasValue = configuration.getProperty(unitIdAlias);
    if (aliasValue == null) {
      if (log.isErrorEnabled()) {
        log.error("configured unitId alias not found '" + unitIdAlias + "'");
      }
      return getFirstUnitId(configuration);
    }
    try {
      return Long.parseLong(aliasValue);
    } catch (NumberFormatException ex) {
      log.error("runs during lookup unitId alias into", ex);
    }
    return getFirstUnitId(configuration);
  }

  /**
   * Calls equals on each element, so every element before a match must be non-null. Returns -1
   * when nothing matches.
   */
  public static int indexOf(final Object[] arr, final Object value) {
    for (int index = 0; index < arr.length; ++index) {
      if (arr[index].equals(value)) {
        return index;
      }
    }
    return -1;
  }

  public static boolean isConfigurationAvailable(final Properties configuration, final String key) {
    return StringUtils.trimToNull(configuration.getProperty(key)) != null;
  }

  /**
   * Besides a non-blank value at key itself, accepts any key whose part before its last dot equals
   * key: "a.b" counts for "a", but "a.b.c" does not.
   */
  public static boolean isSubConfigurationAvailable(final Properties configuration, final String key) {
    if (isConfigurationAvailable(configuration, key)) {
      return true;
    }
    final Object[] set = configuration.keySet().toArray();
    String str;
    int lastIndex;
    for (int i = 0; i < set.length; i++) {
      str = (String) set[i];
      lastIndex = str.lastIndexOf(".");
      if (lastIndex != -1 && str.substring(0, lastIndex).equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The layers are applied in order (the defaults argument, the GPS defaults, the default config,
   * the GPS config, the infoman config, then the local config), so a later file overrides the same
   * key set earlier. Optional files that are absent are only logged.
   */
  public static Properties loadConfiguration(final Properties defaults) throws IOException {
    final Properties result = new Properties();

    if (defaults != null) {
      result.putAll(defaults);
    }
    try {
   	result.putAll(loadFromResource(GPS_DEFAULT_CONFIG));
    } catch (FileNotFoundException ex) {
     	log.debug("no default "+GPS_DEFAULT_CONFIG+"  found");
    }

    result.putAll(loadFromResource(DEFAULT_CONFIG));
    try {
      result.putAll(loadFromResource(GPS_CONFIG));
      } catch (FileNotFoundException ex) {
        log.debug("no user defined "+GPS_CONFIG+" found");
      }

    try {
      result.putAll(loadFromResource(INFOMAN_CONFIG));
    } catch (FileNotFoundException ex) {
      log.warn("no "+INFOMAN_CONFIG+" found");
    }
    try {
      result.putAll(loadFromResource(LOCAL_CONFIG));
    } catch (FileNotFoundException ex) {
      log.debug("no "+LOCAL_CONFIG+" found");
    }

    return result;
  }


  /**
   * A null gives false, otherwise only "true" (ignoring case and surrounding whitespace) gives
   * true.
   */
  public static boolean parseBoolean(final String value) {
    if (value == null) {
      return false;
    }
    return Boolean.valueOf(value.trim()).booleanValue();
  }

  /**
   * Splits on whitespace, so values cannot contain spaces ("a=b c=d" gives a=b and c=d). A token
   * without '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  public static Properties parseConfig(final String config) {
    final Properties param = new Properties();

    final StringTokenizer tk = new StringTokenizer(config);
    while (tk.hasMoreTokens()) {
      final String token = tk.nextToken();
      final int eqIndex = token.indexOf('=');
      final String key = token.substring(0, eqIndex);
      final String value = token.substring(eqIndex + 1);
      param.setProperty(key, value);
    }

    return param;
  }

  /**
   * Splits on newlines only, so values keep their inner spaces, and lines without '=' are skipped.
   * Neither key nor value is trimmed, and a trailing '\r' stays in the value.
   */
  public static Properties parseConfigLines(final String config) {
    final Properties param = new Properties();

    final StringTokenizer tk = new StringTokenizer(config, "\n");
    while (tk.hasMoreTokens()) {
      final String token = tk.nextToken();
      final int eqIndex = token.indexOf('=');
      if (eqIndex < 0) {
        continue;
      }
      final String key = token.substring(0, eqIndex);
      final String value = token.substring(eqIndex + 1);
      param.setProperty(key, value);
    }

    return param;
  }

  /**
   * A null value throws NullPointerException, which the getInteger overload with a default treats
   * as not set.
   */
  public static int parseInteger(final String value) {
    return Integer.parseInt(value.trim());
  }

  public static long parseLong(final String value) {
    return Long.parseLong(value.trim());
  }


  /**
   * Builds the dump string only when trace logging is enabled.
   */
  protected static void dumpConfiguration(final Properties properties) {
    if (log.isTraceEnabled()) {
      log.trace("dump configuration:\n" + PropertiesUtil.toString(properties));
    }
  }

  /**
   * Returns 0 when wwt.unitIds is missing (StringTokenizer throws NullPointerException on null),
   * when it is blank, or when the first alias's property is missing or not a number. With "main
   * backup", only wwt.unitId.main is read.
   */
  protected static long getFirstUnitId(final Properties configuration) {
    try {
      final StringTokenizer ids = new StringTokenizer(configuration.getProperty(UNIT_IDS_CONFIG_KEY));
      if (!ids.hasMoreElements()) {
        log.error("no unitId configured");
        return 0;
      }
      try {
        return Long.parseLong(configuration.getProperty(UNIT_ALIS_KEY_PREFIX + ids.nextToken()));
      } catch (NumberFormatException ex) {
        log.error("runs during main unitId lookup into", ex);
      }
    } catch (NullPointerException ex) {
      log.error("no unitIds configured");
    }
    return 0;
  }

  /**
   * The resource name starting with "/" is resolved from the classpath root. A missing resource is
   * reported as FileNotFoundException, which lets loadConfiguration tell optional files apart from
   * read errors. The stream is closed even when load fails.
   */
  protected static Properties loadFromResource(final String resourcename) throws IOException {
    final Properties params = new Properties();

    final Class caller = ConfigParserUtil.class;
    final InputStream in = caller.getResourceAsStream(resourcename);
    if (in == null) {
      throw new FileNotFoundException("resource not found");
    }
    try {
      params.load(in);
    } finally {
      IOUtils.closeQuietly(in);
    }

    return params;
  }

}
