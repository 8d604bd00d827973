package de.seldelia.util.config;

import java.io.File;
import java.io.FileInputStream;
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

/**
 * Tools for parsing and loading configurations
 * 
 */
public final class ConfigParserUtil {
    
    private final static Log log = LogFactory.getLog(ConfigParserUtil.class);
    
    protected final static String UNIT_IDS_CONFIG_KEY = "wwt.unitIds";
    protected final static String UNIT_ALIS_KEY_PREFIX = "wwt.unitId.";
    protected final static String DEFAULT_CONFIG = "/default-config.properties";
    protected final static String INFOMAN_CONFIG = "/infoman.properties";
    protected final static String GPS_DEFAULT_CONFIG = "/default-gps.properties";
    protected final static String GPS_CONFIG = "/gps.properties";
    protected final static String LOCAL_CONFIG = "/infoman-local.properties";
    protected final static String TEMP_CONFIG = "/var/run/infoman/infoman.properties";
    
    /**
     * Protected constructor for ConfigParserUtil. 
     */
    protected ConfigParserUtil() {

    }
    
    /**
     * Get a new properties containung all entries starting with given prefix. Delete prefix in new properties keys.
     * 
     * @param properties source properties 
     * @param prefix all values will be trimmed, so prefix has to be trimmed.
     * @return new properties only containing keys with given prefix (without prefix!)
     */
    public static Properties getAllPropertiesByPrefix(Properties properties, String prefix) {
        Properties prefixProperties = new Properties();
        String key, value, newKey;
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            key = (String)e.nextElement();
            value = properties.getProperty(key).trim();
            if (key.startsWith(prefix) && (prefix.length() == 0 || prefix.endsWith(".")
                    || key.length() == prefix.length() || key.charAt(prefix.length()) == '.')) {
                newKey = key.substring(prefix.length());
                if (newKey.startsWith(".")) {		// delete separator '.' between prefix and key
                    newKey = newKey.substring(1);
                }
                prefixProperties.setProperty(newKey, value);
            }
        }
        
