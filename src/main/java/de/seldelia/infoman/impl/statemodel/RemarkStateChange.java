package de.seldelia.infoman.impl.statemodel;

/**
 * Implemented by state changes that can carry a remark.
 * 
 */
public interface RemarkStateChange {

	/**
	 * returns the Remark string of this state change
	 * 
	 * @return the remark, if the remark isRemarkEnabled or null
	 */
	String getRemark();

	/**
	 * @return whether a remark is generated
	 */
	boolean isRemarkEnabled();
}
