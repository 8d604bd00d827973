package de.seldelia.infoman.io.linux.comm.channel;

import java.io.IOException;

/**
 * Thrown when a network device (e.g. <code>eth0</code>) does not exist on the system,
 * i.e. <code>ifconfig</code> does not know it.
 */
public class DeviceNotFoundException extends IOException {

    /**
     * Constructor.
     *
     * @param device name of the network device that was not found
     */
    public DeviceNotFoundException(final String device) {
        super(new StringBuffer().append(device).append(": device not found").toString());
    }
}
