package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * command to save a special event to disk and do a reboot
 */
public class SaveEventAndReboot implements CommandHandler {
	
	private static final Log log = LogFactory.getLog(SaveEventAndReboot.class);

	private PowerManagement powerManagement;

	/**
	 * queue a persistent "SaveAndReboot" event and reboot the system
	 * 
	 * @param parameters parameters
	 * @param out output writer
	 * @throws Exception 
	 * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
	 *      java.io.PrintWriter)
	 */
	
	public void execute(String[] parameters, PrintWriter out) throws Exception
	{
		String[] params2;
		if( parameters == null  || parameters.length == 0 )
		{
			params2 = new String[] { "SaveAndReboot" };
		}else
		{
			params2 = new String[parameters.length+1];
			System.arraycopy(parameters, 0, params2, 1, parameters.length);
			params2[0] = "SaveAndReboot";
		}
		parameters = params2;

		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent( 5, parameters );
		
		Main.eventQueue.add(event);
		Main.eventQueue.setPersistenceMode();
		
		initPowerManagement();
		powerManagement.reboot();

	}
	
	/**
	 * @exception IOException if the power management (or service impl) couldn't create
	 */
	protected synchronized void initPowerManagement() throws IOException
	{
		if (powerManagement == null)
      		try {
      			powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			} catch (IOException ex)
			{
				powerManagement = null;
				throw ex;
			} catch (Exception ex)
			{
				powerManagement = null;
				log.error("initPowerManagement() runs during create service into", ex);
				throw new IOException("runs during create service into "+ex.getMessage());
			}
	}
	
}
