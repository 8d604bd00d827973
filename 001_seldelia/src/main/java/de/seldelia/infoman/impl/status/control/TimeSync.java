/*
 * Handles the TimeSync console command. It matches the first parameter, ignoring case, against a
 * fixed set of subcommands and writes a result line to the supplied writer. Forced sync and
 * hardware-clock work go through services looked up by key from the shared IO utility, while
 * system time, NTP comparison and kernel adjustment are handled directly. A first parameter that
 * matches none of the branches returns without output.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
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

public class TimeSync implements CommandHandler {

  public void execute(String[] parameters, PrintWriter out) throws Exception {
    if (parameters[0].equalsIgnoreCase("forceSync")) {
      // The time service lookup also passes the application configuration, unlike the exec service
      // lookups below, which use the key alone.
      TimeService timeService = (TimeService)InfomanIOUtil.getSharedInstance().
        getServiceImpl("infoman.service.time", InfomanMain.getConfiguration());
      timeService.forceSync();
      out.println("TimeSync forceSync done.");
    } else if (parameters[0].equalsIgnoreCase("hwclockSync")) {
      ExecService execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
      // hwclock -w writes the current system time into the hardware clock; it runs through
      // executeBlocking before the confirmation line is printed.
      execService.executeBlocking(new String[]{ "hwclock","-w"});
      out.println("Time saved to hardware clock");
    } else if (parameters[0].equalsIgnoreCase("getSystemTime")) {
      // Prints the time twice, as local dd.MM.yyyy HH:mm:ss text and as epoch milliseconds, both
      // taken from the same Date so the two values agree.
      SimpleDateFormat dateFm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      Date date = new Date();
      out.print("TimeSync Systemtime: ");
      out.print(dateFm.format(date));
      out.print(" ");
      out.print(date.getTime());
      out.println();
    } else if (parameters[0].equalsIgnoreCase("getRTCTime")) {
      ExecService execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
      // hwclock -r reads the hardware clock; only the standard output of the response is printed.
      ExecService.Response response = execService.executeResponse(new String[]{"hwclock","-r"});
      out.println("TimeSync RTC time: "+response.getStd());
    } else if (parameters[0].equalsIgnoreCase("compare")) {
      // The second parameter names the NTP server, and the text returned by dumpTimeAccuracy is
      // printed unchanged.
      out.println(NTPUtil.dumpTimeAccuracy(parameters[1]));
    } else if (parameters[0].equalsIgnoreCase("adjust")) {
      // The amount is parsed as an int, so a non-numeric value throws NumberFormatException out of
      // execute; a successful adjustment prints nothing.
      int time = Integer.parseInt(parameters[1]);
      SystemTime kernelTimeImpl = new KernelTimeImpl();
      kernelTimeImpl.adjust(time);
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
