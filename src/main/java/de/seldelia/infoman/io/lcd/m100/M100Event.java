package de.seldelia.infoman.io.lcd.m100;

/**
 * marker interface
 */
public interface M100Event {

}
