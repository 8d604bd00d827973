/*
 * Supplies the listener handling that time services share, and as a TimerTask lets them be
 * scheduled on a java.util.Timer with run as the periodic step. Subclasses pass in their own
 * logger and call fireSuccesfulSync or fireSyncError after each sync attempt.
 */
package de.seldelia.infoman.io.linux.time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

public abstract class AbstractTimeService
        extends TimerTask
        implements TimeService {

    private final Log log;
    /**
     * Raw list of TimeServiceListener objects; add and remove lock on the list itself.
     */
    protected final Collection timeServiceListeners = new ArrayList();

    protected AbstractTimeService(final Log log) {
        this.log = log;
    }

    public void addTimeServiceListener(final TimeServiceListener l) {
        synchronized (timeServiceListeners) {
            // Duplicate registrations are ignored, so each listener appears once and is notified
            // once per fire.
            if (!timeServiceListeners.contains(l)) {
                timeServiceListeners.add(l);
            }
        }
    }

    public void removeTimeServiceListener(final TimeServiceListener l) {
        synchronized (timeServiceListeners) {
            timeServiceListeners.remove(l);
        }
    }

    protected void fireSuccesfulSync() {
        // Iterates over a copied array, so listeners can add or remove themselves while being
        // notified.
        Object[] t = timeServiceListeners.toArray();
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer()
                    .append("fireSuccesfulSync() notify ")
                    .append(t.length)
                    .append(" listeners")
                    .toString());
        }

        for (int i = 0; i < t.length; i++) {
            TimeServiceListener l = (TimeServiceListener) t[i];

            // Any Throwable from one listener is logged, and the loop goes on to notify the rest.
            try {
                l.succesfulTimeSync();
            } catch (Throwable e) {
                log.error("fireSuccesfulSync() runs into", e);
            }
        }
    }

    protected void fireSyncError(final Exception ex) {
        Object[] t = timeServiceListeners.toArray();
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer()
                    .append("fireSuccesfulSync() notify ")
                    .append(t.length)
                    .append(" listeners")
                    .toString());
        }

        for (int i = 0; i < t.length; i++) {
            TimeServiceListener l = (TimeServiceListener) t[i];

            try {
                l.timeSyncError(ex);
            } catch (Throwable e) {
                log.error("fireSyncError() runs into", e);
            }
        }
    }
}
