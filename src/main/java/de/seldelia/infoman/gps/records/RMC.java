/*
 * Position record for RMC sentences that adds a UTC date, a status and a speed. A timestamp string
 * is parsed into the date, and status 'A' marks the fix as trusted. Equality and hashing follow
 * the same exact-class and raw-sentence rules as GGA.
 */
package de.seldelia.infoman.gps.records;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMC extends AbstractPositionRecord {
	private static final Log log = LogFactory.getLog(RMC.class);

	private Date date;
	private char status;
	private float speed;

	public boolean equals(Object obj) {
		// Exact-class check by name, with the class resolved once into rmcClass.
		if (!(obj.getClass().getName().equals((rmcClass == null ? (rmcClass = classForName("de.seldelia.infoman.gps.records.RMC")) : rmcClass).getName()))) {
			return(false);
		}
		if (this == obj) {
			return(true);
		}
		return(super.equals(obj));
	}
	public Date getDate() { return(this.date); }
	public float getSpeed() { return(this.speed); }
	public char getStatus() { return(this.status); }
	public int hashCode() {
		HashCodeBuilder hq = new HashCodeBuilder(93, 133);
		hq.append(this.getRecord());
		return(hq.toHashCode());
	}
	public boolean isTrusted() {
		return(this.getStatus() == 'A');
	}
	/**
	 * Returns 0 on success or on empty input, leaving the date untouched when the input is empty.
	 * Any parse failure, including null or too short input, is logged and returns -1 with the old
	 * date kept.
	 */
	protected int setDate(String date) {
		int exitst = 0;
		try {
			if (date.length() == 0) { return(0); }			
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			int day = Integer.parseInt(date.substring(0, 2));
			// Calendar months start at zero, hence the minus one, and the two-digit year is taken
			// as after 2000.
			int month = Integer.parseInt(date.substring(2, 4)) - 1;
			int year = Integer.parseInt(date.substring(4, 6)) + 2000;
			int hour = Integer.parseInt(date.substring(6, 8));
			int minute = Integer.parseInt(date.substring(8, 10));
			int second = Integer.parseInt(date.substring(10, 12));
			// Skips the separator at index 12, and everything after it is read as milliseconds.
			int ms = Integer.parseInt(date.substring(13));
			
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);
			calendar.set(Calendar.MILLISECOND, ms);
			this.date = calendar.getTime();
		} catch(Exception ex) {
			log.error("setDate() runs for '" + date + "' into", ex);
			return(-1);
		}
		return(exitst);
	}
	protected void setSpeed(float speed) { this.speed = speed; }
	protected void setStatus(char status) { this.status = status; }

	public static native void initNativeIDs();

	static Class rmcClass;
	static Class classForName(String className) { 
		try { 
			return Class.forName(className); 
		} catch (ClassNotFoundException e) { 
			throw new NoClassDefFoundError(e.getMessage());
		} 
	} 
}
