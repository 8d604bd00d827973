package com.dalsemi.onewire.application.monitor;

import com.dalsemi.onewire.OneWireException;

/**
 * Stand-in for {@code com.dalsemi.onewire.application.monitor.DeviceMonitorException}
 * of the 1-Wire API, written for Infoman's build (no Maven registry serves the 1-Wire API).
 * Passed to listeners when a {@link DeviceMonitor} cannot search the bus.
 */
public class DeviceMonitorException extends OneWireException {

    /**
     * @param cause the error of the search
     */
    public DeviceMonitorException(OneWireException cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
