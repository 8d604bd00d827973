/*
 * A timer task that reports a GPS communication problem, files an error report, switches the event
 * queue to persistence mode and then asks the power management service to reboot. The constructor
 * looks up the power service once. `run` then uses it as the final step. The disconnect flag is
 * stored and exposed through its accessor pair.
 */
package de.seldelia.infoman.handler.gps;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSException;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPSResetTimerTask extends TimerTask
{
    private final static Log log = LogFactory.getLog(GPSResetTimerTask.class);

    private boolean disconnectBeforeGPSReset;
    private PowerManagement powerManagement;

    public GPSResetTimerTask() throws Exception
    {
        // The power service is resolved only on the target platform; elsewhere the field stays
        // null.
        if(PlatformUtil.isTargetPlatform())
        {
            powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance()
                    .getServiceImpl("infoman.service.power");
        }
    }

    public boolean isDisconnectBeforeGPSReset()
    {
        return disconnectBeforeGPSReset;
    }

    public void run()
    {
        log.debug("run");
        // Reported first, so the sender learns of the GPS problem even if anything in the reboot
        // sequence below fails.
        InfomanMain.getCommunicationManager().getSender().reportCommunicationProblem(new GPSException());

        try
        {
            log.warn("DEBUG infoman software reset initiated");
            InfomanMain.reportError("infomanGPSReset", new Exception("afterNoRecords"));
            // Persistence mode is set before the reboot is requested, so the queue switches while
            // the process is still running.
            Main.eventQueue.setPersistenceMode();
            powerManagement.reboot();
        }
        catch(Throwable ex)
        {
            // Any failure, including a null power service off the target platform, is caught and
            // logged, because an exception escaping a TimerTask would end the Timer's thread.
            log.error("runs into", ex);
        }
        log.trace("run() - done");
    }

    public void setDisconnectBeforeGPSReset(boolean disconnectBeforeGPSReset)
    {
        this.disconnectBeforeGPSReset = disconnectBeforeGPSReset;
    }
}
