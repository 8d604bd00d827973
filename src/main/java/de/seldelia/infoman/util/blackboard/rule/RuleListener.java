/*
 * Callback that receives a Rule, its new boolean value and a Map of changed items.
 */
package de.seldelia.infoman.util.blackboard.rule;

import java.util.Map;

public interface RuleListener {


	public void ruleFired(Rule rule, boolean newValue, Map changedItems);
	
	
}
