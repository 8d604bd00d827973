package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.impl.SWWatchdogTask;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Triggers the hardware watchdog through the power management service
 * (<code>infoman.service.power</code>) each time it runs.
 * <p>
 * While it is disabled (standby, shutdown) it triggers nothing. Once the
 * software watchdog is set, the hardware watchdog is only triggered as long
 * as the software watchdog keeps running: a software watchdog that did not
 * run for two of its check intervals lets the hardware watchdog expire.
 */
public class WatchdogTimerTask extends TimerTask {

    private static final Log log = LogFactory.getLog(WatchdogTimerTask.class);

    private volatile boolean enabled = true;

    private SWWatchdogTask swWatchdog;

    private PowerManagement powerManagement;

    /**
     * Enables or disables the triggering of the hardware watchdog.
     *
     * @param enabled <code>true</code> to trigger the watchdog
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the software watchdog whose liveness is the condition of each trigger.
     *
     * @param swWatchdog the software watchdog task
     */
    public void setSwWatchdog(SWWatchdogTask swWatchdog) {
        this.swWatchdog = swWatchdog;
    }

    public void run() {
        if (!enabled) {
            log.trace("run() disabled");
            return;
        }
        if (swWatchdog != null) {
            final long silence = System.currentTimeMillis() - swWatchdog.getLastRun();
            if (silence > 2 * swWatchdog.getCheckInterval()) {
                log.error("run() software watchdog did not run for " + silence + " ms, watchdog not triggered");
                return;
            }
        }
        try {
            if (powerManagement == null) {
                powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            }
            powerManagement.triggerWatchdog();
        } catch (Exception ex) {
            log.error("run() trigger watchdog", ex);
        }
    }
}
