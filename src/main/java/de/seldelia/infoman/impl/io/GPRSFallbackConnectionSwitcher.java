/*
 * Registers a listener on an optional GPRS fallback rule read from configuration. The static init
 * builds an instance and keeps the properties on it. When infoman.network.gprsFallback holds
 * non-blank text, init parses it through the application RuleManager, adds the rule to those being
 * listened to and attaches the instance as its listener. ruleFired has an empty body.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to the configured GPRS fallback rule.
 */
public class GPRSFallbackConnectionSwitcher implements RuleListener {

    private static final Log log = LogFactory.getLog(GPRSFallbackConnectionSwitcher.class);

    private Properties configuration;

    public static void init(Properties configuration) {
        GPRSFallbackConnectionSwitcher commSwitch = new GPRSFallbackConnectionSwitcher();
        commSwitch.configuration = configuration;

        // trimToNull turns a missing, empty or whitespace-only property into null, so each of
        // these skips rule registration.
        String ruleDefinition = StringUtils.trimToNull(configuration
                .getProperty("infoman.network.gprsFallback"));
        if (ruleDefinition == null) {
            return;
        }

        RuleManager ruleManager = InfomanMain.getRuleManager();
        Rule rule = ruleManager.parse(ruleDefinition);
        ruleManager.addListening(rule);
        rule.addRuleListener(commSwitch);
    }

    public void ruleFired(Rule rule, boolean result, Map metainfo) {
    }

}
