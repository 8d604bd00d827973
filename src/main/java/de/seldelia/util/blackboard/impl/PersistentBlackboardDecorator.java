package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eine Decorator für einen Blackboard, welche die darin gesetzten Items der
 * registrierten Keys gleich in eine Property-Datei schreibt.
 * jedoch sind nur die Elemente wie "String", "Integer", ... erlaubt.
 * Mit load() kommen die gespeicherten Werte nach einem Neustart wieder rein.
 */
public class PersistentBlackboardDecorator extends AbstractBlackboardDecorator {

	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(PersistentBlackboardDecorator.class);

	/**
	 * Menge der zu persistierenden Items.
	 */
	private final Properties persistendItems = new Properties();

	/**
	 * Menge der Schlsselnamen für die zu persisentierenen Items.
	 */
	private final Set persistentKeys = new HashSet();

	/**
	 * Dateiname der Property-Datei. 
	 */
	private String filename;

	/**
	 * Standard-Konstruktor.
	 * @param blackboard Datenlager.
	 */
	public PersistentBlackboardDecorator(final Blackboard blackboard) {
		super(blackboard);
	}

	/**
	 * Registriert einen Key, dessen Item persistiert werden soll. 
	 * @param key Eintrag im Blackboard.
	 */
	public void addPersistentKey(final String key) {
		persistentKeys.add(key);
	}

	/**
	 * Registriert eine Liste von Keys, deren Items persistiert werden sollen. 
	 * @param keys Einträge im Blackboard.
	 */
	public void addPersistentKeys(final Set keys) {
		persistentKeys.addAll(keys);
	}

	/**
	 * Liefert den Name der Property-Datei, in der die persistenten 
	 * Elemente des Blackboard-Datenlagers gesichert werden.
	 * @return Dateiname
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Liefert die Liste der persistentenmenge von Items
	 * @return Menge der persistenten Keys (jede Item ein Key!)
	 */
	public Set getPersistentKeys() {
		// Returns the live set, so changes to it change which keys are persisted.
		return persistentKeys;
	}

