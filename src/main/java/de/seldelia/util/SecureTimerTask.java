package de.seldelia.util;

import java.util.TimerTask;

/**
 * Special util class to prevent behaviors like uncatched runtime exceptions
 * within TimerTask
 *
 */
public abstract class SecureTimerTask extends TimerTask {

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {

        try {

            runWrapper();
        } catch (Exception ex) {

            uncaughtException(ex);
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public abstract void runWrapper();

    /**
     * @param ex exception
     */
    public abstract void uncaughtException(Exception ex);
}
