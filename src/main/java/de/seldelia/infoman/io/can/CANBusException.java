/*
 * An IOException for CAN bus errors that can carry the received CAN message and builds its text
 * from that message's error flags.
 */
package de.seldelia.infoman.io.can;

import java.io.IOException;

/**
 * This exception type propagates all known error Msg (but {@link CANMessageTimeoutException CANMessageTimeoutException}).
 */
public class CANBusException extends IOException implements CANBusEvent {
	/**
	 * Stays null for the two constructors without a message, so callers must check it before
	 * reading flags.
	 */
	private CANMessage msg;


	public CANBusException() {
	}

	public CANBusException(String strMsg) {
		super(strMsg);
	}

	public CANBusException(CANMessage msg) {
		super(getErrorMessage(msg));
		this.msg = msg;
	}


	public CANMessage getMsg() {
		return msg;
	}

	protected static String getErrorMessage(final CANMessage msg) {
		if ((msg.getFlags() & CANMessage.MSG_ERR_MASK) == 0) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		if ((msg.getFlags() & CANMessage.MSG_OVR) > 0) {
			buffer.append("CAN controller Msg overflow error,");
		}
		if ((msg.getFlags() & CANMessage.MSG_PASSIVE) > 0) {
			buffer.append(" controller in error passive,");
		}
		if ((msg.getFlags() & CANMessage.MSG_BUSOFF) > 0) {
			buffer.append(" controller Bus Off,");
		}
		if ((msg.getFlags() & CANMessage.MSG_BOVR) > 0) {
			buffer.append(" receive/transmit buffer overflow,");
		}

		// Every phrase ends with a comma, so this drops the last one; passive plus bus-off gives "
		// controller in error passive, controller Bus Off".
		return buffer.substring(0, buffer.length() - 1);
	}
}
