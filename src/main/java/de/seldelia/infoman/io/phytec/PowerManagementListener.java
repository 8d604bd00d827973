package de.seldelia.infoman.io.phytec;

/**
 * Receives the status changes of the power management coprocessor.
 * 
 * @see PhytecPowerManagement#addListener(PowerManagementListener)
 */
public interface PowerManagementListener {

	/**
	 * Called when a status message of the coprocessor changed one of the
	 * observed values (analog inputs, counters, counter frequencies or port
	 * pins) by more than its fire delta.
	 * 
	 * @param event
	 *            the new status; its fire mask tells what changed
	 */
	void powerManagementEvent(PowerManagementEvent event);
}
