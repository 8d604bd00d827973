/*
 * Builds the state status page, which shows every state model on the shared blackboard with each
 * of its states marked as current or not, plus the latest GPS position records and whether that
 * position is trusted. init loads three XML templates from the classpath: the page template, one
 * per state model and one per state row, and fillMap depends on init having run first. fillMap
 * runs the base fill, then the state models, then the position. Each state row is filled into the
 * row template, the rows are joined into the model template, and the models are joined into the
 * page's "infoman.stateModels" key.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateModel;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Prints a page with the current states of all known State models.
 * 
 */
public class StatesPage extends AbstractStatusPage implements StatusPageFactory {
	/**
	 * The class object is resolved through loadClass only on first use and then kept in
	 * statesPageClass for later lookups.
	 */
	private final static Log log = LogFactory
			.getLog(StatesPage.statesPageClass == null ? (StatesPage.statesPageClass = loadClass("de.seldelia.infoman.impl.status.StatesPage"))
					: StatesPage.statesPageClass);
	
	/**
	 * Filled once per state and joined, in getStateModelData, into the value of
	 * "infoman.stateModel.states".
	 */
	private String stateModelStatesTemplate;
	/**
	 * Filled once per state model, with its name and the already rendered state rows.
	 */
	private String stateModelTemplate;

	/**
	 * Keys in the page replacement map; NOT_AVAILABLE is written under a record key when there is
	 * no position or no record of that type.
	 */
	private static final String CURRENT_POS_RMC_RECORD = "currentPosition.rmcRecord";
	private static final String CURRENT_POS_GGA_RECORD = "currentPosition.ggaRecord";
	private static final String CURRENT_POS_GSA_RECORD = "currentPosition.gsaRecord";
	private static final String CURRENT_POS_TRUSTED = "currentPosition.isTrusted";
	private static final String NOT_AVAILABLE = "[not available]";

