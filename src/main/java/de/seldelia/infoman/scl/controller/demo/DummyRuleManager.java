/*
 * Accepts any rule definition without reading it. Both `parse` methods return a fresh DummyRule
 * that never evaluates true, and registering for listening does nothing.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;

import java.util.StringTokenizer;

public class DummyRuleManager implements RuleManager {

    public void addListening(Rule rule) {
    }

    public Rule parse(String ruleDefinition) {
        return new DummyRule();
    }

    public Rule parse(StringTokenizer st) {
        return new DummyRule();
    }

    public void removeListening(Rule rule) {
    }
}
