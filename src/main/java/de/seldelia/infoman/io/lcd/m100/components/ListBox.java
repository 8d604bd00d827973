package de.seldelia.infoman.io.lcd.m100.components;

import de.seldelia.infoman.io.lcd.m100.M100;

import java.io.IOException;

/**
 * selection dient dem Zeichen einer Geraden Liste (Zeilen)
 */
public class ListBox extends AbstractComponent {
    
    public ListBox() {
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
