/*
 * Builds a downtime report and queues it as an event when the configuration enables it. It
 * collects the OS uptime, the power-management status time and figures from a mika log found by
 * findAndAnalyzeMikaLog, and writes them as key=value strings. WwtEventBuilder turns these into a
 * type-5 scanman message, which is added to Main.eventQueue. If an exception occurs while the data
 * is gathered, a scanman message naming the method and the exception is queued in its place.
 */
package de.seldelia.infoman;

import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.Uptime;
import de.seldelia.infoman.io.phytec.PowerManagementEvent;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.FileLastModifiedComparator;
import de.seldelia.util.io.PatternFilenameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BootAnalyzer
{
    private static final Log log = LogFactory.getLog(BootAnalyzer.class);

    /**
     * Only static methods are offered, so no instances are created.
     */
    private BootAnalyzer()
    {
    }

    /**
     * calculate and create bootDownTimeMessage
     * 
     * @param _configuration
     *            the configuration
     */
    public static void createAnalyzeDowntimeMessage(final Properties _configuration)
    {
        log.trace("Boot Analyzer");
        if (!ConfigParserUtil.parseBoolean(_configuration.getProperty("infoman.boot.analyzeMessage")))
            return;
        try
        {
            final InfomanEnvInformation envInfo;
            envInfo = (InfomanEnvInformation) InfomanIOUtil
                    .getSharedInstance().getServiceImpl("infoman.service.envinfo");
            final PowerManagement powerManagement;
            powerManagement = (PowerManagement) InfomanIOUtil
                    .getSharedInstance().getServiceImpl("infoman.service.power");
            // Casting through Object lets this compile whatever getStatus declares; a status that
            // is not a PowerManagementEvent throws ClassCastException, which the catch below
            // reports.
            final PowerManagementEvent lastBootReason = (PowerManagementEvent) (Object) powerManagement.getStatus();
            final Collection keyValuePairs = new ArrayList();
            final Uptime uptime = envInfo.getUptime();
            keyValuePairs.add("OPSysUp=" + uptime.getUptimeStr());
            // An uptime of at most 120000 ms means the operating system itself started recently.
            // For example, 90000 ms gives "Reboot=Pwr/WD/App", while 300000 ms gives "AppRestart".
            if (uptime.getUptimeMS() <= 120000L) // = 2min
            {
                keyValuePairs.add("Reboot=Pwr/WD/App");
            }
            else
            {
                keyValuePairs.add("AppRestart");
            }
            keyValuePairs.add("PM=" + lastBootReason.getTime());

            // Returns null when no suitable log exists, and then only the uptime and power entries
            // are sent.
            final MikaLog mikaLog = BootAnalyzer.findAndAnalyzeMikaLog("/home/infoman");
            if (mikaLog != null)
            {
                keyValuePairs.add("NotStartC=" + mikaLog.getPrviousAppNotStartedCounter());
                keyValuePairs.add("EC=" + mikaLog.getExitCode());
                keyValuePairs.add("GRef=" + mikaLog.getGlobalReferences());
                keyValuePairs.add("LC=" + mikaLog.getLockCount());
                keyValuePairs.add("ThreadC=" + mikaLog.getThreadCount());
                keyValuePairs.add("M=" + mikaLog.getAvailableMemory() + "/" + mikaLog.getUsedMemory());
                keyValuePairs.add("StopLAvg=" + mikaLog.getLoadAverageAfter());
                // Missing timestamps and duration are left out instead of being written as "null".
                if (mikaLog.getMikaStartTimeStamp() != null)
                    keyValuePairs.add("LastStart=" + mikaLog.getMikaStartTimeStamp());
                if (mikaLog.getMikaStopTimeStamp() != null)
                    keyValuePairs.add("LastStop=" + mikaLog.getMikaStopTimeStamp());
                if (mikaLog.getDuration() != null)
                    keyValuePairs.add("Dur=" + mikaLog.getDuration());
            }

            // The raw Collection yields an Object[], which cannot be cast to String[], so each
            // element is copied into a String array.
            final Object[] objArr = keyValuePairs.toArray();
            final String []strArr = new String[objArr.length];
            System.arraycopy(objArr, 0, strArr, 0, objArr.length);

            final Properties scanManMsg =
                    WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                            5,
                            strArr);
            Main.eventQueue.add(scanManMsg);
        }
        catch (Exception ex)
        {
            log.error("createAnalyzeDowntimeMessage() runs into", ex);
            // The fallback payload is the method name, the exception class and its message, which
            // may be null.
            final Properties scanManMsg =
                    WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
                            new String[] { "createAnalyzeDowntimeMessage", ex.getClass().getName(),
                                    ex.getMessage() });
            Main.eventQueue.add(scanManMsg);

        }
    }

    /**
     * Parses the mika log files of the given directory, sorted by last modification and skipping the first one,
     * and returns the first log in which an application start was detected, together with the number of logs
     * checked before it without one.
     */
    protected static MikaLog findAndAnalyzeMikaLog(final String _mikaPath)
    {
        // When the directory does not exist or cannot be listed, listFiles returns null and the
        // sort throws, and the caller's catch handles it.
        final File[] mikaLogFiles =
                (new File(_mikaPath)).listFiles(new PatternFilenameFilter("mika_*.log", null));
        Arrays.sort(mikaLogFiles, new FileLastModifiedComparator());

        int prviousAppNotStartedCounter = 0;
        // Index 0 is always skipped, so with fewer than two files null is returned. With files a,
        // b, c, where b has no start and c has one, c is returned with counter 1.
        if (mikaLogFiles.length > 1)
            for (int i = 1; i < mikaLogFiles.length; i++)
            {
                try
                {
                    final MikaLog mikaLog = MikaLog.parse(mikaLogFiles[i]);
                    if (mikaLog.isApplicationStartDetected())
                    {
                        mikaLog.setPrviousAppNotStartedCounter(prviousAppNotStartedCounter);
                        return mikaLog;
                    }
                    else
                        prviousAppNotStartedCounter++;
                }
                catch (Exception ex)
                {
                    // A file that fails to parse is logged and skipped without raising the
                    // counter.
                    log.error("runs during find and parse of " + mikaLogFiles[i] + " into", ex);
                }
            }

        return null;
    }

}
