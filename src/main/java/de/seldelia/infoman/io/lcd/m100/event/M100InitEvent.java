/*
 * An M100Event with no fields, so only its type carries meaning.
 */
package de.seldelia.infoman.io.lcd.m100.event;

import de.seldelia.infoman.io.lcd.m100.M100Event;

public class M100InitEvent implements M100Event {
}
