package de.seldelia.infoman.io.lcd.m100.components;

import de.seldelia.infoman.io.lcd.m100.M100Component;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basis-Komponente, die alle elementaren Bestandteile müssen die
 * ID's verwalten
 */
public abstract class AbstractComponent implements M100Component {

    /**
     * log
     */
    private final static Log log =
        LogFactory.getLog(AbstractComponent.class);

    /**
     * if id > 0 on display allready created
     */
    private final static int NOT_INITIALIZED = 0;

    /**
     * Komponentenbezogene Id auf dem Display
     * zum zeichnen
     */
    private volatile int id = NOT_INITIALIZED;

    /**
     * setzt die ID zurück
     */
    public void destroy() {
        if (log.isTraceEnabled()) log.trace("destroy: "+id);
        id = NOT_INITIALIZED;
    }

    /**
     * liefert die Id auf dem Display
     */
    public int getId() {
        return id;
    }

    /**
     * test isNew
     */
    protected boolean isNew() {
        return (NOT_INITIALIZED == id);
    }

    protected void setId(int id) {
        this.id = id;
    }
}
