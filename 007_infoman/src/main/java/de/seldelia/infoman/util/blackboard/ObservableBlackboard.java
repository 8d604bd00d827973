package de.seldelia.infoman.util.blackboard;

/**
 * This interface enhances the blackboard interface by giving clients the opportunity to observe
 * specific attributes.
 * <p/>
 * Users of the blackboard should only have to be bothered with this interface.
 *
 * @see Blackboard
 */
public interface ObservableBlackboard extends Blackboard {

    /**
     * This adds an observer to the blackboard.
     * This observer will be notified when the attribute key is changed.
     * @param observer the observer
     * @param key the attribute to observe
     */
    public void addObserver(BlackboardItemObserver observer, String key);

    /**
     * This puts the attribute key to the observable blackboard.
     *
     * @param key   the name of the attribute
     * @param value the value to be put bound to that name
     * @param notificationContext notification context to identify notification to the observer
     */
    public void put(String key, Object value, Object notificationContext); 

    /**
     * This stores a value with the given key forcing all observers interested in the key to be notified.
     * @param key the name of the attribute
     * @param value the value to be put bound to that name
     */
    public void putForceNotify(String key, Object value);

    /**
     * This stores a value with the given key forcing all observers interested in the key to be notified.
     * @param key the name of the attribute
     * @param value the value to be put bound to that name
     * @param context a context object that is passed to the observer
     */
    public void putForceNotify(String key, Object value, Object context);

    /**
       * This removes an observer from the blackboard.
       * @param observer the observer
       * @param key the attribute to observe
       */
    public void removeObserver(BlackboardItemObserver observer, String key);
}
