/*
 * Pushes synthetic scanman message events of type 5 onto the shared event queue. Without "gen" as
 * the first parameter, it adds a single event whose arguments are "Dummy" followed by the given
 * parameters. With "gen", it starts a daemon thread in the default thread group. That thread runs
 * an EventGenerationRunner, which sends a series of numbered events, optionally spaced in time and
 * carrying random binary payloads.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummyEvent implements CommandHandler {
    
    private static final Log log =
	LogFactory.getLog(DummyEvent.class);

    /**
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
     *      java.io.PrintWriter)
     */
    public void execute(String[] parameters, PrintWriter out) {
	if (parameters.length!=0 && parameters[0].equals("gen")) {
	    generateEvents(parameters, out);
	} else {
	    // The event arguments are the parameters with "Dummy" prepended, so {"a","b"} becomes
	    // {"Dummy","a","b"}.
	    String[] modifiedParam = new String[parameters.length+1];
	    modifiedParam[0] = "Dummy";
	    for(int i=0; i<parameters.length; i++) {
		modifiedParam[i+1] = parameters[i];
	    }
	    Properties event = WwtEventBuilder.getSharedInstance().
        createScanmanMsgEvent(5, modifiedParam);
	    Main.eventQueue.add(event);
	}
    }

    protected void generateEvents(String[] parameters, PrintWriter out) {
	if (parameters.length==0 || parameters[0].equals("gen") == false) {
	    throw new IllegalArgumentException(
		    "wrong parameters for auto generate events");
	}
	
	EventGenerationRunner runner = new EventGenerationRunner();
	// Expected form is "gen count [interval [size]]", and the count is required. For example, "gen
	// 10 500 64" sends 10 events 500 ms apart, each with 64 random bytes. Parameters after the
	// fourth are ignored.
	runner.count = Integer.parseInt(parameters[1]);
	switch(parameters.length) {
	    case(2):
		break;
	    case(3):
		runner.interval = Long.parseLong(parameters[2]);
		break;
	    default:
		runner.interval = Long.parseLong(parameters[2]);
		runner.size = Integer.parseInt(parameters[3]);
		break;
	}
	Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), 
		runner, "EventGenThread: " 
		+runner.count+" "+runner.interval+" "+runner.size);
	thread.setDaemon(true);
	thread.start();
    }
    
    /**
     * Fields left unset stay zero. An interval of zero means no pause between events, and a size
     * of zero means no payload is attached.
     */
    class EventGenerationRunner implements Runnable {
	
	private Random random = new Random(System.currentTimeMillis());
	
	private int count;
	
	private int size;
	
	private long interval;

	public void run() {
	    for(int i=0; i<this.count; i++) {
		Properties event = WwtEventBuilder.getSharedInstance().
		createScanmanMsgEvent(5, new String[] {"DummyEvent", Integer.toString(i)});
		if(this.size>0) {
		    byte[] bytes = new byte[this.size];
		    random.nextBytes(bytes);
		    BinaryEventPayload payload = new BinaryEventPayload();
		    payload.setPayload(bytes);
		    payload.attach(event);
		}
		Main.eventQueue.add(event);
		if(this.interval>0) {
		    try {
			Thread.sleep(this.interval);
		    } catch (InterruptedException e) {
			log.error(
		    		"runs druing sleep into", e);
		    }
		}
	    }
	}
	
    }
}
