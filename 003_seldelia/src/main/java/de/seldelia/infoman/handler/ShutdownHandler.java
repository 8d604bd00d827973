package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>ShutdownHandler</code> is used to shutdown the
 * system in a controlled manner.  That way, a "clean" environment
 * is created when the system is powered off (or suspended to ram).
 *
 * @see de.seldelia.infoman.io.PowerManagement
 * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver
 */
public class ShutdownHandler implements BlackboardItemObserver, Runnable
{
    /**
     * The logging instance.
     */
    private static final Log log = LogFactory.getLog(ShutdownHandler.class);

    /**
     * The configuration identifier for power supply : 5V.
     */
    private static final String POWER_SUPPLY_5V_CONFIG_KEY = "powermanagement.shutdown.5V";

    /**
     * The configuration identifier for power supply : GSM.
     */
    private static final String POWER_SUPPLY_GSM_CONFIG_KEY = "powermanagement.shutdown.gsm";

    /**
     * The configuration identifier for power supply : IO.
     */
    private static final String POWER_SUPPLY_IO_CONFIG_KEY = "powermanagement.shutdown.io";

    /**
     * The power management for disabling power supplies.
     */
    private PowerManagement powerManagement;

    /**
     * This flag denotes, if shutdown handler should disabled power supply "5V".
     */
    private boolean disablePowerSupply5V;

    /**
     * This flag denotes, if shutdown handler should disabled power supply "GSM".
     */
    private boolean disablePowerSupplyGSM;

    /**
     * This flag denotes, if shutdown handler should disabled power supply "IO".
     */
    private boolean disablePowerSupplyIO;

    /**
     * The counter for creating the thread name.
     */
    private int threadCounter;

    /**
     * The state id for WWT protocol.
     */
    private long stateId;

    /**
     * The state model id for WWT protocol.
     */
    private long stateModelId;

    /**
     * The unit id for WWT protocol.
     */
    private long unitId;

    /**
     * <code>ShutdownHandler</code> is the constructor for this blackboard
     * item observer. It creates the power management service.
     *
     * @throws Exception when the power management service cannot be created.
     */
    public ShutdownHandler() throws Exception
    {
        // if the implementation detects a target platform, the suitable service is
        // created to disable the watchdog
        if (PlatformUtil.isTargetPlatform())
        {
            powerManagement = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
        }
        log.trace("ShutdownHandler() created");
    }

