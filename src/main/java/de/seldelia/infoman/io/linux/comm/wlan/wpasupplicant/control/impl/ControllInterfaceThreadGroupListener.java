/*
 * Routes uncaught exceptions from the control interface threads to listeners. Every
 * ControlInterfaceImpl creates its threads in this single shared group, and the group forwards any
 * uncaught throwable as a ControlInterfaceException to the one instance currently registered.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.impl;

import de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control.ControlInterfaceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ControllInterfaceThreadGroupListener extends ThreadGroup {

    private static final Log log = LogFactory.getLog(ControllInterfaceThreadGroupListener.class);

    private static final ControllInterfaceThreadGroupListener sharedInstance = new ControllInterfaceThreadGroupListener();

    private ControlInterfaceImpl controlInterface;

    protected ControllInterfaceThreadGroupListener() {
        super("WPA ControlInterface");
    }

    public static ControllInterfaceThreadGroupListener getSharedInstance() {
        return sharedInstance;
    }

    /**
     * One slot for all instances: open() sets it and close() clears it, so the latest call wins.
     */
    public void setControlInterface(ControlInterfaceImpl controlInterface) {
        this.controlInterface = controlInterface;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ThreadGroup#uncaughtException(java.lang.Thread,
     * java.lang.Throwable)
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // With no instance registered the throwable is dropped, since this override replaces
        // ThreadGroup's default stack trace printing.
        if (controlInterface != null) {
            controlInterface.fireControlInterfaceException(new ControlInterfaceException(thread.getName(), ex));
        }
    }

}
