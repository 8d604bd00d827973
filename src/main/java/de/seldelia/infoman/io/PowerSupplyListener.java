/*
 * Callbacks for battery state flags, power supply mode, and supply and battery voltages, both as
 * double values and as raw ints.
 */
package de.seldelia.infoman.io;

public interface PowerSupplyListener  {

	public void batteryCharging(boolean state);
	public void batteryFault(boolean state);
	public void batteryReadyToCharge(boolean state);
	public void batteryTopOfCharge(boolean state);
	public void powerSupplyBatteryVoltage(double v);
	public void powerSupplyBatteryVoltageRaw(int v);
	public void powerSupplyMode(int mode);
	public void powerSupplyVoltage(double v);
	public void powerSupplyVoltageRaw(int voltage);
	
}
