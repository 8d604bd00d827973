package de.seldelia.util;

import java.util.Map;

final public class MapUtil {
	
	public static boolean isValueSet(Map map, String key, Object expectedValue) {
		
		if (map == null) {													// map not set
			return false;
		}
		
		Object value = map.get(key);
		
		if (expectedValue == null) {										// expected value not set
			return (value == null);											// return true if value not set too
		}
		else {
			return (expectedValue.equals(value));
		}
	}
}
