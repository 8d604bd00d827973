package de.seldelia.infoman.impl.io.analog;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.util.math.MathUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Analog input handler that reports the average of several measurements
 * taken at a fixed interval.
 */
public class AvgAnalogInputHandler extends AnalogInputHandler {
    /**
     * Object for logging.
     */
    private static final Log log = LogFactory.getLog( AvgAnalogInputHandler.class );

    /**
     * Timer.
     */
    private final static Timer timer = new Timer();


	/**
	 * Number measurements are taken.
	 */
	private volatile int measurementCount;

    /**
     * Interval for one measurements.
     */
    private int measurementInterval;


    /**
     * Indicate that the expected min check is enabled.
     */
    boolean expectedMinCheckEnabled;

	/**
	 * Expected max of a measurement. Measurements above this value are
	 * filtered.
	 */
	int expectedMax;

	/**
	 * Indicate that the expected max check is enabled.
	 */
	boolean expectedMaxCheckEnabled;

	/**
	 * Expected min of a measurement. Measurements below this value are
	 * filtered.
	 */
	int expectedMin;

	/**
	 * Get expectedMax.
	 *
	 * @return the expectedMax
	 */
	public int getExpectedMax() {
		return expectedMax;
	}


	/**
	 * Get expectedMin.
	 *
	 * @return the expectedMin
	 */
	public int getExpectedMin() {
		return expectedMin;
	}


    /**
     * Starts averaging with the event's value as the first measurement.
     */
    public void handleAnalogInputEvent(InfomanIOEvent event) {
        // Each event starts its own task, so overlapping events are averaged independently. The
        // event value is the first sample, and the first timer run follows one interval later.
        TimerTask timerTask = new AvgMeasurementTimerTask( this, event.getAnalogValue() );
        // The timer is static, so all handlers share one timer thread, and a slow measurement
        // delays every other task.
        timer.schedule( timerTask, measurementInterval, measurementInterval );
    }


	/**
	 * Set expectedMax.
	 *
	 * @param expectedMax the expectedMax to set
	 */
	public void setExpectedMax( int expectedMax ) {
		expectedMaxCheckEnabled = true;
		this.expectedMax = expectedMax;
	}


	/**
	 * Set expectedMin.
	 *
	 * @param expectedMin the expectedMin to set
	 */
	public void setExpectedMin( int expectedMin ) {
		expectedMinCheckEnabled = true;
		this.expectedMin = expectedMin;
	}


	/**
	 * Set measurementCount.
	 *
	 * @param measurementCount the measurementCount to set
	 */
	public void setMeasurementCount( int measurementCount ) {
		// Volatile because the timer thread reads it on every run; a change also affects tasks
		// already running.
		this.measurementCount = measurementCount;
	}


	/**
	 * Set measurementInterval.
	 *
	 * @param measurementInterval the measurementInterval to set
	 */
	public void setMeasurementInterval( int measurementInterval ) {
		this.measurementInterval = measurementInterval;
	}


	/**
     * Add measurment to blackboard.
     */
    protected void fireMeasurment( int measurement ) {
        Main.blackboard.put( alias, new Integer( measurement ) );
    }

	/**
	 * Checks if the given value is within the range.
	 *
	 * @return true | false
	 */
	protected boolean isWithinExpectedRange( int value ) {
		// Bounds are inclusive, so a value equal to expectedMin or expectedMax passes. A bound is
		// applied only after its setter has been called.
		if ( expectedMinCheckEnabled && (value < expectedMin) ) {
			return false;
		}
		if ( expectedMaxCheckEnabled && (value > expectedMax) ) {
			return false;
		}
		return true;
	}

    /**
     * Timer task collecting measurements and firing their average.
     */
    static class AvgMeasurementTimerTask extends TimerTask {

		/**
		 * Number of measurements.
		 */
		int counter;

		/**
		 * Call counter.
		 */
		int callCounter;

		/**
		 * Sum over all measurements.
		 */
		int sum;

		/**
		 * Math utils.
		 */
		private final MathUtil measurmentUtil;

        /**
         * Parent.
         */
        private final AvgAnalogInputHandler handler;

		/**
		 * Constructor.
		 *
		 * @param handler the parent handler
		 * @param firstMeasurment the first measurement
		 */
		public AvgMeasurementTimerTask( AvgAnalogInputHandler handler, int firstMeasurment ) {
			super();
			this.handler = handler;
			this.measurmentUtil = new MathUtil();
			this.sum = firstMeasurment;
            // The event value counts as one sample and one call. It goes into sum without the
            // range check and without measurmentUtil.
            counter++;
            callCounter++;
		}



		public void run() {
            callCounter++;
            try {
				int measurment = handler.getMeasurement();
                addMeasurement( measurment );
            }
            catch ( IOException ex ) {
                // A failed read still counts as a call, so fewer samples may end up in the
                // average.
                log.error( "runs during getMeasurment into", ex );
            }
            // With measurementCount 5 the task makes four timer runs after the event value, then
            // cancels. Values of 1 or less still give one timer run.
            if ( callCounter >= handler.measurementCount ) {
				cancel();
                if ( counter > 0 ) {
    				if ( log.isInfoEnabled() ) {
    					log.info( measurmentUtil.toString() );
    				}
                    handler.fireMeasurment( getAverage() );
				}
            }
        }

		/**
		 * Adds the measurement.
		 *
		 * @param value the value
		 */
		protected final void addMeasurement( int value ) {
			// Filtered values count as calls but not as samples. Example: event 100, then 120, 500
			// with expectedMax 200, and 110 give sum 330, counter 3, average 110.
			if ( handler.isWithinExpectedRange( value ) ) {
				measurmentUtil.addMeasurement( value );
                sum += value;
                counter++;
			}
			else {
				if ( log.isWarnEnabled() ) {
					log.warn( new StringBuffer().
							append( "filtered: " ).append( value ).toString() );
				}
			}
		}

        /**
         * Returns the current average value.
         */
        int getAverage() {
            // Integer division truncates: sum 331 over 3 gives 110.
            return sum / counter;
        }
    }
}
