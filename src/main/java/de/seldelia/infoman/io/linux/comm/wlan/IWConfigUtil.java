/*
 * Runs iwconfig for one network device through the exec service and turns its standard output into
 * a map keyed by the label text, such as Signal level or ESSID. getValue cuts out the word after a
 * label. parseWLANParameters applies it to a fixed list of labels, with extra handling for ESSID
 * and Link Quality, and adds a Channel entry from ChannelMapping. putIfNotNull leaves out labels
 * that were not found.
 */
package de.seldelia.infoman.io.linux.comm.wlan;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class IWConfigUtil {
	private static final Log log = LogFactory.getLog(IWConfigUtil.class);
	
	/**
	 * Executes the "iwconfig $device" command and parse all known WLAN parameters and return them into a map.
	 * 
	 * @param device is the name of the NetDev device e.g. eth0, eth1,...
	 * @return a map with all know WLAN parameters and their value. 
	 */
	public static Map getWLANParameters(String device) throws Exception {
		
		log.trace("getWLANParameters(String)");
		
		ExecService execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

		ExecService.Response response = execService.executeResponse(new String[]{"iwconfig", device});
		
		return parseWLANParameters(response.getStd());
	}

	/**
	 * Takes the first match of key, skips it plus one separator character, and reads up to the
	 * next space; if that is empty it retries one character further. Example: Frequency:2.437 GHz
	 * gives 2.437, while Frequency: 2.437 GHz first gives an empty string, then 2.437.
	 */
	protected static String getValue(String response, String key) {
		
		int start = response.indexOf(key);
		
		if (start < 0)
			return null;
		
		start =  start + key.length();
		
		start++;
		
		int end = response.indexOf(" ", start);
		if (end < 0)
			end = response.length();
		
		String value =  StringUtils.trimToNull(response.substring(start, end));
		
		if (value == null) {
			end = response.indexOf(" ", start+1);
			if (end < 0)
				end = response.length();
			
			value =  StringUtils.trimToNull(response.substring(start, end));
		}
		
		return value;
	}
	
	protected static Map parseWLANParameters(String response) { 

		log.trace("parseWLANParameters() start");
		
		Map properties = new HashMap();
		
		String key = "Signal level";
		putIfNotNull(properties, key, getValue(response, key));
	
		key = "Noise level";
		putIfNotNull(properties, key, getValue(response, key));
		
		key = "Frequency";
		String channel =  getValue(response, key);
		putIfNotNull(properties, key, channel);
		
		if (channel != null) {
		  // Stored as an Integer, and left out when the frequency is not in the mapping.
		  putIfNotNull(properties, "Channel", ChannelMapping.getSharedInstnace().getChannel(channel));
		}
		
		key = "Access Point";
		putIfNotNull(properties, key, getValue(response, key));

		key = "Bit Rate";
		putIfNotNull(properties, key, getValue(response, key));

		key = "ESSID";
		String value = getValue(response, key);
		if (value != null) {
			// A quoted ESSID may contain spaces, which stop getValue, so it is reread from the
			// opening quote after the key to the next quote.
			if (value.startsWith("\"")) {
				int open = response.indexOf('\"', response.indexOf(key));
				int close = response.indexOf('\"', open + 1);
				if (close > open)
					value = response.substring(open, close);
			}
			// Quotes become NUL characters, which trim strips at the ends, so ESSID:"my net" gives
			// my net.
			value = value.replace('\"', '\0').trim();
			putIfNotNull(properties, key, value);
		}

		key = "Link Quality";
		value =  getValue(response, key);
		if (value != null) {
			if (value.indexOf("/") != -1) {
				StringTokenizer st = new StringTokenizer(value, "/");
				String beforeSlash = st.nextToken();
				String afterSlash = st.nextToken().trim();
				
				// Only an x/100 value is shortened to x, so 70/100 becomes 70. Other denominators,
				// and numbers that cannot be parsed or lie out of range, keep the raw text, which
				// is still stored below.
				if ("100".equals(afterSlash)) {
					try {
						int x = Integer.parseInt(beforeSlash);
						
				   		if (x < 0 || x > 100)
				   			throw new Exception("invalid int value");
				   		
					    value = String.valueOf(x);
					    
					} catch (Exception ex) {
						log.error("cannot convert to int:  "+beforeSlash);
					}
				}
				
			} else {
				log.warn("link quality value doesn't have pattern 'x/100' ");
			}
		   properties.put(key, value);
		}
		
		return properties;
	}
	
	protected static void putIfNotNull(Map map, Object key, Object value) {
		if (value != null)
			map.put(key, value);
	}

}
