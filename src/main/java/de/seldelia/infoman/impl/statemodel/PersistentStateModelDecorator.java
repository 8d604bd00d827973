package de.seldelia.infoman.impl.statemodel;

import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateChange;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.util.state.impl.AbstractStateModelDecorator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This extends the AbstractStateModelDecorator and works only on States that are WwtStates.
 * The current state of each state model is saved to a properties file and restored from it.
 *
 */
public class PersistentStateModelDecorator extends AbstractStateModelDecorator {

	/** the log for this class */
	private static final Log log = LogFactory.getLog(PersistentStateModelDecorator.class);
	
	/**
	 * Map key for state changes that have no fromState. Entry and exit do nothing.
	 */
	public static final State anyState = new State() {

		public void onStateEntry(StateChange firedChange, Map metainfo) {
			// nothing to do
		}

		public void onStateExit(StateChange firedChange, Map metainfo) {
			// nothing to do
		}

		public String getName() {
			return "any state";
		}

		public void setName(String name) {
			// nothing to do
		}
		
	};
	
	private String filename;

	/**
	 * Ctor for a StateModel.
	 * 
	 * @param stateModel
	 *        This stateModel is used to initialize.
	 */
	@SuppressWarnings("unchecked")
	public PersistentStateModelDecorator(StateModel stateModel) {
		super(stateModel);
	}

	/**
	 * Add a new state change to this state model.
	 * 
	 * @param stateChange
	 *        the state change to be added
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void addStateChange(StateChange stateChange) {
		if (!getStates().contains(stateChange.getToState())) {
			throw new IllegalArgumentException("unkown toState"); //$NON-NLS-1$
		}
		if (stateChange.getFromState() != null && !getStates().contains(stateChange.getFromState())) {
			throw new IllegalArgumentException("unkown fromState"); //$NON-NLS-1$
		}

		Set changes;
		// A null fromState is stored under anyState, so such changes share one bucket.
		if (stateChange.getFromState() == null) {
			changes = (Set) getStateChanges().get(anyState);
		} else {
			changes = (Set) getStateChanges().get(stateChange.getFromState());
		}
		if (changes == null) {
			// The predicated set rejects any element that is not a StateChange.
			changes = SetUtils.predicatedSet(new HashSet(), PredicateUtils.instanceofPredicate(StateChange.class));
			if (stateChange.getFromState() == null) {
				getStateChanges().put(anyState, changes);
			} else {
				getStateChanges().put(stateChange.getFromState(), changes);
			}
		}
		// Duplicates are ignored, and setStateModel is called only on the first add.
		if (!changes.contains(stateChange)) {
			changes.add(stateChange);
			stateChange.setStateModel(this);
		}
	}

	/**
	 * Restores the state saved in the persistent state file by firing a change from the init state into it.
	 * If no persistent state is available, behave like the parent implementation.
	 */
	@SuppressWarnings("unchecked")
	public void evaluateDefaultState() {
		
		// The file maps a state model id to a state id. A missing file gives an empty result and a
		// read error gives null; both fall back to the parent behaviour.
		Properties property = loadPersistentStateFile();
		if (property != null && !property.isEmpty()) {
			
			// getDefaultstate
			Iterator ir = getStates().iterator();

			if (ir.hasNext()) {
				WwtState state = null;
				State initState = null;
				while (ir.hasNext()) {
					Object obj = ir.next();
					if (obj instanceof WwtState) {
						state = (WwtState) obj;
					}
					// Only a state whose class is exactly InitState counts as the init state;
					// subclasses do not. The model id is taken from the last WwtState seen.
					if (obj.getClass().equals(InitState.class)) {
						initState = (State) obj;
					}
				}
			
				if (property.containsKey(Long.toString(state.getStateModelId()))) {
					long persistentStateId = Long.parseLong(property.getProperty(Long.toString(state.getStateModelId())));
					// search new state
					ir = getStates().iterator();
					while (ir.hasNext()) {
						Object obj = ir.next();
						if (obj instanceof WwtState) {
							state = (WwtState) obj;
							if (state.getStateId() == persistentStateId) {
								// The restore is fired from the init state to every WwtState whose
								// id matches the stored one.
								fireChange(new PersistentStateChange(initState, state));
							}
						}
					}
					
				} else {
					log.error("Now StatemodelID found");
					super.evaluateDefaultState();
				}
			}
			
		} else {
			log.trace("No persistent statemodel found");
			super.evaluateDefaultState();
		}
	}
		
	

	public void fireChange(StateChange stateChange) {
		try{
		
			log.trace("fireChange save statemodel to file");
			
			long stateModelId = (((WwtState)stateChange.getToState())).getStateModelId();
			long stateId = (((WwtState)stateChange.getToState())).getStateId();
			
			// Same monitor as loadPersistentStateFile, so load-modify-save does not interleave
			// with another fireChange.
			synchronized (this) {
				Properties property  = loadPersistentStateFile();
				if (property != null) {
					property.setProperty(Long.toString(stateModelId), Long.toString(stateId));
					savePersistentStateFile(property);
				}
			}
			
			
			

			// The state is persisted before the wrapped model handles the change. Any exception is
			// logged and swallowed, and the change is then not forwarded.
			super.fireChange(stateChange);

		}
		catch (Exception ex) {
			log.error("fireChange runs into", ex);
		}
	}
	
	// <editor-fold defaultstate="collapsed" desc="getter/setter Methods">
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private methods">

	private synchronized Properties loadPersistentStateFile() {
		try {
			Properties property = new Properties();
			File file = new File(this.filename);
			if (file.exists()) {

				log.trace("Persistent Statemodel found try to load");
				FileInputStream stream = new FileInputStream(file);
				property.load(stream);
				stream.close();								
			}
			return property;
		}
		catch (Exception ex) {
			log.error("loadPersistentStateFile runs into", ex);
			return null;
		}
	}
	
	private void savePersistentStateFile(Properties property) {
		try {
			File file = new File(this.filename);
			FileOutputStream outStream = new FileOutputStream(file);
			// Rewrites the whole file each time. Write errors are only logged.
			property.store(outStream, "");
			outStream.close();
		}
		catch(Exception ex) {
			log.error("savePersistentStateFile runs into", ex);
		}
	}
	
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private classes">
	private class PersistentStateChange implements StateChange {

		private State fromState;
		private State toState;

		public PersistentStateChange(State fromState, State toState) {
			this.toState = toState;
			this.fromState = fromState;
		}
		
		public boolean evaluate() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public State getFromState() {
			return fromState;
		}

		public State getToState() {
			return toState;
		}

		public void setStateModel(StateModel stateModel) {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}
	
	// </editor-fold>

}
