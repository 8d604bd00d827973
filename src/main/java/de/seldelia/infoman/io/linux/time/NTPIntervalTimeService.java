/*
 * Keeps the local clock aligned with NTP servers. initService must run first: it loads the server
 * list, sets the NTP client timeout and, when interval NTP sync is configured, schedules this
 * object on a Timer. Each timer tick calls run, which calls forceSync. forceSync tries the servers
 * in order and adjusts the system clock by the first offset obtained. getCurrentTime only computes
 * a corrected time and never changes the clock.
 */
package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.io.Singleton;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NTPIntervalTimeService
        extends AbstractTimeService
        implements TimeService, Singleton {

    private static final Log log = LogFactory.getLog(NTPIntervalTimeService.class);
    private static final String TIMESYNC_NTP_TYPE_KEY = "infoman.timesync.type";
    private static final String TIMESYNC_NTP_SYNC_INTERVAL_KEY = "infoman.timesync.interval";
    /**
     * One client is shared by every query; its timeout is set in initService.
     */
    private final NTPUDPClient ntp = new NTPUDPClient();
    private SystemTime systemTime;
    private Timer timer;
    private String[] timeSyncServers;

    public NTPIntervalTimeService() {
        super(log);
    }

    public Date forceSync() throws Exception {
        Exception ex = null;

        if (timeSyncServers.length == 0) {

            ex = new IllegalStateException("not time servers configured");
            fireSyncError(ex);
            throw ex;
        }

        boolean haveTimeSync = false;

        // Servers are tried in configured order, stopping at the first success. Each failing
        // server fires its own error event, so listeners may see several errors before a success.
        for (int i = 0; i < timeSyncServers.length; i++) {

            try {
                sync(timeSyncServers[i]);
                haveTimeSync = true;
                break;
            } catch (Exception e) {
                log.error("runs into", e);
                ex = e;
                fireSyncError(e);
            }
        }

        // When every server failed, ex holds the last server's exception, which is reported once
        // more and thrown.
        if (!haveTimeSync) {

            if (ex == null) {
                ex = new Exception("time sync wasn't succesful");
            }
            fireSyncError(ex);
            throw ex;
        } else {
            fireSuccesfulSync();
        }
        // The local clock is read after the adjustment, so the result already reflects the applied
        // offset.
        return new Date();
    }

    public Date getCurrentTime() throws IOException {
        IOException lastEx = null;
        for (int i = 0; i < timeSyncServers.length; i++) {
            try {
                TimeInfo ntpTime = getComputedTimeInfo(timeSyncServers[i]);
                Long offset = ntpTime.getOffset();
                // The offset is in milliseconds: with a local clock of 1000 and an offset of 250,
                // the result is 1250. A null offset fails on unboxing and is wrapped by the second
                // catch.
                return new Date(System.currentTimeMillis() + offset.longValue());
            } catch (IOException ex) {
                log.error("runs into", ex);
                lastEx = ex;
            } catch (Exception ex) {
                log.error("runs into", ex);
                lastEx = new IOException(ex);
            }
        }
        // lastEx stays null only when the server list is empty.
        if (lastEx != null) {
            throw lastEx;
        }
        throw new IOException("not time servers configured");
    }

    public void initService(Properties serviceProps) throws Exception {

        timeSyncServers = NTPUtil.getNTPServers(serviceProps);

        systemTime = new KernelTimeImpl();


        // 10000 ms timeout for each NTP request.
        ntp.setDefaultTimeout(10000);


        if ("ntp".equalsIgnoreCase(serviceProps.getProperty("infoman.timesync"))
                && ("interval".equalsIgnoreCase(serviceProps.getProperty(TIMESYNC_NTP_TYPE_KEY)))) {
            timer = new Timer();
            // The first sync runs immediately. Later syncs run at a fixed delay of the configured
            // interval in milliseconds. A missing interval property makes parseInt throw.
            timer.schedule(this,
                    0,
                    Integer.parseInt(serviceProps.getProperty(TIMESYNC_NTP_SYNC_INTERVAL_KEY)));
        }
 
    }

    /**
     * Exceptions are caught here because an exception escaping a TimerTask would stop the Timer's
     * thread and end all further syncs.
     */
    public void run() {
        try {
            forceSync();
        } catch (Exception e) {
            log.error("runs into", e);
        }
    }

    protected TimeInfo getComputedTimeInfo(String timeServerAddress) throws UnknownHostException, IOException {
        InetAddress timeServer;

        // Get hostname
        timeServer = InetAddress.getByName(timeServerAddress);

        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer()
                    .append("get time from ")
                    .append(timeServer)
                    .toString());
        }

        TimeInfo timeInfo = ntp.getTime(timeServer);
        // computeDetails derives the offset and delay from the packet timestamps.
        timeInfo.computeDetails();
        return timeInfo;
    }

    protected void sync(String timeServerAddress) throws Exception {
        TimeInfo timeInfo = getComputedTimeInfo(timeServerAddress);

        Long offset = timeInfo.getOffset();
        // A null offset leaves the clock unchanged, yet forceSync still counts it as a successful
        // sync.
        if (offset != null) {
            systemTime.adjust(offset.longValue());
        }
        if (log.isTraceEnabled()) {
            log.trace(NTPUtil.dumpTimeAccuracy(timeInfo));
        }


    }
}
