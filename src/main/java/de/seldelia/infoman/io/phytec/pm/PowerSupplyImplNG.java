/*
 * Implements PowerSupply on top of a SerialPowerManagementIOAdapter, reading the input and battery
 * voltages, four battery status pins and a derived supply mode. initService must run before any
 * other call: it binds the adapter, records the current mode and registers this object for adapter
 * events. Each event is handled in two steps. First, A/D changes lead to a fresh mode check and
 * voltage reports. Second, each battery pin whose change bit is set is reported. Every
 * notification is an anonymous ListenerNotifyRunner, which fire runs on the calling thread once
 * for each registered listener.
 */
package de.seldelia.infoman.io.phytec.pm;

import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.PowerSupply;
import de.seldelia.infoman.io.PowerSupplyListener;
import de.seldelia.infoman.io.phytec.PowerManagementEvent;
import de.seldelia.infoman.io.phytec.PowerManagementListener;
import de.seldelia.infoman.io.phytec.PowerManagementPin;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Implementation of PowerSupply using {@link SerialPowerManagementIOAdapter}.
 * 
 */
public class PowerSupplyImplNG implements PowerSupply, PowerManagementListener {

  /**
   * <p>
   * ListenerNotifyRunner.
   * 
   */
  abstract class ListenerNotifyRunner implements Runnable {
    /**
     * fire sets this field before each run. One runner object is reused for every listener, so run
     * must use the field only while it is executing.
     */
    protected PowerSupplyListener listener;
  }

  /**
   * <p>
   * Commons logging logger.
   * 
   */
  private static final Log log = LogFactory.getLog(PowerSupplyImplNG.class);

  /**
   * The analog channel numbers are 1 for battery and 0 for input. They are used both for adapter
   * reads and for event.getAd.
   */
  private static final int BATTERY_VOLTAGE_INDEX = 1;
  private static final int INPUT_VOLTAGE_INDEX = 0;
  /**
   * A marker meaning that no mode has been recorded yet. When the mode is first computed in
   * evaluateADchange, it is stored but not reported.
   */
  private static final int NOT_INITIALIZED = -1;

  /**
   * add and remove lock this Vector, but fire walks through its elements without taking that lock.
   */
  private final Vector eventListeners = new Vector();

  /**
   * <p>
   * the power management.
   * 
   */
  private SerialPowerManagementIOAdapter powerManagement;

  /**
   * <p>
   * holds the pins of the power management.
   * 
   */
  private int[] pins;

  /**
   * The last mode seen. evaluateADchange compares each newly computed mode against it, so
   * listeners hear only about real transitions.
   */
  private int oldPowerSupplyMode = NOT_INITIALIZED;

