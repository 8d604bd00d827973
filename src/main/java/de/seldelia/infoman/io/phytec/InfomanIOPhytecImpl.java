/*
 * Drives the I/O of a Phytec board: digital inputs and outputs and the temperature sensor through
 * native methods, analog inputs ad0/ad1 natively, and PC0/PC1 plus two counters through a power
 * management service that is looked up lazily. It also drives two user LEDs. Input changes reach
 * registered listeners through one unbounded blocking FIFO: power management callbacks feed it
 * through addEvent, and the EventQueue thread started by beginEventListening drains it into
 * notifyListeners. A single Timer runs the analog polling, temperature polling and LED blink
 * tasks. LED calls made through getLEDControl are dropped while any master control passed to open
 * is still registered.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.CounterConfiguration;
import de.seldelia.infoman.io.DigitalInputConfiguration;
import de.seldelia.infoman.io.DigitalOutputConfiguration;
import de.seldelia.infoman.io.IOStatus;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.io.InfomanIOListener;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.UserLEDs;
import de.seldelia.infoman.io.UserLEDsMasterControl;
import de.seldelia.infoman.io.phytec.led.BlinkLEDState;
import de.seldelia.infoman.io.phytec.led.DiscreteLEDState;
import de.seldelia.infoman.io.phytec.led.LEDState;
import de.seldelia.infoman.io.phytec.led.UseLEDMasterControlManager;
import de.seldelia.infoman.io.phytec.led.UserLEDDecorator;
import de.seldelia.infoman.io.phytec.led.UserLEDMasterControlDecorator;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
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

/**
 * implementation of the interface InfomanIO for the Phytec
 * hardware. <br>
 * <br>
 * 
 */
