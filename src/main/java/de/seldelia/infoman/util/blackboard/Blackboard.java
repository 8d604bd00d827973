/*
 * Declares a store of items keyed by String, with lookup, key enumeration, bulk insertion from a
 * Map, removal and a Hashtable view of all items.
 */
package de.seldelia.infoman.util.blackboard;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public interface Blackboard {

    public Object get(String key);

    public Hashtable getItems();

    public boolean contains(String key);

    public Enumeration getKeys();

    public void put(String key, Object value);

    public void putAll(Map map);

    public Object remove(String key);

}
