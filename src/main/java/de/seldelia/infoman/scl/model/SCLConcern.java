/*
 * Records one concern from a checklist answer: its question and response ids, its own id, a
 * remark, whether it is cleared, whether the unit stays usable, and a concern level. Equality and
 * hash code use every field except concernLevel.
 */
package de.seldelia.infoman.scl.model;

public class SCLConcern
{
	private boolean cleared;
	/**
	 * A new concern counts as usable until set otherwise.
	 */
	private boolean usable = true;
	private int sclQuestionId;
	private int sclResponseId;
	/**
	 * Starts at 0; SCLConcernStorage fills it from a stored concern or from an SCLConcernResponse.
	 */
	private long id;
	private String remark;

	/**
	 * Protected so SCLConcernUtil, in the same package, can set it directly; equals and hashCode
	 * ignore it.
	 */
	protected int concernLevel;


	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals an SCLConcern even
		// with identical fields.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final SCLConcern other = (SCLConcern) obj;
		if (this.cleared != other.cleared)
		{
			return false;
		}
		if (this.id != other.id)
		{
			return false;
		}
		if (this.remark == null)
		{
			if (other.remark != null)
			{
				return false;
			}
		}
		else if (!this.remark.equals(other.remark))
		{
			return false;
		}
		if (this.sclQuestionId != other.sclQuestionId)
		{
			return false;
		}
		if (this.sclResponseId != other.sclResponseId)
		{
			return false;
		}
		if (this.usable != other.usable)
		{
			return false;
		}
		return true;
	}


	public int getConcernLevel()
	{
		return concernLevel;
	}


	public long getId()
	{
		return id;
	}


	/**
	 * May be used to store an additional text.
	 */
	public String getRemark()
	{
		return remark;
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
		result = prime * result + (this.cleared ? 1231 : 1237);
		// Folds the long id by XOR of its upper and lower 32 bits, as Long.hashCode does.
		result = prime * result + (int) (this.id ^ (this.id >>> 32));
		result = prime * result + ((this.remark == null) ? 0 : this.remark.hashCode());
		result = prime * result + this.sclQuestionId;
		result = prime * result + this.sclResponseId;
		result = prime * result + (this.usable ? 1231 : 1237);
		return result;
	}


	public boolean isCleared()
	{
		return cleared;
	}


	/**
	 * If this is <code>false</code> the unit is not usable.
	 */
	public boolean isUsable()
	{
		return usable;
	}


	public void setCleared(boolean cleared)
	{
		this.cleared = cleared;
	}


	public void setConcernLevel(int concernLevel)
	{
		this.concernLevel = concernLevel;
	}


	public void setId(long id)
	{
		this.id = id;
	}


	public void setRemark(String remark)
	{
		this.remark = remark;
	}


	public void setSclQuestionId(int sclQuestionId)
	{
		this.sclQuestionId = sclQuestionId;
	}


	public void setSclResponseId(int sclResponseId)
	{
		this.sclResponseId = sclResponseId;
	}


	public void setUsable(boolean usable)
	{
		this.usable = usable;
	}


	public String toString()
	{
		final String TAB = "    ";

		StringBuffer retValue = new StringBuffer();

		// concernLevel is left out of the text.
		retValue.append("SCLConcern ( ").append(super.toString()).append(TAB).append("id = ").append(this.id).append(TAB).append("sclQuestionId = ")
				.append(this.sclQuestionId).append(TAB).append("sclResponseId = ").append(this.sclResponseId).append(TAB).append("remark = ").append(
					this.remark).append(TAB).append("cleared = ").append(this.cleared).append(TAB).append("usable = ").append(this.usable).append(TAB)
				.append(" )");

		return retValue.toString();
	}
}
