/*
 * Fills ${key} placeholders from a Properties map, line by line: the String overload wraps the
 * template in a reader and collects the result in a StringWriter. Subclasses shape output through
 * formatValue, which sees each found value, and replaceNotFoundKey, which supplies text for keys
 * missing from the map.
 */
package de.seldelia.util.text;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class TemplateUtil {

	public String fill(String template, Properties replace) throws IOException {
		StringReader reader = new StringReader(template);
		StringWriter writer = new StringWriter();
		fill(reader, replace, writer);
		return writer.toString();
	}
	
	public void fill(Reader template, Properties replace, Writer out) throws IOException {
		try {
			// Line terminators are dropped here and each line is written back with a single \n, so
			// output always ends in a newline and \r\n becomes \n.
			LineIterator it = IOUtils.lineIterator(template);
			while (it.hasNext()) {
				StringBuffer line = new StringBuffer(it.nextLine());
				int start = 0;
				findReplaceKey(line, replace, start);
				out.write(line.toString());
				out.write("\n");
			}
		} finally {
			// Only out is flushed, not closed; the template reader is closed.
			out.flush();
			IOUtils.closeQuietly(template);
		}
	}
	
	/**
	 * Replaces every ${key} placeholder in the line from start on;
	 * unknown keys are skipped unless replaceNotFoundKey supplies a value.
	 */
	protected void findReplaceKey(StringBuffer line, Properties replace, int start) {
		int index = line.indexOf("${", start);
		if (index != -1) {
			int indexOfKeyEnd = line.indexOf("}", index);
			String key = line.substring(index + 2, indexOfKeyEnd);
			if (replace.containsKey(key)) {
				String replacedKey = formatValue(key, toString(replace.get(key)));
				line.replace(index, indexOfKeyEnd + 1, replacedKey);
				// The scan restarts from the same start, so a value that itself contains ${...} is
				// expanded again.
				findReplaceKey(line, replace, start);
			} else {
				String replacedKey = replaceNotFoundKey(key);
				if (replacedKey != null) {
					line.replace(index, indexOfKeyEnd + 1, replacedKey);
				}
				start = indexOfKeyEnd + 1;
				findReplaceKey(line, replace, start);
			}
		}
	}
	
	protected String formatValue(String key, String value) {
		return value;
	}
	
	protected String replaceNotFoundKey(String key) {
		return null;
	}
	
	protected String toString(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			return (String) obj;
		} else {
			return obj.toString();
		}
	}
}
