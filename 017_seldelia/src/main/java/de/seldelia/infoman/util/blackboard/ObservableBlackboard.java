/*
 * Declares a Blackboard whose items can be watched per key by BlackboardItemObserver instances,
 * with put variants that carry a source object or force notification.
 */
package de.seldelia.infoman.util.blackboard;

public interface ObservableBlackboard extends Blackboard {

    public void addObserver(BlackboardItemObserver observer, String key);

    public void put(String key, Object item, Object source);

    public void putForceNotify(String key, Object item);

    public void putForceNotify(String key, Object item, Object source);

    public void removeObserver(BlackboardItemObserver observer, String key);

}
