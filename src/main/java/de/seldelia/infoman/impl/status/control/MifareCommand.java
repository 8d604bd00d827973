/*
 * Handles console commands for the Mifare adapter, which is taken from the shared blackboard on
 * the first call and kept in a field. The first parameter, compared without case, chooses init
 * with the global configuration, stop, start, reinit or starting the alive watcher. An unknown
 * word only prints a message and throws nothing.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.impl.io.mifare.MifareAdapter;
import de.seldelia.infoman.io.mifare.impl.StreamingMifareImpl;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles Mifare commands
 * 
 */
public class MifareCommand implements CommandHandler {
	private final static Log log = LogFactory.getLog(MifareCommand.mifareCommandClass == null ? (MifareCommand.mifareCommandClass = loadClass("de.seldelia.infoman.impl.status.control.MifareCommand"))
			: MifareCommand.mifareCommandClass);

	private MifareAdapter mifareAdapter;

	
	public void execute(String[] parameters, PrintWriter out) throws Exception {
		// Until an adapter is found on the blackboard, each call looks it up again and throws.
		if (mifareAdapter == null) {
			mifareAdapter = (MifareAdapter)Main.blackboard.get("mifareAdapter");
			if (mifareAdapter == null)
				throw new Exception("Mifare not enabled!");
		}
		
		// parameters is not checked here, so it must hold at least one element.
		if (parameters[0].equalsIgnoreCase("init")) {
			mifareAdapter.init(InfomanMain.getConfiguration());
		}
		else if (parameters[0].equalsIgnoreCase("stop")) {
			mifareAdapter.stop();
		}
		else if (parameters[0].equalsIgnoreCase("start")) {
			mifareAdapter.start();
		}
		else if (parameters[0].equalsIgnoreCase("reinit")) {
			mifareAdapter.reinit();
		}
		else if (parameters[0].equalsIgnoreCase("startAliveWatcher")) {
			((StreamingMifareImpl)mifareAdapter.getMifare()).startAliveWatcher();
		}
		else {
			// This only writes to the output; the caller sees no failure.
			out.println("unkown command");
		}
	}

	static Class mifareCommandClass;
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static log
	 * field can use it.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
