package de.seldelia.infoman.io;

public interface PowerSupply {

	public static final int NORMAL=0;
	public static final int BATTERY_OPERATION=1;

	public void addListener(PowerSupplyListener l) ;
	
	/**
	 * Batteriespannung
	 */
	public double getBatteryVoltage() throws PowerManagementException;
	/** input voltage.
	 * @return input voltage in volts
	 */
	public double getInputVoltage() throws PowerManagementException;
	
	/**
	 * @return NORMAL or BATTERY_OPERATION
	 */
	public int getPowerSupplyMode() throws PowerManagementException;
	
	
	public void init(PowerSupplyListener l) throws PowerManagementException;
	
	public boolean isBatteryCharging() throws PowerManagementException;
	public boolean isBatteryFault() throws PowerManagementException;
	public boolean isBatteryReadyToCharge() throws PowerManagementException;
	
	/**
	 * Batterietest
	 * @return true, wenn Batterietest
	 * @throws PowerManagementException
	 */
	public boolean isBatteryTest() throws PowerManagementException;
	public boolean isBatteryTopOfCharge() throws PowerManagementException;
	
	
	public void removeListener(PowerSupplyListener l);
	
	
	/** Batterytest
	 * @param enabled true, Batterytest anwerfen
	 */
	public void setBatteryTest(boolean enabled) throws PowerManagementException;
}