	/**
	 * Lade die persistierten Items aus der Property-Datei in das Blackboard.
	 * @throws IOException im Fehlerfall
	 */
	public void load() throws IOException {
		checkFilename();

		// A missing file is not an error: nothing has been saved yet, so the blackboard keeps its
		// current items.
		File file = new File(filename);
		if (!file.exists()) {
			log.trace("no persistent blackboard found");
			return;
		}

		InputStream is = new FileInputStream(file);
		try {
			// Properties.load adds to the entries already held, so entries put before load() stay
			// and are written back by the next save().
			persistendItems.load(is);
		} finally {
			is.close();
		}

		Map.Entry entry;
		Object item;
		// Every stored entry is restored, whether or not its key is registered as persistent.
		for (Iterator it = persistendItems.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry) it.next();
			// Throws IllegalArgumentException for an unreadable entry, which ends the loop;
			// entries restored before it stay in the blackboard.
			item = convert((String) entry.getValue());
			// super.put bypasses makePersistent, so restoring does not rewrite the file once per
			// entry.
			super.put((String) entry.getKey(), item);
		}
	}

	/** {@inheritDoc} 
	 * @see Map#put(java.lang.Object, java.lang.Object) 
	 */
	public void put(final String plsKey, final Object item) {
		// The blackboard is updated first; a failed save is only logged, so the new value stays in
		// memory even when it did not reach the file.
		super.put(plsKey, item);
		makePersistent(plsKey, item);
	}

	/**
	 * {@inheritDoc} 
	 * @see Map#putAll(java.util.Map)
	 */
	public void putAll(final Map items) {
		super.putAll(items);
		makePersistent(items);
	}

	/**
	 * @see Map#remove(Object)
	 */
	public Object remove(String key) {
		Object item = super.remove(key);
		// Only registered keys touch the file; the stored entry of a key that is not registered is
		// left as it is.
		if (persistentKeys.contains(key)) {
			persistendItems.remove(key);
			try {
				save();
			} catch (Exception ex) {
				log.error(new StringBuffer("runs during remove ").append(key).append(" into").toString(), ex);
			}
		}
		return item;
	}

	/**
	 * Entferne einen Key aus der Menge der zu persistierenden Keys.
	 * Die Aktion wirkt erst beim nächsten Schreibvorgang. (Bis zur nächsten Änderung.)
	 * @param key Eintrag im Blackboard.
	 */
	public void removePersistentKey(String key) {
		persistentKeys.remove(key);
	}

	/**
	 * Entferne eine Liste von Keys aus der Menge der zu persistierenden Keys.
	 * Die Aktion wirkt erst beim nächsten Schreibvorgang. (Bis zur nächsten Änderung.)
	 * @param keys Einträge im Blackboard.
	 */
	public void removePersistentKeys(final Set keys) {
		persistentKeys.removeAll(keys);
	}

	/**
	 * Speichere die Persistierten Items des Datenlagers.
	 * @throws IOException im Fehlerfall
	 */
	public void save() throws IOException {
		checkFilename();

		// FileOutputStream truncates the file, so every save rewrites all entries held in
		// persistendItems, not just the changed one.
		OutputStream out = new FileOutputStream(filename);

		try {
			persistendItems.store(out, "InfomanPersistentBlackboard");
		} finally {
			out.close();
		}
	}

	/**
	 * Setzt den Dateinamen der Property-Datei.
	 * @param filename the filename
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Checkt den Dateinamen ob er gesetzt ist.
	 * @throws IllegalStateException das Dateiname noch nicht gesetzt wurde.
	 */
	protected void checkFilename() throws IllegalStateException {
		// An empty name counts as unset, like null.
		if (filename == null || filename.equals("")) {
			throw new IllegalStateException("set filename first");
		}
	}

	/**
	 * Erzeuge aus einen Objekt eine informative String-Darstellung.
	 * Format:
	 * <code>
	 *   java.lang.XY Objektinhalt
	 * </code>
	 * @param obj Objekt
	 * @return erzeugter String
	 */
	protected String convert(final Object obj) {
		StringBuffer buffer = new StringBuffer();
		// Example: Integer 42 becomes "java.lang.Integer 42". A null obj throws
		// NullPointerException here, which both makePersistent methods catch and log.
		buffer.append(obj.getClass().getName());
		buffer.append(' ');
		buffer.append(obj);
		return buffer.toString();
	}

	/**
	 * Erzeuge aus einer String-Darstellung ein Objekt.
	 * Format:
	 * <code>
	 *   java.lang.XY Objektinhalt
	 * </code>
	 * Fehlt die erste Angabe (Klasse), so wird das Item als <code>String</code>
	 * betrachtet.
	 * @param str String mit Daten
	 * @return Objekt
	 * @exception IllegalArgumentException
	 *            für jeden erdenklichen Fehler wird diese Exception geworfen.
	 */
	protected Object convert(String str) throws IllegalArgumentException {
		// Leading whitespace is dropped so the class name starts at index 0; the value after the
		// first space keeps its own spaces, e.g. "java.lang.String a b" gives "a b".
		str = str.replaceFirst("^\\s+", "");
		try {
			int index = str.indexOf(' ');
			// No space means no class part, so the text itself is returned as a String.
			if (index < 0) {
				return str;
			}

			String type = str.substring(0, index);
			String value = str.substring(index + 1);

			Class clazz = Class.forName(type);
			// The class needs a public constructor taking one String, as Integer, Long and Boolean
			// have; anything else ends in IllegalArgumentException.
			Constructor constructor = clazz.getConstructor(new Class[] {String.class});
			return constructor.newInstance(new Object[] {value});
		} catch (Exception ex) {
			log.error("createObject() runs into", ex);
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	/**
	 * Falls nun für die Items der Map ein Key in der Properties für 
	 * die persistenten Items kinstanz hinterlegt ist,
	 * so wird es gespeichert.
	 * @param items Map von Keys und Items.
	 */
	protected void makePersistent(final Map items) {
		Map.Entry item;
		Iterator it = items.entrySet().iterator();
		try {
			while (it.hasNext()) {
				item = (Map.Entry) it.next();
				if (persistentKeys.contains(item.getKey())) {
					// A failing entry ends the loop and skips save(); properties set before it are
					// written with the next successful save.
					persistendItems.setProperty((String) item.getKey(), convert(item.getValue()));
				}
			}
			// The file is rewritten even when none of the keys in the map is registered.
			save();
		} catch (Exception ex) {
			log.error("runs during persistent map into", ex);
		}
	}

	/**
	 * Falls nun für das Item ein Key in der Properties für die persistenten Items 
	 * hinterlegt ist, so wird es gespeichert.
	 * @param plsKey Schlüsselname eines Items.
	 * @param item   Item
	 */
	protected void makePersistent(final String plsKey, final Object item) {
		// Unregistered keys never reach the file.
		if (persistentKeys.contains(plsKey)) {
			try {
				persistendItems.setProperty(plsKey, convert(item));
				save();
			} catch (Exception ex) {
				log.error(new StringBuffer("runs during persistent ").append(plsKey).append(":").append(item)
						.append(" into").toString(), ex);
			}
		}
	}
}
