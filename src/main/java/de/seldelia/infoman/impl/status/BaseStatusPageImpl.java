/*
 * Base class for the status pages: it holds the configuration Properties and turns chosen entries
 * into XML-escaped text for page templates, either as single values with a fallback or as the list
 * of configured units.
 */
package de.seldelia.infoman.impl.status;

import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;

public class BaseStatusPageImpl {
	
	private Properties properties;
	
	public BaseStatusPageImpl(Properties properties) {
		if (properties == null) {
			throw new IllegalArgumentException("parameter properties cannot be null");
		}
		this.properties = properties;
	}

	protected Properties getProperties() {
		return properties;
	}

	/**
	 * A missing key yields the marker text instead of null, so trimming and escaping always have a
	 * value; the value is trimmed before it is escaped.
	 */
	protected String getPropertyLazy(String key) {
		return StringEscapeUtils.escapeXml(properties.getProperty(key, "[not configured]").trim());
	}

	protected String getUnits() {
		StringBuffer buffer = new StringBuffer();
		// Requires wwt.unitIds. The ids are separated by whitespace, so "a b" gives "a(value of
		// wwt.unitId.a), b(value of wwt.unitId.b)".
		StringTokenizer tokenizer = new StringTokenizer(properties.getProperty("wwt.unitIds"));
		while (tokenizer.hasMoreTokens()) {
			String aliasSuffix = (String)tokenizer.nextToken();
			String key = new StringBuffer().append("wwt.unitId").append('.').append(aliasSuffix).toString();
			buffer.append(StringEscapeUtils.escapeXml(aliasSuffix));
			buffer.append('(');
			buffer.append(StringEscapeUtils.escapeXml(properties.getProperty(key)));
			buffer.append(')');
			if (tokenizer.hasMoreTokens()) {
				buffer.append(", ");
			}
		}
		return buffer.toString();
	}
}
