package com.dalsemi.onewire.application.monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * Stand-in for {@code com.dalsemi.onewire.application.monitor.DeviceMonitor} of the
 * 1-Wire API, written for Infoman's build (no Maven registry serves the 1-Wire API).
 * Run on a thread of the caller's, it searches the bus of its adapter every
 * {@value #POLL_INTERVAL} ms and tells its listeners which devices arrived and departed
 * (one event per kind and search), or that the search failed. Interrupting the thread
 * stops the monitor.
 */
public class DeviceMonitor implements Runnable {

    private static final Log log = LogFactory.getLog(DeviceMonitor.class);

    /** milliseconds between two searches */
    public static final long POLL_INTERVAL = 200;

    private final DSPortAdapter adapter;

    private final Vector listeners = new Vector();

    /** ids (as Long) of the devices present at the last search */
    private final Set present = new HashSet();

    private volatile boolean running;

    /**
     * @param adapter the adapter of the bus to monitor
     */
    public DeviceMonitor(DSPortAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Adds a listener for arrivals, departures and errors.
     *
     * @param listener the listener
     */
    public void addDeviceMonitorEventListener(DeviceMonitorEventListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * @return whether the monitor is running
     */
    public boolean isMonitorRunning() {
        return running;
    }

    /**
     * Searches the bus until the thread is interrupted.
     */
    public void run() {
        running = true;
        try {
            // The loop ends only when the thread is interrupted. This stub has no killMonitor(),
            // which the real 1-Wire monitor uses to stop.
            while (!Thread.currentThread().isInterrupted()) {
                search();
                Thread.sleep(POLL_INTERVAL);
            }
        } catch (InterruptedException ex) {
            log.debug("device monitor interrupted");
        } finally {
            running = false;
        }
    }

    private void search() {
        Set current = new HashSet();
        List arrivals = new ArrayList();
        DeviceMonitorException dexc = null;
        try {
            for (boolean more = adapter.findFirstDevice(); more; more = adapter.findNextDevice()) {
                Long id = new Long(adapter.getAddressAsLong());
                current.add(id);
                if (!present.contains(id))
                    arrivals.add(id);
            }
        } catch (OneWireException ex) {
            dexc = new DeviceMonitorException(ex);
        }
        List departures = new ArrayList();
        if (dexc == null) {
            for (Iterator it = present.iterator(); it.hasNext();) {
                Object id = it.next();
                if (!current.contains(id))
                    departures.add(id);
            }
            present.clear();
            present.addAll(current);
        }
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
            DeviceMonitorEventListener listener = (DeviceMonitorEventListener) it.next();
            try {
                if (dexc != null)
                    listener.networkException(dexc);
                if (!departures.isEmpty())
                    listener.deviceDeparture(new DeviceMonitorEvent(departures));
                if (dexc == null && !arrivals.isEmpty())
                    listener.deviceArrival(new DeviceMonitorEvent(arrivals));
            } catch (RuntimeException ex) {
                log.error("device monitor listener failed", ex);
            }
        }
    }
}
