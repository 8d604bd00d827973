package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decorateor, sorgt dafür, dass bei put()-Methoden entsprechende
 * Observer informiert.
 */
public class ObservableBlackboardDecorator extends AbstractBlackboardDecorator implements ObservableBlackboard {

	private static final Log log = LogFactory.getLog(ObservableBlackboardDecorator.class);

	/**
	 * definiert die Option: immer aufdatieren - bei keiner Änderung auch informieren
	 */
	private static final Integer FORCE_NOTIFICATION = new Integer(1);

	/**
	 * definiert die Option: Notify wird ausgeführt, bevor die Daten im Blackbaord geändert,
	 * 	aufdatiert werden.
	 */
	public static final Integer NOTIFY_BEFORE_CHANGE = new Integer(2);
	
	/**
	 * definiert die Option: nach Notify eines o.g. Ergebnisses wird der hier gespeicherte Runnable aufgerufen.
	 * 	Mögliche Arten der Angabe:
	 * 		- Runnable-Instanz
	 * 		- Collection von Runnables
	 * 		- Runnable in Liste zufügen und im Key diese Liste angeben. 
	 */
	public static final Integer INVOKE_AFTER_NOTIFY = new Integer(3);
	
	/**
	 * Maps each key to a Vector of observers. Vectors are never removed from the table, even when
	 * empty.
	 */
	private final Hashtable observerTable = new Hashtable();

	public ObservableBlackboardDecorator(Blackboard blackboard) {
		
		super(blackboard);
	}

	/**
	 * bewirkt, dass der Observer bei einer Änderung im dem Blacboard-Item
	 * 	mit dem Key informiert wird.
	 * 
	 * @param observer Observere
	 * @param key Key des Items
	 */
	public synchronized void addObserver(BlackboardItemObserver observer, String key) {

		Vector observers = (Vector) this.observerTable.get(key);

		if (observers == null) {

			observers = new Vector();
			this.observerTable.put(key, observers);
		}
		else if (observers.contains(observer)) {

			return;
		}

		observers.addElement(observer);
	}

	/**
	 * wie  addObserver(BlackboardItemObserver, String), nur wird 
	 * 	der Observer in der gleien Threat-Session initialisiert 
	 * 	durch aufrufen von BlackboardItemObserver.blackboardItemChanged(String, Object).
	 * 
	 * @param 	observer	der zuständige Observer eines Blackboard-Items
	 * @param 	key			Key des Blackboard-Items
	 */
	public synchronized void addObserverAndInit(BlackboardItemObserver observer, String key) {
		
		// This runs inside a synchronized method, so the first callback holds the decorator's
		// lock. It receives the current value, which is null if the key is unset.
		addObserver(observer, key);
		
		try {
			observer.blackboardItemChanged(key, get(key));
		}
		catch (Throwable ex) {
			log.error("addObserverAndInit() runs during notify observer into", ex);
		}
	}

	/**
	 * Float and Double compare by primitive value, so 0.0 equals -0.0 and NaN never equals itself.
	 * o1 must not be null.
	 */
	public boolean isEquals(Object o1, Object o2){
		if(o1 instanceof Float && o2 instanceof Float){
				return ((Float)o1).floatValue()==((Float)o2).floatValue();
		}else if(o1 instanceof Double && o2 instanceof Double){
			return ((Double)o1).doubleValue()==((Double)o2).doubleValue();

		}else{
			return o1.equals(o2);
		}
	}
	
	/**
	 * Observer wird nur informiert, wenn 
	 * 	old-Wert != new-Wert oder old-Value leer.
	 */
	public void put(String key, Object item) {
		putWithNotification(key, item, null);
	}

	/**
	 * Observer wird nur informiert, wenn 
	 * 	old-Wert != new-Wert oder old-Value leer.
	 * 
	 * @param options einzelner Wert, Map oder Collection von Werten, die bestimmen.
	 */
	public void put(String key, Object item, Object options) {
		putWithNotification(key, item, options);
	}

	/**
	 * Observer wird nur informiert, wenn 
	 * 	old-Wert != new-Wert oder old-Value leer.
	 */
	public void putAll(Map items) {

		putWithNotification(items, null);
	}

	/**
	 * Observer wird nur informiert, wenn 
	 * 	old-Wert != new-Wert oder old-Value leer.
	 * 
	 * @param options einzelner Wert, Map oder Collection von Werten, die bestimmen. 
	 */
	public void putAll(Map items, Object options) {

		putWithNotification(items, options);
	}