        return prefixProperties;
    }
    
    /**
     * If key is set in configuration, method return withing parameter. Else return fallback.
     * 
     * @param configuration
     * @param configurationKey
     * @param fallbackKey if "withinParameter" key isn't set in configuration return this fallback
     * @return key or fallback
     * @see #isConfigurationAvailable(Properties, String)
     */
    public static String getConfigurationIfKeyAvailable(Properties configuration, String configurationKey, String fallbackKey) {
        if (isConfigurationAvailable(configuration, configurationKey)) {
            return configurationKey;
        }
        else {
            return fallbackKey;
        }
    }

    /**
     * Convert a comma separated values list to a string array.
     * 
     * @param configuration
     * @param key
     * @return values
     * @throws IllegalArgumentException if one parameters are null
     */
    public static String[] getInlineStringArray(Properties configuration, String key) {
    	return getInlineStringArray(configuration, key, ',');
    }
    
    /**
     * Convert a comma separated values to a string array.
     * 
     * @param configuration may not be null
     * @param key may not be null
     * @param separatorChar from split string
     * @return values
     * @throws IllegalArgumentException if one parameter are null
     */
    public static String[] getInlineStringArray(Properties configuration, String key, char separatorChar) {
    	if (configuration == null || key == null) {
    		throw new IllegalArgumentException("parameter(s) can't be null");
    	}
    	
    	String value = StringUtils.trimToEmpty(configuration.getProperty(key));
    	return StringUtils.split(value, separatorChar);
    }

    /**
     * Yet acceptable alias for getInteger(configuration, key).
     * 
     * @param configuration
     * @param key
     * @param defaultValue return this value if parsing integer fails 
     * @return defaultValue or configured value
     * @see #getInteger(Properties, String)
     */
    public static int getInteger(Properties configuration, String key, int defaultValue) {
        try {
            return getInteger(configuration, key);
        }
        catch (NullPointerException ex) {
            if (log.isTraceEnabled()) {
                log.trace("getInteger() '"+key+"' not set, use defaultValue");
            }
        }
        catch (NumberFormatException ex) {
            if (log.isErrorEnabled()) {
                log.error("getInteger() '"+key+"' is not a number", ex);
            }
        }
        
        dumpConfiguration(configuration);
        return defaultValue;
    }
    
    /**
     * Wrapper for Properties.getProperty() that returns an integer. 
     * 
     * @param configuration
     * @param key
     * @return value
     * @throws NumberFormatException
     * @throws NullPointerException if key isn't available in configuration
     * @see Properties#getProperty(String)
     */
    public static int getInteger(Properties configuration, String key) throws NumberFormatException, NullPointerException {
        return parseInteger(configuration.getProperty(key));
    }

    /**
     * Yet acceptable alias for getLong(configuration, key).
     * 
     * @param configuration
     * @param key
     * @param defaultValue return this value if parsing long fails 
     * @return defaultValue or configured value
     * @see #getLong(Properties, String)
     */
    public static long getLong(Properties configuration, String key, long defaultValue) {
        try {
            return getLong(configuration, key);
        }
        catch (NullPointerException ex) {
            if (log.isTraceEnabled()) {
                log.trace("getLong() '"+key+"' not set, use defaultValue");
            }
        }
        catch (NumberFormatException ex) {
            if (log.isErrorEnabled()) {
                log.error("getLong() '"+key+"' is not a number", ex);
            }
        }
        
        dumpConfiguration(configuration);
        return defaultValue;
    }

    /**
     * Wrapper for Properties.getProperty() that returns a long. 
     * 
     * @param configuration
     * @param key
     * @return value
     * @throws NumberFormatException
     * @throws NullPointerException if key isn't available in configuration
     * @see Properties#getProperty(String)
     */
    public static long getLong(Properties configuration, String key) throws NumberFormatException, NullPointerException {
        return parseLong(configuration.getProperty(key));
    }

    /**
     * Get a properties array
     * 
     * @param configuration source properties 
     * @return properties array.
     */
    public static Properties[] getPropertiesArray(Properties configuration, String key) {
        Collection propertiesLst = new ArrayList();
        Properties prefixProperties = getAllPropertiesByPrefix(configuration, key);
        Properties indexProperties = new Properties();
        int index = 0;
        do {
            indexProperties = getAllPropertiesByPrefix(prefixProperties, Integer.toString(index));
            if (!indexProperties.isEmpty()) {
                propertiesLst.add(indexProperties);
            }
            index++;
            
        } while(!indexProperties.isEmpty() || index <= 1);
        
        Properties[] arr = new Properties[propertiesLst.size()];
        System.arraycopy(propertiesLst.toArray(), 0, arr, 0, propertiesLst.size());
        
        return arr;
    }
    
    /**
     * Get a string array from configuration: the value of the key itself (if set) followed by the values of multiple keys with order index, first index should be 0.
     * 
     * @param configuration may not be null
     * @param key may not be null
     * @return values
     * @throws IllegalArgumentException if one parameters are null
     */
    public static String[] getStringArray(Properties configuration, String key) {
    	if (configuration == null || key == null) {
    		throw new IllegalArgumentException("parameter(s) can't be null");
    	}
    	
        Collection values = new ArrayList();
        String value = configuration.getProperty(key);
        int index = 0;
        if (value != null) {
            values.add(value.trim());
        }
        do
        {
            value = configuration.getProperty(key+"."+index);
            if (value != null) {
                values.add(value.trim());
            }
            index++;
        } while(value != null || index <= 1);
        
        String[] arr = new String[values.size()];
        System.arraycopy(values.toArray(), 0, arr, 0, values.size());
        
        return arr;
    }
    

    /**
     * If key is set in configuration, method return withinParameter. Else return fallback.
     * 
     * @param configuration
     * @param configurationKey withinParameter key
     * @param fallbackKey if "withinParameter" key isn't set in configuration return this fallback
     * @return key or fallback
     * @see #isSubConfigurationAvailable(Properties, String)
     */
    public static String getSubConfigurationIfKeyAvailable(Properties configuration, String configurationKey, String fallbackKey) {
        if (isSubConfigurationAvailable(configuration, configurationKey)) {
            return configurationKey;
        }
        else {
            return fallbackKey;
        }
    }

    /**
     * Look up the unitId configured for an alias, falling back to the first configured unitId.  
     * 
     * @param configuration
     * @param alias of a unit or null for get main unitId
     * @return unitId or 0
     */
    public static long getUnitId(Properties configuration, String alias) {
        if (alias == null) {
            return getFirstUnitId(configuration);
        }
        
        String aliasValue = configuration.getProperty(alias);
        if (aliasValue == null) {
            if (log.isErrorEnabled()) {
                log.error("configured unitId alias not found '"+alias+"'");
            }
            return getFirstUnitId(configuration);
        }
        
        try {
            return Long.parseLong(aliasValue);
        }
        catch (NumberFormatException ex) {
            log.error("runs during lookup unitId alias into", ex);
            return getFirstUnitId(configuration);
        }
    }

    /**
     * Helper method, return first found index of element in array. If element not found return -1.
     * 
     * @param array
     * @param element
     * @return index of element or -1.
     */
    public static int indexOf(Object[] array, Object element) {
        for (int index = 0; index< array.length; index++) {
            if (array[index].equals(element)) {
                return index;
            }
        }
        return -1;
    }
    
    /**
     * If configuration value is set, return true, else return false.
     * 
     * @param configuration
     * @param configurationKey
     * @return true if configuration key is set (and no empty string), false otherwise
     */
    public static boolean isConfigurationAvailable(Properties configuration, String configurationKey) {
        return StringUtils.trimToNull(configuration.getProperty(configurationKey)) != null;
    }
    
    /**
     * If parameter or sub parameter is set in configuration, return true, else return false.
     * 
     * @param configuration
     * @param key
     * @return true if configuration key is set (and no empty string), false otherwise
     */
    public static boolean isSubConfigurationAvailable(Properties configuration, String key) {
        String str;
        if (isConfigurationAvailable(configuration, key)) {
            return true;
        }
        Object[] set = configuration.keySet().toArray();
        for (int i=0; i< set.length; ++i) {
            str = (String)set[i];
            int lastIndex = str.lastIndexOf(".");
            if (lastIndex != -1 && str.substring(0, lastIndex).equals(key)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Load the configuration settings from files on the classpath or from the temporary configuration file
     * 
     * @param defaultValues default or initial values for configuration.
     * @return configuration
     * @throws IOException 
     */
    public static Properties loadConfiguration(Properties defaultValues) throws IOException {
        Properties properties = new Properties();
        if (defaultValues != null) {
            properties.putAll(defaultValues);
        }
        
        try {
            properties.putAll(loadFromResource(GPS_DEFAULT_CONFIG));  			// check before last general default-config
        }
        catch (FileNotFoundException ex) {
            log.debug("no default "+GPS_DEFAULT_CONFIG+"  found");		// ignore
        }
        properties.putAll(loadFromResource(DEFAULT_CONFIG));					// overwrite gps defaults
        
        try {
            properties.putAll(loadFromResource(GPS_CONFIG));
        }
        catch (FileNotFoundException ex) {
            log.debug("no user defined "+GPS_CONFIG+" found");			// ignore, optional
        }
        
        File tempConfig = new File(TEMP_CONFIG);
        if(tempConfig.exists()) {
            Properties tempConfigProperties = new Properties();
            InputStream tempIn = new FileInputStream(tempConfig);
            try {
                tempConfigProperties.load(tempIn);
            }
            finally {
                IOUtils.closeQuietly(tempIn);
            }
            properties.putAll(tempConfigProperties);
            log.warn("tempConfiguration loaded. infoman config and local config temporarily overwritten");
            return properties;
        }
        
        try {
            properties.putAll(loadFromResource(INFOMAN_CONFIG));
        }
        catch (FileNotFoundException ex) {
            log.warn("no "+INFOMAN_CONFIG+" found");					// ignore, optional and may be overwritten by local config
        }
        
        try {
            properties.putAll(loadFromResource(LOCAL_CONFIG));
        }
        catch (FileNotFoundException ex) {
            log.debug("no "+LOCAL_CONFIG+" found");						// ignore, optional
        }
        
        return properties;
    }
    
    /**
     * Parse a boolean value from string.
     * 
     * @param value
     * @return true if the trimmed value is "true" (ignoring case), false otherwise or if value is null
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        
        return Boolean.valueOf(value.trim());
    }
    
    /**
     * 
     * Parse a config string of the form:
     * <pre>key=value key2=value2</pre>
     * pairs are separated by whitespace, so values can't contain spaces;
     * whitespace around the '=' is <b>not</b> allowed.
     * 
     * @param config
     * @return properties object with extracted values
     */
    public static Properties parseConfig(String config) {
        Properties properties = new Properties();
        
        StringTokenizer tokenizer = new StringTokenizer(config);
        while(tokenizer.hasMoreTokens()) {
            String keyValue = tokenizer.nextToken();
            int index = keyValue.indexOf('=');
            
            String key = keyValue.substring(0, index);
            String value = keyValue.substring(index+1);
            
            properties.setProperty(key, value);
        }
        
        return properties;
    }
    
    /**
     * 
     * Parse a config string of the form:
     * <pre>key=value
     * key2=value2
     * key3=value3</pre>
     * whitespace around the '=' is <b>not</b> allowed.
     * 
     * @param config contains one parameter per line
     * @return properties object with extracted values
     */
    public static Properties parseConfigLines(String config) {
        Properties properties = new Properties();
        
        StringTokenizer tokenizer = new StringTokenizer(config,"\n");
        while(tokenizer.hasMoreTokens()) {
            String keyValue = tokenizer.nextToken();
            int index = keyValue.indexOf('=');
            if (index < 0) {
                continue;
            }
            
            String key = keyValue.substring(0, index);
            String value = keyValue.substring(index+1);
            
            properties.setProperty(key, value);
        }
        
        return properties;
    }

    /**
     * Parse an integer from string.
     * 
     * @param value
     * @return integer for string, trimmed space before and after parsing
     * @throws NumberFormatException
     * @throws NullPointException if value is null
     */
    public static int parseInteger(String value) {
        return Integer.parseInt(value.trim());
    }

    /**
     * Parse a long from string.
     * 
     * @param value
     * @return long for string, trimmed space before and after parsing
     * @throws NumberFormatException
     * @throws NullPointException if value is null
     */
    public static long parseLong(String value) {
        return Long.parseLong(value.trim());
    }

    /**
     * A configuration dump only if logging is activated.
     * 
     * @param configuration
     */
	protected static void dumpConfiguration(Properties configuration) {
        if (log.isTraceEnabled()) {
            log.trace("dump configuration:\n"+PropertiesUtil.toString(configuration));
        }
    }
    	
	/**
	 * Take the first configured unit alias and get its unitId. If there is any conversion issue return 0. 
	 * 
	 * @param configuration
	 * @return unitId or 0
	 */
	protected static long getFirstUnitId(Properties configuration) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(configuration.getProperty(UNIT_IDS_CONFIG_KEY));
            if (!tokenizer.hasMoreTokens()) {
                log.error("no unitId configured");
                return 0;
            }
            
            try {
                return Long.parseLong(configuration.getProperty(UNIT_ALIS_KEY_PREFIX+tokenizer.nextToken()));
            }
            catch (NumberFormatException ex) {
                log.error("runs during main unitId lookup into", ex);
                return 0;
            }
        }
        catch (NullPointerException ex) {
            log.error("no unitIds configured");
            return 0;
        }
	}

	/**
	 * Load a properties from classpath resource file
	 * 
	 * @param resource classpath resource file
	 * @return properties from file
	 * @throws IOException if resource file isn't found or loading fail
	 */
	protected static Properties loadFromResource(String resource) throws IOException {
		Properties properties = new Properties();
		
		InputStream in = ConfigParserUtil.class.getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException("resource not found");
		}
		
		try {
			properties.load(in);
		}
		finally {
			IOUtils.closeQuietly(in);
		}
		
		return properties;
	}

}
