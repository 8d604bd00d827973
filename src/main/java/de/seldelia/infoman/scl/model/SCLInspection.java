package de.seldelia.infoman.scl.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Model class for SCL-Inspections.
 */
public class SCLInspection {
	/** Save SCLConcerns belonging to this SCLInspection. **/
	private final Map sclConcerns = new HashMap();
	/**	Id of SCLInspectionUser. **/
	private String inspectionUserId;
	/** Id of SCLChecklist. **/
	private int sclChecklistId;
	/** Date of creation. **/
	private long createTime;
	/**	Id of Unit. **/
	private long unitId;
	
	/**
	 * Add the given SCLConcern to the list which contains all SCLConcerns of this SCLInspection.
	 *  
	 * @param sclConcern The SCLConcern to add.
	 */
	public void addConcern(final SCLConcern sclConcern){
		// Concerns are keyed by question id, so a second concern for the same question replaces
		// the first.
		sclConcerns.put(new Integer(sclConcern.getSclQuestionId()), sclConcern);
	}

	/**
	 * Equality covers every field, including the mutable concern map, so the hash changes when a
	 * concern or field changes. Instances must not be changed while they sit in hash-based
	 * collections.
	 */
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
		final SCLInspection other = (SCLInspection) obj;
		if (sclConcerns == null) {
			if (other.sclConcerns != null) {
				return false;
			}
		} 
		else if (!sclConcerns.equals(other.sclConcerns)) {
			return false;
		}
		if (createTime != other.createTime) {
			return false;
		}
		if (inspectionUserId == null) {
			if (other.inspectionUserId != null) {
				return false;
			}
		}
		else if (!inspectionUserId.equals(other.inspectionUserId)) {
			return false;
		}
		if (sclChecklistId != other.sclChecklistId) {
			return false;
		}
		if (unitId != other.unitId) {
			return false;
		}
		return true;
	}

	/**
	 * Get SCLConcern from SCLInspection which belongs to given SCLQuestion.
	 * 
	 * @param question The given SCLQuestion.
	 * @return SCLConcern belonging to given SCLQuestion. <code>null</code> if no such concern exists.
	 */
	public SCLConcern getConcern(final SCLQuestion question){
		// The lookup key is question.getId(), while addConcern stores under getSclQuestionId().
		// Both must use the same id numbering.
		return (SCLConcern)sclConcerns.get(new Integer(question.getId()));
	}

	/**
	 * All the SCLConcerns of this SCLInspection.
	 * 
	 * @return all SCLConcerns.
	 */
	public Collection getConcerns(){
		// This is the map's live values view, in no fixed order. Removing through it removes
		// concerns from this inspection.
		return sclConcerns.values();
	}

	/**
	 * Get date of creation of this SCLInspection.
	 * 
	 * @return createTime
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Get id of SCLInspectionUser.
	 * 
	 * @return inspectionUserId
	 */
	public String getInspectionUserId() {
		return inspectionUserId;
	}

	/**
	 * Get id of SCLChecklist.
	 * 
	 * @return sclChecklistId
	 */
	public int getSclChecklistId() {
		return sclChecklistId;
	}

	/**
	 * Get id of Unit.
	 * 
	 * @return unitId
	 */
	public long getUnitId() {
		return unitId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sclConcerns == null) ? 0 : sclConcerns.hashCode());
		// A long is folded by XOR of its high and low halves, e.g. 0x100000002 gives 1 ^ 2 = 3.
		result = prime * result + (int) (createTime ^ (createTime >>> 32));
		result = prime * result + ((inspectionUserId == null) ? 0 : inspectionUserId.hashCode());
		result = prime * result + sclChecklistId;
		result = prime * result + (int) (unitId ^ (unitId >>> 32));
		return result;
	}

	/**
	 * Remove SCLConcern from this SCLInspection.
	 * 
	 * @param sclConcern The SCLConcern which should be removed.
	 * @return <code>true</code> if a concern was removed.
	 */
	public boolean removeConcern(final SCLConcern sclConcern){
		// Removal goes by question id, so it removes whatever concern is stored for that question,
		// even a different instance.
		return (sclConcerns.remove(new Integer(sclConcern.getSclQuestionId())) != null);
	}

	/**
	 * Set date of creation of this SCLInspection.
	 * 
	 * @param createTime The date of creation of this SCLInspection.
	 */
	public void setCreateTime(final long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Set id of SCLInspectionUser.
	 * 
	 * @param inspectionUserId The id of SCLInspectionUser.
	 */
	public void setInspectionUserId(final String inspectionUserId) {
		this.inspectionUserId = inspectionUserId;
	}

	/**
	 * Set id of SCLChecklist.
	 * 
	 * @param sclChecklistId The id of SCLChecklist.
	 */
	public void setSclChecklistId(final int sclChecklistId) {
		this.sclChecklistId = sclChecklistId;
	}

	/**
	 * Set id of Unit.
	 * 
	 * @param unitId The id of Unit.
	 */
	public void setUnitId(final long unitId) {
		this.unitId = unitId;
	}

	@Override
	public String toString(){
		final String TAB = "    ";    
		final StringBuffer retValue = new StringBuffer();    
		// super.toString() adds the class name and identity hash, so equal inspections still print
		// differently.
		retValue.append( "SCLInspection ( " )
			.append( super.toString() ).append( TAB )
			.append( "sclChecklistId = " ).append( sclChecklistId ).append( TAB )
			.append( "createTime = " ).append( createTime ).append( TAB )
			.append( "inspectionUser = " ).append( inspectionUserId ).append( TAB )
			.append( "unitId = " ).append( unitId ).append( TAB )
			.append( "sclConcerns = " ).append( sclConcerns ).append( TAB )
			.append( " )" );    
		return retValue.toString();
	}
}
