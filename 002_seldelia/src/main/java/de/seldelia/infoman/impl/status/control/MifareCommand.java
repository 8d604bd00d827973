package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.impl.io.MifareAdapter;
import de.seldelia.infoman.io.mifare.impl.StreamingMifareImpl;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command to control mifare service.
 * Summary of commands: init, reinit, stop, and startAliveWatcher.
 * <p>
 * syntax: mifare $param1
 * </p><p>
 * $param1 := {init, stop, reinit, startAliveWatcher}
 * </p>
 */
public class MifareCommand
	implements CommandHandler {

    /**
     * Logging instance.
     */
	private static final Log log = LogFactory.getLog(MifareCommand.class);

    /**
     * Access to mifare.
     */
	private MifareAdapter mifareAdapter = null;

	/* (non-Javadoc)
	 * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
	 */
	public void execute(String[] parameters, PrintWriter out)
		throws Exception {
    	// some lazy instantiation
        if(this.mifareAdapter==null) {
            this.mifareAdapter = (MifareAdapter)Main.blackboard.get("mifareAdapter");

            if(this.mifareAdapter==null) {
                throw new Exception("Mifare not enabled!");
            }
        }

		if (parameters[0].equalsIgnoreCase("init")) {
			this.mifareAdapter.init(InfomanMain.getConfiguration());

		} else if (parameters[0].equalsIgnoreCase("stop")) {
			this.mifareAdapter.stop();

        } else if (parameters[0].equalsIgnoreCase("reinit")) {
            this.mifareAdapter.reinit();

        } else if (parameters[0].equalsIgnoreCase("startAliveWatcher")) {
            StreamingMifareImpl mIfareStreamingImpl =
                (StreamingMifareImpl)this.mifareAdapter.getMifare();
            mIfareStreamingImpl.startAliveWatcher();

		} else {
			out.println("unkown command");
		}
	}
}
