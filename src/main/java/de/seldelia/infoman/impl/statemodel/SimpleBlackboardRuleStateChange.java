package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple implementation of a Blackboard RuleState Change
 */
public class SimpleBlackboardRuleStateChange implements StateChange, RuleListener {
    /** Logger */
    private static final Log log = LogFactory.getLog(SimpleBlackboardRuleStateChange.class);

    /** Rule to evaluate */
    private Rule rule;
    /** State from which the change happens */
    private State fromState;
    /** State to which the change happens */
    private State toState;
    /** The state model using this statelistener */
    private StateModel stateModel;

    /**
     * Create empty state change.
     */
    public SimpleBlackboardRuleStateChange() {
	super();
    }

    /**
     * Create an state change with blackboard rule.
     * 
     * @param from
     *            from State enabled
     * @param to
     *            to State enabled
     * @param ruleDefinition
     *            expression for the rule
     */
    public SimpleBlackboardRuleStateChange(final State from, final State to, final String ruleDefinition) {
	super();

	setFromState(from);
	setToState(to);

	final RuleManager ruleManager = InfomanMain.getRuleManager();

	rule = ruleManager.parse(ruleDefinition);
	ruleManager.addListening(rule);
	rule.addRuleListener(this);
    }

    /**
     * Evaluate the rule and get the result.
     * 
     * @return true: change will be executed, false: change will not be executed
     */
    public boolean evaluate() {
	return rule.evaluate();
    }

    /**
     * The state from which this change starts.
     * 
     * @return the state model
     */
    public State getFromState() {
	return fromState;
    }

    /**
     * State to which the change goes.
     * 
     * @return the state model
     */
    public State getToState() {
	return toState;
    }

    /**
     * The status of the rule has changed.
     * 
     * @param rule
     *            rule from which the status change happend
     * @param result
     *            result from the rule
     * @param metainfo
     *            evaluated meta information of the rule
     */
    public void ruleFired(final Rule rule, final boolean result, final Map metainfo) {
	if (log.isTraceEnabled()) {
	    log.trace("ruleFired() - evaluate: " + result);
	}
	if (result && stateModel != null) {
	    stateModel.fireChange(this);
	}
    }

    /**
     * Set the state from which this change comes.
     * 
     * @param fromState
     *            the state model
     */
    public void setFromState(final State fromState) {
	this.fromState = fromState;
    }

    /**
     * Set the state model using this state.
     * 
     * A state can be used with more than one state model. State listening is a 1 to n relationship.
     * 
     * @param stateModel
     *            implementation of an status model
     */
    public void setStateModel(final StateModel stateModel) {
	this.stateModel = stateModel;
    }

    /**
     * State to which the change goes.
     * 
     * @param toState
     *            the state model
     */
    public void setToState(final State toState) {
	this.toState = toState;
    }
}
