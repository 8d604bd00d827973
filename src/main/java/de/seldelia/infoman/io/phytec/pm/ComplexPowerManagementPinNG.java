package de.seldelia.infoman.io.phytec.pm;

import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.phytec.PowerManagementPin;

/**
 * A module of the power management that is not a single pin of the
 * coprocessor but is switched by a sequence of operations (e.g. the GSM modem,
 * ethernet, wifi). {@link SerialPowerManagementIOAdapter} hands reading and
 * setting of its state to the subclass.
 */
public abstract class ComplexPowerManagementPinNG extends PowerManagementPin {

	/**
	 * Creates the module. It occupies no coprocessor pin; pin and bit index
	 * are 0.
	 * 
	 * @param name
	 *            name of the module
	 * @param accessMode
	 *            one of {@link PowerManagementPin#READ_ONLY},
	 *            {@link PowerManagementPin#READWRITE},
	 *            {@link PowerManagementPin#WRITE_ONLY}
	 */
	public ComplexPowerManagementPinNG(String name, int accessMode) {
		super(name, 0, 0, accessMode);
	}

	/**
	 * Reads the state of the module.
	 * 
	 * @param ioAdapter
	 *            the power management
	 * @return true if the module is on
	 * @throws PowerManagementException
	 *             if the state cannot be read
	 */
	public abstract boolean isState(SerialPowerManagementIOAdapter ioAdapter)
			throws PowerManagementException;

	/**
	 * Switches the module.
	 * 
	 * @param ioAdapter
	 *            the power management
	 * @param state
	 *            true to switch on
	 * @throws PowerManagementException
	 *             if switching fails
	 */
	public abstract void setState(SerialPowerManagementIOAdapter ioAdapter,
			boolean state) throws PowerManagementException;
}
