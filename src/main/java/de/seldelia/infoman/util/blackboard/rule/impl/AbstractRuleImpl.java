package de.seldelia.infoman.util.blackboard.rule.impl;

import de.seldelia.infoman.impl.util.statemodel.StateModelListenerUtil;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.infoman.util.state.StateModelListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An abstract implementation of a rule.
 */
public abstract class AbstractRuleImpl implements Rule, BlackboardItemObserver, StateModelListener {
	private static final Log log = LogFactory.getLog(AbstractRuleImpl.class);

	private final Collection listeners = new ArrayList();
	private final Map overwriteBlackboard = new HashMap();
	private ObservableBlackboard blackboard;

	private final Set ruleArguments = new HashSet();
	private final StateModelListenerUtil stateModelListenerUtil;
	private boolean initialized;
	private boolean lastFiredValue;
	private boolean listeningSupported;

	/**
	 * A base constructor that a abstract rule implementations can use.
	 *
	 * @param blackboard The observable blackboard storage for logical states.
	 */
	protected AbstractRuleImpl(ObservableBlackboard blackboard) {
		if (blackboard == null)
			throw new IllegalArgumentException("parameter blackboard cannot be null");
		this.blackboard = blackboard;
		this.stateModelListenerUtil = new StateModelListenerUtil(this.blackboard);
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(Set items) {
		Iterator it = items.iterator();
		while (it.hasNext()) {
			add((String) it.next());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(String item) {
		RuleArgument ruleArgument = createRuleArgument(item);
		ruleArguments.add(ruleArgument);
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 *
	 * @throws IllegalStateException if {@link #isListeningSupported} returns <code>false</code>
	 */
	public void addRuleListener(RuleListener listener) {
		if (isListeningSupported())
			listeners.add(listener);
		else
			throw new IllegalStateException("Rule listing is not enabled");
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void blackboardItemChanged(String key, Object item) {

		// register changes
		putOverwriteBlackboard(key, item);

		// evaluate all blackboard states
		boolean evaluated = evaluate();
		overwriteBlackboard.clear();

		// checks if first evaluation ...
		if (initialized == false) {
			// initialize now
			fireRule(evaluated, null);
			initialized = true;
			lastFiredValue = evaluated;
		}
		// value of rule has change ...
		else if (evaluated != lastFiredValue) {
			// ... inform
			fireRule(evaluated, null);
			lastFiredValue = evaluated;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeRuleListener(RuleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void stateModelChanged(StateModel stateModel, State oldState, State newState, Map metainfo) {
		// evaluate all blackboard states
		boolean evaluated = evaluate();

		// checks if first evaluation ...
		if (initialized == false) {
			// initialize now
			fireRule(evaluated, metainfo);
			initialized = true;
			lastFiredValue = evaluated;
		}
		// value of rule has changed ...
		else if (evaluated != lastFiredValue) {
			// ... inform
			fireRule(evaluated, metainfo);
			lastFiredValue = evaluated;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("rule", toStringRule());
		return toStringBuilder.toString();
	}

	/**
	 * Creates a logical argument representation for this rule.
	 * <p>
	 * This method is a helper method used by {@link #add}.
	 * </p>
	 * <p>
	 * This method parses {@link String string} informations typically based on the following syntax.
	 * <p/>
	 * <code>[!]?[statemodels.]?[argument name]</code>
	 * </p>
	 * <p/>
	 * Where <code>statemodels.</code> is optional and activates the {@link StateModel statemodels} mode. <code>!</code>
	 * is optional and negates the argument (NOT operator, inverse). <code>argument name</code> is the
	 * plain logical argument. If <code>statemodels</code> argument is activated
	 * it expects <code>argument name</code> to consist of stacked statemodel informations:
	 * <p/>
	 * <code>[statemodel name].[state name]</code>
	 * </p>
	 * <p/>
	 * <code>statemodel name</code> is the name of statemodel configuration used to observe the current state and receive state change
	 * informations so that logical evaluation can be updated dynamically on changes.
	 * </p>
	 * One of the following card are possible:
	 * <p/>
	 * <ul>
	 * <li>logical argument, e.g. <code>item1</code></li>
	 * <li>logical negated arguemnt, e.g. <code>!item1</code></li>
	 * <li>statemodel logical argument, e.g. <code>statemodels.foo.running</code></li>
	 * <li>statemodel negated logical arguemnt, e.g. <code>!statemodels.foo.running</code></li>
	 * </ul>
	 * </p>
	 * <p>
	 *
	 * @param item Format <code>[!]?[statemodels.]?[argument name]</code>.
	 *             To evaluate the rule against an statemodel the format
	 *             <code>statemodels.[name of configiration].[name of state]</code>
	 *             can be used.
	 * @return A logical argument representation for this rule.
	 */
	protected RuleArgument createRuleArgument(String item) {
		RuleArgument ruleArgument;

		if (item.startsWith("statemodels") || item.startsWith("!statemodels")) {
			String itemShort = "";
			StateModelRuleArgument stateRuleArgument = new StateModelRuleArgument();

			// handle differently based on negation
			if (item.startsWith("statemodels")) {
				itemShort = item.substring("statemodels.".length());
			} else if (item.startsWith("!statemodels")) {
				itemShort = item.substring("!statemodels.".length());
				stateRuleArgument.negated = true;
			}

			// extracts state model arguments
			int index = itemShort.indexOf(".");
			stateRuleArgument.item = itemShort.substring(index + 1);
			stateRuleArgument.stateModel = itemShort.substring(0, index);

			// bind to state model as listener
			stateModelListenerUtil.addStateModelListener(stateRuleArgument.stateModel, this);

			ruleArgument = stateRuleArgument;
		} else {
			ruleArgument = new RuleArgument();
			if (item.startsWith("!")) {
				ruleArgument.item = item.substring(1);
				ruleArgument.negated = true;
			} else {
				ruleArgument.item = item;
			}
		}

		return ruleArgument;
	}

	/**
	 * Evaluates the property item of the {@link Blackboard blackboard} storage against the passed <code>item</code>.
	 *
	 * @param ruleArgument A logical argument.
	 * @return The evaluation result.
	 */
	protected boolean evalute(RuleArgument ruleArgument) {
		return ruleArgument.evalute(blackboard);
	}

	/**
	 * Informs all listener observers about the new state.
	 *
	 * @param result The new calculated rule result.
	 * @param metainfo Additional meta informations.
	 */
	protected void fireRule(boolean result, Map metainfo) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			RuleListener listener = (RuleListener) it.next();
			try {
				listener.ruleFired(this, result, metainfo);
			} catch (Throwable ex) {
				log.error("runs during fireRule into", ex);
			}
		}
	}

	/**
	 * Provides the property from <code>blackboard</code> using <code>key</code> as lookup key.
	 * <p>
	 * This method is useful for {@link BlackboardItemObserver}, because the lookup value is overwriteable.
	 * ({@link ObservableBlackboard ObservableBlackboard} updates the blackboard after informing all observers
	 * about a change.)
	 * </p>
	 *
	 * @param key Lookup key in blackboard storage.
	 * @return Found blackboard property.
	 */
	protected Object getBlackboardItem(String key) {
		if (overwriteBlackboard.containsKey(key))
			return overwriteBlackboard.get(key);
		else
			return blackboard.get(key);
	}

	/**
	 * Provides the rule arguments.
	 *
	 * @return The rule arguments.
	 */
	protected Set getRuleArguments() {
		return ruleArguments;
	}

	/**
	 * Returns the specific logical operand for this rule.
	 * <p>
	 * This operand is used to build a logical representation of the rule and its arguments.
	 * These operand may change and is a informal description that should <b>not</b> be used for logical calculations.
	 * Child classes must implement this according to the normal logical operand.
	 * (e.g. <k>AND</k>, <k>OR</k>)
	 * </p>
	 *
	 * @return A specific logical operand.
	 */
	protected abstract String getRuleOperand();

	/**
	 * Returns if the rule supports the listening functionality for blackboard changes.
	 *
	 * @return <code>true</code> if listening allowed else <code>false</code> (default).
	 */
	protected boolean isListeningSupported() {
		return listeningSupported;
	}

	/**
	 * Puts a (tempoary) property into the overwrite blackboard.
	 * <p>
	 * {@link ObservableBlackboard ObservableBlackboard} stores a property into the blackboard <b>after</b> informing all listener.
	 * During this process all rules get their fresh informations using the overwrite blackboard.
	 * This temporary blackboard is set before calling {@link #evaluate evaluate} and cleared immediately after it.
	 * </p>
	 * <p>
	 * <code>AbstractRule</code> uses the this informations to ensure latest blackboard informations
	 * about the changes item.
	 * </p>
	 *
	 * @param key Lookup key in blackboard storage.
	 * @param item Item to put into the temporary blackboard.
	 */
	protected void putOverwriteBlackboard(String key, Object item) {
		overwriteBlackboard.put(key, item);
	}

	/**
	 * Sets if the rule supports the listening functionality for blackboard changes.
	 * Only if enabled, rule listeners can be added.
	 *
	 * @param listeningSupported <code>true</code> if listening allowed else <code>false</code>.
	 */
	protected void setListeningSupported(boolean listeningSupported) {
		this.listeningSupported = listeningSupported;
	}

	/**
	 * Returns a logical representation of this rule.
	 * <p>
	 * This methods does <b>not</b> return a full complete description of this rule.
	 * Especially the statemodels mode will be omitted. Child classes can
	 * override this method and enrich them more information.
	 * </p>
	 *
	 * @return A logical representation of this rule.
	 */
	protected String toStringRule() {
		StringBuffer buffer = new StringBuffer();
		Iterator it = getRuleArguments().iterator();
		while (it.hasNext()) {
			RuleArgument arg = (RuleArgument) it.next();
			if (arg.negated) {
				buffer.append("!");
			}
			buffer.append(arg.item);
			if (it.hasNext()) {
				buffer.append(" ");
				buffer.append(getRuleOperand());
				buffer.append(" ");
			}
		}

		return buffer.toString().trim();
	}

	/**
	 * Localize one rule argument.
	 * <p>
	 * <code>RuleArgument</code> offers to evaluate the value from
	 * an blackboard storage.
	 * </p>
	 */
	protected class RuleArgument {
		String item;
		boolean negated;

		/**
		 * Evaluates the value returned by {@link #getValue getValue} as boolean.
		 * <p>
		 * <code>null</code> and non boolean values count as <code>false</code>;
		 * the result is inverted if the argument is negated.
		 * </p>
		 */
		protected boolean evalute(Blackboard blackboard) {
			Object value = getValue(blackboard);

			boolean result = false;
			if (value == null)
				result = false;
			else if (value instanceof Boolean)
				result = ((Boolean) value).booleanValue();

			if (negated)
				return !result;

			return result;
		}

		/**
		 * Retievies the assigned value for the internal item key from this rule argument.
		 * <p>
		 * In <code>AbstractRuleImpl.RuleArgument</code>,
		 * this method delegates to {@link AbstractRuleImpl#getBlackboardItem(String) getBlackboardItem} methode.
		 * <p>
		 *
		 * @param blackboard The blackboard storage.
		 * @return The assigned value found in blackboard.
		 */
		protected Object getValue(Blackboard blackboard) {
			return getBlackboardItem(item);
		}
	}

	/**
	 * This class extends the basic fuctionality of {@link RuleArgument RuleArgument}
	 * to observe explicit a state in an statemodel (statemodels mode enabled).
	 */
	protected class StateModelRuleArgument extends RuleArgument {
		String stateModel;

		protected StateModelRuleArgument() {
			super();
		}

		protected Object getValue(Blackboard blackboard) {
			Map stateModels = (Map) blackboard.get("stateModels");
			if (stateModels != null) {
				StateModel model = (StateModel) stateModels.get(stateModel);
				if (model == null) {
					return Boolean.FALSE;
				}

				State state = model.getCurrentState();
				if (state == null)
					return Boolean.FALSE;

				if (state != null && state.getName().equals(item))
					return Boolean.TRUE;
				else
					return Boolean.FALSE;
			} else {
				return null;
			}
		}
	}
}
