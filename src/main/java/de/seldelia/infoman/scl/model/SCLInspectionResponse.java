package de.seldelia.infoman.scl.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Model class for SCL-InspectionResponse.
 */
public class SCLInspectionResponse {
	/**	Save SCLConcernResponse belonging to this SCLInspectionResponse. */
	private Collection sclConcernResponses = new ArrayList();
	/**	Id of SCLChecklist. */
	private int sclChecklistId;

	/**
	 * Add SCLConcernResponse.
	 * 
	 * @param sclConcernResponse The SCLConcernResponse.
	 */
	public void addConcernResponse(final SCLConcernResponse sclConcernResponse) {
		sclConcernResponses.add(sclConcernResponse);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SCLInspectionResponse other = (SCLInspectionResponse) obj;
		if (sclChecklistId != other.sclChecklistId) {
			return false;
		}
		if (sclConcernResponses == null) {
			if (other.sclConcernResponses != null) {
				return false;
			}
		} 
		else if (!sclConcernResponses.equals(other.sclConcernResponses)) {
			return false;
		}
		return true;
	}

	/**
	 * Get SCLConcernResponses of this SCLInspectionResponse.
	 * @return sclConcernResponses
	 */
	public Collection getConcernResponses() {
		return sclConcernResponses;
	}

	/**
	 * Get Id of SCLChecklist.
	 * @return sclChecklistid
	 */
	public int getSclChecklistId() {
		return sclChecklistId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + sclChecklistId;
		result = prime * result + ((sclConcernResponses == null) ? 0 : sclConcernResponses.hashCode());
		return result;
	}

	/**
	 * Set Collection of SCLConcernResponses.
	 * 
	 * @param sclConcernResponses The Collection of SCLConcernResponses
	 */
	public void setConcernResponses(final Collection sclConcernResponses) {
		this.sclConcernResponses = sclConcernResponses;
	}

	/**
	 * Set Id of SCLChecklist.
	 * 
	 * @param sclChecklistId The Id of SCLChecklist. 
	 */
	public void setSclChecklistId(final int sclChecklistId) {
		this.sclChecklistId = sclChecklistId;
	}

	@Override
	public String toString(){
		final String TAB = "    ";    
		final StringBuffer retValue = new StringBuffer();    
		retValue.append( "SCLInspectionResponse ( " )
			.append( super.toString() ).append( TAB )
			.append( "sclChecklistId = " ).append( sclChecklistId ).append( TAB )
			.append( "sclConcernResponses = " ).append( sclConcernResponses ).append( TAB )
			.append( " )" );    
		return retValue.toString();
	}
}
