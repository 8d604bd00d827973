/*
 * Static factories that each build a ControlInterfaceImpl, which connects immediately, so any of
 * them can block while waiting for the socket and can throw IOException.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control;

import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.impl.ControlInterfaceImpl;

import java.io.IOException;

public final class ControlInterfaceUtil {

    /**
     * Protected constructor in a final class, so no instances or subclasses can exist.
     */
    protected ControlInterfaceUtil() {
    }

    /**
     * Uses the implementation defaults: the default socket path, device eth1 and timeout 0, so the
     * socket file must already exist.
     */
    public static ControlInterface create() throws IOException {
        return new ControlInterfaceImpl();
    }
    
    public static ControlInterface create(final String device) throws IOException {
        return new ControlInterfaceImpl(device);
    }
    
    public static ControlInterface create(final String device, int timeout) throws IOException {
      return new ControlInterfaceImpl(device, timeout);
    }
    
    public static ControlInterface create(final String controlInterfacePath, final String device) throws IOException {
        return new ControlInterfaceImpl(controlInterfacePath, device);
    }
    
    public static ControlInterface create(final String controlInterfacePath, final String device, int timeout) throws IOException {
      return new ControlInterfaceImpl(controlInterfacePath, device, timeout);
  }  
}
