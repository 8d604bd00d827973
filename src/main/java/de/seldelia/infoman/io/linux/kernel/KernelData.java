/*
 * Holds kernel figures such as process counts, CPU loads, idle time, uptime and version in a
 * mutable value object. The nine fields are written through setters and read through getters, and
 * nothing checks their values. equals, hashCode and toString each cover the same nine fields in
 * the same order, so two objects with equal fields compare equal and hash alike. The objects are
 * mutable, so changing a field after storing one in a hash-based collection changes its hash code.
 */
package de.seldelia.infoman.io.linux.kernel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Kerneldaten wie CPU-Last, Prozesse, Laufzeit und Version
 */
public class KernelData {
    /**
     * Anzahl der kompletten Prozesse
     */
    private int completProcessCount;

    /**
     * CPU-Last ueber fuenf Minuten
     */
    private double cpuLoadFiveMinute;

    /**
     * CPU-Last ueber eine Minute
     */
    private double cpuLoadOneMinute;

    /**
     * CPU-Last ueber zehn Minuten
     */
    private double cpuLoadTenMinute;

    /**
     * Leerlaufzeit
     */
    private double idleTime;

    /**
     * Zuletzt vergebene Prozess ID
     */
    private int lastPid;

    /**
     * Anzahl der Prozesse
     */
    private int processCount;

    /**
     * Laufzeit seit dem Booten
     */
    private double upTime;

    /**
     * Kernel Version
     */
    private String version;

    /**
     * Vergleicht alle Felder
     */
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false; instances of subclasses pass this
        // check.
        if (!(obj instanceof KernelData))
            return false;
        // Identity shortcut that skips the field comparison for the same object.
        if (this == obj)
            return true;

        final KernelData that = (KernelData) obj;
        // EqualsBuilder keeps a running result; once one pair differs, later appends do not change
        // it back to true.
        final EqualsBuilder eqBuilder = new EqualsBuilder();

        eqBuilder.append(completProcessCount, that.completProcessCount);
        // EqualsBuilder compares doubles through Double.doubleToLongBits, so NaN equals NaN and
        // 0.0 differs from -0.0.
        eqBuilder.append(cpuLoadFiveMinute, that.cpuLoadFiveMinute);
        eqBuilder.append(cpuLoadOneMinute, that.cpuLoadOneMinute);
        eqBuilder.append(cpuLoadTenMinute, that.cpuLoadTenMinute);
        eqBuilder.append(idleTime, that.idleTime);
        eqBuilder.append(lastPid, that.lastPid);
        eqBuilder.append(processCount, that.processCount);
        eqBuilder.append(upTime, that.upTime);
        // Two null versions count as equal, while null against non-null counts as unequal.
        eqBuilder.append(version, that.version);

        return eqBuilder.isEquals();
    }

    /**
     * @see #completProcessCount
     */
    public int getCompletProcessCount() {
        return completProcessCount;
    }

    /**
     * @see #cpuLoadFiveMinute
     */
    public double getCpuLoadFiveMinute() {
        return cpuLoadFiveMinute;
    }

    /**
     * @see #cpuLoadOneMinute
     */
    public double getCpuLoadOneMinute() {
        return cpuLoadOneMinute;
    }

    /**
     * @see #cpuLoadTenMinute
     */
    public double getCpuLoadTenMinute() {
        return cpuLoadTenMinute;
    }

    /**
     * @see #idleTime
     */
    public double getIdleTime() {
        return idleTime;
    }

    /**
     * @see #lastPid
     */
    public int getLastPid() {
        return lastPid;
    }

    /**
     * @see #processCount
     */
    public int getProcessCount() {
        return processCount;
    }

    /**
     * @see #upTime
     */
    public double getUpTime() {
        return upTime;
    }

    /**
     * @see #version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Berechnet einen HashCode anhand der ObjektElementen
     */
    public int hashCode() {
        // With the default constructor, HashCodeBuilder uses fixed seed and multiplier values, so
        // equal objects always get equal codes. Any field added to equals must also be added here.
        final HashCodeBuilder hc = new HashCodeBuilder();

        hc.append(completProcessCount);
        // Doubles are hashed through their long bit pattern, which matches how equals compares
        // them.
        hc.append(cpuLoadFiveMinute);
        hc.append(cpuLoadOneMinute);
        hc.append(cpuLoadTenMinute);
        hc.append(idleTime);
        hc.append(lastPid);
        hc.append(processCount);
        hc.append(upTime);
        // A null version adds only the multiplier step, so null is hashed consistently.
        hc.append(version);

        return hc.toHashCode();
    }

    /**
     * @see #completProcessCount
     */
    public void setCompletProcessCount(final int value) {
        // No setter checks its value; negative counts or loads are stored as given.
        this.completProcessCount = value;
    }

    /**
     * @see #cpuLoadFiveMinute
     */
    public void setCpuLoadFiveMinute(final double value) {
        this.cpuLoadFiveMinute = value;
    }

    /**
     * @see #cpuLoadOneMinute
     */
    public void setCpuLoadOneMinute(final double value) {
        this.cpuLoadOneMinute = value;
    }

    /**
     * @see #cpuLoadTenMinute
     */
    public void setCpuLoadTenMinute(final double value) {
        this.cpuLoadTenMinute = value;
    }

    /**
     * @see #idleTime
     */
    public void setIdleTime(final double value) {
        this.idleTime = value;
    }

    /**
     * @see #lastPid
     */
    public void setLastPid(final int value) {
        this.lastPid = value;
    }

    /**
     * @see #processCount
     */
    public void setProcessCount(final int value) {
        this.processCount = value;
    }

    /**
     * @see #upTime
     */
    public void setUpTime(final double value) {
        this.upTime = value;
    }

    /**
     * @see #version
     */
    public void setVersion(final String value) {
        this.version = value;
    }

    /**
     * Gibt alle Objekt Elemente als Text wieder
     */
    public String toString() {
        // The default style prints the class name and identity hash, followed by the bracketed
        // name=value pairs in the order they are appended.
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);

        toStringBuilder.append("completProcessCount", completProcessCount);
        toStringBuilder.append("cpuLoadFiveMinute", cpuLoadFiveMinute);
        toStringBuilder.append("cpuLoadOneMinute", cpuLoadOneMinute);
        toStringBuilder.append("cpuLoadTenMinute", cpuLoadTenMinute);
        toStringBuilder.append("idleTime", idleTime);
        toStringBuilder.append("lastPid", lastPid);
        toStringBuilder.append("processCount", processCount);
        toStringBuilder.append("upTime", upTime);
        // A null version is shown as <null>.
        toStringBuilder.append("version", version);

        return toStringBuilder.toString();
    }
}
