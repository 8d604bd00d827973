package de.seldelia.infoman.handler;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is designed to parse the entries found in the configuration file for the blackboard
 * process entries.
 */
public class ProcessExecutionHandler {

    private static final Log log = LogFactory.getLog(ProcessExecutionHandler.class);

    /** Contains the processes which were parsed out of the configuration file. */
    private static final Map processMap = new HashMap();

    /**
     * This method extract the process data out of the configuration file and add the process to the
     * rule system of the blackboard.
     * 
     * @param configuration The configuration where from the data should be extracted.
     */
    public void init(Properties configuration) {
        // Each value describes one process as whitespace-separated key=value tokens.
        String[] values = ConfigParserUtil.getStringArray(configuration, "blackboard.process");

        RuleManager ruleManager = InfomanMain.getRuleManager();

        for (int i = 0; i < values.length; i++) {
            ScriptProcess process = new ScriptProcess();
            String[] processData = StringUtils.split(values[i]);
            String ruleString = "";

            for (int j = 0; j < processData.length; j++) {
                // The key is the text before the first '='. The value comes from substringAfter,
                // so it may itself contain '='.
                String tmp = StringUtils.split(processData[j], "=")[0];

                if (tmp.equals("executable")) {
                    process.setExecutionProcess(StringUtils.substringAfter(processData[j], "="));
                } else if (tmp.equals("options")) {
                    process.setProcessArguments(StringUtils.substringAfter(processData[j], "="));
                } else if (tmp.equals("result")) {
                    process.setBlackboardResult(StringUtils.substringAfter(processData[j], "="));
                } else if (tmp.equals("exitCode")) {
                    process.setBlackboardExitCode(StringUtils.substringAfter(processData[j], "="));
                } else if (tmp.equals("stdout")) {
                    process.setBlackboardStdout(StringUtils.substringAfter(processData[j], "="));
                } else if (tmp.equals("stderr")) {
                    process.setBlackboardStderr(StringUtils.substringAfter(processData[j], "="));
                } else if (tmp.equals("rule")) {
                    ruleString = StringUtils.substringAfter(processData[j], "=");
                } else {
                    // Tokens that are not a known key are appended to the rule, so "rule=a > 5"
                    // yields the rule text "a > 5". A later "rule=" token discards whatever was
                    // collected before it.
                    ruleString = ruleString + " " + processData[j];
                }
            }

            // The rule is parsed only after all tokens are read, since its text can be spread over
            // several tokens.
            Rule rule = ruleManager.parse(ruleString);
            process.setRule(rule);
            ruleManager.addListening(rule);
            // The process listens on its own rule, so it runs whenever the rule engine fires that
            // rule.
            rule.addRuleListener(process);

            // The map is keyed by executable. A second process with the same executable replaces
            // the map entry, but the earlier process stays registered on its rule.
            processMap.put(process.getExecutionProcess(), process);
        }
    }

}
