/*
 * Manual test driver for a Phytec IO board: main builds the implementation, registers an instance
 * of this class as listener so every IO event is logged, and runs the LED test, which loops
 * forever. The other tests (inputs, outputs, status, temperature) work against the InfomanIO
 * interface but main does not call them. Every pause goes through the sleep helper.
 */
package de.seldelia.infoman.io.phytec.test;

import de.seldelia.infoman.io.IOStatus;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.io.InfomanIOListener;
import de.seldelia.infoman.io.phytec.InfomanIOPhytecImpl;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhytecIOTest
	    implements InfomanIOListener
	{
		private static final Log log = LogFactory.getLog(PhytecIOTest.class);

		public static void main(String args[])
		    throws Exception
		{
			log.debug("started");
			log.debug("started");
			InfomanIOPhytecImpl io = new InfomanIOPhytecImpl();
			io.addInfomanIOListener(new PhytecIOTest());
			long start = System.currentTimeMillis();
			ledTest(io);
			log.debug("end Test: duration: " + (System.currentTimeMillis() - start) + " ms");
		}

		public void infomanIOEvent(InfomanIOEvent event)
		{
			log.debug(event);
		}

		protected static void inTest(InfomanIO io)
		    throws Exception
		{
			for (int in = 0; in < 16; in++)
				log.debug("in" + in + ": " + io.getDigitalInput(in));

		}

		protected static void ledTest(InfomanIO io) throws Exception {
			boolean state = true;
            long led;
            long sleep;
			
			while (true) {
				led = System.currentTimeMillis();
				io.getLEDControl().setLED(0, state);
                // Flipping state between the two calls gives LEDs 0 and 1 opposite values, so they
                // blink alternately every 300 ms.
                state = !state;
                io.getLEDControl().setLED(1, state);
				// led now holds the time spent in both setLED calls.
				led = System.currentTimeMillis() - led;
				sleep = System.currentTimeMillis();
				sleep(300);
				// This leaves only the overshoot past the requested 300 ms; 305 ms elapsed logs 5.
				sleep = System.currentTimeMillis() - sleep - 300;
				log.trace("led: " + led + " sleep: " + sleep);
			}
		}

		protected static void outTest(InfomanIO io)
		    throws Exception
		{
			boolean state = true;
			boolean readState = false;
			for (int i = 0; i < 100; i++)
			{
				io.setDigitalOutput(2, state);
				readState = io.getDigitalOutput(2);
				// Each write to output 2 is read back, and any mismatch aborts the loop with an
				// exception.
				if (state != readState)
					throw new Exception("read output error");
				state = !state;
				sleep(400);
			}

		}

		protected static void statusTest(InfomanIO io)
		    throws Exception
		{
			IOStatus ioStatus = io.getStatus();
			log.debug(ioStatus);
			for (int i = 0; i < 10; i++)
			{
				log.debug(io.getStatus());
				sleep(1000);
			}

		}

		protected static void tempPollingTest(InfomanIO io)
		    throws Exception
		{
		}

		protected static void tempTest(InfomanIO io)
		    throws Exception
		{
			for (int i = 0; i < 10; i++)
			{
				float temp = io.getTemperature(0);
				if(log.isDebugEnabled())
				{
					// The pattern prints at least one integer digit and exactly three decimals, so
					// 21.5 becomes "21.500".
					String strTemp = MessageFormat.format("{0,number,#0.000}", new Object[] {
						new Float(temp)
					});
					log.debug("tempTest: " + strTemp);
				}
				sleep(1000);
			}

		}

		private static void sleep(long time)
		    throws Exception
		{
			// Any failure, such as an interrupt, is logged and then rethrown unchanged to the
			// caller.
			try
			{
				Thread.sleep(time);
			} catch (Exception ex)
			{
				log.error("runs into", ex);
				throw ex;
			}
		}
		
	}
