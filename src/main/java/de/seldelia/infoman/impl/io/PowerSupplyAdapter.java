/*
 * Mirrors power supply readings onto the blackboard under item names taken from the configuration.
 * On the target platform init fetches the power management service, publishes the current supply
 * mode, then registers this adapter with the supply so later changes arrive through the callbacks.
 * Every callback goes through a setItem overload, which writes only when its configuration key
 * names a non-blank item.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerSupplyListener;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.util.Properties;

public class PowerSupplyAdapter implements PowerSupplyListener {

	private Properties properties;

	public void batteryCharging(boolean state) {
		setItem("powersupply.batteryChargingItem", state);
	}

	public void batteryFault(boolean state) {
		setItem("powersupply.batteryFaultItem", state);
	}

	public void batteryReadyToCharge(boolean state) {
		setItem("powersupply.batteryReadytoChargeItem", state);
	}

	public void batteryTopOfCharge(boolean state) {
		setItem("powersupply.batteryTopOfChargeItem", state);
	}

	public void init(Properties properties) throws Exception {
		this.properties = properties;
		// Off the target platform no power supply is registered, so the callbacks receive no
		// readings from it.
		if (PlatformUtil.isTargetPlatform()) {
			PowerManagement powerManagement = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			// The current mode is published before the listener is added, so the blackboard holds
			// it before any change arrives.
			powerSupplyMode(powerManagement.getPowerSupply().getPowerSupplyMode());
			powerManagement.getPowerSupply().init(this);
			powerManagement.getPowerSupply().addListener(this);
		}
	}

	public void powerSupplyBatteryVoltage(double voltage) {
		setItem("powersupply.batteryVoltageItem", voltage);
	}

	public void powerSupplyBatteryVoltageRaw(int voltage) {
		setItem("powersupply.batteryVoltageItemRaw", voltage);
	}

	public void powerSupplyMode(int mode) {
		setItem("powersupply.supplyModeItem", mode);
		// Mode 1 marks battery operation and every other value counts as normal, so exactly one of
		// the two flags is true.
		switch (mode) {
		case 1:
			setItem("powersupply.mode.batteryItem", true);
			setItem("powersupply.mode.normalItem", false);
			break;
		default:
			setItem("powersupply.mode.normalItem", true);
			setItem("powersupply.mode.batteryItem", false);
			break;
		}
	}

	public void powerSupplyVoltage(double voltage) {
		setItem("powersupply.voltageItem", voltage);
	}

	public void powerSupplyVoltageRaw(int voltage) {
		setItem("powersupply.voltageItemRaw", voltage);
	}

	protected void setItem(String key, boolean state) {
		String item = properties.getProperty(key);
		// A missing or whitespace-only key leaves the item unset; the item name itself is used
		// untrimmed.
		if (item != null && !item.trim().equals("")) {
			Main.blackboard.put(item, new Boolean(state));
		}
	}

	protected void setItem(String key, double value) {
		String item = properties.getProperty(key);
		if (item != null && !item.trim().equals("")) {
			Main.blackboard.put(item, new Double(value));
		}
	}

	protected void setItem(String key, int value) {
		String item = properties.getProperty(key);
		if (item != null && !item.trim().equals("")) {
			Main.blackboard.put(item, new Integer(value));
		}
	}

}
