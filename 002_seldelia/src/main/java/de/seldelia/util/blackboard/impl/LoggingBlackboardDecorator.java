package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Blackboard mit Logging Facilities.
 * 
 */
public class LoggingBlackboardDecorator extends AbstractBlackboardDecorator {
	private static final Log log = LogFactory.getLog(LoggingBlackboardDecorator.class);
	/** Formatter fuer float und double Wert der Nachkommastellen. */
	private static final MessageFormat floatDigitFormat = new MessageFormat("{0,number,#0.000}");

	/** Konstruktor. */
	public LoggingBlackboardDecorator(Blackboard blackboard) {
		super(blackboard);
	}

	/**
	 * Liefert das Item als String fuer das Logging.
	 * Float- und Double-Werte werden mit drei Nachkommastellen formatiert.
	 *
	 * @param item das zu formatierende Item
	 * @return der formatierte String, "[null]" fuer <code>null</code>
	 */
	public String format(Object item) {
		String result;
		if (item == null) {
			result = "[null]";
		} else if (item instanceof Float || item instanceof Double) {
			result = floatDigitFormat.format(new Object[] { item }).replace(',', '.');
		} else {
			result = item.toString();
		}
		return result;
	}

	/**
	 * Loggt die Aktion <code>put</code> und setzt des Value.
	 *
	 * @see de.seldelia.util.blackboard.impl.AbstractBlackboardDecorator#put(java.lang.String,
	 * java.lang.Object)
	 */
	public void put(String key, Object item) {
		super.put(key, item);
		if (log.isDebugEnabled()) {
			String formatedItem = format(item);
			log.debug("Blackboard: put(" + key + ", " + formatedItem + ")");
		}
	}

	/**
	 * Loggt die Aktion <code>putAll</code> fuer alle Items.
	 *
	 * @see de.seldelia.util.blackboard.impl.AbstractBlackboardDecorator#putAll(java.util.Map)
	 */
	public void putAll(Map items) {
		super.putAll(items);
		if (log.isDebugEnabled()) {
			StringBuffer strBuffer = new StringBuffer();
			for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
				Map.Entry item = (Map.Entry) it.next();
				String formatedItem = format(item.getValue());
				strBuffer.append("Blackboard: putAll(");
				strBuffer.append(item.getKey());
				strBuffer.append(", ");
				strBuffer.append(formatedItem);
				strBuffer.append(")\n");
			}
			log.debug(strBuffer.toString());
		}
	}

	/**
	 * Loggt die Aktion <code>remove</code> und liefert den Wert.
	 *
	 * @see
	 * de.seldelia.util.blackboard.impl.AbstractBlackboardDecorator#remove(java.lang.String)
	 */
	public Object remove(String key) {
		Object retValue = super.remove(key);
		if (log.isDebugEnabled()) {
			log.debug("Blackboard: remove(" + key + ") " + retValue);
		}
		return retValue;
	}

}
