/*
 * Drives a boolean blink sequence on a java.util.Timer and pushes each value to registered
 * listeners. It is configured through the setters, then started by execute, after which the timer
 * calls run once per interval. Each run flips currentValue and fires blinkerChange until maxCount
 * flips have happened, unless endless is set. After that it cancels itself, emits endValue if the
 * last value differs, and calls blinkerFinished on every listener.
 */
package de.seldelia.util.blackboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Blinker.
 */
public class Blinker extends TimerTask {

    private static final Log log = LogFactory.getLog(Blinker.class);

    /**
     * Last value sent to listeners; run flips it before firing, so it always holds the value most
     * recently fired.
     */
    boolean currentValue;

    private final Collection listeners = new ArrayList();
    private boolean endValue;

    private boolean endless;

    /**
     * Number of flips fired so far, compared against maxCount on each tick; never reset, so a
     * finished blinker stays finished.
     */
    private int count;
    private int maxCount;
    private long intervalTime;
    boolean started;

    /**
     * add a blinker listener
     * @param listener listner to add
     * @see BlinkerListener
     */
    public void addListener(final BlinkerListener listener) {

        synchronized (listeners) {
            // Duplicate registrations are ignored, so a listener is notified once per event.
            if (!listeners.contains(listener)) {

                listeners.add(listener);
            }
        }
    }

    /**
     * @see java.util.TimerTask#cancel()
     */
    public boolean cancel() {

        log.trace("cancel()");
        return super.cancel();
    }

    /**
     * do execute
     *
     * @param timer the timer scheduling this task
     */
    public synchronized void execute(final Timer timer) {

        // A TimerTask can be scheduled only once, and Timer throws IllegalStateException on a
        // second attempt, so repeated execute calls return without scheduling again.
        if (started) {
            return;
        }

        if (log.isTraceEnabled()) {

            log.trace(new StringBuffer().append("execute() interval: ").append(intervalTime).toString());
        }

        // A delay of 0 makes the first flip fire at once, and later flips follow every
        // intervalTime milliseconds.
        timer.scheduleAtFixedRate(this, 0, intervalTime);
        started = true;
    }

    /**
     * @return get the intervalTime
     */
    public long getIntervalTime() {

        return intervalTime;
    }

    /**
     * @return max. blinker count
     */
    public int getMaxCount() {

        return maxCount;
    }

    public boolean isEmpty() {

        synchronized (listeners) {

            return listeners.isEmpty();
        }
    }

    /**
     * @return blinker stop value
     */
    public boolean isEndValue() {

        return endValue;
    }

    public boolean isEndless() {

        return endless;
    }

    /**
     * remove a blinker listener
     * @param listener listener to remove
     * @see BlinkerListener
     */
    public void removeListener(final BlinkerListener listener) {

        synchronized (listeners) {

            listeners.remove(listener);
        }
    }

    /**
     * @see java.util.TimerTask#run()
     */
    public void run() {

        // Example: with start false, maxCount 3 and endValue true, ticks fire false, true, false;
        // the fourth tick ends the run, fires true, then finished. With maxCount 0 and not
        // endless, the first tick ends it.
        if (endless || count < maxCount) {

            currentValue = !currentValue;
            fireChange(currentValue);

            count++;
        } else {

            this.cancel();
            if (currentValue != endValue) {

                fireChange(endValue);
            }
            fireFinished();
        }
    }

    /**
     * @param b blinker stop value
     */
    public void setEndValue(final boolean b) {

        endValue = b;
    }

    /**
     * @param sflag blink without count limit
     */
    public void setEndless(final boolean sflag) {

        endless = sflag;
    }

    /**
     * @param i blinker interval-time
     */
    public void setIntervalTime(final long i) {

        intervalTime = i;
    }

    /**
     * @param i max. blinker count
     */
    public void setMaxCount(final int i) {

        maxCount = i;
    }

    /**
     * @param b blinker start value
     */
    public void setStartValue(final boolean b) {

        // Stored inverted because run flips before firing, so the first change sent equals the
        // start value.
        currentValue = !b;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {

        final ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("endless", endless);
        tsb.append("endValue", endValue);
        tsb.append("maxCount", maxCount);
        tsb.append("intervalTime", intervalTime);
        return tsb.toString();
    }

    protected void fireChange(final boolean value) {

        synchronized (listeners) {

            final Iterator it = listeners.iterator();
            while (it.hasNext()) {

                final BlinkerListener blinkerListener = (BlinkerListener) it.next();
                blinkerListener.blinkerChange(value);
            }
        }
    }

    protected void fireFinished() {

        synchronized (listeners) {

            // Iterates over a copy so listeners may call removeListener from blinkerFinished; the
            // lock is reentrant on this thread and the copy keeps iteration intact.
            final Iterator it = new ArrayList(listeners).iterator();
            while (it.hasNext()) {

                final BlinkerListener blinkerListener = (BlinkerListener) it.next();
                blinkerListener.blinkerFinished(this);
            }
        }
    }

}
