/*
 * Keeps the system clock in line with GPS time. initService finds the shared GPS service and
 * builds and configures a KernelTimeImpl. When infoman.timesync is "gps", it also schedules this
 * object on a Timer, so run fires at once and then at every configured interval. Each sync reads
 * the latest RMC record from the GPS receiver, turns it into an offset in getCurrentOffset and
 * hands it to SystemTime.adjust. run then tells time-service listeners whether the sync succeeded
 * or failed, while gpsPositionEvent can start a sync from an incoming GPS event and then detaches
 * itself from the receiver.
 */
package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.GPSPositionListener;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPSTimeService
        extends AbstractTimeService
        implements TimeService, Singleton, GPSPositionListener {

    private static final Log log = LogFactory.getLog(GPSTimeService.class);

    private GPSService gpsService;
    private SystemTime systemTime;
    private Timer timer;
    /**
     * Correction added to every computed offset; 571 holds until initService replaces it with the
     * device-specific or generic configured value.
     */
    private int gpsParserTimeOffset = 571;

    public GPSTimeService() {
        super(log);
    }

    /**
     * Runs one sync outside the timer and returns the GPS date read afterwards; unlike run, it
     * notifies no listeners and lets exceptions through to the caller.
     */
    public Date forceSync() throws Exception {
        syncTime();
        return getCurrentTime();
    }

    public long getCurrentOffset() throws IOException {
        try {
            // Any NullPointerException in this block, whether from a missing receiver, record or
            // date, is turned into the IOException in the catch below.
            RMC rmc = (RMC) (Object) gpsService.getGPSReceiver().getRecord("RMC");

            // Status 'V' is the NMEA void flag, so the record's time cannot be used for a sync.
            if (rmc.getStatus() == 'V') {
                throw new IOException(new StringBuffer()
                        .append("no time for sync available. RMC is invalid. ")
                        .append(rmc)
                        .toString());
            }

            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer()
                        .append("rmc.getDate().getTime():")
                        .append(rmc.getDate().getTime())
                        .toString());
                log.trace(new StringBuffer()
                        .append("rmc.getEventTime():")
                        .append(rmc.getEventTime())
                        .toString());
            }

            // Example: a date of 10,000, an event time of 9,000 and a correction of 571 give
            // 1,571, which syncTime passes to SystemTime.adjust.
            return (rmc.getDate().getTime() - rmc.getEventTime() + gpsParserTimeOffset);

        } catch (NullPointerException ex) {
            throw new IOException("gps receiver is disabled");
        }

    }

    /**
     * Returns the GPS-reported date itself, not the local clock, under the same validity and null
     * checks as getCurrentOffset.
     */
    public Date getCurrentTime() throws IOException {
        try {
            RMC rmc = (RMC) (Object) gpsService.getGPSReceiver().getRecord("RMC");

            if (rmc.getStatus() == 'V') {
                throw new IOException(new StringBuffer()
                        .append("no time for sync available. RMC is invalid. ")
                        .append(rmc)
                        .toString());
            }

            return rmc.getDate();


        } catch (NullPointerException ex) {
            throw new IOException("gps receiver is disabled");
        }
    }

    public void gpsPositionEvent(final GPSPositionEvent e) {
        RMC rmc = (RMC) (Object) e.getNMEARecord("RMC");

        if (rmc != null) {
            // Only trusted records start a sync, and the listener is removed only after syncTime
            // returns, so a failed sync leaves it registered for the next event.
            if (rmc.isTrusted()) {
                try {
                    syncTime();
                    gpsService.getGPSReceiver().removeGPSPositionListener(this);
                } catch (Exception ex) {
                    log.error("gpsPositionEvent() runs during sync due to a gps event into", ex);
                }
            } else {
                log.debug("rmc record is invalid, not useful for time sync");
            }
        } else {
            log.debug("no RMC record in event, can't sync time");
        }
    }

    public void initService(Properties serviceProps) throws Exception {
        gpsService = (GPSService) InfomanIOUtil
                .getSharedInstance()
                .getServiceImpl("infoman.service.gps");
        if (gpsService == null) {
            throw new Exception("no gps service configured");
        }

        // SystemTime must be configured before the timer is scheduled, because the first run
        // starts with no delay and calls adjust.
        systemTime = new KernelTimeImpl();

        systemTime.configure(serviceProps);

        // Without the "gps" setting no timer is created, and syncs happen only through forceSync
        // or gpsPositionEvent.
        if ("gps".equalsIgnoreCase(serviceProps.getProperty("infoman.timesync"))) {

            timer = new Timer();
            timer.schedule(this,
                    0,
                    ConfigParserUtil.getLong(serviceProps, "infoman.timesync.interval"));
        }

        String deviceTyp = gpsService.getGPSReceiver().getDeviceType();

        // A key suffixed with the receiver's device type takes precedence; otherwise the generic
        // key is used and a warning records the missing device entry.
        if (ConfigParserUtil.isConfigurationAvailable(serviceProps, "infoman.timesync.gpsParserTimeOffset." + deviceTyp)) {
            gpsParserTimeOffset = ConfigParserUtil
                    .getInteger(serviceProps, "infoman.timesync.gpsParserTimeOffset." + deviceTyp);
        } else {
            gpsParserTimeOffset = ConfigParserUtil
                    .getInteger(serviceProps, "infoman.timesync.gpsParserTimeOffset");
            if (log.isWarnEnabled()) {
                log.warn(new StringBuffer()
                        .append("gpsParserTimeOffset not implemented for gps.device.typ='")
                        .append(deviceTyp)
                        .append("'")
                        .toString());
            }
        }

        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer()
                    .append("deviceTyp: ")
                    .append(deviceTyp)
                    .toString());
            log.trace(new StringBuffer()
                    .append("gpsParserTimeOffset: ")
                    .append(gpsParserTimeOffset)
                    .toString());
        }
    }

    /**
     * Timer entry point: a successful sync notifies listeners and detaches from GPS events, and a
     * failed one reports the exception to listeners. The outer catch keeps anything else from
     * escaping, which would otherwise end the Timer thread.
     */
    public void run() {
        try {
            try {
                syncTime();
                fireSuccesfulSync();

                gpsService.getGPSReceiver().removeGPSPositionListener(this);
            } catch (Exception e) {
                log.error("runs during sync into", e);
                fireSyncError(e);
            }

            log.debug("endsync");
        } catch (Exception e) {
            log.error("runs into", e);
        }
    }

    protected void dumpTimeAccuracy() {
        if (log.isTraceEnabled()) {
            log.trace(NTPUtil.dumpTimeAccuracy());
        }
    }

    /**
     * NTP accuracy is traced before and after the adjustment so the effect of the sync can be
     * compared.
     */
    protected void syncTime() throws Exception {
        log.trace("start sync");
        dumpTimeAccuracy();

        long currentOffset = getCurrentOffset();

        systemTime.adjust(currentOffset);

        dumpTimeAccuracy();
        log.debug("succesful sync");

    }
}
