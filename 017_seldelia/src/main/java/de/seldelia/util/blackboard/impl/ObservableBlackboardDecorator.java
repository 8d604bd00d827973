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
 * This implementation of an ObservableBlackboard helps to observe changes on a normal blackboard (used as decorator). It
 * inherits from the AbstractBlackboardDecorator because it should be able used with other Blackboards. Observers register for the
 * key of an item and are informed when an item is put on the blackboard with this key. Registering and removing observers is
 * synchronized. Options will be related as single elements or in a collection or map. Supported options are:
 * FORCE_NOTIFICATION: the observers are informed even if an equal value is already stored under the key.
 * NOTIFY_BEFORE_CHANGE: the observers are notified first and the blackboard is modified afterwards. Otherwise the blackboard is
 * modified before the observers are notified.
 * INVOKE_AFTER_NOTIFY: the Runnable objects stored in an option map as value for this key are executed after the notification.
 * Without FORCE_NOTIFICATION no notification is done if an equal value is already stored under the key. Float and Double values
 * are compared by their primitive values, all other values by Object.equals(..). Failures of observers and runners are caught
 * and logged.
 */
public class ObservableBlackboardDecorator extends AbstractBlackboardDecorator implements ObservableBlackboard {
    /**
     * The class is looked up by name once and cached. Renaming the class without updating the
     * string makes class initialization fail with NoClassDefFoundError.
     */
    static Class observableBlackboardDecoratorClass;
    private static final Log log = LogFactory.getLog((observableBlackboardDecoratorClass == null) ? (observableBlackboardDecoratorClass = loadClass("de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator")) : observableBlackboardDecoratorClass);
    
    /**
     * Can be used to force a notification even if the old object and the new object are equal.
     */
    private static final Integer FORCE_NOTIFICATION = new Integer(1);

    /**
     * If this option is set all listeners will be notified first and the old blackboard record will be replaced afterwards.
     * Otherwise the old blackboard record will be replaced before the listeners are notified.
     */
    public static final Integer NOTIFY_BEFORE_CHANGE = new Integer(2);

    /**
     * This option enable the call of a Runnable specified as a value on the map entry related by this key.
     */
    public static final Integer INVOKE_AFTER_NOTIFY = new Integer(3);

    /** The map holding the registered observers per item key. */
    private final Hashtable observerTable = new Hashtable();

    /**
     * This blackboard can be used as decorator on another blackboard.
     *
     * @param blackboard the blackboard to add observing functions on.
     */
    public ObservableBlackboardDecorator(Blackboard blackboard) {
        super(blackboard);
    }

    /**
     * This method is used by listeners to register as an observer for this blackboard.
     *
     * @param observer Observer the BlackboardItemObserver object
     * @param itemKey  String the key of the item to observe
     *
     * @see de.seldelia.infoman.util.blackboard.ObservableBlackboard#addObserver(de.seldelia.infoman.util.blackboard.BlackboardItemObserver,
     *      java.lang.String)
     */
    public synchronized void addObserver(BlackboardItemObserver observer, String itemKey) {
        // Observer lists are created lazily per key. Registering an equal observer twice is
        // ignored, so each observer is notified at most once per put.
        Vector observers = (Vector) observerTable.get(itemKey);

        if (observers == null) {
            observers = new Vector();
            observerTable.put(itemKey, observers);
        } else if (observers.contains(observer)) {
            return;
        }

        observers.addElement(observer);
    }

    /**
     * Used to compare two object values. Float and Double values are compared by their primitive values, otherwise
     * o1.equals(o2) is returned.
     *
     * @param o1 Object the first object of comparing, must not be <code>null</code>.
     * @param o2 Object the second object of comparing.
     *
     * @return true if both item contain the same value - false if both item contain different values
     *
     * @see java.lang.Float#floatValue()
     * @see java.lang.Double#doubleValue()
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean isEquals(Object o1, Object o2) {
        if ((o1 instanceof Float) && (o2 instanceof Float)) {
            Float f1 = (Float) o1;
            Float f2 = (Float) o2;

            // Primitive comparison differs from equals. 0.0f and -0.0f count as equal, while NaN
            // never equals NaN, so re-storing NaN always notifies. A Float and a Double with the
            // same value fall through to equals and count as different.
            return f1.floatValue() == f2.floatValue();
        } else if ((o1 instanceof Double) && (o2 instanceof Double)) {
            Double d1 = (Double) o1;
            Double d2 = (Double) o2;

            return d1.doubleValue() == d2.doubleValue();
        }

        // o1 must be non-null. putWithNotification ensures this by checking old != null first.
        return o1.equals(o2);
    }

    /**
     * Stores the item and notifies the observers without options.
     *
     * @param key  the key of the item to store.
     * @param item the item to store.
     *
     * @see de.seldelia.util.blackboard.impl.AbstractBlackboardDecorator#put(java.lang.String, java.lang.Object)
     */
    public void put(String key, Object item) {
        // No options means the store comes before notification, and equal values are not
        // announced.
        putWithNotification(key, item, null);
    }

