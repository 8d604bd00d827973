/*
 * When run, removes the handler's current user item from the shared blackboard, either at once or
 * after the handler's logout waiting period.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.Main;

import java.util.TimerTask;

class AuthenticationHandlerClosure implements Runnable 
{
	final AuthenticationHandler handler;

	AuthenticationHandlerClosure (  final AuthenticationHandler authenticationHandler )
	{
		handler=authenticationHandler;
	}
	
	public void run() 
	{
		AuthenticationHandler.log.trace("later remove");
			  
		// A period of zero or less removes the item at once. Otherwise a TimerTask is stored in
		// the handler and scheduled on the shared timer, with the period as its delay in
		// milliseconds.
		if ( handler.logoutRemoveUserWaitingPeriod <= 0)
		{
			Main.blackboard.remove(handler.currentUserItem);
		}
     	else
      	{
      	  handler.removeUserAfterLogoutTimerTask = new TimerTask()
          {
      		  public void run() 
      		  {
      			  AuthenticationHandler.log.trace("later remove (delayed)");
      			  // currentUserItem is read when the delayed task runs, so the task removes
      			  // whatever item the handler holds at that moment.
      			  Main.blackboard.remove(handler.currentUserItem);	
      		  }
          };
          	  
          Main.timer.schedule(handler.removeUserAfterLogoutTimerTask, handler.logoutRemoveUserWaitingPeriod);
      	}
	}
}
