package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.state.impl.DefaultStateModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the state models configured in the Infoman configuration. Each state model keeps the current state of a unit
 * (e.g. a machine: off, idle, running). Its states send a WWT state event (state model id, state id, unit id) each time
 * they are entered; its state changes are driven by blackboard rules or by an analog value on the blackboard.
 * <p>
 * The built models are put on the blackboard as map <code>stateModels</code> (name to model). Blackboard rules can use
 * the argument <code>statemodels.&lt;model&gt;.&lt;state&gt;</code>, which is true while the model is in that state.
 * </p>
 * <p><b>Configuration</b></p>
 * 
 * <pre>
 * # names of the state models, separated by blanks or commas
 * statemodels = machine
 * 
 * # WWT id of the state model, sent with each state event (required)
 * statemodel.machine.stateModelId = 3
 * # the unit the state events are sent for: the key of its unit id, e.g. wwt.unitId.main
 * # (optional, default: the first unit of wwt.unitIds)
 * statemodel.machine.unitId = wwt.unitId.main
 * 
 * # the states, numbered from 0 on: name, WWT state id, options (key=value, all optional, default false)
 * statemodel.machine.state.0 = off 1
 * statemodel.machine.state.1 = idle 2 addPositionEnabled=true
 * statemodel.machine.state.2 = running 3 addPositionEnabled=true addCurrentUser=true
 * 
 * # the state changes, numbered from 0 on: from state, to state, blackboard rule
 * statemodel.machine.change.0 = off idle io.power
 * statemodel.machine.change.1 = idle running io.power and io.motor
 * statemodel.machine.change.2 = running idle !io.motor
 * statemodel.machine.change.3 = idle off !io.power
 * statemodel.machine.change.4 = running off !io.power
 * 
 * # the state the model starts in (its state event is sent at start)
 * statemodel.machine.defaultState = off
 * </pre>
 * 
 * <b>States</b> (<code>statemodel.&lt;model&gt;.state.&lt;n&gt; = &lt;name&gt; &lt;stateId&gt; [options]</code>). The name
 * is used in the changes, in rules (<code>statemodels.machine.running</code>) and on the status page. Options:
 * <ul>
 * <li><code>addPositionEnabled=true</code>: the event carries the current GPS position.</li>
 * <li><code>addCurrentUser=true</code>: the event carries the id of the current user, read from the blackboard item
 * given by <code>currentUser=&lt;item&gt;</code> (default: the item of <code>auth.out.currentUser</code>); without a
 * user the not authenticated user is sent.</li>
 * <li><code>onlyUserNotification=true</code>: the state is reported to the user only, not to the collecting units.</li>
 * <li><code>noEvents=true</code>: the state sends no event at all.</li>
 * </ul>
 * <b>Rule changes</b> (<code>statemodel.&lt;model&gt;.change.&lt;n&gt; = &lt;from&gt; &lt;to&gt; &lt;rule&gt;</code>): the
 * model goes from the from state to the to state when the rule becomes true while the model is in the from state. At
 * start the model leaves its start state by the first of its changes whose rule is true. The rule is written as in the
 * other blackboard settings: one item (<code>io.power</code>), a negated item (<code>!io.power</code>) or items joined
 * all by <code>and</code> or all by <code>or</code>; an item is true when its blackboard value is
 * <code>Boolean.TRUE</code>.
 * <p>
 * <b>Analog changes</b> (<code>statemodel.&lt;model&gt;.analog.&lt;n&gt; = &lt;to&gt; &lt;limit&gt; &lt;limit&gt; &lt;item&gt;
 * [options]</code>): the model goes from any state to the to state when the Integer value of the blackboard item
 * changes to a value between the two limits (both inclusive). Options:
 * </p>
 * <ul>
 * <li><code>evaluateEnabledItem=&lt;item&gt;</code>: the change only works while this Boolean item is true.</li>
 * <li><code>evaluateEnabledUpItem=&lt;item&gt;</code>: a rising value only changes the state while this Boolean item is
 * true.</li>
 * <li><code>evaluateEnabledDownItem=&lt;item&gt;</code>: a falling value only changes the state while this Boolean item
 * is true.</li>
 * <li><code>remarkEnabled=true</code>: the state event carries the analog value as remark.</li>
 * </ul>
 * Example (fill level):
 * 
 * <pre>
 * statemodel.tank.analog.0 = empty 0 10 plc.level
 * statemodel.tank.analog.1 = filled 11 100 plc.level remarkEnabled=true
 * </pre>
 * 
 * <b>Start state</b> (all optional):
 * <ul>
 * <li><code>statemodel.&lt;model&gt;.defaultState = &lt;state&gt;</code>: the model starts in this configured state
 * and sends its event at start.</li>
 * <li><code>statemodel.&lt;model&gt;.initState = &lt;name&gt;</code>: the model gets an extra state of this name that
 * sends no event and starts in it (unless a defaultState is set); changes lead out of it by naming it as from
 * state.</li>
 * <li>without both the model finds its first state itself: it enters <code>statemodel.&lt;model&gt;.unknownState =
 * &lt;state&gt;</code> if set, else the first change whose condition holds (meant for analog changes).</li>
 * </ul>
 * <b>Persistence</b> (optional): <code>statemodel.&lt;model&gt;.persistenceFile = &lt;file&gt;</code> saves each new
 * state to this file (key: stateModelId, value: stateId) and restores the saved state at start; use it together with
 * an initState and one file per model.
 */
