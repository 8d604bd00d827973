/*
 * Checked I/O exception that is also a control interface event, so failures can be handed to
 * listeners like other events. It inherits its message and cause from IOException.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control;

import java.io.IOException;
import java.util.Date;

public class ControlInterfaceException extends IOException implements ControlInterfaceEvent{
    
    /**
     * Set when the exception is constructed, not when it is thrown or delivered.
     */
    private final Date date = new Date();
    
    public ControlInterfaceException() {
        super();
    }
    
    public ControlInterfaceException(Throwable cause) {
        super(cause);
    }

    public ControlInterfaceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public ControlInterfaceException(String message) {
        super(message);
    }

    public Date getDate() {
        return date;
    }
    
}
