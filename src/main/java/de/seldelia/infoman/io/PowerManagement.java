package de.seldelia.infoman.io;

public interface PowerManagement extends InfomanPlattformService {
	/** Returns power management module mode control
	 * 
	 * @return pm module mode control
	 */
	PowerManagementModeControl getPowerManagementModeControl();
	
	/**
	 * Liefert die Powersupply zurueck.
	 * @return die Stromversorgung
	 */
	public PowerSupply getPowerSupply();
	
	/** 
	 * @return Module Status
	 */
	public PowerMangementStatus getStatus() throws PowerManagementException; 
	/**
	 * Versionsinformation ueber PowerManagement Modulelektronik
	 * @return Version String
	 */
	public String getVersion() throws PowerManagementException;
	/**
	 * @param module name des Peripheriemoduls
	 * @return true wenn an
	 */
	public boolean isModuleState(String module) throws PowerManagementException;
	/**
	 * @param signal number of signal
	 * @return true wenn Signal vorhanden
	 */
	public boolean isWakeupSignal(int signal) throws PowerManagementException;
	
	/** Reset der Plattform
	 */
	public void reboot() throws PowerManagementException;
	/**
	 * @param module Perpheriemodulname
	 * @param state an / aus?
	 */
	public void setModuleState(String module, boolean state) throws PowerManagementException;
	
	
	/** Watchdog an oder aus
	 * 
	 * @param enabled
	 * @throws PowerManagementException
	 */
	public void setWatchdog(boolean enabled) throws PowerManagementException;

	/**
	 * shutdown of plattform if possible 
	 */
	public void shutdown() throws PowerManagementException;
	/**
	 * triggert den watchdog.
	 */
	public void triggerWatchdog() throws PowerManagementException;

}
