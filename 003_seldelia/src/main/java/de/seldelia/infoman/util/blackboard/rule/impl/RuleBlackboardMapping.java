package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;

import java.util.Map;

/**
 *
 * Blackboard from/to Rule
 *
 */
public class RuleBlackboardMapping implements RuleListener {
    private Blackboard blackboard;

    private Rule rule;

    private String targetItem;

    protected RuleBlackboardMapping() {
    }

    /**
     * Creates a mapping which writes every rule result to the target item.
     * @param blackboard the target blackboard
     * @param rule the observed rule
     * @param targetItem key of the target item
     * @return the registered mapping
     * @throws RuleException if an alias rule would link to itself
     */
    @SuppressWarnings("unchecked")
    public static RuleBlackboardMapping create(Blackboard blackboard, Rule rule,
                                               String targetItem)
                                        throws RuleException {
        if (blackboard == null || rule == null || targetItem == null) {
                throw new IllegalArgumentException("parameter cannot be null");
        }
        if (rule instanceof AliasRule) {
            String aliasSource = ((AliasRule) rule).getItem();
            if (targetItem.equals(aliasSource)) {
                throw new AliasLinkToItsselfException(targetItem, rule);
            }
        }
        RuleBlackboardMapping mapping = new RuleBlackboardMapping();
        mapping.rule = rule;
        mapping.blackboard = blackboard;
        mapping.targetItem = targetItem;

        rule.addRuleListener(mapping);
        return mapping;
    }

    public void evaluate() {
        ruleFired(this.rule, this.rule.evaluate(), null);
    }

    @SuppressWarnings("unchecked")
    public void ruleFired(Rule rule, boolean evaluate, Map metainfo) {
        blackboard.put(this.targetItem, new Boolean(evaluate));
    }

}
