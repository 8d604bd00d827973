/*
 * Builds a status page showing each state model on the blackboard with its states. It also shows
 * the current position's RMC and GGA NMEA records and whether that position is trusted. The
 * constructor loads five templates and fills a shared six-slot page parameter array. getPage
 * renders the state data into a string, then createPage stores it and the current time in that
 * array and fills the page template. getStateData assembles three parameters for the states
 * template, calling getStateModelData once per model.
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

import org.apache.commons.lang.StringEscapeUtils;

public class StatesImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private String customerUnitName;
	private String pageTemplate;
	private String positionRecordTemplate;
	private String stateModelStatesTemplate;
	private String stateModelTemplate;
	private String stateTemplate;

	private Object[] pageParams;
	private String unitName;

	public StatesImpl(Properties props) throws IOException {
		super(props);
		
		this.stateTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/state/states.xml")
			);
			
		this.positionRecordTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/state/positionRecord.xml")
			);
			
		this.stateModelTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/state/stateModel.xml")
			);
			
		this.pageTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/state/page.xml")
			);
			
		this.stateModelStatesTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/state/stateModelStates.xml")
			);
			
		this.unitName = getPropertyLazy("wwt.unitName");
		this.customerUnitName = getPropertyLazy("wwt.customerUnitName");
		// Slot 4 (render time) and slot 5 (content) start null and are written by createPage on
		// each render.
		this.pageParams = new Object[] {
			getPropertyLazy("statusserver.local"),
			this.customerUnitName,
			this.unitName,
			getUnits(),
			null,
			null
		};
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.impl.status.StatusPageFactory#getPage()
	 */
	public String getPage() throws IOException {
		
		return createPage(getStateData());
	}

	protected String createPage(String content) throws IOException {

		// With six slots the last index is 5, so the content and the date at index 4 occupy
		// separate slots.
		this.pageParams[this.pageParams.length - 1] = content;
		this.pageParams[4] = new Date();

		return TemplateUtil.fillTemplate(this.pageTemplate, this.pageParams);
	}

	protected String getStateData() throws IOException {
		
		final Object[] stateTemplateParams = new Object[3];
		final Map stateModels = 
			(Map) Main.blackboard.get("stateModels");
		
		// Without a "stateModels" entry, the model section is an empty string rather than null.
		if ( stateModels != null ) {
			
			final StringBuffer sb = new StringBuffer();
			
			for (Iterator statesIt = stateModels.values().iterator(); statesIt.hasNext(); ) {
				
				final StateModel stateModel = (StateModel) statesIt.next();
				sb.append(getStateModelData(stateModel));
				sb.append('\n');
			}			
		
			stateTemplateParams[0] = sb.toString();
			
		} else {
			
			stateTemplateParams[0] = "";
		}

		// Slot 1, the trusted flag, is set only inside this branch. When no position exists it
		// stays null, while slot 2 gets placeholder text.
		final Object currentPosition = Main.blackboard.get("currentPosition");
		
		if ( currentPosition != null ) {
			
			final StringBuffer sb = new StringBuffer();
			final CurrentPosition currentPos = (CurrentPosition) currentPosition;
			// Reused for both records, since each fill consumes the values written just before it.
			final Object[] params = new Object[2];
			
			// A missing record is skipped, so the list holds zero, one or two entries, with RMC
			// always before GGA.
			NMEARecord record = currentPos.getGeoEvent().getNMEARecord("RMC"); 
			
			if ( record != null ) {
				
				params[0] = StringEscapeUtils.escapeXml(record.getRecordName());
				params[1] = StringEscapeUtils.escapeXml(record.getRecord());
				
				sb.append(
						TemplateUtil.fillTemplate(this.positionRecordTemplate, params)
				);
				sb.append('\n');
			}
			
			record = currentPos.getGeoEvent().getNMEARecord("GGA"); 
			
			if ( record != null ) {
				
				params[0] = StringEscapeUtils.escapeXml(record.getRecordName());
				params[1] = StringEscapeUtils.escapeXml(record.getRecord());
				
				sb.append(
						TemplateUtil.fillTemplate(this.positionRecordTemplate, params)
				);
				sb.append('\n');
			}

			// The template receives 1 for trusted and 0 otherwise, rather than a boolean.
			if ( currentPos.isTrusted() ) {
				stateTemplateParams[1] = new Integer(1);
			} else {
				stateTemplateParams[1] = new Integer(0);				
			}
			
			stateTemplateParams[2] = sb.toString();

		} else {
			
			stateTemplateParams[2] = "[not available]";
		}

		return TemplateUtil.fillTemplate(this.stateTemplate, stateTemplateParams);
	}
	
	protected String getStateModelData(StateModel stateModel) {
		
		final Object[] stateModelParams = new Object[2];
		
		stateModelParams[0] = StringEscapeUtils.escapeXml(stateModel.getName());
		
		final StringBuffer sb = new StringBuffer();
		final Object[] stateParams = new Object[2];
		// The TreeSet orders states by their natural ordering and drops any that compare equal to
		// one already added.
		final SortedSet sortedStates = new TreeSet(stateModel.getStates());
		
		for (Iterator stateIt = sortedStates.iterator(); stateIt.hasNext(); ) {
			
			final State state = (State) stateIt.next();
			
			stateParams[0] = StringEscapeUtils.escapeXml(state.getName());
			// escapeXml returns null for a null name, so unnamed states are left out of the
			// listing.
			if ( stateParams[0] != null ) {
				
				// equals is called on the model's current state, so that state must not be null.
				// Exactly the matching state is marked with 1.
				if ( stateModel.getCurrentState().equals(state) ) {
					stateParams[1] = new Integer(1);
				} else {
					stateParams[1] = new Integer(0);
				}
				
				sb.append(
						TemplateUtil.fillTemplate(this.stateModelStatesTemplate, stateParams)
				);
				sb.append('\n');
			}
		}
		
		stateModelParams[1] = sb.toString();
		
		return TemplateUtil.fillTemplate(this.stateModelTemplate, stateModelParams);
	}
}
