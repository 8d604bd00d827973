package de.seldelia.infoman.io.lcd.m100.components;

import de.seldelia.infoman.io.lcd.m100.M100;

import java.io.IOException;

/**
 * Dient dem anzeigen im dem Edit-Modus
 */
public class EditBox extends AbstractComponent {

    public EditBox() {
        super();
    }

    public void draw(M100 display) throws IOException {
        // TODO: Not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFocus(M100 display) throws IOException {
        // TODO: Not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
