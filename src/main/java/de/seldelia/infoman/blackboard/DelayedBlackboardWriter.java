/*
 * A timer task that, when it runs, stores its boolean value under its item key in the shared
 * blackboard held by Main. Same-package code sets both fields before the task is scheduled.
 */
package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.Main;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class DelayedBlackboardWriter extends TimerTask {
	/**
	 * The logger's class is looked up by name and cached in the static field below.
	 */
	private static final Log log = LogFactory.getLog(DelayedBlackboardWriter.delayedBlackboardWriterClass == null ? (DelayedBlackboardWriter.delayedBlackboardWriterClass = loadClass("de.seldelia.infoman.blackboard.DelayedBlackboardWriter")) : DelayedBlackboardWriter.delayedBlackboardWriterClass);
	
	/** Blackboard item to be written */
	protected String writeItem;
	/** Value written to the blackboard item */
	protected boolean currentValue;

	public void run() {
		try {
			Main.blackboard.put(writeItem,new Boolean(currentValue));
		} catch(Exception ex) {
			// Catching here keeps the exception from escaping run, which would stop the Timer
			// thread and cancel its other tasks.
			log.error("runs into",ex);
		}
	}
  static Class delayedBlackboardWriterClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Converts the checked lookup failure into an unchecked error during class initialisation.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
