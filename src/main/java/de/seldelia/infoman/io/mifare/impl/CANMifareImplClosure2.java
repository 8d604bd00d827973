/*
 * Timer task that resets the outer reader's notificationCounter to zero under a lock on that same
 * counter object.
 */
package de.seldelia.infoman.io.mifare.impl;

import java.util.TimerTask;

class CANMifareImplClosure2 extends TimerTask {

    private final CANMifareImpl outer;

    CANMifareImplClosure2(CANMifareImpl outer) {
        this.outer = outer;
    }

    public void run() {
        synchronized (this.outer.notificationCounter) {
            this.outer.notificationCounter.setValue(0);
        }
    }
}
