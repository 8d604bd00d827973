package de.seldelia.util.config;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ThresholdProperty.
 *
 */
public class ThresholdProperty extends RangedProperty {

    private static final Log log = LogFactory.getLog(ThresholdProperty.class);

    /**
     * ignore tick0 init ticks counting
     */
    private boolean startCounterIfZero;
    private int counter;
    private int lastReturnedIndex;

    private int resetAfter;

    /**
     * instantiate RangedProperty with the default configured value only.
     *
     * @param srcValue property name
     * @param defaultValue the default value
     */
    public ThresholdProperty(final String srcValue, final Object defaultValue) {

        super(log, srcValue, defaultValue);
    }

    /**
     * instantiate RangedProperty with default class String.class
     *
     * @param srcValue src value || null
     * @param baseConfig the containing config for the src(Value)
     * @throws Exception
     */
    public ThresholdProperty(final Properties baseConfig, final String srcValue)
            throws Exception {

        super(log, baseConfig, srcValue);

        init(baseConfig, srcValue);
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
    public ThresholdProperty(final Properties baseConfig, final String srcValue, final Class classType)
            throws Exception {

        super(log, baseConfig, srcValue, classType);
        init(baseConfig, srcValue);
    }

    /**
     * get the configured key or the defaultValue if nothing matches by the
     * rangeValue
     *
     * <p>
     * After a positive rangeValue, zero rangeValues keep returning the last
     * value and step back one threshold every resetAfter ticks.
     * </p>
     *
     * @param rangeValue match the configuered ranges
     * @return property matched||default
     * @see #parseValue
     */
    public Object getProperty(final int rangeValue) {

        if (rangeValue > 0) {

            startCounterIfZero = true;
        } else if (startCounterIfZero || this.counter > 0) {

            if (startCounterIfZero) {
                lastReturnedIndex--;     // use the right position on resetAfter match
            }

            // tick 0 || starting tick over rangeValue again...

            startCounterIfZero = false;
            this.counter++;
        }

        if (rangeValue == 0 && this.counter > 0) {

            if (this.counter > resetAfter) {

                lastReturnedIndex--;

                this.counter = 1;    // start a new counting section
            }

            if (lastReturnedIndex >= 0) {

                // return the last value before ticking...
                return getPropertyByIndex(lastReturnedIndex);
            }
        }

        // usual stuff...
        return super.getProperty(rangeValue);
    }

    /**
     * get the set RestartAfter threshold
     * @return reset after X ticks
     */
    public int getResetAfter() {

        return resetAfter;
    }

    /**
     * number of zero ticks after which the next lower threshold value is used
     *
     * @param resetAfter
     */
    public void setResetAfter(final int resetAfter) {

        this.resetAfter = resetAfter;
    }

    /**
     * @param keyIndex
     * @return the objects value by its index
     */
    protected Object getPropertyByIndex(final int keyIndex) {

        int index = 0;

        for (final Iterator it = rangedParameters.keySet().iterator(); it.hasNext();) {

            final Integer key = (Integer) it.next();
            if (index == keyIndex) {

                return super.getPropertyByKey(key);
            }

            index++;
        }


        return null;
    }

    /**
     * @see RangedProperty#getPropertyByKey(java.lang.Object)
     */
    protected Object getPropertyByKey(final Object key) {

        // remember the index of the returned key

        int index = 0;

        for (final Iterator it = rangedParameters.keySet().iterator(); it.hasNext();) {

            final Integer curKey = (Integer) it.next();
            if (curKey.equals(key)) {

                // found
                lastReturnedIndex = index;
                break;
            }

            index++;
        }

        return super.getPropertyByKey(key);
    }

    /**
     * @param baseConfig
     * @param srcValue
     */
    protected void init(final Properties baseConfig, final String srcValue) {

        // reset threshold from <name>.resetAfter
        final String resetKey = new StringBuffer().append(srcValue).append( ".resetAfter").toString();

        if (baseConfig.getProperty(resetKey) != null) {

            try {

                setResetAfter(Integer.parseInt(StringUtils.trimToNull( baseConfig.getProperty(resetKey))));
            } catch (final NumberFormatException ex) {

                setResetAfter( 0);
            }
        } else {

            setResetAfter(0);
        }
    }
}
