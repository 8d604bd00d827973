/*
 * Wraps another Blackboard and, after each put, putAll or remove has been passed to it, writes a
 * debug log entry describing the change. Values are shown through format, which prints Float and
 * Double values with three decimals. Nothing is built or logged unless debug logging is enabled.
 */
package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ein Logging-Decorator.
 */
public class LoggingBlackboardDecorator extends AbstractBlackboardDecorator {

	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(LoggingBlackboardDecorator.class);

	/**
	 * The pattern keeps at least one integer digit and exactly three fractional digits, so 2.5 is
	 * shown as 2.500.
	 */
	private static final MessageFormat floatDigitFormat = new MessageFormat("{0,number,#0.000}");

	/** (non-javadoc)
	 * @see AbstractBlackboardDecorator#AbstractBlackboardDecorator(Blackboard)
	 */
	public LoggingBlackboardDecorator(Blackboard blackboard) {
		super(blackboard);
	}

	/**
	 * Formatiert einen Wert
	 * für schönere Anzeige.
	 * @param item Blackboarditem.
	 * @return formatierter String
	 */
	public String format(Object item) {
		String result = null;

		if (item instanceof Integer) {
			result = item.toString();
		} else if (item instanceof Float || item instanceof Double) {
			// The number follows the default locale, so a decimal comma is replaced by a dot; the
			// pattern has no grouping, so no other commas occur.
			result = floatDigitFormat.format(new Object[] {item}).replace(',', '.');
		} else {
			result = item.toString();
		}

		return result;
	}

	/**
	 * put an item
	 * @param key Key
	 * @param item Daten
	 */
	public void put(String key, Object item) {
		// The call is passed on before logging, so the log only reports puts that returned
		// normally.
		super.put(key, item);
		if (log.isDebugEnabled()) {
			String formatedItem = format(item);
			log.debug(new StringBuffer("Blackboard: put(").append(key).append(", ").append(formatedItem).append(")").toString());
		}
	}

	/**
	 * Setzt Key-Item-Paare in das Blackboard
	 * @param items Keys und ihre Daten
	 */
	public void putAll(Map items) {
		super.putAll(items);

		if (log.isDebugEnabled()) {
			StringBuffer strBuffer = new StringBuffer();
			Map.Entry item;
			String formatedItem;

			// One multi-line message is built, with one line per entry in the map's iteration
			// order.
			for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
				item = (Map.Entry) it.next();
				formatedItem = format(item.getValue());
				strBuffer.append("Blackboard: putAll(").append(item.getKey()).append(", ").append(formatedItem)
						.append(")\n");
			}
			log.debug(strBuffer.toString());
		}
	}

	/** {@inheritDoc}
	 * @see java.util.Map#remove(java.lang.Object) 
	 */
	public Object remove(String key) {
		Object retValue = super.remove(key);
		if (log.isDebugEnabled()) {
			// A null result from the wrapped blackboard is appended as the text null.
			log.debug(new StringBuffer("Blackboard: remove(").append(key).append(") => ").append(retValue).toString());
		}

		return retValue;
	}

}
