/*
 * Connects an impact sensor on a serial port to the shared blackboard and event queue. init opens
 * and configures the port from properties and wraps its streams in a streaming sensor adapter. It
 * then pushes four axis thresholds and an enable command, retrying each, and finally registers
 * itself as listener. Each impact stores the event on the blackboard and sets a trigger flag; the
 * flag is cleared at once, after a timer delay, or not at all, depending on the configured reset
 * time. A connection problem leads to reinit, which tears down and rebuilds the sensor and port
 * while an AliveWatcher daemon thread expects progress signals. When reinit fails twice, the
 * watcher sees a stall, or the sensor reports an error, a message event is queued and a reboot is
 * requested through the power management service.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.impact.ImpactSensor;
import de.seldelia.infoman.io.impact.ImpactSensorEvent;
import de.seldelia.infoman.io.impact.ImpactSensorListener;
import de.seldelia.infoman.io.impact.ImpactSensorUtil;
import de.seldelia.infoman.io.impact.MotionSensorEvent;
import de.seldelia.infoman.io.impl.SerialPortConfig;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImpactSensorUSBAdapter implements ImpactSensorListener {

    private static final Log log = LogFactory.getLog(ImpactSensorUSBAdapter.class);
    /**
     * Reset delay in milliseconds, used when the crashsensor.crashTrigger.time property is missing
     * or is not a number.
     */
    protected static final long DEFAULT_CRASH_RESET_TRIGGER_TIME = 1000;
    /**
     * Blackboard key under which impact stores each event; read from properties, with
     * "crashSensorEvent" as the default.
     */
    private String crashEventBlackboardItem;
    /**
     * Blackboard key of the Boolean trigger flag that impact sets and that is later reset; the
     * default is "crashTrigger".
     */
    private String impactTriggerBlackboardItem;
    /**
     * -1 leaves the flag TRUE, 0 resets it immediately, and a positive value resets it after that
     * many milliseconds; the setter rejects values below -1.
     */
    private long crashResetTriggerTime;
    /**
     * Created by init or by the first reinit that finds it null; later reinits reuse the same
     * object and rebind it to the new port streams.
     */
    private ImpactSensor impactSensor;
    /**
     * Kept from init so that reinit can read the same settings again without being given them.
     */
    private Properties properties;
    private SerialPort serialPort;
    /**
     * Replaced on every startAliveWatcher call; stopping only sets its lastAlive to -1 and does
     * not interrupt the thread.
     */
    private AliveWatcher aliveWatcher;
    /**
     * Monitor shared by notifyAliveWatcher and the watcher thread; notifyAll on it wakes the
     * watcher before its wait times out.
     */
    private final Object aliveLock = new Object();
    /**
     * Created lazily by initPowerManagement and reused for any later reboot request.
     */
    private PowerManagement powerManagement;
    /**
     * Key under which reinit publishes this adapter on the blackboard.
     */
    public static final String BLACKBOARD_ITEM = "impactSensorAdapter";
    /**
     * Number of attempts per threshold or enable command, used by both executeInitCrashCommand and
     * executeReinitCrashCommand.
     */
    private int tries = 3;

    public String getCrashEventBlackboardItem() {
        return crashEventBlackboardItem;
    }

    public long getCrashResetTriggerTime() {
        return crashResetTriggerTime;
    }

    /**
     * Throws until init or reinit has assigned a sensor, so callers cannot get a null sensor.
     */
    public ImpactSensor getImpactSensor() {
        if (impactSensor == null) {
            throw new IllegalStateException("No impact sensor initialized yet. Call init() first.");
        }
        return impactSensor;
    }

    public String getImpactTriggerBlackboardItem() {
        return impactTriggerBlackboardItem;
    }

    /**
     * The event is stored before the flag is set to TRUE, so a reader that sees the flag can find
     * the event. Example with a reset time of 1000: an impact at t=0 schedules a reset for t=1000,
     * and a second impact at t=600 cancels it and reschedules it, so the flag stays TRUE until
     * t=1600. With -1 neither branch runs and the flag stays TRUE.
     */
    public void impact(ImpactSensorEvent event) {
        Main.blackboard.put(getCrashEventBlackboardItem(), event);
        Main.blackboard.put(getImpactTriggerBlackboardItem(), Boolean.TRUE);

        if (getCrashResetTriggerTime() == 0) {
            Main.blackboard.put(getImpactTriggerBlackboardItem(), Boolean.FALSE);
        } else if (getCrashResetTriggerTime() > 0) {
            // Cancelling the pending reset keeps an earlier impact's task from clearing the flag
            // too early for a newer impact.
            if (delayedResetWriter != null) {
                delayedResetWriter.cancel();
            }
            delayedResetWriter = new DelayedResetWriter(this);
            Main.timer.schedule(delayedResetWriter, getCrashResetTriggerTime());
        }
    }
    /**
     * Last scheduled reset task, or null before the first delayed reset; only impact reads or
     * replaces it.
     */
    private TimerTask delayedResetWriter;

    /**
     * Runs in a fixed order: read the keys and reset time, open the port, start the sensor, parse
     * the thresholds, send the commands, then listen. Threshold values that are not integers throw
     * NumberFormatException out of init after the port is already open.
     */
    public void init(Properties properties) throws Exception {
        log.debug("Impactsensor: initialize");

        if (properties == null) {
            throw new IllegalArgumentException("parameter properties cannot be null");
        }
        this.properties = properties;

        setCrashEventBlackboardItem(this.properties.getProperty("crashsensor.crashEvent.blackboardItem", "crashSensorEvent"));
        setCrashTriggerBlackboardItem(this.properties.getProperty("crashsensor.crashTrigger.blackboardItem", "crashTrigger"));

        try {
            // A non-numeric value falls back to 1000 and is logged. A number below -1 parses but
            // makes the setter throw IllegalArgumentException, which this catch does not handle,
            // so init fails.
            setCrashResetTriggerTime(Long.parseLong(this.properties.getProperty("crashsensor.crashTrigger.time", Long.toString(DEFAULT_CRASH_RESET_TRIGGER_TIME))));
        } catch (NumberFormatException ex) {
            setCrashResetTriggerTime(DEFAULT_CRASH_RESET_TRIGGER_TIME);
            log.error("runs during parse configuration into", ex);
        }

        // configure and open serial port
        try {
            // The port name comes from crashsensor.device, default "sio5"; javax.comm waits up to
            // 5000 ms for the port if another owner holds it.
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(this.properties.getProperty("crashsensor.device", "sio5"));
            serialPort = (SerialPort) portId.open("infomanImpactSensor", 5000);
            // Line settings come from the same properties; the device key is passed along with
            // them.
            new SerialPortConfig(this.properties).configure(serialPort, "crashsensor.device");
            // With a 100 ms receive timeout, reads on the input stream return after at most that
            // long instead of blocking until data arrives.
            serialPort.enableReceiveTimeout(100);
            log.debug("Crashsensor: isReceiveTimeoutEnabled? " + serialPort.isReceiveTimeoutEnabled());
        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so init stops before any sensor is
            // created.
            log.error("runs during open serial connection into", ex);
            throw ex;
        }

        // start impact sensor
        impactSensor = ImpactSensorUtil.getStreamingAdapter(serialPort.getInputStream(), serialPort.getOutputStream());
        // The sensor is started before the threshold commands run, because those commands go
        // through this sensor.
        impactSensor.start();

        // read threshold settings
        final int plusX = Integer.parseInt(this.properties.getProperty("crashsensor.threshold.x.plus", "300").trim());
        final int minusX = Integer.parseInt(this.properties.getProperty("crashsensor.threshold.x.minus", "300").trim());
        final int plusY = Integer.parseInt(this.properties.getProperty("crashsensor.threshold.y.plus", "300").trim());
        final int minusY = Integer.parseInt(this.properties.getProperty("crashsensor.threshold.y.minus", "300").trim());

        // try to set crashsensor threshold values several times (if needed)
        // set positive X threshold
        Runnable plusXSetter = new Runnable() {

            // Reads the current value and writes only when it differs, so a retry after a partly
            // successful attempt does not resend the same value. Any failure is rethrown as
            // IllegalStateException with just the message, and the retry loop counts that as a
            // failed attempt.
            public void run() {
                try {
                    if (impactSensor.getPlusX() != plusX) {
                        impactSensor.setPlusX(plusX);
                    } else {
                        log.debug("+X is already set to " + plusX);
                    }
                } catch (Exception ex) {
                    log.error("plusXSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // set negative X threshold
        Runnable minusXSetter = new Runnable() {

            // Same read, compare and write as the +X setter, for the negative X limit.
            public void run() {
                try {
                    if (impactSensor.getMinusX() != minusX) {
                        impactSensor.setMinusX(minusX);
                    } else {
                        log.debug("-X is already set to " + minusX);
                    }
                } catch (Exception ex) {
                    log.error("minusXSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // set positive Y threshold
        Runnable plusYSetter = new Runnable() {

            // Same read, compare and write, for the positive Y limit.
            public void run() {
                try {
                    if (impactSensor.getPlusY() != plusY) {
                        impactSensor.setPlusY(plusY);
                    } else {
                        log.debug("+Y is already set to " + plusY);
                    }
                } catch (Exception ex) {
                    log.error("plusYSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // set negative Y threshold
        Runnable minusYSetter = new Runnable() {

            // Same read, compare and write, for the negative Y limit.
            public void run() {
                try {
                    if (impactSensor.getMinusY() != minusY) {
                        impactSensor.setMinusY(minusY);
                    } else {
                        log.debug("-Y is already set to " + minusY);
                    }
                } catch (Exception ex) {
                    log.error("minusYSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // enable crashsensor
        Runnable sensorEnabler = new Runnable() {

            // Enables the sensor without first reading its state, so each attempt sends the
            // command again.
            public void run() {
                try {
                    impactSensor.setSensorEnabled(true);
                } catch (Exception ex) {
                    log.error("sensorEnabler() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        //execute init crash commands
        executeInitCrashCommand(plusXSetter, "set +X");
        executeInitCrashCommand(minusXSetter, "set -X");
        executeInitCrashCommand(plusYSetter, "set +Y");
        executeInitCrashCommand(minusYSetter, "set -Y");
        executeInitCrashCommand(sensorEnabler, "enable CrashSensor");

        // start listening
        impactSensor.addListener(this);
    }

    /**
     * Returns false for null properties; a missing crashsensor key is treated as "false" before
     * parsing.
     */
    public static boolean isEnabled(Properties properties) {
        if (properties == null) {
            return false;
        }

        return ConfigParserUtil.parseBoolean(properties.getProperty("crashsensor", Boolean.FALSE.toString()));
    }

    public void motion(MotionSensorEvent mse) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Tries reinit twice. After each failure it stops the watcher that attempt started, and after
     * the second failure it takes the reboot path.
     */
    public void impactSensorConnectionProblem(Throwable t) {
        // tries to reinitialize
        try {
            reinit();
        } catch (Throwable thw) {
            log.error("Error during reinit! Trying again...", thw);
            // Each reinit starts a fresh watcher, and a failed reinit exits before its own stop
            // call. Stopping the watcher here keeps it from later seeing a stale timestamp and
            // requesting a reboot on its own.
            stopAliveWatcher();
            
            try {
                reinit();
            } catch (Throwable thw2) {
                stopAliveWatcher();
                log.error("Error during 2nd reinit, too! Restart infoman...", thw2);
                tooManyKeepAlivesMissing("Crashsensor-Reinit-Problem-Reboot");
            }
        }   
    }

    /**
     * Tears down the sensor and port, reads the settings again, reopens, restarts, reconfigures
     * and reports the reinit. A notifyAliveWatcher call after each step refreshes the watcher's
     * timestamp. Any single step that takes longer than about the 5000 ms interval makes the
     * watcher's check fail and start a reboot.
     */
    public void reinit() throws Exception {

        // start the AliveWatcherService
        startAliveWatcher();

        // stops the current crashsensor adapter
        if (impactSensor != null) {
            log.debug("Stop current crashsensor Adapter for reinitialize ...");
            // The listener is removed here and added again after restart, because the same sensor
            // object is reused and could otherwise be registered twice.
            impactSensor.removeListener(this);
            impactSensor.stop();
            log.debug("Crashsensor stopped for reinitialize");

        }
        notifyAliveWatcher();

        // closes the serial port
        if (serialPort != null) {
            log.debug("Close serial port of crashsensor for reinitialize ...");
            try {
                // Each stream is closed on its own and a failure is only logged, so the port
                // itself is still closed afterwards.
                serialPort.getInputStream().close();
            } catch (IOException ex) {
                log.error("Couldn't close InputStream of serialPort", ex);
            }

            try {
                serialPort.getOutputStream().close();
            } catch (IOException ex) {
                log.error("Couldn't close OutputStream of serialPort", ex);
            }
            serialPort.close();
            log.debug("Serial port closed for reinitialize");
        }
        notifyAliveWatcher();

        // read properties
        log.debug("reinitialize crashsensor ...");
        // Reads the same stored properties with the same defaults that init uses.
        setCrashEventBlackboardItem(properties.getProperty("crashsensor.crashEvent.blackboardItem", "crashSensorEvent"));
        setCrashTriggerBlackboardItem(properties.getProperty("crashsensor.crashTrigger.blackboardItem", "crashTrigger"));

        try {
            setCrashResetTriggerTime(Long.parseLong(properties.getProperty("crashsensor.crashTrigger.time", Long.toString(DEFAULT_CRASH_RESET_TRIGGER_TIME))));
        } catch (NumberFormatException ex) {
            setCrashResetTriggerTime(DEFAULT_CRASH_RESET_TRIGGER_TIME);
            log.error("runs during parse configuration into", ex);
        }
        notifyAliveWatcher();

        // opens the serial port for the current crashsensor
        log.debug("Try to open serial port for crashsensor ...");
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(properties.getProperty("crashsensor.device", "sio5"));
            // The owner name passed to javax.comm here differs from the one init uses; it only
            // identifies the holder of the port.
            serialPort = (SerialPort) portId.open("infomanCrashSensor", 5000);

            new SerialPortConfig(properties).configure(serialPort, "crashsensor.device");
            serialPort.enableReceiveTimeout(100);
            log.debug("Crashsensor: isReceiveTimeoutEnabled? " + serialPort.isReceiveTimeoutEnabled());
        } catch (Exception ex) {
            log.error("runs during open serial connection into", ex);
            throw ex;
        }
        log.debug("Serial port for crashsensor opened");
        notifyAliveWatcher();

        // starts the current crashsensor adapter
        log.debug("Try to start crashsensor ...");
        // The sensor is null only if init never created it. Otherwise the existing object is
        // rebound to the new streams, so references already handed out by getImpactSensor still
        // point to the live sensor.
        if (impactSensor == null) {
            impactSensor = ImpactSensorUtil.getStreamingAdapter(serialPort.getInputStream(), serialPort.getOutputStream());
        } else {
            ImpactSensorUtil.initStreamingAdapter(impactSensor, serialPort.getInputStream(), serialPort.getOutputStream());
        }
        notifyAliveWatcher();

        impactSensor.start();

        // start listening
        impactSensor.addListener(this);
        // Only reinit publishes the adapter under this key; init does not.
        Main.blackboard.put(BLACKBOARD_ITEM, this);
        log.debug("Crashsensor started");
        notifyAliveWatcher();

        // reads threshold settings
        final int plusX = Integer.parseInt(properties.getProperty("crashsensor.threshold.x.plus", "300").trim());
        final int minusX = Integer.parseInt(properties.getProperty("crashsensor.threshold.x.minus", "300").trim());
        final int plusY = Integer.parseInt(properties.getProperty("crashsensor.threshold.y.plus", "300").trim());
        final int minusY = Integer.parseInt(properties.getProperty("crashsensor.threshold.y.minus", "300").trim());
        notifyAliveWatcher();

        // set positive X threshold
        Runnable plusXSetter = new Runnable() {

            public void run() {
                try {
                    if (impactSensor.getPlusX() != plusX) {
                        impactSensor.setPlusX(plusX);
                    } else {
                        log.debug("+X is already set to " + plusX);
                    }
                } catch (Exception ex) {
                    log.error("plusXSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // set negative X threshold
        Runnable minusXSetter = new Runnable() {

            public void run() {
                try {
                    if (impactSensor.getMinusX() != minusX) {
                        impactSensor.setMinusX(minusX);
                    } else {
                        log.debug("-X is already set to " + minusX);
                    }
                } catch (Exception ex) {
                    log.error("minusXSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // set positive Y threshold
        Runnable plusYSetter = new Runnable() {

            public void run() {
                try {
                    if (impactSensor.getPlusY() != plusY) {
                        impactSensor.setPlusY(plusY);
                    } else {
                        log.debug("+Y is already set to " + plusY);
                    }
                } catch (Exception ex) {
                    log.error("plusYSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // set negative Y threshold
        Runnable minusYSetter = new Runnable() {

            public void run() {
                try {
                    if (impactSensor.getMinusY() != minusY) {
                        impactSensor.setMinusY(minusY);
                    } else {
                        log.debug("-Y is already set to " + minusY);
                    }
                } catch (Exception ex) {
                    log.error("minusYSetter() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };

        // enable crashsensor
        Runnable sensorEnabler = new Runnable() {

            public void run() {
                try {
                    impactSensor.setSensorEnabled(true);
                } catch (Exception ex) {
                    log.error("sensorEnabler() runs into", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
        };
        notifyAliveWatcher();

        //execute reinit crash commands
        try {
            executeReinitCrashCommand(plusXSetter, "set +X");
            executeReinitCrashCommand(minusXSetter, "set -X");
            executeReinitCrashCommand(plusYSetter, "set +Y");
            executeReinitCrashCommand(minusYSetter, "set -Y");
            executeReinitCrashCommand(sensorEnabler, "enable CrashSensor");
        } catch (IOException ex) {
            log.error("Setting thresholds failed. One of the parameter could not be set", ex);
            throw ex;
        }
        notifyAliveWatcher();

        //send a LogMessage to zentrale about the reinit
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"Crashsensor-NotAlive-Reinit"});
        // Queues a message event that reports the successful reinit.
        Main.eventQueue.add(event);

        log.debug("Crashsensor: reinitialized");
        // Sets the watcher's timestamp to -1; the thread notices this when its current wait ends,
        // within at most 5000 ms.
        stopAliveWatcher();
    }

    /**
     * A sensor error goes straight to the reboot path, without trying reinit.
     */
    public void impactSensorError(Throwable t) {
        tooManyKeepAlivesMissing("Crashsensor-NotAlive-Reboot");
    }

    public void setCrashEventBlackboardItem(String crashEventBlackboardItem) {
        if (crashEventBlackboardItem == null) {
            throw new IllegalArgumentException("parameter cannot be null");
        }

        this.crashEventBlackboardItem = crashEventBlackboardItem;
    }

    public void setCrashResetTriggerTime(long crashResetTriggerTime) {
        // -1 is the lowest accepted value; for example, -5 throws IllegalArgumentException.
        if (crashResetTriggerTime < -1) {
            throw new IllegalArgumentException("unexpected value: -1=no reset, 0=immediate reset, >0=reset after given milliseconds");
        }

        this.crashResetTriggerTime = crashResetTriggerTime;
    }

    public void setCrashTriggerBlackboardItem(String crashTriggerBlackboardItem) {
        if (crashTriggerBlackboardItem == null) {
            throw new IllegalArgumentException("parameter cannot be null");
        }

        this.impactTriggerBlackboardItem = crashTriggerBlackboardItem;
    }

    public void startAliveWatcher() {
        // A new daemon thread is created on every call and replaces the field without stopping the
        // previous watcher; as a daemon it does not keep the JVM alive.
        aliveWatcher = new ImpactSensorUSBAdapter.AliveWatcher(this, "crashsensor-reinit-aliveWatcher");
        aliveWatcher.setDaemon(true);
        aliveWatcher.start();
    }

    public void stopAliveWatcher() {
        if (aliveWatcher != null) {
            // Neither notifies nor interrupts the thread, so the watcher stops only after its
            // current wait returns.
            aliveWatcher.setLastAlive(-1);
        }
    }

    /**
     * Queues a message event, cancels the watchdog timer and switches the queue to persistence
     * mode, then asks power management to reboot. On failure it queues a "(2nd try)" event and
     * tries once more. If that also fails it queues a "FAILED!!!" event and returns normally
     * instead of throwing.
     */
    public void tooManyKeepAlivesMissing(String errMsg) {
        log.debug("Reboot infoman cause crashsensor is not alive for too long");
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{errMsg});
        Main.eventQueue.add(event);
        InfomanMain.watchdogTimer.cancel();
        Main.eventQueue.setPersistenceMode();
        try {
            initPowerManagement();
            powerManagement.reboot();
        } catch (Throwable ti) {
            log.error("runs during reboot into, try again...", ti);

            event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{errMsg + " (2nd try)"});
            Main.eventQueue.add(event);
            InfomanMain.watchdogTimer.cancel();
            try {
                initPowerManagement();
                powerManagement.reboot();
            } catch (Throwable ti2) {
                log.error("runs during reboot into", ti2);
                event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{errMsg + " FAILED!!!"});
                Main.eventQueue.add(event);
            }
        }
    }

    /**
     * Synchronized so that reboot paths running at the same time on the watcher thread and in
     * listener callbacks create the service once. A failure leaves the field null so a later call
     * tries again. Failures other than IOException are wrapped in IOException, carrying only the
     * original message.
     */
    protected synchronized void initPowerManagement() throws IOException {
        if (powerManagement == null) {
            try {
                powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            } catch (IOException ex) {
                log.error("initPowerManagement() runs during create service into", ex);
                powerManagement = null;
                throw ex;
            } catch (Exception ex) {
                powerManagement = null;
                log.error("initPowerManagement() runs during create service into", ex);
                throw new IOException("runs during create service into " + ex.getMessage());
            }
        }
    }

    /**
     * Runs the command up to tries (3) times and counts any Throwable as a failed attempt.
     * Example: fail, fail, succeed means three attempts and no reboot. Three failures take the
     * reboot path; if reboot returns, the loop ends because attempt equals tries, and init goes on
     * to the next command. If power management cannot be created, the process exits with status
     * -1.
     */
    private void executeInitCrashCommand(Runnable command, String whatToDo) {
        boolean tryAgain = true;
        int attempt = 0;

        while (tryAgain && attempt < tries) {
            log.debug((attempt + 1) + ". try to " + whatToDo + " ...");
            try {
                command.run();
                tryAgain = false;
                log.debug((attempt + 1) + ". try to " + whatToDo + " successful");
            } catch (Throwable ex) {
                log.debug((attempt + 1) + ". try to " + whatToDo + " failed");
                tryAgain = true;
                attempt++;

                if (attempt == tries) {
                    log.error("Could not " + whatToDo);

                    //send a LogMessage to zentrale due to the config error at the crashsensor
                    Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"Configure-Crashsensor-Failed"});
                    Main.eventQueue.add(event);
                    InfomanMain.watchdogTimer.cancel();
                    Main.eventQueue.setPersistenceMode();
                    try {
                        initPowerManagement();
                        powerManagement.reboot();
                    } catch (IOException e) {
                        log.fatal("runs during reboot into", e);
                        System.exit(-1);
                    }
                }
            }
        }
    }

    /**
     * Counts attempts like executeInitCrashCommand, but throws IOException after the third failure
     * instead of rebooting. The watcher is notified after each attempt that did not throw, so a
     * slow retry sequence does not count as a hang.
     */
    private void executeReinitCrashCommand(Runnable command, String whatToDo) throws IOException {
        boolean tryAgain = true;
        int attempt = 0;

        while (tryAgain && attempt < tries) {
            log.debug((attempt + 1) + ". try to " + whatToDo + " ...");
            try {
                command.run();
                tryAgain = false;
                log.debug((attempt + 1) + ". try to " + whatToDo + " successful");
            } catch (Throwable ex) {
                log.debug((attempt + 1) + ". try to " + whatToDo + " failed");
                tryAgain = true;
                attempt++;

                if (attempt == tries) {
                    throw new IOException("Could not " + whatToDo);
                }
            }
            notifyAliveWatcher();
        }
    }

    /**
     * Does nothing until a watcher has been started. The timestamp is written before notifyAll, so
     * the woken watcher checks the fresh value.
     */
    private void notifyAliveWatcher() {
        if (aliveWatcher != null) {
            aliveWatcher.setLastAlive(System.currentTimeMillis());
            synchronized (aliveLock) {
                aliveLock.notifyAll();
            }
        }
    }

    /**
     * Daemon thread that guards reinit. It waits on the adapter's aliveLock and requests a reboot
     * when progress signals stop for longer than aliveInterval.
     */
    static class AliveWatcher extends Thread {

        private long aliveInterval;
        private long lastAlive;
        private final ImpactSensorUSBAdapter adapter;

        /**
         * Unnamed variant; the thread gets the default name, with the same 5000 ms interval and a
         * timestamp of now.
         */
        public AliveWatcher(ImpactSensorUSBAdapter impactSensorAdapter) {
            this.adapter = impactSensorAdapter;
            this.aliveInterval = 5000;           // millisekunden
            this.lastAlive = System.currentTimeMillis();
        }

        public AliveWatcher(ImpactSensorUSBAdapter impactSensorAdapter, String threadName) {
            super(threadName);
            this.adapter = impactSensorAdapter;
            this.aliveInterval = 5000;           // millisekunden
            this.lastAlive = System.currentTimeMillis();
        }

        /**
         * Loops until lastAlive is -1. Each round waits until notified or until the interval
         * passes, then checks the timestamp. A failed check either ends the loop when the watcher
         * was stopped, or requests a reboot.
         */
        public void run() {
            try {
                log.debug("crashsensor reinit aliveWatcher started");
                while (lastAlive != -1) {

                    synchronized (adapter.aliveLock) {
                        try {
                            adapter.aliveLock.wait(aliveInterval);
                            // After a stop, lastAlive is -1, so the difference is the current time
                            // plus one and always exceeds the interval. The resulting exception is
                            // how the catch below detects the stop.
                            checkAliveInterval(lastAlive);
                            log.debug("reinit is still running");
                        } catch (Throwable t) {
                            // last alive is set to -1 when the watcher gets stopped
                            if (lastAlive == -1) {
                                log.warn("reinit aliveWatcher stopped");
                                adapter.stopAliveWatcher();
                            } else {
                                log.error("Seems that the crashsensor reinit hang-up, rebooting ...");
                                // The timestamp is refreshed before the reboot request, so if the
                                // reboot returns, the next round starts a new 5000 ms window
                                // instead of firing again at once.
                                setLastAlive(System.currentTimeMillis());
                                adapter.tooManyKeepAlivesMissing("Crashsensor-Reinit-HangUp-Reboot");
                            }
                        }
                    }
                }
                log.warn("crashsensor reinit aliveWatcher stopped!");
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }

        /**
         * -1 is the stop value; any other value is a timestamp in milliseconds.
         */
        public void setLastAlive(long lastAlive) {
            this.lastAlive = lastAlive;
        }

        /**
         * Überprüft, ob seit {@code lastAlive} mehr Zeit als das Alive-Intervall vergangen ist.
         *
         * @param lastAlive Zeitstempel des letzten Lebenszeichens der Reinitialisierung.
         * @throws IOException wenn das Alive-Intervall überschritten wurde.
         */
        private void checkAliveInterval(long lastAlive) throws IOException {

            // An interval of zero turns the check off.
            if (aliveInterval == 0) {
                return;
            }

            // Example: lastAlive 10000 and now 15200 give a diff of 5200, which is more than 5000,
            // so IOException is thrown.
            long diff = System.currentTimeMillis() - lastAlive;

            // last alive was longer ago than it is allowed to be
            if (diff > aliveInterval) {
                throw new IOException("Crashsensor reinit alive timeout (last alive was at: "
                        + new SimpleDateFormat("d. M. yyyy - h:m:s:S").format(new Date(lastAlive)) + ")");
            }
        }
    }

    /**
     * Timer task scheduled by impact that sets the trigger flag back to FALSE once the reset delay
     * has passed.
     */
    static class DelayedResetWriter extends TimerTask {

        private final ImpactSensorUSBAdapter adapter;

        DelayedResetWriter(ImpactSensorUSBAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Reads the trigger key when it runs rather than when it is created. Exceptions are caught
         * and logged so they do not escape into the timer that runs this task.
         */
        public void run() {
            try {
                Main.blackboard.put(adapter.getImpactTriggerBlackboardItem(), Boolean.FALSE);
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }
    }
}
