/*
 * Control interface exception for timeouts; its date and event behaviour come from the parent
 * class.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control;

public class ControlInterfaceTimeoutException extends ControlInterfaceException {

    public ControlInterfaceTimeoutException() {
        super();
    }

    public ControlInterfaceTimeoutException(String msg) {
        super(msg);
    }

}
