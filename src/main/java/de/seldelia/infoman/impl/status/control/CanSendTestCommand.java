package de.seldelia.infoman.impl.status.control;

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
	    if (index < parameters.length 
		    && parameters[index].startsWith(HEX_PREFIX)) {
		data.append(parameters[index].substring(HEX_PREFIX.length()));
		data.append(" ");
	    }
	    canSendMessage = new CANMessage();
	    canSendMessage.setId(parse(param));
	    canSendMessage.setData(ByteUtils.parse(data.toString()));

	}
	if (param.startsWith("stop")) {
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
	    
	}
	
    }

}