public class InfomanIOPhytecImpl implements InfomanIO, Singleton,
    PowerManagementListener, UserLEDs, UseLEDMasterControlManager  {

  /**
   * On the target platform the native trace flag follows the level of the ".native" logger, and
   * the thread blocking in readEvents starts at once; elsewhere no native method is reached, so
   * the object can be built off the board. Instance fields, though declared at the end, are
   * initialized before this body runs, so nativeLog is ready here.
   */
  public InfomanIOPhytecImpl() {
    if (NativeInitUtil.isTargetPlatform()) {
      setNativeLogging(nativeLog.isTraceEnabled());
      startDigitalInputEventListener();
    } else {
      log.warn("start event listener thread only on target platform");
    }
  }

  /**
   * The check and the add share the Vector's lock, so a listener added twice is still notified
   * only once per event.
   */
  public void addInfomanIOListener(final InfomanIOListener listener) {
    synchronized (ioEventListeners) {
      if (!ioEventListeners.contains(listener)) {
        ioEventListeners.add(listener);
      }
    } // synchronized
  }

  /**
   * Events stay in eventQueue until this is called, because only the thread started here removes
   * them. A second call finds the thread set and throws IllegalStateException. The daemon flag
   * keeps the endless loop from holding the JVM open.
   */
  public synchronized void beginEventListening() {
    if (eventQueueThread == null) {
      final EventQueueRunner runner = new EventQueueRunner();

      eventQueueThread = new Thread(DefaultThreadGroup.getSharedInstance(),
          runner, "EventQueue");
      eventQueueThread.setDaemon(true);
      eventQueueThread.start();
    } else {
      throw new IllegalStateException("eventQueue Thread is alread started");
    }
  }

  public double calculateVoltageOfAnalogInput(final int address,
      final int value) {
    double result;

    // ad0 and ad1 are scaled here with the fixed resolution. PC0 and PC1 are the power
    // management's channels 0 and 1, so addresses 2 and 3 are shifted down by two before
    // delegating.
    switch (address) {
    case 0: // ad0
    case 1: // ad1
      // Example: value 512 gives 512 * 2.5 / 1024 = 1.25 V, and raw value 1023 gives about 2.4976
      // V.
      result = ANALOG_VOLTAGE_RESOLUTION * (double) value;
      break;
    case 2: // PC0
    case 3: // PC1
      // This method declares no IOException, so a failed lookup is logged and surfaced as
      // IllegalStateException instead.
      try {
        initPowerManagement();
      } catch (final IOException ex) {
        log.error("calculateVoltageOfAnalogInput()", ex);

        throw new IllegalStateException(
            "runs during init PowerManagement into an error");
      }

      result = powerManagement.calculateVoltageOfAnalogInput(address - 2, value);
      break;
    default:
      throw new IllegalArgumentException("invalid address");
    }

    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.phytec.led.UseLEDMasterControlManager#close(de.seldelia.infoman
   * .io.UserLEDsMasterControl)
   */
  public void close(final UserLEDsMasterControl userLEDmasterControl) {
    // Once the last registered master control is removed, isUseLEDMasterControlActive turns false
    // and the wrapper returned by getLEDControl passes LED calls on again.
    synchronized (userLEDmasterControls) {
      userLEDmasterControls.remove(userLEDmasterControl);
    }
  }

  /**
   * <ul>
   * <li>delta (integer)</li>
   * </ul>
   */
  public void configAnalogInput(final int address, final Map config)
      throws IOException {

    // ad0 and ad1 are polled by a timer task, at most one per address, kept in analogPolling. PC0
    // and PC1 instead get a fire delta inside the power management, which reports back through
    // powerManagementEvent.
    switch (address) {
    case 0: // ad0
    case 1: // ad1
      final Integer key = new Integer(address);

      // A null map stops polling for the address: its task is removed from the map and cancelled.
      // An address without a task is left as it is.
      if (config == null) {
        if (log.isDebugEnabled()) {
          log.debug("configAnalogInput() stop polling task for " + address);
        }

        if (analogPolling.containsKey(key)) { // existing polling task -> cancel
          final TimerTask timerTask = (TimerTask) analogPolling.remove(key);

          timerTask.cancel();
        } // existing polling task -> cancel
      } else {
        if (log.isDebugEnabled()) {
          log.debug("configAnalogInput() create polling task for " + address);
        }

        // A new task is built on every call instead of changing the running one, because a
        // TimerTask can be scheduled only once.
        final AnalogPollingTask pollingTask = new AnalogPollingTask();
        pollingTask.initInputDevice(this, address);

        // Values must be boxed as Long for pollingInterval and as Integer for the deltas, or the
        // cast throws ClassCastException. The enabled flag is set only for the deltas present in
        // the map.
        if (config.containsKey("pollingInterval")) {
          final long pollingInterval = ((Long) config.get("pollingInterval"))
              .longValue();

          pollingTask.setPollingInterval(pollingInterval);
        }

        if (config.containsKey("fallDelta")) {
          final int fallDelta = ((Integer) config.get("fallDelta")).intValue();

          pollingTask.setFallDelta(fallDelta);
          pollingTask.setFallEventsEnabled(true);
        }

        if (config.containsKey("raiseDelta")) {
          final int raiseDelta = ((Integer) config.get("raiseDelta"))
              .intValue();

          pollingTask.setRaiseDelta(raiseDelta);
          pollingTask.setRaiseEventsEnabled(true);
        }

        // The old task is cancelled before the replacement is scheduled, so two tasks do not poll
        // the same address.
        if (analogPolling.containsKey(key)) { // existing polling task -> cancel
          final TimerTask timerTask = (TimerTask) analogPolling.get(key);

          timerTask.cancel();
        } // existing polling task -> cancel

        // The task is stored and scheduled only for a positive interval, since Timer rejects a
        // period of zero or less. It first runs at once and then every pollingInterval ms.
        if (pollingTask.getPollingInterval() > 0) { // adjust delta or polling
          analogPolling.put(key, pollingTask);
          pollingTimer.schedule(pollingTask, 0, pollingTask
              .getPollingInterval());
        } // adjust delta or polling
      }
      break;
    case 2: // PC0
    case 3: // PC1
      // Without a "delta" key nothing changes for PC0/PC1. The listener is registered so that the
      // power management's changes come back through powerManagementEvent.
      if (config.containsKey("delta")) {
        final Integer delta = (Integer) config.get("delta");

        initPowerManagement();
        powerManagement.setAnalogFireDelta(address - 2, delta.intValue());
        powerManagement.addListener(this);
      }
      break;
    default:
      throw new IllegalArgumentException("invalid address");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.InfomanIO#configCounterInput(de.seldelia.infoman.io.
   * CounterConfiguration)
   */
  public void configCounterInput(final CounterConfiguration configuration)
      throws IOException {

    // Only the exact type "frequency" selects frequency firing; any other type selects plain
    // counting. Either way exactly one of the two firing modes is on after the call. Counter
    // addresses go to the power management unchanged.
    initPowerManagement();

    if (configuration.getType().equals("frequency")) {
      powerManagement.setCounterFire(configuration.getAddress(), false);
      powerManagement.setCounterFreqFire(configuration.getAddress(), true);
      // The precision divisor is applied only in frequency mode.
      powerManagement.setFrequencyPrecisionDivisor(configuration.getAddress(),
          configuration.getFrequencyPrecisionDivisor());
    } else { // uint counter

      powerManagement.setCounterFire(configuration.getAddress(), true);
      powerManagement.setCounterFreqFire(configuration.getAddress(), false);
    } // uint counter

    // Both deltas get the same fire delta, so either firing mode uses the configured threshold.
    powerManagement.setCounterFireDelta(configuration.getAddress(),
        configuration.getFireDelta());
    powerManagement.setCounterFreqFireDelta(configuration.getAddress(),
        configuration.getFireDelta());

    powerManagement.addListener(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.InfomanIO#configDigitalInput(de.seldelia.infoman.io.
   * DigitalInputConfiguration)
   */
  public void configDigitalInput(final DigitalInputConfiguration configuration)
      throws IOException {

    // The three settings are applied one after another. If one throws, the settings made before it
    // stay applied.
    setDigitalInputNegated(configuration.getAddress(), configuration
        .isNegated());
    setDigitalInputEdge(configuration.getAddress(), configuration
        .getTriggerEdge());
    setDigitalInputDebounce(configuration.getAddress(), configuration
        .getDebounce());
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.InfomanIO#configDigitalOutput(de.seldelia.infoman.io
   * .DigitalOutputConfiguration)
   */
  public void configDigitalOutput(final DigitalOutputConfiguration configuration)
      throws IOException {

    // Negation is the only setting an output has, so it is the whole configuration.
    setDigitalOutputNegated(configuration.getAddress(), configuration
        .isNegated());
  }

  /**
   * <ul>
   * <li>pollingInterval (long)</li>
   * <li>fallDelta (float)</li>
   * <li>raiseDelta (float)</li>
   * </ul>
   */
  public void configTemperatureInput(final int address, final Map config)
      throws IOException {

    // Unlike configAnalogInput, this method has no stop case: config must not be null, and a task
    // is always stored and scheduled. The deltas here are Float rather than Integer.
    final TemperaturePollingTask pollingTask = new TemperaturePollingTask();
    pollingTask.initInputDevice(this, address);

    if (config.containsKey("pollingInterval")) {
      final long pollingInterval = ((Long) config.get("pollingInterval"))
          .longValue();

      pollingTask.setPollingInterval(pollingInterval);
    }

    if (config.containsKey("fallDelta")) {
      final float fallDelta = ((Float) config.get("fallDelta"))
          .floatValue();

      pollingTask.setFallDelta(fallDelta);
      pollingTask.setFallEventsEnabled(true);
    }

    if (config.containsKey("raiseDelta")) {
      final float raiseDelta = ((Float) config.get("raiseDelta"))
          .floatValue();

      pollingTask.setRaiseDelta(raiseDelta);
      pollingTask.setRaiseEventsEnabled(true);
    }

    // Any earlier task for the same sensor is cancelled and replaced in the map, so only one task
    // polls it.
    final Integer key = new Integer(address);
    if (temperaturePolling.containsKey(key)) { // existing polling task -> cancel
      final TimerTask timerTask = (TimerTask) temperaturePolling.get(key);

      timerTask.cancel();
    } // existing polling task -> cancel

    temperaturePolling.put(key, pollingTask);

    // The first run is immediate. The interval must be positive, or Timer.schedule throws
    // IllegalArgumentException.
    pollingTimer.schedule(pollingTask, 0, pollingTask
        .getPollingInterval());
  }

  public int getAnalogInput(final int address) throws IOException {
    int result;

    // Returns the raw reading: ad0/ad1 from the native ADC, PC0/PC1 from power management channels
    // 0 and 1.
    switch (address) {

    case 0: // ad0
    case 1: // ad1
      result = nativeGetAnalogInput(address);
      break;
    case 2: // PC0
    case 3: // PC1
      initPowerManagement();

      result = powerManagement.getAnalogInput(address - 2);
      break;
    default:
      throw new IllegalArgumentException("invalid address");
    }

    return result;
  }

  /**
   * read the value from the analog input and calculate the voltage depend the
   * address from the value or the powerManagement
   * 
   * @param address
   *            of the analog input
   * @return voltage of the analog input
   * @throws IOException
   * @see #getAnalogInput(int)
   * @see #calculateVoltageOfAnalogInput(int, int)
   */
  public double getAnalogInputVoltage(final int address) throws IOException {
    double result;

    // For ad0/ad1 the voltage is computed from a fresh raw read. For PC0/PC1 the power management
    // does both the read and the conversion.
    switch (address) {
    case 0: // ad0
    case 1: // ad1
      result = calculateVoltageOfAnalogInput(address, getAnalogInput(address));
      break;
    case 2: // PC0
    case 3: // PC1
      initPowerManagement();

      result = powerManagement.getAnalogInputVoltage(address - 2);
      break;
    default:
      throw new IllegalArgumentException("invalid address");
    }

    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.InfomanIO#getCounterConfiguration(int)
   */
  public CounterConfiguration getCounterConfiguration(final int address)
      throws IOException {

    // Only the frequency type is set explicitly; otherwise the type keeps whatever
    // CounterConfiguration starts with. Only one delta is read back, which matches
    // configCounterInput setting both deltas to the same value.
    initPowerManagement();

    final CounterConfiguration configuration = new CounterConfiguration();
    configuration.setAddress(address);

    if (powerManagement.isCounterFreqFire(address)) {
      configuration.setType("frequency");
    }
    configuration.setFireDelta(powerManagement.getCounterFireDelta(address));

    return configuration;
  }

  public int getCounterInput(final int address) throws IOException {
    // Counter addresses pass through unchanged, unlike the PC analog channels, which are shifted
    // by two.
    initPowerManagement();

    return powerManagement.getCounterInput(address);
  }

  public native boolean getDigitalInput(final int address) throws IOException;

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.InfomanIO#getDigitalInputConfiguration(int)
   */
  public DigitalInputConfiguration getDigitalInputConfiguration(
      final int address) throws IOException {

    // Each setting is read back from the native layer one call at a time.
    final DigitalInputConfiguration config = new DigitalInputConfiguration();
    config.setAddress(address);
    config.setNegated(isDigitalInputNegated(address));
    config.setDebounce(getDigitalInputDebounce(address));
    config.setTriggerEdge(getDigitalInputTriggerEdge(address));

    return config;
  }

  public native boolean getDigitalOutput(final int address) throws IOException;

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.InfomanIO#getDigitalOutputConfiguration(int)
   */
  public DigitalOutputConfiguration getDigitalOutputConfiguration(
      final int address) throws IOException {

    final DigitalOutputConfiguration config = new DigitalOutputConfiguration();
    config.setAddress(address);
    config.setNegated(isDigitalOutputNegated(address));

    return config;
  }

  /**
   * Callers get the wrapper rather than this object, so their LED calls are dropped while a master
   * control is registered.
   */
  public UserLEDs getLEDControl() {
    return useLEDwrapper;
  }

  /**
   * Takes a snapshot of the LEDs so they can be restored later. Each LED first gets its last
   * setLED value; an LED with a running blink task is then recorded as blinking with that task's
   * period. Synchronized with setLED and setLEDBlink, so the snapshot does not mix two updates.
   * The control is built on this object rather than on the wrapper, and it is not added to
   * userLEDmasterControls here; that happens only through open.
   */
  public synchronized UserLEDsMasterControl getLEDMasterControl() {
    final UserLEDMasterControlDecorator masterControl = new UserLEDMasterControlDecorator(
        this);

    final LEDState[] restoreState = new LEDState[USER_LEDS];
    for (int i = 0; i < ledStates.length; i++) {
      final DiscreteLEDState state = new DiscreteLEDState(i);
      state.setState(ledStates[i]);
      restoreState[i] = state;
    }

    // Blinking overrides the discrete entry, because ledStates keeps only the last setLED value,
    // which is stale while a blink task runs.
    for (int i = 0; i < ledTimerTasks.length; i++) {
      if (ledTimerTasks[i] != null) {
        final BlinkLEDState state = new BlinkLEDState(ledTimerTasks[i]
            .getAddress());
        state.setBlinkTime(ledTimerTasks[i].getBlinkTime());
        restoreState[i] = state;
      }
    }

    masterControl.setRestoreLEDstate(restoreState);

    return masterControl;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.seldelia.infoman.io.InfomanIO#getStatus()
   */
  public IOStatus getStatus() throws IOException {
    // One native call returns all digital states as a single array. Analog, counter and
    // temperature values are then read one by one, so they are not taken at the same instant.
    final IOStatusImpl ioStatus = createDigitalIOStatus(nativeGetAll());

    // --- analog input ---
    for (int i = 0; i < 4; i++) {
      // Addresses 0 to 3 cover ad0, ad1, PC0 and PC1, so this loop also triggers the power
      // management lookup.
      ioStatus.analogInput[i] = getAnalogInput(i);
    }

    // --- counter input ---
    for (int i = 0; i < 2; i++) {
      ioStatus.counterInput[i] = getCounterInput(i);
    }

    // --- temperature input ---
    ioStatus.temperature[0] = getTemperature(0);

    return ioStatus;
  }

  public float getTemperature(final int address) throws IOException {
    // The raw value is 1000 times the result; for example, raw 23500 becomes 23.5f.
    return (float) (getTemperatureRaw(address) / 1000.);
  }

  public void initService(final Properties properties) throws Exception {
    // The CPU revision from the environment service decides whether LED 1 is inverted. Until this
    // runs, yellowLEDinverted is false and LED 1 is written as given.
    final InfomanEnvInformation infomanEnv = (InfomanEnvInformation) InfomanIOUtil
        .getSharedInstance().getServiceImpl("infoman.service.envinfo");
    initYellowLEDinversion(infomanEnv.getCPUinfo());
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.seldelia.infoman.io.phytec.led.UseLEDMasterControlManager#open(de.seldelia.infoman
   * .io.UserLEDsMasterControl)
   */
  public void open(final UserLEDsMasterControl userLEDmasterControl) {
    // A HashSet holds the controls, so registering the same control twice counts once, and a
    // single close removes it.
    synchronized (userLEDmasterControls) {
      userLEDmasterControls.add(userLEDmasterControl);
    }
  }

  /**
   * converts the powerManagement event into an infomanInputEvent and fills into
   * the eventQueue
   * 
   * @param event
   *            of the powerManagement
   * @see de.seldelia.infoman.io.phytec.PowerManagementListener#powerManagementEvent(de.seldelia.infoman.io.phytec.PowerManagementEvent)
   */
  public void powerManagementEvent(final PowerManagementEvent event) {
    // Power management analog channels 0 and 1 become addresses 2 and 3 (PC0, PC1), the same
    // numbering getAnalogInput uses. Several changes in one event become several queued events,
    // added in this fixed order.
    if (event.isAd0Changed()) {
      addEvent(InfomanIOEventImpl.createAnalogEvent(2, event.getAd(0), event
          .isAd0Increasing()));
    }
    if (event.isAd1Changed()) {
      addEvent(InfomanIOEventImpl.createAnalogEvent(3, event.getAd(1), event
          .isAd1Increasing()));
    }
    if (event.isCnt0Changed()) {
      // Plain counter events are always marked as increasing, while frequency events carry the
      // direction that was reported.
      addEvent(InfomanIOEventImpl.createCounterEvent(0, event.getCounter(0),
          true));
    }
    if (event.isCnt1Changed()) {
      addEvent(InfomanIOEventImpl.createCounterEvent(1, event.getCounter(1),
          true));
    }
    if (event.isCnt0FreqChanged()) {
      addEvent(InfomanIOEventImpl.createCounterFrequencyEvent(0, event
          .getCounterFreq(0), event.isCnt0FreqIncreasing()));
    }
    if (event.isCnt1FreqChanged()) {
      addEvent(InfomanIOEventImpl.createCounterFrequencyEvent(1, event
          .getCounterFreq(1), event.isCnt1FreqIncreasing()));
    }
  }

  public void removeInfomanIOListener(final InfomanIOListener listener) {
    synchronized (ioEventListeners) {
      ioEventListeners.remove(listener);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.seldelia.infoman.io.InfomanIO#setDigitalOutput(int,
   *      boolean)
   */
  public native void setDigitalOutput(final int address,
      final boolean value) throws IOException;

  /**
   * @param address -
   *          address of the LED 0..1
   * @see de.seldelia.infoman.io.UserLEDs#setLED(int, boolean)
   */
  public synchronized void setLED(final int address, final boolean value) {

    // Only LEDs 0 and 1 exist, matching USER_LEDS.
    if (address < 0 || address > 1) {
      throw new IllegalArgumentException("invalid address");
    }

    // A running blink would overwrite the level on its next tick, so it is cancelled and cleared
    // before the steady value is set.
    if (ledTimerTasks[address] != null) {
      ledTimerTasks[address].cancel();
      ledTimerTasks[address] = null;
    }

    // The logical value is stored before the hardware write, so a failing write still shows in the
    // snapshot from getLEDMasterControl. The failure is only logged, because this method declares
    // no IOException.
    ledStates[address] = value;

    try {
      nativeSetLEDWrapper(address, value);
    } catch (final IOException ex) {
      log.error("setLED(" + address + "," + value + ") runs into", ex);
    }
  }

  /**
   * set the led blink with 500 ms
   * 
   * @see #setLEDBlink(int, long)
   */
  public void setLEDBlink(final int address) {
    // With 500 ms the LED toggles every 500 ms, which gives a full on/off cycle of one second.
    setLEDBlink(address, 500);
  }

  /**
   * @param address
   *            of the led to blink
   * @param blinkTime
   *            in ms
   * @see de.seldelia.infoman.io.UserLEDs#setLEDBlink(int, long)
   */
  public synchronized void setLEDBlink(final int address, final long blinkTime) {

    if (address < 0 || address > 1) {
      throw new IllegalArgumentException("invalid address");
    }

    // Replacing a blink keeps one task per LED. ledStates is left untouched, so it still holds the
    // last steady value.
    if (ledTimerTasks[address] != null) {
      ledTimerTasks[address].cancel();
    }

    ledTimerTasks[address] = new LEDTimerTask(this, address, blinkTime);
    // The task runs at once, switching the LED on, and then toggles every blinkTime ms. A
    // blinkTime of zero or less makes Timer.schedule throw IllegalArgumentException.
    pollingTimer.schedule(ledTimerTasks[address], 0, ledTimerTasks[address]
        .getBlinkTime());
  }

  public String toString() {

    final ToStringBuilder toStringBuilder = new ToStringBuilder(this);

    // A thread is reported by its liveness once it has been created, otherwise as null. After a
    // restart following a read error, eventListenThread refers to the newest listener thread.
    if (eventListenThread != null) {
      toStringBuilder.append("eventListen.alive", eventListenThread.isAlive());
    } else {
      toStringBuilder.append("eventListen", eventListenThread);
    }

    if (eventQueueThread != null) {
      toStringBuilder.append("eventQueue.alive", eventQueueThread.isAlive());
    } else {
      toStringBuilder.append("eventQueue", eventQueueThread);
    }

    return toStringBuilder.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.seldelia.infoman.io.InfomanIO#triggeDigitalInput(int)
   */
  public native void triggeDigitalInput(final int address) throws IOException;

  /**
   * add the event to the eventQueue
   * 
   * @param event -
   *          the event to add
   */
  protected void addEvent(final InfomanIOEvent event) {
    // The queue accepts only InfomanIOEvent instances. Because it is unbounded, add does not wait,
    // and the EventQueue thread picks the event up.
    eventQueue.add(event);
  }

  /**
   * @param states -
   *          all IO states
   * @return a new IOStatusImpl with the data from states
   */
  protected IOStatusImpl createDigitalIOStatus(final boolean[] states) {

    // The first digitalInput.length entries are the inputs and the next digitalOutput.length
    // entries are the outputs. Arrays with fewer than 20 entries are rejected up front.
    if (states.length < 20) {
      throw new IllegalArgumentException("not enough states to parse");
    }

    final IOStatusImpl ioStatus = new IOStatusImpl();

    System.arraycopy(states, 0, ioStatus.digitalInput, 0,
        ioStatus.digitalInput.length);
    System.arraycopy(states, ioStatus.digitalInput.length,
        ioStatus.digitalOutput, 0, ioStatus.digitalOutput.length);

    return ioStatus;
  }

  /** @see #setDigitalInputDebounce(int, long) */
  protected native long getDigitalInputDebounce(final int address)
      throws IOException;

  /** @see #setDigitalInputEdge(int, String) */
  protected String getDigitalInputTriggerEdge(final int address)
      throws IOException {
    // Whitespace around the native string is removed before it is returned.
    return nativeGetDigitalInputTriggerEdge(address).trim();
  }

  /**
   * looks up the power management service, if it is not looked up yet
   */
  protected synchronized void initPowerManagement() throws IOException {
    // Synchronized, so two threads cannot both look up the service. On failure the field stays
    // null and the next call tries again. Anything other than an IOException, such as a
    // ClassCastException from the cast, is logged and rethrown as an IOException carrying its
    // message.
    if (powerManagement == null) {
      try {
        powerManagement = (PhytecPowerManagement) InfomanIOUtil
            .getSharedInstance().getServiceImpl("infoman.service.power");
      } catch (final IOException ex) {
        powerManagement = null;

        throw ex;
      } catch (final Exception ex) {
        powerManagement = null;

        log.error("initPowerManagement() runs during create service into", ex);

        throw new IOException("runs during create service into "
            + ex.getMessage());
      }
    }
  }

  /**
   * decided by the cpu revision, if the Yellow-LED is inverted or not.
   * 
   * @param cpuInfo -
   *          information about cpu
   * @see #prepareLEDvalue(int, boolean)
   */
  protected void initYellowLEDinversion(final Properties cpuInfo)
      throws Exception {

    // A missing or non-numeric "CPU revision" makes parseInt throw NumberFormatException, and the
    // flag keeps its previous value. Example: revision 8 or higher inverts LED 1; revision 7 does
    // not.
    final String revision = cpuInfo.getProperty("CPU revision");
    final int version = Integer.parseInt(revision);

    yellowLEDinverted = version >= 8;
  }

  /** @see #setDigitalInputNegated(int, boolean) */
  protected native boolean isDigitalInputNegated(final int address)
      throws IOException;

  /** @see #setDigitalOutputNegated(int, boolean) */
  protected native boolean isDigitalOutputNegated(final int address)
      throws IOException;

  /**
   * @return true if the master control is active
   */
  protected boolean isUseLEDMasterControlActive() {
    final boolean result;

    // Read under the set's own lock, the same lock that open and close take.
    synchronized (userLEDmasterControls) {
      result = !userLEDmasterControls.isEmpty();
    }

    return result;
  }

  /**
   * @see #getStatus()
   */
  protected native boolean[] nativeGetAll() throws IOException;

  /**
   * @see #getAnalogInput(int)
   */
  protected native int nativeGetAnalogInput(final int address)
      throws IOException;

  /** @see de.seldelia.infoman.io.UserLEDs#setLED(int, boolean) */
  protected native void nativeSetLED(final int id, final boolean value)
      throws IOException;

  /**
   * set the led on the hardware. Implement the hardware inversion of the yellow
   * led.
   * 
   * @param address
   *            of the led to set
   * @param value
   *            to set
   * @see de.seldelia.infoman.io.phytec.InfomanIOPhytecImpl#prepareLEDvalue(int,
   *      boolean)
   */
  protected void nativeSetLEDWrapper(final int address, final boolean value)
      throws IOException {
    // Every hardware LED write, from setLED and from the blink task alike, passes through here, so
    // the inversion applies to both.
    final boolean prepareValue = prepareLEDvalue(address, value);

    nativeSetLED(address, prepareValue);
  }

  /**
   * executed by the eventQueueThread to inform the listeners
   * 
   * @param event -
   *          the event to handle
   */
  protected void notifyListeners(final InfomanIOEvent event) {

    // Within this class it is called only from EventQueueRunner, so listeners handle one event at
    // a time in queue order. Each listener's Throwable is caught, so one failing listener neither
    // skips the others nor ends the thread.
    for (final Enumeration en = ioEventListeners.elements(); en
        .hasMoreElements();) {
      final InfomanIOListener listener = (InfomanIOListener) en.nextElement();

      try {
        listener.infomanIOEvent(event);
      } catch (final Throwable ex) {
        log.error("notifyListeners() runs into", ex);
      }
    }
  }

  /**
   * implements the hardware inversion of the yellow led.
   * 
   * @param address
   *            of the led to set
   * @param value
   *            to set
   * @see #initYellowLEDinversion(Properties)
   */
  protected boolean prepareLEDvalue(final int address, final boolean value) {
    final boolean result;

    // Example with yellowLEDinverted true: setLED(1, true) writes false to the hardware, while LED
    // 0 is always written as given.
    if (address == 1 && yellowLEDinverted) {
      result = !value;
    } else {
      result = value;
    }

    return result;
  }

  /**
   * call from the event listening thread
   * 
   * @see #startDigitalInputEventListener
   */
  protected native void readEvents() throws IOException;

  /**
   * the input events will be accumulated during this time.
   */
  protected native void setDigitalInputDebounce(final int address,
      final long microsec) throws IOException;

  /** sets the trigger edge of the digital input */
  protected native void setDigitalInputEdge(final int address,
      final String trigger) throws IOException;

  /**
   * inverts input values during processing
   * 
   * @param address -
   *          address of the digital input
   * @param negated -
   *          if true, the address is negated
   */
  protected native void setDigitalInputNegated(final int address,
      final boolean negated) throws IOException;

  /** @see #setDigitalInputNegated(int, boolean) */
  protected native void setDigitalOutputNegated(final int address,
      final boolean negated) throws IOException;

  /**
   * creates the eventListener runnable and the eventListener thread. starts the
   * thread.
   * <p>
   * <br>
   **/
  protected void startDigitalInputEventListener() {
    log.trace("startDigitalInputEventListener()");

    // readEvents blocks on this thread. After an IOException the thread waits one second, starts a
    // fresh thread by calling this method again, and then ends. An interrupt during the wait stops
    // without a restart. Any other Throwable, or a normal return, ends listening for good.
    final Runnable eventRunner = new Runnable() {

      public void run() {
        log.trace("EventListenerThread started");
        try {
          readEvents();
        } catch (final IOException ex) {
          log.error("runs during readEvents() into", ex);
          try {
            Thread.sleep(1000);
          } catch (final InterruptedException ie) {
            Thread.currentThread().interrupt();
            return;
          }
          // The new call replaces eventListenThread; the failed thread then falls through to its
          // stop trace and exits.
          startDigitalInputEventListener();
        } catch (final Throwable ex) {
          log.fatal("runs during readEvents() into unexpected throwable", ex);
        }
        log.trace("EventListenerThread stopped");
      }
    };

    eventListenThread = new Thread(DefaultThreadGroup.getSharedInstance(),
        eventRunner, "EventListenerThread");
    // As a daemon, this thread does not keep the JVM running.
    eventListenThread.setDaemon(true);

    eventListenThread.start();
  }

  /**
   * @param address -
   *          address of the sensor
   * @return raw temperature, 1000 times the value of getTemperature
   * @see #getTemperature(int)
   */
  private native int getTemperatureRaw(final int address) throws IOException;

  /** @see #getDigitalInputTriggerEdge(int) */
  private native String nativeGetDigitalInputTriggerEdge(final int address)
      throws IOException;

  private static native void nativeInit();

  private native void setNativeLogging(final boolean enabled);

  /**
   * Loops forever, so the thread ends only with the JVM. remove waits while the queue is empty,
   * because the buffer is wrapped by blockingBuffer.
   */
  class EventQueueRunner implements Runnable {

    /**
     * fetch the event from the eventQueue and notify the listeners. The eventQueue
     * is a blocking queue.
     * 
     * @see Runnable#run()
     */
    public void run() {
      while (true) {
        try {
          final InfomanIOEvent event = (InfomanIOEvent) eventQueue.remove();

          if (event != null) {
            if (log.isTraceEnabled()) {
              log.trace("EventQueue event received " + event);
            }

            notifyListeners(event);
          } else {
            log.warn("EventQueue empty event received");
          }
        }
        // events are lost, but Thread continue to work
        catch (final Throwable ex) {
          log.error("EventQueue runs into", ex);
        }
      } // while true
    }
  }

  /**
   * Holds its own on/off phase, starting off, so the first run switches the LED on. It writes
   * through nativeSetLEDWrapper rather than setLED, so blinking neither cancels itself nor changes
   * ledStates. It runs on pollingTimer's thread and logs failures instead of throwing them,
   * because a TimerTask that throws stops its Timer.
   */
  static class LEDTimerTask extends TimerTask {
    private final InfomanIOPhytecImpl owner;
    private final int address;
    private final long blinkTime;
    private boolean state;

    public LEDTimerTask(final InfomanIOPhytecImpl owner, final int address,
        final long blinkTime) {
      super();
      this.owner = owner;
      this.address = address;
      this.blinkTime = blinkTime;
    }

    public int getAddress() {
      return address;
    }

    public long getBlinkTime() {
      return blinkTime;
    }

    @Override
    public void run() {
      state = !state;
      try {
        owner.nativeSetLEDWrapper(address, state);
      } catch (final Throwable ex) {
        log.error("LED blink task runs into", ex);
      }
    }

  } // LEDTimerTask

  /**
   * Guards the three LED entry points: while any master control is registered the call is silently
   * dropped; otherwise the decorator's method runs. It is built around the outer object.
   */
  class UserLEDWrapper extends UserLEDDecorator {
    public UserLEDWrapper(final UserLEDs userLEDs) {
      super(userLEDs);
    }

    @Override
    public void setLED(final int id, final boolean value) {
      if (!isUseLEDMasterControlActive()) {
        super.setLED(id, value);
      }
    }

    @Override
    public void setLEDBlink(final int id) {
      if (!isUseLEDMasterControlActive()) {
        super.setLEDBlink(id);
      }
    }

    @Override
    public void setLEDBlink(final int id, final long blinkTime) {
      if (!isUseLEDMasterControlActive()) {
        super.setLEDBlink(id, blinkTime);
      }
    }
  } // UserLEDWrapper

  /**
   * Declared before the static block, so it is already set when that block logs on other
   * platforms.
   */
  private static final Log log = LogFactory.getLog(InfomanIOPhytecImpl.class);

  /**
   * Volts per ADC step for ad0/ad1: a 2.5 V range over 1024 steps, about 2.44 mV each.
   */
  protected static final double ANALOG_VOLTAGE_RESOLUTION = 2.5 / 1024.;

  /** the number of onboard user-LEDs */
  private static final int USER_LEDS = 2;

  static {
    // Native libraries are loaded once per class load, and only on the target platform. Without
    // them every native method fails, which is why the constructor checks the platform as well.
    if (NativeInitUtil.isTargetPlatform()) {
      NativeInitUtil.loadLibraries();

      nativeInit();
      InfomanIOEventImpl.nativeInit();
    } else {
      log.warn("native libraries not loaded");
    }
  }

  /**
   * An unbounded FIFO that rejects anything that is not an InfomanIOEvent and whose remove waits
   * for an element. It links callers of addEvent to the EventQueue thread.
   */
  private final Buffer eventQueue = BufferUtils.blockingBuffer(BufferUtils
      .predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils
          .instanceofPredicate(InfomanIOEvent.class)));

  private final Log nativeLog = LogFactory.getLog(InfomanIOPhytecImpl.class
      .getName() + ".native");

  /**
   * Maps each address, boxed as Integer, to its AnalogPollingTask, so a new configuration can
   * cancel the previous task.
   */
  private final Map analogPolling = new HashMap();

  /**
   * Maps each sensor address, boxed as Integer, to its TemperaturePollingTask, so reconfiguring a
   * sensor replaces its task.
   */
  private final Map temperaturePolling = new HashMap();

  /**
   * Registered master controls. While the set is not empty, LED calls through the wrapper are
   * ignored. Guarded by the set's own monitor.
   */
  private final Set userLEDmasterControls = new HashSet();

  private final Vector ioEventListeners = new Vector();

  /**
   * Set by beginEventListening and null until then.
   */
  private Thread eventQueueThread;

  /**
   * One timer thread runs all polling and blink tasks in turn, so a slow task delays the others.
   */
  private final Timer pollingTimer = new Timer();

  /**
   * Null until initPowerManagement succeeds.
   */
  private PhytecPowerManagement powerManagement;

  /**
   * Holds the blink task for each LED index, or null while that LED is steady. Accessed under this
   * object's monitor in setLED, setLEDBlink and getLEDMasterControl.
   */
  private final LEDTimerTask ledTimerTasks[] = new LEDTimerTask[USER_LEDS];

  private Thread eventListenThread;

  private final UserLEDWrapper useLEDwrapper = new UserLEDWrapper(this);

  /**
   * The last value given to setLED for each LED, before inversion. Blinking does not change it.
   */
  private final boolean[] ledStates = new boolean[USER_LEDS];

  /**
   * When true, prepareLEDvalue inverts LED 1. Set by initYellowLEDinversion.
   */
  protected boolean yellowLEDinverted;
}
