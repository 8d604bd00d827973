package de.seldelia.infoman.handler;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.user.InfomanUserImpl;
import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler to update Infoman data model in Blackboard
 */
public class BlackboardDataModelUpdater
{
	/** Logger */
	private static final Log log = LogFactory.getLog(BlackboardDataModelUpdater.class);

	/**
	 * Updates Infoman data model
	 * 
	 * @param settings - configurations properties
	 * @param blk - Blackboard instance
	 */
	public static void update(Properties settings, Blackboard blk)
	{
		updateCurrentUser(settings, blk);
	}

	/**
	 * Checks if user from blackboard is instance of {@link InfomanUser}
	 * if not, then extracts user name from blackboard object 
	 * and creates new instance of {@link InfomanUserImpl} 
	 * and put it to blackboard in exactly same place
	 * 
	 * @param settings - configurations properties
	 * @param blk - Blackboard instance
	 */
	private static void updateCurrentUser(Properties settings, Blackboard blk)
	{
		try 
		{
			String currentUserItem = settings.getProperty("auth.out.currentUser");
			Object itemObject = blk.get(currentUserItem);
			if (itemObject != null && ! (itemObject instanceof InfomanUser)) 
			{
				InfomanUser currentUser = new InfomanUserImpl((String)itemObject);
				log.trace("Put Convertet User to Blackboard.");
				blk.put(currentUserItem, currentUser);
			}
		} 
		catch (Exception ex) 
		{
			log.error("updateCurrentUser runs into", ex);
		}
	}
		
}
