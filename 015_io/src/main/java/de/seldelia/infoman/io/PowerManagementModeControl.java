package de.seldelia.infoman.io;

import java.util.Properties;
import java.util.Set;

public interface PowerManagementModeControl {
	public static final int DISABLED = 0;
	public static final int ENABLED = 1;
	public static final int RISING = 2;
	public static final int FALLING = 3;
	public static final int BOTH = 4;
	
	/**
	 * suspend kind 
	 */
	public static final int PM_MODE_STANDBY = 0;
	/**
	 * suspend kind 
	 */
	public static final int PM_MODE_SUSPEND_TO_RAM = 1;
	/**
	 * suspend kind 
	 */
	public static final int PM_MODE_SUSPEND_TO_DISK = 2;
	
	Set getWakeupReasons() throws PowerManagementException;
	
	int getWakeupSourceState(final String wakeupSource) throws PowerManagementException;
	
	Set getWakeupSources() throws PowerManagementException;
	
	/**
	 * Initialized the implementated service
	 * @param config
	 */
	void initService(final Properties config);
	
	boolean isWakeupSourceConfigured(final String wakeupSource) throws PowerManagementException;
	
	void resetRTCAlarm();
	
	/**
	 * Sets the wakeup time
	 * @param sourceId
	 * @param date 	after this date wakeup routine will be executed
	 */
	void setRTCWakeup(final String sourceId, final String date) throws PowerManagementException;
	
	void setSleepMode(final int mode) throws PowerManagementException;
	
	void setWakeupSource(final String sourceId, final int state) throws PowerManagementException;
	
	void setWakeupSource(final String sourceId, final String state) throws PowerManagementException;
}
