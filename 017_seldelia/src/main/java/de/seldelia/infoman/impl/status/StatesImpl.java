/*
 * Renders the state machines and the current position held on the blackboard as an XML status
 * page. getPage calls getStateData, which renders each state model through getStateModelData,
 * renders the RMC and GGA position records and the trust flag, and fills the states template.
 * createPage then wraps that text with unit data and the render time in the page template. All
 * five templates are read once in the constructor, and the page argument array is kept and reused
 * between calls.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.util.state.State;
import de.seldelia.infoman.util.state.StateModel;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the state machine as xml page of the statusServer.
 */
public class StatesImpl extends BaseStatusPageImpl
    implements StatusPageFacotry {

    private static final Log log = LogFactory.getLog(UnitDataImpl.class);

    private Properties properties;

    private String customerUnitName;

    private String pageTemplate;

    private String positionRecordTemplate;

    private String stateModelStatesTemplate;

    private String stateModelTemplate;

    private String stateTemplate;

    private String unitName;

    /**
     * Six page template arguments: 0 local status server setting, 1 customer unit name, 2 unit
     * name, 3 units, 4 render time, 5 page content; slots 4 and 5 start as null and are set by
     * createPage.
     */
    private Object[] pageParams;

    /**
     * Create a new istance of this type and load all necessary templates.
     * @param properties the current configuration.
     * @throws IOException if an I/O error occoures during reading the templates.
     */
    public StatesImpl(Properties properties) throws IOException {
        super(properties);
        this.positionRecordTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/state/positionRecord.xml"));
        this.stateModelTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/state/stateModel.xml"));
        this.stateTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/state/states.xml"));
        this.pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/state/page.xml"));
        this.stateModelStatesTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/state/stateModelStates.xml"));
        this.unitName = this.getPropertyLazy("wwt.unitName");
        this.customerUnitName = this.getPropertyLazy("wwt.customerUnitName");

        this.pageParams = new Object[]{ getPropertyLazy("statusserver.local"),
                this.customerUnitName, this.unitName, getUnits(), null, null };
    }

    /**
     * Returns the status page as XML string.
     * @return the status page as XML string.
     * @throws IOException if an I/O error occoures during reading the blackboard.
     * @see de.seldelia.infoman.impl.status.StatusPageFacotry#getPage()
     */
    public String getPage() throws IOException {
        return createPage(getStateData());
    }

    protected String createPage(String content) throws IOException {
        // With six slots the content goes to index 5, right after the date at index 4; each call
        // overwrites both slots.
        this.pageParams[this.pageParams.length - 1] = content;
        this.pageParams[4] = new Date();

        return TemplateUtil.fillTemplate(this.pageTemplate, this.pageParams);
    }

    protected String getStateData() throws IOException {
        // Slots for the states template: 0 rendered state models, 1 trust flag of the position, 2
        // rendered position records or a placeholder.
        Object[] stateTemplateParams = new Object[3];

        Map stateModels = (Map) Main.blackboard.get("stateModels");
        // Without a stateModels entry the model section becomes an empty string rather than
        // staying null.
        if (stateModels != null) {
            StringBuffer buffer = new StringBuffer();
            Object[] stateModelParams = new Object[2];

            for (Iterator it = stateModels.values().iterator(); it.hasNext(); ) {
                StateModel stateModel = (StateModel) it.next();
                buffer.append(getStateModelData(stateModel));
                buffer.append('\n');
            }

            stateTemplateParams[0] = buffer.toString();
        } else {
            stateTemplateParams[0] = "";
        }

        // When no current position is on the blackboard, slot 1 stays null and slot 2 holds the
        // placeholder text instead of records.
        Object currentPosition = Main.blackboard.get("currentPosition");
        if (currentPosition != null) {
            StringBuffer buffer = new StringBuffer();
            CurrentPosition currentPos = (CurrentPosition) currentPosition;
            Object[] params = new Object[2];
            NMEARecord record;

            // RMC is appended before GGA, and a record the geo event does not hold is skipped, so
            // the record section can be empty even when a position exists.
            record = currentPos.getGeoEvent().getNMEARecord("RMC");
            if (record != null) {
                params[0] = record.getRecordName();
                params[1] = record.getRecord();
                buffer.append(TemplateUtil.fillTemplate(this.positionRecordTemplate, params));
                buffer.append('\n');
            }

            record = currentPos.getGeoEvent().getNMEARecord("GGA");
            if (record != null) {
                params[0] = record.getRecordName();
                params[1] = record.getRecord();
                buffer.append(TemplateUtil.fillTemplate(this.positionRecordTemplate, params));
                buffer.append('\n');
            }

            // The trust flag is passed to the template as the number 1 or 0 rather than as a
            // boolean.
            if (currentPos.isTrusted())
                stateTemplateParams[1] = new Integer(1);
            else
                stateTemplateParams[1] = new Integer(0);

            stateTemplateParams[2] = buffer.toString();

        } else
            stateTemplateParams[2] = "[not available]";

        return TemplateUtil.fillTemplate(this.stateTemplate, stateTemplateParams);
    }

    /**
     * Renders one model: its name goes in slot 0, and slot 1 holds one line per named state, where
     * 1 marks the model's current state and 0 marks every other state.
     */
    protected String getStateModelData(StateModel stateModel) {
        Object[] stateModelParams = new Object[2];
        stateModelParams[0] = stateModel.getName();
        StringBuffer buffer = new StringBuffer();
        Object[] stateParams = new Object[2];

        // The TreeSet orders the states by their natural ordering, so State must be comparable,
        // and states that compare as equal appear only once.
        SortedSet sortedStates = new TreeSet(stateModel.getStates());
        for (Iterator it = sortedStates.iterator(); it.hasNext(); ) {
            State state = (State) it.next();
            stateParams[0] = state.getName();
            // A state without a name produces no line at all, even when it is the current state.
            if (stateParams[0] == null) continue;

            if (stateModel.getCurrentState().equals(state))
                stateParams[1] = new Integer(1);
            else
                stateParams[1] = new Integer(0);

            buffer.append(TemplateUtil.fillTemplate(this.stateModelStatesTemplate, stateParams));
            buffer.append('\n');
        }

        stateModelParams[1] = buffer.toString();
        return TemplateUtil.fillTemplate(this.stateModelTemplate, stateModelParams);
    }
}
