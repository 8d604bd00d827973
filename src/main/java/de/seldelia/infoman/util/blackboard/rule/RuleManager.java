/*
 * Declares parsing of rule expressions, from a String or a StringTokenizer, into Rule objects, and
 * adding or removing a rule from listening.
 */
package de.seldelia.infoman.util.blackboard.rule;

import java.util.StringTokenizer;

public interface RuleManager {

	public void removeListening(Rule rule);

	public void addListening( Rule rule );

	public Rule parse(String ruleExpression);

	public Rule parse(StringTokenizer tokenizer);

}
