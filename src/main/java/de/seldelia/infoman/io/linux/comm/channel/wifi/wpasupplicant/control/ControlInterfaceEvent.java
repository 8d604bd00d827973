/*
 * Event contract exposing when something happened and a text message describing it.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control;

import java.util.Date;

public interface ControlInterfaceEvent {
    
    public Date getDate();

    public String getMessage();
}
