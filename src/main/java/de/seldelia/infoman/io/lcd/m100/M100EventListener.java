/*
 * Callback interface that receives general M100 events and key-press events through two separate
 * methods.
 */
package de.seldelia.infoman.io.lcd.m100;

import de.seldelia.infoman.io.lcd.m100.event.M100KeyPressedEvent;

public interface M100EventListener {
    public void m100event(M100Event event);
    public void m100keyPressed(M100KeyPressedEvent event);
}
