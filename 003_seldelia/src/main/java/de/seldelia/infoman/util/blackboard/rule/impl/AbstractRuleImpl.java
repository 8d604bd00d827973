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
 * Abstract implementation of a rule. <p>
 * @see Rule
 */
public abstract class AbstractRuleImpl implements Rule, BlackboardItemObserver,
        StateModelListener {

    /** Logger. */
    private static final Log log = LogFactory.getLog(AbstractRuleImpl.class);

    /** List with all RuleListener which listen to every state change. */
    private final Collection listeners = new ArrayList();

    /** The background store for all informations. */
    private ObservableBlackboard blackboard;

    /**
     * A internal blackboard for sharing the overwrite information state 
     * during blackboardItemChanged().
     */
    private final Map overwriteBlackboard = new HashMap();

    /** The collection of RulesArgument of this Rule. */
    private final Set ruleArguments = new HashSet();
    
    /** Utility for listening to statemodels. */
    private final StateModelListenerUtil stateModelListenerUtil;

    /** Flag indicates that the blackboard listen method was already called. */
    private boolean initialized;

    /** Result of last fire value. */
    private boolean lastFiredValue;

    /** State of listening. */
    private boolean listeningSupported;

    /**
     * Create a AbstractRuleImpl.
     * @param blackboard the data store
     * @throws IllegalArgumentException on blackboard == null.
     */
    protected AbstractRuleImpl(final ObservableBlackboard blackboard) {
        super();
        if (blackboard == null) {
            throw new IllegalArgumentException("parameter blackboard cannot be null");
        }
        this.blackboard = blackboard;
        this.stateModelListenerUtil = new StateModelListenerUtil(this.blackboard);
    }

    /**
     * Adds a set of keys to the rule.
     * @param items the set of keys
     */
    public void add(final Set items) {
        for (Iterator it = items.iterator(); it.hasNext();) {
            add((String) it.next());
        }
    }

    /**
     * Adds a key to the rule.
     * @param item the new item
     */
    public void add(final String item) {
        final RuleArgument ruleArgument = createRuleArgument(item);
        ruleArguments.add(ruleArgument);
    }

    /**
     * Adds listener for fired rule change information. The rule state change
     * notify must first activated by the setListeningSupported(true) call.
     * @param listener RuleListener to add
     */
    public void addRuleListener(final RuleListener listener) {
        if (isListeningSupported()) {
            listeners.add(listener);
        } else {
            throw new IllegalStateException("Rule listing is not enabled");
        }
    }

    /**
     * A item of the blackboard was changed and to the observer it was sended.
     * Calls the listeners otherwise if the rule changes ultimate.<p>
     * @param key observed item name
     * @param item value
     */
    public synchronized void blackboardItemChanged(final String key, final Object item) {
        putOverwriteBlackboard(key, item);
        final boolean evaluate = evaluate();
        overwriteBlackboard.clear();

        if (!initialized) { // Initial blackboard info state
            fireRule(evaluate, null);
            initialized = true;
            lastFiredValue = evaluate;
        } else if (evaluate != lastFiredValue) {
            fireRule(evaluate, null);
            lastFiredValue = evaluate;
        }
    }

    /* (non-Javadoc)
     * @see de.seldelia.infoman.util.blackboard.rule.Rule#removeRuleListener(de.seldelia.infoman.util.blackboard.rule.RuleListener)
     */
    public void removeRuleListener(final RuleListener listener) {
        listeners.remove(listener);
    }

    /**
    * Receives a state model change information from the state model ruleObserver.
    * This method is called from the state model and sends the new facts to all
    * listener-methods.<p>
    * Errors in the listeners are logged.
    * @param stateModel the state model from which the new facts are become
    * @param oldState   old state
    * @param newState   new state
    * @param metainfo   additional informations about the change, can NULL be
    */
    public void stateModelChanged(final StateModel stateModel,
            final State oldState, final State newState, final Map metainfo) {
        boolean evaluate = evaluate();

        if (!initialized) { // Initial state model info state
            fireRule(evaluate, metainfo);
            initialized = true;
            lastFiredValue = evaluate;
        } else if (evaluate != lastFiredValue) {
            fireRule(evaluate, metainfo);
            lastFiredValue = evaluate;
        }
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    public String toString() {
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("rule", toStringRule());
        return toStringBuilder.toString();
    }

    /**
    * Creates a RuleArgument from the item (String). The string can start with "!"
    * (NOT) or with "statemodels" or "!statemodels" (NOT). With "statemodels" a
    * StateModelRuleArgument is created otherwise a simple RuleArgument.
    * @param item a item description
    * @return StateModelRuleArgument or a RuleArgument
    */
    protected RuleArgument createRuleArgument(final String item) {
        RuleArgument ruleArgument;

        if (!item.startsWith("statemodels") && !item.startsWith("!statemodels")) {
            ruleArgument = new RuleArgument();
            if (item.startsWith("!")) {
                ruleArgument.item = item.substring(1);
                ruleArgument.negated = true;
            } else {
                ruleArgument.item = item;
            }
        } else {
            String itemShort = "";
            final StateModelRuleArgument stateRuleArgument = new StateModelRuleArgument();

            if (item.startsWith("statemodels")) {
                itemShort = item.substring("statemodels.".length());
            } else if (item.startsWith("!statemodels")) {
                itemShort = item.substring("!statemodels.".length());
                stateRuleArgument.negated = true;
            }

            int index = itemShort.indexOf(".");

            stateRuleArgument.item = itemShort.substring(index + 1);
            stateRuleArgument.stateModel = itemShort.substring(0, index);

            stateModelListenerUtil.addStateModelListener(
                    stateRuleArgument.stateModel, this);
            ruleArgument = stateRuleArgument;
        }
        return ruleArgument;
    }

    /**
     * Evalute m(t) from a itemName (the RuleArgument).
     * @param ruleArgument the argument
     * @return result value of the m(t) result for this rule argument
     */
    protected boolean evalute(final RuleArgument ruleArgument) {
        return ruleArgument.evalute(blackboard);
    }

    /**
     * Call the listeners registered observer and fire the new evaluate value.
     * @param evaluate result of evaluation of KA rule expression
     * @param metainfo metainfo
     */
    protected void fireRule(final boolean evaluate, final Map metainfo) {
        final Iterator it = listeners.iterator();

        while (it.hasNext()) {
            final RuleListener listener = (RuleListener) it.next();

            try {
                listener.ruleFired(this, evaluate, metainfo);
            } catch (Throwable ex) {
                log.error("runs during fireRule into", ex);
            }
        }
    }

    /**
     * Get the last Blackboard value for the item-name.
     * @param key item-name
     * @return item of the blackboard
     */
    protected Object getBlackboardItem(final String key) {
        if (overwriteBlackboard.containsKey(key)) {
            return overwriteBlackboard.get(key);
        }
        return blackboard.get(key);
    }

    /**
     * Gets collection of RuleArgument of this Rule.
     * @return collection of RuleArgument
     */
    protected Set getRuleArguments() {
        return ruleArguments;
    }

    /**
     * Gets the rule name for printing.
     * @return rule name (AND, OR, XOR)
     */
    protected abstract String getRuleOperand();

    /**
    * Put a new item-name/value pair to the overwrite blackboard.
    * @param key   item-name
    * @param item  value
    */
    protected void putOverwriteBlackboard(final String key, final Object item) {
        overwriteBlackboard.put(key, item);
    }

    /**
     * Has rule rules the listener interface is implemented.
     * @return true rule rules the listener interface is implemented
     */
    protected boolean isListeningSupported() {
        return listeningSupported;
    }

    /**
     * Set the supportet status of rule rules the listener interface is implemented.
     * @param listeningSupported true supported, false no support listener inteface
     */
    protected void setListeningSupported(final boolean listeningSupported) {
        this.listeningSupported = listeningSupported;
    }

    /**
     * Print the rule as a paterm.
     * @return paterm of the rule
     */
    protected String toStringRule() {
        final StringBuffer buffer = new StringBuffer();
        for (Iterator it = getRuleArguments().iterator(); it.hasNext();) {
            final RuleArgument arg = (RuleArgument) it.next();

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
     * A state argument form the statemodel to the rule.
     */
    protected class StateModelRuleArgument extends RuleArgument {
        /** State model name in xml. */
        String stateModel;

        /**
        * Create a StateModelRuleArgument. The two instance attributes
        * stateModel (name from xml) and item (the state) are set afterwards.
        */
        protected StateModelRuleArgument() {
            super();
        }

        /**
         * {@inheritDoc}
         * @see RuleArgument#getValue(Blackboard)
         */
        @SuppressWarnings("unchecked")
        protected Object getValue(final Blackboard blackboard) {
            final Map stateModels = (Map) blackboard.get("stateModels");

            if (stateModels != null) {
                final StateModel model = (StateModel) stateModels.get(stateModel);

                if (model == null) {    // State model does not exists ...
                    return Boolean.FALSE;
                }

                final State state = model.getCurrentState();

                if ((state != null) && state.getName().equals(item)) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }

            return null;
        }
    }

    /**
     * RuleArgument with a traditional itemname from the ka.
     */
    protected class RuleArgument {
        /** String with the name. */
        String item;

        /** Is true if this item is negated. */
        boolean negated;

        /**
        * Evaluates the value of this argument, taking the negation into account.
        * @param blackboard Blackboard to operate on
        * @return evalute result
        */
        protected boolean evalute(final Blackboard blackboard) {
            final Object value = getValue(blackboard);
            boolean result = false;

            if (value == null) {
                result = false;
            } else if (value instanceof Boolean) {
                result = ((Boolean) value).booleanValue();
            }
            if (negated) {
                return !result;
            }
            return result;
        }

        /**
         * Get the value of the blackboard.
         * @param blackboard blackboard from which the facts are become
         * @return values from blackboard
         */
        protected Object getValue(final Blackboard blackboard) {
            return getBlackboardItem(item);
        }
    }
}
