/*
 * Builds a summary of one runtime log file: the static parse method reads every line and fills a
 * new instance, which the getters then expose read-only. Each line is checked against marker
 * substrings in a fixed order, and only the first match is used, so a line containing both "Total"
 * and "Available" counts as total memory. Thread and lock figures are counted per matching line,
 * numeric figures are cut from the text after a colon, and the start and stop times are parsed
 * from the text before their markers. The not-started counter is never set by parse and is only
 * filled through its setter.
 */
package de.seldelia.infoman;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class MikaLog {
  private Date duration;
  private Date mikaStartTimeStamp;
  private Date mikaStopTimeStamp;
  private File file;
  private String loadAverage;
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
   * Private so that parse is the only way to create an instance.
   */
  private MikaLog() {
    
  }
  
  
  /**
   * @return Returns the duration.
   */
  public Date getDuration() {
    return duration;
  }
  /**
   * @return Returns the file.
   */
  public File getFile() {
    return file;
  }
  
  /**
   * @return Returns the loadAverage.
   */
  public String getLoadAverage() {
    return loadAverage;
  }
  
  /**
   * @return Returns the lockCount.
   */
  public int getLockCount() {
    return lockCount;
  }
  
  /**
   * @return Returns the mikaStartTimeStamp.
   */
  public Date getMikaStartTimeStamp() {
    return mikaStartTimeStamp;
  }
  /**
   * @return Returns the mikaStopTimeStamp.
   */
  public Date getMikaStopTimeStamp() {
    return mikaStopTimeStamp;
  }
  
  /**
   * @return Returns the prviousAppNotStartedCounter.
   */
  public int getPrviousAppNotStartedCounter() {
    return prviousAppNotStartedCounter;
  }
  
  /**
   * Any I/O, date or number format error ends the parse and propagates to the caller as an
   * exception.
   */
  public static MikaLog parse(File mikaLogFile) throws Exception {
    MikaLog ml = new MikaLog();
    ml.file = mikaLogFile;
    
    List logLines = FileUtils.readLines(mikaLogFile);
    Iterator ir = logLines.iterator();
    
    SimpleDateFormat simpleDate = null;
    // One formatter serves both timestamps; the US locale keeps English day and month names
    // parseable on any default locale.
    simpleDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
    while (ir.hasNext()) {
      String line = (String)ir.next();
      if (StringUtils.contains(line, "mika start")) {
        // The text before "mika", minus the separating space, is the timestamp; "UTC " is removed
        // because the pattern has no time-zone field.
        ml.mikaStartTimeStamp = simpleDate.parse(StringUtils.remove(
						line.substring(0, line.indexOf("mika")-1), "UTC "));
      } else if (StringUtils.contains(line, "Infoman Application")) {
    	ml.applicationStartDetected = true;
      } else if (StringUtils.contains(line, "(id: 0x")) {
        // Each matching line adds one thread, so the count is the number of such lines, not a
        // value read from the log.
        ml.threadCount++;
      } else if (StringUtils.contains(line, "Locked by")) {
        ml.lockCount++;
      } else if (StringUtils.contains(line, "Global References:")) {
        // Skips the colon and one space; the rest is parsed untrimmed, so trailing characters
        // cause a NumberFormatException.
        ml.globalReferences = Integer.parseInt(line.substring(line.indexOf(":")+2));
      } else if (StringUtils.contains(line, "Total")) {
            // Skips the colon plus two more characters and, unlike the next two branches, does not
            // trim.
            ml.totalMemory = Long.parseLong(line.substring(line.indexOf(":")+3));
      } else if (StringUtils.contains(line, "Available")) {
        ml.availableMemory = Long.parseLong(line.substring(line.indexOf(":")+3).trim());
      } else if (StringUtils.contains(line, "Used")) {
        ml.usedMemory = Long.parseLong(line.substring(line.indexOf(":")+3).trim());
      } else if (StringUtils.contains(line, "exit code")) {
	    // Same cut as the start time, using the "exit code" marker.
	    ml.mikaStopTimeStamp = simpleDate.parse(StringUtils.remove(
		    	line.substring(0, line.indexOf("exit code")-1), "UTC "));
	    // Uses lastIndexOf so the colons inside the timestamp are skipped; for example, a line
	    // ending "exit code: 3" gives 3.
	    ml.exitCode = Integer.parseInt(line.substring(line.lastIndexOf(":")+2));
	  } else if (StringUtils.contains(line, "load average:")) {
        ml.loadAverage = line.substring(line.lastIndexOf(":")+2);
      }
    }
    
    // Duration stays null unless both a start and a stop line were found.
    if (ml.mikaStartTimeStamp != null & ml.mikaStopTimeStamp != null) {
      // Stores the difference as a Date, so getTime() gives elapsed milliseconds; for example, 90
      // seconds apart gives 90000.
      ml.duration = new Date(ml.mikaStopTimeStamp.getTime() - ml.mikaStartTimeStamp.getTime());
    }
    return ml;
  }
  public long getAvailableMemory() {
    return availableMemory;
  }
  public int getExitCode() {
    return exitCode;
  }
  public int getGlobalReferences() {
    return globalReferences;
  }
  public int getThreadCount() {
    return threadCount;
  }
  public long getTotalMemory() {
    return totalMemory;
  }
  public long getUsedMemory() {
    return usedMemory;
  }

  public boolean isApplicationStartDetected() {
	return applicationStartDetected;
  }

  public void setPrviousAppNotStartedCounter(int prviousAppNotStartedCounter) {
	this.prviousAppNotStartedCounter = prviousAppNotStartedCounter;
  }
 
}
