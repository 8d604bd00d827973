/*
 * Wraps a blackboard so that values under chosen keys are also written to a properties file. put,
 * putAll and remove first update the inner blackboard, then update the in-memory Properties and
 * rewrite the whole file. Each value is stored as its class name, a space and its text form (a
 * Date as milliseconds). load reads the file back and rebuilds objects through a constructor found
 * by reflection. setFilename must be called before load, save, or any persisting change.
 */
package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.blackboard.Blackboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Blackboard which keeps some values persistent.
 * <p>
 * Usage: create an instance, add keys to remain persistent. The last change
 * to a persistent object stays.
 */
public class PersistentBlackboardDecorator extends AbstractBlackboardDecorator {

	private static final Log log = LogFactory
			.getLog(PersistentBlackboardDecorator.class);

	/**
	 * Maps each persistent key to its encoded "className value" string, mirroring what save
	 * writes.
	 */
	private final Properties persistendItems = new Properties();
	private final Set persistentKeys = new HashSet();

	private String filename;

	public PersistentBlackboardDecorator(Blackboard blackboard) {
		super(blackboard);
	}

	public void addPersistentKey(String key) {
		persistentKeys.add(key);
	}

	public void addPersistentKeys(Set keys) {
		persistentKeys.addAll(keys);
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * @return the persistent keys.
	 */
	public Set getPersistentKeys() {
		// Returns the live set, so changes made through it change which keys are persisted.
		return persistentKeys;
	}

	public void load() throws IOException {
		checkFilename();

		File file = new File(filename);
		if (!file.exists()) {
			log.trace("no persistent blackboard found");
			return;
		}

		InputStream is = new FileInputStream(file);
		try {
			// Properties.load merges the file's entries into the current map rather than replacing
			// it.
			persistendItems.load(is);
		} finally {
			is.close();
		}

		Iterator it = persistendItems.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object item = createObject((String) entry.getValue());

			// ignore unsuccessfully created items
			if (item != null) {
				// Uses super.put so restoring values does not trigger makePersistent and rewrite
				// the file.
				super.put((String) entry.getKey(), item);
			}
		}
	}

	public void put(String key, Object item) {
		super.put(key, item);
		makePersistent(key, item);
	}

	public void putAll(Map items) {
		super.putAll(items);
		makePersistent(items);
	}

	public Object remove(String key) {
		Object item = super.remove(key);
		// The file is rewritten only when a persistent key is removed; save errors are logged, not
		// thrown.
		if (persistentKeys.contains(key)) {
			persistendItems.remove(key);
			try {
				save();
			} catch (Exception ex) {
				log.error("runs during remove " + key + " into", ex);
			}
		}

		return item;
	}

	public void removePersistentKey(String key) {
		persistentKeys.remove(key);
	}

	public void removePersistentKeys(Set keys) {
		persistentKeys.removeAll(keys);
	}

	public void save() throws IOException {
		checkFilename();

		OutputStream out = new FileOutputStream(filename);
		try {
			persistendItems.store(out, "InfomanPersistentBlackboard");
		} finally {
			out.close();
		}
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	protected void checkFilename() throws IllegalStateException {
		// Failures here surface from put, putAll and remove only as logged errors, because those
		// paths catch the exception.
		if ((filename == null) || filename.equals("")) {
			throw new IllegalStateException("set filename first");
		}
	}

	protected Object createObject(String str) throws IllegalArgumentException {
		// Drops leading whitespace, then splits at the first space. For "java.lang.Integer 42"
		// this gives new Integer("42"); text with no space is returned as a plain String.
		str = str.replaceFirst("^\\s+", "");
		String type = null;
		Object value = null;

		try {
			int index = str.indexOf(' ');
			if (index < 0) {
				return str;
			} else {
				type = str.substring(0, index);
				value = str.substring(index + 1);
				// Any failure here or in the constructor lookup is reported, and null is returned
				// so load skips the entry.
				Class clazz = Class.forName(type);

				// a Date is stored as milliseconds and needs the long constructor
				Class[] params;
				if (clazz.equals(java.util.Date.class)) {
					params = new Class[] { long.class };
					// For "java.util.Date 1000" the text is parsed to 1000L, and new Date(1000L)
					// is built.
					value = Long.valueOf((String) value);
				} else {
					params = new Class[] { String.class };
				}

				Constructor constructor = clazz.getConstructor(params);
				return constructor.newInstance(new Object[] { value });
			}
		} catch (Exception ex) {
			InfomanMain.reportError("persistentBlackboard " + type + " "
					+ value, ex);
		}

		return null;
	}

	protected void makePersistent(Map map) {
		Iterator it = map.entrySet().iterator();

		try {
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				// Only persistent keys are copied; a null value deletes the stored entry instead
				// of encoding it.
				if (persistentKeys.contains(entry.getKey())) {
					if (entry.getValue() != null) {
						persistendItems.setProperty((String) entry.getKey(),
								toString(entry.getValue()));
					} else {
						persistendItems.remove((String) entry.getKey());
					}
				}
			}
			// Saves once after the loop, even if no key in the map was persistent.
			save();
		} catch (Exception ex) {
			log.error("runs during persistent map into", ex);
		}
	}

	protected void makePersistent(String key, Object item) {
		// Non-persistent keys cause no file access at all.
		if (persistentKeys.contains(key)) {
			try {
				if (item != null) {
					persistendItems.setProperty(key, toString(item));
				} else {
					persistendItems.remove(key);
				}
				save();
			} catch (Exception ex) {
				log.error("runs during persistent " + key + ":" + item
						+ " into", ex);
			}
		}
	}

	protected String toString(Object obj) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(obj.getClass().getName());
		buffer.append(' ');
		// Writes a Date as its millisecond time so that createObject can use the long constructor.
		// Other values rely on toString and must have a public String constructor to be restored.
		if (obj instanceof java.util.Date) {
			long time = ((java.util.Date) obj).getTime();
			buffer.append(time);
		} else {
			buffer.append(obj);
		}

		return buffer.toString();
	}
}
