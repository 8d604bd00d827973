package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

/**
 * Creates a command to control supported IO functions.
 * <p>
 * Method led
 * <p>
 * syntax: io $param1 $param2 $param3
 * </p><p>
 * $param1 := string value "LED"<br>
 * $param2 := int value of the LED<br>
 * $param3 := boolean value, true=on, false=off (is parsed via ConfigParserUtil)
 * </p>
 */
public class IOCommand implements CommandHandler {

    /**
     * Creates a new instance of this class.
     */
    public IOCommand() {
    }

	/* (non-Javadoc)
	 * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
	 */
	public void execute(String[] parameters, PrintWriter ps) throws Exception {

        if(parameters[0].equalsIgnoreCase("LED")) {
            int led = Integer.parseInt(parameters[1]);
            boolean state = ConfigParserUtil.parseBoolean(parameters[2]);

            InfomanIOUtil.getSharedInstance().getInfomanIOImpl().getLEDControl().setLED(led, state);

        } else {
            throw new IllegalArgumentException("unkown command");
        }
    }
}
