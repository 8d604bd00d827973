package de.seldelia.infoman.io.lcd.m100.components;

import de.seldelia.infoman.io.lcd.m100.M100;

import java.io.IOException;

/**
 * Ein Label, dessen Text das Display innerhalb des Rechtecks ueber mehrere
 * Zeilen umbricht (M100 Multi-Line-Label Control). Der Text wird zeilenweise
 * mit {@link #addLine(String)} aufgebaut; jede Zeile beginnt nach einem
 * Zeilenumbruch. Das Display zeigt hoechstens 107 Zeichen davon.
 */
public class MultiLineLabel extends Label {

    /**
     * trennt die mit addLine angefuegten Zeilen
     */
    private final static String LINE_SEPARATOR = "\n";

    /**
     * leeres Multi-Line-Label an der gegebenen Position.
     * @param x linke obere Ecke, X-Koordinate
     * @param y linke obere Ecke, Y-Koordinate
     * @param width Breite
     * @param height Hoehe
     */
    public MultiLineLabel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * haengt eine Zeile an den Text an; wird mit dem naechsten
     * {@link #draw(M100)} angezeigt.
     * @param line anzufuegende Zeile
     */
    public synchronized void addLine(String line) {
        String text = getText();
        setText((text == null) ? line : text + LINE_SEPARATOR + line);
    }

    /**
     * legt das Control als Multi-Line-Label auf dem Display an
     */
    protected int create(M100 display, int x, int y, int width, int height, String shownText) throws IOException {
        return display.drawMultiLineLabel(x, y, width, height, shownText);
    }

    /**
     * aktualisiert das bereits angelegte Multi-Line-Label
     */
    protected void update(M100 display, int x, int y, int width, int height, String shownText, int id)
            throws IOException {
        display.drawMultiLineLabel(x, y, width, height, shownText, id, M100.ACTION_UPDATE);
    }
}
