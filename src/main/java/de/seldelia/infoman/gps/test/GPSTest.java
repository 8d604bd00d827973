/*
 * Starts the shared GPS receiver, registers itself for position events, and configures the
 * receiver from "gps.properties". It then polls an RMC record every ten seconds on a Timer while
 * the calling thread blocks in wait() on this object. Incoming position events are only logged.
 * When the wait ends or startup throws, the receiver is closed in the finally block.
 */
package de.seldelia.infoman.gps.test;

import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSPositionListener;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.gps.GPSReceiverUtil;
import de.seldelia.infoman.gps.records.NMEARecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Testdriver for GPS.
 */
public class GPSTest implements Runnable, GPSPositionListener 
{
	private static final Log log = LogFactory.getLog(GPSTest.class);
	
	public static void main(String[] args)
	{
		GPSTest test = new GPSTest();
		test.run();
	}
	
	/**
	 * Handle the incoming <code>GPSPositionEvent</code>.
	 * @param pEvent
	 */
	public void gpsPositionEvent(GPSPositionEvent pEvent)
	{
		log.debug(pEvent);
	}
	

	public void run()
	{
		GPSReceiver gpsReceiver = null;
		try
		{
			gpsReceiver = start();
			PositionTimerTask timerTask = new PositionTimerTask(this);
			// The task has no receiver until this assignment, so it must happen before scheduling.
			timerTask.gpsReceiver = gpsReceiver;
			Timer t = new Timer();
			// Runs the first poll immediately, then repeats every 10000 ms.
			t.schedule(timerTask, 0, 10000);
			
			synchronized (this)
			{
				this.wait();
			}
		}
		catch(Throwable th)
		{
			log.error("runs during start into", th);
		}
		finally
		{
			// Stays null if start() threw, so there is nothing to close.
			if(gpsReceiver != null)
			{
				try
				{	
					gpsReceiver.close();
				}
				catch(Throwable th)
				{
					log.error("runs during close into", th);
				}				
			}
		}
	}
	
	/**
	 * Registers this test as listener and configures the receiver from "gps.properties".
	 * 
	 * @throws Exception
	 */
	protected GPSReceiver start() throws Exception
	{
		GPSReceiver receiver = GPSReceiver.getSharedInstance();
		// Registers the listener before the configuration is loaded.
		receiver.addGPSPositionListener(this);
		Properties config = new Properties();
		// The file is resolved against the current working directory.
		FileInputStream fis = new FileInputStream("gps.properties");
		config.load(fis);
		fis.close();
		GPSReceiverUtil.configure(receiver, config);
		
		return receiver;
	}
	
	static class PositionTimerTask extends TimerTask
	{		
		private final GPSTest outer;
		
		PositionTimerTask(GPSTest obj)
		{
			outer = obj;
		}
		
		private GPSReceiver gpsReceiver;
		@Override
		public void run() 
		{
			log.debug("getPosition() before");
			try
            {
				NMEARecord position = gpsReceiver.getRecord(NMEARecord.RMC);
				log.debug("getPosition() " + position);
            }
            catch (IOException e)
            {
            	log.error("getPosition() runs into", e);
            }
		}
	}
	
}
