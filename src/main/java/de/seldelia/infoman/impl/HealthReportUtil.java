/*
 * Forwards counter increments to one shared HealthReportImpl, which must be registered first;
 * failures are logged, never thrown.
 */
package de.seldelia.infoman.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HealthReportUtil
{
	/**
	 * During class initialization the cached class field is still null, so classForName runs once
	 * and stores its result.
	 */
	private static final Log log = LogFactory.getLog(HealthReportUtil.healthReportUtilClass == null ? HealthReportUtil.healthReportUtilClass = classForName("de.seldelia.infoman.impl.HealthReportUtil") : HealthReportUtil.healthReportUtilClass);
	private static HealthReportImpl healthReportImpl;
	
	public static void setHealthReportImpl (HealthReportImpl healthReport) {
		// Only the first registration takes effect; later calls just log a warning.
		if (healthReportImpl != null)
			log.warn("healthReport instance is already set!");
		else
			healthReportImpl = healthReport;
	}

	public static void increaseCounter (String counterName, int value) {
		// Before registration the null instance throws NullPointerException, which is caught and
		// logged here.
		try {
			healthReportImpl.increaseCounter(counterName, value);
		} catch (Exception ex) {
			log.error("increaseCounter", ex);
		}
	}

	static Class classForName(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class healthReportUtilClass;
}
