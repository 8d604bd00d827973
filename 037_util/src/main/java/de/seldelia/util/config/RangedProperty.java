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
 * RangedProperty holds a default value and range definitions to look up a property value for a range value.
 * 
 * Example for configure a RangedProperty:<br/>
 * <pre>configureKey=defaultValue
 * # optional ranged definitions:
 * configureKey.0=threshold value
 * configureKey.1=threshold value</pre>
 * Values are parsed with the valueOf(String) method of the given type.<br/>
 * A range value gets the value of the smallest threshold that is greater or equal to it;
 * range values above the largest threshold get the value of the largest threshold.
 * For range value 0 the default value is returned if it is set.
 * 
 */
public class RangedProperty {

    /**
     * Create a RangedProperty with a default value and no range definitions.
     * 
     * @param name of property
     * @param defaultValue value returned for any range value
     * @throws Exception
     */
    public RangedProperty(String name, Object defaultValue) throws Exception {
        this(LogFactory.getLog(RangedProperty.class), name, defaultValue);
    }

    /**
     * Create a RangedProperty from configuration. Type of value is a string. 
     * 
     * @param configuration
     * @param name
     * @throws Exception
     */
    public RangedProperty(Properties configuration, String name) throws Exception {
        this(configuration, name, String.class);
    }

    /**
     * Create a RangedProperty from configuration.
     * 
     * @param configuration
     * @param name
     * @param type of value
     * @throws Exception
     */
    public RangedProperty(Properties configuration, String name, Class type) throws Exception {
        this(LogFactory.getLog(RangedProperty.class), configuration, name, type);
    }

    protected RangedProperty(Log log, String name, Object defaultValue) {
        this.log = log;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    protected RangedProperty(Log log, Properties configuration, String name) throws Exception {
        this(log, configuration, name, String.class);
    }

    @SuppressWarnings("unchecked")
    protected RangedProperty(Log log, Properties configuration, String name, Class type) throws Exception {
        this.log = log;
        rangedParameters = MapUtils.predicatedSortedMap(new TreeMap<Integer, Object>(), PredicateUtils.instanceofPredicate(Integer.class), PredicateUtils.instanceofPredicate(type));
        this.name = name;
        this.defaultValue = parseValue(StringUtils.trimToNull(configuration.getProperty(name)), type);

        String nameIndexPrefix = name+".";
        int index=0;
        while (configuration.getProperty(nameIndexPrefix+index) != null) {
            StringTokenizer tokenizer = new StringTokenizer(StringUtils.trimToNull(configuration.getProperty(nameIndexPrefix+index)));
            try {
                Integer range = Integer.valueOf(tokenizer.nextToken());
                Object value = parseValue(tokenizer.nextToken(), type);
                rangedParameters.put(range, value);
            }
            catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("runs during configure "+name+" into", ex);
                }
            }
            
            ++index;
        }
        
        if (defaultValue == null && rangedParameters.size() == 0) {
            throw new IllegalArgumentException("no configuration parameters found for '"+name+"'");
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof RangedProperty)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        RangedProperty that = (RangedProperty) obj;
        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(this.name, that.name);
        eqBuilder.append(this.defaultValue, that.defaultValue);
        eqBuilder.append(this.rangedParameters, that.rangedParameters);
        return eqBuilder.isEquals();
    }

    /**
     * Get the property of a range.
     * 
     * @param rangeValue
     * @return the default value if no range parameters exist or rangeValue = 0 (and a default is set), else the value of the smallest threshold >= rangeValue, or of the largest threshold
     */
    public Object getProperty(int rangeValue) {
        if (rangedParameters == null) {
            // created without configuration, only a default value exists
            return defaultValue;
        }
        
        if (rangeValue == 0 && defaultValue != null) {
            // return default in any case for 0
            return defaultValue;
        }
        
        if (rangedParameters.isEmpty()) {
            return defaultValue;
        }
        
        Iterator it = rangedParameters.keySet().iterator();
        while (it.hasNext()) {
            Integer threshold = (Integer)it.next();
            if (rangeValue <= threshold.intValue()) {
                return getPropertyByKey(threshold);
            }
        }
        
        return getPropertyByKey(rangedParameters.lastKey());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        HashCodeBuilder hc = new HashCodeBuilder();
        hc.append(this.name);
        hc.append(this.defaultValue);
        hc.append(this.rangedParameters);
        
        return hc.toHashCode();
    }

    /**
     * @return name, default value and ranged parameters.
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("name", this.name);
        toStringBuilder.append("defaultParameter", this.defaultValue);
        toStringBuilder.append("rangedParameters", this.rangedParameters);
        return toStringBuilder.toString();
    }
    
    protected SortedMap rangedParameters;
    private Log log;
    private Object defaultValue;
    private String name;

    protected Object getPropertyByKey(Object index) {
        return rangedParameters.get(index);
    }

    /**
     * Parse a value with the static valueOf(String) method of the given type.
     * 
     * @param value
     * @param type of value
     * @return the parsed value from "value", null if value is null
     * @throws IllegalArgumentException, if method valueOf return another class
     */
    protected static Object parseValue(String value, Class type) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (value == null) {
            return null;
        }
        
        if (type == String.class) {
            return value;
        }
        
        Method valueOfMethod = type.getMethod("valueOf", String.class);
        if (valueOfMethod.getReturnType() != type) {
            throw new IllegalArgumentException("valueOf method returns the wrong type");
        }
        
        return valueOfMethod.invoke(null, value);
    }
}
