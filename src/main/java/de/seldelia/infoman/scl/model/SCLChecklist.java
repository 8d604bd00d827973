/*
 * Holds a checklist's settings, messages and ordered questions, with a map from question id to
 * question kept beside the list for lookups by id. addQuestion and setQuestions rebuild that map
 * after changing the list. getQuestions returns the live list, so edits made through it reach the
 * map only when updateQuestionMap runs again. Equality and hash code cover the settings, messages
 * and questions, but not the empty flag or the map.
 */
package de.seldelia.infoman.scl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one checklist and its questions.
 */
public class SCLChecklist
{
	/**
	 * Question order is kept here; getQuestionByIndex and equals both depend on it.
	 */
	private final List questions = new ArrayList();
	/**
	 * Integer question id to SCLQuestion, rebuilt from questions; if two questions share an id,
	 * the later one in the list is the one found.
	 */
	private final Map questionMap = new HashMap();
	private String mechanicUnUsableText;
	private String mechanicUsableText;
	private String name;
	private String operatorUnUsableText;
	private String operatorUsableText;
	/**
	 * Not part of equals or hashCode, so checklists differing only in this flag compare equal.
	 */
	private boolean empty;
	private boolean forceDriverInspection;
	private boolean randomOrder;
	/**
	 * Starts at 2 unless set; the other numeric settings start at 0.
	 */
	private int completionTime = 2;
	private int gracePeriod;
	private int id;
	private int operatingPeriodDuration;
	private long beginTime;

	/**
	 * Add one question to the list.
	 *
	 * @param sclQuestion cannot be null.
	 */
	public synchronized void addQuestion(SCLQuestion sclQuestion)
	{
		questions.add(sclQuestion);

		// The whole map is rebuilt, so each added question costs time linear in the list size.
		updateQuestionMap();
	}


	/**
	 * @param questionId
	 * @return <code>false</code> if the checklist contains no question with the given question-id.
	 */
	public synchronized boolean containsQuestion(int questionId)
	{
		// The id is boxed to match the Integer keys written by updateQuestionMap.
		return questionMap.containsKey(new Integer(questionId));
	}


