package de.seldelia.infoman.io.lcd.m100.components;

import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.M100ControlIdNotFoundException;

import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ein Label zeigt einen Text in einem festen Rechteck auf dem M100 Display.
 * <p>
 * Beim ersten Zeichnen (oder nach {@link #destroy()}) wird das Label auf dem
 * Display angelegt und die vom Display vergebene Control-Id gemerkt; jedes
 * weitere Zeichnen aktualisiert nur noch den Text dieses Controls
 * ({@link M100#ACTION_UPDATE}). Kennt das Display die Control-Id nicht mehr
 * (z.B. nach einem Neustart des Displays), wird das Label neu angelegt.
 * </p>
 * Ein Text <code>null</code> wird als leeres Label gezeichnet.
 */
public class Label extends AbstractComponent {

    private final static Log log = LogFactory.getLog(Label.class);

    /**
     * linke obere Ecke, X-Koordinate in Pixel
     */
    private int x;

    /**
     * linke obere Ecke, Y-Koordinate in Pixel
     */
    private int y;

    /**
     * Breite in Pixel
     */
    private int width;

    /**
     * Hoehe in Pixel
     */
    private int height;

    /**
     * angezeigter Text, <code>null</code> fuer ein leeres Label
     */
    private String text;

    /**
     * Label ohne Position und Text, beides wird ueber die Setter gesetzt.
     */
    public Label() {
        super();
    }

    /**
     * Label ohne Text an der gegebenen Position.
     * @param x linke obere Ecke, X-Koordinate
     * @param y linke obere Ecke, Y-Koordinate
     * @param width Breite
     * @param height Hoehe
     */
    public Label(int x, int y, int width, int height) {
        this(x, y, width, height, null);
    }

    /**
     * Label mit Text an der gegebenen Position.
     * @param x linke obere Ecke, X-Koordinate
     * @param y linke obere Ecke, Y-Koordinate
     * @param width Breite
     * @param height Hoehe
     * @param text anzuzeigender Text, darf <code>null</code> sein
     */
    public Label(int x, int y, int width, int height, String text) {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = text;
    }

    /**
     * Zeichnet das Label: legt es beim ersten Mal auf dem Display an, danach
     * wird nur noch der Text aktualisiert.
     * @param display Zeichnen-Target
     * @throws IOException Fehler bei der Kommunikation
     */
    public synchronized void draw(M100 display) throws IOException {
        String shownText = (text == null) ? "" : text;

        if (isNew()) {
            setId(create(display, x, y, width, height, shownText));
            if (log.isTraceEnabled()) log.trace("draw() created: " + this);
            return;
        }

        try {
            update(display, x, y, width, height, shownText, getId());
        } catch (M100ControlIdNotFoundException ex) {
            if (log.isDebugEnabled()) {
                log.debug("draw() control id " + getId() + " unknown to the display, create again");
            }
            setId(create(display, x, y, width, height, shownText));
        }
        if (log.isTraceEnabled()) log.trace("draw() updated: " + this);
    }

    /**
     * @return der Text des Labels, kann <code>null</code> sein
     */
    public synchronized String getText() {
        return text;
    }

    /**
     * @param text der neue Text; wird mit dem naechsten {@link #draw(M100)}
     *            angezeigt, <code>null</code> leert das Label
     */
    public synchronized void setText(String text) {
        this.text = text;
    }

    /**
     * @param x linke obere Ecke, X-Koordinate
     */
    public synchronized void setX(int x) {
        this.x = x;
    }

    /**
     * @param y linke obere Ecke, Y-Koordinate
     */
    public synchronized void setY(int y) {
        this.y = y;
    }

    /**
     * @param width Breite
     */
    public synchronized void setWidth(int width) {
        this.width = width;
    }

    /**
     * @param height Hoehe
     */
    public synchronized void setHeight(int height) {
        this.height = height;
    }

    public String toString() {
        ToStringBuilder sb = new ToStringBuilder(this);
        sb.append("id", getId());
        sb.append("x", x);
        sb.append("y", y);
        sb.append("width", width);
        sb.append("height", height);
        sb.append("text", text);
        return sb.toString();
    }

    /**
     * legt das Control auf dem Display an
     * @param display Zeichnen-Target
     * @param x linke obere Ecke, X-Koordinate
     * @param y linke obere Ecke, Y-Koordinate
     * @param width Breite
     * @param height Hoehe
     * @param shownText anzuzeigender Text, nie <code>null</code>
     * @return die vergebene Control-Id
     * @throws IOException Fehler bei der Kommunikation
     */
    protected int create(M100 display, int x, int y, int width, int height, String shownText) throws IOException {
        return display.drawLabel(x, y, width, height, shownText);
    }

    /**
     * aktualisiert das bereits angelegte Control
     * @param display Zeichnen-Target
     * @param x linke obere Ecke, X-Koordinate
     * @param y linke obere Ecke, Y-Koordinate
     * @param width Breite
     * @param height Hoehe
     * @param shownText anzuzeigender Text, nie <code>null</code>
     * @param id Control-Id auf dem Display
     * @throws IOException Fehler bei der Kommunikation
     */
    protected void update(M100 display, int x, int y, int width, int height, String shownText, int id)
            throws IOException {
        display.drawLabel(x, y, width, height, shownText, id, M100.ACTION_UPDATE);
    }
}
