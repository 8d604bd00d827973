/*
 * Periodically publishes a fixed, made-up GPS position to the shared blackboard under the
 * currentPosition key. init stores the interval in a static field and starts a daemon thread. That
 * thread's loop sleeps, builds a CurrentPosition from hard-coded RMC and GGA records via
 * getDummyCurrentPosition, puts it on the blackboard, then sleeps again, so one position is
 * published every two intervals.
 */
package de.seldelia.infoman.handler.wwt.serialtag.generator;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.records.GPSAngle;
import de.seldelia.infoman.impl.DefaultThreadGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummyEventGenerator {
	protected static final String CURRENT_POS_BLACKBOARD_ITEM = "currentPosition";
	private static final Log log = LogFactory.getLog(DummyEventGenerator.class);
	
	/**
	 * Static, so it is shared by every instance; the sender loop rereads it on each pass, so a
	 * later init call also changes the pace of threads already running.
	 */
	private static int sendInterval = 4000;

	private Runnable dummyEventSender = new Runnable() {

		public void run() {
			log.trace("DummyEventGenerator started");
			
			while(true) {
				long intervall = sendInterval;

				try {
					// An interrupt is only logged and the loop carries on, so interrupting the
					// thread does not stop it.
					Thread.sleep(intervall);
				} catch (InterruptedException ex) {
					log.trace("DummyEventGenerator runs into", ex);
				}

				Main.blackboard.put(
						CURRENT_POS_BLACKBOARD_ITEM, 
						getDummyCurrentPosition(
								"$GPRMC,145041.000,A,8300.3601,N,03624.2594,E,0.09,29.52,201107,,,A*5F",
								"$GPGGA,145041.000,4907.5223,N,01001.8903,E,1,08,1.0,444.4,M,48.0,M,,0000*52",
								83, 0.3601, 9, 24.2594
								)
		        	);
				
				try {
					Thread.sleep(intervall);
				} catch (InterruptedException ex) {
					log.trace("DummyGenerator runs into", ex);
				}
			}
		}

	};

	public DummyEventGenerator() {}

	private Thread senderThread;
	
	/**
	 * Each call starts one more sender thread, and all of them use the interval set by the most
	 * recent call.
	 */
	public void init(int intervall) {
		sendInterval = intervall;		// delay before sending dummy events in ms
		senderThread = new Thread(DefaultThreadGroup.getSharedInstance(), dummyEventSender, "DummyEventSender");
		senderThread.setDaemon(true);
		senderThread.start();
	}
	/**
	 * example:<br>
     *    $GPRMC,145041.000,A,8300.3601,N,03624.2594,E,0.09,29.52,201107,,,A*5F<br>
     *    $GPGGA,145041.000,4907.5223,N,01001.8903,E,1,08,1.0,444.4,M,48.0,M,,0000*52<br>
     * <br>
     * 
     */
	private CurrentPosition getDummyCurrentPosition(
			String rmcRecord,
			String ggaRecord,
			int degreeLat, double minutesLat, 
			int degreeLong, double minutesLong
			) {
		GPSPositionEvent event = new GPSPositionEvent();
		
		// <de.seldelia.infoman.gps.records.RMC>
		DummyRMCRecord rmc = new DummyRMCRecord();
		rmc.setRecord(rmcRecord);
		rmc.setRecordName("RMC");
		rmc.setDate("201107073046.000");
		// -- latitude
		double msec = degreeLat * 60 * 60 + minutesLat * 60 ;
		// Converts degrees and minutes to milliseconds of arc: for 83 and 0.3601, 83*3600 +
		// 0.3601*60 = 298821.606 seconds, and times 1000 this becomes 298821606 once the int cast
		// truncates.
		msec *= 1000;
		GPSAngle angle = new GPSAngle((int)msec,  1);
		rmc.setLatitude(angle );
		// -- longitude
		msec = degreeLong * 60 * 60 + minutesLong * 60;
		// Same conversion: 9 and 24.2594 give 32400 + 1455.564 = 33855.564 seconds, which becomes
		// 33855564 after multiplying by 1000 and truncating.
		msec *= 1000;
		angle = new GPSAngle((int)msec, 0);
		rmc.setLongitude(angle );
		
		rmc.setStatus('A');
		rmc.setSpeed(.09f);
		
		event.addNMEARecord(rmc);
		
		// <de.seldelia.infoman.gps.records.GGA>
		DummyGGARecord gga = new DummyGGARecord();
		gga.setRecordName("GGA");
		gga.setRecord(ggaRecord );
		gga.setAntennaAltitude(3221.54f);
		event.addNMEARecord(gga);
		
		// <de.seldelia.infoman.blackboard.CurrentPosition>
		CurrentPosition pos = new CurrentPosition(event, true, "t");
		
		return pos;
	}

}
