/*
 * Renders a page of state models and the current position taken from the global blackboard. init
 * loads three templates: the page, one block per state model, and one block per state. fillMap
 * fills the state template for each state, joins those blocks into the model template, and joins
 * all models into the value infoman.stateModels. Rendered blocks are registered as unencoded keys
 * so their markup is inserted as is. Position keys are set on every call, falling back to "[not
 * available]" and "0".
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

public class StatesPage extends AbstractStatusPage implements StatusPageFactory {
    
    /**
     * Logging
     */
    private static final Log log = LogFactory.getLog(StatesPage.statesPageClass == null ?
                                                     (StatesPage.statesPageClass = loadClass("de.seldelia.infoman.impl.status.StatesPage")):StatesPage.statesPageClass);
    
    // State Models Template
    private String stateModelStatesTemplate;
    /**
     * Template for one state model; its infoman.stateModel.states key receives the joined state
     * blocks.
     */
    private String stateModelTemplate;
    
    public void init(Properties configuration) throws Exception {
        
        super.init(configuration);
        
        // StateStatusPageTemplate
        this.setTemplate(IOUtils.toString((unitStatusPageClass == null ?
                                           (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass).getResourceAsStream("/statusPage/xmlTemplates/state/stateStatusPageTemplate.xml")));
        
        // StateModelTemplate
        this.stateModelTemplate = IOUtils.toString((unitStatusPageClass == null ?
                                                    (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass).getResourceAsStream("/statusPage/xmlTemplates/state/stateModelTemplate.xml"));
        
        // StateModelStateTemplate
        this.stateModelStatesTemplate = IOUtils.toString((unitStatusPageClass == null ?
                                                          (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass).getResourceAsStream("/statusPage/xmlTemplates/state/stateModelStatesTemplate.xml"));
    }
    
    
    /**
     * State models are filled before the position. An IOException in either step is logged, and
     * the steps after it are skipped.
     */
    protected void fillMap(Properties replacementMap) {
        try {
            super.fillMap(replacementMap);
            this.fillStateMap(replacementMap);
            this.fillCurrentPositionMap(replacementMap);
        } catch (IOException ex) {
            log.error("runs into", ex);
        }
    }
    
    /**
     * Renders one model: its states are sorted, each named state is filled into the state
     * template, and the joined result goes into the model template under
     * infoman.stateModel.states.
     */
    protected String getStateModelData(StateModel stateModel) throws IOException {
        
        StringBuffer buffer = new StringBuffer();
        
        Properties stateModelProperties = new Properties();
        
        stateModelProperties.setProperty("infoman.stateModel.name", stateModel.getName());
        
        // TreeSet sorts the states by their natural order, so states must be Comparable; states
        // that compare as equal collapse into one entry.
        SortedSet sortedStates = new TreeSet(stateModel.getStates());
        
        for (Iterator statesIt = sortedStates.iterator(); statesIt.hasNext();) {
            State state = (State)statesIt.next();
            
            Properties stateProperties = new Properties();
            
            // States without a name are skipped entirely and produce no block.
            if (state.getName() != null) {
                stateProperties.setProperty("infoman.stateModel.state.name", itemToString(state.getName()));
                // Marks only the current state with "1". For a model with states A and B whose
                // current state is B, A gets "0" and B gets "1".
                if (((Object) stateModel.getCurrentState()).equals(state)) {
                    stateProperties.setProperty("infoman.stateModel.state.value", "1");
                } else {
                    stateProperties.setProperty("infoman.stateModel.state.value", "0");
                }
                
                String statesLoopTemplatePart = this.getStatusPageTemplateUtil().fill(this.stateModelStatesTemplate, stateProperties);
                
                buffer.append(statesLoopTemplatePart);
                buffer.append('\n');
            }
        }
        
        // The joined state blocks are already markup, so this key is excluded from encoding before
        // the model template is filled.
        this.getStatusPageTemplateUtil().addNotEncodedKey("infoman.stateModel.states");
        
        stateModelProperties.setProperty("infoman.stateModel.states", buffer.toString());
        
        String loopItemTemplatePart = this.getStatusPageTemplateUtil().fill(this.stateModelTemplate, stateModelProperties);
        
        return loopItemTemplatePart;
    }
    
    /**
     * Sets all three position keys on every call. Each missing NMEA record, or a missing position,
     * is shown as "[not available]", and trust is rendered as "1" or "0".
     */
    private void fillCurrentPositionMap(Properties replacementMap) throws IOException {
        
        Object currentPosition = Main.blackboard.get("currentPosition");
        
        
        if (currentPosition != null) {
            // The blackboard value is cast directly, so anything other than a CurrentPosition
            // under this key throws a ClassCastException.
            CurrentPosition currentPos = (CurrentPosition)currentPosition;
            
            
            NMEARecord record = currentPos.getGeoEvent().getNMEARecord("RMC");
            
            
            if (record != null) {
                replacementMap.setProperty("currentPosition.rmcRecord", record.getRecord());
            } else {
                replacementMap.setProperty("currentPosition.rmcRecord", "[not available]");
            }
            
            record = currentPos.getGeoEvent().getNMEARecord("GGA");
            if (record != null) {
                replacementMap.setProperty("currentPosition.ggaRecord", record.getRecord());
            } else {
                replacementMap.setProperty("currentPosition.ggaRecord", "[not available]");
            }
            
            // Signal
            if (currentPos.isTrusted()) {
                replacementMap.setProperty("currentPosition.isTrusted", "1");
            } else {
                replacementMap.setProperty("currentPosition.isTrusted", "0");
            }
        } else {
            replacementMap.setProperty("currentPosition.isTrusted", "0");
            replacementMap.setProperty("currentPosition.ggaRecord", "[not available]");
            replacementMap.setProperty("currentPosition.rmcRecord", "[not available]");
        }
    }
    
    /**
     * When the blackboard holds no "stateModels" map, infoman.stateModels is not set. Models are
     * listed in the map's own iteration order, unlike the states inside each model, which are
     * sorted.
     */
    private void fillStateMap(Properties replacementMap) throws IOException {
        
        Map stateModels = (Map)Main.blackboard.get("stateModels");
        
        if (stateModels != null) {
            
            StringBuffer buffer = new StringBuffer();
            
            for (Iterator it = stateModels.values().iterator(); it.hasNext();) {
                StateModel stateModel = (StateModel)it.next();
                
                buffer.append(this.getStateModelData(stateModel));
                buffer.append('\n');
            }
            
            this.getStatusPageTemplateUtil().addNotEncodedKey("infoman.stateModels");
            
            replacementMap.setProperty("infoman.stateModels", buffer.toString());
        }
    }



    static Class statesPageClass;
    static Class unitStatusPageClass;

    /**
     * Loads a class by name for the cached Class fields; a missing class is rethrown as a
     * NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
