package com.dalsemi.onewire.application.monitor;

/**
 * Stand-in for {@code com.dalsemi.onewire.application.monitor.DeviceMonitorEventListener}
 * of the 1-Wire API, written for Infoman's build (no Maven registry serves the 1-Wire API).
 * Receives the events of a {@link DeviceMonitor}.
 */
public interface DeviceMonitorEventListener {

    /**
     * Devices arrived on the bus.
     *
     * @param devt the arrived devices
     */
    void deviceArrival(DeviceMonitorEvent devt);

    /**
     * Devices left the bus.
     *
     * @param devt the departed devices
     */
    void deviceDeparture(DeviceMonitorEvent devt);

    /**
     * The bus could not be searched.
     *
     * @param dexc the error
     */
    void networkException(DeviceMonitorException dexc);
}
