package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Change evaluates the value of the blackobard item for analogSignalItem in the interval between lowLimit and highLimit.<br>
 * If the value is between the limits, this statechange is fired to the statemachine. The stamemachine will select the change to the end of this change.
 * <p>
 * Beside this, there is further blackboard item for evaluation enabling configurable.<br>
 * The evaluateEnabledItem is a common blackbard item to disable or enable the contion for this statechange.<br>
 * The evaluateEnabledDownItem enables or disables the condition for a new value lower then the old value.<br>
 * The evaluateEnabledUpItem enables or disables the condition for a new value higher then the old value.
 * 
 */
public class AnalogBlackboardStateChange implements StateChange, BlackboardItemObserver, RemarkStateChange {

	/** the log for this class */
	private static final Log log = LogFactory.getLog(AnalogBlackboardStateChange.class);
	/** the oldValue has not yet initialized */
	private static final int NOT_INITIALIZED = -1;
	/** the blackboard item holding the analog signal value */
	private String analogSignalItem;
	/** additional evaluation condition getting from the blackboard (optional) */
	private String evaluateEnabledDownItem;
	/** additional evaluation condition getting from the blackboard (optional) */
	private String evaluateEnabledItem;
	/** additional evaluation condition getting from the blackboard (optional) */
	private String evaluateEnabledUpItem;
	/** the remark will contains the actual analog value, if remarkEnabled is true */
	private String remark;
	/** if true, a remark will be setted with the actual value of the analog signal */
	private boolean remarkEnabled;
	/** the upper limit of the interval, in between the state change will be fired */
	private int highLimit;
	/** the lower limit of the interval, in between the state change will be fired */
	private int lowLimit;
	/** menber for evaluation the direction, where the value is changeing */
	private int oldAnalogValue = NOT_INITIALIZED;
	/** the untimaly target state the state change is jumping into */
	private State toState;
	/** the untimaly stateModel, holding all states and the interface to the state machine */
	private StateModel stateModel;

	/**
	 * ctor
	 * 
	 * @param toState
	 *        the target state, this state change is jumping into
	 * @param lowLimit
	 *        one bound of the interval (inclusive), in between the state change will be fired
	 * @param highLimit
	 *        the other bound of the interval (inclusive), in between the state change will be fired
	 * @param analogSignalItem
	 *        the blackboard item holding the analog signal value
	 * @param evaluateEnabledItem
	 *        here the enable and disable of the change and evaluation is getting from
	 */
	public AnalogBlackboardStateChange(State toState, int lowLimit, int highLimit, String analogSignalItem, String evaluateEnabledItem) {
		super();
		if (toState == null) {
			throw new IllegalArgumentException("parameter toState cannot be null"); //$NON-NLS-1$
		}
		this.toState = toState;
		this.lowLimit = lowLimit;
		this.highLimit = highLimit;
		setEvaluateEnabledItem(evaluateEnabledItem);
		setAnalogSignalItem(analogSignalItem);
	}

	/**
	 * This method is called by Blackboard when a value was changed by any blackboard user.<br>
	 * This method sets the result value of this evaluation.
	 * 
	 * @param id
	 *        id of blackboard entry
	 * @param value
	 *        value of blackboard entry
	 */
	public void blackboardItemChanged(String id, Object value) {
		if (analogSignalItem.equals(id) && value != null && value instanceof Integer) {
			int analogValue = ((Integer) value).intValue();
			// switch to matching state
			evaluate(analogValue);
			oldAnalogValue = analogValue;
		} else {
			// check evaluate
			evaluate();
		}

	}

