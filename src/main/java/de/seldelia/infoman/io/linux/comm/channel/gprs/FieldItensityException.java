/*
 * IOException reporting unusable signal quality, optionally quoting both values of a +CSQ reply.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

public class FieldItensityException extends IOException {

	/**
	 * default constructor
	 */
	public FieldItensityException() {
		super();
	}

	/**
	 * message constructor
	 * 
	 * @param msg
	 */
	public FieldItensityException(String msg) {
		super(msg);
	}

	public FieldItensityException(String msg, int itensity, int bitErrorRate) {
		// For example msg "low", 5 and 99 give "low +CSQ: 5,99".
		super(new StringBuffer().append(msg).append(" +CSQ: ").append(itensity).append(",").append(bitErrorRate).toString());
	}
}
