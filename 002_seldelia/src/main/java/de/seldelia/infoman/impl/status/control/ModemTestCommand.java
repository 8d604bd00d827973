/*
 * Runs an endless GPRS modem test. A channel is built with a null argument and configured from the
 * program configuration, then each pass switches the hardware on and then off through switchHW.
 * Each switch is timed and checked against whether the modem answers, and the resulting line is
 * printed and logged at trace level.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSChannel;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a command to test the gprs modem.
 */
public class ModemTestCommand implements CommandHandler {

    /**
     * Logging instance.
     */
	private static final Log log = LogFactory.getLog(ModemTestCommand.class);

    /**
     * Creates a new instance of this class.
     */
    public ModemTestCommand() {
    }

    /**
     * Execute this command.
     * @param parameters The command line parameters.
     * @param out The ouput stream.
     */
    public void execute(String[] parameters, PrintWriter out)
        throws Exception {
        CommunicationChannel channel = new GPRSChannel(null);
        channel.configure(InfomanMain.getConfiguration());

        // switches the modem on and off endlessly
        int loopCounter = 0;
        // There is no exit condition, so execute never returns normally; only an exception ends
        // the test.
        while(true) {
            StringBuffer log = new StringBuffer();

            log.append(loopCounter); log.append(": ");

            switchHW(channel, true, log);
            log.append(" ");
            switchHW(channel, false, log);

            out.println(log.toString());
            // The local buffer named log hides the static logger, so the class name is needed
            // here.
            ModemTestCommand.log.trace(log.toString());
            loopCounter++;
        }
    }

    protected void switchHW(CommunicationChannel channel, boolean mode, StringBuffer sb)
        throws Exception {

        if(mode) {
            sb.append("on: ");
        } else {
            sb.append("off: ");
        }
        long timeMark = System.currentTimeMillis();
        channel.setEnableHardware(mode);
        // The elapsed time covers only the setEnableHardware call, not the response check below.
        timeMark = System.currentTimeMillis() - timeMark;

        // The cast requires a GPRSChannel; any other channel type throws ClassCastException.
        GPRSChannel gprs = (GPRSChannel)channel;
        // A mismatch with the requested mode appends fail. A full pass line reads like "0: on: ok
        // 120 ms off: ok 40 ms".
        if(gprs.isModemResponding() != mode) {
            sb.append("fail ");
        } else {
            sb.append("ok ");
        }

        sb.append(timeMark); sb.append(" ms");
    }
}