	/**
	 * Checks the equality of the parameter passed with this implementation.
	 * 
	 * @param obj
	 *        the object to compare this with
	 * @return true if this and obj are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AnalogBlackboardStateChange)) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		AnalogBlackboardStateChange that = (AnalogBlackboardStateChange) obj;

		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.toState, that.toState);
		eqBuilder.append(this.stateModel, that.stateModel);
		eqBuilder.append(this.analogSignalItem, that.analogSignalItem);
		eqBuilder.append(this.evaluateEnabledDownItem, that.evaluateEnabledDownItem);
		eqBuilder.append(this.evaluateEnabledUpItem, that.evaluateEnabledUpItem);
		eqBuilder.append(this.evaluateEnabledItem, that.evaluateEnabledItem);

		// remarks
		eqBuilder.append(this.remark, that.remark);
		eqBuilder.append(this.remarkEnabled, that.remarkEnabled);

		// members
		eqBuilder.append(this.highLimit, that.highLimit);
		eqBuilder.append(this.lowLimit, that.lowLimit);
		eqBuilder.append(this.oldAnalogValue, that.oldAnalogValue);

		return eqBuilder.isEquals();
	}

	/**
	 * This evaluates this change manual.<br>
	 * If all conditions are matching, than this state will be fired to state machine.
	 * 
	 * @return true, if the change was fired
	 */
	public boolean evaluate() {
		Integer value = (Integer) Main.blackboard.get(analogSignalItem);
		if (value != null) {
			return evaluate(value.intValue());
		} else {
			log.trace("evaluate() return false"); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * get the blackboard item for enabling falling.
	 * 
	 * @return the blackboard item for enabling falling
	 */
	public String getEvaluateEnabledDownItem() {
		return evaluateEnabledDownItem;
	}

	/**
	 * get the blackboard item for enabling the possibility for this change.
	 * 
	 * @return the blackboard item for enabling the possibility for this change
	 */
	public String getEvaluateEnabledItem() {
		return evaluateEnabledItem;
	}

	/**
	 * get the blackboard item for enabling rising.
	 * 
	 * @return the blackboard item for enabling rising
	 */
	public String getEvaluateEnabledUpItem() {
		return evaluateEnabledUpItem;
	}

	/**
	 * Getter for the source state. In this implementation fromState is the current active state of the stateModel. Typical, fromState and toState are not equal, otherwise no change will be.
	 * 
	 * @return the source state for this state change
	 */
	public State getFromState() {
		if (stateModel == null) {
			return null;
		} else {
			return stateModel.getCurrentState();
		}
	}

	/**
	 * returns the Remark string, containing the analog value that fired this change
	 * 
	 * @return the remark, if the remark isRemarkEnabled or null
	 */
	public String getRemark() {
		return this.remark;
	}

	/**
	 * Getter for the target state. The target state of this state change is interesting for the statemachine, to react adaquat.
	 * 
	 * @return the target state
	 */
	public State getToState() {
		return toState;
	}

	/**
	 * Generate a hash code for this.
	 * 
	 * @return a hashcode for this object
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.toState);
		hc.append(this.stateModel);
		hc.append(this.analogSignalItem);
		hc.append(this.evaluateEnabledDownItem);
		hc.append(this.evaluateEnabledUpItem);
		hc.append(this.evaluateEnabledItem);

		// remarks
		hc.append(this.remark);
		hc.append(this.remarkEnabled);

		// members
		hc.append(this.highLimit);
		hc.append(this.lowLimit);
		hc.append(this.oldAnalogValue);

		return hc.toHashCode();
	}

	/**
	 * @return Returns the remarkEnabled.
	 */
	public boolean isRemarkEnabled() {
		return this.remarkEnabled;
	}

	/**
	 * set the analog value blackboard item.
	 * 
	 * @param analogSignalItem
	 */
	public void setAnalogSignalItem(String analogSignalItem) {
		deregisterFromBlackboard();
		this.analogSignalItem = analogSignalItem;
		registerOnBlackboard();
	}

	/**
	 * set the blackboard item for enabling falling.
	 * 
	 * @param evaluateEnabledDownItem
	 *        the blackboard item for enabling falling
	 */
	public void setEvaluateEnabledDownItem(String evaluateEnabledDownItem) {
		if (log.isTraceEnabled()) {
			log.trace("setEvaluateEnabledDownItem() " + evaluateEnabledDownItem);
		}
		deregisterFromBlackboard();
		this.evaluateEnabledDownItem = evaluateEnabledDownItem;
		registerOnBlackboard();
	}

	/**
	 * set the blackboard item for enabling rising.
	 * 
	 * @param evaluateEnabledUpItem
	 *        the blackboard item for enabling rising
	 */
	public void setEvaluateEnabledUpItem(String evaluateEnabledUpItem) {
		if (log.isTraceEnabled()) {
			log.trace("setEvaluateEnabledUpItem() " + evaluateEnabledUpItem);
		}
		deregisterFromBlackboard();
		this.evaluateEnabledUpItem = evaluateEnabledUpItem;
		registerOnBlackboard();

	}

	/**
	 * enables or disables the remark with the actual analog value
	 * 
	 * @param remarkEnabled
	 *        whether a remark is generated when this change is fired
	 */
	public void setRemarkEnabled(boolean remarkEnabled) {
		this.remarkEnabled = remarkEnabled;
	}

	/**
	 * Setter for the state model.
	 * 
	 * @param stateModel
	 *        the state model this change fires into
	 */
	public void setStateModel(StateModel stateModel) {
		this.stateModel = stateModel;

	}

	/**
	 * Returns a string description of this object.
	 * 
	 * @return a string description of this object.
	 */
	@Override
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("toState", toState); //$NON-NLS-1$
		toStringBuilder.append("stateModel", stateModel); //$NON-NLS-1$
		toStringBuilder.append("analogSignalItem", analogSignalItem); //$NON-NLS-1$
		toStringBuilder.append("evaluateEnabledDownItem", evaluateEnabledDownItem); //$NON-NLS-1$
		toStringBuilder.append("evaluateEnabledUpItem", evaluateEnabledUpItem); //$NON-NLS-1$
		toStringBuilder.append("evaluateEnabledItem", evaluateEnabledItem); //$NON-NLS-1$

		// remarks
		toStringBuilder.append("remark", remark); //$NON-NLS-1$
		toStringBuilder.append("remarkEnabled", remarkEnabled); //$NON-NLS-1$

		// members
		toStringBuilder.append("highLimit", highLimit); //$NON-NLS-1$
		toStringBuilder.append("lowLimit", lowLimit); //$NON-NLS-1$
		toStringBuilder.append("oldAnalogValue", oldAnalogValue); //$NON-NLS-1$

		return toStringBuilder.toString();
	}

	/**
	 * remove this observer from the blackboard items.<br>
	 * This method should be called, if any blackboard item change (for example: inside setter methods).
	 */
	protected void deregisterFromBlackboard() {
		if (analogSignalItem != null) {
			Main.blackboard.removeObserver(this, analogSignalItem);
		}
		if (isEvaluateEnabledConfigured()) {
			Main.blackboard.removeObserver(this, evaluateEnabledItem);
		}
	}

	/**
	 * This method is called everytime when a needed value gotten from the blackboard changes.
	 * 
	 * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver#blackboardItemChanged(java.lang.String, java.lang.Object)
	 * @param analogValue
	 *        the actual analog signal value from the plc
	 * @return true, if the change was fired
	 */
	protected boolean evaluate(int analogValue) {
		if (log.isTraceEnabled()) {
			log.trace("evaluate() value: " + analogValue); //$NON-NLS-1$
		}

		if (isConfigured(evaluateEnabledItem)) {
			if (!isEvaluateEnabled(evaluateEnabledItem)) {
				log.trace("evaluate configured but not enabled");
				return false;
			}
		} else {
			log.trace("evaluate not configured");
		}

		if (isRising(analogValue) && isConfigured(evaluateEnabledUpItem)) {
			if (!isEvaluateEnabled(evaluateEnabledUpItem)) {
				log.trace("evaluateUp configured but not enabled");
				return false;
			}
		} else {
			log.trace("evaluateUp not configured or not rising");
		}

		if (isFalling(analogValue) && isConfigured(evaluateEnabledDownItem)) {
			if (!isEvaluateEnabled(evaluateEnabledDownItem)) {
				log.trace("evaluateDown configured but not enabled");
				return false;
			}
		} else {
			log.trace("evaluateDown not configured or not falling");
		}

		if (isBetween(analogValue, lowLimit, highLimit)) {
			log.trace("evaluate() value inside limits"); //$NON-NLS-1$
			State state = stateModel.getCurrentState();
			if (state != null && state.equals(getToState())) {
				return false;
			}

			// generate remarks
			if (this.isRemarkEnabled()) {
				this.remark = Integer.toString(analogValue);
			}

			// fire the change to the statemachine
			stateModel.fireChange(this);
			return true;
		} else {
			log.trace("evaluate() outside limits"); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * checks, if the value lies between limit1 and limit2.
	 * 
	 * @param analogValue
	 *        the value, wich will be checked
	 * @param limit1
	 * @param limit2
	 * @return whether the value lies between limit1 and limit2
	 */
	protected static boolean isBetween(int analogValue, int limit1, int limit2) {
		if (limit1 >= analogValue && limit2 <= analogValue) {
			return true;
		}
		if (limit2 >= analogValue && limit1 <= analogValue) {
			return true;
		}
		return false;
	}

	/**
	 * checks, if this change can evaluate or not from the blackboard item giving as a parameter.
	 * 
	 * @param item
	 * @return true, if the set item can evaluated
	 */
	protected boolean isEvaluateEnabled(String item) {
		Boolean evaluateEnabled = (Boolean) Main.blackboard.get(item);
		if (evaluateEnabled == null) {
			if (log.isDebugEnabled()) {
				log.debug("evaluate() blackboard item '" + item + "' for evaluation is not yet there"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		} else if (!evaluateEnabled.booleanValue()) {
			if (log.isDebugEnabled()) {
				log.debug("evaluate() evaluation disabled by blackboard item '" + item + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		return true;
	}

	/**
	 * @return whether an evaluateEnabledItem is set
	 */
	protected boolean isEvaluateEnabledConfigured() {
		return evaluateEnabledItem != null;
	}

	/**
	 * check whether now falling, this is only true, if this change saw a new lower value then before.
	 * 
	 * @param newValue
	 *        the actual value
	 * @return whether now falling
	 */
	protected boolean isFalling(int newValue) {
		boolean result = (oldAnalogValue != NOT_INITIALIZED && newValue < oldAnalogValue);

		if (log.isTraceEnabled()) {
			log.trace("isFalling() " + result + " oldValue: " + oldAnalogValue); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * check whether now rising, this is only true, if this change saw a new higher value then before.
	 * 
	 * @param newValue
	 *        the actual value
	 * @return whether now rising
	 */
	protected boolean isRising(int newValue) {
		boolean result = oldAnalogValue != NOT_INITIALIZED && newValue > oldAnalogValue;

		if (log.isTraceEnabled()) {
			log.trace("isRising() " + result + " oldValue: " + oldAnalogValue); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * registeres this observer to the blackboard items.<br>
	 * This method should be called, if any blackboard item change (for example: inside setter methods).
	 */
	protected void registerOnBlackboard() {
		if (analogSignalItem != null) {
			Main.blackboard.addObserver(this, analogSignalItem);
		}
		if (isEvaluateEnabledConfigured()) {
			Main.blackboard.addObserver(this, evaluateEnabledItem);
		}
	}

	/**
	 * Set the blackboard item for enabling the possibility for this change.
	 * 
	 * @param evaluateEnabledItem
	 *        the blackboard item for enabling the possibility for this change
	 */
	protected void setEvaluateEnabledItem(String evaluateEnabledItem) {
		if (log.isTraceEnabled()) {
			log.trace("setEvaluateEnabledItem() " + evaluateEnabledItem);
		}

		deregisterFromBlackboard();
		this.evaluateEnabledItem = evaluateEnabledItem;
		registerOnBlackboard();
	}

	/**
	 * checkes whether the item is configured
	 * 
	 * @param item
	 *        the item to check
	 * @return whether the item is configured
	 */
	private boolean isConfigured(String item) {
		return item != null && !item.equals(""); //$NON-NLS-1$
	}
}
