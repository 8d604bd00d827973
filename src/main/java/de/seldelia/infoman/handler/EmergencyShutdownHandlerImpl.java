/*
 * Handles an emergency by queuing a message event that carries the reason, switching the event
 * queue into persistence mode, and then asking the power management service to reboot. timeout
 * lets a TimeoutGuard trigger the same path, with the guard's name as the reason.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.lang.TimeoutGuard;
import de.seldelia.util.lang.TimeoutHandler;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handler class for emergency shutdown
 */
public class EmergencyShutdownHandlerImpl implements EmergencyShutdownHandler, TimeoutHandler
{
	/** the logger */
	private static final Log log = LogFactory.getLog(EmergencyShutdownHandlerImpl.class);

	/**
	 * reboot the system
	 */
	public void shutdown(String reason)
	{
		log.fatal("EmergencyShutdownHandler initiated");
		Properties debugEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] {"emergencyShutdown", reason});
		Main.eventQueue.add(debugEvent);
		// The event is queued before the mode switch and before the reboot request, so it is
		// already in the queue when persistence starts.
		Main.eventQueue.setPersistenceMode();
		try
		{
			PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			powerManagement.reboot();
		}
		catch (Exception ex)
		{
			// Any failure, including a missing service or a failed cast, is logged and swallowed,
			// so shutdown returns normally without a reboot.
			log.fatal("EmergencyShutdownHandler runs into", ex);
		}
		
	}

	/* (non-Javadoc)
	 * @see de.seldelia.util.lang.TimeoutHandler#timeout(de.seldelia.util.lang.TimeoutGuard)
	 */
	public void timeout(TimeoutGuard tg)
	{
		shutdown(tg.getName());
	}
}
