/*
 * Callback contract receiving control interface failures and other events on separate methods.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control;

public interface ControlInterfaceListener {
    
    public void wpaSupplicantError(ControlInterfaceException ex);
    
    public void wpaSupplicantEvent(ControlInterfaceEvent event);

}
