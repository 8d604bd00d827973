/*
 * Fills the container with six stacked labels of the same ruler pattern, one every 10 units from y
 * 0 down to y 50.
 */
package de.seldelia.infoman.scl.gui.view;

import de.seldelia.infoman.io.lcd.m100.components.Container;
import de.seldelia.infoman.io.lcd.m100.components.Label;

public class DisplayGridTestScreen extends Container {

    public DisplayGridTestScreen() {
        for (int i = 0; i < 6; i++) {
            add(new Label(0, i * 10, 240, 10,
                            "+---+---+---+---+---+---+---+---+"));
        }
    }

}
