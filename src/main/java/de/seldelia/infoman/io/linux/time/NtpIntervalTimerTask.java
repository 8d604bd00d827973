/*
 * Queries the given NTP servers in order on each timer run and sets the system clock from the
 * first reply's transmit timestamp via CmdLineSystemTimeImpl. Failures are only trace-logged, so a
 * run that reaches no server leaves the clock unchanged.
 */
package de.seldelia.infoman.io.linux.time;

import java.net.InetAddress;
import java.util.Date;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpIntervalTimerTask extends TimerTask {
	private static final Log log = LogFactory.getLog(NtpIntervalTimerTask.class);

	private String[] timeSync_Server;
	
	public NtpIntervalTimerTask (String[] timeServers){
		this.timeSync_Server = timeServers;
	}
	
	public void run() {
		log.trace("Try to sync time with NTPServer");
        TimeInfo time = null;
		NTPUDPClient ntp = new NTPUDPClient();
		// Each request waits at most 10000 ms, so every unreachable server can delay the run by up
		// to ten seconds.
		ntp.setDefaultTimeout(10000);
		// use the first server that answers
		for(int i=0;i<timeSync_Server.length;i++){
			try {
				time = ntp.getTime(InetAddress.getByName(timeSync_Server[i]));
				break;
			} catch (Exception ex) {
				continue;
			}
		}
		// If no server answered, time is still null here and the resulting exception lands in the
		// catch below.
		try {
			CmdLineSystemTimeImpl systemTime = new CmdLineSystemTimeImpl();
			systemTime.setSystemTime(new Date(time.getMessage().getTransmitTimeStamp().getTime()));	
		}catch(Exception ex){
			log.trace("NtpIntervalTimerTask runs into", ex);
		}		
	}
}
