/*
 * Handles the TimeSync control command: execute picks a subcommand from the first parameter,
 * ignoring case. It either forces a sync through the time service, writes the system time to the
 * hardware clock, prints the system or RTC time, or prints help. Services are looked up by key
 * from the shared InfomanIOUtil instance on each call, and all output goes to the given writer.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.time.TimeService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.Controlled;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  The command class for {@link TimeService}
 * 
 */
public class TimeSync implements Controlled {

	private static final Log log = LogFactory.getLog(TimeSync.class);

	/**
	 * parameters must hold at least one element, because parameters[0] is read without a check, so
	 * an empty array throws ArrayIndexOutOfBoundsException; a first word that matches no branch
	 * prints nothing.
	 */
	public void execute(String parameters[], PrintWriter out) throws Exception {
		if (parameters[0].equalsIgnoreCase("forceSync")) {
			TimeService timeService = (TimeService) InfomanIOUtil
					.getSharedInstance().getServiceImpl("infoman.service.time");
			timeService.forceSync();
			out.println("TimeSync forceSync done.");

		} else if (parameters[0].equalsIgnoreCase("hwclockSync")) {
			try {
				ExecService execService = (ExecService) InfomanIOUtil
						.getSharedInstance().getServiceImpl("infoman.service.exec");
				execService.executeBlocking(new String[] { "hwclock", "-w" });
			} catch (Exception ex) {
				log.error("runs during sync hardware clock into", ex);
			}
			// Printed even when hwclock -w failed, because the catch above only logs the
			// exception.
			out.println("Time saved to hardware clock");

		} else if (parameters[0].equalsIgnoreCase("getSystemTime")) {
			// A new formatter is built on each call; the pattern gives day.month.year and a
			// 24-hour time to the second, in the default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"dd.MM.yyyy HH:mm:ss");
			out.println("TimeSync Systemtime: "
					+ formatter.format(new Date()));

		} else if (parameters[0].equalsIgnoreCase("getRTCTime")) {
			try {
				ExecService execService = (ExecService) InfomanIOUtil
						.getSharedInstance().getServiceImpl("infoman.service.exec");
				ExecService.Response response = execService.executeResponse(new String[] { "hwclock", "-r" });
				out.println("TimeSync RTC time: " + response.getStd());
			} catch (Exception ex) {
				// On failure only the log gets the error, and the writer receives no RTC line.
				log.error("runs during sync hardware clock into", ex);
			}

		} else if (parameters[0].equalsIgnoreCase("help")) {
			out.println("TimeSync command");
			out.println("TimeSync forceSync\t\tforce time sync with gps");
			out.println("TimeSync hwclockSync\t\tsave time to hardware clock");
			out.println("TimeSync getSystemTime\t\tprint the current systemtime");
			out.println("TimeSync getRTCTime\t\tprint the current RTC time");
			out.println("TimeSync help\t\tshows this message");
		}
	}

}
