package de.seldelia.infoman.io.phytec;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * describes a pin used by the power management
 */
public class PowerManagementPin {

    /**
     * read only access
     */
    public static final int READ_ONLY = 0;

    /**
     * read and write access
     */
    public static final int READWRITE = 1;

    /**
     * write only access
     */
    public static final int WRITE_ONLY = 2;

    /**
     * name of the pin
     */
    private final String name;

    /**
     * is the state of this pin low active or not
     */
    private final boolean lowActive;

    /**
     * access mode (read-, write-, readwrite-mode)
     * must be one of the constants READ_ONLY, READWRITE, WRITE_ONLY
     */
    private final int accessMode;

    /**
     * which bit is set for this pin (value 0 - 7)
     */
    private final int bitIndex;

    /**
     * on which pin index is this pin (value: 0 - 3)
     */
    private final int pinIndex;

    /**
     * constructor
     * 
     * @param name
     *            name of the pin
     * @param pinIndex
     *            on which pin index is this pin (value: 0 - 3)
     * @param bitIndex
     *            which bit is set for this pin (value 0 - 7)
     * @param accessMode
     *            access mode (read-, write-, readwrite-mode)
     *            must be one of the constants READ_ONLY, READWRITE, WRITE_ONLY
     */
    public PowerManagementPin(String name, int pinIndex, int bitIndex, int accessMode) {
        this(name, pinIndex, bitIndex, accessMode, false);
    }

    /**
     * constructor
     * 
     * @param name
     *            name of the pin
     * @param pinIndex
     *            on which pin index is this pin (value: 0 - 3)
     * @param bitIndex
     *            which bit is set for this pin (value 0 - 7)
     * @param accessMode
     *            access mode (read-, write-, readwrite-mode)
     *            must be one of the constants READ_ONLY, READWRITE, WRITE_ONLY
     * @param lowActive
     *            is the state of this pin low active or not
     */
    public PowerManagementPin(String name, int pinIndex, int bitIndex, int accessMode, boolean lowActive) {
        super();
        if (name == null || name.trim().equals("")) {
            throw new IllegalArgumentException("parameter name cannot be null or empty");
        }

        if (pinIndex < 0 || pinIndex > 3) {
            throw new IllegalArgumentException("unkown pinIxdex");
        }

        if (bitIndex < 0 || bitIndex > 7) {
            throw new IllegalArgumentException("unkown bitIndex");
        }

        switch (accessMode) {
        case READ_ONLY:
        case READWRITE:
        case WRITE_ONLY:
            // valid access mode
            break;
        default:
            throw new IllegalArgumentException("unkown access mode");
        }

        this.name = name;
        this.pinIndex = pinIndex;
        this.bitIndex = bitIndex;
        this.accessMode = accessMode;
        this.lowActive = lowActive;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PowerManagementPin)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        PowerManagementPin that = (PowerManagementPin) obj;

        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(name, that.name);
        eqBuilder.append(pinIndex, that.pinIndex);
        eqBuilder.append(bitIndex, that.bitIndex);
        eqBuilder.append(accessMode, that.accessMode);
        eqBuilder.append(lowActive, that.lowActive);
        return eqBuilder.isEquals();
    }

    // ----------------------------------------------------------------------
    /**
     * getter for property accessMode
     * 
     * @return value of property accessMode
     */
    public int getAccessMode() {
        return accessMode;
    }

    // ----------------------------------------------------------------------
    /**
     * getter for property bitIndex
     * 
     * @return value of property bitIndex
     */
    public int getBitIndex() {
        return bitIndex;
    }

    // ----------------------------------------------------------------------
    /**
     * get Mask for pin (1 << bitIndex)
     * 
     * @return mask for pin
     */
    public int getMask() {
        return 1 << getBitIndex();
    }

    // ----------------------------------------------------------------------
    /**
     * getter for property name
     * 
     * @return value of property name
     */
    public String getName() {
        return name;
    }

    // ----------------------------------------------------------------------
    /**
     * getter for property pinIndex
     * 
     * @return value of property pinIndex
     */
    public int getPinIndex() {
        return pinIndex;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        HashCodeBuilder hc = new HashCodeBuilder(29, 81);
        hc.append(name);
        hc.append(pinIndex);
        hc.append(bitIndex);
        hc.append(accessMode);
        hc.append(lowActive);
        return hc.toHashCode();
    }

    // ----------------------------------------------------------------------
    /**
     * getter for property lowActive
     * 
     * @return value of property lowActive
     */
    public boolean isLowActive() {
        return lowActive;
    }

    // ----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public String toString() {
        ToStringBuilder toStringBuilder;
        toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("name", name);
        toStringBuilder.append("pinIndex", pinIndex);
        toStringBuilder.append("bitIndex", bitIndex);
        toStringBuilder.append("accessMode", accessMode);
        toStringBuilder.append("lowActive", lowActive);
        return toStringBuilder.toString();
    }

}
