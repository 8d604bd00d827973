/*
 * Converts between GSM signal figures: rssi to dBm, and dBm to a 0 to 5 level.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

public class GSMUtil {

	public static int dBm2signalStrength(int dBm) {
		// 0 dBm is what rssi2dBm returns for an out-of-range rssi, so it maps to 99.
		if (dBm == 0)				 return 99;
		if (dBm <= -112) return 0;
		if (dBm >= -51)	 return 5;
		
		dBm += 112;
		
		// linear steps of 15 dBm, f(-111) = 1 and f(-52) = 5
		return (dBm / 15) + 1;
	}
	
	public static int rssi2dBm(int rssi) {
		// -113 + 2 * rssi
		if (rssi > 32 || rssi < 0) return 0;
		
		return -113 + 2 * rssi;
	}
}
