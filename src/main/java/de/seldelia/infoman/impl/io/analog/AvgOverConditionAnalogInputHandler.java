/*
 * Keeps a running count and integer sum of incoming analog values, which startMeasurement clears
 * and stopMeasurement turns into one average written to Main.blackboard under alias. The event
 * handler and both measurement calls share these two fields, so each of them runs under the
 * object's lock.
 */
package de.seldelia.infoman.impl.io.analog;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIOEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AvgOverConditionAnalogInputHandler
 * 
 * Sums up all analog values received between startMeasurement and stopMeasurement.
 * When the measurement is stopped the average of these values is put on the black board.
 *
 */
public class AvgOverConditionAnalogInputHandler extends AnalogInputHandler {
    private static final Log log = LogFactory.getLog(AvgOverConditionAnalogInputHandler.class);
    
	private int measurmentCount;

	private int measurmentSum;
	
	public synchronized void handleAnalogInputEvent(InfomanIOEvent event) {
		if (log.isTraceEnabled())	log.trace("handleAnalogInputEvent() " + event); 
		
		// Each event adds one to the count and its value to the sum, with no range check.
		measurmentCount++;
		measurmentSum = measurmentSum + event.getAnalogValue();
	}
	
	protected int buildAverage() {
		if (log.isTraceEnabled())	log.trace("buildAverage() sum: " + measurmentSum + " count: " + measurmentCount);
		// With no events this yields 0 rather than dividing by zero; otherwise integer division
		// truncates, for example sum 7 over count 2 gives 3.
		if (measurmentCount == 0)	return 0;
		else						return (measurmentSum / measurmentCount);
	}
	
	protected synchronized void startMeasurement() {
		log.trace("startMeasurement()");
		super.startMeasurement();
		measurmentCount = 0;
		measurmentSum = 0;
		log.trace("startMeasurement() - done"); 
	}
	
	protected synchronized void stopMeasurement() {
		log.trace("stopMeasurement()");
		super.stopMeasurement();
		int average = buildAverage();
		Main.blackboard.put(alias, new Integer(average));
		log.trace("stopMeasurement() done"); 
	}
}
