package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Iterator;

/**
 * An alias rule implementation.
 * <p>
 * AliasRule evaluates one argument only and without ant operand.
 * On this reason it does not alter dramatically the logical output.
 * It was is needed to evaluate the negate character (!) of exactly
 * one argument.
 * </p>
 * <p>
 * This class support only {@link #add} with one argument.
 * Any numbers of arguments greater than one throws an exception
 * for this class.
 * </p>
 */
public class AliasRule extends AbstractRuleImpl {
	private boolean negated;

	/**
	 * A base constructor that a concrete rule implementations can use.
	 *
	 * @param blackboard The observable blackboard holding logical state properties.
	 */
	public AliasRule(ObservableBlackboard blackboard) {
		super(blackboard);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <code>AliasRule</code> offers only on time to use this method.
	 * Othersise an IllegalStateException will be thrown.
	 * </p>
	 * <p>
	 *
	 * @throws IllegalStateException on illegal state.
	 */
	public void add(String item) {
		if (getRuleArguments().isEmpty()) {
			super.add(item);
		} else {
			throw new IllegalStateException("only one argument is possible for alias operations");
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <code>AliasRule</code> evaluates the <b>first(!)</b> argument only,
	 * <code>StateModelRuleArguments</code> are used as well.
	 * <p>
	 *
	 * @return The calculated boolean value.
	 */
	public boolean evaluate() {
		// this rule is just using one argument for calculation (no and, no or)
		Iterator it = getRuleArguments().iterator();
		if (it.hasNext()) {
			AbstractRuleImpl.RuleArgument ruleArgument = (AbstractRuleImpl.RuleArgument) it.next();
			boolean result = evalute(ruleArgument);
			if (isNegated())
				return !result;

			return result;
		} else {
			return false;
		}
	}

	/**
	 * Simplifed access method to the aliased item.
	 *
	 * @return The aliased item.
	 */
	public String getItem() {
		if (getRuleArguments().isEmpty()) {
			return null;
		} else {
			Iterator it = getRuleArguments().iterator();
			AbstractRuleImpl.RuleArgument ruleArg = (AbstractRuleImpl.RuleArgument) it.next();
			return ruleArg.item;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *
	 * @return Empty string because the AliasRule is a special rule that does <b>not use</b> the rule operand.
	 */
	protected String getRuleOperand() {
		return ""; // disable operand handling
	}

	/**
	 * Is alias rule negated
	 * @return <code>true</code> if negated else <code>false</code>.
	 */
	protected boolean isNegated() {
		return negated;
	}

	/**
	 * Sets if alias is negated
	 * @param negated <code>true</code> enble else <code>false</code>.
	 */
	protected void setNegated(boolean negated) {
		this.negated = negated;
	}

	protected String toStringRule() {
		String rule = super.toStringRule();
		if (isNegated())
			return "!(" + rule + ")";
		else
			return rule;
	}
}
