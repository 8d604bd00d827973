package de.seldelia.infoman.scl.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One question of a {@link SCLChecklist} with the responses the operator can
 * choose from, in the order they were added.
 */
public class SCLQuestion {

	private final List responses = new ArrayList();
	private int id;
	private String name;
	private String questionText;
	private boolean randomResponseOrder;

	/**
	 * Add one response to this question.
	 *
	 * @param response cannot be null.
	 */
	public void addResponse(SCLResponse response) {
		responses.add(response);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		SCLQuestion other = (SCLQuestion) obj;
		if (this.id != other.id)
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.questionText == null) {
			if (other.questionText != null)
				return false;
		} else if (!this.questionText.equals(other.questionText))
			return false;
		if (this.randomResponseOrder != other.randomResponseOrder)
			return false;
		if (!this.responses.equals(other.responses))
			return false;
		return true;
	}

	/**
	 * @return the id of this question, unique within its checklist.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the short name of this question, might be null.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the text shown to the operator.
	 */
	public String getQuestionText() {
		return questionText;
	}

	/**
	 * @param index
	 * @return the response at index.
	 */
	public SCLResponse getResponse(int index) {
		return (SCLResponse) responses.get(index);
	}

	/**
	 * @param responseId
	 * @return the response with the given id or <code>null</code> if this
	 *         question has no such response.
	 */
	public SCLResponse getResponseByResponseId(int responseId) {
		for (Iterator it = responses.iterator(); it.hasNext();) {
			SCLResponse response = (SCLResponse) it.next();
			if (response.getId() == responseId)
				return response;
		}
		return null;
	}

	/**
	 * @return all responses of this question (list of {@link SCLResponse}).
	 */
	public List getResponses() {
		return responses;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.id;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.questionText == null) ? 0 : this.questionText.hashCode());
		result = prime * result + (this.randomResponseOrder ? 1231 : 1237);
		result = prime * result + this.responses.hashCode();
		return result;
	}

	/**
	 * @return <code>true</code> if the responses are offered in random order.
	 */
	public boolean isRandomResponseOrder() {
		return randomResponseOrder;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public void setRandomResponseOrder(boolean randomResponseOrder) {
		this.randomResponseOrder = randomResponseOrder;
	}

	public String toString() {
		final String TAB = "    ";

		String retValue = "SCLQuestion ( "
			+ super.toString() + TAB
			+ "id = " + this.id + TAB
			+ "name = " + this.name + TAB
			+ "questionText = " + this.questionText + TAB
			+ "randomResponseOrder = " + this.randomResponseOrder + TAB
			+ "responses = " + this.responses.size() + TAB
			+ " )";

		return retValue;
	}

}
