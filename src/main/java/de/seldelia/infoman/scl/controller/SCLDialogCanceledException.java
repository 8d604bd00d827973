package de.seldelia.infoman.scl.controller;

/**
 * Signals that an SCL dialog on the display was left without an answer, e.g.
 * because the wait for a key was canceled (operator logged off, inspection
 * aborted). The controllers pass it up to leave the running dialog sequence.
 */
public class SCLDialogCanceledException extends Exception {

    /**
     * Creates the exception for a canceled dialog.
     */
    public SCLDialogCanceledException() {
        super("SCL dialog canceled");
    }
}
