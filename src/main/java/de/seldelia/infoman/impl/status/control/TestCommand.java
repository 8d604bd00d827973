/*
 * Measures CAN round-trip time by toggling a green LED ten times with synchronous set-LED
 * messages, writing one '#' per message and finally the average time per message in milliseconds.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestCommand implements CommandHandler {

	private static final Log log = LogFactory.getLog(TestCommand.class);

	private final static int LED_DONT_CARE = 255;

	final int baseMessageId = 0x280;

	/**
	 * The reply is expected on id 0x280 + 14 = 0x28E, while the request goes out as 0x28F.
	 */
	final int setLEDresponseMsgId = baseMessageId + 14;
	

	// this is for test reasons
	public void execute(String[] parameters, PrintWriter out) throws Exception {
		CANBus can = null;
		
		CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin) InfomanMain
				.getPluginManager().getPlugin("can");
		can =  canPlugin.getCanBus();
		
		// start timing
		long duration = System.currentTimeMillis();
		// send message and wait for response
		int count = 10;
		// Starting at 1 makes the first message send 0, so the states run 0, 1, 0 and so on,
		// ending on 1 after ten cycles.
		int state = 1; // on
		for (int i = 0; i < count; i++) {
			// turn LED on/off every cycle
			if (state==1){
				state=0;
			}
			else {state=1;}
			out.write("#");
			// send message
			can.writeSynchrone(createSetLEDMessage(state,
					LED_DONT_CARE, LED_DONT_CARE, LED_DONT_CARE),
					setLEDresponseMsgId);
		}
		// stop timing
		duration = System.currentTimeMillis() - duration;
		// average turnaround time
		duration = duration / count;
		// Integer division truncates, so 95 ms over ten messages reports 9 ms.
		out.write(duration + " ms\n");
	}

	/**
	 * create led green message for set led
	 */
	protected CANMessage createSetLEDMessage(int ledGreenState,
			int ledGreenFinalState, int ledRedState, int ledRedFinalState) {
		// The payload is a leading 1 followed by the four LED values; callers pass 255 for the
		// three fields they leave as don't-care.
		CANMessage cmsg = new CANMessage(baseMessageId + 15,
				new int[] { 1, ledGreenState, ledGreenFinalState, ledRedState,
						ledRedFinalState });
		return cmsg;
	}
}
