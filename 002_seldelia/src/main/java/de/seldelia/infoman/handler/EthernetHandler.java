/*
 * Switches the Ethernet module's power in response to blackboard rules. configure registers the
 * rules found under the powermanagement.ethernet key, and each firing passes its boolean result to
 * the power-management service as the ETH module state. The service is looked up once in the
 * constructor, and only on the target platform.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EthernetHandler extends AbstractHandler implements RuleListener {

	private final static Log log = LogFactory.getLog(EthernetHandler.class);
	/**
	 * Both isEnabled and getRuleDefinitionKey return this key, so the enablement check and rule
	 * registration read the same configuration section.
	 */
	private static String SOURCE_RULES_CONFIG_KEY = "powermanagement.ethernet";

	private PowerManagement powerManagement;

	public EthernetHandler() throws Exception {
		if (PlatformUtil.isTargetPlatform()) {
			// Off the target platform this lookup is skipped and the field stays null.
			this.powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
		}
		log.trace("EthernetHandler() created");
	}

	public void configure(Properties configuration) throws Exception {
		registerSourceRules(configuration);
	}

	public static boolean isEnabled(Properties configuration) {
		return ConfigParserUtil.isConfigurationAvailable(configuration, SOURCE_RULES_CONFIG_KEY);
	}

	public void ruleFired(Rule rule, boolean fireChange, Map metainfo) {
		log.trace(Boolean.toString(fireChange));
		try {
			// fireChange maps directly to on or off for the ETH module; an IOException is logged
			// here instead of reaching the rule engine.
			this.powerManagement.setModuleState("ETH", fireChange);
		} catch (IOException ex) {
			log.error("runs during shutdown into", ex);
		}
	}

	protected String getRuleDefinitionKey() {
		return SOURCE_RULES_CONFIG_KEY;
	}

}
