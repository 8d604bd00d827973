/*
 * Collects runtime figures: CPU load, load averages, uptime, JVM free and maximum memory, and
 * system boot time. Most fields are only filled through setters. The memory getters fall back to
 * Runtime when their field is still 0. getSystemBootTime reads the Linux /proc/stat file on every
 * call, finds the btime line using the indexOfString helpers, and returns the boot time in
 * milliseconds.
 */
package de.seldelia.infoman.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Infot to monitor for RuntimeInformation 
 *
 */
public class RuntimeInformation  {

	private static final Log log = LogFactory.getLog(RuntimeInformation.class);
	
	private static final String STAT_FILE = "/proc/stat";
	
	private String uptime;
	/**
	 * Three slots by default. The getter returns this same array and the setter stores the
	 * caller's array, so changes made through either reference are shared.
	 */
	private int[] loadAverage = new int[3];
	private int cpuLoad;

	private int cpuLoadLastSecond;
	private long freeMemory;
	private long maxMemory;
	private long systemBootTime;
	
	
	public int getCpuLoad() {
		return cpuLoad;
	}

	public int getCpuLoadLastSecond() {
		return cpuLoadLastSecond;
	}

	/**
	 * Zero means "not yet known": the first call caches Runtime.freeMemory(), and later calls
	 * return that cached value until a setter changes it. Setting 0 makes the next call read
	 * Runtime again. getMaxMemory works the same way.
	 */
	public long getFreeMemory() {
		if (freeMemory == 0) {
			Runtime rt = Runtime.getRuntime();
			freeMemory = rt.freeMemory();
		}
		return freeMemory;
	}
	
	public int[] getLoadAverage() throws IOException{
		return loadAverage;
	}

	public long getMaxMemory() {
		if (maxMemory == 0) {
			Runtime rt = Runtime.getRuntime();
			maxMemory = rt.maxMemory();
		}
		return maxMemory;
	}
	
	/**
	 * Takes the text between "btime " and "processes", strips the prefix, trims it, and parses the
	 * seconds. For example, "btime 1234\nprocesses 99" yields 1234, which times 1000 gives 1234000
	 * ms. If either marker is missing (index -1), or "processes" comes first, substring throws
	 * StringIndexOutOfBoundsException. A non-numeric value throws NumberFormatException.
	 */
	public long getSystemBootTime() throws IOException{
		log.trace("getSystemBootTime()");		
		String fileAsString = FileUtils.readFileToString(new File (STAT_FILE));
		
		int begin = indexOfString(fileAsString,"btime ");
		int end = indexOfString(fileAsString, "processes".trim());
		
		String bTime = fileAsString.substring(begin, end);

		String bootTimeString = bTime.substring("btime ".length()).trim();
		
		systemBootTime =Long.parseLong(bootTimeString) * 1000;
		
		return systemBootTime;
	}
	
	public static int indexOfString (String text, String searched) {
		return indexOfString(text, searched, 0);
	}
	public String getUptime () throws IOException{

		return uptime;
	}


	public void setCpuLoad(int cpuLoad) {
		this.cpuLoad=cpuLoad;
	}


	public void setCpuLoadLastSecond(int cpuLoadLastSecond) {
		this.cpuLoadLastSecond=cpuLoadLastSecond;
	}


	public void setFreeMemory(long freeMemory) {
		this.freeMemory=freeMemory;
	}
	

	public void setLoadAverage(int[] loadAverage) {
		this.loadAverage=loadAverage;
	}


	public void setMaxMemory(long maxMemory) {
		this.maxMemory=maxMemory;
	}


	public void setSystemBootTime(long systemBootTime) {
		this.systemBootTime=systemBootTime;
	}

	public void setUptime(String uptime) {
		this.uptime=uptime;
		
	}
	
	/**
	 * Jumps to each occurrence of the first character of searched, starting at pos, and compares
	 * the full-length substring there. It returns the first match index, or -1 once indexOf finds
	 * no more candidates. An empty searched string makes charAt(0) throw.
	 */
	private static int indexOfString (String text, String searched, int pos) {
		int found = 0;
		String version=null;

		int lenText = text.length();
		int lenSearched = searched.length();
		found = pos;

		while ((found = text.indexOf (searched.charAt(0), found)) != -1) {
			//starting char found, check Version String
			if (found+lenSearched <= lenText) {
				version = text.substring(found, found+lenSearched);
				if (version.equals(searched)) {
					break;
				}
			}
			found++;
		}

		return found;
	}
}
