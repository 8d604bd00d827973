package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A default implementation for the rule module.
 */
public class DefaultRuleManager implements RuleManager {
	private ObservableBlackboard blackboard;

	/**
	 * Creates a <code>DefaultRuleManager</code> instance.
	 *
	 * @param blackboard The observable blackboard holding logical state properties.
	 */
	public DefaultRuleManager(ObservableBlackboard blackboard) {
		if (blackboard == null)
			throw new IllegalArgumentException("parameter blackboard cannot be null");
		this.blackboard = blackboard;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *
	 * @param rule Listener object for the rule.
	 * @throws IllegalArgumentException in the case the rule does not support enablance of blackboard listening.
	 * @see de.seldelia.infoman.util.blackboard.rule.RuleManager#addListening(de.seldelia.infoman.util.blackboard.rule.Rule)
	 * @see de.seldelia.infoman.util.blackboard.rule.impl.DefaultRuleManager#getRuleImplementation(de.seldelia.infoman.util.blackboard.rule.Rule)
	 */
	public void addListening(Rule rule) {
		AbstractRuleImpl ruleImpl = getRuleImplementation(rule);
		ruleImpl.setListeningSupported(true);
		Iterator it = ruleImpl.getRuleArguments().iterator();
		while (it.hasNext()) {
			AbstractRuleImpl.RuleArgument ruleArgument = (AbstractRuleImpl.RuleArgument) it.next();
			blackboard.addObserver(ruleImpl, ruleArgument.item);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method delegates to {@link #parse(java.util.StringTokenizer)}.
	 * </p>
	 */
	public Rule parse(String ruleDefinition) {
		return parse(new StringTokenizer(ruleDefinition));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <code>DefaultRuleManager</code> does <b>not</b> support <b>any</b> changes in the operand of a expression.
	 * For example <code>foo AND bar AND foo1</code> is allowed, but <code>foo AND bar OR foo1</code> is not.
	 * </p>
	 * <p>
	 * This limitation is caused by the parse implementation. Not all brackets can parsed in the first step
	 * and the easiest way to hold it simple is that.
	 * In this case of doubt the developer is responsible to evaluate the expression.
	 * </p>
	 * <p>
	 *
	 * @param tokenizer The passed string tokenized by delimenter space character.
	 * @return The instanciated rule of type {@link AndRule}, {@link OrRule}, {@link AliasRule}.
	 * @throws IllegalArgumentException in case of properties have corrupt content.
	 * @see de.seldelia.infoman.util.blackboard.rule.RuleManager#parse(java.util.StringTokenizer)
	 */
	public Rule parse(StringTokenizer tokenizer) {
		Set arguments = new HashSet();

		boolean argumentExpected = true;
		String operand = null;
		AbstractRuleImpl rule = null;

		// read tokens
		while (tokenizer.hasMoreTokens()) {

			if (argumentExpected) {
				arguments.add(tokenizer.nextToken());
				argumentExpected = false;
			} else {
				if (operand == null) {
					operand = tokenizer.nextToken();
					rule = createRule(operand);
				} else {
					String operandNext = tokenizer.nextToken();
					if (operand.equals(operandNext) == false) {
						throw new IllegalArgumentException("operand change during rule is not supported yet");
					}
				}
				argumentExpected = true;
			}
		}

		// check if rule was initialized during the arguments reading
		if (arguments.size() == 1 && rule == null) {
			rule = new AliasRule(blackboard);
		}

		if (rule == null)
			throw new IllegalArgumentException("empty rule definition");

		rule.add(arguments);
		return rule;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *
	 * @param rule Listener object for the rule.
	 * @throws IllegalArgumentException in the case the rule does not support enablance of blackboard listening.
	 * @see de.seldelia.infoman.util.blackboard.rule.RuleManager#removeListening(de.seldelia.infoman.util.blackboard.rule.Rule)
	 * @see de.seldelia.infoman.util.blackboard.rule.impl.DefaultRuleManager#getRuleImplementation(de.seldelia.infoman.util.blackboard.rule.Rule)
	 */
	public void removeListening(Rule rule) {
		AbstractRuleImpl ruleImpl = getRuleImplementation(rule);
		ruleImpl.setListeningSupported(false);
		Iterator it = ruleImpl.getRuleArguments().iterator();
		while (it.hasNext()) {
			AbstractRuleImpl.RuleArgument ruleArgument = (AbstractRuleImpl.RuleArgument) it.next();
			blackboard.removeObserver(ruleImpl, ruleArgument.item);
		}
	}

	/**
	 * Helper method to create a requested rule using a operand.
	 *
	 * @param operand The operand to create the rule.
	 * @return The instanciated rule of type {@link AndRule}, {@link OrRule}, {@link AliasRule}. No other rules are supported yet.
	 */
	protected AbstractRuleImpl createRule(String operand) {
		if (operand.equalsIgnoreCase("and")) {
			return new AndRule(blackboard);
		} else if (operand.equalsIgnoreCase("or")) {
			return new OrRule(blackboard);
		} else if (operand.equalsIgnoreCase("not")) {
			AliasRule alias = new AliasRule(blackboard);
			alias.setNegated(true);
			return alias;
		} else {
			throw new IllegalArgumentException("unkown operand");
		}
	}

	/**
	 * Helper method to evaluate the implementation class as a valid internal implementation.
	 * <p>
	 * A valid and supported implementation must be an instanceof
	 * {@link AbstractRuleImpl AbstractRuleImpl}.
	 * Otherwise this method throws an exception.
	 * </p>
	 *
	 * @param rule The rule implementation that prepresents a {@link AbstractRuleImpl AbstractRule} internal implementation.
	 * @return The passed <code>rule</code> as {@link AbstractRuleImpl AbstractRuleImpl}.
	 * @throws IllegalArgumentException in the case of a unkown <code>rule</code> implementation.
	 */
	protected AbstractRuleImpl getRuleImplementation(Rule rule) {
		if (rule instanceof AbstractRuleImpl)
			return (AbstractRuleImpl)rule;
		else
			throw new IllegalArgumentException("unkown rule implementation, cannot enable/disable listening");
	}
}
