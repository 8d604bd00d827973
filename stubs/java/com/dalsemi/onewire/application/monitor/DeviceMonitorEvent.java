package com.dalsemi.onewire.application.monitor;

import java.util.List;

/**
 * Stand-in for {@code com.dalsemi.onewire.application.monitor.DeviceMonitorEvent}
 * of the 1-Wire API, written for Infoman's build (no Maven registry serves the 1-Wire API).
 * The devices that arrived on or departed from the bus in one search.
 */
public class DeviceMonitorEvent {

    /** device ids as Long */
    private final List addresses;

    /**
     * @param addresses the ids (as Long) of the devices
     */
    DeviceMonitorEvent(List addresses) {
        this.addresses = addresses;
    }

    /**
     * @return the number of devices
     */
    public int getDeviceCount() {
        return addresses.size();
    }

    /**
     * @param index index of the device
     * @return its 8-byte address, family code first (little endian as in the real API)
     */
    public byte[] getAddressAt(int index) {
        long id = ((Long) addresses.get(index)).longValue();
        byte[] address = new byte[8];
        for (int i = 0; i < 8; i++)
            address[i] = (byte) (id >>> (8 * i));
        return address;
    }

    /**
     * @param index index of the device
     * @return its address as 16 hex digits, family code last (as the real API prints it)
     */
    public String getAddressAsStringAt(int index) {
        String hex = Long.toHexString(((Long) addresses.get(index)).longValue()).toUpperCase();
        return "0000000000000000".substring(hex.length()) + hex;
    }
}
