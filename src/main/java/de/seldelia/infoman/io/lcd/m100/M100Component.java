package de.seldelia.infoman.io.lcd.m100;

import java.io.IOException;

/**
 * mögliche Komponenten auf den LCD
 * <ul>
 *  <li>Menü</li>
 *  <li>EditBox</li>
 *  <li>...</li>
 * </ul>
 */
public interface M100Component {

    /**
     * Zeichen die Komponente
     * @param display Zeichnen-Target
     * @throws de.seldelia.infoman.io.lcd.m100.M100Exception Fehler bei der Kommunikation
     * @throws java.io.IOException Fehler bei der Kommunikation
     */
    void draw(M100 display) throws IOException;

    /**
     * gibt Resourcen wärend der Laufzeit wieder frei
     */
    void destroy();

}
