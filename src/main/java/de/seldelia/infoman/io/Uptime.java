/*
 * Holds uptime data that callers fill in through setters: a raw uptime text, a millisecond count
 * and three integer load averages; getUptime derives a short duration from the stored text, so
 * setUptimeStr must be called first.
 */
package de.seldelia.infoman.io;

public class Uptime {

	private String uptimeStr;
	private long uptimeMS;
	
	private int loadAVGFifteenMinutes;
	private int loadAVGFiveMinutes;
	private int loadAVGLastMinute;
	
	public int getLoadAVGFifteenMinutes() {
		return loadAVGFifteenMinutes;
	}
	
	public int getLoadAVGFiveMinutes() {
		return loadAVGFiveMinutes;
	}
	
	public int getLoadAVGLastMinute() {
		return loadAVGLastMinute;
	}
	
	public String getUptime() {
		
		String uptime=getUptimeStr();
		
		// Takes the text from three characters after the last "up" to the first comma, e.g. "10:00
		// up 5 days, 3:02" gives "5 days"; a missing comma makes substring throw.
		uptime=uptime.substring(uptime.lastIndexOf("up")+3,uptime.indexOf(","));

		return uptime;
	}

	
	public long getUptimeMS() {
		return uptimeMS;
	}
	
	public String getUptimeStr() {
		return uptimeStr;
	}
	
	public void setLoadAVGFifteenMinutes(int loadAVGFifteenMinutes) {
		this.loadAVGFifteenMinutes=loadAVGFifteenMinutes;
	}
	
	public void setLoadAVGFiveMinutes(int loadAVGFiveMinutes) {
		this.loadAVGFiveMinutes=loadAVGFiveMinutes;
	}
	
	public void setLoadAVGLastMinute(int loadAVGLastMinute) {
		this.loadAVGLastMinute=loadAVGLastMinute;
	}
	
	
	public void setUptimeMS(long uptimeMS) {
		this.uptimeMS=uptimeMS;
	}
	
	public void setUptimeStr(String uptimeStr) {
		this.uptimeStr=uptimeStr;
	}
	
	
	
	
	
}
