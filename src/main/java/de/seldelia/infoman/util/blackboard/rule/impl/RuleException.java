package de.seldelia.infoman.util.blackboard.rule.impl;

/**
 * Exception for rule manager problems.
 */
public class RuleException extends Exception {

	/**
	 * Creates a new <code>RuleException</code> instance.
	 */
	public RuleException() {
	}

	/**
	 * Creates a new <code>RuleException</code> instance.
	 */
	public RuleException(String msg) {
		super(msg);
	}

}
