package de.seldelia.infoman.io.linux.comm.gprs;

/**
 * Is thrown iff no gprs settings
 * have been found. This is the case if the 
 * gprs configuration doesn't contain the 
 * appropriate mcc, mnc code combination for the current sim
 * used by the connected gprs modem.
 *
 */
public class NoGPRSSettingsFoundException extends Exception {

	/**
	 * If constructed with a MCC, MNC, IMSI or whatever code combination
	 * this parameter contains the MCC.
	 */
	private String mcc;
	/**
	 * If constructed with a MCC, MNC, IMSI or whatever code combination
	 * this parameter contains the MNC.
	 */
	private String mnc;

	/**
	 * Constructor.
	 */
	public NoGPRSSettingsFoundException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param msg The message.
	 */
	public NoGPRSSettingsFoundException(String msg) {
		super(msg);
	}

	/**
	 * Constructor.
	 *
	 * @param mcc The mobile country code without settings.
	 * @param mnc The mobile network code without settings.
	 */
	public NoGPRSSettingsFoundException(String mcc, String mnc) {
		super();
		this.mcc = mcc;
		this.mnc = mnc;
	}

	/**
	 * Returns the MCC which caused the exceptions.
	 * The return value is <code>null</code> if the
	 * exception been constructed with a message only.
	 *
	 * @return The MCC which caused the exceptions.
	 */
	public String getMCC() {
		return mcc;
	}

	/**
	 * Returns the MNC which caused the exceptions.
	 * The return value is <code>null</code> if the
	 * exception been constructed with a message only.
	 *
	 * @return The MNC which caused the exceptions.
	 */
	public String getMNC() {
		return mnc;
	}
}
