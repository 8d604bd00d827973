/*
 * Checked exception with an optional message and no state of its own.
 */
package de.seldelia.util.control;

public class CloseConnectionException extends Exception{

    public CloseConnectionException() {
	super();
    }

    public CloseConnectionException(String message) {
	super(message);
    }
}
