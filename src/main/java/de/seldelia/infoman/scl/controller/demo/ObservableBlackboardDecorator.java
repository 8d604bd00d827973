/*
 * Wraps another blackboard and calls registered observers when a key's value is stored. Observers
 * are kept per key in a table of vectors, filled by addObserver and trimmed by the removeObserver
 * methods. Each put path that does any work funnels into putWithNotification, which writes through
 * to the wrapped blackboard first and then notifies that key's observers. It skips notification
 * when the new value equals the current one, unless a force variant is used. Registration methods
 * are synchronized on the decorator, while puts are not.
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

/**
 * Demo ObservableBlackboardDecorator.
 *
 */
public class ObservableBlackboardDecorator extends AbstractBlackboardDecorator implements ObservableBlackboard
{

    // ==========================================================================
    // Variables.
    // ==========================================================================

    // Logging.
    private static final Log log = LogFactory.getLog(ObservableBlackboardDecorator.class);

    // Change observer and the identifier they are searching for.
    private final Hashtable observerTable = new Hashtable();

    // ==========================================================================
    // Constructor.
    // ==========================================================================

    public ObservableBlackboardDecorator(Blackboard bb)
    {
        super(bb);
    }
    // ==========================================================================
    // Methods.
    // ==========================================================================

    /**
     * add an observer to observe the value of the key k.
     * @param observer
     * @param key The key for which the observer is added
     */
    public synchronized void addObserver( BlackboardItemObserver observer, String key )
    {
        // Hashtable rejects null keys, so a null key throws NullPointerException here.
        Vector observers = (Vector) this.observerTable.get( key );
        if( observers == null )
        {
            observers = new Vector();
            this.observerTable.put( key, observers );
        }
        else
        {
            // Duplicates are ignored per key, but the same observer may be registered under
            // several keys and is then notified separately for each.
            if( observers.contains( observer ) )
                return;
        }
        observers.addElement( observer );
    }

    public boolean isEquals( Object a, Object b )
    {
        // Boxed floats and doubles are compared by primitive value, unlike Float.equals: 0.0f and
        // -0.0f count as equal, and NaN never equals NaN, so storing NaN over NaN still notifies.
        if( a instanceof Float && b instanceof Float )
        {
            Float fa = (Float) a;
            Float fb = (Float) b;
            return fa.floatValue() == fb.floatValue();

        }
        if( a instanceof Double && b instanceof Double )
        {
            Double da = (Double) a;
            Double db = (Double) b;
            return da.doubleValue() == db.doubleValue();

        }
        // Other types, and mixed pairs such as a Float against a Double, fall back to equals; a
        // must be non-null, which putWithNotification ensures before calling.
        return a.equals( b );
    }

    public void put( String k, Object v, Object options )
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * @param k The key for which the item is to put
      * @param v The item to put
      * @see de.seldelia.infoman.util.blackboard.Blackboard#put(java.lang.String, java.lang.Object)
      */
    public void put( String k, Object v )
    {
        // Observers of k are notified only when v differs from the current value under isEquals.
        this.putWithNotification( k, v, false );
    }

    public void putAll( Map kv )
    {

        // Each entry is stored and notified on its own, in the map's iteration order; a non-String
        // key fails the cast with ClassCastException after earlier entries were already stored.
        Iterator i = kv.entrySet().iterator();
        while( i.hasNext() )
        {
            Map.Entry e = (Map.Entry) i.next();
            this.putWithNotification( (String) e.getKey(), e.getValue(), false );
        }
    }

    public void putAll( Map kv, Object options )
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void putAllForceNotify( Map kv )
    {
        Iterator i = kv.entrySet().iterator();
        while( i.hasNext() )
        {
            Map.Entry e = (Map.Entry) i.next();
            // Same per-entry path as putAll, but every entry notifies even if its value is
            // unchanged.
            this.putWithNotification( (String) e.getKey(), e.getValue(), true );
        }
    }

    public void putForceNotify( String k, Object v, Object options )
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void putForceNotify( String k, Object v )
    {
        this.putWithNotification( k, v, true );
    }

    /**
     * remove an observer.
     * @param observer The observer to remove
     */
    public synchronized void removeObserver( BlackboardItemObserver observer )
    {
        if( observer != null )
        {
            // the table holds observer lists per key, so remove it from each list
            Enumeration e = this.observerTable.elements();
            // Lists emptied here stay in the table, so a later addObserver for that key reuses
            // them.
            while( e.hasMoreElements() )
                ((Vector) e.nextElement()).removeElement( observer );
        }
    }

    /**
     * remove an observer of the key k.
     * @param observer
     * @param key  The key for which the observer should be removed
     */
    public synchronized void removeObserver( BlackboardItemObserver observer, String key )
    {
        Vector observers = (Vector) this.observerTable.get( key );
        if( observers != null )
        {
            observers.removeElement( observer );
        }
    }

    /**
     * Notify the observer.
     * @param observers
     * @param k Is the key for which notification occurs.
     * @param v
     */
    protected void fireItemChanged( Vector observers, String k, Object v )
    {
        // Observers run in registration order on the caller's thread.
        for( Enumeration e = observers.elements(); e.hasMoreElements(); )
        {
            try
            {
                BlackboardItemObserver observer = (BlackboardItemObserver) e.nextElement();

                // This catch keeps one failing observer from stopping the rest; anything it
                // throws, errors included, is logged and swallowed.
                try
                {
                    observer.blackboardItemChanged( k, v );
                }
                catch( Throwable ex )
                {
                    log.error( "fireItemChanged() runs during notify observer into", ex );
                }
            }
            catch( ClassCastException ex )
            {
                log.error( "fireItemChanged() runs during get next observer into", ex );
            }
        }

    }

    protected void putWithNotification( String k, Object newObj, boolean forceNotification )
    {

        boolean fireItemChanged = true;
        if( !forceNotification )
        {
            // Without forcing, notification is only suppressed when a current value exists and
            // isEquals holds: storing 2.0 over 2.0 notifies nobody, while storing 2.0 over an
            // absent key or over 3.0 notifies.
            Object oldObj = this.get( k );
            if( oldObj != null )
            {
                if( this.isEquals( oldObj, newObj ) )
                    fireItemChanged = false;
            }
        }
        // The value is written before observers run, so an observer that reads the blackboard in
        // its callback sees the new value.
        super.put( k, newObj );
        if( fireItemChanged )
        {
            Vector observers = (Vector) this.observerTable.get( k );
            // Keys nobody has ever observed have no list, and the store then completes silently.
            if( observers != null )
            {
                this.fireItemChanged( observers, k, newObj );
            }
        }
    }

}
