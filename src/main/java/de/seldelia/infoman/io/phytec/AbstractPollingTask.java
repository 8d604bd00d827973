package de.seldelia.infoman.io.phytec;

import java.util.TimerTask;

import org.apache.commons.logging.Log;

/**
 * Timer task that polls one input of {@link InfomanIOPhytecImpl} and turns
 * changes into IO events. Subclasses read the input in {@link #poll()} and
 * tell which addresses they accept in {@link #checkAddress(int)}.
 */
abstract class AbstractPollingTask extends TimerTask {

	/**
	 * The logger of the subclass.
	 */
	private final Log log;

	/**
	 * The IO implementation whose input is polled and which gets the events.
	 */
	protected InfomanIOPhytecImpl infomanIO;

	/**
	 * Address of the polled input.
	 */
	protected int address;

	/**
	 * Polling interval in milliseconds; 0 if not set.
	 */
	private long pollingInterval;

	/**
	 * True if rising values fire events.
	 */
	private boolean raiseEventsEnabled;

	/**
	 * True if falling values fire events.
	 */
	private boolean fallEventsEnabled;

	/**
	 * Creates the task.
	 * 
	 * @param log
	 *            the logger of the subclass
	 */
	protected AbstractPollingTask(Log log) {
		// The subclass passes its own logger, so poll failures are logged under the subclass
		// category.
		this.log = log;
	}

	/**
	 * @return the polling interval in milliseconds, 0 if not set
	 */
	public long getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * Binds the task to an input.
	 * 
	 * @param infomanIO
	 *            the IO implementation to read from and send events to
	 * @param address
	 *            address of the input
	 * @throws IllegalArgumentException
	 *             if the address is not valid for this kind of input
	 */
	public void initInputDevice(InfomanIOPhytecImpl infomanIO, int address) {
		// The address is checked before any field is set, so a rejected address leaves the task
		// bound to its previous input, or unbound.
		if (!checkAddress(address)) {
			throw new IllegalArgumentException("invalid address " + address);
		}
		this.infomanIO = infomanIO;
		this.address = address;
	}

	/**
	 * @return true if falling values fire events
	 */
	public boolean isFallEventsEnabled() {
		return fallEventsEnabled;
	}

	/**
	 * @return true if rising values fire events
	 */
	public boolean isRaiseEventsEnabled() {
		return raiseEventsEnabled;
	}

	/**
	 * Polls the input once; failures are logged, the task goes on.
	 */
	public void run() {
		// Everything is caught, including Errors, because an exception escaping run() ends the
		// Timer thread and cancels every other task on the same Timer. A failed poll is skipped,
		// and the next run polls again.
		try {
			poll();
		} catch (Throwable ex) {
			log.error("poll() of address " + address + " runs into", ex);
		}
	}

	/**
	 * @param fallEventsEnabled
	 *            true if falling values fire events
	 */
	public void setFallEventsEnabled(boolean fallEventsEnabled) {
		this.fallEventsEnabled = fallEventsEnabled;
	}

	/**
	 * @param pollingInterval
	 *            the polling interval in milliseconds
	 */
	public void setPollingInterval(long pollingInterval) {
		// Only stored here; nothing in this class checks it or reschedules the task when it
		// changes.
		this.pollingInterval = pollingInterval;
	}

	/**
	 * @param raiseEventsEnabled
	 *            true if rising values fire events
	 */
	public void setRaiseEventsEnabled(boolean raiseEventsEnabled) {
		this.raiseEventsEnabled = raiseEventsEnabled;
	}

	/**
	 * @param address
	 *            address of an input
	 * @return true if this task can poll the input at the address
	 */
	protected abstract boolean checkAddress(int address);

	/**
	 * Reads the input and adds events for changes to
	 * {@link #infomanIO}.
	 * 
	 * @throws Exception
	 *             if the input cannot be read
	 */
	protected abstract void poll() throws Exception;
}
