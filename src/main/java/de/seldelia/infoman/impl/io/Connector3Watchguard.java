/*
 * Watches whether a device is attached to connector 3 and publishes the inverse as a Boolean on a
 * configured blackboard item: TRUE when disconnected, FALSE when connected. initService reads the
 * configuration and picks a strategy: in analog mode this task is scheduled on the shared timer to
 * poll an analog input; in digital mode an inner listener reads the input once and then reacts to
 * IO events. Both paths go through updatedConnectorState. initService must run before run or
 * connector3Connected, since checkRunner is set only there.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.io.InfomanIOListener;
import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IO Adapter for Connector3 handling.
 * Sets the configured blackboard item to true when no external device on Connector
 * 3 is connected, else false.
 * Implements different modes of operation:
 * <li>analogInput: check connector 3 connection in a fixed interval, by analog input
 * <li>digitalInput: register as infomanIO listener and wait for the disconnect or connect of connector 3 
 */
public class Connector3Watchguard extends TimerTask implements InfomanPlattformService, Singleton, CheckRunner {

	/** Logger */
	private static final Log log = LogFactory.getLog(Connector3Watchguard.class);

	protected InfomanIO infomanIO;
	protected Timer timer;
	protected String blackbortOutputItem;
	protected Blackboard blackboard;
	
	private boolean initialized;

	private CheckRunner checkRunner;
	int address;
	/**
	 * Last published state; meaningful only once initialized is true.
	 */
	private boolean cachedConnectedStatus;
	
	protected static boolean isEnabled(Properties configuration) {
		return ConfigParserUtil.parseBoolean(configuration
				.getProperty("io.connector3.detection"));
	}

	public void initService(Properties configuration) throws Exception {
		blackboard = Main.blackboard;
		infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

		// When disabled, the blackboard and IO references are still set, but nothing is scheduled
		// or written.
		if (!isEnabled(configuration)) {
			log.trace("disabled");
			return;
		}
		blackbortOutputItem = configuration
				.getProperty("io.connector3.detection.item");
		String mode = configuration.getProperty("io.connector3.mode");
		if (mode.equals("analogInput")) {
			long checkInterval = ConfigParserUtil.getLong(configuration,
					"io.connector3.detection.analog.interval");
			address = ConfigParserUtil.getInteger(configuration,
					"io.connector3.detection.analog.inputAddress");
			checkRunner = new AnalogCheckRunner();
			// Initial delay 0 runs the first check immediately, then every checkInterval
			// milliseconds.
			Main.timer.scheduleAtFixedRate(this, 0, checkInterval);
		} else if (mode.equals("digitalInput")) {
			address = ConfigParserUtil.getInteger(configuration,
					"io.connector3.detection.digital.inputAddress");
			DigitalInputRunner runner = new DigitalInputRunner(); 
			infomanIO.addInfomanIOListener(runner);
			checkRunner = runner;
			// An initial read puts the current state on the blackboard before any IO event
			// arrives.
			boolean connected = checkRunner.connector3Connected();
			updatedConnectorState(connected);

		} else {
			log.warn("unkown mode: '" + mode + "'");
		}

	}
	
	public void run() {
		try {
			boolean connected = checkRunner.connector3Connected();
			updatedConnectorState(connected);
		} catch (Exception ex) {
			log.error("runs into", ex);
		}
	}

	protected void updatedConnectorState(boolean connected) {
		// Writes happen only on the first call or a change. For example, connected true then true
		// again skips the second write; a later false writes TRUE.
		if ( initialized && cachedConnectedStatus == connected ) {
			return;
		}
		if (!connected) {
			blackboard.put(blackbortOutputItem, Boolean.TRUE);
		} else {
			blackboard.put(blackbortOutputItem, Boolean.FALSE);
		}
		initialized = true;
		cachedConnectedStatus = connected;
	}

	public boolean connector3Connected() throws IOException {
		return checkRunner.connector3Connected();
	}
	
	class DigitalInputRunner implements CheckRunner, InfomanIOListener {

		public boolean connector3Connected() throws IOException {
			return infomanIO.getDigitalInput(address);
		}

		public void infomanIOEvent(InfomanIOEvent event) {
			// Only events of type 0 for the configured address count; any other event is ignored.
			if ( event.getType()==0
					&& event.getAddress() == address) {
				boolean connected = event.isBooleanValue();
				updatedConnectorState(connected);
			}
		}
	}
	
	class AnalogCheckRunner implements CheckRunner {
		public boolean connector3Connected() throws IOException {
			int value = infomanIO.getAnalogInput(address);
			// Any non-negative reading counts as connected. For example, 0 gives connected, so the
			// item becomes FALSE; -1 gives disconnected, so it becomes TRUE.
			return value >= 0;
		}
	}
	
}
