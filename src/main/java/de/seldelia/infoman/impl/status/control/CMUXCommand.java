/*
 * Starts or stops a service described by the network.gsm.cmux.service configuration entry, which
 * is parsed into a MinitService on each call. start loads a kernel module through modprobe using
 * the exec service, writes the service definition with MinitUtil, and starts it once through MSVC;
 * stop hands it to MSVC.stop.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Properties;

public class CMUXCommand implements CommandHandler {

  /* (non-JavaDoc)
   * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
   */
  public void execute(String[] parameters, PrintWriter out) throws Exception {
    String cmd = parameters[0];
    Properties p = InfomanMain.getConfiguration();
    
    // The entry is parsed before the command is checked, so even an unknown command reads the
    // configuration first.
    MinitService cmux = MinitParser.parse(p, "network.gsm.cmux.service");
    
    if ("start".equals(cmd)) {

      ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
      // Runs before the service is created and started, in that order.
      exec.executeBlocking(new String[]{"modprobe","telit-mux"});
      MinitUtil u = new MinitUtil();
      u.create(cmux);
      
      MSVC.startOnce(cmux);
    } else if ("stop".equals(cmd)) {
      MSVC.stop(cmux);
    } else throw new IllegalArgumentException();
  }

}
