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

public class EthernetHandler extends AbstractHandler implements RuleListener {

	/** logger */
	private static final Log log = LogFactory.getLog(EthernetHandler.class);

	/**
	 * The key contains all source rules.
	 */
	private static String SOURCE_RULES_CONFIG_KEY = "powermanagement.ethernet"; //$NON-NLS-1$


	/**
	 * Default constructor.
	 */
	public EthernetHandler() {
		super();
	}

	public void configure(Properties configuration) throws Exception {
		registerSourceRules(configuration);
	}

	/**
	 * Checks whether the source rules are configured.
	 * 
	 * @return <code>true</code> if the source rules configuration is available.
	 */
	public static boolean isEnabled(Properties configuration) {
		return ConfigParserUtil.isConfigurationAvailable(configuration, SOURCE_RULES_CONFIG_KEY);
	}
	

	public void ruleFired(Rule rule, boolean activate, Map metaInfos) {
		log.trace(Boolean.toString(activate));

		CommunicationChannel channel = InfomanMain.getCommunicationManager().getChannel("eth");
		if (channel == null) { // should not be the case
			log.warn("ethernet channel not found!");
			return;
		}
		channel.setOnDemand(!activate);
		try {
			if (activate) {
				channel.connect();
			} else {
				channel.disconnect();
			}
		} catch (IOException ex) {
			log.error("runs during shutdown into", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Get the source rules key.
	 * 
	 * @return config key
	 */
	protected String getRuleDefinitionKey() {
		return SOURCE_RULES_CONFIG_KEY;
	}


}
