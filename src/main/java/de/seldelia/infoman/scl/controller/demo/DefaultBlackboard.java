/*
 * Keeps blackboard items in one in-memory Hashtable. Because a Hashtable rejects null, putting a
 * null key or value throws `NullPointerException`.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class DefaultBlackboard implements Blackboard {
    
    private final Hashtable items = new Hashtable();

    public boolean contains(String item) {
        return items.containsKey(item);
    }

    public Object get(String item) {
        return items.get(item);
    }

    public Hashtable getItems() {
        // Returns the live table, so changes made through it act directly on the blackboard.
        return items;
    }

    public Enumeration getKeys() {
        return items.keys();
    }

    public void put(String item, Object itemObject) {
        items.put(item, itemObject);
    }

    public void putAll(Map elements) {
        // Keys already present are overwritten by the values in `elements`.
        items.putAll(elements);
    }

    public Object remove(String item) {
        return items.remove(item);
    }
}
