/*
 * Callback that receives a key and a value when a blackboard item changes.
 */
package de.seldelia.infoman.util.blackboard;

public interface BlackboardItemObserver {

    public void blackboardItemChanged(String key, Object value);

}