    /**
     * Stores the item and notifies the observers using the specified options.
     *
     * @param key        the key of the item to store.
     * @param item       the item to store.
     * @param itemOption a value or object with more then one related options.
     */
    public void put(String key, Object item, Object itemOption) {
        putWithNotification(key, item, itemOption);
    }

    /**
     * Store all items of the map on this blackboard with notification of observers.
     *
     * @see de.seldelia.util.blackboard.impl.AbstractBlackboardDecorator#putAll(java.util.Map)
     */
    public void putAll(Map items) {
        Iterator it = items.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry item = (Map.Entry) it.next();
            // Each entry is stored and notified on its own. A non-String key throws
            // ClassCastException there, after earlier entries have already been stored and
            // notified.
            putWithNotification((String) item.getKey(), item.getValue(), null);
        }
    }

    /**
     * See @link de.seldelia.infoman.util.blackboard.ObservableBlackboard#putForceNotify(java.lang.String,java.lang.Object)
     * This method will store the item value and will call putWithNotification(..) with the option FORCE_NOTIFICATION.
     *
     * @param key  the key of the item to store.
     * @param item the item to store.
     */
    public void putForceNotify(String key, Object item) {
        putWithNotification(key, item, FORCE_NOTIFICATION);
    }

    /**
     * It makes sure that FORCE_NOTIFICATION is set as well as the option specified. More than one options will be stored in a
     * Collection or Map.
     *
     * @param key        String the key of the item
     * @param item       Object the new item
     * @param itemOption the option to add FORCE_NOTIFICATION to.
     */
    public void putForceNotify(String key, Object item, Object itemOption) {
        itemOption = addOption(itemOption, FORCE_NOTIFICATION);
        putWithNotification(key, item, itemOption);
    }

    /**
     * Removes the observer from the observers of the item with the specified key.
     *
     * @param observer Observer the BlackboardItemObserver object.
     * @param itemKey  String the key of the observed item.
     *
     * @see de.seldelia.infoman.util.blackboard.ObservableBlackboard#removeObserver(de.seldelia.infoman.util.blackboard.BlackboardItemObserver,
     *      java.lang.String)
     */
    public synchronized void removeObserver(BlackboardItemObserver observer, String itemKey) {
        Vector observers = (Vector) observerTable.get(itemKey);

        if (observers != null) {
            // Removing an observer that is not registered does nothing. An emptied Vector stays in
            // the table.
            observers.removeElement(observer);
        }
    }

    /**
     * This method adds the entries of the second map to the first one. If the first map already contains a value for the key of an
     * entry to add, the values will be stored as a list under the key or the existing list will be extended.
     *
     * @param options      Map the map to add the other one to.
     * @param optionsToAdd Map the map to add (as Map.Entry objects) to the first one.
     */
    protected void addDuplicatesToMap(Map options, Map optionsToAdd) {
        Iterator it = optionsToAdd.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            // Duplicate keys collect their values in a List. For example, {A=r1} plus {A=r2} gives
            // {A=[r1, r2]}. An existing List value is extended in place.
            if (options.containsKey(entry.getKey())) {
                Object existingValue = options.get(entry.getKey());
                List valueList;

                if (existingValue instanceof List) {
                    valueList = (List) existingValue;
                } else {
                    valueList = new ArrayList();
                    valueList.add(existingValue);
                }

                valueList.add(entry.getValue());
                options.put(entry.getKey(), valueList);
            } else {
                options.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds an option to the existing options. If none of both is a map, the options will be extended to a collection. Otherwise
     * the options will be converted into a map; if the option to add is a map, all its entries will be added to it, else the
     * option to add will be added as a key with a <code>null</code> value.
     *
     * @param options     may be <code>null</code> or a map, a collection or an object.
     * @param optionToAdd may be a map or an object.
     *
     * @return the results will be a map or a collection of objects or one single object.
     */
    protected Object addOption(Object options, Object optionToAdd) {
        // With no existing options, the added option is returned as is, so a single option stays a
        // plain object.
        if (options == null) {
            return optionToAdd;
        }

        Collection optionList = null;

        // The caller's Map is extended in place, not copied. For example, putForceNotify(k, v,
        // {INVOKE_AFTER_NOTIFY=r}) adds FORCE_NOTIFICATION=null to that same map.
        if ((options instanceof Map) || (optionToAdd instanceof Map)) {
            Map optionMap = convertExistingOptionIntoMap(options);

            if (optionToAdd instanceof Map) {
                addDuplicatesToMap(optionMap, (Map) optionToAdd);
            } else {
                optionMap.put(optionToAdd, null);
            }

            return optionMap;
        } else if (options instanceof Collection) {
            // A caller's Collection is also extended in place. Example: [NOTIFY_BEFORE_CHANGE]
            // becomes [NOTIFY_BEFORE_CHANGE, FORCE_NOTIFICATION].
            optionList = (Collection) options;
        } else {
            optionList = new ArrayList();
            optionList.add(options);
        }

        optionList.add(optionToAdd);

        return optionList;
    }

    /**
     * Converts a map, a collection or simple value into a map. If the existing object is a map already, this map will be returned.
     * The elements of a collection or a single value will be placed into a new map as keys with the <code>null</code> value.
     *
     * @param options the present options as Map or Collection or simple value.
     *
     * @return a map containing the options.
     */
    protected Map convertExistingOptionIntoMap(Object options) {
        if (options instanceof Map) {
            return (Map) options;
        } else if (options instanceof Collection) {
            Map map = new HashMap();
            Iterator it = ((Collection) options).iterator();

            while (it.hasNext()) {
                // Collection elements become keys mapped to null, so equal elements collapse into
                // one key.
                map.put(it.next(), null);
            }

            return map;
        } else {
            Map map = new HashMap();
            map.put(options, null);

            return map;
        }
    }

    /**
     * Executes a collection of Runnable but catches all errors during run().
     *
     * @param runners Collection contains references to Runnable objects.
     */
    protected void executeQuietly(Collection runners) {
        Iterator it = runners.iterator();

        while (it.hasNext()) {
            try {
                // The cast sits inside the try, so a non-Runnable element is logged and skipped.
                // Errors are not caught.
                Runnable runner = (Runnable) it.next();
                runner.run();
            } catch (Exception ex) {
                log.error("runs during invoke registered runner", ex);
            }
        }
    }

    /**
     * Notifies all observers about the changed item. Failures of the observers are caught and logged. If the option
     * INVOKE_AFTER_NOTIFY is set, the runners registered in the options map are executed after the notification.
     *
     * @param observers Vector the observers to inform.
     * @param key       the key of the changed item.
     * @param item      the new item stored on the blackboard.
     * @param options   the options specifying the blackboard behaviour.
     */
    protected void fireItemChanged(Vector observers, String key, Object item, Object options) {
        // Observers are iterated over a copy, so an observer may add or remove observers (itself
        // included) during its callback without disturbing this loop. Such changes take effect
        // from the next put.
        Enumeration en = ((Vector) observers.clone()).elements();

        while (en.hasMoreElements()) {
            if (log.isTraceEnabled()) {
                log.trace("fireItemChanged: " + key + ":" + item);
            }

            try {
                BlackboardItemObserver observer = (BlackboardItemObserver) en.nextElement();

                try {
                    // Throwable is caught so that even an Error thrown by one observer does not
                    // keep the remaining observers from being called.
                    observer.blackboardItemChanged(key, item);
                } catch (Throwable ex) {
                    log.error("fireItemChanged() runs during notify observer into", ex);
                }
            } catch (ClassCastException ex) {
                log.error("fireItemChanged() runs during get next observer into", ex);
            }
        }

        // Runners only run when options is a Map whose INVOKE_AFTER_NOTIFY value is a Runnable or
        // a Collection of them. If the option is given alone or inside a Collection, the Map cast
        // fails and the failure is logged here.
        if (isOptionSet(options, ObservableBlackboardDecorator.INVOKE_AFTER_NOTIFY)) {
            try {
                Collection runners = getRunners((Map) options, ObservableBlackboardDecorator.INVOKE_AFTER_NOTIFY);
                executeQuietly(runners);
            } catch (Exception ex) {
                log.error("runs during invoke registered runner", ex);
            }
        }
    }

    /**
     * Returns a list of runners from the map, stored with the specified key. If the entry to this key is null, an empty list will
     * be returned. If a Collection object was stored with that key, than this Collection will be returned. If an Object was stored
     * with this key, a Collection holding this object will be returned.
     *
     * @param options Map the container with the runners to return.
     * @param key     Object the key the runners are stored with.
     *
     * @return an empty Collection or Collection of runners.
     */
    protected Collection getRunners(Map options, Object key) {
        Object invokeObj = options.get(key);

        if (invokeObj == null) {
            return new ArrayList();
        }

        // A Collection, such as the List built by addDuplicatesToMap, is returned without copying.
        // A null value yields an empty list.
        if (invokeObj instanceof Collection) {
            return (Collection) invokeObj;
        }

        Collection runners = new ArrayList(1);
        runners.add(invokeObj);

        return runners;
    }

    /**
     * Checks if the options object contains the option specified. The options may be one single option, a map or a collection
     * containing more than one option.
     *
     * @param options       the options. This object may be one simple object, a map or a collection of values.
     * @param optionToCheck the option to look for.
     *
     * @return true if the options contain the option to check, false otherwise or if one of the parameters is
     *         <code>null</code>.
     */
    protected boolean isOptionSet(Object options, Object optionToCheck) {
        if ((options == null) || (optionToCheck == null)) {
            return false;
        }

        if (options instanceof Collection) {
            Collection optionList = (Collection) options;

            return optionList.contains(optionToCheck);
        } else if (options instanceof Map) {
            Map optionMap = (Map) options;

            return optionMap.containsKey(optionToCheck);
        }

        // A single option is matched by equals. Since Integer compares by value, any Integer 1
        // passed as an option acts as FORCE_NOTIFICATION, although the constant is private.
        return optionToCheck.equals(options);
    }

    /**
     * Stores the item on the blackboard after the observers were informed. Subclasses may do additional things here.
     *
     * @param key             the key of the item changed.
     * @param item            the new value of the item.
     * @param listenersCalled whether observers were notified.
     */
    protected void modifyBlackboardAfterNotificationDone(String key, Object item, boolean listenersCalled) {
        // Both hooks store through super.put rather than this class's put, which would run the
        // equality check and notification again.
        super.put(key, item);
    }

    /**
     * Stores the item on the blackboard before the observers will be informed. Subclasses may do additional things here.
     *
     * @param key  the key of the item changed.
     * @param item the new value of the item.
     */
    protected void modifyBlackboardBeforeNotificationDone(String key, Object item) {
        super.put(key, item);
    }

    /**
     * The main functionality for the put methods. Unless FORCE_NOTIFICATION is set, no notification is done if an equal value is
     * already stored under the key. The item is stored before the observers are notified, unless NOTIFY_BEFORE_CHANGE is set.
     *
     * @param key        the key of the item to store (or to modify).
     * @param item       the item to store (or to modify).
     * @param itemOption the options stored by the blackboard to process (see the class documentation).
     */
    protected void putWithNotification(String key, Object item, Object itemOption) {
        boolean notify = true;

        if (!isOptionSet(itemOption, FORCE_NOTIFICATION)) {
            Object old = get(key);

            // An absent or null old value never suppresses notification. Putting null over an
            // existing value also notifies, because old.equals(null) is false.
            if ((old != null) && isEquals(old, item)) {
                notify = false;
            }
        }

        boolean notifyBeforeModfication = isOptionSet(itemOption, NOTIFY_BEFORE_CHANGE);

        // The item is stored even when notify is false. Without NOTIFY_BEFORE_CHANGE, observers
        // calling get(key) inside their callback already see the new item. With it, they still see
        // the old one.
        if (!notifyBeforeModfication) {
            modifyBlackboardBeforeNotificationDone(key, item);
        }

        boolean listenersCalled = false;

        // listenersCalled becomes true whenever an observer Vector exists for the key, even an
        // empty one left behind by removeObserver.
        if (notify) {
            Vector observers = (Vector) observerTable.get(key);

            if (observers != null) {
                fireItemChanged(observers, key, item, itemOption);
                listenersCalled = true;
            }
        }

        if (notifyBeforeModfication) {
            modifyBlackboardAfterNotificationDone(key, item, listenersCalled);
        }
    }

    /** Resolves a class by its name. */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);

		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
