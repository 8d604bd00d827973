/*
 * Exception that keeps a rule and a target item, and builds its message from the rule's text and
 * the quoted target.
 */
package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.util.blackboard.rule.Rule;

public class AliasLinkToItsselfException extends RuleException {
	private Rule rule;
    private String targetItem;

	public AliasLinkToItsselfException(String targetItem, Rule rule) {
		// A null rule throws NullPointerException here, before either field is set.
		super(rule.toString() + "  link to '" + targetItem + "'");
		this.targetItem = targetItem;
		this.rule = rule;
	}
}
