/*
 * Delays a DummyEvent: the last parameter is a delay in milliseconds. After that delay, a task on
 * the shared Main.timer runs the inherited execute with the full parameter array, delay included,
 * and the same writer. Errors raised at that point are only logged, because execute has already
 * returned to its caller.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;

import java.io.PrintWriter;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * create a dummy event which should be bundled to the server
 * after auf timeout
 */
public class TimedDummyEvent extends DummyEvent {
	
	private static final Log log = LogFactory.getLog(TimedDummyEvent.class); 

	public void execute(String[] parameters, PrintWriter out)
	{
		final String suffixTimeout = parameters[parameters.length-1];
		// A non-numeric last parameter throws NumberFormatException before anything is scheduled,
		// and a negative delay makes Timer.schedule throw IllegalArgumentException.
		final long timeout = Long.parseLong(suffixTimeout);
	
		DummyEventTimerTask timerTask = new DummyEventTimerTask(this);
		timerTask.eventSender = this;
		timerTask.parameters = parameters;
		timerTask.out = out;
		Main.timer.schedule(timerTask, timeout);
		
	}

	/**
	 * Lets the nested task reach the parent's execute, which the override above would otherwise
	 * shadow.
	 */
	protected void superExecute(String[] parameters, PrintWriter out)
	{
		super.execute(parameters, out);
	}

	static class DummyEventTimerTask extends TimerTask
	{
		private TimedDummyEvent eventSender;

		private String[] parameters;
		
		private PrintWriter out;
		
		private final TimedDummyEvent owner;
		
		DummyEventTimerTask(TimedDummyEvent owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			try
			{
				eventSender.superExecute(parameters, out);
			} catch( Throwable th)
			{
				log.error("runs during execute into", th);
			}
		}
		
	}
	
}
