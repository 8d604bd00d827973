package de.seldelia.infoman.io.can;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CheckTimeoutTimerTask extends TimerTask {
	private static final Log log = LogFactory.getLog(CheckTimeoutTimerTask.class);
	private CANBus canBus;
	private boolean timeoutReported;

	public CheckTimeoutTimerTask(final CANBus canBus) {
		this.canBus = canBus;
	}

	public void run() {
		try {
			if (!checkAndResetTimeoutFlag()) {
				if (!timeoutReported) {
					canBus.fireCANBusEvent(new CANBusException("continues read: no CAN messages received within configured timeout"));
					timeoutReported = true;
				}
			} else {
				timeoutReported = false;
			}
		} catch (Exception ex) {
			log.error("runs into", ex);
		}
	}


	/**
	 * checks timeout flag and reset flag ist up.
	 *
	 * @return boolean, false if atomic value is less equals 0, otherwise true
	 */
	private native boolean checkAndResetTimeoutFlag();
}
