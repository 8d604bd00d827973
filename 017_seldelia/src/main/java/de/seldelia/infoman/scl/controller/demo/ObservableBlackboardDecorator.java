/*
 * Wraps a Blackboard and lets observers register for single item names, keeping a Vector of
 * observers per item in a Hashtable. Every two-argument put and putAll variant goes through
 * putWithNotification, which reads the previous value, stores the new one through the superclass
 * and then calls the item's observers if the value changed or notification is forced. Registration
 * and removal are synchronized, but storing and notifying are not. The three-argument put variants
 * throw UnsupportedOperationException.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObservableBlackboardDecorator extends AbstractBlackboardDecorator implements ObservableBlackboard {

    private static final Log log = LogFactory.getLog(ObservableBlackboardDecorator.class);
    /**
     * Maps an item name to the Vector of observers registered for it.
     */
    private final Hashtable observerTable = new Hashtable();

    public void put(String item, Object itemObject, Object options) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void putForceNotify(String item, Object itemObject, Object options) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObservableBlackboardDecorator(Blackboard blackboard) {
        super(blackboard);
    }

    public synchronized void addObserver(BlackboardItemObserver observer, String item) {
        Vector vector = (Vector) this.observerTable.get(item);

        // The first observer for an item creates its list; a repeat registration for the same item
        // is ignored, so each observer is notified once per change.
        if (vector == null) {
            vector = new Vector();
            this.observerTable.put(item, vector);
        } else if (vector.contains(observer)) {
            return;
        }
        vector.addElement(observer);
    }

    /**
     * Float and Double pairs are compared as primitives, so NaN never equals NaN and 0.0 equals
     * -0.0, unlike equals(); an old NaN replaced by NaN therefore still notifies. Other types use
     * old.equals, which needs old to be non-null.
     */
    public boolean isEquals(Object old, Object compare) {

        if (old instanceof Float && compare instanceof Float) {
            Float oldFloat = (Float) old;
            Float newFloat = (Float) compare;
            return oldFloat.floatValue() == newFloat.floatValue();
        }

        if (old instanceof Double && compare instanceof Double) {
            Double oldDouble = (Double) old;
            Double newDouble = (Double) compare;
            return oldDouble.doubleValue() == newDouble.doubleValue();
        }

        return old.equals(compare);
    }

    public void put(String item, Object itemObject) {
        putWithNotification(item, itemObject, false);
    }

    public void putAll(Map elems) {
        Map.Entry entry;
        // Keys are cast to String, so a non-String key fails with ClassCastException after earlier
        // entries have already been stored.
        for (Iterator it = elems.entrySet().iterator(); it.hasNext();) {
            entry = (Map.Entry) it.next();
            this.putWithNotification((String) entry.getKey(), entry.getValue(), false);
        }
    }

    public void putAllForceNotify(Map elems) {
        Map.Entry entry;
        for (Iterator it = elems.entrySet().iterator(); it.hasNext();) {
            entry = (Map.Entry) it.next();
            this.putWithNotification((String) entry.getKey(), entry.getValue(), true);
        }
    }

    public void putForceNotify(String item, Object itemObject) {
        putWithNotification(item, itemObject, true);
    }

    public synchronized void removeObserver(BlackboardItemObserver observer) {
        if (observer == null) {
            return;
        }
        // the observer may be registered for several items
        Enumeration en = this.observerTable.elements();
        while (en.hasMoreElements()) {
            ((Vector) en.nextElement()).removeElement(observer);
        }
    }

    public synchronized void removeObserver(BlackboardItemObserver observer, String item) {
        Vector vector = (Vector) this.observerTable.get(item);

        if (vector == null) {
            return;
        }
        vector.removeElement(observer);
    }

    protected void fireItemChanged(Vector vector, String item, Object itemObject) {

        Enumeration en = vector.elements();

        // Each observer's failure is logged and skipped, so one throwing observer does not stop
        // the rest from being notified.
        while (en.hasMoreElements()) {
            try {
                BlackboardItemObserver observer = (BlackboardItemObserver) en.nextElement();
                try {
                    observer.blackboardItemChanged(item, itemObject);
                } catch (Throwable th) {
                    log.error("fireItemChanged() runs during notify observer into", th);
                }
            } catch (ClassCastException cce) {
                log.error("fireItemChanged() runs during get next observer into", cce);
            }
        }
    }

    /**
     * Put an item with its value on the blackboard and notify the interested BlackboardItemObserver's.
     * A notification follows only, when the value is different to its predecessor or when force
     * is set true.
     *
     * @param item  item
     * @param value item value
     * @param force true, when a notification follow after put, false otherwise
     */
    protected void putWithNotification(String item, Object value, boolean force) {

        // The previous value is read before the put; a null previous value always fires. Example:
        // an item holding Double 2.0 that is put again with Double 2.0 is stored but not
        // announced.
        boolean fire = true;
        if (!force) {
            Object old = this.get(item);
            if (old != null && this.isEquals(old, value)) {
                fire = false;
            }
        }

        // The value is stored even when no notification follows, and before observers are called.
        super.put(item, value);

        if (fire) {
            Vector vector = (Vector) this.observerTable.get(item);
            if (vector != null) {
                this.fireItemChanged(vector, item, value);
            }
        }
    }
}
