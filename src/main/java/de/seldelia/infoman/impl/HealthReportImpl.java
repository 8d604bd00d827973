package de.seldelia.infoman.impl;

/**
 * A health report that counts named occurrences. The unit's health report
 * registers itself with {@link HealthReportUtil}, through which any part of the
 * unit increases a counter.
 */
public interface HealthReportImpl {

    /**
     * Increases a counter of the health report.
     *
     * @param counter name of the counter
     * @param incValue value to add
     */
    public void increaseCounter(String counter, int incValue);
}
