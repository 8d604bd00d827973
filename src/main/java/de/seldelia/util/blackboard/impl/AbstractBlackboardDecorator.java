package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base class for blackboards that delegate all calls to another blackboard.
 */
public abstract class AbstractBlackboardDecorator implements Blackboard {
    private Blackboard blackboard;

    protected AbstractBlackboardDecorator(Blackboard blackboard) {
        super();
        this.blackboard = blackboard;
    }

    /**
     * Returns <code>true</code> if the blackboard contains an item with the specified key.
     *
     * @param key the key of the item to look for.
     *
     * @return <code>true</code> if the blackboard contains an item with the specified key, <code>false</code> otherwise.
     *
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean contains(String key) {
        return blackboard.contains(key);
    }

    /**
     * Returns the item with the specified key or <code>null</code> if the blackboard doesn't contain an item with this key.
     *
     * @param key the key of the item to return.
     *
     * @return the item with the specified key or <code>null</code> if the blackboard doesn't contain an item with this key.
     *
     * @see java.util.Map#get(java.lang.Object)
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public Object get(String key) {
        return blackboard.get(key);
    }

    /**
     * Returns the items on this blackboard that are stored as an hashtable.
     *
     * @return the items on this blackboard that are stored as an hashtable.
     */
    public Hashtable getItems() {
        return blackboard.getItems();
    }

    /**
     * Returns an enumeration of the keys.
     *
     * @return an enumeration of the keys.
     *
     * @see java.util.Map#keySet()
     */
    public Enumeration getKeys() {
        return blackboard.getKeys();
    }

    /**
     * Stores the specified item on the blackboard using the specified key.
     *
     * @param key  the key to store the item with.
     * @param item the item to store.
     *
     * @see java.util.Map#put(Object, java.lang.Object)
     */
    public void put(String key, Object item) {
        blackboard.put(key, item);
    }

    /**
     * Store all items of the map on this blackboard - nothing more!
     *
     * @param items a map of items to store under the key describing the item
     *
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map items) {
        blackboard.putAll(items);
    }

    /**
     * Removes the item with the specified key from the blackboard and returns this item.
     *
     * @param key the key of the item to delete.
     *
     * @return the item associated with the specified key, otherwise <code>null</code> is returned.
     *
     * @see java.util.Map#remove(java.lang.Object)
     */
    public Object remove(String key) {
        return blackboard.remove(key);
    }

}
