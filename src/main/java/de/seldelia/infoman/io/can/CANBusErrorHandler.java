/*
 * Restarts the CAN bus after serious controller errors. When an error event carries a CAN message
 * whose flags show bus-off or error-passive, it schedules a task on a shared timer. After
 * initDelay milliseconds that task closes and reopens the bus while holding the bus object's lock.
 * Errors without a message are only traced, and message events are ignored.
 */
package de.seldelia.infoman.io.can;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CANBusErrorHandler implements CANReceiver {
	private static final Log log = LogFactory.getLog(CANBusErrorHandler.class);
	/**
	 * One timer thread is shared by every handler, so reopen tasks run one after another.
	 */
	private static final Timer timer = new Timer();
	protected static final int DEFAULT_INIT_DELAY = 0;

	private final CANBus canBus;

	private int initDelay = DEFAULT_INIT_DELAY;

	public CANBusErrorHandler(final CANBus canBus) {
		log.trace("created");
		this.canBus = canBus;
	}

	public void canBusOnError(IOException ex) {
		log.trace("canBusOnError()");
		if (ex instanceof CANBusException && ((CANBusException) ex).getMsg() != null) {
			int flags = ((CANBusException) ex).getMsg().getFlags();
			log.trace("canBusOnError() exception regonized");

			if ((flags & (CANMessage.MSG_BUSOFF | CANMessage.MSG_PASSIVE)) > 0) { // device was in buss off or passiv state
				// The delay is read when the task is scheduled, so later setInitDelay calls do not
				// affect a pending task; a negative delay makes Timer.schedule throw
				// IllegalArgumentException.
				timer.schedule(new InitTask(this), initDelay);
				log.trace("canBusOnError() initTask scheduled");
			}
		}
		log.trace("canBusOnError() done");
	}

	public void canBusOnMessage(CANMessage msg) {
	}

	public int getInitDelay() {
		return initDelay;
	}

	public void setInitDelay(int initDelay) {
		if (log.isTraceEnabled()) {
			log.trace("setInitDelay(): " + initDelay);
		}
		this.initDelay = initDelay;
	}

	protected void init() {
		log.trace("init()");
		try {
			// Locking on the bus keeps other code that locks the same object from using it between
			// close and open.
			synchronized (canBus) {
				log.trace("init() --------------------------------------------");
				canBus.close();
				canBus.open();
			}
			log.trace("init() done");
		} catch (Exception ex) {
			log.error("runs during init() into", ex);
		}
	}

	//
	//  helper classes
	//

	static class InitTask extends TimerTask {
		private final CANBusErrorHandler outer;

		InitTask(CANBusErrorHandler outer) {
			this.outer = outer;
		}

		public void run() {
			outer.init();
		}
	}
}
