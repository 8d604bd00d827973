/*
 * Runs CAN bus test commands chosen by the first parameter, acting on the bus named by the second.
 * Buses live in a static map shared by every CanCommand instance. A bus is created on its first
 * use with a logging CANReceiverImpl attached, and the name "plugin" maps to the bus of the "can"
 * plugin. The "writing" subcommand schedules a DummyWriter on this instance's Timer, which sends
 * counter messages at a fixed period.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.io.can.CANReceiver;
import de.seldelia.util.control.CommandHandler;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CanCommand implements CommandHandler {

    private static final Log log =
	LogFactory.getLog(CanCommand.class);

    private final static String HEX_PREFIX = "0x";

    /**
     * Keyed by device name; access goes through getBus, which synchronizes on this map.
     */
    private static final Map busses = new HashMap();

    private final Timer timer = new Timer();
    
    private static int dummyWriterInstanceCounter = 0;


    public CanCommand() {
	super();
    }

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
     *      java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter out)
	    throws Exception {
	// The device is null when only the subcommand is given, as for "help".
	String device = parameters.length > 1 ? parameters[1] : null;
	CANBus bus;
	if (parameters[0].equalsIgnoreCase("open")) {
	    bus = getBus(device);
	    if (parameters.length > 2) {
		bus.setBaud(Integer.parseInt(parameters[2]));
	    }
	    // Timeout and blocking mode are set before open() so they are in place when the device
	    // opens.
	    bus.setContinuousReadTimeout(-1);
	    bus.setBlocking(false);
	    bus.open();
	    out.println(device + " opened");
	} else if (parameters[0].equalsIgnoreCase("close")) {
	    bus = getBus(device);
	    bus.close();
	    out.println(device + " closed");
        } else if (parameters[0].equalsIgnoreCase("reset")) {
        bus = getBus(device);
        bus.reset();
        out.println(device + " reset");
	} else if (parameters[0].equalsIgnoreCase("reset2")) {
	    bus = getBus(device);
	    bus.resetCloseAndOpen();
	    out.println(device + " reset2");
	} else if (parameters[0].equalsIgnoreCase("reading")) {
	    // Defaults to true when no third parameter is given; Boolean.valueOf yields true only for
	    // "true" in any case, so any other text disables reading.
	    boolean enable = parameters.length > 2 ? Boolean.valueOf(parameters[2]).booleanValue() : true;
	    bus = getBus(device);
	    bus.setReadEnabled(enable);
	    out.println(device + " continoues reading enabled");
	} else if (parameters[0].equalsIgnoreCase("write")) {
	    // Expected layout: write <device> <id> <byte> ...; the byte tokens are joined with spaces
	    // for ByteUtils.parse, so "write can0 0x10 00 01" sends id 16 with data "00 01 ".
	    int index = 2;
	    String id = parameters[index];
	    index++;
	    StringBuffer data = new StringBuffer();
	    for (int i = index; i < parameters.length; i++) {
		data.append(parameters[i]);
		data.append(" ");
	    }
	    CANMessage msg = new CANMessage();
	    msg.setId(parse(id));
	    msg.setData(ByteUtils.parse(data.toString()));
	    bus = getBus(device);
	    bus.write(msg);
	    out.println(device + " message written");
	    
	} else if (parameters[0].equalsIgnoreCase("writeSync")) {
	    // Expected layout: writeSync <device> <responseId> <id> <byte> ...; the response id is
	    // parsed the same way as the message id and passed to writeSynchrone.
	    int index = 2;
	    String responseId = parameters[index];
	    index++;
	    String id = parameters[index];
	    index++;
	    StringBuffer data = new StringBuffer();
	    for (int i = index; i < parameters.length; i++) {
		data.append(parameters[i]);
		data.append(" ");
	    }
	    CANMessage msg = new CANMessage();
	    msg.setId(parse(id));
	    msg.setData(ByteUtils.parse(data.toString()));
	    bus = getBus(device);
	    CANMessage response = bus.writeSynchrone(msg, parse(responseId));
	    out.println(device + " message written. Response: " + response);
	    
	} else if (parameters[0].equalsIgnoreCase("writing")) {
	    // parameters[2] is the message count and parameters[3] the period in ms; the first run
	    // starts without delay, and a negative count lets the writer run until cancelled
	    // elsewhere.
	    DummyWriter writer = new DummyWriter(CanCommand.this);
	    writer.bus = getBus(device);
	    writer.maxCount = Integer.parseInt(parameters[2]);
	    timer.schedule(writer, 0, Integer.parseInt(parameters[3]));
	    out.println(device + " dummy message writing started");
	} else if (parameters[0].equalsIgnoreCase("help")) {
	    out.println("CAN bus test command");
	    out
		    .println("CAN open <device> [baud]\t\topen device with optional baudrate");
	    out.println("CAN close <device>\t\tclose device");
	    out.println("CAN reading <device>\t\tstart continoues reading on device");
	    out
		    .println("CAN write <device> <data>\t\twrite a CAN messaage data: 00 01 0B ...");
	    out
		    .println("CAN writing <device> <count> <interval>\t\tstart writing of dummy message with the given interval");
	    out.println("CAN help\t\tshows this help message");
	} else {
	    throw new IllegalArgumentException("unkown command");
	}
    }
    
    /**
     * Holding the map lock through lookup and creation makes concurrent callers share one bus per
     * device name and registers its receiver only once.
     */
    protected CANBus getBus(String device) {
        CANBus bus;
        synchronized(busses) {
            if(busses.containsKey(device)) {
                bus = (CANBus) busses.get(device);
            } else { 
                // For "plugin" the bus comes from the plugin manager's "can" plugin, cast to
                // CAN4LinuxInfomanPlugin; every other name gets a new CANBus.
                if (device.equals("plugin")) {
            	CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin) 
                    InfomanMain.getPluginManager().getPlugin("can");
                    bus = canPlugin.getCanBus();
                } else {
                    bus = new CANBus();
                }
                CANReceiverImpl receiver = new CANReceiverImpl(bus);
                bus.addListener(receiver);
                busses.put(device, bus);
            }
        }
        return bus;
    }
    
    /**
     * A lowercase "0x" prefix selects base 16, so "0x1A" and "26" both give 26; "0X1A" falls
     * through to decimal parsing and throws NumberFormatException.
     */
    protected int parse(String str) {
	if(str.startsWith(HEX_PREFIX)) {
	    return Integer.parseInt(str.substring(HEX_PREFIX.length()),16);
	}
	return Integer.parseInt(str);
    }
    
    /**
     * Each instance takes its number from the static counter when it is constructed.
     */
    static class DummyWriter extends TimerTask {
	
	private final CanCommand owner;
	
	int myInstanceNumber;

	int count;
    int maxCount;
    
    private CANBus bus;
	
	DummyWriter(CanCommand owner) {
	    this.owner = owner;
	    this.myInstanceNumber = CanCommand.dummyWriterInstanceCounter;
	    dummyWriterInstanceCounter++;
	}
	
	public void run () {
	    try {
		// Once count reaches maxCount the task cancels itself, so the timer does not run it again.
		if(maxCount>-1 && count>=maxCount) {
		    this.cancel();
		    return;
		}
		// Resets the counter to 0 so that count++ can never overflow.
		if(count==Integer.MAX_VALUE) {
		    count = 0;
		}
		// Packs count little-endian into the first four of eight bytes, leaving the rest zero;
		// count 258 gives 02 01 00 00 00 00 00 00.
		byte[] data = new byte[8];
		data[0] = (byte) (count&0xFF);
		data[1] = (byte) ((count&0xFF00)>>8);
		data[2] = (byte) ((count&0xFF0000)>>16);
		data[3] = (byte) ((count&0xFF000000)>>24);
		CANMessage msg = new CANMessage();
		msg.setData(data);
		
		bus.continuousWrite(msg, 500);
		
		// Reached only after a successful write; if the write throws, the exception is logged and
		// the same count is sent again on the next period.
		count++;
	    } catch (Exception ex) {
		log.error("runs into", ex);
	    }
	    
	}
	
    }
    
    /**
     * Prefixes each log line with the bus device in brackets; errors are logged at error level and
     * received messages at trace level.
     */
    class CANReceiverImpl implements CANReceiver {
	
    String logPrefix;
    
    CANReceiverImpl(CANBus bus) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(bus.getDevice());
        buffer.append("]");
        this.logPrefix = buffer.toString();
    }
    
	/**
	 * @see de.seldelia.infoman.io.can.CANReceiver#canBusOnError(java.io.IOException)
	 */
	public void canBusOnError(IOException ex) {
	    if(CanCommand.log.isErrorEnabled()) {
		CanCommand.log.error(logPrefix + " runs into", ex);
	    }
	}
	
	/**
	 * @see de.seldelia.infoman.io.can.CANReceiver#canBusOnMessage(de.seldelia.infoman.io.can.CANMessage)
	 */
	public void canBusOnMessage(CANMessage msg) {
	    if(CanCommand.log.isTraceEnabled()) {
		CanCommand.log.trace(logPrefix + " receive: " + msg);
	    }
	}
	
    }
    
}
