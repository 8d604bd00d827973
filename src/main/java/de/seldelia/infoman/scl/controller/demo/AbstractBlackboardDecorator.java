/*
 * Passes every Blackboard call unchanged to a wrapped blackboard and returns its result. A
 * subclass overrides only the calls it wants to intercept and can call `super` to keep the default
 * forwarding.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AbstractBlackboardDecorator implements Blackboard {

    /**
     * Set only by the constructor and not checked for null, so with null every call throws
     * `NullPointerException`.
     */
    private Blackboard blackboard;

    protected AbstractBlackboardDecorator(Blackboard blackboard) {
        this.blackboard = blackboard;
    }

    public boolean contains(String key) {
        return blackboard.contains(key);
    }

    public Object get(String key) {
        return blackboard.get(key);
    }

    public Hashtable getItems() {
        return blackboard.getItems();
    }

    public Enumeration getKeys() {
        return blackboard.getKeys();
    }

    public void put(String key, Object o) {
        blackboard.put(key, o);
    }

    public Object remove(String key) {
        return blackboard.remove(key);
    }
}
