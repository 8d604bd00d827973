package de.seldelia.util.net;

import org.apache.commons.httpclient.HeaderElement;

/**
 * Helper methods for handling HTTP headers.
 */
public class HeaderUtil {

	public static boolean contains(HeaderElement[] headerElements, String value){
		int index = headerElements.length - 1;
		while(index >= 0) {
			// header elements without "=" have no value
			if(headerElements[index].getName().equals(value) || (headerElements[index].getValue() != null && headerElements[index].getValue().equals(value))) return true; 
			index--;
		}
		return false;
	}
	
	
}
