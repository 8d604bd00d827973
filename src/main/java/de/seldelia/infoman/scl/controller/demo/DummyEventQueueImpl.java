/*
 * Stands in for an event queue and keeps no events: `add` only logs at trace level. The status
 * methods report a started, never-stopped, empty queue of size 0 with communication available. The
 * lifecycle and mode setters do nothing.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.event.EventQueue;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummyEventQueueImpl implements EventQueue {

    private static final Log log = LogFactory.getLog(DummyEventQueueImpl.class);

    public DummyEventQueueImpl() {
    }

    public void add(Properties event) {
        // The event is only logged and then dropped, so nothing can be read back later.
        log.trace(event);
    }

    public void add(Properties event, long delay) throws IOException {
        // The delay is ignored and the event is handled at once like any other.
        this.add(event);
    }

    public List getEvents(int events) {
        // Reading events or the mode throws, so code that polls this queue must not call these
        // methods.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getMode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void init(Properties configuration) {
    }

    public boolean isCommunicationAvailable() {
        return true;
    }

    public boolean isEmpty() {
        return true;
    }

    public boolean isStarted() {
        return true;
    }

    public boolean isStoped() {
        return false;
    }

    public void setCommunicationAvailable(boolean communicationAvailable) {
    }

    public void setPersistenceMode() {
    }

    public int size() {
        return 0;
    }

    public void start() {
    }

    public void stop() {
    }

    public void stopJoin() {
    }
}