  /** {@inheritDoc} */
  @Override
  public void addListener(final PowerSupplyListener listener) {
    synchronized (this.eventListeners) {
      // A listener that is already registered, judged by its equals method, is not added a second
      // time, so it receives each notification only once.
      if (!this.eventListeners.contains(listener)) {
        this.eventListeners.add(listener);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public double getBatteryVoltage() throws PowerManagementException {
    return this.powerManagement.getAnalogInputVoltage(BATTERY_VOLTAGE_INDEX);
  }

  /** {@inheritDoc} */
  @Override
  public double getInputVoltage() throws PowerManagementException {
    return this.powerManagement.getAnalogInputVoltage(INPUT_VOLTAGE_INDEX);
  }

  /** {@inheritDoc} */
  @Override
  public int getPowerSupplyMode() throws PowerManagementException {
    // Reads both raw channels from the adapter when called, rather than using values from a stored
    // event.
    return getPowerSupplyMode(this.powerManagement.getAnalogInput(BATTERY_VOLTAGE_INDEX),
      this.powerManagement.getAnalogInput(INPUT_VOLTAGE_INDEX));
  }

  /** {@inheritDoc} */
  @Override
  public void init(final PowerSupplyListener listener) throws PowerManagementException {
    // Sends the current state straight to this one listener, without going through fire and
    // without registering it. Any PowerManagementException stops the remaining calls.
    listener.powerSupplyBatteryVoltageRaw(this.powerManagement.getAnalogInput(
      BATTERY_VOLTAGE_INDEX));
    listener.powerSupplyBatteryVoltage(getBatteryVoltage());
    listener.powerSupplyVoltageRaw(this.powerManagement.getAnalogInput(INPUT_VOLTAGE_INDEX));
    listener.powerSupplyVoltage(getInputVoltage());
    listener.batteryCharging(isBatteryCharging());
    listener.batteryFault(isBatteryFault());
    listener.batteryReadyToCharge(isBatteryReadyToCharge());
    listener.batteryTopOfCharge(isBatteryTopOfCharge());
    listener.powerSupplyMode(getPowerSupplyMode());
  }

  /**
   * Binds this service to the power management and registers it as listener.
   * 
   * @param properties
   * @param powerManagement
   * @throws Exception
   */
  public void initService(final Properties properties, final SerialPowerManagementIOAdapter powerManagement) throws Exception {
    // The mode is recorded before registering for events, so oldPowerSupplyMode already holds a
    // real value when the first event reaches evaluateADchange.
    this.powerManagement = powerManagement;
    this.pins = this.powerManagement.getPins();
    this.oldPowerSupplyMode = getPowerSupplyMode();
    this.powerManagement.addListener(this);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isBatteryCharging() throws PowerManagementException {
    // Pin names are string keys that the adapter resolves. The same four battery names are tested
    // for changes in powerManagementEvent.
    return this.powerManagement.isModuleState("PM_AKKU_CHRG");
  }

  /** {@inheritDoc} */
  @Override
  public boolean isBatteryFault() throws PowerManagementException {
    return this.powerManagement.isModuleState("PM_AKKU_FAULT");
  }

  /** {@inheritDoc} */
  @Override
  public boolean isBatteryReadyToCharge() throws PowerManagementException {
    return this.powerManagement.isModuleState("PM_AKKU_READY");
  }

  /** {@inheritDoc} */
  @Override
  public boolean isBatteryTest() throws PowerManagementException {
    return this.powerManagement.isModuleState("PWR_AKKU_TEST");
  }

  /** {@inheritDoc} */
  @Override
  public boolean isBatteryTopOfCharge() throws PowerManagementException {
    return this.powerManagement.isModuleState("PM_AKKU_TOC");
  }

  /**
   * <p>
   * Checks if a pin is set or unset.
   * 
   * @param event the pm event
   * @param pin the pin to evaluate
   * 
   * @return true, if pin is set otherwise false
   */
  public boolean isSet(final PowerManagementEvent event, final String pin) {
    // Looks up the pin's bit in the event's port value, not in its change mask. For a low-active
    // pin with that bit clear, the result is true.
    final PowerManagementPin pmPin = SerialPowerManagementIOAdapter.getPin(pin);
    boolean value = SerialPowerManagementIOAdapter.parseIsModuleStateResponse(event.getPort(),
      pmPin);
    if (pmPin.isLowActive()) {
      // low active pins are inverted
      value = !value;
    }
    return value;
  }

  /** {@inheritDoc} */
  @Override
  public void powerManagementEvent(final PowerManagementEvent event) {
    PowerSupplyImplNG.log.trace(event);

    // A/D handling runs first, so mode and voltage notifications reach listeners before any
    // battery pin notification from the same event.
    evaluateADchange(event);

    // Each pin is checked on its own, in the fixed order READY, CHRG, FAULT, TOC, so one event can
    // trigger up to four notifications.
    if (isChanged(event, "PM_AKKU_READY")) {
      final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

        @Override
        public void run() {
          // isSet is called inside run, so the pin value is worked out again for each listener.
          this.listener.batteryReadyToCharge(isSet(event, "PM_AKKU_READY"));
        }
      };
      fire(runner);
    }

    if (isChanged(event, "PM_AKKU_CHRG")) {
      final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

        @Override
        public void run() {
          this.listener.batteryCharging(isSet(event, "PM_AKKU_CHRG"));
        }
      };
      fire(runner);
    }

    if (isChanged(event, "PM_AKKU_FAULT")) {
      final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

        @Override
        public void run() {
          this.listener.batteryFault(isSet(event, "PM_AKKU_FAULT"));
        }
      };
      fire(runner);
    }

    if (isChanged(event, "PM_AKKU_TOC")) {
      final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

        @Override
        public void run() {
          this.listener.batteryTopOfCharge(isSet(event, "PM_AKKU_TOC"));
        }
      };
      fire(runner);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void removeListener(final PowerSupplyListener listener) {
    synchronized (this.eventListeners) {
      this.eventListeners.remove(listener);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setBatteryTest(final boolean batteryTest) throws PowerManagementException {
    this.powerManagement.setModuleState("PWR_AKKU_TEST", batteryTest);
  }

  /**
   * Notifies the listeners about changes of the a/d values and the power supply mode.
   * 
   * @param event the pm event
   */
  protected void evaluateADchange(final PowerManagementEvent event) {
    // re-evaluate the power supply mode when either a/d value has changed
    if (event.isAd0Changed() || event.isAd1Changed()) {
      // Reads fresh values from the adapter instead of the event's A/D values. If this fails, the
      // error is logged and the mode check is skipped, but the voltage reports below still go out.
      try {
        final int powerSupplyMode = getPowerSupplyMode(this.powerManagement.getAnalogInput(BATTERY_VOLTAGE_INDEX),
          this.powerManagement.getAnalogInput(INPUT_VOLTAGE_INDEX));
        if (powerSupplyMode != this.oldPowerSupplyMode) {
          if (this.oldPowerSupplyMode != NOT_INITIALIZED) {
            // do not fire event when mode was not initialized
            final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

              @Override
              public void run() {
                this.listener.powerSupplyMode(powerSupplyMode);
              }
            };
            fire(runner);
          }
          // Updated even when no notification was sent, so the first computed mode becomes the
          // baseline.
          this.oldPowerSupplyMode = powerSupplyMode;
        }
      } catch (final PowerManagementException ex) {
        PowerSupplyImplNG.log.error("powerManagementEvent() runs into", ex);
      }
    }

    // input voltage changed
    if (event.isAd0Changed()) {
      // The voltage is converted once, outside the runner, and shared by all listeners. The raw
      // value comes from the event.
      final double voltage = this.powerManagement.calculateVoltageOfAnalogInput(
        INPUT_VOLTAGE_INDEX, event.getAd(INPUT_VOLTAGE_INDEX));
      final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

        @Override
        public void run() {
          this.listener.powerSupplyVoltageRaw(event.getAd(INPUT_VOLTAGE_INDEX));
          this.listener.powerSupplyVoltage(voltage);
        }
      };
      fire(runner);
    }

    // battery voltage changed
    if (event.isAd1Changed()) {
      final double voltage = this.powerManagement.calculateVoltageOfAnalogInput(
        BATTERY_VOLTAGE_INDEX, event.getAd(BATTERY_VOLTAGE_INDEX));
      final ListenerNotifyRunner runner = new ListenerNotifyRunner() {

        @Override
        public void run() {
          this.listener.powerSupplyBatteryVoltageRaw(event.getAd(BATTERY_VOLTAGE_INDEX));
          this.listener.powerSupplyBatteryVoltage(voltage);
        }
      };
      fire(runner);
    }
  }

  /**
   * Reads the port change mask of the event without further evaluation.
   * 
   * @param event the pm event
   */
  protected void evaluatePortChange(final PowerManagementEvent event) {
    event.getPortChangeMask();
  }

  /**
   * 
   * @param battery
   * @param input
   * @return 1 when the input voltage is not above the battery voltage, otherwise 0
   */
  protected int getPowerSupplyMode(final int battery, final int input) {
    // Both raw readings are converted to volts first. For example, an input of 11.9 V against a
    // battery of 12.1 V gives 1, equal voltages also give 1, and an input of 13.0 V gives 0.
    final double batteryVoltage = this.powerManagement.calculateVoltageOfAnalogInput(
      BATTERY_VOLTAGE_INDEX, battery);
    final double inputVoltage = this.powerManagement.calculateVoltageOfAnalogInput(
      INPUT_VOLTAGE_INDEX, input);
    if (inputVoltage <= batteryVoltage) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * 
   * @param event
   * @param pinName
   * @return true, when the pin of the name has changed.
   */
  protected boolean isChanged(final PowerManagementEvent event, final String pinName) {
    // Tests the pin's bit in the event's change mask. Whether the pin is now set is decided
    // separately by isSet.
    final PowerManagementPin pmPin = SerialPowerManagementIOAdapter.getPin(pinName);
    return SerialPowerManagementIOAdapter.parseIsModuleStateResponse(event.getPortChangeMask(),
      pmPin);
  }

  private void fire(final ListenerNotifyRunner runner) {
    PowerSupplyImplNG.log.trace("fire");
    // Listeners are called one after another on the thread that delivered the event, in the order
    // they were registered.
    for (final Enumeration en = this.eventListeners.elements(); en.hasMoreElements();) {
      runner.listener = (PowerSupplyListener) en.nextElement();
      try {
        runner.run();
      } catch (final Throwable ex) {
        PowerSupplyImplNG.log.error("fire() runs into", ex);
      }
    }
  }
}
