/*
 * Connects a board's digital inputs and outputs, analog inputs, counters, temperature sensor and
 * two LEDs to Java, partly through native methods and partly through a power management service
 * that is looked up lazily in initPowerManagement. Analog inputs 0 and 1 are read natively, while
 * analog inputs 2 and 3 and both counters are handed to the power management service with the
 * index shifted. Changes reported by power management are turned into InfomanIOEvent objects and
 * put on a blocking FIFO queue. A daemon thread started by beginEventListening takes them off that
 * queue and passes each one to every registered listener. One shared Timer runs the analog and
 * temperature polling tasks and the LED blink tasks. The native library is loaded only on the
 * target platform, and initService must run before getVersion, because it sets the exec service
 * that getVersion uses.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.CounterConfiguration;
import de.seldelia.infoman.io.DigitalInputConfiguration;
import de.seldelia.infoman.io.DigitalOutputConfiguration;
import de.seldelia.infoman.io.IOStatus;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.io.InfomanIOListener;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.StreamReaderRunnable;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfomanIOPhytecImpl implements InfomanIO, Singleton, PowerManagementListener {
    /**
     * Static logger, also used by the nested LED and event queue classes.
     */
    private static final Log log = LogFactory.getLog(InfomanIOPhytecImpl.class);

    private static final MessageFormat twoDigitFormat = new MessageFormat("{0,number,#0.00}");

    protected static final String VERSION_CMD = "uname";
    protected static final String VERSION_PARAM = "-r";
    /**
     * Command line for getVersion, built in the static block as the command name followed by its
     * single parameter.
     */
    private static final String[] versionArgs;

    /**
     * Volts per raw step for analog inputs 0 and 1: 2.5 V spread over 1024 steps, so a raw value
     * of 512 gives 1.25 V and 1023 gives about 2.4976 V.
     */
    protected static final double ANALOG_VOLTAGE_RESOLUTION = 2.5 / 1024;

    /**
     * Unbounded FIFO shared between event producers and the EventQueue thread; it only accepts
     * InfomanIOEvent instances and its remove blocks while it is empty.
     */
    private final Buffer eventQueue;
    /**
     * Active polling task per analog address, keyed by Integer 0 or 1, so a reconfiguration can
     * cancel the task it replaces.
     */
    private final Map analogPolling;
    /**
     * Active polling task per temperature address, keyed by Integer address, used the same way as
     * analogPolling.
     */
    private final Map temperaturePolling;

    /**
     * List of registered listeners for io events.
     * vector is synchronized
     */
    private final Vector ioEventListeners;
    /**
     * Stays null until beginEventListening runs; a non-null value blocks a second start.
     */
    private Thread eventQueueThread;
    /**
     * A single timer thread runs every polling and blink task one after another, so a slow task
     * delays the others.
     */
    private final Timer pollingTimer;

    /**
     * Filled on first use by initPowerManagement; code that uses it calls that method first.
     */
    private PhytecPowerManagement powerManagement;

    /**
     * One blink task slot per LED address 0 and 1; null while that LED is steady or has never
     * blinked.
     */
    private final TimerTask[] ledTimerTasks = new TimerTask[2];

    /**
     * Set by initService; getVersion depends on it.
     */
    private ExecService execService;

    // ======== native stuff ===================
    private Thread eventListenThread;

    /**
     * Logger with a ".native" suffix whose trace level decides, once in the constructor, whether
     * native logging is switched on.
     */
    private Log nativeLog;
    // ======== native stuff end ===============

    static {
        // Native libraries and native init run only on the target platform; elsewhere every native
        // method in this class fails with UnsatisfiedLinkError when called.
        if (NativeInitUtil.isTargetPlatform()) {
            NativeInitUtil.loadLibraries();
            nativeInit();
            InfomanIOEventImpl.nativeInit();
        } else {
            log.warn("native libraries not loaded");
        }

        versionArgs = new String[]{VERSION_CMD, VERSION_PARAM};
    }

    public InfomanIOPhytecImpl() {
        nativeLog = LogFactory.getLog(InfomanIOPhytecImpl.class.getName() + ".native");

        // The predicated buffer sits inside the blocking wrapper, so add rejects non-event objects
        // with IllegalArgumentException while remove still blocks on an empty queue.
        eventQueue = BufferUtils.blockingBuffer(BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(),
                PredicateUtils.instanceofPredicate(InfomanIOEvent.class)));
        analogPolling = new HashMap();
        temperaturePolling = new HashMap();
        ioEventListeners = new Vector();
        pollingTimer = new Timer();

        if (NativeInitUtil.isTargetPlatform()) {
            // The trace level is read only here, so changing the native logger level later does
            // not reach the native side.
            setNativeLogging(nativeLog.isTraceEnabled());
            startDigitalInputEventListener();
        } else {
            log.warn("start event listener thread only on target platform");
        }
    }

    // ====== public methods ===================

    public void addInfomanIOListener(InfomanIOListener listener) {
        // Locking the vector makes the contains check and the add one atomic step, so a listener
        // added twice is still notified only once per event.
        synchronized(ioEventListeners) {
          // process only one time
          if (!ioEventListeners.contains(listener)) {
              ioEventListeners.add(listener);
          }
        }
    }

    /**
     * Synchronized so that two concurrent callers cannot both start a queue thread; a second call
     * throws IllegalStateException. Events added before this call wait in the unbounded queue and
     * are delivered once the thread runs.
     */
    public synchronized void beginEventListening() {
        if (eventQueueThread == null) {
            Runnable runner = new EventQueueRunner();
            eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(), runner, "EventQueue");
            // Daemon thread, so its endless loop does not keep the JVM alive.
            eventQueueThread.setDaemon(true);
            eventQueueThread.start();
        } else {
            throw new IllegalStateException("eventQueue Thread is alread started");
        }
    }

    /**
     * Addresses 0 and 1 use the local resolution formula, for example bitValue 400 gives about
     * 0.977 V. Addresses 2 and 3 are passed to power management as 0 and 1. Because this method
     * declares no IOException, a failure to get power management is rethrown as
     * IllegalStateException.
     */
    public double calculateVoltageOfAnalogInput(int address, int bitValue) {
        switch (address) {
            case 0:
            case 1:
                return ANALOG_VOLTAGE_RESOLUTION * (double) bitValue;
            case 2:
            case 3:
                try {
                    initPowerManagement();
                } catch (java.io.IOException ex) {
                    throw new IllegalStateException("runs during init PowerManagement into an error");
                }
                return powerManagement.calculateVoltageOfAnalogInput(address - 2, bitValue);
            default:
                throw new IllegalArgumentException("invalid address");
        }
    }

    /**
     * For addresses 0 and 1 a null config stops polling and anything else replaces the polling
     * task. For addresses 2 and 3 only the "delta" key matters, and it sets a fire delta in power
     * management.
     */
    public void configAnalogInput(int address, Map config) throws IOException {
        switch (address) {
            case 0:
            case 1:
                Integer key = new Integer(address);
                if (config == null) {
                    if (log.isTraceEnabled()) {
                        log.trace("configAnalogInput() stop polling task for " + address);
                    }
                    if (analogPolling.containsKey(key)) {
                        TimerTask timerTask = (TimerTask) analogPolling.remove(key);
                        timerTask.cancel();
                    }
                } else {

                    if (log.isDebugEnabled()) {
                        log.debug("configAnalogInput() create polling task for " + address);
                    }
                    // A new task is built on every call because a cancelled TimerTask cannot be
                    // scheduled again.
                    AnalogPollingTask pollingTask = new AnalogPollingTask();
                    pollingTask.initInputDevice(this, address);

                    if (config.containsKey("pollingInterval")) {
                        // Config values must be a Long for the interval and Integers for the
                        // deltas, otherwise the casts throw ClassCastException; missing keys leave
                        // the task defaults in place.
                        long pollingInterval = ((Long) config.get("pollingInterval")).longValue();
                        pollingTask.setPollingInterval(pollingInterval);
                    }
                    if (config.containsKey("fallDelta")) {
                        int fallDelta = ((Integer) config.get("fallDelta")).intValue();
                        pollingTask.setFallDelta(fallDelta);
                        // Giving a fall delta also switches fall events on; without the key, fall
                        // events stay at the task default.
                        pollingTask.setFallEventsEnabled(true);
                    }
                    if (config.containsKey("raiseDelta")) {
                        int raiseDelta = ((Integer) config.get("raiseDelta")).intValue();
                        pollingTask.setRaiseDelta(raiseDelta);
                        pollingTask.setRaiseEventsEnabled(true);
                    }
                    // The previous task is cancelled before the new one is scheduled, so the
                    // address is never polled twice.
                    if (analogPolling.containsKey(key)) {
                        TimerTask timerTask = (TimerTask) analogPolling.get(key);
                        timerTask.cancel();
                    }

                    // Timer rejects a zero or negative period with IllegalArgumentException, so a
                    // non-positive interval skips scheduling and leaves the address unpolled.
                    if (pollingTask.getPollingInterval() > 0) {
                        analogPolling.put(key, pollingTask);
                        // A delay of 0 runs the first poll immediately, then every pollingInterval
                        // milliseconds with fixed-delay timing.
                        pollingTimer.schedule(pollingTask, 0, pollingTask.getPollingInterval()); // start task at once
                    } // if polling interval set to 0 then no polling at all
                }
                break;
            case 2:
            case 3:
                if (config.containsKey("delta")) {
                    Integer delta = (Integer) config.get("delta");
                    initPowerManagement();
                    powerManagement.setAnalogFireDelta(address - 2, delta.intValue());
                    // Registers this object so the deltas lead to powerManagementEvent callbacks,
                    // which feed the event queue.
                    powerManagement.addListener(this);
                }
                break;
            default:
                throw new IllegalArgumentException("invalid address");
        }
    }

    /**
     * A type of "frequency" turns frequency firing on and count firing off and sets the precision
     * divisor; any other type does the reverse. The same fireDelta is written as both the count
     * delta and the frequency delta.
     */
    public void configCounterInput(CounterConfiguration configuration) throws IOException {
        initPowerManagement();
        if (configuration.getType().equals("frequency")) {
            powerManagement.setCounterFire(configuration.getAddress(), false);
            powerManagement.setCounterFreqFire(configuration.getAddress(), true);
            powerManagement.setFrequencyPrecisionDivisor(configuration.getAddress(), configuration.getFrequencyPrecisionDivisor());
        } else {
            powerManagement.setCounterFire(configuration.getAddress(), true);
            powerManagement.setCounterFreqFire(configuration.getAddress(), false);
        }
        powerManagement.setCounterFireDelta(configuration.getAddress(), configuration.getFireDelta());
        powerManagement.setCounterFreqFireDelta(configuration.getAddress(), configuration.getFireDelta());
        powerManagement.addListener(this);
    }

    /**
     * Sets negation, trigger edge and debounce for one input through three separate native calls,
     * in that order.
     */
    public void configDigitalInput(DigitalInputConfiguration configuration) throws IOException {
        setDigitalInputNegated(configuration.getAddress(), configuration.isNegated());
        setDigitalInputEdge(configuration.getAddress(), configuration.getTriggerEdge());
        setDigitalInputDebounce(configuration.getAddress(), configuration.getDebounce());
    }

    public void configDigitalOutput(DigitalOutputConfiguration configuration) throws IOException {
        setDigitalOutputNegated(configuration.getAddress(), configuration.isNegated());
    }

    /**
     * Unlike the analog path, this always schedules and has no stop branch, so config must not be
     * null and the resulting interval must be positive for Timer.schedule to accept it.
     */
    public void configTemperatureInput(int address, Map config) throws IOException {
        TemperaturePollingTask pollingTask = new TemperaturePollingTask();
        pollingTask.initInputDevice(this, address);

        if (config.containsKey("pollingInterval")) {
            long pollingInterval = ((Long) config.get("pollingInterval")).longValue();
            pollingTask.setPollingInterval(pollingInterval);
        }
        if (config.containsKey("fallDelta")) {
            // Temperature deltas are Floats, whereas analog deltas are Integers.
            float fallDelta = ((Float) config.get("fallDelta")).floatValue();
            pollingTask.setFallDelta(fallDelta);
            pollingTask.setFallEventsEnabled(true);
        }
        if (config.containsKey("raiseDelta")) {
            float raiseDelta = ((Float) config.get("raiseDelta")).floatValue();
            pollingTask.setRaiseDelta(raiseDelta);
            pollingTask.setRaiseEventsEnabled(true);
        }
        Integer key = new Integer(address);
        // Any existing task for this address is cancelled and then replaced in the map by the new
        // one.
        if (temperaturePolling.containsKey(key)) {
            TimerTask timerTask = (TimerTask) temperaturePolling.get(key);
            timerTask.cancel();
        }
        temperaturePolling.put(key, pollingTask);
        pollingTimer.schedule(pollingTask, 0, pollingTask.getPollingInterval()); // start task at once
    }

    // Analog access.

    /**
     * Get the Analog Input.
     *
     * @param address Address to access input at. Valid range [0..3],
     * all other values result in an IllegalArgumentException
     * @return   Bitvalue for given analog input
     * @throws IOException if anything runs into an error
     */
    public int getAnalogInput(int address) throws IOException {
        switch (address) {
            case 0:
            case 1:
                return nativeGetAnalogInput(address);
            case 2:
            case 3:
                // Addresses 2 and 3 map to power management inputs 0 and 1, for example address 3
                // reads input 1.
                initPowerManagement();
                return powerManagement.getAnalogInput(address - 2);
            default:
                throw new IllegalArgumentException("invalid address");
        }
    }

    /**
     * Get the voltage for a Analog Input.
     *
     * @param address Address to access input at. Valid range [0..3],
     * all other values result in an IllegalArgumentException
     * @return   Voltage on given analog input
     * @throws IOException if anything runs into an error
     */
    public double getAnalogInputVoltage(int address) throws IOException {
        switch (address) {
            case 0:
            case 1:
                // Reads the raw value natively and scales it with the local resolution.
                return calculateVoltageOfAnalogInput(address, getAnalogInput(address));
            case 2:
            case 3:
                initPowerManagement();
                // For these addresses power management converts the value to a voltage itself.
                return powerManagement.getAnalogInputVoltage(address - 2);
            default:
                throw new IllegalArgumentException("invalid address");
        }
    }

    // Counter access.

    public CounterConfiguration getCounterConfiguration(int address) throws IOException {
        // Only the frequency type is written back; otherwise the type stays at the
        // CounterConfiguration default. The fire delta is read from the count delta, and the
        // precision divisor is not read back.
        initPowerManagement();
        CounterConfiguration configuration = new CounterConfiguration();
        configuration.setAddress(address);
        if (powerManagement.isCounterFreqFire(address)) {
            configuration.setType("frequency");
        }
        configuration.setFireDelta(powerManagement.getCounterFireDelta(address));
        return configuration;
    }

    /**
     * get value of counter from the power management.
     * @param address counter to query
     * @return counter value
     * @throws IOException if anything runs into an error
     */
    public int getCounterInput(int address) throws IOException {
        initPowerManagement();
        return powerManagement.getCounterInput(address);
    }



    // Digital access.

    /**
     * get value of digital input
     * @param address digital input to query
     * @return digital value
     * @throws IOException if anything runs into an error
     */
    public native boolean getDigitalInput(int address) throws IOException;

    /**
     * Builds the configuration from three native reads: negation, debounce and trigger edge.
     */
    public DigitalInputConfiguration getDigitalInputConfiguration(int address) throws IOException {
        DigitalInputConfiguration config = new DigitalInputConfiguration();
        config.setAddress(address);
        config.setNegated(isDigitalInputNegated(address));
        config.setDebounce(getDigitalInputDebounce(address));
        config.setTriggerEdge(getDigitalInputTriggerEdge(address));
        return config;
    }

    /**
     * get the value of a digital output
     *
     * @param address Address to access digital output at
     * @return   digital value on address
     * @throws IOException if anything runs into an error
     */
    public native boolean getDigitalOutput(int address) throws IOException;

    public DigitalOutputConfiguration getDigitalOutputConfiguration(int address) throws IOException {
        DigitalOutputConfiguration config = new DigitalOutputConfiguration();
        config.setAddress(address);
        config.setNegated(isDigitalOutputNegated(address));
        return config;
    }


    /**
     * Collects digital states from one native call, then four analog inputs, two counters and
     * temperature 0 through separate reads, so the values are taken one after another rather than
     * as a single snapshot.
     */
    public IOStatus getStatus() throws IOException {
        IOStatusImpl ioStatus = createDigitalIOStatus(nativeGetAll());
        for (int index = 0; index < 4; index++) {
            ioStatus.analogInput[index] = getAnalogInput(index);
        }
        for (int index = 0; index < 2; index++) {
            ioStatus.counterInput[index] = getCounterInput(index);
        }
        ioStatus.temperature[0] = getTemperature(0);
        return ioStatus;
    }


    // Temperature access.

    /**
     * get the temperature
     *
     * @param address Address of the temperature input
     * @return   temperature value on address in degree Celsius
     * @throws IOException if anything runs into an error
     */
    public float getTemperature(int address) throws IOException {
        // The raw value is in thousandths of a degree, so 23500 becomes 23.5f.
        return (float) (getTemperatureRaw(address) / 1000.);
    }

    /**
     * run the version command, read from stderr and stdout;
     * result of done process is stdout
     *
     * @return  stdout of running process
     * @throws IOException if the process cannot be executed
     */
    public String getVersion() throws IOException {
        // Throws NullPointerException if initService has not run yet, since execService is still
        // null.
        Process process = execService.execute(versionArgs);
        StreamReaderRunnable stdReader;
        try {
            // now read process streams
            //create runnable which handles prozess errorstream
            StreamReaderRunnable errReader = new StreamReaderRunnable(process.getErrorStream());
            Thread errReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), errReader);
            errReaderThread.start();
            //create runnable which handles prozess inputstream
            stdReader = new StreamReaderRunnable(process.getInputStream());
            Thread stdReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), stdReader);
            stdReaderThread.start();
            // wait till process ends
            try {
                // An interrupt aborts with IllegalStateException; the finally block still destroys
                // the process.
                process.waitFor();
            } catch (InterruptedException ex) {
                log.error("chat() runs into", ex);
                throw new IllegalStateException("chat() runs into an InterruptedException");
            }
            // wait till readerthreads ends
            try {
                // Joining the reader threads makes sure the stdout bytes are complete before they
                // are read below.
                errReaderThread.join();
            } catch (InterruptedException ex) {
                log.error("chat() runs during join errReaderThread into", ex);
                // nothing to do
            }
            try {
                stdReaderThread.join();
            } catch (InterruptedException ex) {
                log.error("chat() runs during join stdReaderThread into", ex);
                // nothing to do
            }
        } finally {
            // Runs on every path, including after an exception, so no child process is left
            // running.
            process.destroy();
        }
        // Only stdout is returned, decoded with the platform default charset and not trimmed, so a
        // trailing line break from the command stays in the result; stderr is read and then
        // dropped.
        String version = new String(stdReader.getByteArray());

        return version;
    }

    /**
     * The properties are ignored; the exec service comes from the shared service registry.
     */
    public void initService(Properties properties) throws Exception {
        //init execService
        execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
    }

    /* ====== implements PowerManagementListener =========== */
    public void powerManagementEvent(PowerManagementEvent event) {
        // Each changed flag becomes its own queued event, so one power management event can add up
        // to six events. Counter value events are always marked as increasing. This runs on
        // whatever thread power management calls back on, and it only enqueues events.
        if (event.isAd0Changed()) {
            addEvent(InfomanIOEventImpl.createAnalogEvent(0, event.getAd(0), event.isAd0Increasing()));
        }
        if (event.isAd1Changed()) {
            addEvent(InfomanIOEventImpl.createAnalogEvent(1, event.getAd(1), event.isAd1Increasing()));
        }
        if (event.isCnt0Changed()) {
            addEvent(InfomanIOEventImpl.createCounterEvent(0, event.getCounter(0), true));
        }
        if (event.isCnt1Changed()) {
            addEvent(InfomanIOEventImpl.createCounterEvent(1, event.getCounter(1), true));
        }
        if (event.isCnt0FreqChanged()) {
            addEvent(InfomanIOEventImpl.createCounterFrequencyEvent(0, event.getCounterFreq(0), event.isCnt0FreqIncreasing()));
        }
        if (event.isCnt1FreqChanged()) {
            addEvent(InfomanIOEventImpl.createCounterFrequencyEvent(1, event.getCounterFreq(1), event.isCnt1FreqIncreasing()));
        }
    }

    /**
     * remove a listener
     * @param listener is listener which is remove
     */
    public void removeInfomanIOListener(InfomanIOListener listener) {
        // Locks the vector for consistency with addInfomanIOListener; a listener that was not
        // registered is silently ignored.
        synchronized(ioEventListeners) {
            ioEventListeners.remove(listener);
        }
    }

    // Digital access.

    /**
     * set the value of a digital output
     *
     * @param address Address to access digital output at
     * @param value   Value to set
     * @throws IOException if anything runs into an error
     */
    public native void setDigitalOutput(int address, boolean value) throws IOException;

    public void setLED(int address, boolean value) throws IOException {
        // Only addresses 0 and 1 are valid, matching the two slots in ledTimerTasks.
        if (address < 0 || address > 1) {
            throw new IllegalArgumentException("invalid address");
        }
        // cancel blink task
        if (ledTimerTasks[address] != null) {
            ledTimerTasks[address].cancel();
            ledTimerTasks[address] = null;
        }
        // always call native method
        nativeSetLED(address, value);
    }

    public void setLEDBlink(int address) throws IOException {
        // A 500 ms period toggles the LED twice a second, so one full on and off cycle takes one
        // second.
        setLEDBlink(address, 500L);
    }

    public void setLEDBlink(int address, long blinkTime) throws IOException {
        // QUALITY code duplication
        if (address < 0 || address > 1) {
            throw new IllegalArgumentException("invalid address");
        }
        // cancel blink task
        if (ledTimerTasks[address] != null) {
            ledTimerTasks[address].cancel();
        }
        // A new task starts with state false, so its first run, which happens immediately,
        // switches the LED on.
        ledTimerTasks[address] = new LEDTimerTask(this, address);
        // blinkTime is the toggle period in milliseconds and must be positive, or Timer throws
        // IllegalArgumentException.
        pollingTimer.schedule(ledTimerTasks[address], 0, blinkTime); // start task at once
    }

    /**
     * Reports whether each of the two worker threads is alive, or shows null for a thread that was
     * never started.
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);

        if(eventListenThread != null) {
          toStringBuilder.append("eventListen.alive", eventListenThread.isAlive());
        } else {
          toStringBuilder.append("eventListen", eventListenThread);
        }
        if(eventQueueThread != null) {
          toStringBuilder.append("eventQueue.alive", eventQueueThread.isAlive());
        } else {
          toStringBuilder.append("eventQueue", eventQueueThread);
        }

        return toStringBuilder.toString();
    }

    /**
     * trigger a digital input
     *
     * @param address Address to access input at
     * @throws IOException if anything runs into an error
     */
    public native void triggeDigitalInput(int address) throws IOException;

    protected void addEvent(InfomanIOEvent event) {
        // The buffer is unbounded, so producers never block here; delivery happens later on the
        // EventQueue thread.
        eventQueue.add(event);

    }

    // parse rawData an write results into IOStatus
    protected IOStatusImpl createDigitalIOStatus(boolean[] states) {
        // Arrays with fewer than 20 entries are rejected. Digital inputs are copied from the start
        // of the array, and digital outputs follow right after them.
        if (states.length < 20) {
            throw new IllegalArgumentException("not enough states to parse");
        }
        int pos = 0;

        IOStatusImpl ioStatus = new IOStatusImpl();
        // parse digital inputs
        System.arraycopy(states, pos, ioStatus.digitalInput, 0, ioStatus.digitalInput.length);
        // Moves the position past the inputs so the outputs are read from the next entry onward.
        pos += ioStatus.digitalInput.length;
        // parse digitaloutputs
        System.arraycopy(states, pos, ioStatus.digitalOutput, 0, ioStatus.digitalOutput.length);

        return ioStatus;
    }

    protected native long getDigitalInputDebounce(int address) throws IOException;

    protected String getDigitalInputTriggerEdge(int address) throws IOException {
        // The native string is trimmed so callers get the edge name without surrounding
        // whitespace.
        return nativeGetDigitalInputTriggerEdge(address).trim();
    }

    /**
     * Synchronized lazy lookup; once set, the service is never replaced. An IOException is
     * rethrown unchanged, while any other exception is logged and wrapped in an IOException. In
     * both cases the field stays null, so the next call tries the lookup again.
     */
    protected synchronized void initPowerManagement() throws IOException {
        if (powerManagement == null) {
            try {
                powerManagement = (PhytecPowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            } catch (java.io.IOException ex) {
                powerManagement = null;
                throw ex;
            } catch (Exception ex) {
                powerManagement = null;
                log.error("initPowerManagement() runs during create service into", ex);
                throw new java.io.IOException("runs during create service into " + ex.getMessage());
            }
        }
    }

    protected native boolean isDigitalInputNegated(int address) throws IOException;


    protected native boolean isDigitalOutputNegated(int address) throws IOException;

    // contract ==> return boolean array of proper size
    protected native boolean[] nativeGetAll() throws IOException;

    protected native int nativeGetAnalogInput(int address) throws IOException;

    protected native void nativeSetLED(int address, boolean value) throws IOException;

    protected void notifyListeners(InfomanIOEvent event) {
        // Vector enumerations are not fail-fast, so adding or removing a listener during delivery
        // does not throw. Each listener's Throwable is logged and swallowed, so one failing
        // listener neither skips the rest nor ends the queue thread.
        Enumeration en = ioEventListeners.elements();
        while (en.hasMoreElements()) {
            InfomanIOListener listener = (InfomanIOListener) en.nextElement();
            try {
                listener.infomanIOEvent(event);
            } catch (Throwable ex) {
                log.error("notifyListeners() runs into", ex);
            }
        }
    }

    protected native void readEvents() throws IOException;

    protected native void setDigitalInputDebounce(int address, long debounce) throws IOException;

    /**
     * set the edge to trigger a digital input
     * @param address Address to access input at
     * @param edge   new Edge configuration
     * @throws IOException if anything runs into an error
     */
    protected native void setDigitalInputEdge(int address, String edge) throws IOException;

    protected native void setDigitalInputNegated(int address, boolean negated) throws IOException;

    protected native void setDigitalOutputNegated(int address, boolean negated) throws IOException;


    // ============ native stuff ============
    // the digital input event listener
    protected void startDigitalInputEventListener() {
        // Runs native readEvents on a daemon thread. After an IOException it waits one second and
        // starts a new thread by calling this method again, which replaces eventListenThread, and
        // then the failed thread ends. An interrupt during that wait restores the interrupt flag
        // and ends without a restart. Any other Throwable is logged as fatal and the thread ends
        // without a restart.
        log.trace("startDigitalInputEventListener()");
        Runnable eventRunner = new Runnable() {
            public void run() {
                log.trace("EventListenerThread started");
                try {
                    // Blocks in native code for as long as events are being read; returning
                    // normally also ends this thread.
                    readEvents();
                } catch (IOException ex) {
                    log.error("runs during readEvents() into", ex);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // restart listen
                    startDigitalInputEventListener();
                } catch (Throwable ex) {
                    // log it
                    log.fatal("rusn during readEvents() into unexpected throwable", ex);
                }
                // Reached after a normal return, after handing over to a restarted thread, or
                // after a fatal error.
                InfomanIOPhytecImpl.log.trace("EventListenerThread stopped");
            }
        };
        eventListenThread = new Thread(DefaultThreadGroup.getSharedInstance(), eventRunner, "EventListenerThread");
        eventListenThread.setDaemon(true);
        eventListenThread.start();
    }

    private static native void nativeInit();

    private native int getTemperatureRaw(int address) throws IOException;
    private native String nativeGetDigitalInputTriggerEdge(int address) throws IOException;
    private native void setNativeLogging(boolean enabled);

    // == inner class impl of TimerTask, toggles the LED on each run
    static class LEDTimerTask extends TimerTask {
        /**
         * Starts false, so the first toggle turns the LED on.
         */
        private boolean state;
        private int address;
        private final InfomanIOPhytecImpl phytecImpl;

        public LEDTimerTask(InfomanIOPhytecImpl impl, int address) {
            this.phytecImpl = impl;
            this.address = address;
        }

        /**
         * Flips the stored state and writes it on each run. Errors are only logged, because an
         * uncaught exception in a TimerTask ends the Timer thread, which would also stop every
         * polling task.
         */
        public void run() {
            state = !state;
            try {
                phytecImpl.nativeSetLED(address, state);
            } catch (Throwable ex) {
                InfomanIOPhytecImpl.log.error("LED blink task runs into", ex);
            }
        }
    }

    // == inner class impl of Runnable, handle events block till event is available
    // then notify listeners
    class EventQueueRunner implements Runnable {
        public void run() {
            // Endless loop: the thread only ends when the JVM exits, which a daemon thread allows.
            while(true) {
                try {
                    // Blocks until an event is queued. The null branch only logs a warning, and
                    // the outer catch keeps the loop running after any error.
                    InfomanIOEvent event = (InfomanIOEvent) eventQueue.remove();
                    if (event != null) {
                        InfomanIOPhytecImpl.log.trace("EventQueue event received " + event);
                        notifyListeners(event);
                    } else {
                        InfomanIOPhytecImpl.log.warn("EventQueue empty event received");
                    }
                } catch (Throwable ex) {
                    InfomanIOPhytecImpl.log.error("EventQueue runs into", ex);
                }
            }
        }
    }
}
