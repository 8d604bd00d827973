package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.time.KernelTimeImpl;
import de.seldelia.infoman.io.linux.time.NTPUtil;
import de.seldelia.infoman.io.linux.time.SystemTime;
import de.seldelia.infoman.io.linux.time.TimeService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * CommandHandler for TimeSync to sync time with a
 * TimeSync source at any time.
 */
public class TimeSync implements CommandHandler {
	

	/**
	 * the command to execute
	 * supported commands are
	 * "forceSync" forces the time sync with the TimeSync source
	 * "hwclockSync" saves the time to the hardware clock
	 * "getSystemTime" prints the current system time
	 * "getRTCTime" prints the current RTC time
	 * "compare" compares the system time with a given ntp server
	 * "adjust" adjusts the system time by a given offset
	 * "help" shows a usage article
	 */
	public void execute(String[] parameters, PrintWriter out) throws Exception {

		if (parameters[0].equalsIgnoreCase("forceSync")) {
			TimeService timeService = (TimeService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.time");
			timeService.forceSync();
			out.println("TimeSync forceSync done.");
		} else if 
		 (parameters[0].equalsIgnoreCase("hwclockSync")) {
		 	ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
		 	execService.executeBlocking(new String[] {"hwclock", "-w"});
		 	out.println("Time saved to hardware clock");
		}else if (parameters[0].equalsIgnoreCase("getSystemTime")) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			Date date = new Date();
			out.print("TimeSync Systemtime: ");
			out.print(formatter.format(date));
			out.print(" ");
			out.print(date.getTime());
			out.println();
		} else if (parameters[0].equalsIgnoreCase("getRTCTime")) {
			ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
			ExecService.Response res = execService.executeResponse(new String[]{"hwclock", "-r"});
			out.println("TimeSync RTC time: " + res.getStd());
		} else if (parameters[0].equalsIgnoreCase("compare")) {
			out.println(NTPUtil.dumpTimeAccuracy(parameters[1]));
		} else if (parameters[0].equalsIgnoreCase("adjust")) {
			final int offset = Integer.parseInt(parameters[1]);
			SystemTime systemTime = new KernelTimeImpl();
			systemTime.adjust(offset);
		} else if (parameters[0].equalsIgnoreCase("help")) {
			out.println("TimeSync command");
			out.println("TimeSync forceSync\t\tforce time sync with gps");
			out.println("TimeSync hwclockSync\t\tsave time to hardware clock");
			out.println("TimeSync getSystemTime\t\tprint the current systemtime");
			out.println("TimeSync getRTCTime\t\tprint the current RTC time");
			out.println("TimeSync compare [ntp server]\t\tcompare the system time with a given ntp server");
			out.println("TimeSync help\t\tshows this message");
		}
	}	

}
