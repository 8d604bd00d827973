/*
 * Switches the communication channel named "ethernet" on and off according to a blackboard rule.
 * configure registers the rules found under the "powermanagement.ethernet" key, and each time such
 * a rule fires, ruleFired connects or disconnects that channel. isEnabled lets callers check
 * beforehand whether such a configuration exists.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EthernetHandler extends AbstractHandler implements RuleListener
{
	private static final Log log = LogFactory.getLog(EthernetHandler.class);

	/** configuration key for source rule definitions */
	private static String SOURCE_RULES_CONFIG_KEY = "powermanagement.ethernet";
	
	public void configure(Properties configuration) throws Exception
	{
		registerSourceRules(configuration);	
	}

	public static boolean isEnabled(Properties configuration)
	{
		return ConfigParserUtil.isConfigurationAvailable(configuration, SOURCE_RULES_CONFIG_KEY);
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.util.blackboard.rule.RuleListener#ruleFired(de.seldelia.infoman.util.blackboard.rule.Rule, boolean, java.util.Map)
	 */
	public void ruleFired(Rule rule, boolean value, Map paramMap)
	{
		log.trace(Boolean.toString(value));

		// The channel is looked up on every call, so if it is missing the rule result is dropped
		// after a warning.
		CommunicationChannel channel = InfomanMain.getCommunicationManager().getChannel("ethernet");
		if (channel == null)
		{
			log.warn("ethernet channel not found!");
			return;
		}
			
		//connect on demand only while the rule does not hold
		channel.setOnDemand(! value);
		// True connects at once with on-demand off; false disconnects and turns on-demand back on.
		// An IOException from either call is only logged.
		try { if (value) channel.connect(); else channel.disconnect();} catch (IOException ex) { log.error("runs during shutdown into", ex);}
	}

	protected String getRuleDefinitionKey()
	{
		return SOURCE_RULES_CONFIG_KEY;
	}
}
