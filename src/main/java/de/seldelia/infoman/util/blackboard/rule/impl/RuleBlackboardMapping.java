package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;

import java.util.Map;

/**
 * Maps the result of any rule to an an item storage.
 */
public class RuleBlackboardMapping implements RuleListener {
	private Blackboard blackboard;
	private Rule rule;
    private String targetItem;

	protected RuleBlackboardMapping() {
	}

	/**
	 * Binds to the passed <code>Rule</code> as {@link RuleListener RuleListener}.
	 * When the rule is firing an event the new state (<code>true</code> or <code>false</code>)
	 * is stored as Boolean property value in the passed <code>Blackboard</code> instance.
	 *
	 * @param blackboard The storage as mapping destination.
	 * @param rule The source rule that is to be observed.
	 * @param targetItem The property item key in blackboard.
	 * @return An created RuleBlackboardMapping object.
	 * @throws IllegalArgumentException if any parameter is <b>not</b> set.
	 * @throws AliasLinkToItsselfException if {@link AliasRule#getItem} of an alias rule
	 * is the same item as <code>targetItem</code>.
	 * @throws RuleException if any addition processing failes.
	 */
	public static RuleBlackboardMapping create(Blackboard blackboard, Rule rule, String targetItem) throws RuleException {
		if (blackboard == null || rule == null || targetItem == null)
			throw new IllegalArgumentException("parameter cannot be null");

		// check for aliocal rule infinite assignment
		if (rule instanceof AliasRule)
		{
			AliasRule aliasRule = (AliasRule)rule;
			String aliasSource = aliasRule.getItem();
			if (targetItem.equals(aliasSource))
			{
				throw new AliasLinkToItsselfException(targetItem, rule);
			}
		}

		RuleBlackboardMapping mapping = new RuleBlackboardMapping();
		mapping.rule = rule;
		mapping.blackboard = blackboard;
		mapping.targetItem = targetItem;

		// add listener for rule result informations
		rule.addRuleListener(mapping);

		return mapping;
	}

	/**
	 * Instantly evaluates the current rule state and maps the result to this instance as parameter <code>result</code> to
	 * {@link #ruleFired ruleFired} method.
	 */
	public void evaluate() {
		ruleFired(rule, rule.evaluate(), null);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <code>ruleFired</code> sets the result of the rule
	 * to the storage identified by the target item.
	 * </p>
	 */
	public void ruleFired(Rule rule, boolean result, Map metainfo) {
		blackboard.put(targetItem, result ? Boolean.TRUE : Boolean.FALSE);
	}

}
