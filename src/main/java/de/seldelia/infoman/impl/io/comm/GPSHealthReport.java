/*
 * Watches the blackboard key "gps.antenna.current", parses each non-null value as
 * "current[,status]" and judges whether the GPS antenna has a problem. The verdict is mirrored as
 * a Boolean into a configurable blackboard item, written only when it changes. A problem queues
 * one scanman message event, and later problems stay silent until a healthy reading re-arms it.
 * init must run first, since it reads configuration and registers the observer.
 */
package de.seldelia.infoman.impl.io.comm;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPSHealthReport {
    private final static Log log = LogFactory.getLog(GPSHealthReport.class);

    final EventQueue eventQueue;
    final ObservableBlackboard blackboard;
    /**
     * Stays null when the property is missing or not an integer, which disables the over-max
     * check.
     */
    Integer maxCurrent;

    private String gpsAntennaBlackboardItem;
    /**
     * Set once an event is queued and cleared only by a healthy reading, so a run of bad readings
     * yields a single event.
     */
    private boolean alreadyNotified;

    public GPSHealthReport(ObservableBlackboard blackboard, EventQueue eventQueue) {
        if (blackboard == null) {
            throw new IllegalArgumentException("blackboard cannot be null");
        }
        if (eventQueue == null) {
            throw new IllegalArgumentException("eventQueue cannot be null");
        }
        this.blackboard = blackboard;
        this.eventQueue = eventQueue;
    }

    public void init(Properties configuration) {
        this.gpsAntennaBlackboardItem = configuration.getProperty("infoman.geo.gps.antennaProblemBlackboardItem");
        try {
            this.maxCurrent = Integer.valueOf(configuration.getProperty("infoman.geo.gps.antennaMaxCurrent"));
        } catch (Exception ex) {
            log.error("runs into", ex);
        }

        blackboard.addObserver(new BlackboardItemObserver() {
            public void blackboardItemChanged(String key, Object item) {
                if (item != null) {
                    handleAntennaCurrentChange(item);
                }
            }
        }, "gps.antenna.current");
    }

    /**
     * Checks run in order (zero current, above maxCurrent, status 1) and the first match wins;
     * with maxCurrent 100, "120,1" reports over max, "50,1" out of limits, "50,0" healthy.
     */
    void handleAntennaCurrentChange(Object item) {
        String[] response = StringUtils.split((String) item, ",");
        int current = Integer.parseInt(response[0]);
        Integer status = null;
        if (response.length > 1) {
            status = Integer.valueOf(response[1]);
        }
        Properties event = null;
        if (current == 0) {
            updateBlackboardAntennaProblemState(true);
            event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"gps antenna current 0"});
        } else if (maxCurrent != null && current > maxCurrent) {
            updateBlackboardAntennaProblemState(true);
            event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"gps antenna over max", Integer.toString(current), maxCurrent.toString()});
        } else if (status != null && status == 1) {
            updateBlackboardAntennaProblemState(true);
            event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[]{"gps antenna comsumption out of limits", Integer.toString(current)});
        } else {
            updateBlackboardAntennaProblemState(false);
            alreadyNotified = false;
        }

        // Only the first bad reading in a run gets here with alreadyNotified false.
        if (event != null && !alreadyNotified) {
            this.eventQueue.add(event);
            alreadyNotified = true;
        }
    }

    /**
     * Does nothing without a configured item name; a non-Boolean stored value is logged, treated
     * as absent and overwritten.
     */
    void updateBlackboardAntennaProblemState(boolean value) {
        if (gpsAntennaBlackboardItem != null) {
            Boolean oldValue = null;
            try {
                oldValue = (Boolean) this.blackboard.get(this.gpsAntennaBlackboardItem);
            } catch (ClassCastException ex) {
                log.error("updateBlackboardAntennaProblemState()", ex);
            }
            if (oldValue == null || oldValue.booleanValue() != value) {
                this.blackboard.put(this.gpsAntennaBlackboardItem, Boolean.valueOf(value));
            }
        }
    }

}
