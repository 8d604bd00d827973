/*
 * Process-wide thread group whose uncaught exceptions are turned into control interface exceptions
 * and passed to a single registered control interface. Threads created in this group report
 * failures through uncaughtException, which wraps the throwable with the thread's name as message.
 * Only the most recently set interface receives them.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.impl;

import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.ControlInterfaceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared thread group of the control interface threads. Uncaught
 * exceptions of these threads are passed to the currently set
 * control interface.
 * 
 * 
 */
public final class ControllInterfaceThreadGroupListener extends ThreadGroup {

    /**
     * Logger
     */
    private static final Log log = LogFactory
            .getLog(ControllInterfaceThreadGroupListener.class);

    /**
     * Eagerly created singleton returned by getSharedInstance.
     */
    private static final ControllInterfaceThreadGroupListener sharedInstance = new ControllInterfaceThreadGroupListener();
    /**
     * Replaced by each setControlInterface call, and null until the first call. The field is not
     * volatile, so other threads may not see a new value at once.
     */
    private ControlInterfaceImpl controlInterface;
    
    protected ControllInterfaceThreadGroupListener() {
        super("WPA ControlInterface");
    }
    
    public static ControllInterfaceThreadGroupListener getSharedInstance() {
        return sharedInstance;
    }

    public void setControlInterface(ControlInterfaceImpl controlInterface) {
        this.controlInterface = controlInterface;
    }

    /**
     * With no interface set, the exception is dropped, because the default ThreadGroup handling is
     * not called.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        if( controlInterface != null ) {
            controlInterface.fireControlInterfaceException(new ControlInterfaceException(thread
                    .getName(), ex ));
        }
    }
}