	/**
	 * Compares every field except empty and questionMap; the question lists are compared element
	 * by element in order, so the same questions in another order make the checklists unequal.
	 */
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
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final SCLChecklist other = (SCLChecklist) obj;
		if (this.beginTime != other.beginTime)
		{
			return false;
		}
		if (this.completionTime != other.completionTime)
		{
			return false;
		}
		if (this.forceDriverInspection != other.forceDriverInspection)
		{
			return false;
		}
		if (this.gracePeriod != other.gracePeriod)
		{
			return false;
		}
		if (this.id != other.id)
		{
			return false;
		}
		if (this.mechanicUnUsableText == null)
		{
			if (other.mechanicUnUsableText != null)
			{
				return false;
			}
		}
		else if (!this.mechanicUnUsableText.equals(other.mechanicUnUsableText))
		{
			return false;
		}
		if (this.mechanicUsableText == null)
		{
			if (other.mechanicUsableText != null)
			{
				return false;
			}
		}
		else if (!this.mechanicUsableText.equals(other.mechanicUsableText))
		{
			return false;
		}
		if (this.name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!this.name.equals(other.name))
		{
			return false;
		}
		if (this.operatingPeriodDuration != other.operatingPeriodDuration)
		{
			return false;
		}
		if (this.operatorUnUsableText == null)
		{
			if (other.operatorUnUsableText != null)
			{
				return false;
			}
		}
		else if (!this.operatorUnUsableText.equals(other.operatorUnUsableText))
		{
			return false;
		}
		if (this.operatorUsableText == null)
		{
			if (other.operatorUsableText != null)
			{
				return false;
			}
		}
		else if (!this.operatorUsableText.equals(other.operatorUsableText))
		{
			return false;
		}
		// questions is final and always set, so in practice only the else branch runs.
		if (this.questions == null)
		{
			if (other.questions != null)
			{
				return false;
			}
		}
		else if (!this.questions.equals(other.questions))
		{
			return false;
		}
		if (this.randomOrder != other.randomOrder)
		{
			return false;
		}
		return true;
	}


	public long getBeginTime()
	{
		return beginTime;
	}


	/**
	 * @return completion time for the checklist.
	 */
	public int getCompletionTime()
	{
		return completionTime;
	}


	public int getGracePeriod()
	{
		return gracePeriod;
	}


	public int getId()
	{
		return id;
	}


	/**
	 * @return the not-usable message for mechanics.
	 */
	public String getMechanicUnUsableText()
	{
		return mechanicUnUsableText;
	}


	/**
	 * @return the usable message for mechanics.
	 */
	public String getMechanicUsableText()
	{
		return mechanicUsableText;
	}


	public String getName()
	{
		return name;
	}


	public int getOperatingPeriodDuration()
	{
		return operatingPeriodDuration;
	}


	/**
	 * @return the not-usable message for operators.
	 */
	public String getOperatorUnUsableText()
	{
		return operatorUnUsableText;
	}


	/**
	 * @return the usable message for operators.
	 */
	public String getOperatorUsableText()
	{
		return operatorUsableText;
	}


	/**
	 * @param questionId
	 * @return the {@link SCLQuestion} or null if no such instance is present.
	 */
	public synchronized SCLQuestion getQuestionById(int questionId)
	{
		// Answers from the map, so it sees the list as of the last rebuild.
		return (SCLQuestion) questionMap.get(new Integer(questionId));
	}


	/**
	 * @param index
	 * @return the question at index.
	 */
	public SCLQuestion getQuestionByIndex(int index)
	{
		// Reads the list directly; an index outside 0 to size minus 1 throws
		// IndexOutOfBoundsException.
		return (SCLQuestion) questions.get(index);
	}


	/**
	 * @return all questions of this checklist.
	 */
	public List getQuestions()
	{
		// Returns the internal list itself, not a copy.
		return questions;
	}


	/**
	 * Uses the same fields as equals, so equal checklists get equal hashes; booleans contribute
	 * 1231 or 1237, as Boolean.hashCode does.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (this.beginTime ^ (this.beginTime >>> 32));
		result = prime * result + this.completionTime;
		result = prime * result + (this.forceDriverInspection ? 1231 : 1237);
		result = prime * result + this.gracePeriod;
		result = prime * result + this.id;
		result = prime * result + ((this.mechanicUnUsableText == null) ? 0 : this.mechanicUnUsableText.hashCode());
		result = prime * result + ((this.mechanicUsableText == null) ? 0 : this.mechanicUsableText.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + this.operatingPeriodDuration;
		result = prime * result + ((this.operatorUnUsableText == null) ? 0 : this.operatorUnUsableText.hashCode());
		result = prime * result + ((this.operatorUsableText == null) ? 0 : this.operatorUsableText.hashCode());
		result = prime * result + ((this.questions == null) ? 0 : this.questions.hashCode());
		result = prime * result + (this.randomOrder ? 1231 : 1237);
		return result;
	}


	/**
	 * @return <code>true</code> if the checklist is marked as empty.
	 */
	public boolean isEmpty()
	{
		// Reports the flag set through setEmpty, independent of how many questions are held.
		return empty;
	}


	/**
	 * If this is true, the operator is always forced to do a checklist inspection.
	 */
	public boolean isForceDriverInspection()
	{
		return forceDriverInspection;
	}


	public boolean isRandomOrder()
	{
		return randomOrder;
	}


	public void setBeginTime(long beginTime)
	{
		this.beginTime = beginTime;
	}


	public void setCompletionTime(int completionTime)
	{
		this.completionTime = completionTime;
	}


	public void setEmpty(boolean empty)
	{
		this.empty = empty;
	}


	public void setForceDriverInspection(boolean forceDriverInspection)
	{
		this.forceDriverInspection = forceDriverInspection;
	}


	public void setGracePeriod(int gracePeriod)
	{
		this.gracePeriod = gracePeriod;
	}


	public void setId(int id)
	{
		this.id = id;
	}


	public void setMechanicUnUsableText(String mechanicUnUsableText)
	{
		this.mechanicUnUsableText = mechanicUnUsableText;
	}


	public void setMechanicUsableText(String mechanicUsableText)
	{
		this.mechanicUsableText = mechanicUsableText;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public void setOperatingPeriodDuration(int operatingPeriodDuration)
	{
		this.operatingPeriodDuration = operatingPeriodDuration;
	}


	public void setOperatorUnUsableText(String operatorUnUsableText)
	{
		this.operatorUnUsableText = operatorUnUsableText;
	}


	public void setOperatorUsableText(String operatorUsableText)
	{
		this.operatorUsableText = operatorUsableText;
	}


	/**
	 * Fills the given list in the instance.
	 * 
	 * @param sclQuestions cannot be null, though might be empty.
	 */
	public synchronized void setQuestions(List sclQuestions)
	{
		// Checked before clearing, so a rejected call leaves the current questions in place.
		if (sclQuestions == null)
		{
			throw new IllegalArgumentException("parameter sclQuestion canno tbe null");
		}
		// The elements are copied after clearing, so later edits to the caller's list do not reach
		// this checklist; passing the list from getQuestions would leave it empty, since clear
		// runs before the copy.
		questions.clear();
		questions.addAll(sclQuestions);

		updateQuestionMap();
	}


	public void setRandomOrder(boolean randomOrder)
	{
		this.randomOrder = randomOrder;
	}


	public String toString()
	{
		final String TAB = "    ";

		StringBuffer retValue = new StringBuffer();

		// Leaves out the questions and the empty flag; super.toString adds the class name and
		// identity hash.
		retValue.append("SCLChecklist ( ").append(super.toString()).append(TAB).append("id = ").append(this.id).append(TAB).append("name = ")
				.append(this.name).append(TAB).append("completionTime = ").append(this.completionTime).append(TAB).append("forceDriverInspection = ")
				.append(this.forceDriverInspection).append(TAB).append("operatingPeriodDuration = ").append(this.operatingPeriodDuration).append(TAB)
				.append("gracePeriod = ").append(this.gracePeriod).append(TAB).append("beginTime = ").append(this.beginTime).append(TAB).append(
					"randomOrder = ").append(this.randomOrder).append(TAB).append("operatorUsableText = ").append(this.operatorUsableText).append(TAB)
				.append("operatorUnUsableText = ").append(this.operatorUnUsableText).append(TAB).append("mechanicUsableText = ").append(
					this.mechanicUsableText).append(TAB).append("mechanicUnUsableText = ").append(this.mechanicUnUsableText).append(TAB).append(
					" )");

		return retValue.toString();
	}


	protected void updateQuestionMap()
	{
		// Cleared first so ids of questions no longer in the list do not linger.
		questionMap.clear();
		for (Iterator it = questions.iterator(); it.hasNext();)
		{
			SCLQuestion question = (SCLQuestion) it.next();
			questionMap.put(new Integer(question.getId()), question);
		}
	}
}
