/*
 * Reads a text log file line by line and fills one MikaLog with values found by plain substring
 * matching: thread and lock counts, global references, memory figures, exit code, the current
 * thread name, and load average and uptime before and after. Each line runs through one if/else
 * chain, so only the first keyword that matches is used, and a line that fails to parse is logged
 * and skipped. The first "load average:" line supplies the start timestamp and the exit-code line
 * the stop timestamp. Once both are known, parse derives the duration; getUpTime computes the same
 * difference on demand.
 */
package de.seldelia.infoman;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// [julievm] 3.1g UTC Tue Apr 1 11:14:07 2008 up 29 min, load average: 1175,03, 1404,13, 813,62
public class MikaLog {
  private static final Log log = LogFactory.getLog(MikaLog.class);

  //Mon Jul 30 21:57:11 UTC 2007
  private static final SimpleDateFormat simpleDate = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

  /**
   * Cuts the line at the first " up " and keeps what follows " UTC ", so "h v UTC d up 5 min, load
   * average: ..." yields "d". A line without " up " makes substring throw, which the caller's
   * per-line catch logs.
   */
  public static String extractDateFromFirstLine(String line) {
    int fistIgnoredChar = line.indexOf(" up ");
    line = line.substring(0, fistIgnoredChar);
    fistIgnoredChar = line.indexOf(" UTC ") + " UTC ".length();
    line = line.substring(fistIgnoredChar);
    return line;
  }

  private Date duration;
  private Date mikaStartTimeStamp;
  private Date mikaStopTimeStamp;
  private File file;
  private String currentThread;
  private String loadAverageAfter;
  private String loadAverageBefore;
  private String uptimeAfterStart;
  private String uptimeBeforeStart;

  private boolean applicationStartDetected;

  private int exitCode;
  private int globalReferences;
  private int lockCount;
  private int prviousAppNotStartedCounter;
  private int threadCount;
  private long availableMemory;
  private long totalMemory;
  private long usedMemory;

