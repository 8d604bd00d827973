/*
 * Sets up the OpenNTP daemon under minit and copies the system clock into the hardware clock on a
 * repeating timer. When infoman.timesync is "ntp" and infoman.timesync.type is not "interval",
 * initService fetches the shared exec service, adds the ntpd service to the dependencies of the
 * minit "services" entry, and writes any configured NTP servers into ntpConf. It then creates the
 * minit service definitions, restarts ntpd if any step reported a change, and schedules this
 * object on a Timer. run and forceSync both execute "hwclock -w" through execService, which only
 * initService assigns.
 */
package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * abstraction for open ntpd daemon service.
 *
 */
public class OpenNTPTimeService extends AbstractTimeService implements TimeService,
                                                                       Singleton {
    static Class openNTPTimeServiceClass;
    /**
     * The logger is keyed by this class, which loadClass resolves by name and caches in
     * openNTPTimeServiceClass.
     */
    private static final Log log = LogFactory.getLog(openNTPTimeServiceClass ==
                                                     null ?
                                                     (openNTPTimeServiceClass =
                                                          loadClass("de.seldelia.infoman.io.linux.time.OpenNTPTimeService")) :
                                                     openNTPTimeServiceClass);
    private ExecService execService;
    private File ntpConf = new File("/etc/ntpd.conf");
    private Timer timer;

    /**
     * default Constructor
     */
    public OpenNTPTimeService() {
        super(log);
    }

    /**
     * writes the system time into the hardware clock
     *
     * @return the time after synced
     */
    public Date forceSync() throws Exception {
        // run logs failures instead of throwing, so a date is returned even when the hardware
        // clock write failed.
        run();

        return new Date();
    }

    /**
     * not supported by this service
     *
     * @throws UnsupportedOperationException always
     */
    public Date getCurrentTime() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @return the ntpConf
     */
    public File getNtpConf() {
        return ntpConf;
    }

    /**
     * configure using configuration
     *
     * @param properties
     */
    public void initService(Properties properties) throws Exception {
        if ("ntp".equalsIgnoreCase(properties.getProperty("infoman.timesync")) &&
            !"interval".equalsIgnoreCase(properties.getProperty("infoman.timesync.type"))) {
            // If initService never reaches this line, execService stays null, and run then fails
            // inside its try block and only logs the error.
            execService =
                    (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

            MinitUtil minit = new MinitUtil();

            MinitService services = minit.get("services");

            MinitService openNtpd =
                MinitParser.parse(properties, "infoman.timesync.service.openntpd");
            MinitService syslogd = MinitParser.parse(properties, "infoman.service.syslog");

            DependsBuilder depends = new DependsBuilder(services.getDepends());
            // The dependency list is rebuilt with openNtpd added and written back to the services
            // entry before that entry is created below.
            depends.add(openNtpd, 2,
                        "services/thttpd");
            services.setDepends(depends.getDepends());

            String[] servers = NTPUtil.getNTPServers(properties);
            // updated collects the results of the steps below, and the restart check reads only
            // its final isValue().
            NotResetableBoolean updated = new NotResetableBoolean();

            // An empty server list leaves ntpConf untouched.
            if (servers.length > 0) {
                updated.setValue(NTPUtil.setNTPServers(servers, ntpConf));
            }

            // All three definitions are created in this order, whether or not the earlier ones
            // reported a change.
            updated.setValue(minit.create(services));
            updated.setValue(minit.create(syslogd));
            updated.setValue(minit.create(openNtpd));

            if (updated.isValue()) {
                MSVC.restart(openNtpd);
            }

            // The interval is in milliseconds and serves as both the first delay and the period.
            long interval = getSyncInterval(properties);
            if (interval > 0) {
                timer = new Timer();
                timer.schedule(this, interval, interval);
            } else {
                log.warn("hwclock sync disabled due to non-positive sync interval");
            }
        }
    }

    /**
     * writes the system time into the hardware clock
     */
    public void run() {
        try {
            this.execService.executeBlocking(new String[] {
                                             "hwclock", "-w"
                                             });
        } catch (Exception ex) {
            log.error("runs during sync hardware clock into", ex);
        }
    }

    /**
     * @param ntpConf the ntpConf to set
     */
    public void setNtpConf(File ntpConf) {
        this.ntpConf = ntpConf;
    }

    /**
     *
     * @param properties
     * @return interval
     */
    protected long getSyncInterval(Properties properties) {
        // The default is 60 * 60 * 1000 = 3600000 ms, which is one hour.
        long interval = 60 * 60 * 1000;

        // io.rtc.hwclockSync.interval takes precedence over infoman.timesync.interval. A missing
        // or unparsable value makes Long.parseLong throw NumberFormatException, which is logged,
        // and the default is kept. For example, "1800000" gives half an hour, while "abc" keeps
        // one hour.
        if (ConfigParserUtil.isConfigurationAvailable(properties,
                                                      "io.rtc.hwclockSync.interval")) {
            try {
                interval =
                        Long.parseLong(properties.getProperty("io.rtc.hwclockSync.interval"));
            } catch (NumberFormatException ex) {
                log.error("runs into", ex);
            }
        } else {
            try {
                interval =
                        Long.parseLong(properties.getProperty("infoman.timesync.interval"));
            } catch (NumberFormatException ex) {
                log.error("runs into", ex);
            }
        }

        return interval;
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so the static logger setup fails with
     * an error instead of a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