public class StateModelBuilder {
	/** Logger */
	private static final Log log = LogFactory.getLog(StateModelBuilder.class);

	/** the configuration holding the state model settings */
	private Properties config;

	/**
	 * Set the configuration to read the state models from.
	 * 
	 * @param config
	 *            the Infoman configuration
	 */
	public void setConfig(final Properties config) {
		this.config = config;
	}

	/**
	 * Build all state models named in <code>statemodels</code>, with their states and changes wired to the
	 * blackboard. A misconfigured model is reported and left out.
	 * 
	 * @return the built state models (StateModel), their names set
	 */
	public Collection buildStateModels() {
		final Collection stateModels = new ArrayList();
		final Collection names = new ArrayList();
		final String[] configured = StringUtils.split(StringUtils.trimToEmpty(config.getProperty("statemodels")), " ,\t");
		for (int i = 0; i < configured.length; i++) {
			if (names.contains(configured[i])) {
				continue;
			}
			names.add(configured[i]);
			try {
				final StateModel stateModel = buildStateModel(configured[i]);
				if (stateModel != null) {
					stateModels.add(stateModel);
				}
			} catch (final Exception ex) {
				InfomanMain.reportError("configError:statemodel." + configured[i], ex);
			}
		}
		return stateModels;
	}

	/**
	 * Build one state model from the keys <code>statemodel.&lt;name&gt;.*</code>.
	 * 
	 * @param name
	 *            name of the state model
	 * @return the state model or null if it has no states
	 */
	private StateModel buildStateModel(final String name) {
		final String prefix = "statemodel." + name + ".";
		if (config.getProperty(prefix + "state.0") == null) {
			log.error("buildStateModel() no states configured for state model '" + name + "'");
			return null;
		}
		final long stateModelId = ConfigParserUtil.parseLong(config.getProperty(prefix + "stateModelId"));
		final long unitId = ConfigParserUtil.getUnitId(config, StringUtils.trimToNull(config.getProperty(prefix + "unitId")));
		final String initStateName = StringUtils.trimToNull(config.getProperty(prefix + "initState"));
		final String defaultStateName = StringUtils.trimToNull(config.getProperty(prefix + "defaultState"));
		final String persistenceFile = StringUtils.trimToNull(config.getProperty(prefix + "persistenceFile"));

		// without a start state the model seeks its state itself
		final DefaultStateModel model;
		if (initStateName == null && defaultStateName == null) {
			model = new AnalogStateModel();
		} else {
			model = new DefaultStateModel();
		}
		model.setName(name);
		StateModel stateModel = model;
		if (persistenceFile != null) {
			final PersistentStateModelDecorator decorator = new PersistentStateModelDecorator(model);
			decorator.setFilename(persistenceFile);
			stateModel = decorator;
		}

		// states
		final Map states = new HashMap();
		State initState = null;
		if (initStateName != null) {
			initState = new InitState();
			initState.setName(initStateName);
			states.put(initStateName, initState);
			stateModel.addState(initState);
		}
		for (int i = 0; config.getProperty(prefix + "state." + i) != null; i++) {
			final String[] tokens = StringUtils.split(config.getProperty(prefix + "state." + i));
			final Properties options = ConfigParserUtil.parseConfig(StringUtils.join(tokens, ' ', 2, tokens.length));
			final WwtState state = new WwtState(unitId, stateModelId, ConfigParserUtil.parseLong(tokens[1]));
			state.setName(tokens[0]);
			state.setGeoTrustedItem(config.getProperty("infoman.geo.trustedItem"));
			state.setAddPositionEnabled(ConfigParserUtil.parseBoolean(options.getProperty("addPositionEnabled")));
			state.setAddCurrentUser(ConfigParserUtil.parseBoolean(options.getProperty("addCurrentUser")));
			state.setCurrentUser(options.getProperty("currentUser", config.getProperty("auth.out.currentUser")));
			state.setOnlyUserNotification(ConfigParserUtil.parseBoolean(options.getProperty("onlyUserNotification")));
			state.setNoEvents(ConfigParserUtil.parseBoolean(options.getProperty("noEvents")));
			states.put(tokens[0], state);
			stateModel.addState(state);
		}

		// changes driven by blackboard rules
		for (int i = 0; config.getProperty(prefix + "change." + i) != null; i++) {
			final String[] tokens = StringUtils.split(config.getProperty(prefix + "change." + i));
			stateModel.addStateChange(new SimpleBlackboardRuleStateChange(getState(states, name, tokens[0]),
					getState(states, name, tokens[1]), StringUtils.join(tokens, ' ', 2, tokens.length)));
		}

		// changes driven by analog values
		for (int i = 0; config.getProperty(prefix + "analog." + i) != null; i++) {
			final String[] tokens = StringUtils.split(config.getProperty(prefix + "analog." + i));
			final Properties options = ConfigParserUtil.parseConfig(StringUtils.join(tokens, ' ', 4, tokens.length));
			final AnalogBlackboardStateChange change = new AnalogBlackboardStateChange(getState(states, name, tokens[0]),
					ConfigParserUtil.parseInteger(tokens[1]), ConfigParserUtil.parseInteger(tokens[2]), tokens[3],
					options.getProperty("evaluateEnabledItem"));
			change.setEvaluateEnabledUpItem(options.getProperty("evaluateEnabledUpItem"));
			change.setEvaluateEnabledDownItem(options.getProperty("evaluateEnabledDownItem"));
			change.setRemarkEnabled(ConfigParserUtil.parseBoolean(options.getProperty("remarkEnabled")));
			stateModel.addStateChange(change);
		}

		// start state
		if (defaultStateName != null) {
			stateModel.setDefaultState(getState(states, name, defaultStateName));
		} else if (initState != null) {
			stateModel.setDefaultState(initState);
		}
		final String unknownStateName = StringUtils.trimToNull(config.getProperty(prefix + "unknownState"));
		if (unknownStateName != null) {
			if (model instanceof AnalogStateModel) {
				((AnalogStateModel) model).setUnkownState(getState(states, name, unknownStateName));
			} else {
				log.warn("buildStateModel() unknownState ignored, state model '" + name + "' has a start state");
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("buildStateModel() built " + stateModel);
		}
		return stateModel;
	}

	/**
	 * Look up a configured state by its name.
	 * 
	 * @param states
	 *            the states of the model by name
	 * @param model
	 *            name of the state model (for the message)
	 * @param stateName
	 *            name of the state
	 * @return the state
	 * @throws IllegalArgumentException
	 *             if the model has no such state
	 */
	private static State getState(final Map states, final String model, final String stateName) {
		final State state = (State) states.get(stateName);
		if (state == null) {
			throw new IllegalArgumentException("unknown state '" + stateName + "' in state model '" + model + "'");
		}
		return state;
	}
}
