/*
 * Carries one item-changed notification and, when run, hands its fields to the board's
 * superFireItemChanged; all fields must be set before run is called.
 */
package de.seldelia.util.blackboard.impl;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for the asynchronous observable blackboard.
 */
class FireItemChangedRunner implements Runnable {

	private static final Log log = LogFactory
			.getLog(FireItemChangedRunner.class);

	protected AsyncObservableBlackboardDecorator observableBlackboard;
	protected Object item;
	protected Object options;
	protected String key;
	protected Vector observers;

	public void run() {
		try {
			observableBlackboard.superFireItemChanged(observers, key, item,
					options);
		} catch (Throwable ex) {
			log.error("runs into", ex);
		}
	}
}
