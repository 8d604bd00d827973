/*
 * An IOException that carries GSM network state. The message embeds either +CSQ signal values or a
 * +CREG registration status, and only the registration status is also kept as a field for callers
 * to read.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

/** to indicate GSM network states.
 *\see GSMUtil
 */
public class GSMNetworkException extends IOException {
	/**
	 * Stays -1 unless a constructor that takes a registration status is used.
	 */
	private int registrationStatus = -1;

	public GSMNetworkException() {
	}

	public GSMNetworkException(String msg) {
		super(msg);
	}

	public GSMNetworkException(String msg, int itensity, int bitErrorRate){
		super(msg + " +CSQ: " + itensity + "," + bitErrorRate);
	}

	public GSMNetworkException(int registrationStatus) {
		super("+CREG: " + registrationStatus);
		this.registrationStatus = registrationStatus;
	}

	public GSMNetworkException(String msg, int registrationStatus) {
		super(msg + " " + "+CREG: " +registrationStatus);
		this.registrationStatus = registrationStatus;
	}

	public int getRegistrationStatus() {
		return registrationStatus;
	}
}
// class GSMNetworkException
