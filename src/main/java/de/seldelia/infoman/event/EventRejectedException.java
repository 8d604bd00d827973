/*
 * Checked exception, constructed with or without a message, so callers must catch or declare it.
 */
package de.seldelia.infoman.event;

public class EventRejectedException extends Exception {
    public EventRejectedException() {
        super();
    }

    public EventRejectedException(String msg) {
        super(msg);
    }
}
