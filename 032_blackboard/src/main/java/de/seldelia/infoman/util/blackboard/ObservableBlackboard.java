/*
 * Extends Blackboard with writes that can carry a source object and with per-key observer
 * registration, as an interface with no implementation.
 */
package de.seldelia.infoman.util.blackboard;

import java.util.Map;

public interface ObservableBlackboard extends Blackboard {

    void putForceNotify(String key, Object object);

    void putForceNotify(String key, Object object, Object source);

    void put(String key, Object object, Object source);
    void putAll(Map objectMap, Object source);


    /**
     * Observers are registered for a single key, so watching several keys takes one call per key.
     */
    void addObserver(BlackboardItemObserver observer, final String key);
    void addObserverAndInit(BlackboardItemObserver observer, final String key);
    void removeObserver(BlackboardItemObserver observer, final String key);

}
