/*
 * An M100Event carrying one int key, set only by the constructor and read back through getKey.
 */
package de.seldelia.infoman.io.lcd.m100.event;

import de.seldelia.infoman.io.lcd.m100.M100Event;

public class M100KeyPressedEvent implements M100Event {

	private int key;

	public M100KeyPressedEvent(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}
}
