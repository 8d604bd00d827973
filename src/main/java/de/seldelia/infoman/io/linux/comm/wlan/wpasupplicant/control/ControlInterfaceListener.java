/*
 * Callback pair for control interface errors and for ordinary events.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control;

public interface ControlInterfaceListener {


    void wpaSupplicantError(ControlInterfaceException error);

    void wpaSupplicantEvent(ControlInterfaceEvent event);
}
