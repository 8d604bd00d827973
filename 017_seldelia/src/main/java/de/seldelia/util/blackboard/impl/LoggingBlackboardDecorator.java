/*
 * Wraps another blackboard so each put, putAll and remove is first passed to the wrapped board
 * through the superclass and then, only when debug logging is enabled, reported to a shared static
 * log. Values in these messages go through format, which prints null as a marker and routes floats
 * and doubles through TextUtil.
 */
package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.util.text.TextUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Blackboard which logs all the changes.
 */
public class LoggingBlackboardDecorator extends AbstractBlackboardDecorator {

	private static final Log log = LogFactory
			.getLog(LoggingBlackboardDecorator.class);

	public LoggingBlackboardDecorator(Blackboard blackboard) {
		super(blackboard);
	}

	/**
	 * Formats the object with a specialized method because floats will be
	 * ugly.
	 */
	public String format(Object item) {
		String result;
		// Null is caught first so the toString call in the last branch never runs on null.
		if (item == null) {
			result = "[null]";
		} else if ((item instanceof Float) || (item instanceof Double)) {
			result = TextUtil.toString(item);
		} else {
			result = item.toString();
		}

		return result;
	}

	public void put(String key, Object item) {
		// Delegation comes before logging, so a put that throws is never logged.
		super.put(key, item);
		if (log.isDebugEnabled()) {
			String formatedItem = format(item);
			log.debug("Blackboard: put(" + key + ", " + formatedItem + ")");
		}
	}

	public void putAll(Map items) {
		super.putAll(items);
		if (log.isDebugEnabled()) {
			// All entries are gathered into one debug message, one line per entry.
			StringBuffer strBuffer = new StringBuffer();
			Iterator it = items.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry item = (Map.Entry) it.next();
				String formatedItem = format(item.getValue());
				strBuffer.append("Blackboard: putAll(" + item.getKey() + ", "
						+ formatedItem + ")\n");
			}
			log.debug(strBuffer.toString());
		}
	}

	public Object remove(String key) {
		Object retValue = super.remove(key);
		if (log.isDebugEnabled()) {
			// The removed value is logged raw, not through format, so a missing key prints as
			// null.
			log.debug("Blackboard: remove(" + key + ") " + retValue);
		}
		return retValue;
	}
}
