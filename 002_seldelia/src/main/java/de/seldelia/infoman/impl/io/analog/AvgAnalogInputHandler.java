/*
 * Averages several analog readings per triggering event and puts the result on the shared
 * blackboard under the handler's alias. Each event starts a timer task seeded with the event's
 * value. The task samples getMeasurement every measurementInterval milliseconds until
 * measurementCount calls are reached, then cancels itself and fires the integer average. All
 * instances share one static Timer thread.
 */
package de.seldelia.infoman.impl.io.analog;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIOEvent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AvgAnalogInputHandler extends AnalogInputHandler {

    private static final Log log = LogFactory.getLog(AvgAnalogInputHandler.class);
    private static final Timer timer = new Timer();

    static class AvgMeasurementTimerTask extends TimerTask {

        int counter;
        int sum;
        int callCounter;
        private final AvgAnalogInputHandler analogInputHandler;

        public AvgMeasurementTimerTask(final AvgAnalogInputHandler handler, final int firstMeasurment) {
            super();
            analogInputHandler = handler;
            sum = firstMeasurment;
            // The seed reading counts as both a call and a successful measurement.
            ++ counter;
            ++ callCounter;
        }

        public void run() {
            ++ callCounter;

            try {
                sum += analogInputHandler.getMeasurement();
                ++ counter;
            } catch (IOException ex) {
                // A failed reading adds nothing to sum or counter but still counts in callCounter,
                // so the run ends on schedule.
                log.error("runs during getMeasurment into", ex);
            }

            if (callCounter >= analogInputHandler.measurementCount) {
                cancel();
                if (counter > 0) {
                    analogInputHandler.fireMeasurment(getAverage());
                }
            }
        }

        int getAverage() {
            // Integer division truncates. With measurementCount 3, seed 10 and readings 12 and 15,
            // the result is 37 / 3 = 12. If the 15 fails, it is 22 / 2 = 11.
            return sum / counter;
        }
    }

    volatile private int measurementCount;
    private int measurementInterval;

    /**
     * Starts an averaging run with the event's value as first measurement; further
     * measurements are taken by a timer task every measurement interval.
     */
    public void handleAnalogInputEvent(InfomanIOEvent event) {
        TimerTask task = new AvgMeasurementTimerTask(this, event.getAnalogValue());
        // Overlapping events start independent tasks, and the first timed sample comes one full
        // interval after the event.
        timer.schedule(task, measurementInterval, measurementInterval);
    }

    /**
     *
     * @param aMeasurementCount the measurementCount to set
     */
    public void setMeasurementCount(final int aMeasurementCount) {
        measurementCount = aMeasurementCount;
    }

    /**
     *
     * @param aMeasurementInterval the measurementInterval to set
     */
    public void setMeasurementInterval(final int aMeasurementInterval) {
        measurementInterval = aMeasurementInterval;
    }

    /**
     * Called from the AvgMeasurementTimerTask.
     */
    protected void fireMeasurment(final int measurementPara) {
        Main.blackboard.put(alias, new Integer(measurementPara));
    }
}
