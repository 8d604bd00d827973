/*
 * Powers the device down when a configured rule resets. The rule callback starts a daemon thread
 * that queues a "standby" state event, stops communication, and switches off the configured power
 * rails. That thread then stops the watchdog trigger and asks the power management service to shut
 * down. The unit, state model and state ids must be set through the setters before a rule fires,
 * because run() puts them into the event. If shutdown throws, the thread re-enables the watchdog,
 * switches the event queue to persistence mode and tries to reboot.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens for rule firings and serves as the body of its own shutdown thread.
 */
public class ShutdownHandler extends AbstractHandler
        implements RuleListener, Runnable {

    private static final Log log = LogFactory.getLog(ShutdownHandler.class);

    private static final String POWER_SUPPLY_5V_CONFIG_KEY = "powermanagement.shutdown.5V";

    private static final String POWER_SUPPLY_GSM_CONFIG_KEY = "powermanagement.shutdown.gsm";

    private static final String POWER_SUPPLY_IO_CONFIG_KEY = "powermanagement.shutdown.io";

    protected static final String SOURCE_RULES_CONFIG_KEY = "powermanagement.shutdown";

    /**
     * Obtained only when PlatformUtil.isTargetPlatform() is true and otherwise stays null; every
     * power call in run() and setConfiguredModules() goes through it.
     */
    private PowerManagement powerManagement;

    /**
     * Read in configure(); each true flag puts one power rail under setConfiguredModules()
     * control.
     */
    private boolean disablePowerSupply5V;

    private boolean disablePowerSupplyGSM;

    private boolean disablePowerSupplyIO;

    /**
     * Suffix for shutdown thread names, raised by one per reset firing.
     */
    private int threadCounter;

    private long stateId;

    private long stateModelId;

    private long unitId;

    public ShutdownHandler()
            throws Exception {
        if (PlatformUtil.isTargetPlatform()) {
            this.powerManagement =
                    (PowerManagement) InfomanIOUtil.getSharedInstance()
                            .getServiceImpl("infoman.service.power");
        }

        log.trace("ShutdownHandler() created");

    }

    public void configure(final Properties config)
            throws Exception {
        // Each flag comes from its own powermanagement.shutdown.* key; rules are registered from
        // the same properties afterwards.
        this.disablePowerSupply5V = ConfigParserUtil.parseBoolean(config
                .getProperty(POWER_SUPPLY_5V_CONFIG_KEY));
        this.disablePowerSupplyGSM = ConfigParserUtil.parseBoolean(config
                .getProperty(POWER_SUPPLY_GSM_CONFIG_KEY));
        this.disablePowerSupplyIO = ConfigParserUtil.parseBoolean(config
                .getProperty(POWER_SUPPLY_IO_CONFIG_KEY));

        // create rules
        registerSourceRules(config);

    }

    public long getStateId() {
        return stateId;
    }

    public long getStateModelId() {
        return stateModelId;
    }

    public long getUnitId() {
        return unitId;
    }

    public static boolean isEnabled(final Properties config) {
        // True when configuration exists under the same key that getRuleDefinitionKey() returns
        // for the rule definitions.
        return ConfigParserUtil.isConfigurationAvailable(config, SOURCE_RULES_CONFIG_KEY);
    }

    public void ruleFired(final Rule rule, final boolean reset, final Map parameterDictionary) {
        // Only a reset firing triggers shutdown; other firings are ignored.
        if (reset) {
            // damn don't do it in my thread
            Thread shutdownThread =
                    new Thread(DefaultThreadGroup.getSharedInstance(), this, "ShutdownThread-"
                            + threadCounter);
            threadCounter++;
            // As a daemon thread it does not keep the JVM alive by itself; two reset firings give
            // ShutdownThread-0 and ShutdownThread-1, each running the full sequence.
            shutdownThread.setDaemon(true);
            shutdownThread.start();
        }
    }

    public void run() {
        // The event always carries the "standby" name and the current time, plus the ids from the
        // setters, which are 0 if never set.
        final String stateName = "standby";
        final long creation = System.currentTimeMillis();

        Properties shutdownEvent =
                WwtEventBuilder.getSharedInstance().createStateEvent(this.unitId, creation,
                        this.stateModelId, this.stateId, stateName);
        log.trace("add shutdown event and wait for succesful transmission");
        try {
            Main.eventQueue.add(shutdownEvent, 300000L);
        } catch (IOException ex) {
            // A failed add is only logged and the shutdown goes on, so the state event may never
            // have been queued.
            log.error("runs into", ex);
        }
        log.debug("shutdown events sendend -> shutdown now");

        // stop the communication manager
        InfomanMain.getCommunicationManager().stop();

        // disabled hardware modules
        this.setConfiguredModules(false);

        // stop the watchdog timer and his task
        log.trace("try to cancel Wachtdog Trigger task");
        InfomanMain.watchdogTimer.cancel();
        InfomanMain.watchdogTimerTask.cancel();
        InfomanMain.watchdogTimerTask.setEnabled(false);
        // info: I don't know, why I must give the "finished" watchdog trigger
        // task some time to be
        // finished. To prevent to run into a non-finished task use a sleep
        // the next command shouldn't run into InterruptedException as I'm
        // the only one thread what have access to the watchdog timer methods
        // after my last run method
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            // ingore
        }
        log.trace("Wachtdog Trigger task canceled");

        // disabled the watchdog and close the powermanagement system
        try {
            // The watchdog is disabled before shutdown is requested; if either call throws, the
            // catch below turns it back on.
            this.powerManagement.setWatchdog(false);
            this.powerManagement.shutdown();
        } catch (PowerManagementException ex) {
            log.fatal("runs during shutdown into", ex);
            // ToDo: handle the possiblity of put it in an automatic reboot loop
            // reenabled watchdog
            try {
                // Re-enabling the watchdog keeps the fallback path able to end in a watchdog reset
                // even if both reboot calls fail.
                this.powerManagement.setWatchdog(true);
            } catch (PowerManagementException ex2) {
                log.fatal("infoman hangup RIP (cannot enabled watchdog)", ex2);
            }
            // store events to persitence storage
            Main.eventQueue.setPersistenceMode();
            // try to hard reset the system
            try {
                // First reboot attempt; whether it throws or returns, the code then sets the
                // watchdog up again and retries.
                powerManagement.reboot();
            } catch (PowerManagementException ex2) {
                log.fatal("infoman hangup RIP (cannot reboot)", ex2);
            }

            // try to simple reboot the system
            try {
                // be sure we start watchdog and let the system reboot!
                InfomanMain.setupWatchdog();
                powerManagement.reboot();
                // Reached only when the second reboot() returns without throwing; the JVM then
                // exits with -1.
                System.exit(-1);
            } catch (Exception ex2) {
                log.fatal("infoman hangup RIP (during force WD setup)", ex2);
            }
            // ToDo: add some more possible options here
        }

    }

    public void setConfiguredModules(final boolean state) {
        // Each rail is switched on its own, and a failure on one is logged while the others are
        // still tried; with only the GSM flag true, setConfiguredModules(false) changes only
        // PWR_GSM.
        if (this.disablePowerSupply5V) {
            try {
                this.powerManagement.setModuleState("PWR_5V_ON_nOFF", state);
            } catch (PowerManagementException ex) {
                log.error("runs into", ex);
            }
        }
        if (this.disablePowerSupplyGSM) {
            try {
                this.powerManagement.setModuleState("PWR_GSM", state);
            } catch (PowerManagementException ex) {
                log.error("runs into", ex);
            }
        }
        if (this.disablePowerSupplyIO) {
            try {
                this.powerManagement.setModuleState("PWR_IO_ENA", state);
            } catch (PowerManagementException ex) {
                log.error("runs into", ex);
            }
        }
    }

    public void setStateId(long stateId) {
        this.stateId = stateId;
    }

    public void setStateModelId(long stateModelId) {
        this.stateModelId = stateModelId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    protected String getRuleDefinitionKey() {
        // Ties rule definitions to the key that isEnabled() checks.
        return SOURCE_RULES_CONFIG_KEY;
    }
}
