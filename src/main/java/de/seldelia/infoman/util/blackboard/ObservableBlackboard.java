package de.seldelia.infoman.util.blackboard;

import java.util.Map;

/**
 * Observable Blackboard
 */
public interface ObservableBlackboard extends Blackboard {

	/**
	 * Adds to observers for one item.
	 * 
	 * @param observer Observer to notify.
	 * @param key Key to observe.
	 */
	public void addObserver (BlackboardItemObserver observer, String key);
	
	/**
	 * Removes from observers for one item.
	 * 
	 * @param observer Observer to notify.
	 * @param key Key to observe.
	 */
	public void removeObserver (BlackboardItemObserver observer, String key);
	
	/**
	 * Inserts or modifies a value in the Blackboard, notifies all observers and declares the source.
	 * 
	 * @param key Key
	 * @param value Value
	 * @param source Source of the operation.
	 */
	public void put (String key, Object value, Object source);

	/**
	 * Inserts several values in the Blackboard.
	 * 
	 * @param values Map containing values with their keys.
	 * @param source Source of the operation.
	 */
	public void putAll (Map values, Object source);
	
	/**
	 * Inserts or modifies a value in the Blackboard, and notifies all observers.
	 * 
	 * @param key Key to value, which shall be changed.
	 * @param value Value to insert.
	 */
	public void putForceNotify (String key, Object value);
	
	/**
	 * Inserts or modifies a value in the Blackboard, and notifies all observers.
	 * 
	 * @param key Key to value, which shall be changed.
	 * @param value Value to insert.
	 * @param source Source of the operation.
	 */
	public void putForceNotify (String key, Object value, Object source);
	
}
