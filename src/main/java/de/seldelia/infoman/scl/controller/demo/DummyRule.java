/*
 * A rule that never holds: `evaluate` is always false and listeners are dropped, so nothing is
 * ever notified.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;

public class DummyRule implements Rule {

    public void addRuleListener(RuleListener listener) {
    }

    public boolean evaluate() {
        return false;
    }

    public void removeRuleListener(RuleListener listener) {
    }
}
