/*
 * Fills templates like TemplateUtil but XML-escapes each substituted value unless its key was
 * registered through addNotEncodedKey.
 */
package de.seldelia.util.xml;

import de.seldelia.util.text.TemplateUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class XMLTemplateUtil extends TemplateUtil {
	
	/**
	 * Keys whose values are inserted as is.
	 */
	private final Set notEncoededKeys = new HashSet();
	
	public void addNotEncodedKey(String key) {
		notEncoededKeys.add(key);
	}

	protected String formatValue(String key, String value) {
		if (notEncoededKeys.contains(key)) {
			return value;
		} else {
			return StringEscapeUtils.escapeXml(value);
		}
	}
}
