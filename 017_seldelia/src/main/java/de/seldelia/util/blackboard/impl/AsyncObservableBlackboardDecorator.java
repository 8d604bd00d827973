/*
 * Decorates an observable blackboard so that change notifications run on one shared background
 * thread instead of the caller's thread. fireItemChanged packs each notification into a
 * FireItemChangedRunner and queues it in a blocking FIFO buffer. The worker thread started by the
 * constructor takes runners from that buffer one at a time and runs them. A caller can request
 * in-line notification with the SYNC_NOTIFY option.
 */
package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.util.blackboard.Blackboard;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An observable blackboard that uses a separate thread to reduce blocking.
 */
public class AsyncObservableBlackboardDecorator extends
		ObservableBlackboardDecorator {

	static final Log log = LogFactory
			.getLog(AsyncObservableBlackboardDecorator.class);

	/**
	 * Option to set if the evaluation of listeners should be synchrone.
	 */
	public static final Integer SYNC_NOTIFY = new Integer(50);

	/**
	 * Unbounded FIFO queue shared with the worker thread; the predicate rejects anything that is
	 * not a FireItemChangedRunner, and the blocking wrapper makes remove wait while the queue is
	 * empty.
	 */
	final Buffer buffer = BufferUtils.blockingBuffer(BufferUtils
			.predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils
					.instanceofPredicate(FireItemChangedRunner.class)));

	private final Thread workerThread = new Thread(
			DefaultThreadGroup.getSharedInstance(),
			"AsyncBlackboardItemChangeNotifier") {

		public void run() {
			while (true) {
				try {
					// Blocks until fireItemChanged adds a runner, so runners execute one after
					// another in the order they were queued.
					Runnable runner = (Runnable) buffer.remove();
					runner.run();
				} catch (Throwable ex) {
					log.error("runs during execute runner into", ex);
				}
			}
		}
	};

	/**
	 * Creates an asynchroneous decorator of the specified blackboard.
	 * 
	 * @param blackboard
	 *            inner blackboard.
	 */
	public AsyncObservableBlackboardDecorator(Blackboard blackboard) {
		super(blackboard);
		// Daemon status lets the JVM exit even though run never returns.
		workerThread.setDaemon(true);
		workerThread.start();
	}

	protected void fireItemChanged(Vector observers, final String key,
			final Object item, Object options) {

		log.trace("fireItemChanged()");

		FireItemChangedRunner runner = new FireItemChangedRunner();
		runner.observableBlackboard = this;
		runner.observers = observers;
		runner.key = key;
		runner.item = item;

		// With NOTIFY_BEFORE_CHANGE, the change to the inner blackboard is registered under
		// INVOKE_AFTER_NOTIFY as a runnable, passing false so the override below forwards it to
		// super.
		if (isOptionSet(options, NOTIFY_BEFORE_CHANGE)) {

			Runnable blackboardModificationRunner = new Runnable() {
				public void run() {
					modifyBlackboardAfterNotificationDone(key, item, false);
				}
			};

			Map optionMap = new HashMap(1);
			optionMap.put(INVOKE_AFTER_NOTIFY, blackboardModificationRunner);

			options = addOption(options, optionMap);
		}

		runner.options = options;

		// SYNC_NOTIFY runs the runner on the caller's thread, bypassing the queue; errors are
		// logged, not rethrown.
		if (isOptionSet(options, SYNC_NOTIFY)) {
			try {
				runner.run();
			} catch (Throwable ex) {
				log.error("SYNC_NOTIFY: runs during execute runner into", ex);
			}
		} else {
			buffer.add(runner);
		}
	}

	protected void modifyBlackboardAfterNotificationDone(final String key,
			final Object item, boolean listenersCalled) {
		log.trace("modifyBlackboardAfterNotificationDone()");
		// A call with listenersCalled true is dropped here and does not reach the inherited
		// behaviour.
		if (!listenersCalled) {
			log.trace("modifyBlackboardAfterNotificationDone() call super");
			super.modifyBlackboardAfterNotificationDone(key, item,
					listenersCalled);
		}
		log.trace("modifyBlackboardAfterNotificationDone()");
	}

	/**
	 * Exposes the inherited fireItemChanged, which this class overrides with the queueing version.
	 */
	protected void superFireItemChanged(Vector observers, String key,
			Object item, Object options) {
		super.fireItemChanged(observers, key, item, options);
	}
}