	/**
	 * value wird gesetzt und evtl. Observer (aus Map) informiert, auch wenn 
	 * 	old-Wert = new-Wert.
	 */
	public void putForceNotify(String key, Object item) {
		putWithNotification(key, item, FORCE_NOTIFICATION);
	}

	/**
	 * value wird gesetzt und evtl. Observer (aus Map) informiert, auch wenn 
	 * 	old-Wert = new-Wert.
	 * 
	 * @param options einzelner Wert, Map oder Collection von Werten, die bestimmen. 
	 */
	public void putForceNotify(String key, Object item, Object options) {

		// put always
		options = addOption(options, FORCE_NOTIFICATION);

		putWithNotification(key, item, options);
	}

	/**
	 * entfernt den Observer vom Blackboard-Item mit dem Key.
	 */
	public synchronized void removeObserver(BlackboardItemObserver observer, String key) {

		Vector observers = (Vector) this.observerTable.get(key);

		if (observers != null) {

			observers.removeElement(observer);
		}
	}
	
	/**
	 * entfernt den Observer von allen Blackboard-Items.
	 */
	public synchronized void removeObserver(BlackboardItemObserver observer) {

		// Only the vectors change, not the table, so the key iteration is not disturbed.
		Iterator keysIt = this.observerTable.keySet().iterator();
		while(keysIt.hasNext()) {
			
			removeObserver(observer, (String)keysIt.next());
		}
	}
	
