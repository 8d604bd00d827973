/*
 * Converts modem readings between scales, turns an AT+CREG reply into a registration status code,
 * and splits an IMSI into country and network codes. The MNC length comes from bundled resource
 * files looked up per MCC. All helpers are static; the only shared state is the lazily cached
 * Class objects used for the logger and resource lookups.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** contains board specifix gsm help functions.
 *
 */
public class GSMUtil {
	/**
	 * Log output is filed under the ModemAdapter class name, which loadClass resolves once and
	 * caches in modemAdapterClass.
	 */
	private static final Log log = LogFactory.getLog(GSMUtil.modemAdapterClass == null ? (GSMUtil.modemAdapterClass = loadClass("de.seldelia.infoman.io.linux.comm.channel.gprs.ModemAdapter")) : GSMUtil.modemAdapterClass);

	public static final int CREG_NOT_REGISTERED_NOT_SEARCHING = 0;
	public static final int CREG_REGISTERED_TO_HOME_NETWORK = 1;
	public static final int CREG_NOT_REGISTERED_SEARCHING = 2;
	public static final int CREG_REGISTRATION_DENIED = 3;
	public static final int CREG_UNKOWN = 4;
	public static final int CREG_REGISTERED_ROAMING = 5;
	
	public static final String AT_CREG_CMD = "AT+CREG";
	private static final String CREG_RESPONSE = "+CREG: ";
	

	/** into simple 0-5 scale
	 * @param dBm
	 * @return
	 */
	public static int dBm2signalStrength(int dBm) {
			// rssi2dBm returns 0 for an out-of-range RSSI, so 0 arrives here as the unknown case.
			if (dBm == 0) {
				// a.k.a unknown
				return 99;
			}
			if (dBm <= -112) {
				return 0;
			}
			if (dBm >= -51) {
				return 5;
			}
			// Inside the band, shifts to a base of zero and adds one step per 15 dB: -80 gives 32,
			// 32/15=2, strength 3; -111 gives 1.
			dBm += 112;
			int strength = 1 + (dBm / 15);
			return strength;
	}

	/** parses CREG response. If not available an IllegalArgumentException will be thrown
	 @param cregReport 
	 @return creg status (see CREG_* constants)
	 */
	public static int parseCREGReport(String cregReport) {
		cregReport = ChatUtil.parseChatResult(AT_CREG_CMD, cregReport);
		int start = cregReport.indexOf(CREG_RESPONSE);
		if (start < 0) {
			throw new IllegalArgumentException("'" + CREG_RESPONSE + "' not found '" + cregReport + "'");
		}
		// "AT+CREG" and "+CREG: " are both 7 characters long, so this skips the prefix: "+CREG:
		// 0,1" leaves "0,1" and field 1 is "1". A reply with a single field throws
		// ArrayIndexOutOfBoundsException.
		start += AT_CREG_CMD.length();
		String[] reportParams = StringUtils.split(cregReport.substring(start), ',');
		int value = Integer.parseInt(reportParams[1]);
		// @see documentation AT+CREG
		switch (value) {
			case CREG_NOT_REGISTERED_NOT_SEARCHING:
			case CREG_REGISTERED_TO_HOME_NETWORK:
			case CREG_NOT_REGISTERED_SEARCHING:
			case CREG_REGISTRATION_DENIED:
			case CREG_UNKOWN:
			case CREG_REGISTERED_ROAMING:
				return value;
			// Values outside 0-5 raise IllegalStateException, while a missing prefix raises
			// IllegalArgumentException.
			default:
				throw new IllegalStateException("CREG.response:" + value);
		}
	}

