/*
 * Sends one CAN message repeatedly on the bus of the "can" plugin. A first parameter starting with
 * "0x" is the message id, and each following "0x" token is a data byte with its prefix removed.
 * The message is stored in a field, and one SendThread is started if none is running; it writes
 * the current message once every SEND_INTERVAL ms. A later id command replaces the message without
 * starting another thread, and "stop" interrupts the thread and clears the field.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.util.control.CommandHandler;
import de.seldelia.util.io.ByteUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CanSendTestCommand implements CommandHandler {
    
    private final static Log log =
	LogFactory.getLog(CanSendTestCommand.class);
    
    
    private CANMessage canSendMessage;
    
    private final static String HEX_PREFIX = "0x";
    
    /** Pause in ms between two messages of the <code>SendThread</code>. */
    private final static long SEND_INTERVAL = 1000;
    
    private SendThread sendThread;
    
    
    public CanSendTestCommand() {
	super();
	
    }

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter out)
	    throws Exception {
	
	String param = parameters[0];
	if (param.startsWith(HEX_PREFIX)) {

	    int index = 1;
	    StringBuffer data = new StringBuffer();
	    // Collection stops at the first token without the prefix, so "0x10 0x01 0x02" yields data
	    // "01 02 ".
	    while (index < parameters.length 
		    && parameters[index].startsWith(HEX_PREFIX)) {
		data.append(parameters[index].substring(HEX_PREFIX.length()));
		data.append(" ");
		index++;
	    }
	    CANMessage message = new CANMessage();
	    message.setId(parse(param));
	    message.setData(ByteUtils.parse(data.toString()));
	    canSendMessage = message;
	    // The running thread reads canSendMessage on each loop pass, so replacing the field is
	    // enough to change what is sent.
	    if (sendThread == null) {
		sendThread = new SendThread(this);
		sendThread.start();
	    }
	    out.println("sending " + canSendMessage);

	}
	if (param.startsWith("stop")) {
	    if (sendThread != null) {
		// Setting the field to null ends the loop as well, even if the interrupt arrives while the
		// thread is outside sleep.
		sendThread.interrupt();
		sendThread = null;
	    }
	    out.println("sending stopped");
	}

    }
    
    protected int parse(String str) {
        if(str.startsWith(HEX_PREFIX)) {
            return Integer.parseInt(str.substring(HEX_PREFIX.length()),16);
        }
        return Integer.parseInt(str);
    }
    
    static class SendThread extends Thread {
	
	private final CanSendTestCommand owner;
	
	SendThread(CanSendTestCommand owner) {
	    this.owner = owner;
	}
	
	public void run() {
	    CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin)
		InfomanMain.getPluginManager().getPlugin("can");
	    // The thread keeps running only while it is still the owner's current thread; once "stop"
	    // clears the field, the loop ends.
	    while (owner.sendThread == this) {
		try {
		    canPlugin.getCanBus().write(owner.canSendMessage);
		    Thread.sleep(SEND_INTERVAL);
		} catch (InterruptedException ex) {
		    return;
		} catch (Exception ex) {
		    log.error("runs into", ex);
		    return;
		}
	    }
	}
	
    }

}
