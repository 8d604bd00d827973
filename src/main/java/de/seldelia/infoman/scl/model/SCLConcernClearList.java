/*
 * Gathers the concerns cleared in one inspection, together with the inspecting user, the unit id
 * and a creation time, as a plain holder with no checks.
 */
package de.seldelia.infoman.scl.model;

import java.util.ArrayList;
import java.util.Collection;

public class SCLConcernClearList
{
	/**
	 * Starts as an empty ArrayList. setClearedConcerns stores the caller's collection itself, and
	 * getClearedConcerns returns the live collection, so edits on either side are shared.
	 */
	private Collection clearedConcerns = new ArrayList();
	private String inspectionUser;
	private long createTime;
	private long unitId;


	public void addClearedConcern(SCLConcern clearedConcern)
	{
		clearedConcerns.add(clearedConcern);
	}


	/**
	 * @return the cleared concerns.
	 */
	public Collection getClearedConcerns()
	{
		return clearedConcerns;
	}


	public long getCreateTime()
	{
		return createTime;
	}


	public String getInspectionUser()
	{
		return inspectionUser;
	}


	public long getUnitId()
	{
		return unitId;
	}


	public void setClearedConcerns(Collection clearedConcerns)
	{
		this.clearedConcerns = clearedConcerns;
	}


	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}


	public void setInspectionUser(String inspectionUser)
	{
		this.inspectionUser = inspectionUser;
	}


	public void setUnitId(long unitId)
	{
		this.unitId = unitId;
	}
}
