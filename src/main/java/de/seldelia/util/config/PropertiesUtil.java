package de.seldelia.util.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Util for working with properties
 *
 */
public class PropertiesUtil {

    private PropertiesUtil() {

    }

    /**
     * @param properties to test
     * @param key key to test
     * @param val value aginst test
     * @return true on key-val match otherwise false
     */
    public static boolean isSet(final Properties properties, final String key, final String val) {

        return properties.containsKey(key) && properties.getProperty(key).equals(val);
    }

    /**
     * Put key&value if value is not null
     * @param properties to test
     * @param key key to test
     * @param val value aginst test
     */
    public static void setPropertyLazy(final Properties properties, final String key, final String val) {

        if (val != null) {

            properties.setProperty(key, val);
        }
    }

    /**
     * convert properties to a esrializable output
     * @param p Properties to write out
     * @return human readable output of properties
     */
    public static String toString(final Properties p) {

        final StringWriter strWriter = new StringWriter();
        final PrintWriter writer = new PrintWriter(strWriter);

        p.list(writer);

        return strWriter.toString();
    }

}
