/*
 * Calls the public no-argument EventQueue method named by parameters[0] on the shared queue
 * through reflection. It prints the result, which shows "null" for void methods.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.event.EventQueue;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.lang.reflect.Method;

public class EventQueueCommand implements CommandHandler {

	@Override
	public void execute(String[] parameters, PrintWriter out) throws Exception {
		Method method = EventQueue.class.getMethod(
				parameters[0], new Class[] {});
		out.println(method.invoke(Main.eventQueue, (Object[]) null));
	}

}