	/** parses the given IMSI
	 @param imsi IMSI of the card
	 @return IMSI mobile country code (MCC), mobile network code (MNC)
	 */
	public static IMSI parseIMSI(String imsi) {
		// IMSI is an inner class, so it needs an enclosing GSMUtil instance.
		GSMUtil util = new GSMUtil();
		IMSI imsiObj = util.new IMSI();
		imsiObj.imsi = imsi;
		String mcc = imsi.substring(0,3);
		imsiObj.mcc = mcc;
		Properties probs = new Properties();
		try {
			// If loading fails, the error is only logged at debug level, the table stays empty and
			// mnc is left null.
			probs.load((gsmUtilClass == null ? (gsmUtilClass = loadClass("de.seldelia.infoman.io.linux.comm.channel.gprs.GSMUtil")) : gsmUtilClass).getResourceAsStream("MCCs.properties"));
		}
		catch (IOException ex) {
			log.debug(ex);
		}
		String lengthOFMNCs = probs.getProperty(mcc);
		if ("2".equals(lengthOFMNCs)) {
			imsiObj.mnc = imsi.substring(3,5);
			return imsiObj;
		}
		if ("3".equals(lengthOFMNCs)) {
			imsiObj.mnc = imsi.substring(3,6);
			return imsiObj;
		}
		// For this marker, the resource "mcc.<mcc>" lists candidate MNCs one per line, and the
		// first line equal to the same number of IMSI digits after the MCC wins.
		if ("File".equals(lengthOFMNCs)) {
			try {
				String path = "mcc."+mcc;
				BufferedReader in = new BufferedReader(
					  new InputStreamReader(
					  (gsmUtilClass == null ? (gsmUtilClass = loadClass("de.seldelia.infoman.io.linux.comm.channel.gprs.GSMUtil")) : gsmUtilClass).getResourceAsStream(path)));
				String line;
				while ((line = in.readLine()) != null) {
					// The length of each line decides how many IMSI digits are compared, so
					// candidates of different lengths can share one file.
					int endOfSubString = 3 + line.length();
					String sub = imsi.substring(3, endOfSubString);
					if (sub.equals(line)) {
						imsiObj.mnc = line;
						return imsiObj;
					}
				}
			} 
			catch (IOException ex) {
				log.debug(ex);
			}
		}
		// An unknown MCC or no matching line leaves mnc null.
		return imsiObj;
	}

	/** dBm = -113 dbm + rssi * 2 dBm */
	public static int rssi2dBm(int rssi) {
		int dBm = 0;
		// RSSI 20 gives -113+40=-73 dBm; any value outside 0-32 yields 0, which dBm2signalStrength
		// reports as 99.
		if (rssi > 32 || rssi < 0) {
			return dBm;
		}
		dBm = -113 + (rssi * 2);
		return dBm;
	}

	/**
	 * represent IMSI
	 */
	public class IMSI {
		String imsi;
		String mcc;
		String mnc;
		
		/**
		 * Compares mcc, mnc and imsi with null-safe checks, the same fields hashCode uses, so
		 * equal objects hash alike.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj == null) return false;

			if(getClass() != obj.getClass())
					return false;

			IMSI other = (IMSI)obj;

			if(this.mcc == null ? other.mcc != null : !this.mcc.equals(other.mcc))
					return false;
					
			if(this.mnc == null ? other.mnc != null : !this.mnc.equals(other.mnc))
					return false;
			
			if(this.imsi == null ? other.imsi != null : !this.imsi.equals(other.imsi))
					return false;

			return true;
		}

		
		public String getImsi() {
			return imsi;
		}

		public String getMcc() {
			return mcc;
		}

		public String getMnc() {
			return mnc;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 59 * hash + (this.mcc != null ? this.mcc.hashCode() : 0);
			hash = 59 * hash + (this.mnc != null ? this.mnc.hashCode() : 0);
			hash = 59 * hash + (this.imsi != null ? this.imsi.hashCode() : 0);
			return hash;
		}
	}
	// class IMSI

	/**
	 * class loader helper
	 */
	static Class gsmUtilClass;

	static Class modemAdapterClass;

        /**
         * Turns a checked ClassNotFoundException into NoClassDefFoundError, so the static logger
         * initializer can call it.
         */
        static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
// class GSMUtil
