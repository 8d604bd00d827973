/*
 * Links a question id and a response id to the id assigned to the matching concern.
 * SCLConcernStorage.update(SCLInspectionResponse) uses it to copy that id onto the stored concern
 * for the same question. Equality and hash code use all three ids.
 */
package de.seldelia.infoman.scl.model;

public class SCLConcernResponse
{
	private int sclQuestionId;
	private int sclResponseId;
	/**
	 * Copied onto the stored concern whose question id matches.
	 */
	private long id;


	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so subclass instances never compare equal.
		if (getClass() != obj.getClass())
			return false;
		final SCLConcernResponse other = (SCLConcernResponse) obj;
		// All three ids must match; two responses for the same question and response but with
		// different ids are unequal.
		if (this.id != other.id)
			return false;
		if (this.sclQuestionId != other.sclQuestionId)
			return false;
		if (this.sclResponseId != other.sclResponseId)
			return false;
		return true;
	}


	public long getId()
	{
		return id;
	}


	/**
	 * @return the id of the SCLQuestion this concern is related to.
	 */
	public int getSclQuestionId()
	{
		return sclQuestionId;
	}


	/**
	 * @return the id of the SCLResponse this concern is related to.
	 */
	public int getSclResponseId()
	{
		return sclResponseId;
	}


	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The long id is folded to an int by XOR of its halves before being combined with the two
		// int ids.
		result = prime * result + (int) (this.id ^ (this.id >>> 32));
		result = prime * result + this.sclQuestionId;
		result = prime * result + this.sclResponseId;
		return result;
	}


	public void setId(long id)
	{
		this.id = id;
	}


	public void setSclQuestionId(int sclQuestionId)
	{
		this.sclQuestionId = sclQuestionId;
	}


	public void setSclResponseId(int sclResponseId)
	{
		this.sclResponseId = sclResponseId;
	}


	public String toString()
	{
		final String TAB = "    ";

		StringBuffer retValue = new StringBuffer();

		retValue.append("SCLConcern ( ").append(super.toString()).append(TAB).append("id = ").append(this.id).append(TAB).append("sclQuestionId = ")
				.append(this.sclQuestionId).append(TAB).append("sclResponseId = ").append(this.sclResponseId).append(TAB).append(" )");

		return retValue.toString();
	}
}
