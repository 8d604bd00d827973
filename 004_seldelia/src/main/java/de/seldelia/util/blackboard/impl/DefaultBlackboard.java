/*
 * Stores named items in a Hashtable behind the Blackboard interface; single and bulk writes both
 * go through putImpl, which ignores null keys and treats a null item as a removal.
 */
package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class DefaultBlackboard implements Blackboard {
	private final Hashtable items = new Hashtable();
	
	@Override
	public boolean contains (final String key) {
		return items.containsKey(key);
	}

	@Override
	public Object get (final String key) {
		return items.get(key);
	}

	/**
	 * Returns the live table, not a copy, so changes made by callers alter the board directly.
	 */
	@Override
	public Hashtable getItems () {
		return items;
	}

	@Override
	public Enumeration getKeys () {
		return items.keys();
	}

	@Override
	public void put(String key, Object blackboardItem) {
		putImpl(key, blackboardItem);
	}

	private void putImpl(String key, Object blackboardItem) {
		if (key == null)
			return;
		// A null item deletes the key instead of being stored, because a Hashtable rejects null
		// values.
		if (blackboardItem == null)
			items.remove(key);
		else
			items.put(key, blackboardItem);
	}
	
	@Override
	public void putAll(Map blackboardItems) {
		if (blackboardItems == null || blackboardItems.isEmpty())
			return;
		for (Iterator i = blackboardItems.keySet().iterator(); i.hasNext();) {
			// A key that is not a String makes this cast throw ClassCastException.
			String key = (String)i.next();
			Object blackboardItem = blackboardItems.get(key);
			putImpl(key, blackboardItem);
		}
	}

	@Override
	public Object remove(String key) {
		return items.remove(key);
	}
}
