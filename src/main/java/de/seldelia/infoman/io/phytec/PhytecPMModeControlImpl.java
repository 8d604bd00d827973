/*
 * Controls power management on a Linux board through sysfs: wakeup sources are read from and
 * written to /sys/power/wakeup, and sleep is entered by writing a state name to /sys/power/state.
 * Every query re-reads the wakeup file and parses each line into a WakeupConfiugration keyed by
 * name, so nothing is cached between calls. Changes go through setWakeupSource, which checks the
 * state code, skips sources already in that state and re-reads the file to confirm the change.
 * setRTCWakeup only stores the RTC mode and time and toggles the RTC source; setSleepMode programs
 * the alarm from those fields just before sleeping, so setRTCWakeup must be called first. An
 * optional yellow-LED toggle, switched on in initService, wraps each sleep.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.PowerManagementModeControl;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhytecPMModeControlImpl implements PowerManagementModeControl {

	// ----------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(PhytecPMModeControlImpl.class);

	// ----------------------------------------------------------------------
	protected final static String WAKEUP_FILENAME = "/sys/power/wakeup";

	protected static final String STATE_FILENAME = "/sys/power/state";

	// ----------------------------------------------------------------------
	protected static final String STATUS_DISABLED = "0";

	/**
	 * Tokens that getStateStr writes to the wakeup file: codes 0 and 1 become these digit strings,
	 * and codes 2 and 3 become the edge names below.
	 */
	protected static final String STATUS_ENABLED = "1";

	protected static final String STATUS_RISING = "rising";

	protected static final String STATUS_FALLING = "falling";

	/**
	 * Sleep state names that setSleepMode writes for modes 0 and 1; no other mode has a name, and
	 * all others are rejected.
	 */
	protected static final String PM_MODE_STANDBY_STATE = "standby";

	protected static final String PM_MODE_SUSPEND_TO_RAM_STATE = "mem";

	// ----------------------------------------------------------------------
	protected ExecService execService;

	/**
	 * Set only by initService; when true, beforeSleepMode and onWakeup run the pxaregs command to
	 * switch the yellow LED around each sleep.
	 */
	protected boolean yellowLEDstandbyHandlingEnabled = false;

	// ----------------------------------------------------------------------
	private String rtcMode;

	/**
	 * rtcMode and this field are stored by setRTCWakeup and read by setSleepMode; the time is
	 * "H:M" text, a clock time in mode "time" or an offset in mode "interval".
	 */
	private String rtcWakeupTime;

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public Set getWakeupReasons() throws PowerManagementException {
		// Holds the names of sources whose parsed line reports a triggered wakeup; the set is
		// empty if none are triggered.
		Set reasons = new HashSet();
		Map configuration = getWakeupConfiguration();
		Iterator it = configuration.values().iterator();
		while (it.hasNext()) {
			WakeupConfiugration config = (WakeupConfiugration) it.next();
			if (config.isTriggered()) {
				reasons.add(config.getName());
			}
		}
		return reasons;
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public int getWakeupSourceState(String wakeupSource) throws PowerManagementException, IllegalArgumentException {
		Map configs = getWakeupConfiguration();
		// A name that is not in the wakeup file raises IllegalArgumentException rather than
		// PowerManagementException.
		if (configs.containsKey(wakeupSource)) {
			WakeupConfiugration config = (WakeupConfiugration) configs.get(wakeupSource);
			return config.getStatus();
		}
		throw new IllegalArgumentException("unkown wakeup source");
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public Set getWakeupSources() throws PowerManagementException {
		Set reasons = new HashSet();
		Map configuration = getWakeupConfiguration();
		Iterator it = configuration.values().iterator();
		while (it.hasNext()) {
			WakeupConfiugration config = (WakeupConfiugration) it.next();
			reasons.add(config.getName());
		}
		return reasons;
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void initService(final Properties props) {
		try {
			// Both services come from the shared registry. Any failure here, including a missing
			// service or a non-numeric CPU revision, is only logged; LED handling then stays off
			// and execService may stay unset.
			execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
			InfomanEnvInformation infomanEnv = (InfomanEnvInformation) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
			// LED handling is turned on only when the OS version text contains 2.6.24 and the CPU
			// revision parses to 8 or more.
			if (infomanEnv.getOSVersion().indexOf("2.6.24") > -1) {
				java.util.Properties cpuInfo = infomanEnv.getCPUinfo();
				if (Integer.parseInt(cpuInfo.getProperty("CPU revision")) >= 8)
					yellowLEDstandbyHandlingEnabled = true;
			}
		} catch (Exception ex) {
			log.error("runs into", ex);
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public boolean isWakeupSourceConfigured(String wakeupSource) throws PowerManagementException {
		// Any non-zero state counts as configured, so rising (2) and falling (3) return true, as
		// does enabled (1).
		return getWakeupSourceState(wakeupSource) != 0;
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public native void resetRTCAlarm();

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public native void setRTCTime(int hours, int minutes, int day, int month, int year);

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void setRTCWakeup(String mode, String time) throws PowerManagementException {
		log.trace("setRTCWakeup()");
		rtcMode = mode;
		rtcWakeupTime = time;
		// Any mode other than none enables the RTC source with state 1. The alarm time is not
		// programmed here; setSleepMode does that from the stored fields.
		if (mode.equals("none")) {
			setWakeupSource("RTC", 0);
			log.trace("RTC Wakeup disabled");
		} else {
			setWakeupSource("RTC", 1);
			log.trace(new StringBuffer().append("RTC Time set to: ").append(time).toString());
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void setSleepMode(int sleepMode) throws PowerManagementException {
		try {
			Writer writer = new FileWriter(STATE_FILENAME);

			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			// Mode time splits the text at the first colon into hours and minutes and keeps
			// today's date. For example, 07:15 sets 7 and 15 with the current day. The month is
			// passed as Calendar's zero-based value. If no mode has been stored, no alarm is set.
			if ("time".equals(rtcMode)) {
				log.trace("set RTC wakeup as time");
				setRTCTime(Integer.parseInt(rtcWakeupTime.substring(0, rtcWakeupTime.indexOf(":"))), Integer
						.parseInt(rtcWakeupTime.substring(rtcWakeupTime.indexOf(":") + 1)), cal
						.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			} else if ("interval".equals(rtcMode)) {
				log.trace("set RTC wakeup as interval");
				// Mode interval adds the offset to now and lets Calendar roll over. For example,
				// 22:50 plus 1:30 gives 00:20 on the next day, and that rolled date is passed on.
				cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(rtcWakeupTime.substring(0, rtcWakeupTime.indexOf(":"))));
				cal.add(Calendar.MINUTE, Integer.parseInt(rtcWakeupTime.substring(rtcWakeupTime.indexOf(":") + 1)));
				setRTCTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.DAY_OF_MONTH), cal
						.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			}

			try {
				// The LED goes on before the state is written. The finally block turns it off
				// again after the write returns or fails, including when the mode is rejected.
				beforeSleepMode();
				// write to phytec special file
				switch (sleepMode) {
				case 0:
					log.trace("switch to standby");
					writer.write(PM_MODE_STANDBY_STATE);
					break;
				case 1:
					log.trace("switch to suspend to ram");
					writer.write(PM_MODE_SUSPEND_TO_RAM_STATE);
					break;
				case 2:
					throw new UnsupportedOperationException("sleepMode: 'Suspend to disk' not supported");
				default:
					throw new UnsupportedOperationException(new StringBuffer().append("sleepMode: ").append(sleepMode)
							.append(" not supported").toString());
				}
				// FileWriter buffers its output, so the state name reaches the kernel only here.
				writer.flush();
				log.trace("setSleepMode() done");
			} finally {
				onWakeup();
				writer.close();
			}
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("setSleepMode() runs into", ex);
			}
			throw new PowerManagementException(ex.getMessage());
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void setWakeupSource(String wakeupSource, String state) throws PowerManagementException {
		// Names are matched without regard to case and mapped to codes: enabled 1, disabled 0,
		// rising 2, falling 3. getStateStr later turns these codes into the file tokens.
		if (state.equalsIgnoreCase("enabled")) {
			setWakeupSource(wakeupSource, 1);
		} else if (state.equalsIgnoreCase("disabled")) {
			setWakeupSource(wakeupSource, 0);
		} else if (state.equalsIgnoreCase(STATUS_RISING)) {
			setWakeupSource(wakeupSource, 2);
		} else if (state.equalsIgnoreCase("falling")) {
			setWakeupSource(wakeupSource, 3);
		} else {
			throw new IllegalArgumentException("unkown state");
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void setWakeupSource(String wakeupSource, int state) throws PowerManagementException {
		// Codes 0 to 3 fall through to one shared path; any other code is rejected.
		switch (state) {
		case 0:
		case 1:
		case 3:
		case 2:
			Map configs = getWakeupConfiguration();
			if (configs.containsKey(wakeupSource)) {
				WakeupConfiugration config = (WakeupConfiugration) configs.get(wakeupSource);
				// A source whose line says wakeup is not possible is refused, and a state that is
				// already set returns early without writing.
				if(config.isWakeupPossible()) {
                if (config.getStatus() == state) {
                    log.trace("setWakeupSource() already configured");
                    return;
                }

				try {
					writeWakeupConfig(wakeupSource, getStateStr(state));
				} catch (IOException ex) {
					log.error("setWakeupSource() runs during write into", ex);
					throw new PowerManagementException("write error");
				}

                    // Re-reads and re-parses the wakeup file to confirm the kernel took the value;
                    // a mismatch raises PowerManagementException.
                    if (getWakeupSourceState(wakeupSource) != state) {
    					throw new PowerManagementException("set state was not succesful");
    				}
				} else {
				    throw new IllegalArgumentException("wakeup not possible");
                }
			} else {
				throw new IllegalArgumentException(
						new StringBuffer().append("unkown wakeup source: ").append(wakeupSource).toString());
			}

			break;
		default:
			throw new IllegalArgumentException("unkown state");
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * called before phytec specific sleep mode is triggered
	 */
	protected void beforeSleepMode() {
		if (yellowLEDstandbyHandlingEnabled) {
			setYellowLED(true);
		}
	}

	// ----------------------------------------------------------------------
	protected String getStateStr(int state) {
		// Maps codes to file tokens: 0 to 0, 1 to 1, 2 to rising and 3 to falling.
		switch (state) {
		case 0:
			return STATUS_DISABLED;
		case 1:
			return STATUS_ENABLED;
		case 3:
			return STATUS_FALLING;
		case 2:
			return STATUS_RISING;
		default:
			throw new IllegalArgumentException(new StringBuffer().append("unkown state: ").append(state).toString());
		}
	}

	// ----------------------------------------------------------------------
	protected Map getWakeupConfiguration() throws PowerManagementException {
		try {
			// Reads the file fresh on each call. An I/O failure becomes PowerManagementException,
			// and the cause is only logged.
			return parseWakeupConfiguration(readWakeupConfiguration());
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("getWakeupConfiguration() runs into", ex);
			}
			throw new PowerManagementException("can't get wakeup configuration");
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * called after wakeup
	 */
	protected void onWakeup() {
		if (yellowLEDstandbyHandlingEnabled) {
			setYellowLED(false);
		}
	}

	// ----------------------------------------------------------------------
	protected Map parseWakeupConfiguration(List wakeupFile) {
		// Keeps one entry per line, keyed by the parsed name. If two lines share a name, the later
		// one wins, and an empty file yields an empty map.
		Map configurations = new HashMap(wakeupFile.size());
		Iterator it = wakeupFile.iterator();
		while (it.hasNext()) {
			WakeupConfiugration config = WakeupConfiugration.parse((String) it.next());
			configurations.put(config.getName(), config);
			log.trace(config);
		}
		return configurations;
	}

	// ----------------------------------------------------------------------
	protected List readWakeupConfiguration() throws IOException {
		// Returns every line in file order without line terminators; the reader is closed even if
		// reading fails.
		List list = new ArrayList();
		BufferedReader reader = new BufferedReader(new FileReader(WAKEUP_FILENAME));

		try {
			String line = null;
			do {
				line = reader.readLine();
				if (line != null)
					list.add(line);
			} while (line != null);
		} finally {
			reader.close();
		}
		return list;
	}

	// ----------------------------------------------------------------------
	protected void setYellowLED(boolean on) {
		// Runs pxaregs on GPDR0 with one of two fixed values chosen by on. The call blocks until
		// the command finishes, and an IOException is logged, not thrown.
		String[] cmdarray = { "pxaregs", "GPDR0", on ? "0x0BB2D819" : "0x0BB3D819" };
		try {
			execService.executeBlocking(cmdarray);
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuffer().append("runs during setYellowLED(").append(on).append(") into")
						.toString(), ex);
			}
		}
	}

	// ----------------------------------------------------------------------
	protected void writeWakeupConfig(String wakeupSource, String status) throws IOException {
		// Writes source, a space and status with no line break, for example RTC 1, opening the
		// file anew on each call.
		Writer writer = new FileWriter(WAKEUP_FILENAME);
		writer.write(wakeupSource);
		writer.write(' ');
		writer.write(status);
		writer.flush();
		writer.close();
	}

}
