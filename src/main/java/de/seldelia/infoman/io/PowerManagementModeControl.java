package de.seldelia.infoman.io;

import java.util.Set;

/** Allows a platfom to configure the power management module in use for
 * standby operation
 */
public interface PowerManagementModeControl {
	
	/** see setWakeupSource */
	public int DISABLED = 0;
	
	/** see setWakeupSource */
	public int ENABLED = 1;
	
	/** see setWakeupSource */
	public int RISING = 2;
	
	/** see setWakeupSource */
	public int FALLING = 3;
	
	/** see setSleepMode */
	public int PM_MODE_STANDBY = 0;
	
	/** see setSleepMode */
	public int PM_MODE_SUSPEND_TO_RAM = 1;

	/** see setSleepMode */
	public int PM_MODE_SUSPEND_TO_DISK = 2;

	/**
	 * @return Set of wakeup reason ids as Wakeup pattern, {} for none
	 */
	public Set getWakeupReasons() throws PowerManagementException;
	
	/**
	 * @param pm_wakeup_id pm wakeup id (e.g. "USB0" for usb0)
	 * @return state of wakup source
	 * @throws PowerManagementException
	 */
	public int getWakeupSourceState(String pm_wakeup_id) throws PowerManagementException;
	
	/**
	 * @return Set of wakeup ids available on platform  (e.g. "RTC", "USB0")
	 */
	public Set getWakeupSources() throws PowerManagementException;	
	
	/** Checks if a wakeup source is configured
	 * 
	 * @param pm_wakeup_id see getWakeupSources method
	 * @return true, if a wakeup source is configured
	 * @throws PowerManagementException
	 */
	public boolean isWakeupSourceConfigured(String pm_wakeup_id) throws PowerManagementException;
	
	/**
	 * Clears a Wakeup alarm on the RTC device
	 */
	public void resetRTCAlarm();
	/** Configures an RTC based wakeup alarm 
	 * 
	 * @param rtc the rtc, used to set the alarm, so rtc.1 referes to /dev/rtc1. (/dev/rtc works to, level 0 assumed then)
	 * @param timeParam the alarm time. See man rtcwakeup, e.g. +36 means 36 seconds from now.
	 * @throws PowerManagementException
	 */
	
	public void setRTCWakeup (String rtc, String timeParam) throws PowerManagementException;
	/** Sets the state for sleep, i.e. for the management included with suspend command (see /sys/power).
	 * 
	 * @param sleepModeId
	 * @throws PowerManagementException throws, if sleepModeId is invalid, else none.
	 */
	public void setSleepMode(int sleepModeId) throws PowerManagementException;
	
	/** Configures a wakeup source.
	 * 
	 * @param pm_wakeup_id 
	 * @param mode see class constants (DISABLED, ENABLED, RISING, FALLING)
	 */
	public void setWakeupSource(String pm_wakeup_id, int mode) throws PowerManagementException;
	
	/** Advanced configration of wakeup source, by configuring the /sys/device/... entries
	 * 
	 * @param systemDirectory the system directory to configure (name of /sys/devices entry 
	 * @param configuration additional parameters, see man page file
	 * @throws Throws PowerManagementException if something goes wrong
	 */
	public void setWakeupSource(String systemDirectory, String configuration)throws PowerManagementException;
	
	
}
