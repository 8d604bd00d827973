/*
 * Keeps the system clock aligned with GPS time. initService looks up the shared GPS service,
 * creates a kernel clock adjuster, can schedule this object on a Timer, picks a parser delay for
 * the receiver type and registers it as a position listener. The timer's run and each trusted RMC
 * event both call syncTime. syncTime measures the gap between the RMC time and the local time the
 * event was received, then hands that gap to SystemTime.adjust. After a sync succeeds the position
 * listener is removed, so later syncs come only from the timer.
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
 
    private final static Log log = LogFactory.getLog(GPSTimeService.class);

    private GPSService gpsService;

    private SystemTime systemTime;

    private Timer timer = null;

    /**
     * Delay in ms added to every measured offset. It stays 571 when initService returns early
     * because infoman.geo is off; otherwise initService replaces it.
     */
    private int gpsParserTimeOffset = 571;



    public GPSTimeService() {
        super(log);
    }



    /**
     * Returns the GPS date of the latest RMC record, not the adjusted system clock.
     */
    public Date forceSync() throws Exception {
        syncTime();
        return getCurrentTime();
    }



    /**
     * Liefert die Zeitabweichung.
     * @return Die Zeitabweichung in ms der lokalen Systemzeit gegenüber der
     *              GPS-Zeit. negative Zahlen bedeuten, das die lokale Systemzeit 
     *              vor der GPS-Zeit geht.
     */
    public long getCurrentOffset() throws IOException {
        // Any null along the chain (no gpsService, no receiver, no RMC record) becomes an
        // IOException here. gpsService is null when infoman.geo is disabled.
        try {
            RMC rmc = (RMC) gpsService.getGPSReceiver().getRecord("RMC");
            // Only status 'V' is rejected; any other status is accepted as a valid fix.
            if (rmc.getStatus() == 'V') {
                throw new IOException("no time for sync available. RMC is invalid. "+rmc);
            }

            if (log.isTraceEnabled()) {
                log.trace("rmc.getDate().getTime():"+rmc.getDate().getTime());
                log.trace("rmc.getEventTime():"+rmc.getEventTime());
            }

            // Die GPS-Zeit wird mit der lokalen Zeit des Events verglichen.
            // Dies muss allerdings ergänzt werden um die Laufzeit für den
            // Paketparser, daher wird der gpsParserTimeOffset Wert darauf gerechnet
            long result = (rmc.getDate().getTime() - rmc.getEventTime()) + gpsParserTimeOffset;

            return result;
        } catch (NullPointerException ex) {
            throw new IOException("gps receiver is disabled");
        }
    }



    /**
     * Unlike getCurrentOffset, no parser delay is applied to this date.
     */
    public Date getCurrentTime() throws IOException {
        try {
            RMC rmc = (RMC) gpsService.getGPSReceiver().getRecord("RMC");
            if (rmc.getStatus() == 'V') {
                throw new IOException("no time for sync available. RMC is invalid. "+rmc);
            }
    
            return rmc.getDate();
        } catch (NullPointerException ex) {
            throw new IOException("gps receiver is disabled");
        }
    }



    public void gpsPositionEvent(GPSPositionEvent event) {
        RMC rmc = (RMC) event.getNMEARecord("RMC");
        if (rmc != null) {
            // The listener is removed only after syncTime succeeds; after a failure it stays
            // registered, and the next trusted RMC event tries again.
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



    public void initService(Properties properties)
            throws Exception {

        // When geo is off, systemTime, timer and listener are never set up.
        if (ConfigParserUtil.parseBoolean(
                properties.getProperty("infoman.geo", 
                        "false"))) {
            gpsService = (GPSService) (InfomanIOUtil.getSharedInstance().getServiceImpl(
                    "infoman.service.gps"));
            if (gpsService == null) {
                throw new Exception("no gps service configured");
            }
        } else {
            log.warn("no infoman gps configured");
            return;
        }

        systemTime = new KernelTimeImpl();
        systemTime.configure(properties);


        // Den Timer feuern um die Systemzeit zu setzen
        if ("gps".equalsIgnoreCase(properties.getProperty("infoman.timesync"))) {
            // A delay of 0 runs the first sync at once, then repeats every
            // infoman.timesync.interval ms. timer.schedule(this, ...) makes run() the periodic
            // task.
            timer = new Timer();
            timer.schedule(this, 0, 
                    ConfigParserUtil.getLong(properties, "infoman.timesync.interval"));
        }

        String deviceTyp = 
            gpsService.getGPSReceiver().getDeviceType();
        // A device-specific key, the generic key plus "." plus the device type, takes precedence
        // over the generic infoman.timesync.gpsParserTimeOffset.
        if (ConfigParserUtil.isConfigurationAvailable(properties, 
                "infoman.timesync.gpsParserTimeOffset."+deviceTyp)) {
            gpsParserTimeOffset = 
                ConfigParserUtil.getInteger(properties, 
                        "infoman.timesync.gpsParserTimeOffset."+deviceTyp);
        } else {
            gpsParserTimeOffset = 
                ConfigParserUtil.getInteger(properties, 
                        "infoman.timesync.gpsParserTimeOffset");
            if (log.isWarnEnabled()) {
                log.warn("gpsParserTimeOffset not implemented for "+
                        "gps.device.typ='"+deviceTyp+"'");
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("deviceTyp: "+deviceTyp);
            log.trace("gpsParserTimeOffset: "+gpsParserTimeOffset);
        }

        // Registered last, so events arrive only after systemTime and gpsParserTimeOffset are set.
        gpsService.getGPSReceiver().addGPSPositionListener(this);
    }

    /**
     * Success notifies sync listeners and stops event-driven syncing; failure is logged and passed
     * to fireSyncError. The outer catch keeps exceptions from escaping into the timer thread.
     */
    public void run() {
        try {
            try {
                syncTime();
                fireSuccesfulSync();
                gpsService.getGPSReceiver().removeGPSPositionListener(this);
            } catch (Exception ex) {
                log.error("runs during sync into", ex);
                fireSyncError(ex);
            }
            log.debug("endsync");
        } catch (Exception ex) {
            log.error("runs into", ex);
        }

    }

    /**
     * Protokolliert am TRACE Level die Abweichungen zu NTP-Servern,
     */
    protected void dumpTimeAccuracy() {
        if (log.isTraceEnabled()) {
            log.trace(NTPUtil.dumpTimeAccuracy());
        }
    }


    /**
     * synchronized because the timer thread and the GPS event thread can both call this. Accuracy
     * is logged before and after adjust so the effect can be compared.
     */
    protected synchronized void syncTime()
            throws Exception {
        log.trace("start sync");
        dumpTimeAccuracy();
        long timeOffset = getCurrentOffset();
        systemTime.adjust(timeOffset);

        dumpTimeAccuracy();
        log.debug("succesful sync");
    }

}
