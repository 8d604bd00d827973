/*
 * Stress-tests the GSM modem power switching. execute builds a GPRSChannel and configures it from
 * the global configuration, then loops forever. Each cycle switches the hardware on and then off,
 * and prints one result line to the writer and the trace log. switchHW times only the
 * setEnableHardware call, then checks whether the modem on the configured port responds as the new
 * state expects.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSChannel;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModemTestCommand implements CommandHandler
{
    private final static Log log = LogFactory.getLog(ModemTestCommand.class);

    public void execute(String[] parameters, PrintWriter out) throws Exception
    {

        CommunicationChannel channel = new GPRSChannel(null);
        channel.configure(InfomanMain.getConfiguration());
        String modemPortName = InfomanMain.getConfiguration().getProperty("network.gsm.portName");
        int counter = 0;
        // The loop has no exit condition, so the command returns only when an exception escapes
        // from switchHW.
        while (true)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(counter);
            buffer.append(": ");
            this.switchHW(modemPortName, channel, true, buffer);
            buffer.append(" ");
            this.switchHW(modemPortName, channel, false, buffer);
            out.println(buffer.toString());
            log.trace(buffer.toString());
            counter++;
        }

    }

    /**
     * Switches the modem hardware and appends the result and the duration to the buffer.
     */
    protected void switchHW(String modemPortName, CommunicationChannel channel, boolean state, StringBuffer buffer) throws Exception
    {
        if (state)
        {
            buffer.append("on: ");
        }
        else
        {
            buffer.append("off: ");
        }

        long duration = System.currentTimeMillis();
        channel.setEnableHardware(state);
        duration = System.currentTimeMillis() - duration;

        // The cast holds for calls from execute, which passes the GPRSChannel it created.
        GPRSChannel gprsChannel = (GPRSChannel) channel;
        // Switching on must leave a responding modem and switching off a silent one. A cycle line
        // reads like "0: on: ok 1200 ms off: ok 300 ms".
        if (gprsChannel.isModemResponding(modemPortName) != state)
        {
            buffer.append("fail ");
        }
        else
        {
            buffer.append("ok ");
        }

        buffer.append(duration);
        buffer.append(" ms");
    }

}
