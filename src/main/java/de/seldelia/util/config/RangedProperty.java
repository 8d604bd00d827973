package de.seldelia.util.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RangedParameter-container.
 * <p>
 * Format-example string: name=5 (default value)
 * </p>
 * <p>
 * Format-example integer users: name.0=5 123 name.1=10 245
 *
 * return 123 for users 0-5 return 245 for users 6-10
 *
 *
 * @see #getProperty(int)
 * </p>
 */
public class RangedProperty {

    protected SortedMap rangedParameters;

    private Log log;
    private Object defaultValue;
    private String name;

    /**
     * instantiate RangedProperty with the default configured value only.
     *
     * @param srcValue property name
     * @param defaultValue the default value
     * @throws Exception
     */
    public RangedProperty(final String srcValue, final Object defaultValue) throws Exception {

        this(LogFactory.getLog(RangedProperty.class), srcValue, defaultValue);
    }

    /**
     * instantiate RangedProperty with default class String.class
     *
     * @param srcValue src value || null
     * @param baseConfig the containing config for the src(Value)
     * @throws Exception
     */
    public RangedProperty(final Properties baseConfig, final String srcValue) throws Exception {

        this(baseConfig, srcValue, String.class);
    }

    /**
     * create instance with given classType.
     *
     * gor getProperty the classType require static valueOf(String)
     *
     * @param srcValue src value
     * @param baseConfig the containing config for the src(Value)
     * @param classType type of the parsed values
     * @throws Exception
     */
    public RangedProperty(final Properties baseConfig, final String srcValue, final Class classType)
            throws Exception {

        this(LogFactory.getLog(RangedProperty.class), baseConfig, srcValue, classType);
    }

    /**
     * @param log
     * @param srcValue
     * @param defaultValue
     */
    protected RangedProperty(final Log log, final String srcValue, final Object defaultValue) {

        this.log = log;
        name = srcValue;
        this.defaultValue = defaultValue;
    }

    /**
     * @param log
     * @param baseConfig
     * @param srcValue
     * @throws Exception
     */
    protected RangedProperty(final Log log, final Properties baseConfig, final String srcValue) throws Exception {

        this(log, baseConfig, srcValue, String.class);
    }

    /**
     * create instance with given classType.
     *
     * gor getProperty the classType require static valueOf(String)
     *
     * @param log
     * @param baseConfig
     * @param srcValue
     * @param classType
     * @throws Exception
     */
    protected RangedProperty(final Log log, final Properties baseConfig, final String srcValue,
            final Class classType) throws Exception {

        this.log = log;
        rangedParameters = MapUtils.predicatedSortedMap(new TreeMap(), PredicateUtils
                .instanceofPredicate(Integer.class), PredicateUtils.instanceofPredicate(classType));

        name = srcValue;
        defaultValue = parseValue(StringUtils.trimToNull(baseConfig.getProperty(srcValue)), classType);

        final String nameIndexPrefix = new StringBuffer().append(srcValue).append(".").toString();

        for (int index = 0; baseConfig.getProperty(
                new StringBuffer().append(nameIndexPrefix).append(index).toString()) != null; index++) {

            final StringTokenizer tokenizer = new StringTokenizer( StringUtils.trimToNull(baseConfig.getProperty(
                    new StringBuffer().append(nameIndexPrefix).append(index).toString())));

            try {

                final Integer range = Integer.valueOf(tokenizer.nextToken());
                final Object value = parseValue(tokenizer.nextToken(), classType);

                rangedParameters.put(range, value);
            } catch (final Exception ex) {

                log.error("runs during configure event retry interval into", ex);
            }
        }

        if(defaultValue == null && rangedParameters.size() == 0){
           throw new IllegalArgumentException("no configuration parameters found for '" + srcValue + "'");
        }
       
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object object) {

        if (!(object instanceof RangedProperty)) {

            return false;
        }

        if (this == object) {

            return true;
        }

        final RangedProperty that = (RangedProperty) object;

        final EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(name, that.name);
        eqBuilder.append(defaultValue, that.defaultValue);
        eqBuilder.append(rangedParameters, that.rangedParameters);

        return eqBuilder.isEquals();
    }

    /**
     * get the configured key or the defaultValue if nothing matches by the
     * rangeValue
     *
     * @param rangeValue match the configuered ranges
     * @return property matched||default
     * @see #parseValue
     */
    public Object getProperty(final int rangeValue) {

        if (rangedParameters == null) {

            return defaultValue;
        }

        if (rangeValue == 0 && defaultValue != null) {

            return defaultValue;
        }

        if (rangedParameters.isEmpty()) {

            return defaultValue;
        }

        for (final Iterator it = rangedParameters.keySet().iterator(); it.hasNext();) {

            final Integer key = (Integer) it.next();
            if (rangeValue <= key.intValue()) {

                return getPropertyByKey(key);
            }
        }

        return getPropertyByKey(rangedParameters.lastKey());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {

        final HashCodeBuilder hc = new HashCodeBuilder();
        hc.append(name);
        hc.append(defaultValue);
        hc.append(rangedParameters);

        return hc.toHashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {

        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("name", name);
        toStringBuilder.append("defaultParameter", defaultValue);
        toStringBuilder.append("rangedParameters", rangedParameters);

        return toStringBuilder.toString();
    }

    /**
     * get the a specified value for key
     *
     * @param key key to resolve
     * @return the data || null if not exists
     */
    protected Object getPropertyByKey(final Object key) {

        return rangedParameters.get(key);
    }

    /**
     * parse value to String|Integer|... etc via the static valueOf(String) of the type
     *
     * @param value to parse
     * @param classType
     */
    protected static Object parseValue(final String value, final Class classType) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        if (value == null) {

            return null;
        }

        if (classType == String.class) {

            return value;
        }

        final Method valueOfMethod = classType.getMethod("valueOf", new Class[] { String.class });
        if (valueOfMethod.getReturnType() != classType) {

            throw new IllegalArgumentException("valueOf method returns the wrong type");
        }

        return valueOfMethod.invoke(null, new Object[] { value });
    }
}
