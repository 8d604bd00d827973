/*
 * Provides one shared thread group for SCL threads. An uncaught exception in any of its threads is
 * logged as fatal and then reported as event 300, which is built by the shared event builder and
 * sent through the controller singleton.
 */
package de.seldelia.infoman.scl.controller;

import de.seldelia.infoman.handler.wwt.WwtEventBuilder;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ThreadGroup for SCL threads, to handle uncaught exceptions
 */
public final class SCLThreadGroup extends ThreadGroup {

    private static final Log log = LogFactory.getLog(SCLThreadGroup.class);
    private static final ThreadGroup sharedInstance = new SCLThreadGroup();

    protected SCLThreadGroup() {
        super("SCLThreadGroup");
    }

    public static ThreadGroup getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The event is sent even when fatal logging is off; it carries `SCLError`, the thread name,
     * the exception class and its message, which may be null.
     */
    public void uncaughtException(Thread t, Throwable e) {
        if (log.isFatalEnabled()) {
            log.fatal("uncaughtException: " + t.toString(), e);
        }
        Properties p = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(300, new String[]{"SCLError", t.getName(),
                    e.getClass().getName(), e.getMessage()});
        SCLController.getInstance().sendEvent(p);
    }
}
