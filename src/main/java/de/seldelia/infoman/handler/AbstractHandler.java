package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Map;
import java.util.Properties;

/**
 * Abstract Handler which have the common functionality between some of the other AbstractHandler<br/>
 */
public abstract class AbstractHandler implements RuleListener {

    public void configure(Properties infomanConfiguration) throws Exception {
        registerSourceRules(infomanConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    public void ruleFired(Rule rule, boolean value, Map memory) {
    }

    /**
     * return the configuration key for the rule definitions of the handler
     */
    protected abstract String getRuleDefinitionKey();

    /**
     * register all rule source definitions from configuration 
     * @param infomanConfiguration 
     */
    protected void registerSourceRules(Properties infomanConfiguration) {
        String[] ruleDefinitions = ConfigParserUtil.getStringArray(infomanConfiguration, getRuleDefinitionKey());
        RuleManager ruleManager = InfomanMain.getRuleManager();
        for (int i = 0; i < ruleDefinitions.length; i++) {
            Rule rule = ruleManager.parse(ruleDefinitions[i]);
            ruleManager.addListening(rule);
            rule.addRuleListener(this);
        }
    }
}