  /**
   * Only parse creates instances, and each one reapplies UTC to the shared static formatter that
   * parseDate uses.
   */
  private MikaLog() {
    simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public String getCurrentThread() {
    return this.currentThread;
  }

  public Date getDuration() {
    return this.duration;
  }

  public File getFile() {
    return this.file;
  }

  public int getGlobalReferences() {
    return this.globalReferences;
  }

  public String getLoadAverageAfter() {
    return this.loadAverageAfter;
  }

  public String getLoadAverageBefore() {
    return this.loadAverageBefore;
  }

  public int getLockCount() {
    return this.lockCount;
  }

  public Date getMikaStartTimeStamp() {
    return this.mikaStartTimeStamp;
  }

  public Date getMikaStopTimeStamp() {
    return this.mikaStopTimeStamp;
  }

  public int getPrviousAppNotStartedCounter() {
    return this.prviousAppNotStartedCounter;
  }

  public int getThreadCount() {
    return this.threadCount;
  }

  public long getTotalMemory() {
    return this.totalMemory;
  }

  /**
   * Milliseconds from start to stop timestamp, or -1 when either line was absent or failed to
   * parse.
   */
  public long getUpTime() {
    if (mikaStopTimeStamp != null && mikaStartTimeStamp != null) {
      return mikaStopTimeStamp.getTime() - mikaStartTimeStamp.getTime();
    } else {
      return -1;
    }
  }

  public String getUptimeAfterStart() {
    return this.uptimeAfterStart;
  }

  public String getUptimeBeforeStart() {
    return this.uptimeBeforeStart;
  }

  /**
   * Reads the whole file into memory first, so an unreadable file throws here, while a bad line
   * only logs and leaves its field at its default.
   */
  public static MikaLog parse(File mikaLogFile) throws Exception {
    MikaLog mikaLog = new MikaLog();
    mikaLog.file = mikaLogFile;
    List logLines = FileUtils.readLines(mikaLogFile);
    Iterator iterator = logLines.iterator();
    while (iterator.hasNext()) {
      String line = (String) iterator.next();
      try {
        /**
        Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
        Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
        Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
        Locked by GC_mark_stack_pop_thread (info: Java Thread "GC_mark_stack_pop_thread" (id: 0x55970c00))
        Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
        Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
        Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
        */
        if (StringUtils.contains(line, "Infoman Application")) {
          // Branch order matters because a line is tested against the keywords in sequence.
          // "Total" is checked before "Available" and "Used", and "(id: 0x" before "Locked by", so
          // a line containing several keywords goes to the earlier branch.
          mikaLog.applicationStartDetected = true;
        } else if (StringUtils.contains(line, "(id: 0x")) {
        // Java Thread "GC_mark_stack_pop_thread" (id: 0x00fe9c00)
        	mikaLog.threadCount++;
        } else if (StringUtils.contains(line, "Locked by")) {
          //Locked by MacroThread_name (info: Java Thread "MacroThread_name" (id: 0x55960c00))
          mikaLog.lockCount++;
        } else if (StringUtils.contains(line, "Global References:")) {
          //Global References: 4
          mikaLog.globalReferences = Integer.parseInt(line.substring(line.indexOf(":") + 2));
        } else if (StringUtils.contains(line, "Total")) {
          //Total: 9475520
          mikaLog.totalMemory = Long.parseLong(line.substring(line.indexOf(":") + 3));
        } else if (StringUtils.contains(line, "Available")) {
          //Available: 6641056
          mikaLog.availableMemory = Long.parseLong(line.substring(line.indexOf(":") + 3).trim());
        } else if (StringUtils.contains(line, "Used")) {
          //Used: 2834464
          mikaLog.usedMemory = Long.parseLong(line.substring(line.indexOf(":") + 3).trim());
        } else if (StringUtils.contains(line, "exit code")) {
          //Mon Jul 30 21:57:11 UTC 2007 exit code : 0
          mikaLog.mikaStopTimeStamp = parseDate(line.substring(0, line.indexOf("exit code") -1));
          // The exit code is the text two characters past the last colon, so "... exit code : 0"
          // gives 0. The stop timestamp is everything before the space preceding "exit code".
          mikaLog.exitCode = Integer.parseInt(line.substring(line.lastIndexOf(":") + 2));
        } else if (StringUtils.contains(line, "load average:")) {
          // Takes the text two characters after the last colon, i.e. the three averages as one
          // string, without parsing them.
          String loadAvg = line.substring(line.lastIndexOf(":") + 2);
          // Only the first load-average line finds this still null, so it becomes the "before"
          // sample and all later ones overwrite the "after" sample.
          if (mikaLog.loadAverageBefore == null) {
            mikaLog.loadAverageBefore = loadAvg;
            //[julievm] 2.2p UTC Mon Jul 30 21:54:12 2007 up 49 min, load average: 1613,16, 1794,16, 894,23
            int begin = line.indexOf("up ") + "up ".length();
            // The uptime is the text between "up " and ", load average:", e.g. "up 49 min, load
            // average:" gives "49 min".
            int end = line.indexOf(", load average:", begin);
            mikaLog.uptimeBeforeStart = line.substring(begin, end);
            String dateString = extractDateFromFirstLine(line);
            // The start timestamp comes only from this first load-average line, so getUpTime and
            // duration depend on it.
            mikaLog.mikaStartTimeStamp = parseDate(dateString);
          } else {
            mikaLog.loadAverageAfter = loadAvg;
            //[julievm] 2.2p UTC Mon Jul 30 21:57:01 2007 up 52 min, load average: 1954,51, 2238,47, 1129,92
            int begin = line.indexOf("up ") + "up ".length();
            int end = line.indexOf(", load average:", begin);
            mikaLog.uptimeAfterStart = line.substring(begin, end);
          }

          //"Current thread is "MacroThread_I/O thread #2 (Spithra)"" as quoted string
        } else if (line.startsWith("Current thread is \"")) {
          // Removes the prefix and then the last character, the closing quote, leaving the bare
          // thread name.
          mikaLog.currentThread = StringUtils.remove(line, "Current thread is \"");
          mikaLog.currentThread = mikaLog.currentThread.substring(0,
                  mikaLog.currentThread.length() -1);
        }
      } catch (Exception ex) {
        // Per-line catch: parsing continues with the next line and the values already collected
        // stay.
        if (log.isErrorEnabled()) {
          log.error("parse of '" + mikaLogFile.getAbsolutePath()
                  + "' runs during '" + line + "' into ", ex);
        }
      }
    }
    // Duration is stored as a Date whose millisecond value is the elapsed time, e.g. a start at
    // 1000 ms and a stop at 4000 ms give new Date(3000).
    if (mikaLog.mikaStartTimeStamp != null & mikaLog.mikaStopTimeStamp != null) {
      mikaLog.duration =
              new Date(mikaLog.mikaStopTimeStamp.getTime()
                      - mikaLog.mikaStartTimeStamp.getTime());
    }

    return mikaLog;
  }

  public long getAvailableMemory() {
    return this.availableMemory;
  }

  public int getExitCode() {
    return this.exitCode;
  }

  public long getUsedMemory() {
    return this.usedMemory;
  }

  public boolean isApplicationStartDetected() {
    return this.applicationStartDetected;
  }

  /**
   * Parse never sets this counter; it is set only through this setter.
   */
  public void setPrviousAppNotStartedCounter(int prviousAppNotStartedCounter) {
    this.prviousAppNotStartedCounter = prviousAppNotStartedCounter;
  }

  /**
   * Strips " UTC" so the rest matches the "EEE MMM d HH:mm:ss yyyy" pattern, read in UTC; a
   * mismatch throws ParseException.
   */
  protected static Date parseDate(String dateStr) throws Exception {
    dateStr = StringUtils.replace(dateStr, " UTC", "");
    return simpleDate.parse(dateStr);
  }
}
