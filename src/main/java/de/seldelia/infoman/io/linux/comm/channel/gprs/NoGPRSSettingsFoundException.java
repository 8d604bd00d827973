package de.seldelia.infoman.io.linux.comm.channel.gprs;

public class NoGPRSSettingsFoundException extends Exception {

	private String	mcc;
	private String	mnc;

	/**
	 * default constructor
	 */
	public NoGPRSSettingsFoundException() {
	}

	/**
	 * message constructor
	 * 
	 * @param msg
	 */
	public NoGPRSSettingsFoundException(String msg) {
		super(msg);
	}

	/**
	 * constructor for mcc & mnc
	 * 
	 * @param mcc
	 * @param mnc
	 */
	public NoGPRSSettingsFoundException(String mcc, String mnc) {
		this.mcc = mcc;
		this.mnc = mnc;
	}

	public String getMCC() {
		return mcc;
	}

	public String getMNC() {
		return mnc;
	}
}