	/**
	 * @see de.seldelia.infoman.impl.status.AbstractStatusPage#init(java.util.Properties)
	 */
	public void init(Properties pConfiguration) throws Exception {
		super.init(pConfiguration);

		// The absolute resource paths are resolved from the classpath root via the UnitStatusPage
		// class, which is loaded once and cached in unitStatusPageClass; the page template goes to
		// setTemplate, the other two are kept in fields.
		setTemplate(IOUtils.toString((unitStatusPageClass == null ? (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass)
				.getResourceAsStream("/statusPage/xmlTemplates/state/stateStatusPageTemplate.xml")));
		stateModelTemplate = IOUtils.toString((unitStatusPageClass == null ? (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")): unitStatusPageClass)
				.getResourceAsStream("/statusPage/xmlTemplates/state/stateModelTemplate.xml"));
		stateModelStatesTemplate = IOUtils.toString((unitStatusPageClass == null ? (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass)
				.getResourceAsStream("/statusPage/xmlTemplates/state/stateModelStatesTemplate.xml"));
	}
	
	/**
	 * @see de.seldelia.infoman.impl.status.AbstractStatusPage#fillMap(Properties)
	 */
	protected void fillMap(Properties replacementMap) {

		// An IOException is logged and swallowed, so the page still renders with whatever keys
		// were already set; if the state fill throws, the position keys stay unset.
		try {
			super.fillMap(replacementMap);
			fillStateMap(replacementMap);
			fillCurrentPositionMap(replacementMap);
		}
		catch (IOException ex) {
			log.error("runs into", ex);
		}
	}

	/**
	 * Extracts the templates and calls the fill methods for the state model data
	 * 
	 * @param stateModel
	 *            to handle
	 * @return the result of the filled and replaced template
	 * @throws IOException
	 */
	protected String getStateModelData(StateModel stateModel) throws IOException {
		
		// Sammelt die einzelnen Zeilen
		StringBuffer buffer = new StringBuffer();
		// Properties for this one model only, kept apart from the page replacement map.
		Properties stateModelProperties = new Properties();

		// Setzt Name des StateModel
		stateModelProperties.setProperty("infoman.stateModel.name", stateModel.getName());
		
		// füllt die getunterwerteten Zeilen je State
		SortedSet sortedStates = new TreeSet(stateModel.getStates());
		// The TreeSet sorts states by their natural ordering, so State must be comparable, and it
		// drops states that compare equal to one already added.
		Iterator statesIt = sortedStates.iterator();
		while (statesIt.hasNext()) {
			State state = (State) statesIt.next();
		
			Properties stateProperties = new Properties();
			 // A state with a null name produces no row at all.
			 if (state.getName() != null) {
				 stateProperties.setProperty("infoman.stateModel.state.name", itemToString(state.getName()));
				 // The row value is "1" only for the current state, e.g. states A, B, C with
				 // current B give rows A=0, B=1, C=0.
				 if (stateModel.getCurrentState().equals(state))
				 	stateProperties.setProperty("infoman.stateModel.state.value", "1");
				 else
					stateProperties.setProperty("infoman.stateModel.state.value", "0");
				 String statesLoopTemplatePart = getStatusPageTemplateUtil().fill(stateModelStatesTemplate, stateProperties);
				 buffer.append(statesLoopTemplatePart);
				 buffer.append('\n');
			 }
		}
		
		// setzt die umrande Zeile
		getStatusPageTemplateUtil().addNotEncodedKey("infoman.stateModel.states");
		// The key was registered as not encoded just before, so the rendered row markup is
		// inserted as is instead of being escaped.
		stateModelProperties.setProperty("infoman.stateModel.states", buffer.toString());
		String loopItemTemplatePart = getStatusPageTemplateUtil().fill(stateModelTemplate, stateModelProperties);

		return loopItemTemplatePart;
	}
	
	/**
	 * Fills the current position
	 * 
	 * @param replacementMap
	 *            to use
	 * @throws IOException
	 *             in case of problems
	 */
	private void fillCurrentPositionMap(Properties replacementMap) throws IOException {
		// Without a "currentPosition" entry every record key gets the placeholder and trusted
		// becomes "0".
		Object currentPosition = Main.blackboard.get("currentPosition");
		if (currentPosition != null) {
			CurrentPosition currentPos = (CurrentPosition) currentPosition;
			fillCurrentPositionNMEARecord("RMC", CURRENT_POS_RMC_RECORD, currentPos, replacementMap);
			fillCurrentPositionNMEARecord("GGA", CURRENT_POS_GGA_RECORD, currentPos, replacementMap);
			fillCurrentPositionNMEARecord("GSA", CURRENT_POS_GSA_RECORD, currentPos, replacementMap);
			
			if (currentPos.isTrusted()) 
				replacementMap.setProperty(CURRENT_POS_TRUSTED, "1");
			else
				replacementMap.setProperty(CURRENT_POS_TRUSTED, "0");
		}
		else {
			replacementMap.setProperty(CURRENT_POS_TRUSTED, "0");
			replacementMap.setProperty(CURRENT_POS_RMC_RECORD, NOT_AVAILABLE);
			replacementMap.setProperty(CURRENT_POS_GGA_RECORD, NOT_AVAILABLE);
			replacementMap.setProperty(CURRENT_POS_GSA_RECORD, NOT_AVAILABLE);

		}
	}
	
	/**
	 * Fills the state map
	 * 
	 * @param replacementMap
	 *            to use
	 * @throws IOException
	 *             in case of problems
	 */
	private void fillStateMap(Properties replacementMap) throws IOException {
		// If the blackboard holds no "stateModels" map, "infoman.stateModels" is not set at all.
		Map stateModels = (Map)Main.blackboard.get("stateModels");
		if (stateModels != null) {
			StringBuffer buffer = new StringBuffer();
			
			// Models appear in the map's value iteration order; only the states inside each model
			// are sorted.
			Iterator it = stateModels.values().iterator();
			while (it.hasNext()) {
				StateModel stateModel = (StateModel) it.next();
				buffer.append(getStateModelData(stateModel));
				buffer.append('\n');
			}
			
			
			getStatusPageTemplateUtil().addNotEncodedKey("infoman.stateModels");
			replacementMap.setProperty("infoman.stateModels", buffer.toString());

		}
	}

	/**
	 * Writes the raw record text for the given NMEA type from the position's geo event, or the
	 * placeholder when the event holds no such record.
	 */
	protected void fillCurrentPositionNMEARecord(String recordType, String key, CurrentPosition currentPos, Properties replacementMap) {
		NMEARecord record = currentPos.getGeoEvent().getNMEARecord(recordType);
		if (record != null)
			replacementMap.setProperty(key, record.getRecord());
		else
			replacementMap.setProperty(key, NOT_AVAILABLE);

	}
	static Class statesPageClass;
	static Class unitStatusPageClass;
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so it can be called
	 * from static field initializers.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
