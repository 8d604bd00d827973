/*
 * Groups M100 components in a list and forwards destroy and draw to each child in the order the
 * children were added. The add, remove, destroy and draw methods synchronize on the container, so
 * another thread cannot change the list while it is being walked. setFocus always throws
 * UnsupportedOperationException.
 */
package de.seldelia.infoman.io.lcd.m100.components;

import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.M100Component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Composite Pattern: Container adds Behavior of the component
 */
public class Container extends AbstractComponent {

    /**
     * One logger is shared by every container; its trace messages mark the entry and exit of
     * destroy and draw.
     */
    private final static Log log =
        LogFactory.getLog(Container.class);


    /**
     * Strukture der Componenten
     */
    private final Collection components =
        new ArrayList();


    /**
     * Add a component to the composite structure.
     * @param component
     */
    public synchronized void add(M100Component component) {
        // Duplicates are kept as separate entries, so a component added twice is drawn and
        // destroyed twice.
        components.add(component);
    }

    public synchronized void destroy() {

        if (log.isTraceEnabled()) log.trace("destroy()");

        // Children are destroyed but stay in the list afterwards.
        Iterator it = components.iterator();
        while (it.hasNext()) {
            M100Component component = (M100Component)it.next();
            component.destroy();
        }

        if (log.isTraceEnabled()) log.trace("destroy() - done");
    }

    public synchronized void draw(M100 display) throws IOException {

        if (log.isTraceEnabled()) log.trace("draw()");

        // An IOException from one child ends the loop, so later children are not drawn and the
        // closing trace is skipped.
        Iterator it = components.iterator();
        while (it.hasNext()) {
            M100Component component = (M100Component)it.next();
            component.draw(display);
        }

        if (log.isTraceEnabled()) log.trace("draw() - done");
    }

    /**
     * Remove a component to the composite structure.
     * @param component
     */
    public synchronized boolean remove(M100Component component) {
        // Removes only the first entry equal to the argument and returns false if there is none.
        return components.remove(component);
    }

    public void setFocus(M100 display) throws IOException {
        // TODO: Not supported yet
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
