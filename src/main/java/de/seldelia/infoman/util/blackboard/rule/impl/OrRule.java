package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Iterator;

/**
 * A OR rule implementation for a set of arguments.
 */
public class OrRule extends AbstractRuleImpl {

	/**
	 * A base constructor that a concrete rule implementations can use.
	 *
	 * @param blackboard The observable blackboard holding logical state properties.
	 */
	public OrRule(ObservableBlackboard blackboard) {
		super(blackboard);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <code>OrRule</code> evaluates each argument consecutively.
	 * The processing stops after the <b>first(!)</b> occurence of an returned <code>true</code> value or,
	 * if all arguments were evaluated, the method returns the value <code>false</code>.
	 * <code>StateModelRuleArguments</code> are used as well.
	 * </p>
	 *
	 * @return The calculated boolean value.
	 */
	public boolean evaluate() {

		// evaluate all argument according to OR operand
		Iterator it = getRuleArguments().iterator();
		while (it.hasNext()) {
			AbstractRuleImpl.RuleArgument ruleArgument = (AbstractRuleImpl.RuleArgument) it.next();
			boolean result = evalute(ruleArgument);
			if (result)
				return true;
		}

		return false;
	}

	/**
	 * Returns an logical representation of the <code>OR</code> rule operand.
	 *
	 * @return Logical operand <code>OR</code> as representation.
	 */
	protected String getRuleOperand() {
		return "OR";
	}
}
