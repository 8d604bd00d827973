/*
 * A timestamped text message received asynchronously from the control socket.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control;

import java.util.Date;

public interface ControlInterfaceEvent {

    Date getDate();

    String getMessage();

}
