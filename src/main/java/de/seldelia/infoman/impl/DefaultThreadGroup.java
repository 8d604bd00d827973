package de.seldelia.infoman.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread group that logs uncaught exceptions of its threads.
 */
public final class DefaultThreadGroup extends ThreadGroup {
    static Class defaultThreadGroupClass;
    private static final Log log = LogFactory.getLog((defaultThreadGroupClass == null) ? (defaultThreadGroupClass = loadClass("de.seldelia.infoman.impl.DefaultThreadGroup")) : defaultThreadGroupClass);
    private static final ThreadGroup sharedInstance = new DefaultThreadGroup();

    /**
     * Creates a new DefaultThreadGroup object.
     */
    protected DefaultThreadGroup() {
        super("InfomanThreadGroup");
    }

    /**
     * Returns the shared instance of this thread group.
     *
     * @return the shared instance.
     */
    public static ThreadGroup getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Logs the uncaught exception as fatal error.
     *
     * @param thread the thread that terminated.
     * @param ex     the uncaught exception.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        if (log.isFatalEnabled()) {
            log.fatal("uncaughtException: " + thread.toString(), ex);
        }
    }

    /** Resolves a class by its name. */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);

		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