    /**
     * <code>blackboardItemChanged</code> is called when an item of the blackboard
     * is changed. The given key (we don't really not which one, we just know that
     * it has something changed) identifies the blackboard value while the given
     * value comes from that key and let us know, when it holds <code>Boolean.TRUE</code>
     * that we have to start the shutdown process within a new <code>Thread</code>.
     *
     * @param key the blackboard key.
     * @param item the blackboard value for the given key.
     */
    public void blackboardItemChanged(String key, Object item)
    {
        // the only expected item value is a boolean value, anything other
        // than a boolean is erroneous
        if (item instanceof Boolean)
        {
            Boolean value = (Boolean)item;

            // only when the item value is TRUE, the shutdown is to begin
            if (value.booleanValue())
            {
                Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "ShutdownThread-" + threadCounter);
                // the thread counter is only used for the thread name
                // to make it more "readable"
                threadCounter++;
                thread.setDaemon(true);
                thread.start();
            }
        }
        else
        {
            log.error("unexpected item type");
        }
    }

    /**
     * <code>configure</code> is the configuration method which parses
     * the provided properties to configure the shutdown handler.
     *
     * @param properties the properties to configure this component.
     *
     * @throws Exception when configuration aborts.
     */
    public void configure(Properties properties) throws Exception
    {
        // gets the flag "disablePowerSupply5V" from the properties
        disablePowerSupply5V = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_5V_CONFIG_KEY));
        // gets the flag "disablePowerSupplyGSM" from the properties
        disablePowerSupplyGSM = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_GSM_CONFIG_KEY));
        // gets the flag "disablePowerSupplyIO" from the properties
        disablePowerSupplyIO = ConfigParserUtil.parseBoolean(properties.getProperty(POWER_SUPPLY_IO_CONFIG_KEY));
    }

    /**
     * <code>getStateId</code> returns the id of the state of
     * the WWT protocol.
     *
     * @return the id of the state of the WWT protocol.
     */
    public long getStateId()
    {
        return stateId;
    }

    /**
     * <code>getStateModelId</code> returns the id of the
     * state model of the WWT protocol.
     *
     * @return the id of the state model of the WWT protocol.
     */
    public long getStateModelId()
    {
        return stateModelId;
    }

    /**
     * <code>getUnitId</code> returns the identifier of
     * the unit (on order to identify itself).
     *
     * @return the identifier of the unit.
     */
    public long getUnitId()
    {
        return unitId;
    }

    /**
     * <code>run</code> is overwritten, its starts a procedure
     * executed by a separate <code>Thread</code> which is
     * started by the configured <code>ThreadGroup</code>. This
     * procedure will send the state "standby" to the server,
     * then it disables the configured power supplies, and
     * then it finally uses the power supply component of
     * infoman to shutdown the hardware itself.
     *
     * <p>If no shutdown is possible, this method will enforce
     * a hardware restart. To enable a restart, this method
     * needs a properly initialized and enabled watchdog, because
     * the watchdog will restart the hardware, after a "reboot
     * not possible" signal was send to the infoman instance.
     * If everything fails (an erroneous configuration, the
     * absence of a watchdog, anything else), the restart
     * hangs up.</p>
     *
     * @see de.seldelia.infoman.io.PowerManagement
     */
    public void run()
    {
        Properties event = WwtEventBuilder.getSharedInstance().createStateEvent(unitId, System.currentTimeMillis(), stateModelId, stateId, "standby");

        log.trace("add shutdown event and wait for succesful transmission");
        try
        {
            Main.eventQueue.add(event, 300 * 1000L);
        }
        catch (IOException ex)
        {
            log.error("runs into", ex);
        }
        log.debug("shutdown events sendend -> shutdown now");
        InfomanMain.getCommunicationManager().stop();

        // set all the configured modules to disabled
        setConfiguredModules(false);

        // cancel the watchdog trigger
        log.trace("try to cancel Wachtdog Trigger task");
        InfomanMain.watchdogTimer.cancel();
        InfomanMain.watchdogTimerTask.cancel();
        InfomanMain.watchdogTimerTask.setEnabled(false);

        try
        {
            // we have to wait a bit (100ms) until the trigger is killed
            Thread.sleep(100);
        }
        catch (InterruptedException ex)
        {
            // ignore this exception, we just want to sleep
        }
        log.trace("Wachtdog Trigger task canceled");

        try
        {
            powerManagement.setWatchdog(false);
            powerManagement.shutdown();
        }
        catch (PowerManagementException ex)
        {
            log.fatal("runs during shutdown into", ex);

            // if shutdown is not possible, we try to use the watchdog
            try
            {
                powerManagement.setWatchdog(true);
            }
            catch (PowerManagementException ex2)
            {
                // if we cannot enable the watchdog, everything just hangs up (RIP infoman instance)
                log.fatal("infoman hangup RIP (cannot enabled watchdog)", ex2);
            }

            // set the event queue to save only (e.g. the WDT is working)
            Main.eventQueue.setPersistenceMode();

            // use power management's reboot as secondary possibility to get a reboot
            try
            {
                powerManagement.reboot();
            }
            catch (PowerManagementException ex2)
            {
                // if we cannot reboot/enable the watchdog, everything just hangs up (RIP infoman instance)
                log.fatal("infoman hangup RIP (cannot reboot)", ex2);
            }

            // if everything failed, we setup the watchdog "manually" to enable it and force a reboot
            try
            {
                InfomanMain.setupWatchdog();
                powerManagement.reboot();
                System.exit(-1);
            }
            catch (Exception ex2)
            {
                // ok, we are dead, infoman hangup
                log.fatal("infoman hangup RIP (during force WD setup)", ex2);
            }
        }
    }

    /**
     * <code>setConfiguredModules</code> enables or disables (according
     * to the given flag) the all the configured power supplies (via
     * the power management).
     *
     * @param enabled the flag which denotes if all configured power
     *                supplies are (TRUE) of disabled (FALSE).
     */
    public void setConfiguredModules(boolean enabled)
    {
        if (disablePowerSupply5V)
        {
            try
            {
                powerManagement.setModuleState("PWR_5V_ON_nOFF", enabled);
            }
            catch (PowerManagementException ex)
            {
                log.error("runs into", ex);
            }
        }

        if (disablePowerSupplyGSM)
        {
            try
            {
                powerManagement.setModuleState("PWR_GSM", enabled);
            }
            catch (PowerManagementException ex)
            {
                log.error("runs into", ex);
            }
        }

        if (disablePowerSupplyIO)
        {
            try
            {
                powerManagement.setModuleState("PWR_IO_ENA", enabled);
            }
            catch (PowerManagementException ex)
            {
                log.error("runs into", ex);
            }
        }
    }

    /**
     * <code>setStateId</code> defines the id of the state of
     * the WWT protocol.
     *
     * @param stateId the id of the state of the WWT protocol.
     */
    public void setStateId(long stateId)
    {
        this.stateId = stateId;
    }

    /**
     * <code>setStateModelId</code> defines the id of the
     * state model of the WWT protocol.
     *
     * @param stateModelId the id of the state model of the WWT protocol.
     */
    public void setStateModelId(long stateModelId)
    {
        this.stateModelId = stateModelId;
    }

    /**
     * <code>setUnitId</code> defines the id of the unit
     * from the WWT protocol.
     *
     * @param unitId the identifier of the unit.
     */
    public void setUnitId(long unitId)
    {
        this.unitId = unitId;
    }
}
