package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Iterator;

/**
 * A AND rule implementation for a set of arguments.
 */
public class AndRule extends AbstractRuleImpl {

	/**
	 * A base constructor that a concrete rule implementations can use.
	 *
	 * @param blackboard The observable blackboard holding logical state properties.
	 */
	public AndRule(ObservableBlackboard blackboard) {
		super(blackboard);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <code>AndRule</code> evaluates each argument consecutively.
	 * The processing stops after the <b>first(!)</b> occurence of an returned <code>false</code> value or,
	 * if all arguments were evaluated, the method returns the value <code>true</code>.
	 * Without arguments <code>false</code> is returned.
	 * <code>StateModelRuleArguments</code> are used as well.
	 * </p>
	 *
	 * @return The calculated boolean value.
	 */
	public boolean evaluate() {
		boolean result = false;

		// evaluate all argument according to AND operand
		Iterator it = getRuleArguments().iterator();
		while (it.hasNext()) {
			AbstractRuleImpl.RuleArgument ruleArgument = (AbstractRuleImpl.RuleArgument) it.next();
			result = evalute(ruleArgument);
			if (result == false)
				break;
		}

		return result;
	}

	/**
	 * Returns an logical representation of the <code>AND</code> rule operand.
	 *
	 * @return Logical operand <code>AND</code> as representation.
	 */
	protected String getRuleOperand() {
		return "AND";
	}
}
