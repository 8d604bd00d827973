/*
 * Formats text for fixed-width output: getLinesLeftAlign wraps text into lines of a given width,
 * and the toString overloads render values, giving floats and doubles three decimals.
 */
package de.seldelia.util.text;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public final class TextUtil {
	
	/**
	 * Gives at least one integer digit and exactly three decimals with a dot, so 2.5 becomes
	 * 2.500.
	 */
	private static final MessageFormat floatDigitFormat = new MessageFormat("{0,number,#0.000}", Locale.US);
	
	/**
	 * Splits the text into lines of at most linebreakAfter characters,
	 * breaking at the last space where possible.
	 */
	public static List getLinesLeftAlign(String text, int linebreakAfter) {
		// Blank or null text yields one empty line; otherwise each \n-separated line is wrapped on
		// its own.
		text = StringUtils.trimToNull(text);
		List lines = new ArrayList();
		if (text == null) {
			lines.add("");
		} else {
			String[] linesArr = StringUtils.splitByWholeSeparator(text, "\n");
			for (int index = 0; index < linesArr.length; index++) {
				if (linesArr[index].length() <= linebreakAfter) {
					lines.add(linesArr[index]);
				} else {
					int linebreakIndex = 0;
					do {
						int begin = linebreakIndex;
						// The window is one character wider than the limit, so a space just after
						// a full-width word can serve as the break. For "ab cd ef" at width 4,
						// window "ab cd" breaks at index 2 giving "ab", then " cd e" gives "cd",
						// then " ef" is shorter than 4 and ends the loop as "ef".
						int end = (linebreakIndex + linebreakAfter + 1);
						if (end > linesArr[index].length()) {
							end = linesArr[index].length();
						}
						String str = linesArr[index].substring(begin, end);
						if (str.length() < linebreakAfter) {
							linebreakIndex = -1;
						} else if (str.endsWith(" ")) {
							linebreakIndex = end;
						} else {
							linebreakIndex = str.lastIndexOf(' ');
							// With no space after the window start, the chunk is cut hard at the
							// width.
							if (linebreakIndex <= 0) {
								end = begin + linebreakAfter;
							} else {
								end = begin + linebreakIndex;
							}
							if (end > linesArr[index].length()) {
								end = linesArr[index].length();
							}
							linebreakIndex = end;
						}
						lines.add(linesArr[index].substring(begin, end).trim());
					} while (linebreakIndex > -1);
				}
			}
		}
		return lines;
	}
	
	public static String toString(double d) {
		return toString(new Double(d));
	}
	
	public static String toString(float f) {
		return toString(new Float(f));
	}
	
	public static String toString(Object obj) {
		if (obj == null) {
			return "[null]";
		} else if (obj instanceof Float || obj instanceof Double) { 
			return floatDigitFormat.format(new Object[] { obj });
		} else {
			return obj.toString();
		}
	}
}
