/*
 * Declares a boolean-valued rule that can register and remove RuleListener callbacks.
 */
package de.seldelia.infoman.util.blackboard.rule;

public interface Rule {

	public boolean evaluate(); 

	public void addRuleListener(RuleListener listener);

	public void removeRuleListener(RuleListener listener);

}
