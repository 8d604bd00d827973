package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.UserLEDsMasterControl;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a command to control supported IO functions.
 * <p>
 * syntax: test $param1
 * </p><p>
 * $param1 (string) := {start, stop}
 * </p>
 */
public class TestCommand
	implements CommandHandler {

    /**
     * Logging instance.
     */
	private static final Log log = LogFactory.getLog(TestCommand.class);

    UserLEDsMasterControl ledControl;

    /**
     * Execute the command.
     * @param parameters Command parameters.
     * @param out Output stream.
     */
	public void execute(String[] parameters, PrintWriter out)
		throws Exception {
    	if(parameters[0].equals("start")) {
            InfomanIO ioService =
                InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

            this.ledControl = ioService.getLEDMasterControl();
            ledControl.setLEDBlink(0, 3000);
            ledControl.setLEDBlink(1, 6000);

    	} else if(parameters[0].equals("stop")) {
            this.ledControl.close();
    	}
	}
}
