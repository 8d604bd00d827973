/*
 * Watches one blackboard key and logs out the parent AuthenticationHandler when that key turns
 * true, or when it turns false if the key is negated. parse builds an instance from a one-word
 * condition such as "!keyA". setAuthenticationHandler must be called before changes arrive; until
 * then matching changes only log a warning.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationLogoffHandler implements BlackboardItemObserver
{
	/** the log */
	private static final Log log = LogFactory.getLog(AuthenticationLogoffHandler.class);
	/** the 'parent' authentication handler */
	private AuthenticationHandler	authenticationHandler;
	/** logoff key */
	private String					logoffKey;
	/** negated logoff key */
	private boolean					negated;
	
	public void blackboardItemChanged(String key, Object value)
	{
		if (log.isTraceEnabled())
			log.trace("key: " + key + " value: " + value);
		
		// The condition holds when the value differs from negated, so a plain key triggers on true
		// and a negated key on false. For a matching key the value must be a Boolean, otherwise
		// the cast throws ClassCastException.
		if (key.equals(logoffKey) && ((Boolean)value).booleanValue() != negated  )
		{
			if (authenticationHandler == null)
			{
				log.warn("AuthenticationHandler is not set");
				return;
			}

			// Logout happens only when evaluateUsedItem() returns false.
			if ( ! authenticationHandler.evaluateUsedItem() ) authenticationHandler.logout();
		}
	}

	public AuthenticationHandler getAuthenticationHandler()
	{
		return authenticationHandler;
	}

	public String getLogoffKey()
	{
		return logoffKey;
	}

	public boolean isNegated()
	{
		return negated;
	}

	public static AuthenticationLogoffHandler parse(String configuration)
	{
		if (configuration == null) 
			throw new IllegalArgumentException("parameter configuration cannot be null");
		
		configuration = configuration.trim();
		
		// Only a space left after trimming is rejected, so " !keyA " passes and becomes a negated
		// handler for keyA.
		if (configuration.indexOf(' ') > -1)
			throw new IllegalArgumentException("Cannot parse complex rules. Condition must not contain a whitespace");
		
		AuthenticationLogoffHandler handler = new AuthenticationLogoffHandler();
		if (configuration.startsWith("!"))
		{
			handler.setNegated(true);
			handler.setLogoffKey(configuration.substring(1));
		}
		else
		{
			handler.setLogoffKey(configuration);
		}

		return handler;
	}

	public void setAuthenticationHandler(AuthenticationHandler authenticationHandler)
	{
		this.authenticationHandler = authenticationHandler;
	}

	public void setLogoffKey(String bbItem)
	{
		this.logoffKey = bbItem;
	}

	public void setNegated(boolean negated)
	{
		this.negated = negated;
	}
}
