/*
 * Starts and stops event transmission whenever a configured rule fires. init parses the rule,
 * registers it with the rule manager and attaches a new switch as its listener. After that,
 * ruleFired runs on each firing: true starts the communication manager and then the queue, and
 * false stops the queue, then the communication manager, and sets the queue to persistence mode.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to a rule which will start or stop the event queue
 */
public class HotspotCommunicationSwitch implements RuleListener {

    /***
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(HotspotCommunicationSwitch.class);

    public static void init(Properties configuration) {
        // A missing, empty or blank property becomes null, so nothing is registered.
        String ruleDefinition = StringUtils.trimToNull(configuration.getProperty("infoman.network.hotspot"));

        if (ruleDefinition != null) {
            RuleManager ruleManager = InfomanMain.getRuleManager();
            Rule rule = ruleManager.parse(ruleDefinition);
            ruleManager.addListening(rule);
            // Each init call with a rule adds another listener to a newly parsed rule.
            rule.addRuleListener(new HotspotCommunicationSwitch());
        }
    }

    /**
     * @see de.seldelia.infoman.util.blackboard.rule.RuleListener#ruleFired(de.seldelia.infoman.util.blackboard.rule.Rule,
     *      boolean, java.util.Map)
     */
    public void ruleFired(Rule rule, boolean reason, Map metainformation) {
        if (reason) {
            log.trace("start event queue");
            // The watchdog's last-send test is skipped before sending restarts.
            InfomanMain.swWatchdogTask.skipEventLastSendTryTest();
            InfomanMain.getCommunicationManager().start();         
            Main.eventQueue.start();
        } else {
            log.trace("stop event queue");
            // The queue is stopped and joined before the communication manager it sends through is
            // stopped.
            Main.eventQueue.stopJoin();
            InfomanMain.getCommunicationManager().stop();
            Main.eventQueue.setPersistenceMode();
        }
        log.trace("done");
    }
}
