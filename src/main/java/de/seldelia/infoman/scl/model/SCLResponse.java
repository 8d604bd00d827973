/*
 * Holds one possible answer to a checklist question: its id, text, concern level, usable flag and
 * a message for the driver. equals and hashCode both use all five fields, so two responses loaded
 * separately with the same values compare equal.
 */
package de.seldelia.infoman.scl.model;

public class SCLResponse {

	private int concernLevel;
	private String driverMessage;
	private int id;
	private String text;
	private boolean usable;

	/**
	 * Requires an exact class match through getClass, so a subclass instance never equals an
	 * SCLResponse even with identical fields. A null string field matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		SCLResponse other = (SCLResponse) obj;
		if (this.concernLevel != other.concernLevel)
			return false;
		if (this.driverMessage == null) {
			if (other.driverMessage != null)
				return false;
		} else if (!this.driverMessage.equals(other.driverMessage))
			return false;
		if (this.id != other.id)
			return false;
		if (this.text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!this.text.equals(other.text)) {
			return false;
		}
		if (this.usable != other.usable) {
			return false;
		}
		return true;
	}
	public int getConcernLevel() {
		return concernLevel;
	}

	public String getDriverMessage() {
		return driverMessage;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/**
	 * Combines the same five fields that equals compares, so equal responses hash alike. Every
	 * field has a setter, so changing one after storing the response in a hash-based collection
	 * leaves it unfindable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.concernLevel;
		result = prime * result + ((this.driverMessage == null) ? 0 : this.driverMessage.hashCode());
		result = prime * result + this.id;
		result = prime * result + ((this.text == null) ? 0 : this.text.hashCode());
		result = prime * result + (this.usable ? 1231 : 1237);
		return result;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setConcernLevel(int concernLevel) {
		this.concernLevel = concernLevel;
	}

	public void setDriverMessage(String driverMessage) {
		this.driverMessage = driverMessage;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}
	/**
	 * super.toString() is Object's form, built from the overridden hashCode, so equal responses
	 * print the same class@hash prefix.
	 */
	public String toString() {
		final String TAB = "    ";
		
		String retValue = "SCLResponse ( "
			+ super.toString() + TAB
			+ "id = " + this.id + TAB
			+ "text = " + this.text + TAB
			+ "driverMessage = " + this.driverMessage + TAB
			+ "usable = " + this.usable + TAB
			+ "concernLevel = " + this.concernLevel + TAB
			+ " )";
	
		return retValue;
	}

}