	/**
	 * fügt zu options optionsToAdd hinzu.
	 * 	Werte doppelt vorkommender Keys werden in einer Liste zusammengefasst.
	 * @param options
	 * @param optionsToAdd
	 */
	protected void addDuplicatesToMap(Map options, Map optionsToAdd) {
		
		// Colliding keys merge into a list: {3: r1} plus {3: r2} gives {3: [r1, r2]}. An existing
		// List value is appended to in place, and options itself is changed.
		Map.Entry entry;
		Iterator it = optionsToAdd.entrySet().iterator();
		while(it.hasNext()) {
			
			entry = (Map.Entry)it.next();
			
			if (options.containsKey(entry.getKey())) {

				Object existingValue = options.get(entry.getKey());
				
				List valueList = null;
				if (existingValue instanceof List) {
					
					valueList = (List)existingValue; 
				}
				else {
					
					valueList = new ArrayList();
					valueList.add(existingValue);
				}
				valueList.add(entry.getValue());
				options.put(entry.getKey(), valueList);
			}
			else {
				// add
				options.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * fügt options optionToAdd hinzu und gibt das Ergebnis als Collection bzw. Map zurück 
	 * @param options bestehende Option(en)
	 * @param optionToAdd Option, die hinzugefügt werden soll
	 * @return Option
	 */
	protected Object addOption(Object options, Object optionToAdd) {
		
		// Null options return optionToAdd itself. If either side is a Map, plain options become
		// keys with null values, which isOptionSet finds through containsKey; e.g.
		// NOTIFY_BEFORE_CHANGE plus {3: r} gives {2: null, 3: r}. Otherwise a given Collection is
		// appended to in place.
		if (options == null) {
			
			return optionToAdd;
		}
		
		Collection optionList = null;
		
		// is one of the options a Map
		if (options instanceof Map || optionToAdd instanceof Map) {
			
			Map optionMap = convertExistingOptionIntoMap(options);

			if (optionToAdd instanceof Map) {
				
				addDuplicatesToMap(optionMap, (Map)optionToAdd);
			}
			else {
				// null - value by intent
				optionMap.put(optionToAdd, null);
			}
			return optionMap;
		}
		else {

			// no Map => it's Collection or single Object 
			
			if (options instanceof Collection) {
				
				optionList = (Collection)options;
			}
			else {
				
				optionList = new ArrayList();
				optionList.add(options);
			}
			
			optionList.add(optionToAdd);
			
			return optionList;
		}
	}

	/**
	 * konvertiert options in eine Map
	 * @param options
	 * @return
	 */
	protected Map convertExistingOptionIntoMap(Object options) {
		
		// A Map is returned itself, so later puts change the caller's map.
		if (options instanceof Map) {
			
			return (Map)options;
		}
		
		if (options instanceof Collection) {
			
			Map map = new HashMap();
			
			Iterator it = ((Collection)options).iterator();
			while(it.hasNext()) {
				
				map.put(it.next(), null);
			}
			return map;
		}
		
		Map map = new HashMap();
		
		map.put(options, null);
		
		return map;
	}
	
	/**
	 * startet mögliche Runner ohne Exceptions auszuwerfen
	 * @param runners
	 */
	protected void executeQuietly(Collection runners) {
		
		// Exceptions are logged per runner and the rest still run, including a ClassCastException
		// from a non-Runnable element. Errors propagate.
		Iterator it = runners.iterator();
		while(it.hasNext()) {
			
			try {
				Runnable runner = (Runnable)it.next();
				runner.run();
			} catch (Exception ex) {
				log.error("runs during invoke registered runner", ex);
			}
		}
	}
	
	/**
	 * nofiy alle Observer, ohne das Exceptions nach außen gegeben werden.
	 * 
	 * @param observers
	 * @param key
	 * @param item
	 * @param options
	 */
	protected void fireItemChanged(Vector observers, String key, Object item, Object options) {

		//	informiere Observer
		Enumeration en = ((Vector) observers.clone()).elements();
		while(en.hasMoreElements()) {

			if (log.isTraceEnabled()) {
				
				log.trace(new StringBuffer("fireItemChanged: ")
					.append(key).append(":").append(item)
					.toString());
			}
			try {
				BlackboardItemObserver observer = (BlackboardItemObserver)en.nextElement();
				try {
					observer.blackboardItemChanged(key, item);
				}
				catch(Throwable ex) {
					log.error("fireItemChanged() runs during notify observer into", ex);
				}
			}
			catch(ClassCastException ex) {
				log.error("fireItemChanged() runs during get next observer into", ex);
			}
		}
		
		//	 ist eine Option gesetzt?
		if (isOptionSet(options, INVOKE_AFTER_NOTIFY)) {
			
			try {
				//	invoke Runners quietly
				Collection runners = getRunners((Map)options, INVOKE_AFTER_NOTIFY);
				executeQuietly(runners);
			}
			catch(Exception ex) {
				log.error("runs during invoke registered runner", ex);
			}
		}		
	}
	
	/**
	 * erzeugt eine Collection von Runnables aus options mit key als Map.Entry-Key
	 * @param options
	 * @param key
	 * @return
	 */
	protected Collection getRunners(Map options, Object key) {
		
		// An absent value gives an empty list, a Collection is used as is, and a single Runnable
		// is wrapped.
		Object invokeObj = options.get(key);
		if (invokeObj == null) {
			return new ArrayList();
		}
		if (invokeObj instanceof Collection) {
			return (Collection)invokeObj;
		}			
		Collection runners = new ArrayList(1);
		runners.add(invokeObj);
		return runners;								
	}
	
	/**
	 * liegt ein optionToTest in options?
	 * @param options	zu prüfenden Optionen
	 * @param optionToTest zu testende Option
	 * @return 	true, wenn in options vorhanden
	 */
	protected boolean isOptionSet(Object options, Object optionToTest) {
		
		// For a Map only the keys count. A single object is compared with equals().
		if (options == null || optionToTest == null) {
			
			return false;
		}
	
		if (options instanceof Collection) {
			
			Collection optionList = (Collection)options;
			return optionList.contains(optionToTest);
		}
		else if (options instanceof Map) {
			
			Map optionMap = (Map)options;
			return optionMap.containsKey(optionToTest);
		}
		else {
			// handle as single Object
			return optionToTest.equals(options);
		}
	}
	
	/**
	 * put kann in Subklassen überdefiniert werden
	 * @param key
	 * @param item
	 */
	protected void modifyBlackboardAfterNotificationDone(String key, Object item, boolean listenersCalled) {
		
		// listenersCalled is unused here; subclasses may use it to skip or defer the write.
		super.put(key, item);
	}

	/**
	 * put kann in Subklassen überdefiniert werden
	 * @param items
	 */
	protected void modifyBlackboardAfterNotificationDone(Map items, boolean listenersCalled) {
		
		super.putAll(items);
	}

	/**
	 * put kann in Subklassen überdefiniert werden
	 * @param key
	 * @param item
	 */
	protected void modifyBlackboardBeforeNotificationDone(String key, Object item) {
		
		super.put(key, item);
	}

	/**
	 * put kann in Subklassen überdefiniert werden
	 * @param items
	 */
	protected void modifyBlackboardBeforeNotificationDone(Map items) {
		
		super.putAll(items);
	}

	/**
	 * Observer wird nur informiert, wenn 
	 * 	old-Wert != new-Wert oder old-Value leer oder FORCE_NOTIFICATION gesetzt.
	 * @param options einzelner Wert, Map oder Collection von Werten, die bestimmen. 
	 */
	protected void putWithNotification(String key, Object item, Object options) {

		boolean notify = true;
		
		// Notify unless an old value exists and equals the new one. Replacing a value with null
		// also notifies.
		if (!isOptionSet(options, FORCE_NOTIFICATION)) {
			
			Object old = get(key);

			if (old != null && isEquals(old, item)) {
				// keine Änderung => keine Observerbenachrichtung
				notify = false;
			}
		}

		// soll BlackboardItem-aufdatieren VOR oder nach der Nofication erfolgen?
		boolean notifyBeforeModfication = isOptionSet(options, NOTIFY_BEFORE_CHANGE);

		// soll BlackboardItem-aufdatieren VOR der Nofication erfolgen?
		if (!notifyBeforeModfication) {

			// By default the write comes first, so observers reading the blackboard see the new
			// value. With NOTIFY_BEFORE_CHANGE they still see the old one.
			modifyBlackboardBeforeNotificationDone(key, item);
		}
		
		// listeners?
		boolean listenersCalled = false;
		if (notify) {
			
			Vector observers = (Vector)this.observerTable.get(key);
			
			// are anyones interested?
			if (observers != null) {

				//	informiere Observer
				fireItemChanged(observers, key, item, options);
				// Set only when observers exist. In that case fireItemChanged has already run the
				// INVOKE_AFTER_NOTIFY runners.
				listenersCalled = true;
			}
		}

		// soll BlackboardItem-aufdatieren NACH der Nofication erfolgen?
		if (notifyBeforeModfication) {
			
			modifyBlackboardAfterNotificationDone(key, item, listenersCalled);
		}

		// kein Observer informiert: die Runner trotzdem einmal nach dem put aufrufen
		if (!listenersCalled && isOptionSet(options, INVOKE_AFTER_NOTIFY)) {

			// Covers puts where no observer was called, including unchanged values, so with a Map
			// option the runners run once per put.
			executeQuietly(getRunners((Map)options, INVOKE_AFTER_NOTIFY));
		}
	}
	
	/**
	 * Observer wird nur informiert, wenn 
	 * 	old-Wert != new-Wert oder old-Value leer oder FORCE_NOTIFICATION gesetzt.
	 */
	protected void putWithNotification(Map items, Object options) {

		// Only changed entries are notified, or all of them with FORCE_NOTIFICATION, but the whole
		// items map is written. Here INVOKE_AFTER_NOTIFY runners run only through fireItemChanged,
		// so with no observers they never run.
		Map notifications = new HashMap();
		
		if (!isOptionSet(options, FORCE_NOTIFICATION)) {

			Map.Entry entry;
			Iterator it = items.entrySet().iterator();
			while(it.hasNext()) {

				entry = (Map.Entry)it.next();

				// Keys must be Strings.
				Object old = get((String)entry.getKey());

				if (old != null && isEquals(old, entry.getValue())) {
					// keine Änderung => keine Observerbenachrichtung
				}
				else {

					notifications.put(entry.getKey(), entry.getValue());
				}
			}
		}
		else {
			// alle Einträge informieren
			notifications.putAll(items);
		}

		// soll BlackboardItem-aufdatieren VOR oder nach der Nofication erfolgen?
		boolean notifyBeforeModfication = isOptionSet(options, NOTIFY_BEFORE_CHANGE);

		// soll BlackboardItem-aufdatieren VOR der Nofication erfolgen?
		if (!notifyBeforeModfication) {

			modifyBlackboardBeforeNotificationDone(items);
		}

		// listeners?
		boolean listenersCalled = false;
		if (!notifications.isEmpty()) {

			Map.Entry entry;
			Iterator it = notifications.entrySet().iterator();
			while(it.hasNext()) {
				
				entry = (Map.Entry)it.next();

				Vector observers = (Vector)this.observerTable.get(entry.getKey());
				
				// are anyones interested?
				if (observers != null) {

					//	informiere Observer
					fireItemChanged(observers, (String)entry.getKey(), entry.getValue(), options);
					listenersCalled = true;
				}
			}
		}

		// BlackboardItem-aufdatieren
		if (notifyBeforeModfication) {
			
			modifyBlackboardAfterNotificationDone(items, listenersCalled);
		}
	}
}
