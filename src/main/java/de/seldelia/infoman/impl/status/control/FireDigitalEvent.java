/*
 * Simulates a digital input. It parses parameters[0] as an integer and passes it to
 * triggeDigitalInput on the shared IO implementation, without printing anything.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FireDigitalEvent implements CommandHandler {

    public FireDigitalEvent() {
        super();
    }
    
    private static final Log log =
	LogFactory.getLog(FireDigitalEvent.class);

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter out) throws Exception {
	// A missing parameter throws ArrayIndexOutOfBoundsException and a non-numeric one throws
	// NumberFormatException. Both propagate to the caller.
	int firedEvent = Integer.parseInt(parameters[0]);
	InfomanIOUtil.getSharedInstance().getInfomanIOImpl().triggeDigitalInput(firedEvent);
    }

}
